/*
 * Runs a four-room group chat screen on the Firebase Realtime Database: a welcome view, then a
 * main room scoped to the stored country, plus petrol-head, men's and ladies' rooms. The current
 * room is kept as a tag string in shared preferences under chat_tags, and sendMessage, SetTopic
 * and loadChatByTag read that tag to pick a database reference. Each room has a child listener
 * that appends messages to its own list and rebinds the single RecyclerView, and a one-shot topic
 * listener that fills the shared topic line. Entering the chat raises a shared online counter and
 * posts join notices, and onDestroy undoes both. onPause and onStop call finish, so leaving the
 * screen ends the activity and runs that cleanup.
 */
package com.design.rdev.iamdating;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatActivity extends AppCompatActivity {

    private static final String BOT_MESSAGE_PREFIX = "/to bot";
    /**
     * Maximum characters for the message field, installed as a LengthFilter by each branch of
     * sendMessage.
     */
    private static final int DEFAULT_DESCRIPTION_LENGTH_LIMIT = 250;
    /**
     * Maximum characters for a room topic, applied to the dialog's editor in SetTopic.
     */
    private static final int TOPIC_LENGTH_LIMIT = 200;

    /**
     * Profile and search nodes; setOnline and setOffline toggle a status flag under each, keyed by
     * the auth UID.
     */
    DatabaseReference user;
    DatabaseReference search;

    View cl_welcome_screen;
    /**
     * Each room has a button pair. For the room being shown, the code makes the _inactive button
     * visible and hides the _active one. Rooms that can be switched to show their _active button.
     * The men and ladies pairs are hidden entirely for the other stored gender.
     */
    Button btn_main_chat_inactive;
    Button btn_main_chat_active;
    Button btn_petrolHeads_active;
    Button btn_petrolHeads_inactive;
    Button btn_ladies_chat_inactive;
    Button btn_ladies_chat_active;
    Button btn_men_corner_inactive;
    Button btn_men_corner_active;
    Button btn_user_list_inactive;
    Button btn_user_list_active;
    Button btn_enter_chat;
    Button btn_private_chats;
    EditText et_text;
    ImageButton btn_send;
    RecyclerView rv_chat_feed;
    TextView tv_topic_text;
    View cl_chat_window;
    View cl_user_list;
    /**
     * Adapter for list_of_users, rebuilt from onlineUserIds each time a user is added.
     */
    OnlineUsersList onlineUsersList_adapter;
    ListView list_of_users;
    View cl_topic;
    View cl_tab;
    View cl_text_editor;
    ImageButton btn_topic_change;
    /**
     * One adapter per room, each recreated from its room's list on every incoming message and set
     * on the shared rv_chat_feed.
     */
    RecyclingFeedAdapter adapter_mainChat;
    RecyclingFeedAdapter adapter_menChat;
    RecyclingFeedAdapter adapter_ladiesChat;
    RecyclingFeedAdapter adapter_petrolHeadsChat;
    /**
     * Set only by the enter button. onDestroy uses it so that the counter decrement and the leave
     * notices happen only for users who actually entered.
     */
    boolean entered;


    FirebaseDatabase firebaseDatabase;
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;
    /**
     * Built in InitializeFirebase. Only the main room's path includes the stored country; the
     * other three rooms are shared by all countries.
     */
    DatabaseReference main_chat_feed_reference;
    DatabaseReference main_chat_topic_reference;
    DatabaseReference ladies_chat_feed_reference;
    DatabaseReference ladies_chat_topic_reference;
    DatabaseReference men_chat_feed_reference;
    DatabaseReference men_chat_topic_reference;
    DatabaseReference petrol_head_chat_feed_reference;
    DatabaseReference petrol_head_chat_topic_reference;
    /**
     * chat_users_online holds one child per present user, keyed by auth UID, and LoadOnlineUsers
     * watches it. online_ref is a different node that holds only the numeric counter under
     * "value".
     */
    DatabaseReference chat_users_online;
    DatabaseReference online_ref;

    /**
     * Holds the profile data read throughout (country, gender, nickname, user id, vip flag) and
     * the current room tag under chat_tags.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    DatabaseReference chatUsersReference;

    /**
     * Assigned later in onCreate than the enter button's click handler that uses them. This works
     * because a click can only be dispatched after onCreate has returned.
     */
    ChildEventListener mainChatFeedListener;
    ChildEventListener menChatFeedListener;
    ChildEventListener ladiesChatFeedListener;
    ChildEventListener petrolHeadsChatFeedListener;
    ValueEventListener mainChatTopicListener;
    ValueEventListener menChatTopicListener;
    ValueEventListener ladiesChatTopicListener;
    ValueEventListener petrolHeadsChatTopicListener;
    ChildEventListener onlineUsersListener;

    /**
     * Keys of chat_users_online children, in arrival order, shown through OnlineUsersList.
     */
    ArrayList<String> onlineUserIds = new ArrayList<>();
    /**
     * Per-room message lists. The show*Feed methods clear them before reattaching, because
     * attaching replays the whole history into onChildAdded.
     */
    ArrayList<FeedHelper> mainChatfeedHelper = new ArrayList<>();
    ArrayList<FeedHelper> PHChatfeedHelper = new ArrayList<>();
    ArrayList<FeedHelper> MenChatfeedHelper = new ArrayList<>();
    ArrayList<FeedHelper> LadiesChatfeedHelper = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content, so this
        // line must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_chat);
        // Views are looked up right after setContentView because the layout manager setup, the VIP
        // check and the click listener below all use these fields.
        ViewInitialization();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Preferences must be loaded before InitializeFirebase, which reads the stored country to
        // build the main room path.
        preferences = getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        InitializeFirebase();

        // Set the Layout Manager
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // Stacking from the end fills the list from the bottom, so a short feed sits next to the
        // text editor and new messages appear at the bottom.
        manager.setStackFromEnd(true);
        rv_chat_feed.setHasFixedSize(true);
        rv_chat_feed.setLayoutManager(manager);

        // The vip flag defaults to false, so a profile without it loses the topic-change button.
        boolean isVip = preferences.getBoolean(getString(R.string.pref_vip), false);
        // Needs firebaseUser, user and search, which InitializeFirebase has just set. onStart
        // calls this again right after onCreate.
        setOnline();
        if (!isVip){
            btn_topic_change.setVisibility(View.GONE);
        }

        btn_enter_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded first so onDestroy knows to undo the counter and post leave notices.
                entered = true;
                // Add 1 to online users value in chat rooms
                online_ref.child("value").runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        Integer value = mutableData.getValue(Integer.class);
                        mutableData.setValue(value == null ? 1 : value + 1);
                        return Transaction.success(mutableData);
                    }

                    // The result is ignored, so a failed or uncommitted increment is neither
                    // retried nor reported.
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {

                    }
                });

                // Add User Id to Online Users in each room
                chat_users_online.child(firebaseUser.getUid()).child("UID").setValue(firebaseUser.getUid());
                // The stored pref user id, not the auth UID, keys the chat_users_data online flag
                // set below. The presence entry just above uses the auth UID.
                final String userId = preferences.getString(getString(R.string.pref_user_Id), "");
                String nickname = preferences.getString(getString(R.string.pref_chat_nickname), "");



                // The join notice is built once, with true as its last argument, while user
                // messages use false. It is always pushed to the main and petrol-head feeds and,
                // by gender, to the men's or ladies' feed; each push() gets its own generated key.
                FeedHelper enterChatMessageHelper = new FeedHelper(nickname + " " + getString(R.string.bot_msg_user_joined), timeStamp(), firebaseUser.getUid(), true);
                main_chat_feed_reference.push().setValue(enterChatMessageHelper);
                petrol_head_chat_feed_reference.push().setValue(enterChatMessageHelper);

                chatUsersReference.child(userId).child("online").
                        setValue(true);

                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the tag read inside showMainChatFeed just below already sees the main room.
                editor = preferences.edit();
                editor.putString(getString(R.string.chat_tags), getString(R.string.tag_main_chat));
                editor.apply();

                // Swaps the welcome view for the chat layout: tabs, editor, topic line and feed,
                // with the user list closed.
                cl_user_list.setVisibility(View.GONE);
                cl_chat_window.setVisibility(View.VISIBLE);
                cl_tab.setVisibility(View.VISIBLE);
                cl_text_editor.setVisibility(View.VISIBLE);
                cl_topic.setVisibility(View.VISIBLE);
                cl_welcome_screen.setVisibility(View.INVISIBLE);
                showMainChatFeed();
                showMainChatTopic();
                btn_main_chat_inactive.setVisibility(View.VISIBLE);
                btn_main_chat_active.setVisibility(View.INVISIBLE);
                btn_petrolHeads_active.setVisibility(View.VISIBLE);
                btn_petrolHeads_inactive.setVisibility(View.INVISIBLE);

                String gender = preferences.getString(getString(R.string.pref_gender), "");
                // Gender is compared to the exact literals "Male" and "Female". Any other value
                // leaves the men and ladies buttons as they were and posts the join notice to
                // neither of those rooms.
                if (gender.equals("Male")) {
                    btn_men_corner_active.setVisibility(View.VISIBLE);
                    btn_men_corner_inactive.setVisibility(View.INVISIBLE);
                    btn_ladies_chat_active.setVisibility(View.INVISIBLE);
                    btn_ladies_chat_inactive.setVisibility(View.INVISIBLE);
                    men_chat_feed_reference.push().setValue(enterChatMessageHelper);
                } else if (gender.equals("Female")) {
                    btn_men_corner_active.setVisibility(View.INVISIBLE);
                    btn_men_corner_inactive.setVisibility(View.INVISIBLE);
                    btn_ladies_chat_active.setVisibility(View.VISIBLE);
                    btn_ladies_chat_inactive.setVisibility(View.INVISIBLE);
                    ladies_chat_feed_reference.push().setValue(enterChatMessageHelper);
                }

            }
        });

        // Attached at creation, before the user enters, so the list already shows users who are
        // present. The listener is stored so onDestroy can remove it.
        LoadOnlineUsers();

        // On attach, Firebase replays every existing child through onChildAdded and then delivers
        // each new one. Each call appends the message, builds a fresh adapter over the same list
        // and binds it to the shared RecyclerView, so the most recently fired room takes over the
        // view.
        mainChatFeedListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    FeedHelper feedHelper = dataSnapshot.getValue(FeedHelper.class);
                    mainChatfeedHelper.add(feedHelper);
                    adapter_mainChat = new RecyclingFeedAdapter(ChatActivity.this, mainChatfeedHelper);
                    rv_chat_feed.setAdapter(adapter_mainChat);
                    adapter_mainChat.notifyDataSetChanged();
                }
            }

            // Any edit, deletion, move or cancellation detaches this listener. The feed then stops
            // updating until a show method attaches it again.
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                main_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                main_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                main_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                main_chat_feed_reference.removeEventListener(this);
            }
        };

        // Same scheme as the main room, filling MenChatfeedHelper from the men's room feed.
        menChatFeedListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    FeedHelper feedHelper = dataSnapshot.getValue(FeedHelper.class);
                    MenChatfeedHelper.add(feedHelper);
                    adapter_menChat = new RecyclingFeedAdapter(ChatActivity.this, MenChatfeedHelper);
                    rv_chat_feed.setAdapter(adapter_menChat);
                    adapter_menChat.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                men_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                men_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                men_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                men_chat_feed_reference.removeEventListener(this);
            }
        };
        // Same scheme, filling LadiesChatfeedHelper from the ladies' room feed.
        ladiesChatFeedListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    FeedHelper feedHelper = dataSnapshot.getValue(FeedHelper.class);
                    LadiesChatfeedHelper.add(feedHelper);
                    adapter_ladiesChat = new RecyclingFeedAdapter(ChatActivity.this, LadiesChatfeedHelper);
                    rv_chat_feed.setAdapter(adapter_ladiesChat);
                    adapter_ladiesChat.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                ladies_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                ladies_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                ladies_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                ladies_chat_feed_reference.removeEventListener(this);
            }
        };

        // Same scheme, filling PHChatfeedHelper from the petrol-head room feed.
        petrolHeadsChatFeedListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    FeedHelper feedHelper = dataSnapshot.getValue(FeedHelper.class);
                    PHChatfeedHelper.add(feedHelper);
                    adapter_petrolHeadsChat = new RecyclingFeedAdapter(ChatActivity.this, PHChatfeedHelper);
                    rv_chat_feed.setAdapter(adapter_petrolHeadsChat);
                    adapter_petrolHeadsChat.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                petrol_head_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                petrol_head_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                petrol_head_chat_feed_reference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                petrol_head_chat_feed_reference.removeEventListener(this);
            }
        };

        // Topic listeners only write tv_topic_text, so the shared line shows whichever room's read
        // finished last. They are used with single-value reads and fire once per show*Topic call.
        // toString() lets a non-string stored value still display.
        mainChatTopicListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    tv_topic_text.setText(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        menChatTopicListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    tv_topic_text.setText(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        ladiesChatTopicListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    tv_topic_text.setText(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        petrolHeadsChatTopicListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    tv_topic_text.setText(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
    }

    /**
     * Reloads the feed of the room named by the stored tag. A tag that matches none of the four
     * rooms does nothing. Topics are not refreshed here.
     */
    public void loadChatByTag() {
        String tag_chat = preferences.getString(getString(R.string.chat_tags), "");
        if (tag_chat.equals(getString(R.string.tag_main_chat))) {
            mainChatfeedHelper.clear();
            showMainChatFeed();
        } else if (tag_chat.equals(getString(R.string.tag_men_chat))) {
            showMenChatFeed();
        } else if (tag_chat.equals(getString(R.string.tag_ladies_chat))) {
            showLadiesChatFeed();
        } else if (tag_chat.equals(getString(R.string.tag_petrol_head_chat))) {
            showPetrolheadChatFeed();
        }
    }

    // Only the shown room's feed stays attached
    private void detachFeeds() {
        // Removal matches by listener identity, so these must be the same objects created in
        // onCreate and passed to addChildEventListener.
        main_chat_feed_reference.removeEventListener(mainChatFeedListener);
        men_chat_feed_reference.removeEventListener(menChatFeedListener);
        ladies_chat_feed_reference.removeEventListener(ladiesChatFeedListener);
        petrol_head_chat_feed_reference.removeEventListener(petrolHeadsChatFeedListener);
    }

    /**
     * Detach, clear, reattach: the replay on attach rebuilds the main list from the whole feed.
     * Unlike the other rooms' show methods, it clears only the main list. The toast displays the
     * stored tag.
     */
    public void showMainChatFeed() {
        detachFeeds();
        String tag = preferences.getString(getString(R.string.chat_tags), "");
        Toast.makeText(this, tag, Toast.LENGTH_SHORT).show();

        // Load the feed
        mainChatfeedHelper.clear();
        main_chat_feed_reference.addChildEventListener(mainChatFeedListener);
    }

    /**
     * Reads the topic once. Topic changes made later by others do not appear until a show call
     * reads it again.
     */
    public void showMainChatTopic() {
        main_chat_topic_reference.addListenerForSingleValueEvent(mainChatTopicListener);
    }

    /**
     * Clears all four lists, then attaches only the men's listener, so the replay rebuilds that
     * room's history from the start.
     */
    private void showMenChatFeed() {
        detachFeeds();
        String tag = preferences.getString(getString(R.string.chat_tags), "");
        Toast.makeText(this, tag, Toast.LENGTH_SHORT).show();

        // Reset Arrays
        MenChatfeedHelper.clear();
        mainChatfeedHelper.clear();
        LadiesChatfeedHelper.clear();
        PHChatfeedHelper.clear();

        // Load the feed
        men_chat_feed_reference.addChildEventListener(menChatFeedListener);
    }

    /**
     * One-shot topic reads for the other rooms, each feeding its own listener into the shared
     * topic line.
     */
    private void showMenChatTopic() {
        men_chat_topic_reference.addListenerForSingleValueEvent(menChatTopicListener);
    }

    /**
     * Same detach, clear-all, reattach sequence for the ladies' room.
     */
    private void showLadiesChatFeed() {
        detachFeeds();
        String tag = preferences.getString(getString(R.string.chat_tags), "");
        Toast.makeText(this, tag, Toast.LENGTH_SHORT).show();

        // Reset Arrays
        LadiesChatfeedHelper.clear();
        MenChatfeedHelper.clear();
        mainChatfeedHelper.clear();
        PHChatfeedHelper.clear();

        // Load the feed
        ladies_chat_feed_reference.addChildEventListener(ladiesChatFeedListener);
    }

    private void showLadiesChatTopic() {
        ladies_chat_topic_reference.addListenerForSingleValueEvent(ladiesChatTopicListener);
    }

    private void showPetrolheadChatTopic() {
        petrol_head_chat_topic_reference.addListenerForSingleValueEvent(petrolHeadsChatTopicListener);
    }

    /**
     * Same detach, clear-all, reattach sequence for the petrol-head room.
     */
    private void showPetrolheadChatFeed() {
        detachFeeds();
        String tag = preferences.getString(getString(R.string.chat_tags), "");
        Toast.makeText(this, tag, Toast.LENGTH_SHORT).show();

        // Reset Arrays
        PHChatfeedHelper.clear();
        LadiesChatfeedHelper.clear();
        MenChatfeedHelper.clear();
        mainChatfeedHelper.clear();

        // Load the feed
        petrol_head_chat_feed_reference.addChildEventListener(petrolHeadsChatFeedListener);
    }

    /**
     * Must run after setContentView. Each cast has to match the view type declared in
     * activity_chat, or the lookup fails with a ClassCastException.
     */
    public void ViewInitialization() {
        btn_main_chat_inactive = (Button) findViewById(R.id.btn_main_chat_inactive);
        btn_main_chat_active = (Button) findViewById(R.id.btn_main_chat_active);
        btn_petrolHeads_active = (Button) findViewById(R.id.btn_petrolHeads_active);
        btn_petrolHeads_inactive = (Button) findViewById(R.id.btn_petrolHeads_inactive);
        btn_ladies_chat_inactive = (Button) findViewById(R.id.btn_ladies_chat_inactive);
        btn_ladies_chat_active = (Button) findViewById(R.id.btn_ladies_chat_active);
        btn_men_corner_inactive = (Button) findViewById(R.id.btn_men_corner_inactive);
        btn_men_corner_active = (Button) findViewById(R.id.btn_men_corner_active);
        btn_private_chats = (Button) findViewById(R.id.btn_private_chats);
        btn_enter_chat = (Button) findViewById(R.id.btn_enter_chat);
        et_text = (EditText) findViewById(R.id.et_text);
        btn_send = (ImageButton) findViewById(R.id.btn_send);
        rv_chat_feed = (RecyclerView) findViewById(R.id.rv_chat_feed);
        tv_topic_text = (TextView) findViewById(R.id.tv_topic_text);
        btn_user_list_inactive = (Button) findViewById(R.id.btn_user_list_inactive);
        btn_user_list_active = (Button) findViewById(R.id.btn_user_list_active);
        btn_topic_change = (ImageButton) findViewById(R.id.btn_topic_change);
        cl_user_list = findViewById(R.id.cl_user_list);
        cl_chat_window = findViewById(R.id.cl_chat_window);
        cl_tab = findViewById(R.id.cl_tab);
        cl_text_editor = findViewById(R.id.cl_text_editor);
        cl_topic = findViewById(R.id.cl_topic);
        cl_welcome_screen = findViewById(R.id.cl_welcome_screen);
        list_of_users = (ListView) findViewById(R.id.list_of_users);
    }

    /**
     * Posts the field's text to the room named by the stored tag. A tag matching none of the four
     * rooms, such as the value onDestroy stores, sends nothing and leaves the text in place.
     */
    public void sendMessage(View view) {
        String chat_tag = preferences.getString(getString(R.string.chat_tags), "");

        // Add new feed
        if (chat_tag.equals(getString(R.string.tag_main_chat))) {
            // Installs the 250-character filter on the message field before its text is read.
            InputFilter[] correctLength = new InputFilter[1];
            correctLength[0] = new InputFilter.LengthFilter(DEFAULT_DESCRIPTION_LENGTH_LIMIT);
            et_text.setFilters(correctLength);
            String messageText = et_text.getText().toString();
            // The text goes out as typed, with a fresh timestamp and the auth UID. The last
            // argument is false here, while the join and leave notices pass true.
            FeedHelper feedHelper = new FeedHelper(messageText, timeStamp(), firebaseUser.getUid(), false);
            main_chat_feed_reference.push().setValue(feedHelper);
            // Clearing the field happens after the push is queued, so the text is already captured
            // in feedHelper.
            et_text.setText("");

        } else if (chat_tag.equals(getString(R.string.tag_petrol_head_chat))) {
            InputFilter[] correctLength = new InputFilter[1];
            correctLength[0] = new InputFilter.LengthFilter(DEFAULT_DESCRIPTION_LENGTH_LIMIT);
            et_text.setFilters(correctLength);
            String messageText = et_text.getText().toString();
            FeedHelper feedHelper = new FeedHelper(messageText, timeStamp(), firebaseUser.getUid(), false);
            petrol_head_chat_feed_reference.push().setValue(feedHelper);
            et_text.setText("");
            // The other three rooms rerun their show method after posting, which clears the lists
            // and reattaches, so the feed is rebuilt from the replay. The main branch relies on
            // its already attached listener to receive the new message.
            showPetrolheadChatFeed();

        } else if (chat_tag.equals(getString(R.string.tag_ladies_chat))) {
            InputFilter[] correctLength = new InputFilter[1];
            correctLength[0] = new InputFilter.LengthFilter(DEFAULT_DESCRIPTION_LENGTH_LIMIT);
            et_text.setFilters(correctLength);
            String messageText = et_text.getText().toString();
            FeedHelper feedHelper = new FeedHelper(messageText, timeStamp(), firebaseUser.getUid(), false);
            ladies_chat_feed_reference.push().setValue(feedHelper);
            et_text.setText("");
            showLadiesChatFeed();

        } else if (chat_tag.equals(getString(R.string.tag_men_chat))) {
            InputFilter[] correctLength = new InputFilter[1];
            correctLength[0] = new InputFilter.LengthFilter(DEFAULT_DESCRIPTION_LENGTH_LIMIT);
            et_text.setFilters(correctLength);
            String messageText = et_text.getText().toString();
            FeedHelper feedHelper = new FeedHelper(messageText, timeStamp(), firebaseUser.getUid(), false);
            men_chat_feed_reference.push().setValue(feedHelper);
            et_text.setText("");
            showMenChatFeed();
        }
    }

    /**
     * Builds every reference this screen uses. The main room resolves to
     * chat_countries_node/<stored country>/<feed node> and .../<topic node>. Each other room is
     * <room node>/<feed node> and <room node>/<topic node>.
     */
    public void InitializeFirebase() {
        String mainPath = getString(R.string.chat_countries_node);
        String mainPathPH = getString(R.string.petrolHeads_chat_node);
        String mainPathLadies = getString(R.string.ladies_chat_node);
        String mainPathMen = getString(R.string.men_corner_chat_node);

        String country = preferences.getString(getString(R.string.pref_country), "");
        String FEED = getString(R.string.chat_feed_node);
        String TOPIC = getString(R.string.chat_topic);
        firebaseDatabase = FirebaseDatabase.getInstance();

        main_chat_feed_reference = firebaseDatabase.getReference().child(mainPath).child(country).child(FEED);
        main_chat_topic_reference = firebaseDatabase.getReference().child(mainPath).child(country).child(TOPIC);

        petrol_head_chat_feed_reference = firebaseDatabase.getReference().child(mainPathPH).child(FEED);
        petrol_head_chat_topic_reference = firebaseDatabase.getReference().child(mainPathPH).child(TOPIC);

        ladies_chat_feed_reference = firebaseDatabase.getReference().child(mainPathLadies).child(FEED);
        ladies_chat_topic_reference = firebaseDatabase.getReference().child(mainPathLadies).child(TOPIC);

        men_chat_feed_reference = firebaseDatabase.getReference().child(mainPathMen).child(FEED);
        men_chat_topic_reference = firebaseDatabase.getReference().child(mainPathMen).child(TOPIC);

        // Three distinct top-level nodes: per-user online flags (chat_users_data), the numeric
        // counter (chat_user_online) and the UID presence set (chat_users_online).
        chatUsersReference = firebaseDatabase.getReference().child("chat_users_data");
        online_ref = firebaseDatabase.getReference().child("chat_user_online");
        chat_users_online = firebaseDatabase.getReference().child("chat_users_online");
        firebaseAuth = FirebaseAuth.getInstance();
        // The activity expects a signed-in user, since getUid() is called on this value in
        // setOnline, the enter handler and onDestroy.
        firebaseUser = firebaseAuth.getCurrentUser();
        user = firebaseDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        search = firebaseDatabase.getReference().child(getString(R.string.db_search_node));
    }

    /**
     * Builds a new formatter on each call using the default locale and time zone. The result is a
     * 24-hour time such as 21:07:45, then " - ", then day/month/four-digit year.
     */
    public String timeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss - dd/MM/yyyy");
        return sdf.format(new Date());
    }

    /**
     * Opens the Chat activity and closes this one, so onDestroy runs its cleanup.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent menu = new Intent(this, Chat.class);
        startActivity(menu);
        finish();
    }

    /**
     * Cleanup order: counter, presence listener and entry, room tag, feed listeners, leave
     * notices, online flags.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Subtract 1 from online users value in chat rooms
        if (entered) {
            // Mirrors the entry increment. A missing value is left missing rather than written as
            // -1, and a stored 5 becomes 4.
            online_ref.child("value").runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                    Integer value = mutableData.getValue(Integer.class);
                    if (value != null) {
                        mutableData.setValue(value - 1);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {

                }
            });
        }

        // The listener is detached before this user's presence entry is removed, so that removal
        // is not delivered to a list the activity is discarding.
        chat_users_online.removeEventListener(onlineUsersListener);
        chat_users_online.child(firebaseUser.getUid()).removeValue();
        // Resetting the tag means a new visit starts with no room selected until the enter button
        // or a room button sets one.
        editor = preferences.edit();
        editor.putString(getString(R.string.chat_tags), "");
        editor.apply();

        detachFeeds();

        main_chat_topic_reference.removeEventListener(mainChatTopicListener);
        men_chat_topic_reference.removeEventListener(menChatTopicListener);
        ladies_chat_topic_reference.removeEventListener(ladiesChatTopicListener);
        petrol_head_chat_topic_reference.removeEventListener(petrolHeadsChatTopicListener);

        final String userId = preferences.getString(getString(R.string.pref_user_Id), "");
        String nickname = preferences.getString(getString(R.string.pref_chat_nickname), "");
        // The leave notice is always built, but the block below posts it only if the user entered.
        // It goes to the same rooms as the join notice.
        FeedHelper leaveChatMessageHelper = new FeedHelper(nickname + " " + getString(R.string.bot_msg_user_left), timeStamp(), firebaseUser.getUid(), true);
        if (entered) {
            main_chat_feed_reference.push().setValue(leaveChatMessageHelper);
            petrol_head_chat_feed_reference.push().setValue(leaveChatMessageHelper);

            String gender = preferences.getString(getString(R.string.pref_gender), "");
            if (gender.equals("Male")) {
                men_chat_feed_reference.push().setValue(leaveChatMessageHelper);
            } else if (gender.equals("Female")) {
                ladies_chat_feed_reference.push().setValue(leaveChatMessageHelper);
            }
        }

        // Both flags are cleared whether or not the user entered: chat_users_data by pref user id,
        // and the profile and search status by auth UID.
        chatUsersReference.child(userId).child("online").
                setValue(false);
        setOffline();
    }

    /**
     * Finishing on stop makes any move away from the screen end the activity and trigger
     * onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    /**
     * Opens the online-user panel and flips the toggle pair. HideUsersOnline reverses this.
     */
    public void ShowChatUsersOnline(View view) {
        btn_user_list_inactive.setVisibility(View.VISIBLE);
        btn_user_list_active.setVisibility(View.INVISIBLE);
        cl_user_list.setVisibility(View.VISIBLE);
    }

    /**
     * The tag is read once, when the dialog opens, and decides which room's topic node the save
     * click overwrites. The text is written untrimmed. An unmatched tag just closes the dialog.
     */
    public void SetTopic(View view) {
        final String chat_tag = preferences.getString(getString(R.string.chat_tags), "");
        final Dialog dialog;
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.topic_editor);
        dialog.show();
        final Button button = (Button) dialog.findViewById(R.id.btn_complete_edit);
        final EditText et_topic_editor = (EditText) dialog.findViewById(R.id.et_topic_editor);
        InputFilter [] correctLength = new InputFilter[1];
        correctLength[0] = new InputFilter.LengthFilter(TOPIC_LENGTH_LIMIT);
        et_topic_editor.setFilters(correctLength);
        // The editor is freshly inflated, so the clickable state is decided once, from whatever
        // text is present when the dialog opens.
        if (et_topic_editor.getText().toString().trim().length() == 0) {
            button.setClickable(false);
        } else if (et_topic_editor.getText().toString().trim().length() > 0) {
            button.setClickable(true);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat_tag.equals(getString(R.string.tag_main_chat))) {
                    String topic = et_topic_editor.getText().toString();
                    main_chat_topic_reference.setValue(topic);
                } else if (chat_tag.equals(getString(R.string.tag_petrol_head_chat))) {
                    String topic = et_topic_editor.getText().toString();
                    petrol_head_chat_topic_reference.setValue(topic);
                } else if (chat_tag.equals(getString(R.string.tag_ladies_chat))) {
                    String topic = et_topic_editor.getText().toString();
                    ladies_chat_topic_reference.setValue(topic);
                } else if (chat_tag.equals(getString(R.string.tag_men_chat))) {
                    String topic = et_topic_editor.getText().toString();
                    men_chat_topic_reference.setValue(topic);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Stores the main tag before loading so the feed toast and later sends see it, then sets the
     * tab buttons as the enter handler does.
     */
    public void ShowMainChat(View view) {
        editor = preferences.edit();
        editor.putString(getString(R.string.chat_tags), getString(R.string.tag_main_chat));
        editor.apply();
        showMainChatFeed();
        showMainChatTopic();
        btn_main_chat_inactive.setVisibility(View.VISIBLE);
        btn_main_chat_active.setVisibility(View.INVISIBLE);
        btn_petrolHeads_active.setVisibility(View.VISIBLE);
        btn_petrolHeads_inactive.setVisibility(View.INVISIBLE);
        String gender = preferences.getString(getString(R.string.pref_gender), "");
        if (gender.equals("Male")) {
            btn_men_corner_active.setVisibility(View.VISIBLE);
            btn_men_corner_inactive.setVisibility(View.INVISIBLE);
            btn_ladies_chat_active.setVisibility(View.INVISIBLE);
            btn_ladies_chat_inactive.setVisibility(View.INVISIBLE);
        } else if (gender.equals("Female")) {
            btn_men_corner_active.setVisibility(View.INVISIBLE);
            btn_men_corner_inactive.setVisibility(View.INVISIBLE);
            btn_ladies_chat_active.setVisibility(View.VISIBLE);
            btn_ladies_chat_inactive.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same flow for the petrol-head room: store the tag, load the feed and topic, then mark
     * petrol-head as the room shown.
     */
    public void ShowPetrolHeadsChat(View view) {
        editor = preferences.edit();
        editor.putString(getString(R.string.chat_tags), getString(R.string.tag_petrol_head_chat));
        editor.apply();
        showPetrolheadChatFeed();
        showPetrolheadChatTopic();
        btn_main_chat_inactive.setVisibility(View.INVISIBLE);
        btn_main_chat_active.setVisibility(View.VISIBLE);
        btn_petrolHeads_active.setVisibility(View.INVISIBLE);
        btn_petrolHeads_inactive.setVisibility(View.VISIBLE);
        String gender = preferences.getString(getString(R.string.pref_gender), "");
        if (gender.equals("Male")) {
            btn_men_corner_active.setVisibility(View.VISIBLE);
            btn_men_corner_inactive.setVisibility(View.INVISIBLE);
            btn_ladies_chat_active.setVisibility(View.INVISIBLE);
            btn_ladies_chat_inactive.setVisibility(View.INVISIBLE);
        } else if (gender.equals("Female")) {
            btn_men_corner_active.setVisibility(View.INVISIBLE);
            btn_men_corner_inactive.setVisibility(View.INVISIBLE);
            btn_ladies_chat_active.setVisibility(View.VISIBLE);
            btn_ladies_chat_inactive.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only female users see this room's button. All four tab visibilities are set here without
     * checking gender.
     */
    public void ShowLadiesChat(View view) {
        editor = preferences.edit();
        editor.putString(getString(R.string.chat_tags), getString(R.string.tag_ladies_chat));
        editor.apply();
        showLadiesChatTopic();
        showLadiesChatFeed();
        btn_main_chat_inactive.setVisibility(View.INVISIBLE);
        btn_main_chat_active.setVisibility(View.VISIBLE);
        btn_petrolHeads_active.setVisibility(View.VISIBLE);
        btn_petrolHeads_inactive.setVisibility(View.INVISIBLE);
        btn_men_corner_active.setVisibility(View.INVISIBLE);
        btn_men_corner_inactive.setVisibility(View.INVISIBLE);
        btn_ladies_chat_active.setVisibility(View.INVISIBLE);
        btn_ladies_chat_inactive.setVisibility(View.VISIBLE);
    }

    /**
     * Only male users see this room's button, and all four tab visibilities are set here without
     * checking gender.
     */
    public void ShowMenChat(View view) {
        editor = preferences.edit();
        editor.putString(getString(R.string.chat_tags), getString(R.string.tag_men_chat));
        editor.apply();
        showMenChatTopic();
        showMenChatFeed();
        btn_main_chat_inactive.setVisibility(View.INVISIBLE);
        btn_main_chat_active.setVisibility(View.VISIBLE);
        btn_petrolHeads_active.setVisibility(View.VISIBLE);
        btn_petrolHeads_inactive.setVisibility(View.INVISIBLE);
        btn_men_corner_active.setVisibility(View.INVISIBLE);
        btn_men_corner_inactive.setVisibility(View.VISIBLE);
        btn_ladies_chat_active.setVisibility(View.INVISIBLE);
        btn_ladies_chat_inactive.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns to the Chat activity. finish() sends this screen through onDestroy, which posts
     * leave notices if the user had entered.
     */
    public void exitChat(View view) {
        Intent menu = new Intent(this, Chat.class);
        startActivity(menu);
        finish();
    }

    /**
     * Closes the online-user panel and restores the toggle pair.
     */
    public void HideUsersOnline(View view) {
        btn_user_list_inactive.setVisibility(View.INVISIBLE);
        btn_user_list_active.setVisibility(View.VISIBLE);
        cl_user_list.setVisibility(View.GONE);
    }

    /**
     * addChildEventListener returns the listener it registers, which is kept so onDestroy can
     * detach it. The adapter is rebuilt on every added key.
     */
    public void LoadOnlineUsers() {
        onlineUsersListener = chat_users_online.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    onlineUserIds.add(dataSnapshot.getKey());
                    onlineUsersList_adapter = new OnlineUsersList(onlineUserIds, ChatActivity.this);
                    list_of_users.setAdapter(onlineUsersList_adapter);
                    onlineUsersList_adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // remove(Object) drops the first list entry equal to the removed key, then
                // refreshes the current adapter.
                onlineUserIds.remove(dataSnapshot.getKey());
                onlineUsersList_adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Marks the auth user online in both the profile and search nodes. It is called from onCreate
     * and onStart.
     */
    public void setOnline () {
        user.child(firebaseUser.getUid()).child("status").setValue(true);
        search.child(firebaseUser.getUid()).child("status").setValue(true);
    }

    /**
     * Counterpart to setOnline, called at the end of onDestroy.
     */
    public void setOffline () {
        user.child(firebaseUser.getUid()).child("status").setValue(false);
        search.child(firebaseUser.getUid()).child("status").setValue(false);
    }

    /**
     * Runs after onCreate on first launch, so the online status is written twice then.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setOnline();
    }

    /**
     * Finishing on pause ends the activity whenever it loses the foreground, which also triggers
     * the leave cleanup in onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}
