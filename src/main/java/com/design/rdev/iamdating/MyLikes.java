/*
 * Fragment that lists the ids of users the current user has liked and keeps the profile
 * preferences in step with the user's own profile node. onAttach builds both listeners before
 * onCreateView registers them, so the listeners exist before any registration. The child listener
 * appends each liked id to a shared list and sets a fresh MyLikesRecyclerAdapter over it. The
 * value listener rewrites every profile preference on each change. onDestroy drops the likes
 * listener, and onDetach drops both.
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

public class MyLikes extends Fragment {

    RecyclerView rv_my_likes;
    FirebaseDatabase mDatabase;
    DatabaseReference userRef,likesRef;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    MyLikesRecyclerAdapter mAdapter;
    Context mContext;

    /**
     * Liked ids in the order the child events arrive; cleared by showMyLikes and shared by
     * reference with every adapter created.
     */
    private ArrayList<String> UserIdList = new ArrayList<>();

    SharedPreferences profile_prefs;
    SharedPreferences.Editor profile_pref_editor;
    /**
     * Read once in onCreateView; the value listener's local vip does not update this field.
     */
    boolean vip;

    /**
     * Both listeners are created once in onAttach, and the same instances are removed and
     * re-added, so removal matches the registered objects.
     */
    ChildEventListener my_likes_listener;
    ValueEventListener user_value_listener;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_likes_layout, container, false);
        // The application context serves preferences and string lookups, and it outlives the host
        // activity.
        mContext = getActivity().getApplicationContext();

        profile_prefs = mContext.getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        vip = profile_prefs.getBoolean(mContext.getString(R.string.pref_vip), false);

        rv_my_likes = view.findViewById(R.id.rv_my_likes);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        // A reversed layout with stackFromEnd puts the last id in the list at the top, with the
        // rows anchored to the bottom edge.
        manager.setReverseLayout(true);
        manager.setStackFromEnd(true);
        rv_my_likes.setLayoutManager(manager);

        mDatabase = FirebaseDatabase.getInstance();

        likesRef = mDatabase.getReference().child(mContext.getString(R.string.db_likes_node));
        userRef = mDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
        mAuth = FirebaseAuth.getInstance();
        // Every path below is keyed by this user's uid, so the fragment needs a signed-in user.
        current_user = mAuth.getCurrentUser();

        if (mContext != null) {
            // Keeps the saved profile preferences in step with the user's own node for as long as
            // the listener stays attached. A recreated view drops the earlier registration first.
            userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
            userRef.child(current_user.getUid()).addValueEventListener(user_value_listener);
            // Registers the likes listener only after the profile listener, and only on this
            // non-null context path.
            showMyLikes();

        } else {
            userRef.removeEventListener(user_value_listener);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the first attach stores the context and builds the listeners; a later attach keeps
        // the listeners it already has.
        if(mContext == null){
            mContext = context;
            initFirebaseListeners();
        }
    }

    private void initFirebaseListeners() {
        // Copies every field of the user's profile into the profile preferences, including the
        // unit and coordinate keys that MyFavsRecyclerAdapter reads for its distance requests.
        user_value_listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()) {
                    // The listener assumes that an existing node maps to a Registration.
                    Registration registration = dataSnapshot.getValue(Registration.class);
                    String user_gender = registration.getUser_gender();
                    String age = registration.getAge();
                    int height = registration.getHeight();
                    String about = registration.getAbout();
                    String country = registration.getCountry();
                    String state = registration.getState();
                    String town = registration.getTown();
                    String photo = registration.getPhoto_url();
                    // This local shadows the vip field, so the field keeps its onCreateView value
                    // while the preference is updated.
                    boolean vip = registration.isVip();
                    boolean verified = registration.isVerified();
                    String reg_date = registration.getReg_date();
                    boolean onlinestatus = registration.isStatus();
                    int likes = registration.getLikes();
                    String token = registration.getNotification_token();
                    String userId = registration.getUser_Id();
                    String looking_for = registration.getLooking_for();
                    String fake_name = registration.getChat_nickname();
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

                    // All fields go through one editor and a single apply, so readers see them
                    // updated together, written to disk in the background.
                    profile_pref_editor = profile_prefs.edit();
                    profile_pref_editor.putString(mContext.getString(R.string.pref_gender), user_gender);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_age), age);
                    profile_pref_editor.putInt(mContext.getString(R.string.pref_absolute_height),height);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_about),about);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_country),country);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_state),state);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_town),town);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_photo_url),photo);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_vip),vip);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_verified),verified);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_reg_date),reg_date);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_status),onlinestatus);
                    profile_pref_editor.putInt(mContext.getString(R.string.pref_likes),likes);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_notification_token),token);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_user_Id),userId);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_looking_for),looking_for);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_chat_nickname),fake_name);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_nickname),nickname);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_dob),dob);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_units),units);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_view_count),view_count);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_credit_amount),credit_amount);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_personal_quote),personal_quote);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_user_level_name),user_level_name);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_latitude),latitude);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_longitude), longitude);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_last_time_online), last_time_online);
                    // Runs on each change to the profile node, so the preferences follow remote
                    // edits while the listener is attached.
                    profile_pref_editor.apply();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // Child events under likes/<uid>/<myLikes node>; each child key is a liked user's id, and
        // its value is not used.
        my_likes_listener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if(dataSnapshot.exists()){
                    String userId = dataSnapshot.getKey();
                    UserIdList.add(userId);
                    // A new adapter is made for every added child; for example, three existing
                    // likes fire three events, giving lists of size 1, 2 and 3, and the last
                    // adapter shows all three rows.
                    mAdapter = new MyLikesRecyclerAdapter(mContext, UserIdList);
                    rv_my_likes.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                //Called when child is removed from database
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                //called when event is cancelled
            }
        };
    }

    /**
     * Rebuilds the list from scratch: clears it, then re-registers the child listener so Firebase
     * replays all current children into it.
     */
    private void showMyLikes() {
        // Cleared first because attaching the child listener replays every existing child, which
        // would otherwise duplicate entries; an earlier view's registration is dropped for the same
        // reason.
        UserIdList.clear();
        likesRef.child(current_user.getUid()).child(mContext.getString(R.string.db_myLikes_node)).removeEventListener(my_likes_listener);
        likesRef.child(current_user.getUid()).child(mContext.getString(R.string.db_myLikes_node)).addChildEventListener(my_likes_listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the likes listener is dropped here; the profile listener stays registered until
        // onDetach.
        likesRef.child(current_user.getUid()).child(mContext.getString(R.string.db_myLikes_node)).removeEventListener(my_likes_listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops both registrations using the same listener instances that were added, keyed by the
        // same uid paths.
        userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
        likesRef.child(current_user.getUid()).child(mContext.getString(R.string.db_myLikes_node)).removeEventListener(my_likes_listener);
    }

}
