/*
 * Shows the user ids that the signed-in user has sent interaction requests to, and keeps a copy of
 * that user's own profile in SharedPreferences while the list is on screen. onCreateView sets up
 * the list and reads the stored profile flag, then resolves three database paths and builds both
 * listeners. It then attaches the profile listener to user_profiles/<uid> and, through
 * showSentRequests, the requests listener to interaction_requests/<uid>/sent. Each recipient key
 * that arrives is appended to UserIdList and drawn by SentRequestsRecyclerAdapter. onDestroyView
 * detaches both listeners from the same paths they were attached to.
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

import com.design.rdev.iamdating.AdapterClasses.SentRequestsRecyclerAdapter;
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

public class SentRequests extends Fragment {

    private static final String TAG = "SentRequests";
    /**
     * Set from getContext() in onCreateView; the listeners use it later to resolve preference keys
     * and to build the adapter.
     */
    Context mContext;
    RecyclerView rv_sent_requests;
    /**
     * Preferences file named by the profile_data string resource, opened in private mode; the
     * profile listener writes to it and onCreateView reads the stored vip flag from it.
     */
    SharedPreferences profile_prefs;
    SharedPreferences.Editor profile_pref_editor;
    FirebaseDatabase mDatabase;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    DatabaseReference requestsRef;
    DatabaseReference userRef;
    DatabaseReference searchRef;
    /**
     * This field and user_value_listener stay null until initFirebaseListeners runs, so it must
     * run before either is attached or removed.
     */
    ChildEventListener sent_requests_event_listener;
    SentRequestsRecyclerAdapter mAdapter;
    ValueEventListener user_value_listener;
    /**
     * Read once in onCreateView. The profile listener declares a local vip that shadows this
     * field, so a profile update changes the stored preference but not this value.
     */
    private boolean vip;
    /**
     * Recipient ids in the order their onChildAdded events arrive; each adapter is built over this
     * same list object.
     */
    ArrayList<String> UserIdList = new ArrayList<>();

    public SentRequests() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        View view = inflater.inflate(R.layout.sent_requests_layout, container, false);
        mContext = getContext();
        rv_sent_requests = view.findViewById(R.id.rv_sent_requests);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        // With reverse layout and stack-from-end both set, the list is drawn in reverse order, so
        // the most recently added recipient id is shown first.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        rv_sent_requests.setLayoutManager(layoutManager);

        profile_prefs = mContext.getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        vip = profile_prefs.getBoolean(mContext.getString(R.string.pref_vip), false);

        mDatabase = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();
        // getUid() is called on this without a null check, so a user must already be signed in;
        // the uid selects both the profile node and the requests node.
        current_user = mAuth.getCurrentUser();
        requestsRef = mDatabase.getReference().child("interaction_requests");
        searchRef = mDatabase.getReference().child("search");
        userRef = mDatabase.getReference().child("user_profiles");

        if (mContext != null) {
            // Builds both listeners before the two attach calls below; attaching a listener field
            // that is still null would fail.
            initFirebaseListeners();
            // The value listener fires once right away with the current profile, then again on
            // every later change to that node.
            userRef.child(current_user.getUid()).addValueEventListener(user_value_listener);
            showSentRequests();
        } else {
            userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
        }

        return view;
    }

    /**
     * Each child key under interaction_requests/<uid>/sent is a recipient user id. The list is
     * cleared first, as attaching the listener replays every existing child.
     */
    public void showSentRequests() {
        UserIdList.clear();
        requestsRef.child(current_user.getUid()).child("sent").addChildEventListener(sent_requests_event_listener);
    }

    private void initFirebaseListeners() {
        user_value_listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // When the profile node is missing, no preferences are written and the earlier
                // copy stays as it is.
                if (dataSnapshot.exists()) {
                    // Firebase maps the snapshot's child keys onto Registration's properties; the
                    // values read below are then copied one by one into preferences.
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

                    // A fresh editor is taken on each update. All the puts below are batched and
                    // saved by the single apply() at the end, which updates memory at once and
                    // writes to disk in the background.
                    profile_pref_editor = profile_prefs.edit();
                    profile_pref_editor.putString(mContext.getString(R.string.pref_gender), user_gender);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_age), age);
                    // Height and likes are stored as ints and the three flags as booleans, so
                    // readers of these keys must use the matching getInt and getBoolean calls.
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
                    profile_pref_editor.apply();
                }
            }

            // A cancelled read, for example one refused by database rules, is ignored, and the
            // stored profile copy remains unchanged.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // onChildAdded fires once for each existing request when attached, then once for each new
        // one. Only additions change the list: changed, removed or moved requests leave UserIdList
        // as it is; a changed request has its row read again.
        sent_requests_event_listener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    // The child key itself is the recipient's id; the child's value is not read
                    // here.
                    String request_recipient = dataSnapshot.getKey();
                    UserIdList.add(request_recipient);

                    // Each addition builds and attaches a new adapter over the whole list. For
                    // example, after three existing requests replay, the third adapter shows all
                    // three ids.
                    mAdapter = new SentRequestsRecyclerAdapter(mContext, UserIdList);
                    rv_sent_requests.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // The position is the key's index in UserIdList, which matches the adapter's row
                // order because the adapter reads that same list.
                mAdapter.notifyItemChanged(UserIdList.indexOf(dataSnapshot.getKey()));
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
        // Removal must use the same path and listener object used when attaching; otherwise
        // profile updates would keep writing preferences after the view is gone.
        userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
        // Detaching here also stops onChildAdded from adding ids and resetting the adapter on a
        // RecyclerView that no longer exists. A later onCreateView clears the list and attaches
        // again, so every request replays.
        requestsRef.child(current_user.getUid()).child("sent").removeEventListener(sent_requests_event_listener);
    }
}
