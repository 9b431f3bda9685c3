/*
 * Lists the users who viewed the signed-in user's profile. onCreateView reads the vip flag, sets
 * up a reversed list and attaches a child listener to views/<uid>/<db_who_viewed_me>. Each child's
 * key is appended to UserIdList and handed to ViewedMeRecyclerAdapter. onDestroyView removes the
 * listener, so it stays active only while the view exists.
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

import com.design.rdev.iamdating.AdapterClasses.ViewedMeRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

public class ViewedMe extends Fragment {

    private static final String TAG = "ViewedMe";
    Context mContext;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    FirebaseDatabase mDatabase;
    DatabaseReference viewsRef,searchRef;
    FirebaseAuth mAuth;
    FirebaseUser current_user;

    ViewedMeRecyclerAdapter mAdapter;

    RecyclerView rv_views;

    ChildEventListener viewedMeListener;

    private boolean vip;

    /**
     * Shared by the listener and the adapter, and kept across view recreations because it is a
     * field of the fragment instance.
     */
    private ArrayList<String> UserIdList = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewed_me_layout, container,false);

        mContext = getContext();

        preferences = getContext().getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        vip = preferences.getBoolean(getContext().getString(R.string.pref_vip),false);

        rv_views = view.findViewById(R.id.rv_views);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Reverse layout puts the last key added to UserIdList at the top, so the most recently
        // delivered child is shown first.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);

        rv_views.setLayoutManager(linearLayoutManager);

        mDatabase = FirebaseDatabase.getInstance();
        viewsRef = mDatabase.getReference().child("views");

        searchRef = mDatabase.getReference().child("search");

        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser();

        viewedMeListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // When the listener is attached, Firebase delivers one onChildAdded for every
                // existing child, then one for each child added later.
                if (dataSnapshot.exists()) {

                    String key = dataSnapshot.getKey();

                    UserIdList.add(key);

                    // The adapter is rebuilt over the whole list for each added child. With three
                    // existing viewers, the list is set three times on the first load.
                    mAdapter = new ViewedMeRecyclerAdapter(mContext,UserIdList);
                    rv_views.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // A new visit by the same viewer: the row reads its record again.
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

        // getContext returns null once the fragment is detached. In that case the listener is not
        // attached and the list stays empty.
        if(mContext != null){
            showViewers();
        }

        return view;
    }

    private void showViewers(){

        // Cleared before attaching because the listener delivers every existing child again.
        // Without clearing, a recreated view would show each viewer twice.
        UserIdList.clear();
        viewsRef.child(current_user.getUid()).child(getString(R.string.db_who_viewed_me)).addChildEventListener(viewedMeListener);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same path as showViewers so that exactly that registration is removed.
        // Otherwise callbacks would keep reaching the old view's RecyclerView.
        viewsRef.child(current_user.getUid()).child(getString(R.string.db_who_viewed_me)).removeEventListener(viewedMeListener);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Keeps only the first context. onCreateView sets mContext from getContext anyway.
        if (mContext == null) {
            mContext = context;
        }

    }



}
