/*
 * Sells a VIP subscription through an in-app billing library and records the purchase in Firebase
 * and local preferences. On create it loads the profile preferences, resolves the signed-in user
 * and two database nodes (profiles and search), starts the billing processor and marks the user
 * online. Tapping subscribe starts the store flow once billing is ready, and its result comes back
 * through onActivityResult to the handler callbacks. A completed purchase sets the vip flag in
 * both nodes and in preferences, then opens the user screen.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Implementing IBillingHandler lets the processor report readiness, purchases and errors back to
 * this activity.
 */
public class BuyVip extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    private BillingProcessor bp;
    private static final String LICENCE_KEY =
            "YOUR_LICENSE_KEY";
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String subscribe_product_id = "7sskalsd.auhf_jdajisdnaksjd";

    Button btn_subscribe;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    FirebaseDatabase firebaseDatabase;
    /**
     * Both nodes are keyed by user id, and every vip and status write goes to both so they stay in
     * step.
     */
    DatabaseReference user, search;
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_vip_layout);

        initViews();
        preferences = getSharedPreferences(getString(R.string.profile_data),MODE_PRIVATE);

        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        // Every later getUid call relies on a user being signed in when this screen opens.
        firebaseUser = firebaseAuth.getCurrentUser();
        user = firebaseDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        search = firebaseDatabase.getReference().child(getString(R.string.db_search_node));

        // The activity is passed as both the context and the callback handler.
        bp = new BillingProcessor(this, LICENCE_KEY, MERCHANT_ID, this);
        bp.initialize();
        bp.getSubscriptionListingDetails(subscribe_product_id);
        setOnline();
    }

    public void CloseWindow(View view){
        finish();
    }

    @Override public void onBillingInitialized() {
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // The vip flag is keyed by the current user's id, not by anything in the transaction
        // details.
        String userid = firebaseUser.getUid();
        user.child(userid).child("vip").setValue(true);
        search.child(userid).child("vip").setValue(true);
        // apply saves the flag in the background, so the next screen can read it from preferences
        // at once.
        editor = preferences.edit();
        editor.putBoolean(getString(R.string.pref_vip),true);
        editor.apply();
        user.onDisconnect();
        startActivity(new Intent(BuyVip.this,UserScreen.class));
        finish();
    }

    @Override public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true when the result belongs to the billing flow; only
        // other results go to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
        setOffline();
    }

    public void initViews(){
        btn_subscribe = (Button) findViewById(R.id.btn_subscribe);
    }

    public void toSubscribe(View view){
        Bundle addprop = new Bundle();
        // The user id travels with the purchase request as an extra parameter.
        addprop.putString("UserId",firebaseUser.getUid());
        // This overload asks the store service before checking that it is bound, so it is only
        // called once it is; until then nothing is bought, as purchase() answers.
        if (bp.isInitialized()) {
            bp.subscribe(this,subscribe_product_id,"Thank you for your subscription",addprop);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setOnline();
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always leads to the landing screen rather than the previous activity.
        super.onBackPressed();
        startActivity(new Intent(BuyVip.this,LandingScreen.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOnline();
    }

    /**
     * Online status is written true on create, start and resume, and false in onDestroy.
     */
    public void setOnline(){
        user.child(firebaseUser.getUid()).child("status").setValue(true);
        search.child(firebaseUser.getUid()).child("status").setValue(true);
    }

    public void setOffline(){
        user.child(firebaseUser.getUid()).child("status").setValue(false);
        search.child(firebaseUser.getUid()).child("status").setValue(false);
    }
}
