/*
 * Shows the signed-in user's conversation list, one row per child key under messages/<own user
 * id>, with the id read from the profile preferences. A single child listener appends each key to
 * UserIdList, which the adapter reads directly. Swiping a row deletes that conversation on the
 * server, then detaches the listener, empties the list and reattaches it so the rows are rebuilt
 * from what the server still holds. The screen also copies the unread message count into
 * preferences and marks the user online in both the profile and search nodes while shown, and
 * offline when destroyed. Leaving the screen in any way finishes it.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.design.rdev.iamdating.AdapterClasses.MessagesRecyclerAdapter;
import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class Messages extends AppCompatActivity {
    private static final String TAG = "Messages";
    RecyclerView recyclerView;
    ArrayList<ConversationHelper> helperList = new ArrayList<>();
    ArrayList<Registration> reg = new ArrayList<>();
    MessagesRecyclerAdapter mAdapter;
    FirebaseAuth mAuth;
    /**
     * Conversation keys in arrival order. Every adapter built here is given this same list object,
     * and swipe positions index into it.
     */
    ArrayList<String> UserIdList = new ArrayList<>();
    /**
     * messagesReference is the user's inbox; userRef and searchRef both get the status flag;
     * user_values_ref holds the unread count.
     */
    DatabaseReference messagesReference,userRef,searchRef,user_values_ref;
    FirebaseDatabase mDatabase;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    FirebaseUser current_user;
    /**
     * Kept in a field so delete, showMessageList and onDestroy can detach and reattach the same
     * instance.
     */
    ChildEventListener messagesListener;
    Context mContext;
    TextView tv_no_messages;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_screen);
        mContext = this;
        tv_no_messages = (TextView) findViewById(R.id.tv_no_messages);
        recyclerView = (RecyclerView) findViewById(R.id.rv_msg);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(manager);
        // Starts bound to the still empty list so the RecyclerView has an adapter before any data
        // arrives.
        mAdapter = new MessagesRecyclerAdapter(mContext,UserIdList);
        recyclerView.setAdapter(mAdapter);
        // cancel notification on message
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        notificationManagerCompat.cancel(1);
        preferences = mContext.getSharedPreferences(getString(R.string.profile_data),MODE_PRIVATE);
        mDatabase = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();
        // The inbox path uses the id saved in preferences, not current_user's uid, so that id must
        // be stored before this screen opens.
        String my_user_Id = preferences.getString(getString(R.string.pref_user_Id),"");
        messagesReference = mDatabase.getReference().child("messages").child(my_user_Id);
        userRef = mDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        searchRef = mDatabase.getReference().child(getString(R.string.db_search_node));
        user_values_ref = mDatabase.getReference().child("user_values");
        mAuth = FirebaseAuth.getInstance();
        // setOnline, setOffline and getUnreadMessagesCount all dereference current_user, so a
        // signed-in user is required from here on.
        current_user = mAuth.getCurrentUser();
        //get the unread messages count
        getUnreadMessagesCount();
       messagesListener = new ChildEventListener() {
           @Override
           public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
               if (dataSnapshot.getKey()!=null){
                   String userId = dataSnapshot.getKey();
                   UserIdList.add(userId);
                   // A fresh adapter is bound for each added key instead of only notifying the old
                   // one; each instance shares UserIdList, so all of them show the full list.
                   mAdapter = new MessagesRecyclerAdapter(Messages.this,UserIdList);
                   recyclerView.setAdapter(mAdapter);
                   mAdapter.notifyDataSetChanged();
                   // Any arriving conversation hides the empty-state text and shows the list.
                   tv_no_messages.setVisibility(View.INVISIBLE);
                   recyclerView.setVisibility(View.VISIBLE);
               }else{
                   UserIdList.clear();
                   recyclerView.setVisibility(View.INVISIBLE);
                   tv_no_messages.setVisibility(View.VISIBLE);
               }
           }

           @Override
           public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

           }

           @Override
           public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
               // A conversation deleted elsewhere leaves the list too.
               UserIdList.remove(dataSnapshot.getKey());
               mAdapter.notifyDataSetChanged();
           }

           @Override
           public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

           }

           @Override
           public void onCancelled(@NonNull DatabaseError databaseError) {

           }

       };
       // Attaching replays every existing conversation through onChildAdded, then keeps delivering
       // new ones as they arrive.
       showMessageList();
        //swipe left or right to delete a message
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Each row view is tagged with its position in UserIdList.
                String key = UserIdList.get((int) viewHolder.itemView.getTag());
                // For example, swiping the row tagged 2 reads UserIdList.get(2), the third key
                // received, and deletes that conversation.
                delete(key);
            }
        }).attachToRecyclerView(recyclerView);
        setOnline();
    }
