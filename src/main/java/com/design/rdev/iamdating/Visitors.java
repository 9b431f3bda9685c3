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

public class Visitors extends AppCompatActivity {

    private static final String TAG = "Requests";

    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    FirebaseDatabase mDatabase;
    FirebaseUser firebaseUser;
    FirebaseAuth mAuth;
    DatabaseReference user,search;

    PagingAdapter pagingAdapter;

    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitors_layout);

        mDatabase = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();
        firebaseUser = mAuth.getCurrentUser();
        search = mDatabase.getReference().child(getString(R.string.db_search_node));
        user = mDatabase.getReference().child(getString(R.string.db_user_profiles_node));

        // SetViewPager builds and sets its own local adapter, so the pager does not show the
        // adapter created here.
        pagingAdapter = new PagingAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.view_pager);
        // The pager must have its adapter before setupWithViewPager, so that the tabs take their
        // titles from it.
        SetViewPager(viewPager);
        TabLayout tabLayout = findViewById(R.id.views);
        tabLayout.setupWithViewPager(viewPager);

        // Must run after user and search are assigned above, since it writes through both.
        setOnline();
    }

    /**
     * Each call creates new fragment instances and a new adapter. Because onResume also calls it,
     * the pager is built twice when the screen first opens.
     */
    public void SetViewPager(ViewPager viewPager){
        PagingAdapter pagingAdapter = new PagingAdapter(getSupportFragmentManager());

        pagingAdapter.addFragments(new ViewedMe(),"Viewed me");
        pagingAdapter.addFragments(new MyViews(),"I viewed");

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
        // super.onBackPressed already finishes this screen. LandingScreen is then started
        // explicitly instead of returning to whatever screen was underneath.
        startActivity(new Intent(Visitors.this,LandingScreen.class));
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
        // Finishing in onStop means that reopening this screen always goes through onCreate, which
        // rebuilds the pager and writes online again.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setOffline();
    }

    public void setOnline(){
        // Both nodes hold a status flag, so the profile and search entries stay in step. A
        // signed-in user is required for getUid.
        user.child(firebaseUser.getUid()).child("status").setValue(true);
        search.child(firebaseUser.getUid()).child("status").setValue(true);
    }

    public void setOffline(){
        user.child(firebaseUser.getUid()).child("status").setValue(false);
        search.child(firebaseUser.getUid()).child("status").setValue(false);
    }

}
