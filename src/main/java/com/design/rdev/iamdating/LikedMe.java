/*
 * Lists the users who liked the signed-in user and, while attached, keeps a local copy of that
 * user's profile in shared preferences. onAttach creates two database listeners once per fragment
 * instance. onCreateView sets up the list and registers both: a value listener on the user's
 * profile entry and a child listener on the who-liked-me node under the user's likes entry. Each
 * child key is taken as a liker's uid, appended to a shared list and handed to
 * LikedMeRecyclerAdapter. onDestroy drops the likes listener, and onDetach drops both.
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

public class LikedMe extends Fragment {

    RecyclerView rv_likes;
    DatabaseReference likesRef, userRef;
    FirebaseDatabase mDatabase;
    LikedMeRecyclerAdapter mAdapter;
    Context mContext;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    /**
     * Filled only by the child listener and cleared in showLikes. The same list object is handed
     * to each new adapter.
     */
    private ArrayList<String> UserIdList = new ArrayList<>();
    SharedPreferences profile_prefs;
    SharedPreferences.Editor profile_pref_editor;
    /**
     * Holds the VIP flag as stored when the view was created. It is not refreshed when the profile
     * listener later writes a new value.
     */
    boolean vip;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.liked_me_layout, container,
                false);
        // This replaces the context set in onAttach with the activity. The listeners use it for
        // strings, preferences and the adapter, which starts BuyVip and BuyCredits with it.
        mContext = getContext();
        // This is the same preferences file the profile listener writes into. vip here reflects
        // the last sync, or false if none has happened yet.
        profile_prefs = mContext.getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        vip = profile_prefs.getBoolean(mContext.getString(R.string.pref_vip), false);
        rv_likes = view.findViewById(R.id.rv_likes);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Reverse layout with stack-from-end puts the last list item at the top. For example, the
        // list [a, b, c] shows c, b, a from top to bottom, so the latest uid appears first.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        rv_likes.setLayoutManager(layoutManager);
        mDatabase = FirebaseDatabase.getInstance();
        likesRef = mDatabase.getReference().child(
                mContext.getString(R.string.db_likes_node));
        userRef = mDatabase.getReference().child(
                mContext.getString(R.string.db_user_profiles_node));
        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser();

       if(mContext != null) {
           //retrieve user data for logged in user; a recreated view drops the earlier registration.
           userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
           userRef.child(current_user.getUid()).addValueEventListener(
                   user_value_listener);
           // Registration happens here rather than in onAttach because the callbacks use
           // profile_prefs and rv_likes, which only exist from this point on.
           showLikes();
       }
       else{
           userRef.removeEventListener(user_value_listener);
       }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The null check makes listener creation happen once per instance. A later attach keeps
        // the first listener objects, so the remove calls in onDestroy and onDetach still match
        // what was registered.
        if(mContext == null){
            mContext = context;
            initFirebaseListeners();
        }
    }

    private void showLikes() {
        //clear the arraylist first, and drop the registration of an earlier view
        UserIdList.clear();
        likesRef.child(current_user.getUid())
                .child(mContext.getString(R.string.db_who_liked_me))
                .removeEventListener(liked_me_listener);
        // Attaching a child listener delivers onChildAdded once for each child already stored and
        // then once per new child, so the cleared list is rebuilt in full. For example, two stored
        // likers give a list of two uids before any new like arrives.
        likesRef.child(current_user.getUid())
                .child(mContext.getString(R.string.db_who_liked_me))
                .addChildEventListener(liked_me_listener);
    }

    ChildEventListener liked_me_listener;
    ValueEventListener user_value_listener;
    //initialize the firebase listeners.
    private void initFirebaseListeners() {

        // Fires with the profile's current value as soon as it is registered, and again on every
        // later change to that entry.
        user_value_listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A profile entry that doesn't exist leaves the stored preferences untouched.
                if (dataSnapshot.exists()) {
                    // Maps the snapshot onto Registration by matching property names.
                    Registration reg_obj = dataSnapshot.getValue(Registration.class);

                    //user attributes
                    final String user_gender = reg_obj.getUser_gender();
                    final String age = reg_obj.getAge();
                    final int height = reg_obj.getHeight();
                    final String about = reg_obj.getAbout();
                    final String country = reg_obj.getCountry();
                    final String state = reg_obj.getState();
                    final String town = reg_obj.getTown();
                    final String photo_url = reg_obj.getPhoto_url();
                    final boolean vip = reg_obj.isVip();
                    final boolean verified = reg_obj.isVerified();
                    final String reg_date = reg_obj.getReg_date();
                    final boolean status = reg_obj.isStatus();
                    final int likes = reg_obj.getLikes();
                    final String notification_token = reg_obj.getNotification_token();
                    final String user_Id = reg_obj.getUser_Id();
                    final String looking_for = reg_obj.getLooking_for();
                    final String chat_nickname = reg_obj.getChat_nickname();
                    final String nickname = reg_obj.getNickname();
                    final String dob = reg_obj.getDob();
                    final String units = reg_obj.getUnits();
                    final String view_count = reg_obj.getView_count();
                    final String credit_amount = reg_obj.getCredit_amount();
                    final String personal_quote = reg_obj.getPersonal_quote();
                    final String user_level_name = reg_obj.getUser_level_name();
                    final String latitude = reg_obj.getLatitude();
                    final String longitude = reg_obj.getLongitude();
                    final String last_time_online = reg_obj.getLast_time_online();

                    //store user attributes to sharedpreferences.
                    profile_pref_editor = profile_prefs.edit();
                    profile_pref_editor.putString(mContext.getString(R.string.pref_gender),
                            user_gender);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_age),
                            age);
                    profile_pref_editor.putInt(mContext.getString(R.string.pref_absolute_height),
                            height);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_about),
                            about);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_country),
                            country);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_state),
                            state);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_town),
                            town);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_photo_url),
                            photo_url);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_vip),
                            vip);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_verified),
                            verified);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_reg_date),
                            reg_date);
                    profile_pref_editor.putBoolean(mContext.getString(R.string.pref_status),
                            status);
                    profile_pref_editor.putInt(mContext.getString(R.string.pref_likes),
                            likes);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_notification_token),
                            notification_token);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_user_Id),
                            user_Id);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_looking_for),
                            looking_for);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_chat_nickname),
                            chat_nickname);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_nickname),
                            nickname);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_dob),
                            dob);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_units),
                            units);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_view_count),
                            view_count);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_credit_amount),
                            credit_amount);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_personal_quote),
                            personal_quote);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_user_level_name),
                            user_level_name);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_latitude),
                            latitude);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_longitude),
                            longitude);
                    profile_pref_editor.putString(mContext.getString(R.string.pref_last_time_online),
                            last_time_online);
                    // apply() updates the in-memory values at once and writes the file in the
                    // background, so readers in this process see the new values immediately.
                    profile_pref_editor.apply();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

            liked_me_listener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if(dataSnapshot.exists())
                {
                    // The child's key is the liker's uid; its value is never read.
                    String uid = dataSnapshot.getKey();
                    UserIdList.add(uid);
                    // A new adapter is built and attached for each uid that arrives, always over
                    // the same growing list. It receives mContext, which by now is the context set
                    // in onCreateView.
                    mAdapter = new LikedMeRecyclerAdapter(mContext, UserIdList);
                    rv_likes.setAdapter(mAdapter);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the likes listener is dropped when the fragment is destroyed; the profile listener
        // stays registered until onDetach.
        likesRef.child(current_user.getUid()).child(mContext.getString(R.string.db_who_liked_me))
                .removeEventListener(liked_me_listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both removals pass the listener objects created in onAttach, and a removal only takes
        // effect when it gets the same object that was added.
        userRef.child(current_user.getUid()).removeEventListener(user_value_listener);
        likesRef.child(current_user.getUid()).child(mContext.getString(R.string.db_who_liked_me))
                .removeEventListener(liked_me_listener);
    }
}
