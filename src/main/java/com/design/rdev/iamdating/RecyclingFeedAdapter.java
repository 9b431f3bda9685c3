/*
 * Binds a list of chat feed entries into rows of the main_chat_feed card, drawing bot entries in a
 * separate bot panel and other entries in the real user panel. For each bind it issues a one-time
 * read of chat_users_data/<uid> for the row's sender. When that record arrives, it paints the
 * nickname and message colors and the nickname text into the TextViews captured at bind time. Each
 * index is its own view type, so a holder is only ever bound to the index it was created for.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.MainChatHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

public class RecyclingFeedAdapter extends RecyclerView.Adapter<RecyclingFeedAdapter.RecyclingFeedAdapterViewHolder> {

    /**
     * The caller's list is kept as given, so changes to it show only after the adapter is
     * notified.
     */
    private List<FeedHelper> feedHelper;
    // Firebase
    FirebaseDatabase firebaseDatabase;
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;
    DatabaseReference chat_user_data_reference, main_chat_feed_reference, petrol_head_chat_feed_reference, ladies_chat_feed_reference;

    Context mContext;

    public RecyclingFeedAdapter(Context context, List<FeedHelper> helper) {
        mContext = context;
        feedHelper = helper;
        firebaseInit();
    }

    @NonNull
    @Override
    public RecyclingFeedAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Using the main_chat_feed card layout in order to display the text and other details.
        View view = LayoutInflater.from(mContext).inflate(R.layout.main_chat_feed, parent, false);
        return new RecyclingFeedAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclingFeedAdapterViewHolder holder, int position) {
        // Bot entries fill the bot panel's own views, while tv_text and tv_timestamp below are set
        // for both kinds of entry.
        if (feedHelper.get(holder.getAdapterPosition()).isBot()){
            // Bot messages are shown in their own layout within the Recycler
            holder.cl_bot_user_feed_bg.setVisibility(View.VISIBLE);
            holder.cl_real_user_feed_bg.setVisibility(View.GONE);
            holder.tv_bot_name.setText("IamBOT");
            holder.tv_bot_text.setText(feedHelper.get(holder.getAdapterPosition()).getText());

        } else {
            holder.cl_bot_user_feed_bg.setVisibility(View.GONE);
            holder.cl_real_user_feed_bg.setVisibility(View.VISIBLE);
        }
        holder.itemView.setTag(holder.getAdapterPosition());
        String text = feedHelper.get(holder.getAdapterPosition()).getText();
        String timestamp = feedHelper.get(holder.getAdapterPosition()).getTimeStamp();
        holder.tv_text.setText(text);
        holder.tv_timestamp.setText(timestamp);
        // The sender's record is read once per bind; every change to the feed binds the rows again.
        getUserData(holder.getAdapterPosition(), holder.tv_nickname, holder.tv_text, holder.tv_system_name, holder.tv_system_text);
    }

    @Override
    public int getItemCount() {
        return feedHelper.size();
    }

    /**
     * getUserData depends on chat_user_data_reference, so this has to run before any bind, which
     * the constructor ensures.
     */
    public void firebaseInit() {
        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();
        chat_user_data_reference = firebaseDatabase.getReference().child("chat_users_data");
    }


    /**
     * Reads the sender's record once with addListenerForSingleValueEvent, so a later edit to it
     * repaints nothing until the row is bound again. When no record exists the callback returns
     * early and the row keeps its previous nickname and colors.
     */
    public void getUserData(int position, final TextView nickname, final TextView text, TextView system_name, TextView system_message) {
        //get data from db
        chat_user_data_reference.child(
                feedHelper.get(position).getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        MainChatHelper user = dataSnapshot.getValue(MainChatHelper.class);
                        if (user == null) {
                            return;
                        }
                        // Split the color values and convert them to integers before passing
                        // them to the setTextColor() method
                        String[] nicknameColor = user.getTextColor().split(",");
                        // For example "255,128,0" splits into three strings that parse to 255, 128
                        // and 0, giving Color.rgb(255, 128, 0). A part with spaces, or fewer than
                        // three parts, makes parseInt or the array index throw inside this
                        // callback.
                        int r = Integer.parseInt(nicknameColor[0]);
                        int g = Integer.parseInt(nicknameColor[1]);
                        int b = Integer.parseInt(nicknameColor[2]);

                        String[] textBG = user.getBackground_color().split(",");
                        int bgR = Integer.parseInt(textBG[0]);
                        int bgG = Integer.parseInt(textBG[1]);
                        int bgB = Integer.parseInt(textBG[2]);

                        String[] textColor = user.getMessage_text_color().split(",");
                        int textColorR = Integer.parseInt(textColor[0]);
                        int textColorG = Integer.parseInt(textColor[1]);
                        int textColorB = Integer.parseInt(textColor[2]);

                        // The background color goes only on the nickname view; the message text
                        // gets just a text color.
                        nickname.setTextColor(Color.rgb(r, g, b));
                        nickname.setBackgroundColor(Color.rgb(bgR, bgG, bgB));
                        text.setTextColor(Color.rgb(textColorR, textColorG, textColorB));

                        // Set the text we need to show inside the UI
                        nickname.setText(user.getNickname());

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }
    /**
     * Ids equal indexes, so an id follows the position rather than the entry stored there.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the index gives every row its own view type, so RecyclerView never moves a holder
     * from one index to another and creates a separate holder for each distinct index.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds both panels and all of their text views, each looked up once, when the holder is
     * created.
     */
    public class RecyclingFeedAdapterViewHolder extends RecyclerView.ViewHolder {

        TextView tv_nickname, tv_text, tv_system_name, tv_system_text, tv_timestamp, tv_bot_text, tv_bot_name;
        View cl_bot_user_feed_bg, cl_real_user_feed_bg;

        public RecyclingFeedAdapterViewHolder(View v) {
            super(v);
            tv_nickname = v.findViewById(R.id.tv_nickname);
            tv_text = v.findViewById(R.id.tv_text);
            tv_system_name = v.findViewById(R.id.tv_system_name);
            tv_system_text = v.findViewById(R.id.tv_system_text);
            tv_timestamp = v.findViewById(R.id.tv_timestamp);

            tv_bot_text = v.findViewById(R.id.tv_bot_text);
            tv_bot_name = v.findViewById(R.id.tv_bot_name);
            cl_bot_user_feed_bg = v.findViewById(R.id.cl_bot_user_feed_bg);
            cl_real_user_feed_bg = v.findViewById(R.id.cl_real_user_feed_bg);

        }
    }
}
