/*
 * Shows two swipeable tabs: one lists users who favored the signed-in user, the other lists that
 * user's own favorites. It also keeps that user's status flag in the database true while the
 * screen is shown. onCreate resolves the current user and the profile and search nodes, builds the
 * pager and links the tab strip to it. The start and resume callbacks write the online flag again,
 * and onDestroy writes it false. Because onStop finishes the activity, leaving the screen leads on
 * to onDestroy.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.design.rdev.iamdating.AdapterClasses.PagingAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FavsScreen extends AppCompatActivity {

    PagingAdapter pagingAdapter;
    ViewPager viewPager;
    FirebaseDatabase mDatabase;
    FirebaseAuth mAuth;
    FirebaseUser firebaseUser;
    DatabaseReference user, search;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favs_screen_layout);
        mDatabase = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();
        firebaseUser = mAuth.getCurrentUser();
        search = mDatabase.getReference().child(getString(R.string.db_search_node));
        user = mDatabase.getReference().child(
                getString(R.string.db_user_profiles_node));

        pagingAdapter = new PagingAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPager);
        SetViewPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.favorites);
        // Tab labels come from the adapter's page titles, which are the strings passed to
        // addFragments.
        tabLayout.setupWithViewPager(viewPager);

        setOnline();
    }

    public void SetViewPager(ViewPager viewPager)
    {
        pagingAdapter = new PagingAdapter(getSupportFragmentManager());
        pagingAdapter.addFragments(new FavedMe(), "I am favored by");
        pagingAdapter.addFragments(new MyFavs(), "My favorites");
        viewPager.setAdapter(pagingAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SetViewPager(viewPager);
        setOnline();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent back2Home= new Intent(FavsScreen.this, LandingScreen.class);
        startActivity(back2Home);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setOnline();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing here means the screen is not kept once hidden, so returning to it creates it
        // anew.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setOffline();
    }

    public void setOnline(){
        // The same boolean is written to the user's uid entry under both the profile node and the
        // search node, so the two stay in step.
        user.child(firebaseUser.getUid()).child("status").setValue(true);
        search.child(firebaseUser.getUid()).child("status").setValue(true);
    }

    public void setOffline(){
        user.child(firebaseUser.getUid()).child("status").setValue(false);
        search.child(firebaseUser.getUid()).child("status").setValue(false);
    }
}
