/*
 * Serves as the signed-in user's home screen. onCreate binds views and builds database references,
 * then listens to four things: the user's profile node, the user's user_values counters, the chat
 * online count and the maintenance node. Each listener writes into the views and caches values in
 * the profile and maintenance preference files. The navigation handlers read those files to choose
 * between a feature screen, Verification or ChatMaintenanceScreen. A background thread refreshes a
 * shout box from the shouts node every 15 seconds, while setOnline and setOffline flip the user's
 * status on the profile and search nodes.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.Utils.MainChatHelper;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.ShoutHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

/**
 * Lives only while visible: onStop calls finish, so onDestroy's listener removal, thread interrupt
 * and setOffline run each time the user leaves this screen. Coming back means a new instance and a
 * fresh onCreate.
 */
public class LandingScreen extends AppCompatActivity {

    ImageButton ibtn_to_profile, ibtn_to_search, ibtn_to_photos,
            ibtn_to_chat, ibtn_to_messages, ibtn_to_visitors,
            ibtn_to_likes, ibtn_to_favorites, ibtn_to_requests,
            ibtn_to_shouts, ibtn_to_settings, ibtn_to_help;

    TextView tv_profile_type, tv_welcome_text, tv_credits_remaining,
            tv_chat_online, tv_profile_issue, tv_messages_count,
            tv_visitors_count, tv_likes_count, tv_favorites_count, tv_requests_count,
            tv_shouts_count, tv_shouter_title, tv_shoutbox;

    Button btn_get_vip, btn_get_credits, btn_toMod_panel;


    /**
     * Only profile_prefs and maintenance_prefs are opened in onCreate. Every handler that gates on
     * verification or maintenance reads from these two files.
     */
    SharedPreferences chat_prefs, profile_prefs, maintenance_prefs, vip_prefs;
    SharedPreferences.Editor chat_pref_editor, profile_pref_editor, vip_pref_editor, maintenance_editor;

    FirebaseDatabase firebaseDatabase;
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;

    /**
     * Filled by initFireBase. Most node names come from string resources, while online_ref,
     * user_values_ref and shoutRef use literal node names.
     */
    DatabaseReference
            users_reference, search_reference,
            messages_reference, views_reference,
            requests_reference, likes_reference,
            favorites_reference, chat_users_reference,
            shouts_reference, online_ref, user_values_ref,
            maintenanceRef;


    /**
     * Kept in fields so onDestroy can hand the exact same instances back to removeEventListener.
     */
    ValueEventListener user_value_listener,
            chat_user_data_listener,
            user_values_listener,
            maintenance_listener;
    /**
     * Holds the child listener most recently added by showShouts. It is removed before the next
     * one is added and when the shout thread is interrupted.
     */
    ChildEventListener shout_listener;
    DatabaseReference chat_reference;
    DatabaseReference shoutRef;

    MainChatHelper helper;

    ArrayList<String> Ids = new ArrayList<>();
    /**
     * Started by runShouts from onCreate and interrupted in onDestroy, which ends its loop.
     */
    Thread thread;
    /**
     * text_list and uid_list are filled by the same positions in showShouts, so index i in both
     * refers to the same shout's text and author.
     */
    ArrayList<String> text_list = new ArrayList<>();
    ArrayList<String> uid_list = new ArrayList<>();

    /**
     * Starts with 100 empty slots but is replaced by a copy of text_list on the first shout. From
     * then on its length equals the list size.
     */
    String[] text_array = new String[100];
    String[] uid_array = new String[100];
    CircleImageView shouter_image;

    /**
     * Runs before onCreate, so the helper exists before any view or database setup.
     */
    public LandingScreen() {

        helper = new MainChatHelper();

    }


