/*
 * Shows the signed-in user's profile using only the profile_data preferences, with no database
 * reads. onCreate binds the views and fills them once, so preference changes made while the screen
 * is open appear only when it is recreated. Missing string values show as "", missing likes as 0,
 * and missing flags as false, which displays the basic and not-verified texts. Back always leads
 * to a new LandingScreen.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The signed-in user's own profile, as cached in the profile_data prefs by LandingScreen (and
 * updated there by BuyVip, BuyCredits, AppSettings and PhotoRecycler).
 */
public class UserScreen extends AppCompatActivity {

    CircleImageView civ_user_photo;
    TextView tv_nickname, tv_age, tv_gender, tv_location, tv_about, tv_looking_for,
            tv_likes, tv_visitors, tv_credits, tv_vip, tv_verified;

    SharedPreferences profile_prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_screen_layout);

        // Every key is the text of a string resource, so a resource and the code that writes the
        // preferences must agree on it.
        profile_prefs = getSharedPreferences(getString(R.string.profile_data), MODE_PRIVATE);

        initViews();
        showProfile();
    }

    public void initViews() {
        civ_user_photo = findViewById(R.id.civ_user_photo);
        tv_nickname = findViewById(R.id.tv_user_screen_nickname);
        tv_age = findViewById(R.id.tv_user_screen_age);
        tv_gender = findViewById(R.id.tv_user_screen_gender);
        tv_location = findViewById(R.id.tv_user_screen_location);
        tv_about = findViewById(R.id.tv_user_screen_about);
        tv_looking_for = findViewById(R.id.tv_user_screen_looking_for);
        tv_likes = findViewById(R.id.tv_user_screen_likes);
        tv_visitors = findViewById(R.id.tv_user_screen_visitors);
        tv_credits = findViewById(R.id.tv_user_screen_credits);
        tv_vip = findViewById(R.id.tv_user_screen_vip);
        tv_verified = findViewById(R.id.tv_user_screen_verified);
    }

    public void showProfile() {
        // With no cached photo the URL is "", so Glide has nothing valid to load.
        Glide.with(this)
                .load(pref(R.string.pref_photo_url))
                .into(civ_user_photo);

        tv_nickname.setText(pref(R.string.pref_nickname));
        tv_age.setText(getString(R.string.user_screen_age, pref(R.string.pref_age)));
        tv_gender.setText(getString(R.string.user_screen_gender, pref(R.string.pref_gender)));
        tv_location.setText(getString(R.string.user_screen_location,
                pref(R.string.pref_town), pref(R.string.pref_state), pref(R.string.pref_country)));
        tv_about.setText(getString(R.string.user_screen_about, pref(R.string.pref_about)));
        tv_looking_for.setText(getString(R.string.user_screen_looking_for, pref(R.string.pref_looking_for)));
        // Likes is read as an int, unlike the view count and credits, which are strings.
        // SharedPreferences throws ClassCastException when a key is read with the wrong type, so
        // reader and writer must agree on each key's type.
        tv_likes.setText(getString(R.string.user_screen_likes,
                profile_prefs.getInt(getString(R.string.pref_likes), 0)));
        tv_visitors.setText(getString(R.string.user_screen_visitors, pref(R.string.pref_view_count)));
        tv_credits.setText(getString(R.string.user_screen_credits, pref(R.string.pref_credit_amount)));

        boolean vip = profile_prefs.getBoolean(getString(R.string.pref_vip), false);
        boolean verified = profile_prefs.getBoolean(getString(R.string.pref_verified), false);
        // setText(int) takes a string resource ID, so the chosen text comes from resources.
        tv_vip.setText(vip ? R.string.user_screen_vip : R.string.user_screen_basic);
        tv_verified.setText(verified ? R.string.user_screen_verified : R.string.user_screen_not_verified);
    }

    /**
     * Reads a string preference by resource key, with "" when it is missing.
     */
    private String pref(int key) {
        return profile_prefs.getString(getString(key), "");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes this screen; starting LandingScreen explicitly
        // opens a new instance of it instead of returning only to whatever was on the back stack.
        startActivity(new Intent(UserScreen.this, LandingScreen.class));
        finish();
    }
}
