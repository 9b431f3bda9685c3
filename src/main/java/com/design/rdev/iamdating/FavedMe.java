/*
 * Lists the users who favourited the signed-in user and keeps a cached copy of that user's own
 * profile in SharedPreferences. onAttach stores the context and builds both Firebase listeners
 * once. onCreateView then sets up a reversed RecyclerView and attaches the profile value listener,
 * and showFavs attaches the child listener on this user's who-faved-me node. Each favourite key
 * delivered is appended to UserIdList, and a new FavedMeRecyclerAdapter is set over that list.
 * Android calls onAttach before onCreateView, so the listeners exist by the time they are
 * registered; onDestroy and onDetach unregister them.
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

public class FavedMe extends Fragment {

    /**
     * Assigned in onAttach and again in onCreateView; onDetach never clears it, so a later attach
     * skips rebuilding the listeners.
     */
    Context mContext;
    FavedMeRecyclerAdapter mAdapter;
    RecyclerView rv_favs;
    FirebaseDatabase mDatabase;
    DatabaseReference favsRef;
    DatabaseReference userRef;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    /**
     * Keys of the users who favourited this user, in delivery order; the adapter receives this
     * same list object, so its positions index into it.
     */
    private ArrayList<String> UserIdList = new ArrayList<>();
    /**
     * Built once in initFirebaseListeners so that the same instance can be both added and removed,
     * since Firebase matches listeners by identity on removal.
     */
    ValueEventListener user_value_listener;
    ChildEventListener faved_me_listener;
    SharedPreferences profile_prefs;
    SharedPreferences.Editor profile_pref_editor;
    /**
     * Read from the cached profile each time the view is created; the adapter reads the same
     * preference again on every bind.
     */
    boolean vip;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.faved_me_layout, container, false);
        mContext = getContext();


        // Same preferences file that the adapter opens, so the profile fields written by
        // user_value_listener are the ones the rows read back for units, coordinates, VIP and
        // credits.
        profile_prefs = mContext.getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        vip = profile_prefs.getBoolean(mContext.getString(R.string.pref_vip), false);

        rv_favs = rootView.findViewById(R.id.rv_favs);

        // Reverse layout together with stack-from-end puts the last appended id at the top, so the
        // most recently delivered favourite shows first.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        rv_favs.setLayoutManager(layoutManager);

        mDatabase = FirebaseDatabase.getInstance();
        // Favourites are stored under this node by the favourited user's uid, then by the
        // who-faved-me child, keyed by the favouring user's uid.
        favsRef = mDatabase.getReference().child(mContext.getString(R.string.db_favs_node));
        userRef = mDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));

        mAuth = FirebaseAuth.getInstance();
        // Every database path below starts at this user's uid, so a signed-in user is required
        // before the view is created.
        current_user = mAuth.getCurrentUser();

        if (mContext != null) {
            // A recreated view drops the registration of the earlier one before adding again.
            userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
            userRef.child(current_user.getUid()).addValueEventListener(user_value_listener);

            // Started after the profile listener; the rows read the cached profile, which is
            // filled in as that listener's snapshots arrive.
            showFavs();
        } else {

            userRef.removeEventListener(user_value_listener);
        }


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only the first attach stores the context and creates the listeners, so a re-attach keeps
        // the instances that are still registered.
        if (mContext == null) {

            mContext = context;
            initFirebaseListeners();
        }
    }

    private void showFavs() {
        // Attaching a child listener replays every existing child through onChildAdded, so the
        // list is emptied first; without this, each new view would append the same ids again.
        UserIdList.clear();

        // Removing before adding leaves at most one registration of this listener on the node, so
        // each child is delivered once per replay.
        favsRef.child(current_user.getUid())
                .child(mContext.getString(R.string.db_who_faved_me))
                .removeEventListener(faved_me_listener);
        favsRef.child(current_user.getUid())
                .child(mContext.getString(R.string.db_who_faved_me))
                .addChildEventListener(faved_me_listener);
    }

    private void initFirebaseListeners() {

        // Fires once with the current profile on registration and again on every change, copying
        // the Registration fields into the profile preferences.
        user_value_listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // A missing profile node leaves the cached preferences untouched.
                if (dataSnapshot.exists()) {

                    Registration registration = dataSnapshot.getValue(Registration.class);
                    String user_gender  =   registration.getUser_gender();
                    String age          =   registration.getAge();
                    int absolute_height = registration.getHeight();
                    String about = registration.getAbout();
                    String country = registration.getCountry();
                    String state = registration.getState();
                    String town = registration.getTown();
                    String photo_url = registration.getPhoto_url();
                    // This local shadows the field; the field keeps the value read in
                    // onCreateView, and only the preference is updated here.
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
                    String viewCount = registration.getView_count();
                    String creditAmount = registration.getCredit_amount();
                    String personal_quote = registration.getPersonal_quote();
                    String user_level_name = registration.getUser_level_name();
                    String latitude = registration.getLatitude();
                    String longitude = registration.getLongitude();
                    String last_time_online = registration.getLast_time_online();

                    // One editor per snapshot; the single apply below stores all fields together
                    // in memory at once and writes them to disk in the background.
                    profile_pref_editor = profile_prefs.edit();

                    profile_pref_editor.putString(mContext.getString(R.string.pref_gender), user_gender);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_age), age);
                    profile_pref_editor.putInt(mContext.getString(R.string.pref_absolute_height), absolute_height);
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
                    profile_pref_editor.putString(mContext.getString(R.string.pref_view_count), viewCount);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_credit_amount), creditAmount);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_personal_quote), personal_quote);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_user_level_name), user_level_name);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_latitude), latitude);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_longitude), longitude);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_last_time_online), last_time_online);

                    profile_pref_editor.apply();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // Turns each favourite entry into one list item; the child key is the uid of the user who
        // favourited.
        faved_me_listener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                if (dataSnapshot.exists()) {

                    String fav_id = dataSnapshot.getKey();

                    UserIdList.add(fav_id);

                    // A fresh adapter is built and set for every child, so each delivery rebinds
                    // the whole list. Three existing favourites give three adapters in turn, and
                    // the last one holds all three ids.
                    mAdapter   =   new FavedMeRecyclerAdapter(mContext, UserIdList);

                    rv_favs.setAdapter(mAdapter);

                    mAdapter.notifyDataSetChanged();
                }
            }

            // Changes, removals and moves are not reflected; the list only grows until showFavs
            // clears it.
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


    /**
     * Drops only the favourites listener here; the profile listener is removed in onDetach.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        favsRef.child(current_user.getUid()).child(mContext.getString(R.string.db_who_faved_me))
                .removeEventListener(faved_me_listener);
    }

    /**
     * Unregisters both listeners; removing the favourites listener again after onDestroy has no
     * further effect.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
        favsRef.child(current_user.getUid()).child(mContext.getString(R.string.db_who_faved_me))
                .removeEventListener(faved_me_listener);
    }
}
