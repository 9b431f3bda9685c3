/*
 * Hosts two tabs, received and sent requests, in a ViewPager and marks the signed-in user as
 * online while the screen is shown. The status flag is written as true under both the profile and
 * search nodes on create, start and resume, and set to false on destroy. Because onStop finishes
 * the activity, leaving the screen ends it and so leads to that false write.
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

public class Requests extends AppCompatActivity {
    private static final String TAG = "Requests";

    PagingAdapter pagingAdapter;
    ViewPager viewPager;
    DatabaseReference search, user, requestsRef;

    FirebaseDatabase mDatabase;
    FirebaseAuth mAuth;
    FirebaseUser firebaseUser;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.requests_layout);


        mDatabase = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();
        firebaseUser = mAuth.getCurrentUser();
        search = mDatabase.getReference().child(getString(R.string.db_search_node));
        user = mDatabase.getReference().child(getString(R.string.db_user_profiles_node));

        pagingAdapter = new PagingAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.view_pager);
        SetViewPager(viewPager);
        TabLayout mTabLayout = findViewById(R.id.views);
        mTabLayout.setupWithViewPager(viewPager);

        setOnline();

    }

    /**
     * Builds a new adapter with new fragment instances on each call; onResume calls it again, so
     * returning to the screen replaces both tabs.
     */
    public void SetViewPager(ViewPager viewpager) {
        PagingAdapter pagingAdapter = new PagingAdapter(getSupportFragmentManager());
        pagingAdapter.addFragments(new ReceivedRequests(), "Received requests");
        pagingAdapter.addFragments(new SentRequests(), "Sent requests");

        viewpager.setAdapter(pagingAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        SetViewPager(viewPager);
        setOnline();
    }

    /**
     * Back opens LandingScreen explicitly, whatever lies below this activity in the task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        startActivity(new Intent(Requests.this, LandingScreen.class));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setOnline();
    }

    /**
     * Calling finish() here means the activity does not stay alive in the background once it
     * stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setOffline();
    }

    /**
     * Needs a signed-in user, since getUid() is called on firebaseUser; repeated calls write the
     * same value again.
     */
    public void setOnline() {
        user.child(firebaseUser.getUid()).child("status").setValue(true);
        search.child(firebaseUser.getUid()).child("status").setValue(true);
    }

    public void setOffline() {
        user.child(firebaseUser.getUid()).child("status").setValue(false);
        search.child(firebaseUser.getUid()).child("status").setValue(false);

    }
}
