/*
 * Shows the ids of users who sent the signed-in user a request, read live from the database, and
 * meanwhile mirrors that user's own profile record into SharedPreferences. onCreateView builds the
 * reversed list and reads the cached prefs. It then calls initFirebaseListeners before attaching
 * either listener, since both listener fields are null until that call. The child listener appends
 * each request key to UserIdList and hands the whole list to a fresh adapter, while the value
 * listener rewrites the profile prefs on each change. onDestroyView detaches both listeners from
 * the same paths they were added on.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.design.rdev.iamdating.AdapterClasses.ReceivedRequestsRecyclerAdapter;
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

public class ReceivedRequests extends Fragment {

    private static final String TAG = "ReceivedRequests";
    ReceivedRequestsRecyclerAdapter mAdapter;
    RecyclerView rv_requests;

    DatabaseReference requestsRef, userRef, searchRef;
    FirebaseDatabase mDatabase;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    Context mContext;

    // Ids of the users who sent a request to the logged in user
    ArrayList<String> UserIdList = new ArrayList<>();
    /**
     * Fires onChildAdded once for each existing child of the received node and again for each
     * later one; onChildAdded is the only callback here with a body.
     */
    ChildEventListener received_requests_event_listener;
    /**
     * Listens to the signed-in user's own profile record and copies its fields into profile_prefs
     * each time the record changes.
     */
    ValueEventListener user_value_listener;
    SharedPreferences profile_prefs;
    SharedPreferences.Editor profile_pref_editor;
    private boolean vip;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.received_requests_layout, container, false);
        mContext = getContext();


        rv_requests = (RecyclerView) view.findViewById(R.id.rv_requests);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        // Reverse layout draws the last element of UserIdList first, and stackFromEnd then starts
        // the rows at the top, so the most recently appended key appears at the top.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        rv_requests.setLayoutManager(layoutManager);

        // User data which will be available in all class of the application
        profile_prefs = mContext.getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);

        // user_value_listener writes this key, so the value is whatever an earlier profile
        // snapshot saved, or false if none has been saved yet.
        vip = profile_prefs.getBoolean(mContext.getString(R.string.pref_vip), false);

        // Firebase init
        mDatabase = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();
        // Every path below is built from current_user.getUid(), so a signed-in user is required
        // before this view is created.
        current_user = mAuth.getCurrentUser();

        // Requests are read from interaction_requests/<uid>/received, keyed by sender id, and the
        // profile from user_profiles/<uid>.
        requestsRef = mDatabase.getReference().child("interaction_requests");
        searchRef = mDatabase.getReference().child("search");
        userRef = mDatabase.getReference().child("user_profiles");


        // initFirebaseListeners has to run before either add call, because the listener fields
        // stay null until it assigns them.
        if (mContext != null) {
            initFirebaseListeners();
            userRef.child(current_user.getUid()).addValueEventListener(user_value_listener);
            showReceivedRequests();
        }

        else {
            userRef.child(current_user.getUid()).removeEventListener(user_value_listener);

        }

        return view;

    }

    /**
     * Clearing first matters because UserIdList is a field that keeps its contents while this
     * fragment instance lives, and attaching the listener replays every existing child through
     * onChildAdded, so without the clear each key would be listed again.
     */
    public void showReceivedRequests() {
        UserIdList.clear();
        requestsRef.child(current_user.getUid()).child("received").addChildEventListener(received_requests_event_listener);

    }

    /**
     * Only builds and assigns the two listener objects; nothing is attached here, so callers
     * attach them afterwards.
     */
    private void initFirebaseListeners() {
        user_value_listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // When the record is absent the snapshot does not exist and the prefs keep their
                // earlier values.
                if (dataSnapshot.exists()) {
                    // getValue maps the record's child names onto Registration's properties.
                    Registration user = dataSnapshot.getValue(Registration.class);

                    // Save the user data to SharedPreferences
                    String user_gender = user.getUser_gender();
                    String age = user.getAge();
                    int height = user.getHeight();
                    String about = user.getAbout();
                    String country = user.getCountry();
                    String state = user.getState();
                    String town = user.getTown();
                    String photo_url = user.getPhoto_url();
                    boolean vip = user.isVip();
                    boolean verified = user.isVerified();
                    String reg_date = user.getReg_date();
                    boolean status = user.isStatus();
                    int likes = user.getLikes();
                    String notification_token = user.getNotification_token();
                    String user_Id = user.getUser_Id();
                    String looking_for = user.getLooking_for();
                    String chat_nickname = user.getChat_nickname();
                    String nickname = user.getNickname();
                    String dob = user.getDob();
                    String units = user.getUnits();
                    String view_count = user.getView_count();
                    String credit_amount = user.getCredit_amount();
                    String personal_quote = user.getPersonal_quote();
                    String user_level_name = user.getUser_level_name();
                    String latitude = user.getLatitude();
                    String longitude = user.getLongitude();
                    String last_time_online = user.getLast_time_online();

                    // Each pref key is read from a string resource, so code reading these values
                    // must use the same resources to find them.
                    profile_pref_editor = profile_prefs.edit();
                    profile_pref_editor.putString(mContext.getString(R.string.pref_gender), user_gender);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_age), age);
                    profile_pref_editor.putInt(mContext.getString(R.string.pref_absolute_height), height);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_about), about);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_country), country);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_state), state);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_town), town);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_photo_url), photo_url);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_vip), vip);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_verified), verified);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_reg_date), reg_date);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_status), status);
                    profile_pref_editor.putInt(mContext.getString(R.string.pref_likes), likes);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_notification_token), notification_token);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_user_Id), user_Id);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_looking_for), looking_for);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_chat_nickname), chat_nickname);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_nickname), nickname);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_dob), dob);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_units), units);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_view_count), view_count);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_credit_amount), credit_amount);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_personal_quote), personal_quote);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_user_level_name), user_level_name);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_latitude), latitude);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_longitude), longitude);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_last_time_online), last_time_online);
                    // apply() updates the in-memory prefs at once and writes them to disk in the
                    // background.
                    profile_pref_editor.apply();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        received_requests_event_listener = new ChildEventListener() {

            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // The key is the sender's user id; the value stored under it is not read.
                if (dataSnapshot.exists()) {
                    String key = dataSnapshot.getKey();
                    {
                        UserIdList.add(key);
                        // A new adapter over the same list is set for each added child; with keys
                        // a then b, the first call shows [a] and the second shows [a, b].
                        mAdapter = new ReceivedRequestsRecyclerAdapter(mContext, UserIdList);
                        rv_requests.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }

            }

            // Changes, removals and moves are ignored, so a request deleted from the database
            // stays in UserIdList until showReceivedRequests runs again.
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
        };

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the same listener objects from the same paths stops callbacks that would
        // otherwise keep writing to rv_requests and the prefs after the view is gone.
        userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
        requestsRef.child(current_user.getUid()).child("received").removeEventListener(received_requests_event_listener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps only the first context it receives; onCreateView later sets mContext again from
        // getContext().
        if (mContext == null) {
            mContext = context;
        }
    }
}
