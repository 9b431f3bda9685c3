/*
 * Sells credit packs through in-app billing and keeps the user's credit balance in step across
 * local preferences and two database nodes. Each buy method starts the purchase and at once saves
 * the in-memory balance plus the pack size as a pending total. When billing reports the purchase,
 * onProductPurchased copies that pending total into credit_amount under the user's profile and
 * search entries and into the saved balance, then clears it to 0. Lifecycle callbacks write an
 * online status flag to both nodes while the screen is shown and an offline flag when it is
 * destroyed.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class BuyCredits extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private static final String LICENCE_KEY = "YOUR_LICENCE_KEY";
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    /**
     * Product ids recognised by onProductPurchased; each maps to a code from 0 to 7, and any other
     * id maps to -1 and is ignored.
     */
    public static final String TEST_PRODUCT_ID = "7_alowjdaksdmlakwjdoqiwjdoawjdaofj";
    public static final String Credits100_PRODUCT_ID = "7_hgfklsoaaop98990hdd.ddsoos88766jdsiqpplskwjxkjdg";
    public static final String Credits250_PRODUCT_ID = "7_jdquwdbdajsbdiquwe87y687auhdciwue7ydf8w7ehf";
    public static final String Credits400_PRODUCT_ID = "7_ndkjasdnkajnsdakjsdnkajsndkajs2342kj34bj2h3j2hhv32jh";
    public static final String Credits550_PRODUCT_ID = "7_wuqwge787yd8qq7wyd87yd898ud7q6wt27361u3dhbjhedu72173";
    public static final String Credits700_PRODUCT_ID = "7_mqwejoiq2ih32432k4j5nkwjneoifokjnscvsoieorowinvlsijo";
    public static final String Credits1000_PRODUCT_ID = "7_pppqwkdmnciuhdiwurhqo_akwdiuhiuw8877873jdjoca0909wad";
    public static final String Credits2000_PRODUCT_ID = "7_o982oiqdoi298doqilknlknlknalwue989888dda8wer1q2dnlka";

    /**
     * String form of the balance written to the database and to preferences after a purchase.
     */
    String value_of_credits;
    /**
     * Pending total read back from preferences when a purchase is reported, narrowed to int from
     * the stored long.
     */
    int final_value_of_credits;


    FirebaseDatabase firebaseDatabase;
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;
    DatabaseReference user;
    DatabaseReference search;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Balance string loaded from preferences in onCreate and parsed once into integer_of_credits.
     */
    String saved_credit_info;
    /**
     * In-memory balance that each buy method raises by its pack size; with a saved "50", tapping
     * buy100 twice stores a pending 150 and then 250.
     */
    int integer_of_credits;

    /**
     * Billing processor created in onCreate and released in onDestroy; the buy methods and
     * onActivityResult rely on it.
     */
    private BillingProcessor bp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_credits_layout);


        // Private preferences file that holds both the saved balance string and the pending total
        // long.
        preferences = getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        saved_credit_info = preferences.getString(getString(R.string.pref_credit_amount), "");

        // The saved balance must parse as a base-10 int here, so a stored credit amount has to
        // exist before this screen opens.
        integer_of_credits = Integer.parseInt(saved_credit_info);

        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();

        user = firebaseDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        search = firebaseDatabase.getReference().child(getString(R.string.db_search_node));

        // This activity acts as its own billing handler, so purchase results and errors arrive in
        // the callbacks below.
        bp = new BillingProcessor(this, LICENCE_KEY, MERCHANT_ID, this);
        bp.initialize();
        // Marks the user online in both nodes; needs a signed-in user, since firebaseUser supplies
        // the key.
        setOnline();
    }


    public void CloseWindow(View v){
        finish();
    }



    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // CONSUME PURCHASE
        bp.consumePurchase(productId);

        String current_user = firebaseUser.getUid();
        // THE PENDING CREDIT TOTAL IS STORED AS A LONG
        final_value_of_credits = (int) preferences.getLong(getString(R.string.credits_file), 0);

        int amount = 0;

        // Maps the reported product id to a code: 1 to 7 for the credit packs, 0 for the test
        // product and -1 for anything else.
        switch(productId){

            case Credits100_PRODUCT_ID:
                amount = 1;
                break;

            case Credits250_PRODUCT_ID:
                amount = 2;
                break;

            case Credits400_PRODUCT_ID:
                amount = 3;
                break;

            case Credits550_PRODUCT_ID:
                amount = 4;
                break;

            case Credits700_PRODUCT_ID:
                amount = 5;
                break;

            case Credits1000_PRODUCT_ID:
                amount = 6;
                break;

            case Credits2000_PRODUCT_ID:
                amount = 7;
                break;

            case TEST_PRODUCT_ID:
                amount = 0;
                break;

                default:
                    amount = -1;
        }

        // Every code from 0 to 7 runs the same steps, so which pack was bought does not change
        // what is written; the amount comes only from the pending total saved by the buy method.
        switch(amount){
            // An unrecognised product writes nothing and leaves the pending total in place.
            case -1:
                break;

            case 0:
                // Worked example: a saved balance of "50" followed by buy250 leaves a pending 300,
                // so "300" is written below.
                value_of_credits = String.valueOf(final_value_of_credits);
                // The profile entry and the search entry receive the same string value.
                user.child(current_user).child("credit_amount").setValue(value_of_credits);
                search.child(current_user).child("credit_amount").setValue(value_of_credits);
                editor = preferences.edit();
                // Saving the new balance locally lets the next onCreate start from it.
                editor.putString(getString(R.string.pref_credit_amount), value_of_credits);
                // Resets the pending total to 0 until a buy method stores a new one.
                editor.putLong(getString(R.string.credits_file), 0);
                editor.apply();
                bp.consumePurchase(productId);
                break;


            case 1:

                value_of_credits = String.valueOf(final_value_of_credits);
                user.child(current_user).child("credit_amount").setValue(value_of_credits);
                search.child(current_user).child("credit_amount").setValue(value_of_credits);
                editor = preferences.edit();
                editor.putString(getString(R.string.pref_credit_amount), value_of_credits);
                editor.putLong(getString(R.string.credits_file), 0);
                editor.apply();
                bp.consumePurchase(productId);
                break;



            case 2:
                value_of_credits = String.valueOf(final_value_of_credits);
                user.child(current_user).child("credit_amount").setValue(value_of_credits);
                search.child(current_user).child("credit_amount").setValue(value_of_credits);
                editor = preferences.edit();
                editor.putString(getString(R.string.pref_credit_amount), value_of_credits);
                editor.putLong(getString(R.string.credits_file), 0);
                editor.apply();
                bp.consumePurchase(productId);
                break;



            case 3:
                value_of_credits = String.valueOf(final_value_of_credits);
                user.child(current_user).child("credit_amount").setValue(value_of_credits);
                search.child(current_user).child("credit_amount").setValue(value_of_credits);
                editor = preferences.edit();
                editor.putString(getString(R.string.pref_credit_amount), value_of_credits);
                editor.putLong(getString(R.string.credits_file), 0);
                editor.apply();
                bp.consumePurchase(productId);
                break;

            case 4:
                value_of_credits = String.valueOf(final_value_of_credits);
                user.child(current_user).child("credit_amount").setValue(value_of_credits);
                search.child(current_user).child("credit_amount").setValue(value_of_credits);
                editor = preferences.edit();
                editor.putString(getString(R.string.pref_credit_amount), value_of_credits);
                editor.putLong(getString(R.string.credits_file), 0);
                editor.apply();
                bp.consumePurchase(productId);
                break;



            case 5:
                value_of_credits = String.valueOf(final_value_of_credits);
                user.child(current_user).child("credit_amount").setValue(value_of_credits);
                search.child(current_user).child("credit_amount").setValue(value_of_credits);
                editor = preferences.edit();
                editor.putString(getString(R.string.pref_credit_amount), value_of_credits);
                editor.putLong(getString(R.string.credits_file), 0);
                editor.apply();
                bp.consumePurchase(productId);
                break;

            case 6:
                value_of_credits = String.valueOf(final_value_of_credits);
                user.child(current_user).child("credit_amount").setValue(value_of_credits);
                search.child(current_user).child("credit_amount").setValue(value_of_credits);
                editor = preferences.edit();
                editor.putString(getString(R.string.pref_credit_amount), value_of_credits);
                editor.putLong(getString(R.string.credits_file), 0);
                editor.apply();
                bp.consumePurchase(productId);
                break;

            case 7:
                value_of_credits = String.valueOf(final_value_of_credits);
                user.child(current_user).child("credit_amount").setValue(value_of_credits);
                search.child(current_user).child("credit_amount").setValue(value_of_credits);
                editor = preferences.edit();
                editor.putString(getString(R.string.pref_credit_amount), value_of_credits);
                editor.putLong(getString(R.string.credits_file), 0);
                editor.apply();
                bp.consumePurchase(productId);
                break;
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        // After a billing error, drops any pack sizes added in memory by reloading the last saved
        // balance, so the next buy starts from that balance.
        integer_of_credits = Integer.parseInt(preferences.getString(getString(R.string.pref_credit_amount), ""));
    }

    @Override
    public void onBillingInitialized() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the purchase-flow result to the billing processor first; only results it does not
        // claim go to the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Releases the billing service connection before the activity goes away; the null check
        // covers a processor that was never built.
        if (bp != null)
            bp.release();

        super.onDestroy();
        // Marks the user offline in both nodes once the screen is destroyed.
        setOffline();
    }

    public void buy100(View v){
        // MAKE IN APP PURCHASE
        bp.purchase(this, Credits100_PRODUCT_ID);

        // UPDATE SHARED PREFERENCE
        integer_of_credits = integer_of_credits + 100;
        // Stores the raised balance as the pending total before the purchase result is known;
        // onProductPurchased applies it later.
        editor = preferences.edit();
        editor.putLong(getString(R.string.credits_file), integer_of_credits);
        editor.apply();

    }

    public void buy250(View v){
        // MAKE IN APP BILLING PURCHASE

        bp.purchase(this, Credits250_PRODUCT_ID);

        // UPDATE SHARED PREFERENCES
        integer_of_credits = integer_of_credits + 250;
        editor = preferences.edit();
        editor.putLong(getString(R.string.credits_file), integer_of_credits);
        editor.apply();
    }

    public void buy400(View v){
        // MAKE IN APP BILLING PURCHASE
        bp.purchase(this, Credits400_PRODUCT_ID);

        // UPDATE SHARED PREFERENCES
        integer_of_credits = integer_of_credits + 400;
        editor = preferences.edit();
        editor.putLong(getString(R.string.credits_file), integer_of_credits);
        editor.apply();
    }

    public void buy550(View v){
        // MAKE IN APP BILLING PURCHASE
        bp.purchase(this, Credits550_PRODUCT_ID);

        // UPDATE SHARED PREFERENCES
        integer_of_credits = integer_of_credits + 550;
        editor = preferences.edit();
        editor.putLong(getString(R.string.credits_file), integer_of_credits);
        editor.apply();
    }

    public void buy700(View v){
        // MAKE IN APP BILLING PURCHASE
        bp.purchase(this, Credits700_PRODUCT_ID);

        // UPDATE SHARED PREFERENCES
        integer_of_credits = integer_of_credits + 700;
        editor = preferences.edit();
        editor.putLong(getString(R.string.credits_file), integer_of_credits);
        editor.apply();
    }

    public void buy1000(View v){
        // MAKE IN APP BILLING PURCHASE
        bp.purchase(this, Credits1000_PRODUCT_ID);

        // UPDATE SHARED PREFERENCES
        integer_of_credits = integer_of_credits + 1000;
        editor = preferences.edit();
        editor.putLong(getString(R.string.credits_file), integer_of_credits);
        editor.apply();
    }

    public void buy2000(View v){
        // MAKE IN APP BILLING PURCHASE
        bp.purchase(this, Credits2000_PRODUCT_ID);

        // UPDATE SHARED PREFERENCES
        integer_of_credits = integer_of_credits + 2000;
        // Example: from a saved "0", buy2000 leaves a pending total of 2000.
        editor = preferences.edit();
        editor.putLong(getString(R.string.credits_file), integer_of_credits);
        editor.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate, onStart and onResume all write status true; writing the same value again
        // leaves the node unchanged.
        setOnline();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means that leaving the screen in any way destroys it, which triggers
        // the offline write in onDestroy.
        finish();
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back runs the default handling, then opens LandingScreen and finishes this screen.
        Intent home = new Intent(this, LandingScreen.class);
        startActivity(home);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOnline();
    }

    public void setOnline(){
        // Writes the status flag under the user's id in both the profile node and the search node;
        // requires a signed-in user.
        user.child(firebaseUser.getUid()).child("status").setValue(true);
        search.child(firebaseUser.getUid()).child("status").setValue(true);
    }

    public void setOffline(){
        user.child(firebaseUser.getUid()).child("status").setValue(false);
        search.child(firebaseUser.getUid()).child("status").setValue(false);
    }
}