    /**
     * The call order matters. initViews must follow setContentView, and initFireBase must come
     * before the maintenance listener and runShouts, because the thread immediately uses shoutRef
     * and search_reference.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_screen_layout);

        profile_prefs = getSharedPreferences(getString(R.string.profile_data), MODE_PRIVATE);
        maintenance_prefs = getSharedPreferences(getString(R.string.maintenance_values), MODE_PRIVATE);

        maintenance_editor = maintenance_prefs.edit();

        profile_pref_editor = profile_prefs.edit();

        initViews();
        initFireBase();
        initListeners();
        runShouts();


        // Fires once with the current value, then on each change. If the node is missing or does
        // not convert, the cached flags keep their previous values.
        maintenance_listener = maintenanceRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    MaintenanceObject maintenanceObject = dataSnapshot.getValue(MaintenanceObject.class);

                    if (maintenanceObject != null) {
                        boolean app_settings = maintenanceObject.isAppSettings();
                        boolean chat = maintenanceObject.isChat();
                        boolean favs_screen = maintenanceObject.isFavsScreen();
                        boolean help = maintenanceObject.isHelp();
                        boolean likes_screen = maintenanceObject.isLikesScreen();
                        boolean messages = maintenanceObject.isMessages();
                        boolean photos = maintenanceObject.isPhotos();
                        boolean requests = maintenanceObject.isRequests();
                        boolean search_view = maintenanceObject.isSearchView();
                        boolean shouts = maintenanceObject.isShoutFeedActivity();
                        boolean user_screen = maintenanceObject.isUserScreen();
                        boolean visitors = maintenanceObject.isVisitors();

                        // These keys must match what readers use; toChat reads the
                        // maintenance_chat key from this same file.
                        maintenance_editor.putBoolean(getString(R.string.maintenance_appSettings), app_settings);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_chat), chat);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_favs), favs_screen);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_help), help);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_likes), likes_screen);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_messages), messages);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_photos), photos);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_requests), requests);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_searchView), search_view);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_shouts), shouts);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_userScreen), user_screen);
                        maintenance_editor.putBoolean(getString(R.string.maintenance_visitors), visitors);

                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so toChat sees a new flag immediately.
                        maintenance_editor.apply();

                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });


        // Listens to the user's node under the profile root. It fires on load and again on every
        // change, including the status writes made by setOnline and setOffline.
        user_value_listener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Registration registration = dataSnapshot.getValue(Registration.class);

                    String user_gender = registration.getUser_gender();
                    String age = registration.getAge();
                    int height = registration.getHeight();
                    String about = registration.getAbout();
                    String country = registration.getCountry();
                    String state = registration.getState();
                    String town = registration.getTown();
                    String photo_url = registration.getPhoto_url();
                    boolean vip = registration.isVip();
                    boolean verified = registration.isVerified();
                    String reg_date = registration.getReg_date();
                    boolean status = registration.isStatus();
                    int likes = registration.getLikes();
                    String notification_token = registration.getNotification_token();
                    String user_Id = registration.getUser_Id();
                    String looking_for = registration.getLooking_for();
                    String chat_nickname = registration.getChat_nickname();
                    String nickname = registration.getNickname();
                    String dob = registration.getDob();
                    String units = registration.getUnits();
                    String view_count = registration.getView_count();
                    String credit_amount = registration.getCredit_amount();
                    String personal_quote = registration.getPersonal_quote();
                    String user_level_name = registration.getUser_level_name();
                    String latitude = registration.getLatitude();
                    String longitude = registration.getLongitude();
                    String last_time_online = registration.getLast_time_online();

                    // A nickname of "Moon" shows "Welcome, Moon!".
                    tv_welcome_text.setText(String.format("Welcome, %s!", nickname));
                    // An amount of "40" shows "Balance: " and a line break, followed by 40 and the
                    // credit_charachter string. This replaces the text set earlier by
                    // updateWidgets.
                    tv_credits_remaining.setText(String.format("Balance: \n%s", credits(credit_amount)));
                    tv_profile_type.setText(String.format("Profile:\n %s", profileType(vip)));
                    // A new editor is taken on each callback because the profile_pref_editor field
                    // is also reused by the user_values listener.
                    profile_pref_editor = profile_prefs.edit();
                    profile_pref_editor.putString(getString(R.string.pref_gender), user_gender);
                    profile_pref_editor.putString(getString(R.string.pref_age), age);
                    profile_pref_editor.putInt(getString(R.string.pref_absolute_height), height);
                    profile_pref_editor.putString(getString(R.string.pref_about), about);
                    profile_pref_editor.putString(getString(R.string.pref_country), country);
                    profile_pref_editor.putString(getString(R.string.pref_state), state);
                    profile_pref_editor.putString(getString(R.string.pref_town), town);
                    profile_pref_editor.putString(getString(R.string.pref_photo_url), photo_url);
                    profile_pref_editor.putBoolean(getString(R.string.pref_vip), vip);
                    profile_pref_editor.putBoolean(getString(R.string.pref_verified), verified);
                    profile_pref_editor.putString(getString(R.string.pref_reg_date), reg_date);
                    profile_pref_editor.putBoolean(getString(R.string.pref_status), status);
                    profile_pref_editor.putInt(getString(R.string.pref_likes), likes);
                    profile_pref_editor.putString(getString(R.string.pref_notification_token), notification_token);
                    profile_pref_editor.putString(getString(R.string.pref_user_Id), user_Id);
                    profile_pref_editor.putString(getString(R.string.pref_looking_for), looking_for);
                    profile_pref_editor.putString(getString(R.string.pref_chat_nickname), chat_nickname);
                    profile_pref_editor.putString(getString(R.string.pref_nickname), nickname);
                    profile_pref_editor.putString(getString(R.string.pref_dob), dob);
                    profile_pref_editor.putString(getString(R.string.pref_units), units);
                    profile_pref_editor.putString(getString(R.string.pref_view_count), view_count);
                    profile_pref_editor.putString(getString(R.string.pref_credit_amount), credit_amount);
                    profile_pref_editor.putString(getString(R.string.pref_personal_quote), personal_quote);
                    profile_pref_editor.putString(getString(R.string.pref_user_level_name), user_level_name);
                    profile_pref_editor.putString(getString(R.string.pref_latitude), latitude);
                    profile_pref_editor.putString(getString(R.string.pref_longitude), longitude);
                    profile_pref_editor.putString(getString(R.string.pref_last_time_online), last_time_online);
                    profile_pref_editor.apply();
                    // Runs after every profile update, so status is written true again each time
                    // the node changes while this screen is open.
                    setOnline();
                } else {
                    // A missing profile node means no profile has been created yet. The user is
                    // sent to ProfileCreation, and this screen closes.
                    Intent profile_creation_intent = new Intent(LandingScreen.this, ProfileCreation.class);
                    startActivity(profile_creation_intent);
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

        };

        // Reads the integer at chat_user_online/value; a value of 7 shows "7 online".
        chat_user_data_listener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                int online_users = dataSnapshot.getValue(Integer.class);
                tv_chat_online.setText(String.format("%s online", String.valueOf(online_users)));

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // This instance replaces the one from initListeners in the field before getUserData
        // attaches it, so onDestroy removes the instance that was attached.
        user_values_listener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    UserValuesHelperObject userValuesHelperObject = dataSnapshot.getValue(UserValuesHelperObject.class);
                    if (userValuesHelperObject != null) {

                        int unread_messages = userValuesHelperObject.getUnread_messages_count();
                        int view_count = userValuesHelperObject.getView_count();
                        int likes_count = userValuesHelperObject.getLikes_count();
                        int favs_count = userValuesHelperObject.getFavors_count();
                        int requests_count = userValuesHelperObject.getRequests_count();

                        tv_messages_count.setText(String.valueOf(unread_messages));
                        tv_visitors_count.setText(String.valueOf(view_count));
                        tv_likes_count.setText(String.valueOf(likes_count));
                        tv_favorites_count.setText(String.valueOf(favs_count));
                        tv_requests_count.setText(String.valueOf(requests_count));

                        // All five counts go into profile_data.
                        profile_pref_editor = profile_prefs.edit();

                        profile_pref_editor.putInt(getString(R.string.pref_unreadMessagesCount), unread_messages);
                        profile_pref_editor.putInt(getString(R.string.pref_unreadViewCount), view_count);
                        profile_pref_editor.putInt(getString(R.string.pref_invisibleLikesCount), likes_count);
                        profile_pref_editor.putInt(getString(R.string.pref_invisibleFavsCount), favs_count);
                        profile_pref_editor.putInt(getString(R.string.pref_pending_requestsCount), requests_count);

                        profile_pref_editor.apply();

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // By this point all three listener fields hold their final instances. getUserData
        // attaches the instances held in the fields at the time of the call.
        getUserData();

        btn_get_credits.setVisibility(View.VISIBLE);
        // Database callbacks arrive on the main thread only after onCreate returns. These reads
        // therefore see whatever an earlier session cached, or the defaults (false and "") on
        // first run.
        boolean vip = profile_prefs.getBoolean(getString(R.string.pref_vip), false);
        String credit_amount = profile_prefs.getString(getString(R.string.pref_credit_amount), "");
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);

        // VIP users get no buy-VIP button; everyone else sees it.
        if (vip) {
            btn_get_vip.setVisibility(View.GONE);
        } else {
            btn_get_vip.setVisibility(View.VISIBLE);
        }
        // The profile-issue notice is shown only while the cached verified flag is false.
        if (verified) {
            tv_profile_issue.setVisibility(View.GONE);
        } else {
            tv_profile_issue.setVisibility(View.VISIBLE);
        }

        // For a non-VIP user with "40" cached, this gives "Profile: basic" and "You have 40" plus
        // the credit character. These texts remain until the profile listener's first callback
        // rewrites both views in its own format.
        String profile_text = "Profile: " + profileType(vip);
        String credits_text = "You have " + credits(credit_amount);


        updateWidgets(profile_text, credits_text);


    }


    /**
     * Picks one accumulated shout at random and shows its quoted text, the author's nickname and
     * photo, then fades all three views in.
     */
    public void showShouts() {

        // limitToLast(20) makes onChildAdded fire once for each of up to 20 existing shouts and
        // then for each new one. runShouts calls this method every 15 seconds, and text_list and
        // uid_list are never cleared between calls. The previous call's listener is removed, so
        // only the latest one hears new shouts.
        if (shout_listener != null) {
            shoutRef.removeEventListener(shout_listener);
        }
        shout_listener = shoutRef.limitToLast(20).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                if (dataSnapshot.exists()) {
                    ShoutHelper shoutHelper = dataSnapshot.getValue(ShoutHelper.class);

                    // The bound is the shout's child count divided by three using integer
                    // division. A shout with 3 children inserts one copy at position 0, one with 6
                    // inserts two, and fewer than 3 inserts none. Inserting at the front pushes
                    // earlier entries back, so the newest shouts come first.
                    for (int a = 0; a < dataSnapshot.getChildrenCount() / 3; a++) {
                        text_list.add(a, shoutHelper.getText());
                    }

                    // Uses the same bound and positions as the text loop, which keeps uid_list
                    // lined up with text_list.
                    for (int a = 0; a < dataSnapshot.getChildrenCount() / 3; a++) {
                        uid_list.add(a, shoutHelper.getUid());
                    }

                    // toArray with an empty array returns a new array sized to the list. Both
                    // arrays are replaced wholesale on every added shout.
                    text_array = text_list.toArray(new String[0]);
                    uid_array = uid_list.toArray(new String[0]);

                    Random generator = new Random();
                    // nextInt(n) returns 0 to n-1. With 5 entries, index is between 0 and 4, and
                    // the same index selects both the text and the author uid.
                    final int index = generator.nextInt(text_array.length);

                    tv_shoutbox.setText(String.format("\"%s\"", text_array[index]));
                    // Acts as a single read: the listener removes itself after its first callback
                    // on both the null and the normal path.
                    search_reference.child(uid_array[index]).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            Registration registration = dataSnapshot.getValue(Registration.class);
                            // A shouter with no search entry, such as a deleted user, keeps the
                            // previous title and photo.
                            if (registration == null) {
                                search_reference.child(dataSnapshot.getKey()).removeEventListener(this);
                                return;
                            }
                            // The nickname is followed by a space and the shouter_title string.
                            String shouter_title = String.format("%s %s", registration.getNickname(), getString(R.string.shouter_title));

                            tv_shouter_title.setText(shouter_title);

                            // Glide is tied to the application context, so the image load does not
                            // depend on this activity's lifecycle.
                            Glide.with(getApplicationContext())
                                    .load(registration.getPhoto_url())
                                    .into(shouter_image);

                            // dataSnapshot.getKey() is the same uid used in the lookup above, so
                            // this removes the listener from the child it was added to.
                            search_reference.child(dataSnapshot.getKey()).removeEventListener(this);

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // Three separate Animation instances are loaded so each view runs its own copy
                    // of the fade.
                    Animation shoutbox_animation = AnimationUtils.loadAnimation(LandingScreen.this, R.anim.textview_fader);
                    Animation title_animation = AnimationUtils.loadAnimation(LandingScreen.this, R.anim.textview_fader);
                    Animation image_animation = AnimationUtils.loadAnimation(LandingScreen.this, R.anim.textview_fader);

                    tv_shoutbox.startAnimation(shoutbox_animation);
                    tv_shouter_title.startAnimation(title_animation);
                    shouter_image.startAnimation(image_animation);

                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Any change, removal, move or cancel on a shout detaches this listener. Shouts
                // then come back only when the thread calls showShouts again.
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                shoutRef.removeEventListener(this);

            }
        });
    }


    public void runShouts() {
        // Refreshes the shout box every 15 seconds; the counter is reset so the loop runs until
        // onDestroy interrupts the thread
        thread = new Thread() {
            @Override
            public void run() {
                // With a 15000 ms sleep, showShouts runs about once every 15 seconds while the
                // screen lives. An interrupt ends the loop and removes the last shout listener.
                for (int a = 0; a <= 15; a++) {
                    try {
                        showShouts();
                        // An interrupt during sleep throws InterruptedException at once. An
                        // interrupt that lands while showShouts runs sets the thread's flag, and
                        // the next sleep throws immediately.
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        shoutRef.removeEventListener(shout_listener);
                        return;
                    }
                    // Tracing the loop: when a reaches 15 it is set to 0, then the loop increment
                    // makes it 1. The condition 1 <= 15 stays true, so the loop never ends by
                    // counting.
                    if (a == 15) {
                        a = 0;
                    }
                }
            }
        };
        thread.start();
    }


    /**
     * Must run after setContentView; before that, findViewById finds nothing. Every listener and
     * the shout thread write into these fields.
     */
    public void initViews() {
        tv_welcome_text = findViewById(R.id.tv_welcome_text);
        tv_profile_type = findViewById(R.id.tv_profile_type);
        tv_credits_remaining = findViewById(R.id.tv_credits_remaining);
        tv_chat_online = findViewById(R.id.tv_chat_online);
        tv_profile_issue = findViewById(R.id.tv_profile_issue);
        tv_messages_count = findViewById(R.id.tv_messages_count);
        tv_visitors_count = findViewById(R.id.tv_visitors_count);
        tv_likes_count = findViewById(R.id.tv_likes_count);
        tv_favorites_count = findViewById(R.id.tv_favorites_count);
        tv_requests_count = findViewById(R.id.tv_requests_count);
        tv_shouts_count = findViewById(R.id.tv_shouts_count);
        tv_shouter_title = findViewById(R.id.tv_shouter_title);
        tv_shoutbox = findViewById(R.id.tv_shoutbox);

        btn_get_vip = findViewById(R.id.btn_get_vip);
        btn_get_credits = findViewById(R.id.btn_get_credits);

        ibtn_to_profile = findViewById(R.id.ibtn_to_profile);
        ibtn_to_search = findViewById(R.id.ibtn_to_search);
        ibtn_to_photos = findViewById(R.id.ibtn_to_photos);
        ibtn_to_chat = findViewById(R.id.ibtn_to_chat);
        ibtn_to_messages = findViewById(R.id.ibtn_to_messages);
        ibtn_to_visitors = findViewById(R.id.ibtn_to_visitors);
        ibtn_to_likes = findViewById(R.id.ibtn_to_likes);
        ibtn_to_favorites = findViewById(R.id.ibtn_to_favorites);
        ibtn_to_requests = findViewById(R.id.ibtn_to_requests);
        ibtn_to_shouts = findViewById(R.id.ibtn_to_shouts);
        ibtn_to_settings = findViewById(R.id.ibtn_to_settings);
        ibtn_to_help = findViewById(R.id.ibtn_to_help);

        shouter_image = findViewById(R.id.shouter_image);


    }

    public void initFireBase() {

        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        // Every later use of firebaseUser.getUid() relies on a user already being signed in when
        // this screen opens.
        firebaseUser = firebaseAuth.getCurrentUser();

        users_reference = firebaseDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        search_reference = firebaseDatabase.getReference().child(getString(R.string.db_search_node));
        messages_reference = firebaseDatabase.getReference().child(getString(R.string.db_messages_node));
        views_reference = firebaseDatabase.getReference().child(getString(R.string.db_views_node));
        requests_reference = firebaseDatabase.getReference().child(getString(R.string.db_requests_node));
        likes_reference = firebaseDatabase.getReference().child(getString(R.string.db_likes_node));
        favorites_reference = firebaseDatabase.getReference().child(getString(R.string.db_favs_node));
        shouts_reference = firebaseDatabase.getReference().child(getString(R.string.db_shouts_node));
        chat_reference = firebaseDatabase.getReference().child(getString(R.string.db_chat_countries_node));
        chat_users_reference = firebaseDatabase.getReference().child(getString(R.string.db_chat_users_node));
        online_ref = firebaseDatabase.getReference().child("chat_user_online");
        user_values_ref = firebaseDatabase.getReference().child("user_values");
        shoutRef = firebaseDatabase.getReference().child("shouts");
        maintenanceRef = firebaseDatabase.getReference().child(getString(R.string.db_maintenance_node));

    }


    /**
     * Attaches the profile, online-count and user_values listeners. Each one fires once with the
     * current value and then on every change.
     */
    public void getUserData() {
        users_reference.child(firebaseUser.getUid()).addValueEventListener(user_value_listener);
        online_ref.child("value").addValueEventListener(chat_user_data_listener);
        user_values_ref.child(firebaseUser.getUid()).addValueEventListener(user_values_listener);
    }


    /**
     * onCreate replaces both instances before getUserData runs. The field values at that moment
     * are the ones registered with the database.
     */
    public void initListeners() {

        chat_user_data_listener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Converts the node to an Integer and prints it, for example 3 becomes "3 online".
                int online_users = dataSnapshot.getValue(Integer.class);
                tv_chat_online.setText(String.format("%s online", String.valueOf(online_users)));

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        user_values_listener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    UserValuesHelperObject userValuesHelperObject = dataSnapshot.getValue(UserValuesHelperObject.class);
                    if (userValuesHelperObject != null) {

                        int unread_messages = userValuesHelperObject.getUnread_messages_count();
                        int view_count = userValuesHelperObject.getView_count();
                        int likes_count = userValuesHelperObject.getLikes_count();
                        int favs_count = userValuesHelperObject.getFavors_count();
                        int requests_count = userValuesHelperObject.getRequests_count();

                        tv_messages_count.setText(String.valueOf(unread_messages));
                        tv_visitors_count.setText(String.valueOf(view_count));
                        tv_likes_count.setText(String.valueOf(likes_count));
                        tv_favorites_count.setText(String.valueOf(favs_count));
                        tv_requests_count.setText(String.valueOf(requests_count));

                        profile_pref_editor = profile_prefs.edit();

                        profile_pref_editor.putInt(getString(R.string.pref_unreadMessagesCount), unread_messages);
                        profile_pref_editor.putInt(getString(R.string.pref_unreadViewCount), view_count);
                        profile_pref_editor.putInt(getString(R.string.pref_invisibleLikesCount), likes_count);
                        profile_pref_editor.putInt(getString(R.string.pref_invisibleFavsCount), favs_count);
                        profile_pref_editor.putInt(getString(R.string.pref_pending_requestsCount), requests_count);

                        profile_pref_editor.apply();

                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal needs the same listener instances that getUserData added. The shout thread is
        // stopped too. Afterwards the user's status is written as false on both nodes.
        users_reference.child(firebaseUser.getUid()).removeEventListener(user_value_listener);
        online_ref.child("value").removeEventListener(chat_user_data_listener);
        user_values_ref.child(firebaseUser.getUid()).removeEventListener(user_values_listener);
        maintenanceRef.removeEventListener(maintenance_listener);
        // Stops the shout thread, whose interrupt handler also detaches the last shout listener.
        thread.interrupt();
        setOffline();
    }

    /**
     * Appends the credit_charachter string to the given text, for example "40" becomes "40"
     * followed by that character. null would become "null" plus the character.
     */
    public String credits(String creditNumber) {
        String complete;
        complete = creditNumber + getString(R.string.credit_charachter);
        return complete;
    }

    /**
     * Maps the VIP flag to a label: true gives "premium" and false gives "basic".
     */
    public String profileType(boolean profile_type) {
        String type;

        if (profile_type) {
            type = "premium";
        } else {
            type = "basic";
        }
        return type;
    }

    /**
     * Sets the two header texts from cached values. The profile listener later overwrites them
     * with live values.
     */
    public void updateWidgets(String profile_text, String credits_text) {
        tv_profile_type.setText(profile_text);
        tv_credits_remaining.setText(credits_text);
    }

    /**
     * Follows the same pattern as the other to* handlers: the cached verified flag (false if never
     * stored) decides between the feature screen and Verification. Its View parameter matches the
     * signature Android needs for a layout click handler, and the view itself is not used.
     */
    public void toMessages(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);

        if (verified) {
            Intent messages_intent = new Intent(LandingScreen.this, Messages.class);
            startActivity(messages_intent);
        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    private void createUser_values() {
        // A child listener on the whole profile root gets onChildAdded once for every existing
        // profile, then once for each new one.
        users_reference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Creates a zeroed user values entry for each user profile
                String user_id = dataSnapshot.getKey();
                UserValuesHelperObject userValuesHelperObject = new UserValuesHelperObject(
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        0
                );
                // setValue replaces everything at that user's user_values entry, so any existing
                // counters there become the zeroed object.
                user_values_ref.child(user_id).setValue(userValuesHelperObject);
            }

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
        });
    }

    public void toVisits(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);
        if (verified) {

            // Clears the visitor count before opening Visitors. The user_values listener then
            // shows 0 and caches 0 in the profile preferences.
            user_values_ref.child(firebaseUser.getUid()).child("view_count").setValue(0);

            Intent visits_intent = new Intent(LandingScreen.this, Visitors.class);
            startActivity(visits_intent);
        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    public void toLikes(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);
        if (verified) {
            Intent likes_intent = new Intent(LandingScreen.this, LikesScreen.class);
            startActivity(likes_intent);
        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    public void toFavs(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);
        if (verified) {
            Intent favs_intent = new Intent(LandingScreen.this, FavsScreen.class);
            startActivity(favs_intent);
        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    public void toRequests(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);
        if (verified) {
            Intent requests_intent = new Intent(LandingScreen.this, Requests.class);
            startActivity(requests_intent);
        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    public void toProfile(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);
        if (verified) {
            Intent profile_intent = new Intent(LandingScreen.this, UserScreen.class);
            startActivity(profile_intent);
        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    public void toSearch(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);

        if (verified) {
            Intent search_intent = new Intent(LandingScreen.this, SearchView.class);
            startActivity(search_intent);
        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    public void toPhotos(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);

        if (verified) {
            Intent photos_intent = new Intent(LandingScreen.this, Photos.class);
            startActivity(photos_intent);
        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    public void toChat(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);
        // Defaults to false when the maintenance listener has never stored the flag, so chat opens
        // normally on a fresh install.
        boolean chat_maintenance = maintenance_prefs.getBoolean(getString(R.string.maintenance_chat), false);

        if (verified) {

            // Chat has two gates: verification first, then the cached maintenance flag decides
            // between ChatMaintenanceScreen and Chat.
            if(chat_maintenance){
                Intent maintenance_intent = new Intent(LandingScreen.this, ChatMaintenanceScreen.class);
                startActivity(maintenance_intent);
            }else{
                Intent chat_intent = new Intent(LandingScreen.this, Chat.class);
                startActivity(chat_intent);
            }

        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    public void toAppSettings(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);

        if (verified) {
            Intent help_intent = new Intent(LandingScreen.this, AppSettings.class);
            startActivity(help_intent);
        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    public void toShouts(View view) {
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);

        if (verified) {
            Intent shouts_intent = new Intent(LandingScreen.this, ShoutFeedActivity.class);
            startActivity(shouts_intent);
        } else {
            Intent verification_intent = new Intent(LandingScreen.this, Verification.class);
            startActivity(verification_intent);
        }
    }

    public void toHelp(View view) {
        // Shows a long toast and opens no screen.
        Toast.makeText(this, "Unavailable on beta testing version", Toast.LENGTH_LONG).show();
    }

    /**
     * Opens BuyCredits without checking verification, unlike most navigation handlers here.
     */
    public void getMoreCredits(View view) {
        Intent get_credits = new Intent(LandingScreen.this, BuyCredits.class);
        startActivity(get_credits);
    }

    protected String getDateAndTime() {
        // The format is two-digit day/month, a four-digit year, a dash, then 24-hour
        // hours:minutes:seconds, in the device's default time zone.
        SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
        Date date = new Date();
        return dfDate.format(date);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Marks the user offline and stamps the last-online time on both the profile and search
        // nodes before returning to LoginScreen.
        users_reference.child(firebaseUser.getUid()).child("status").setValue(false);
        search_reference.child(firebaseUser.getUid()).child("status").setValue(false);
        // getDateAndTime is called separately for each node, so the two stamps can differ if a
        // second boundary passes between the calls.
        users_reference.child(firebaseUser.getUid()).child("last_time_online").setValue(getDateAndTime());
        search_reference.child(firebaseUser.getUid()).child("last_time_online").setValue(getDateAndTime());

        Intent login_intent = new Intent(this, LoginScreen.class);
        startActivity(login_intent);
        finish();
    }

    /**
     * Opens BuyVip with no verification check. It serves as the click target of the buy-VIP button
     * that onCreate shows for non-VIP users.
     */
    public void toBuyVip(View view) {
        Intent vip_intent = new Intent(this, BuyVip.class);
        startActivity(vip_intent);
    }

    /**
     * Writes true to status on both the profile and search nodes. It is called from the profile
     * listener after each update.
     */
    public void setOnline() {
        users_reference.child(firebaseUser.getUid()).child("status").setValue(true);
        search_reference.child(firebaseUser.getUid()).child("status").setValue(true);
    }

    /**
     * Writes false to status on both nodes but, unlike onBackPressed, leaves last_time_online
     * untouched.
     */
    public void setOffline() {
        users_reference.child(firebaseUser.getUid()).child("status").setValue(false);
        search_reference.child(firebaseUser.getUid()).child("status").setValue(false);
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Finishing here means this screen never stays in the back stack, and onDestroy follows
        // soon after.
        finish();
    }
}
