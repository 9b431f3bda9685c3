/*
 * Lists the signed-in user's conversations, one row per other user's id. Each row joins three
 * database reads: the other user's profile (photo and nickname, read once), the newest message
 * under messages/<me>/<other>, and the unread count under user_msg_activity/<me>/<other>. The last
 * two stay live. Values set as view tags while binding (position, nickname, count) carry data to
 * the click handler. Tapping a row adjusts the stored unread total, marks the conversation as
 * being read, resets its count, and opens the conversation screen, or the admin screen for the
 * nickname "Administrator".
 */
package com.design.rdev.iamdating.AdapterClasses;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.AdminMessagesView;
import com.design.rdev.iamdating.ConversationView;
import com.design.rdev.iamdating.R;
import com.design.rdev.iamdating.UserActivityHelperObject;
import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesRecyclerAdapter extends RecyclerView.Adapter<MessagesRecyclerAdapter.MessagesRecyclerViewHolder> {

    /**
     * Ids of the other users, one per row. Every lookup uses the row's position as an index into
     * this list.
     */
    private ArrayList<String> UserIdList;
    private Context mContext;
    SharedPreferences preferences;
    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    DatabaseReference user_msg_activity_ref = firebaseDatabase.getReference().child("user_msg_activity");
    DatabaseReference user_values_ref = firebaseDatabase.getReference().child("user_values");
    DatabaseReference messages_ref = firebaseDatabase.getReference().child("messages");
    DatabaseReference user_data_reference = firebaseDatabase.getReference().child("user_profiles");
    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * Read once, when the adapter is created. Every path below is built from its uid, so a user
     * must already be signed in; a null user makes getUid throw.
     */
    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
    // The unread count and the last message of each bound row follow the database while this
    // adapter shows the list. They are kept per row view with where they were added: binding the
    // row again removes its earlier ones, and onDetachedFromRecyclerView removes the rest.
    private final HashMap<TextView, ValueEventListener> countListeners = new HashMap<>();
    private final HashMap<TextView, ChildEventListener> lastMessageListeners = new HashMap<>();
    /**
     * Holds the query each live listener was added to, keyed by the same view. removeEventListener
     * has to be called on that exact query.
     */
    private final HashMap<TextView, Query> listenedQueries = new HashMap<>();

    public MessagesRecyclerAdapter(Context mContext, ArrayList<String> userIdList) {
        this.mContext = mContext;
        this.UserIdList = userIdList;
    }

    @NonNull
    @Override
    public MessagesRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.list_of_messages_layout, parent, false);
        return new MessagesRecyclerViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull MessagesRecyclerViewHolder holder, int position) {

        // The profile is read once; the last message and unread count keep writing into the
        // passed views on every later change, until the row is bound again or the adapter leaves
        // its list.
        getUserDataFromIdList(position, holder.photo, holder.nickname);
        getLastMessagefromConversation(position, holder.date, holder.msg);
        // onClick reads this tag back to index UserIdList.
        holder.itemView.setTag(position);
        getUnreadsCount(position, holder.tv_count);

    }

    @Override
    public int getItemCount() {
        return UserIdList.size();
    }

    public Object getContext() {
        return mContext;
    }

    public void getUnreadsCount(int i, final TextView tv_count){
        DatabaseReference countRef = user_msg_activity_ref.child(firebaseUser.getUid()).child(UserIdList.get(i));
        // A recycled row still listens to the conversation it showed before. Removing that
        // listener first stops two conversations from writing into the same view.
        if (countListeners.containsKey(tv_count)) listenedQueries.get(tv_count).removeEventListener(countListeners.get(tv_count));
        listenedQueries.put(tv_count, countRef);
        // addValueEventListener returns the listener it registered, so the map stores the same
        // instance that will later be removed.
        countListeners.put(tv_count, countRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                 if(dataSnapshot.exists()){
                     UserActivityHelperObject activityHelperObject = dataSnapshot.getValue(UserActivityHelperObject.class);
                     int not_read=activityHelperObject.getMsg_count();
                     // A msg_count of 3 shows "3 not read messages" and tags the view with 3,
                     // which onClick subtracts from the stored total.
                     tv_count.setText(String.format("%s not read messages", String.valueOf(not_read)));
                     tv_count.setTag(not_read);
                 }else {
                     // No node for this pair means zero unread. The tag is still set, so a tap on
                     // the row is not ignored.
                     tv_count.setText(String.format("%s not read messages", String.valueOf(0)));
                     tv_count.setTag(0);
                 }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        }));
    }

    public void getUserDataFromIdList(int i, final CircleImageView profile_image, final TextView nickname){
        // One-shot read. A missing profile leaves the nickname tag null, and onClick then ignores
        // taps on that row.
        user_data_reference.child(UserIdList.get(i)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Registration user = dataSnapshot.getValue(Registration.class);
                if(user != null){
                    Glide.with(mContext.getApplicationContext()).load(user.getPhoto_url()).into(profile_image);
                    nickname.setText(user.getNickname());
                    nickname.setTag(user.getNickname());
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void getLastMessagefromConversation(int i, final TextView date, final TextView msg){
            // limitToLast(1) keeps a one-child window. The newest message arrives through
            // onChildAdded, and each newer message arrives there again, so the row follows the
            // latest one.
            Query lastMessage = messages_ref.child(firebaseUser.getUid()).child(UserIdList.get(i)).limitToLast(1);
            // Same replacement rule as the unread count, keyed on the message view.
            if (lastMessageListeners.containsKey(msg)) listenedQueries.get(msg).removeEventListener(lastMessageListeners.get(msg));
            listenedQueries.put(msg, lastMessage);
            lastMessageListeners.put(msg, lastMessage.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    ConversationHelper helper = dataSnapshot.getValue(ConversationHelper.class);
                    if(helper != null){
                        date.setText(helper.getDate());
                        // Long messages are shortened to a 15-character preview
                        if(helper.getText().length() >15){
                            // A 20-character text shows its first 15 characters followed by "...",
                            // 18 characters in all.
                            msg.setText(String.format("%s%s", helper.getText().substring(0,15), "..."));
                        }else {
                            msg.setText(helper.getText());
                        }
                    }
                }

                // Only additions update the row, so an edit to the newest message does not show
                // here.
                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            }));

    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Each listener is removed from the query stored under the same view it was added for.
        for (TextView view : countListeners.keySet()) listenedQueries.get(view).removeEventListener(countListeners.get(view));
        for (TextView view : lastMessageListeners.keySet()) listenedQueries.get(view).removeEventListener(lastMessageListeners.get(view));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only rebound to the position it was
        // created for.
        return position;
    }

    /**
     * The holder is its own click listener. Everything the click needs comes from the tags set
     * during binding and by its callbacks.
     */
    public class MessagesRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        CircleImageView photo;
        TextView nickname, date, msg;
        ImageButton btn_delete;
        TextView tv_count;

        public MessagesRecyclerViewHolder(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.iv_profile_img);
            nickname = itemView.findViewById(R.id.tv_nickname);
            date = itemView.findViewById(R.id.tv_time);
            msg = itemView.findViewById(R.id.tv_message);
            btn_delete = (ImageButton)itemView.findViewById(R.id.btn_delete);
            tv_count = itemView.findViewById(R.id.tv_count);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // A tap before the row's profile and unread count have arrived opens nothing.
            if (nickname.getTag() == null || tv_count.getTag() == null) return;
            int position = ((int)itemView.getTag());
            String conv_name = nickname.getTag().toString();
            Intent adminIntent = null;
            // For the administrator row the database writes below still run; only the screen that
            // opens differs.
            if(conv_name.equals("Administrator")){
                adminIntent = new Intent(mContext, AdminMessagesView.class);
            }
            preferences = mContext.getSharedPreferences(mContext.getString(R.string.profile_data), Context.MODE_PRIVATE);
            // A stored total of 7 and a row count of 3 writes 4 to
            // user_values/<me>/unread_messages_count. The preference itself is left unchanged
            // here.
            int new_msg_count = preferences.getInt(mContext.getString(R.string.pref_unreadMessagesCount), 0) -((int)tv_count.getTag());
            user_values_ref.child(firebaseUser.getUid()).child("unread_messages_count").setValue(new_msg_count);

            // Flags the conversation as being read under the same user_msg_activity node that
            // feeds the unread count.
            user_msg_activity_ref.child(firebaseUser.getUid()).child(UserIdList.get(position))
                    .child("reading").setValue(true);
            Intent intent = new Intent(mContext, ConversationView.class);
            intent.putExtra("other_id",UserIdList.get(position));
            intent.putExtra("other_nickname", conv_name);
            // Resetting msg_count fires the row's live count listener, which then shows "0 not
            // read messages".
            user_msg_activity_ref.child(firebaseUser.getUid()).child(UserIdList.get(position))
                    .child("msg_count").setValue(0);
            mContext.startActivity(adminIntent != null ? adminIntent : intent);
        }
    }
}