//delete a particular message
   private void delete(String key){
        // Removes the whole conversation node for that partner on the server.
        messagesReference.child(key).removeValue();
        // Detaching and clearing before showMessageList matters: the reattach replays every
        // remaining key through onChildAdded, which would otherwise append them a second time.
        messagesReference.removeEventListener(messagesListener);
        UserIdList.clear();
        mAdapter.notifyDataSetChanged();
        showMessageList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setOffline();
        // Stops inbox updates after the screen is gone, so the listener no longer touches its
        // views.
        messagesReference.removeEventListener(messagesListener);
        mAdapter.onDetachedFromRecyclerView(recyclerView);
    }



    //store the unread messages count in the preferences
    public void getUnreadMessagesCount(){
        // Listens to user_values/<uid>; the count is only written when that node exists.
        user_values_ref.child(current_user.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    // The Integer is unboxed into an int, so unread_messages_count must be present
                    // whenever the node exists.
                    int unreadMessagesCount = dataSnapshot.child("unread_messages_count").getValue(Integer.class);
                    editor = preferences.edit();
                    // The count is stored under the shared profile_data preferences for other
                    // screens to read.
                    editor.putInt(getString(R.string.pref_unreadMessagesCount),unreadMessagesCount);
                    editor.apply();
                    user_values_ref.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means sending the app to the background also ends this screen; coming
        // back goes through onCreate again.
        this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marked online on start and resume as well as in onCreate, so returning to the screen
        // restores the flag.
        setOnline();
    }
    @Override
    protected void onResume() {
        super.onResume();
        setOnline();
    }

    public void setOnline(){
        // Both the profile node and the search node carry the same status flag, so they are
        // written together.
        userRef.child(current_user.getUid()).child("status").setValue(true);
        searchRef.child(current_user.getUid()).child("status").setValue(true);
    }
    public void setOffline(){
        // Called from onDestroy, which every navigation method and onStop reach by finishing the
        // screen.
        userRef.child(current_user.getUid()).child("status").setValue(false);
        searchRef.child(current_user.getUid()).child("status").setValue(false);
    }

    public void toSearch(View view) {
        // Each navigation method opens its target and finishes this screen, which leads to
        // onDestroy and the offline status.
        startActivity(new Intent(this, SearchView.class));
        this.finish();

    }

    public void toProfile(View view) {
        startActivity(new Intent(this, UserScreen.class));
        this.finish();

    }

    public void toPhotos(View view) {
        startActivity(new Intent(this, Photos.class));
        this.finish();

    }

    public void toChat(View view) {
        startActivity(new Intent(this, Chat.class));
        this.finish();

    }

    public void toAppSettings(View view) {
        startActivity(new Intent(this, AppSettings.class));
        this.finish();

    }

    public void toHelp(View view) {
        // Help only shows a notice and stays on this screen.
        Toast.makeText(mContext, "Unavailable on beta testing version", Toast.LENGTH_LONG).show();
    }

    //referencing all the messages available in the user's inbox
    public void showMessageList(){
        // Called from onCreate and again after each delete with the same listener object.
        messagesReference.addChildEventListener(messagesListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back leads to LandingScreen and ends this screen.
        startActivity(new Intent(this,LandingScreen.class));
        this.finish();
    }
}
