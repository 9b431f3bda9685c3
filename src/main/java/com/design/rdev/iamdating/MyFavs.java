/*
 * Fragment that lists the ids of the current user's favourites, read from favsRef/<uid>/<myFavs
 * node>, and also mirrors the user's own profile node into the profile_data preferences. onAttach
 * builds the two Firebase listeners, but only while mContext is still null. onCreateView then sets
 * up a reversed list and registers both listeners, with showMyFavs clearing the list before it
 * re-registers. Each favourite key that arrives is appended to UserIdList and bound to a new
 * MyFavsRecyclerAdapter. onDestroy and onDetach remove the registrations.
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

public class MyFavs extends Fragment {
    RecyclerView rv_my_favs;
    MyFavsRecyclerAdapter mAdapter;
    /**
     * Favourite user ids in arrival order, shared with every adapter built in the child listener.
     */
    private ArrayList<String> UserIdList = new ArrayList<>();
    FirebaseDatabase mDatabase;
    DatabaseReference userRef,favsRef;
    /**
     * Both listeners are built once in initFirebaseListeners and reused, so each can be removed by
     * identity before it is added again.
     */
    ChildEventListener my_favs_listener;
    ValueEventListener user_value_listener;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    Context mContext;
    SharedPreferences profile_prefs;
    SharedPreferences.Editor profile_pref_editor;
    boolean vip;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_favs_layout, container, false);
        // Replaces the attach-time context with the application context, so mContext is already
        // non-null by the time of any later onAttach.
        mContext = getActivity().getApplicationContext();
        profile_prefs = mContext.getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        // Read once per view creation from preferences that user_value_listener keeps updated.
        vip = profile_prefs.getBoolean(mContext.getString(R.string.pref_vip), false);
        rv_my_favs = (RecyclerView) view.findViewById(R.id.rv_my_favs);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        //Start to populate from the bottom
        manager.setReverseLayout(true);
        manager.setStackFromEnd(true);
        rv_my_favs.setLayoutManager(manager);
        mDatabase = FirebaseDatabase.getInstance();
        favsRef = mDatabase.getReference().child(mContext.getString(R.string.db_favs_node));
        userRef = mDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
        mAuth = FirebaseAuth.getInstance();
        // current_user is dereferenced throughout, so the fragment assumes a signed-in user.
        current_user = mAuth.getCurrentUser();
       if(mContext!=null){
           // Refreshes the profile preferences on every change to the user's own profile node. A
           // recreated view drops the earlier registration first.
           userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
           userRef.child(current_user.getUid()).addValueEventListener(user_value_listener);
           showMyFavs();
       }else {
           userRef.removeEventListener(user_value_listener);
       }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        // onAttach runs before onCreateView, so the listeners exist by the time they are
        // registered there.
        super.onAttach(context);
        //grab the context and set up the listeners only once
        if (mContext == null){
            // Both listeners get created only while mContext is null. After onCreateView sets it,
            // a later attach keeps the listener objects already built.
            mContext = context;
            initFirebaseListeners();
        }
    }
    private void initFirebaseListeners(){
        // Fires on every change to the user's own profile node and copies the whole profile into
        // preferences.
        user_value_listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    //new Registration instance where all user data will be stored
                    Registration user = dataSnapshot.getValue(Registration.class);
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
                    String notification_token= user.getNotification_token();
                    String user_Id = user.getUser_Id();
                    String looking_for = user.getLooking_for();
                    String chat_nickname = user.getChat_nickname();
                    String nickname = user.getNickname();
                    String dob = user.getDob();
                    String units = user.getUnits();
                    String view_count=user.getView_count();
                    String credit_amount = user.getCredit_amount();
                    String personal_quote = user.getPersonal_quote();
                    String user_level_name = user.getUser_level_name();
                    String latitude = user.getLatitude();
                    String longitude = user.getLongitude();
                    String last_time_online = user.getLast_time_online();
                    // One editor batches all 27 writes, so readers see the profile update as a
                    // single change.
                    profile_pref_editor = profile_prefs.edit();
                    profile_pref_editor.putString(mContext.getString(R.string.pref_gender),user_gender);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_age),age);
                    // Height is stored as an int under the absolute-height key, unlike most
                    // fields, which are strings.
                    profile_pref_editor.putInt(mContext.getString(R.string.pref_absolute_height),height);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_about),about);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_country),country);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_state),state);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_town),town);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_photo_url),photo_url);
                    // This local vip shadows the fragment's vip field; only the preference is
                    // updated here.
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_vip),vip);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_verified),verified);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_reg_date),reg_date);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_status),status);
                    profile_pref_editor.putInt(mContext.getString(R.string.pref_likes),likes);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_notification_token),notification_token);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_user_Id),user_Id);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_looking_for),looking_for);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_chat_nickname),chat_nickname);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_nickname),nickname);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_dob),dob);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_units),units);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_view_count),view_count);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_credit_amount),credit_amount);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_personal_quote),personal_quote);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_user_level_name),user_level_name);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_latitude),latitude);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_longitude),longitude);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_last_time_online),last_time_online);
                    // apply writes to memory at once and to disk in the background, so this
                    // listener callback isn't blocked.
                    profile_pref_editor.apply();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // Each favourite arrives as one child whose key is the favourited user's id; its value is
        // not read.
        my_favs_listener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()){
                    String key = dataSnapshot.getKey();
                    UserIdList.add(key);
                    // A new adapter is bound per key over the same list, so the rows are rebuilt
                    // on each arrival.
                    mAdapter = new MyFavsRecyclerAdapter(mContext, UserIdList);
                    rv_my_favs.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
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
        };
    }



    private void showMyFavs() {
        // Attaching a child listener replays every existing child through onChildAdded, so
        // clearing first, and dropping the earlier view's registration, keeps a recreated view
        // from listing each favourite twice.
        UserIdList.clear();
        favsRef.child(current_user.getUid()).child(mContext.getString(R.string.db_myFavs_node)).removeEventListener(my_favs_listener);
        // The same path is built in onDestroy and onDetach so they remove exactly this
        // registration.
        favsRef.child(current_user.getUid()).child(mContext.getString(R.string.db_myFavs_node)).addChildEventListener(my_favs_listener);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the favourites listener is removed here; the profile listener stays registered
        // until onDetach.
        favsRef.child(current_user.getUid()).child(mContext.getString(R.string.db_myFavs_node)).removeEventListener(my_favs_listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onDetach removes both registrations, so no Firebase callback keeps writing preferences
        // after the fragment leaves its activity.
        userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
        favsRef.child(current_user.getUid()).child(mContext.getString(R.string.db_myFavs_node)).removeEventListener(my_favs_listener);
    }
}
