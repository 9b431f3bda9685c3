/*
 * Shows a one-to-one chat between the signed-in user and another user whose id and nickname arrive
 * in the launching Intent, while the own id and nickname come from the profile preferences. Each
 * message is stored twice: sendMessage pushes one copy under messages/{other}/{own} and one under
 * messages/{own}/{other}, and showConversation listens to the own branch, loading a profile and
 * rebuilding the adapter for every message. A "reading" flag under user_msg_activity/{me}/{other}
 * is set true on start and resume and false on pause and destroy; the mirrored node written by the
 * other side is cached into activity preferences, and sendMessage relies on that cached flag to
 * decide whether to write a notification and raise unread counters. onDestroy detaches the
 * long-lived listeners and clears the cached preference values.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.AdapterClasses.ConversationAdapter;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ConversationView extends AppCompatActivity {
    RecyclerView recyclerView;
    EditText et_msg_enter;
    TextView tv_qoute_of_the_day, tv_onleine_text;
    ImageButton btn_send, btn_profile_img;
    String my_name, other_id, own_id, other_nickname;
    ValueEventListener getUserActivityListener, getUnreadCountListener;
    TextWatcher textWatcher;
    ChildEventListener updateReadStatusListener, conversationListener;
    ConversationAdapter mAdapter;
    /**
     * Grows by one entry for each message delivered to showConversation; a new adapter is built
     * over the whole list every time.
     */
    private ArrayList<ConversationHelper> mOwner_instance = new ArrayList<>();
    SharedPreferences preferences, activity_pref;
    SharedPreferences.Editor editor, editor_activity_pref;
    private Calendar calendar = Calendar.getInstance();
    Context mContext;

    // Firebase
    FirebaseAuth mAuth;
    FirebaseDatabase mDatabase;
    FirebaseUser current_user;
    /**
     * conversationReference is reassigned by both showConversation (the per-chat branch) and
     * updateReadingStatus (the messages root); after onCreate it holds the root, and the listeners
     * below read whatever value it holds when they run.
     */
    DatabaseReference conversationReference, messagesReference, messageNotificationReference, userRef, user_msg_activity_ref, user_values_ref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_view_layout);
        mContext = this;
        //database initialising
        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser();
        preferences = getSharedPreferences(getString(R.string.profile_data),MODE_PRIVATE);
        activity_pref = getSharedPreferences(getString(R.string.activity_preferences),MODE_PRIVATE);

        //view instances
        recyclerView = (RecyclerView) findViewById(R.id.rv_conversation);
        tv_onleine_text = (TextView)findViewById(R.id.tv_onleine_text);
        et_msg_enter = (EditText) findViewById(R.id.et_msg_enter);
        tv_qoute_of_the_day = (TextView)findViewById(R.id.tv_qoute_of_the_day);
        btn_send = (ImageButton) findViewById(R.id.btn_send);
        btn_profile_img = (ImageButton)findViewById(R.id.btn_profile_img);

        //fetcting data from previous activity
        other_id = getIntent().getStringExtra("other_id");
        other_nickname = getIntent().getStringExtra("other_nickname");
        // Both values fall back to an empty string if the profile preferences lack them.
        own_id = preferences.getString(getString(R.string.pref_user_Id),"");
        my_name = preferences.getString(getString(R.string.pref_nickname),"");

        //Recyclerview instances
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        // Stacking from the end keeps the newest messages, which are added last, in view at the
        // bottom.
        llm.setStackFromEnd(true);
        recyclerView.setLayoutManager(llm);

        //database reference
        mDatabase = FirebaseDatabase.getInstance();
        messagesReference = mDatabase.getReference().child("messages");
        userRef = mDatabase.getReference().child("user_profiles");
        messageNotificationReference = mDatabase.getReference().child(getString(R.string.msg_notf_node));
        user_msg_activity_ref = mDatabase.getReference().child("user_msg_activity");
        user_values_ref = mDatabase.getReference().child("user_values");

        //Firebase instances
        mAuth = FirebaseAuth.getInstance();

        //listeners
        getUserActivityListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    // This snapshot comes from user_msg_activity/{other}/{me}, the node the other
                    // device flags while it has this chat open; its count is the one sendMessage
                    // raises for messages this user sent while the other was away.
                    UserActivityHelperObject user = dataSnapshot.getValue(UserActivityHelperObject.class);
                    boolean isReading = user.isReading();
                    int unread_count = user.getMsg_count();

                    editor_activity_pref = activity_pref.edit();
                    editor_activity_pref.putBoolean(getString(R.string.activity_pref_isReading), isReading);
                    editor_activity_pref.putInt(getString(R.string.activity_pref_unread_count), unread_count);
                    editor_activity_pref.apply();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        getUnreadCountListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    // Unboxed straight into an int, so an existing node without
                    // unread_messages_count would throw here.
                    int unread_count = dataSnapshot.child("unread_messages_count").getValue(Integer.class);

                    editor_activity_pref = activity_pref.edit();
                    editor_activity_pref.putInt(getString(R.string.activity_pref_total_unreads), unread_count);
                    editor_activity_pref.apply();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        //Listener
        updateReadStatusListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // onChildAdded fires once for every message already stored and then for each new
                // one, so any message with read false in the own branch is flipped to true.
                ConversationHelper statusHelper = dataSnapshot.getValue(ConversationHelper.class);
                if(!statusHelper.isRead()){
                    // The path is built from own_id and other_id under conversationReference,
                    // which only lands on the right message because updateReadingStatus points it
                    // at the messages root just before attaching this listener.
                    conversationReference.child(own_id).child(other_id).child(dataSnapshot.getKey()).child("read").setValue(true);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Any change, removal, move or cancellation detaches this listener from whatever
                // conversationReference holds at that moment.
                conversationReference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                conversationReference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                conversationReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                conversationReference.removeEventListener(this);
            }
        };

        //Textwatcher
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // All three callbacks apply the same rule: send is clickable only when the trimmed
                // text is non-empty, so "   " keeps it disabled; beforeTextChanged sees the text
                // as it was before the edit.
                if(et_msg_enter.getText().toString().trim().length() == 0){
                    btn_send.setClickable(false);
                }else {
                    btn_send.setClickable(true);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(et_msg_enter.getText().toString().trim().length() == 0){
                    btn_send.setClickable(false);
                }else {
                    btn_send.setClickable(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(et_msg_enter.getText().toString().trim().length() == 0){
                    btn_send.setClickable(false);
                }else {
                    btn_send.setClickable(true);
                }
            }
        };

        //set textwatcher
        et_msg_enter.addTextChangedListener(textWatcher);
        // The watcher fires only on edits, so the initial disabled state must be set by hand.
        btn_send.setClickable(false);

        //Loads conversation and updates the screen
        showConversation(own_id, other_id, my_name);

        //Change all unread messages to read
        updateReadingStatus(own_id ,other_id);

        // Caches the other user's notification token, which sendMessage reads from preferences.
        getUserDeviceToken(other_id);

        // Starts the long-lived listener that keeps the cached reading flag and unread count
        // current until onDestroy.
        checkIfUserIsReading(other_id);

        getUserUnreadMessages(other_id);
    }
    //============================ LISTENERS END ============================================================



    //========================== ON START =============
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onPause (false) and onResume (true) so the other side can tell whether this
        // chat is on screen.
        user_msg_activity_ref.child(current_user.getUid()).child(other_id).child("reading").setValue(true);
    }
    //========================== ON START ENDS=============

    //====================== SHOW SENT MESSAGES =================
    public void showConversation(final String own_id, final String other_id, final String my_name){
        //database reference
        mDatabase = FirebaseDatabase.getInstance();
        conversationReference = mDatabase.getReference().child("messages").child(own_id).child(other_id);
        conversationListener = conversationReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The profile loaded next is the one named by the message's getOther_id, not
                // necessarily other_id.
                final ConversationHelper owner = dataSnapshot.getValue(ConversationHelper.class);
                final String str_id = owner.getOther_id();
                // Registered as a continuous listener but removed at the end of its first
                // callback, so it behaves as a one-time read per message.
                userRef.child(str_id).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // toString on the nickname value throws if the profile has no nickname
                        // child.
                        String other_nick = dataSnapshot.child("nickname").getValue().toString();
                        Registration registration = dataSnapshot.getValue(Registration.class);
                        Glide.with(getApplicationContext()).load(registration.getPhoto_url()).into(btn_profile_img);
                        // An empty personal quote is shown as "..." so the header line never
                        // appears blank.
                        if(registration.getPersonal_quote().equals("")){
                            tv_qoute_of_the_day.setText("...");
                        }else {
                            tv_qoute_of_the_day.setText(registration.getPersonal_quote());
                        }
                        if(registration.isStatus()){
                            tv_onleine_text.setText("online");
                            tv_onleine_text.setTextColor(Color.GREEN);
                        }else {
                            tv_onleine_text.setText("offline");
                            tv_onleine_text.setTextColor(Color.GRAY);
                        }
                        mOwner_instance.add(owner);
                        // The adapter is rebuilt over the full list with the loaded nickname and
                        // this user's name, then notified, on every delivered message.
                        mAdapter = new ConversationAdapter(mContext, mOwner_instance, other_nick, my_name);
                        recyclerView.setAdapter(mAdapter);
                        // Sets read to "yes" on this user's notification entry, and on the other user's
                        // (which sendMessage creates with "no") only while that user reads this chat.
                        updateNotificationReadStatus(own_id, other_id);
                        updateReadingStatus(own_id, other_id);
                        mAdapter.notifyDataSetChanged();
                        userRef.child(str_id).removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Any change, removal, move or cancellation detaches this listener from whatever
                // conversationReference holds at that moment.
                conversationReference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                conversationReference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                conversationReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                conversationReference.removeEventListener(this);
            }
        });
    }
    //====================== SHOW SENT MESSAGES ENDS =================

    //==================== UPDATE READING STATUS =================
    public void updateReadingStatus(String own_id, String other_id){
        // Each call re-points conversationReference at the messages root and attaches the shared
        // updateReadStatusListener to the chat branch; it runs from onCreate and again for every
        // loaded message.
        mDatabase = FirebaseDatabase.getInstance();
        conversationReference = mDatabase.getReference().child("messages");
        conversationReference.child(own_id).child(other_id).addChildEventListener(updateReadStatusListener);
    }
    //==================== UPDATE READING STATUS ENDS =================

    public void updateNotificationReadStatus(String own_id, String other_id){
        // The cached flag is true only while the other user has this chat open, so their
        // notification is marked read only then; this user's own entry is always marked read.
        if(activity_pref.getBoolean(getString(R.string.activity_pref_isReading), false)){
            messageNotificationReference.child(other_id).child("read").setValue("yes");
        }
        messageNotificationReference.child(own_id).child("read").setValue("yes");
    }

    //============================SEND MESSAGE =======================
    public void sendMessage(View view){
        // The raw text is sent untrimmed; the text watcher only keeps the button disabled while
        // the trimmed text is empty.
        String str_message = et_msg_enter.getText().toString();
        // Two copies with the same date, time and text: helper_other goes into this user's branch
        // and helper_own into the other's; their final flag differs, true for the copy kept here
        // and false for the one the other user receives.
        ConversationHelper helper_other = new ConversationHelper(getDate(), getTime(), str_message, my_name, other_nickname, own_id, other_id, true);
        ConversationHelper helper_own = new ConversationHelper(getDate(), getTime(), str_message, my_name, my_name, own_id, own_id, false);
        messagesReference.child(other_id).child(own_id).push().setValue(helper_own);
        messagesReference.child(own_id).child(other_id).push().setValue(helper_other);
        et_msg_enter.setText("");
        // Notification and counters are written only when the other user is not reading this chat.
        if(!activity_pref.getBoolean(getString(R.string.activity_pref_isReading), false)){
            // Empty if getUserDeviceToken has not delivered a token yet.
            String notf_token = preferences.getString(getString(R.string.conversation_window_user_notf_token),"");
            NotificationsObject objct = new NotificationsObject(getDate(), getTime(), str_message, notf_token, own_id, "no");
            // setValue replaces the whole entry, so the other user's notification node holds only
            // the latest message, marked "no" until read.
            messageNotificationReference.child(other_id).setValue(objct);
            //=========================== UPDATE COUNT ON SEND ========================================
            int num = activity_pref.getInt(getString(R.string.activity_pref_unread_count),0);
            // Example: a cached count of 2 is written back as 3, together with reading false, to
            // user_msg_activity/{other}/{me}.
            num = num + 1;
            UserActivityHelperObject activityObject = new UserActivityHelperObject(false, num);
            user_msg_activity_ref.child(other_id).child(current_user.getUid()).setValue(activityObject);
            //=========================== UPDATE COUNT ON SEND ========================================
            user_values_ref.child(other_id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()){
                        // Read once and written back plus one, e.g. 4 becomes 5; a missing node
                        // starts the counter at 1.
                        int unread_msg_count = dataSnapshot.child("unread_messages_count").getValue(Integer.class);
                        unread_msg_count = unread_msg_count + 1;
                        user_values_ref.child(other_id).child("unread_messages_count").setValue(unread_msg_count);
                        user_values_ref.removeEventListener(this);
                    }else {
                        user_values_ref.child(other_id).child("unread_messages_count").setValue(1);
                        user_values_ref.removeEventListener(this);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }
    //============================SEND MESSAGE ENDS =======================

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back always returns to the Messages list instead of the previous activity.
        Intent i = new Intent(ConversationView.this, Messages.class);
        startActivity(i);
        finish();
    }

    /**
     * Same navigation as back, for a view that declares this method as its click handler.
     */
    public void toClose(View view) {
        Intent i = new Intent(ConversationView.this, Messages.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears this user's reading flag, detaches the listeners that outlive the screen, then
        // removes the cached token, reading flag and unread count so the next conversation cannot
        // reuse them.
        user_msg_activity_ref.child(current_user.getUid()).child(other_id).child("reading").setValue(false);
        user_msg_activity_ref.child(other_id).child(current_user.getUid()).removeEventListener(getUserActivityListener);
        // Messages that arrive after the screen is left stay unread.
        messagesReference.child(own_id).child(other_id).removeEventListener(conversationListener);
        messagesReference.child(own_id).child(other_id).removeEventListener(updateReadStatusListener);
        editor = preferences.edit();
        editor.remove(getString(R.string.conversation_window_user_notf_token));
        editor.apply();

        editor_activity_pref = activity_pref.edit();
        editor_activity_pref.remove(getString(R.string.activity_pref_isReading));
        editor_activity_pref.remove(getString(R.string.activity_pref_unread_count));
        editor_activity_pref.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        user_msg_activity_ref.child(current_user.getUid()).child(other_id).child("reading").setValue(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        user_msg_activity_ref.child(current_user.getUid()).child(other_id).child("reading").setValue(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means leaving the screen always runs onDestroy's cleanup.
        finish();
    }

    //Gets the current time
    public String getTime(){
        // 24-hour clock, zero-padded, in the device's default time zone; getDate below uses the
        // same approach with a year/month/day pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date obj = new Date();
        String systemTime = sdf.format(obj);
        return systemTime;
    }
    //Gets the current date
    public String getDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date obj = new Date();
        String systemDate = sdf.format(obj);
        return systemDate;
    }

    public void getUserDeviceToken(final String other_id){
        // Removes itself on both outcomes, so it acts as one read; a null profile leaves any
        // earlier cached token untouched.
        userRef.child(other_id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Registration registration = dataSnapshot.getValue(Registration.class);
                if(registration != null){
                    String token = registration.getNotification_token();
                    editor = preferences.edit();
                    editor.putString(getString(R.string.conversation_window_user_notf_token), token);
                    editor.apply();
                }
                userRef.child(other_id).removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                userRef.child(other_id).removeEventListener(this);
            }
        });
    }

    public void checkIfUserIsReading(String other_id){
        // Stays registered until onDestroy removes getUserActivityListener from this same path.
        user_msg_activity_ref.child(other_id).child(current_user.getUid()).addValueEventListener(getUserActivityListener);
    }

    public void getUserUnreadMessages(String other_id){
        // A single read of the other user's total unread count, which getUnreadCountListener
        // stores in activity preferences.
        user_values_ref.child(other_id).addListenerForSingleValueEvent(getUnreadCountListener);
    }
}
