/*
 * Shows one conversation's messages in a RecyclerView. For each message it picks the owner's
 * bubble or the other person's bubble by comparing the message's own id with the user id stored in
 * the profile_data preferences. Each bind hides the other side's views and fills the text and a
 * "date time" stamp. It then makes a one-shot database read for the other user's photo_url, which
 * Glide loads into the row's profile image.
 */
package com.design.rdev.iamdating.AdapterClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.R;
import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder> {

    private Context mContext;
    private List<ConversationHelper>helper;
    private String conv_name, profile_name;
    /**
     * Opened once in the constructor; onBindViewHolder reads the signed-in user's id from it on
     * every bind.
     */
    SharedPreferences preferences;

    public ConversationAdapter(Context mContext, List<ConversationHelper> helper,
                               String con_name, String profile_name) {
        this.mContext = mContext;
        this.helper = helper;
        this.conv_name = con_name;
        this.profile_name = profile_name;
        preferences = mContext.getSharedPreferences(mContext.getString(R.string.profile_data), Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.conversation_text_list, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {

       String profile = preferences.getString(mContext.getString(R.string.pref_user_Id), "");

       // getOwn_id() must be non-null here, or equals throws. A match means the message was
       // written by this device's user.
       if(helper.get(position).getOwn_id().equals(profile)){
           holder.init_bubble.setVisibility(View.GONE);
           holder.op_timestamp.setVisibility(View.GONE);
           holder.constraintLayout2.setVisibility(View.GONE);
           // Date and time are joined with one space: date D and time T become "D T".
           final String date_time = helper.get(position).getDate() + " " +helper.get(position).getTime();
           final String own_text = helper.get(holder.getAdapterPosition()).getText();
           holder.owner_bubble.setText(own_text);
           holder.own_timestamp.setText(date_time);
           // The user's own messages show no avatar, but the image load at the end of the bind
           // still runs for them.
           holder.profile_img.setVisibility(View.GONE);

       }else {
           holder.owner_bubble.setVisibility(View.GONE);
           holder.own_timestamp.setVisibility(View.GONE);
           holder.constraintLayout1.setVisibility(View.GONE);
           final String date_time = helper.get(position).getDate() + " " +helper.get(position).getTime();
           final String other_text = helper.get(position).getText();
           TextUtils.concat(other_text);
           holder.init_bubble.setText(other_text);
           holder.op_timestamp.setText(date_time);
       }
       // Runs for both kinds of row, so every bind costs one database read for the other user's
       // profile.
       loadProfileImage(holder.getAdapterPosition(), holder.profile_img);

    }

    @Override
    public int getItemCount() {
        return helper.size();
    }

    /**
     * Makes a one-shot read of user_profiles/<other_id>/photo_url. The callback keeps the passed
     * view and loads into it whenever the answer arrives. A missing url reaches Glide as null, and
     * read errors are dropped silently.
     */
    public void loadProfileImage(int position, final CircleImageView photo){

        FirebaseDatabase.getInstance().getReference().child(mContext.getString(R.string.db_user_profiles_node))
                .child( helper.get(position).getOther_id()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String url = dataSnapshot.child("photo_url").getValue(String.class);
                // The application context ties the Glide request to the application, not to the
                // activity showing the list.
                Glide.with(mContext.getApplicationContext()).load(url).into(photo);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder for the same
        // position it was created for.
        return position;
    }

    /**
     * Looks up both sides of a message row once. owner_bubble, own_timestamp and constraintLayout1
     * belong to the user's messages; init_bubble, op_timestamp and constraintLayout2 belong to the
     * other person's.
     */
    public class ConversationViewHolder extends RecyclerView.ViewHolder{

        TextView owner_bubble, init_bubble, op_timestamp,own_timestamp;
        CircleImageView profile_img;
        View constraintLayout1, constraintLayout2;

        public ConversationViewHolder(View itemView) {
            super(itemView);

            owner_bubble = itemView.findViewById(R.id.tv_owner_bubble);
            init_bubble = itemView.findViewById(R.id.tv_interactor_bubble);
            op_timestamp = itemView.findViewById(R.id.op_timestamp);
            own_timestamp = itemView.findViewById(R.id.own_timestamp);
            profile_img = itemView.findViewById(R.id.profile_img);
            constraintLayout1 = itemView.findViewById(R.id.constraintLayout1);
            constraintLayout2 = itemView.findViewById(R.id.constraintLayout2);
        }

    }
}
