/*
 * Settings screen of a dating app, with three slide-in panels for search criteria, VIP viewer
 * filters and basic profile data. Spinner choices are saved to SharedPreferences as both the
 * chosen value and the spinner position, and onCreate uses the positions to restore the
 * selections. Profile fields are cached in profilePrefs first, and the save methods then write
 * them under the signed-in user's uid to both the user-profile node and the search node, so the
 * two records hold the same values. A location fix is reverse-geocoded into country, state and
 * town and cached the same way until saveLocation or saveBasicProfileData sends it. Presence is
 * tracked by writing status true in onCreate and onStart and false in onDestroy, and onStop
 * finishes the activity, so leaving the screen ends it. Each Firebase write calls
 * current_user.getUid(), so a signed-in user is required.
 */
package com.design.rdev.iamdating;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.design.rdev.iamdating.AdapterClasses.ListAdapter;
import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppSettings extends AppCompatActivity {

    /**
     * Tag passed to every Log call in this activity.
     */
    private static final String TAG = AppSettings.class.getSimpleName();

    /**
     * Three preference files: saved search criteria, the VIP filter and anonymity flags, and
     * profile fields cached locally before they are written to Firebase.
     */
    SharedPreferences searchPrefs, vipPrefs, profilePrefs;
    /**
     * A single editor field is shared by every save method. Each method reassigns it from edit()
     * before writing, so no staged change carries over from one call to the next.
     */
    SharedPreferences.Editor editor, vipEditor;
    TextView tv_setting_gender, tv_setting_distance, tv_setting_age_min,
            tv_setting_age_max, tv_setting_height_min, tv_setting_height_max,
            tv_change_chatname, tv_change_nickname, tv_filter_switch;

    EditText et_nickname_change, et_chatname_change;

    /**
     * Filled from string-array resources in onCreate. A spinner position indexes straight back
     * into these arrays, so each adapter must list its entries in the same order as its array.
     */
    String[] looking_for_array, gender_array, distance_array, age_array, height_array;

    /**
     * The age and height adapters are each shared by a min and a max spinner, and the search and
     * VIP spinners share all four adapters.
     */
    ListAdapter gender_adapter, distance_adapter, age_adapter, height_adapter,
            lookingFor_adapter;
    /**
     * Search-criteria spinners; their positions and values go to searchPrefs.
     */
    Spinner sp_setting_gender, sp_setting_distance, sp_setting_age_min,
            sp_setting_age_max, sp_setting_height_min, sp_setting_height_max,
            spinner_lookingFor;
    /**
     * VIP filter spinners; their positions and values go to vipPrefs and to the VIP preference
     * node.
     */
    Spinner sp_gender_filter, sp_distance_filter, sp_age_min_filter,
            sp_age_max_filter, sp_height_min_filter, sp_height_max_filter;

    Button btn_search_settings, btn_vip_settings, btn_setting_search_finished,
            btn_profile_settings;

    ImageButton btn_setting_gender_apply, btn_setting_distance_apply,
            btn_setting_age_min_apply, btn_setting_age_max_apply, btn_setting_height_min_apply,
            btn_setting_height_max_apply, btn_save_description, btn_save_location, btn_save_lookingFor,
            ibtn_save_nickname;

    /**
     * Tapped to start locating; getLocation hides it and shows location_progress_bar until a fix
     * is geocoded.
     */
    CircleImageView cImg_getLoacation;

    /**
     * Applied as an InputFilter.LengthFilter to both the nickname and chat-name fields, capping
     * them at 15 characters.
     */
    private static final int DEFAULT_NICKNAME_LENGTH_LIMIT = 15;
    /**
     * Length cap for the description field in the dialog opened by changeDesription.
     */
    private static final int DEFAULT_DESCRIPTION_LENGTH_LIMIT = 150;

    Resources resources;
    ToggleButton anonymous_toggle;
    Switch filter_switch;

    /**
     * The three sliding panels. Each show method toggles its own panel and hides the other two if
     * they are visible.
     */
    View cl_search_settings, cl_vip_settings, cl_basic_settings;

    TextView tv_text_description, tv_location_found;
    ProgressBar location_progress_bar;

    LocationManager locationManager;
    /**
     * Kept in a field so that a later getLocation call or onDestroy can pass it to removeUpdates.
     */
    LocationListener locationListener;


    FirebaseDatabase mDatabase;
    /**
     * userReference and searchReference are both written with the same child keys under the user's
     * uid. vip_pref_reference holds only the VIP filter object.
     */
    DatabaseReference userReference, searchReference, vip_pref_reference;
    FirebaseAuth mAuth;
    FirebaseUser current_user;

    private String request_URL= "https://maps.googleapis.com/maps/api/geocode/json?";
    private String key = "YOUR_API_KEY";
    private RequestQueue requestQueue;


    /**
     * Handles the answer to the request made in getLocation; code 10 matches the code passed to
     * requestPermissions there.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 10:
                // grantResults[0] belongs to ACCESS_COARSE_LOCATION, which comes first in the
                // request array, so only a coarse grant triggers the retry. getLocation is called
                // again with the location image as its view argument.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    getLocation(cImg_getLoacation);
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /*=========================**
    *
    *            0N CREATE
    *
    *==========================*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeViews, because findViewById looks views up in
        // the inflated content.
        setContentView(R.layout.app_settings_layout);
        resources = getResources();
        initializeViews();


        mDatabase = FirebaseDatabase.getInstance();
        searchReference = mDatabase.getReference().child(getString(R.string.db_search_node));
        userReference = mDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        vip_pref_reference = mDatabase.getReference().child(getString(R.string.vip_pref_reference));
        mAuth = FirebaseAuth.getInstance();
        // Null when nobody is signed in. setOnline at the end of onCreate calls getUid on it, and
        // so does every save method.
        current_user = mAuth.getCurrentUser();
        requestQueue = Volley.newRequestQueue(this);
        // Used by getLocation for updates and by onDestroy to remove the listener.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        gender_array = resources.getStringArray(R.array.genderNames);
        distance_array = resources.getStringArray(R.array.distances);
        age_array = resources.getStringArray(R.array.age);
        height_array = resources.getStringArray(R.array.metric_height);
        looking_for_array = resources.getStringArray(R.array.looking_for);
        // The height spinners show combined labels, while the raw height_array keeps the
        // centimetre values that are saved. Example: "170" becomes "5'6.92''" from
        // CmToFtconversion and "170 cm" from metricsToAdapter, giving the label "5'6.92'' or 170
        // cm".
        String[] showMetricsAndImperial = ShowMetricsAndImperial(CmToFtconversion(height_array), metricsToAdapter(height_array));


        searchPrefs = getSharedPreferences(getString(R.string.search_pref), Context.MODE_PRIVATE);
        vipPrefs = getSharedPreferences(getString(R.string.vip_prefs), Context.MODE_PRIVATE);


        profilePrefs = getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);



        gender_adapter = new ListAdapter(this, R.layout.search_settings_spinners, gender_array);
        distance_adapter = new ListAdapter(this, R.layout.search_settings_spinners, distance_array);
        age_adapter = new ListAdapter(this, R.layout.search_settings_spinners, age_array);
        // Built from the combined labels, not height_array. Both have the same length and order,
        // so a position still maps back to the centimetre entry.
        height_adapter = new ListAdapter(this, R.layout.search_settings_spinners, showMetricsAndImperial);
         lookingFor_adapter = new ListAdapter(this, R.layout.search_settings_spinners, looking_for_array);

        sp_setting_gender.setAdapter(gender_adapter);
        sp_setting_distance.setAdapter(distance_adapter);
        sp_setting_age_min.setAdapter(age_adapter);
        sp_setting_age_max.setAdapter(age_adapter);
        sp_setting_height_min.setAdapter(height_adapter);
        sp_setting_height_max.setAdapter(height_adapter);
        spinner_lookingFor.setAdapter(lookingFor_adapter);


        sp_gender_filter.setAdapter(gender_adapter);
        sp_distance_filter.setAdapter(distance_adapter);
        sp_age_min_filter.setAdapter(age_adapter);
        sp_age_max_filter.setAdapter(age_adapter);
        sp_height_min_filter.setAdapter(height_adapter);
        sp_height_max_filter.setAdapter(height_adapter);


        // Positions default to 0, the first entry of each array, when nothing has been saved yet.
        // Positions rather than values are stored so that selections can be restored directly.
        int pref_gender_position = searchPrefs.getInt(getString(R.string.searc_pref_gender_position), 0);
        int pref_distance_position = searchPrefs.getInt(getString(R.string.searc_pref_distance_position), 0);
        int pref_age_min_position = searchPrefs.getInt(getString(R.string.searc_pref_ageMin_position), 0);
        int pref_age_max_position = searchPrefs.getInt(getString(R.string.searc_pref_ageMax_position), 0);
        int pref_height_min_position = searchPrefs.getInt(getString(R.string.searc_pref_heightMin_position), 0);
        int pref_height_max_position = searchPrefs.getInt(getString(R.string.searc_pref_heightMax_position), 0);

        sp_setting_gender.setSelection(pref_gender_position);
        sp_setting_distance.setSelection(pref_distance_position);
        sp_setting_age_min.setSelection(pref_age_min_position);
        sp_setting_age_max.setSelection(pref_age_max_position);
        sp_setting_height_min.setSelection(pref_height_min_position);
        sp_setting_height_max.setSelection(pref_height_max_position);

        // Same restore for the VIP filter spinners, read from their own keys in vipPrefs.
        int vip_pref_gender_position = vipPrefs.getInt(getString(R.string.vip_pref_gender_position), 0);
        int vip_pref_distance_position = vipPrefs.getInt(getString(R.string.vip_pref_distance_position), 0);
        int vip_pref_age_min_position = vipPrefs.getInt(getString(R.string.vip_pref_ageMin_position), 0);
        int vip_pref_age_max_position = vipPrefs.getInt(getString(R.string.vip_pref_ageMax_position), 0);
        int vip_pref_height_min_position = vipPrefs.getInt(getString(R.string.vip_pref_heightMin_position), 0);
        int vip_pref_height_max_position = vipPrefs.getInt(getString(R.string.vip_pref_heightMax_position), 0);

        sp_gender_filter.setSelection(vip_pref_gender_position);
        sp_distance_filter.setSelection(vip_pref_distance_position);
        sp_age_min_filter.setSelection(vip_pref_age_min_position);
        sp_age_max_filter.setSelection(vip_pref_age_max_position);
        sp_height_min_filter.setSelection(vip_pref_height_min_position);
        sp_height_max_filter.setSelection(vip_pref_height_max_position);


        // Keeps the search age range ordered by position: if the min spinner moves past the max,
        // the max jumps to the same index. Example: min picked at index 7 while max sits at index
        // 4 sets max to 7.
        AdapterView.OnItemSelectedListener age_min_select = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(sp_setting_age_min.getSelectedItemPosition() > sp_setting_age_max.getSelectedItemPosition()){
                    sp_setting_age_max.setSelection(sp_setting_age_min.getSelectedItemPosition());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // Same rule for the search height spinners, comparing positions in the shared height list.
        AdapterView.OnItemSelectedListener height_min_select = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(sp_setting_height_min.getSelectedItemPosition() > sp_setting_height_max.getSelectedItemPosition()){
                    sp_setting_height_max.setSelection(sp_setting_height_min.getSelectedItemPosition());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // Same age rule for the VIP filter spinners, independent of the search spinners.
        AdapterView.OnItemSelectedListener vip_age_min_select = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(sp_age_min_filter.getSelectedItemPosition() > sp_age_max_filter.getSelectedItemPosition()){
                    sp_age_max_filter.setSelection(sp_age_min_filter.getSelectedItemPosition());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // Same height rule for the VIP filter spinners.
        AdapterView.OnItemSelectedListener vip_height_min_select = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(sp_height_min_filter.getSelectedItemPosition() > sp_height_max_filter.getSelectedItemPosition()){
                    sp_height_max_filter.setSelection(sp_height_min_filter.getSelectedItemPosition());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // Only the min spinners get a listener; the correction runs whenever a min selection
        // changes.
        sp_setting_age_min.setOnItemSelectedListener(age_min_select);
        sp_setting_height_min.setOnItemSelectedListener(height_min_select);
        sp_age_min_filter.setOnItemSelectedListener(vip_age_min_select);
        sp_height_min_filter.setOnItemSelectedListener(vip_height_min_select);







        // Writes the anonymity flag to vipPrefs as soon as it is toggled, with no save button. The
        // toast and log show the toggle's current on or off text.
        anonymous_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    vipEditor = vipPrefs.edit();
                    vipEditor.putBoolean(getString(R.string.vip_anonymous), true);
                    vipEditor.apply();
                    Toast.makeText(AppSettings.this, anonymous_toggle.getText().toString(), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, anonymous_toggle.getText().toString());
                }else{
                    vipEditor = vipPrefs.edit();
                    vipEditor.putBoolean(getString(R.string.vip_anonymous), false);
                    vipEditor.apply();
                    Toast.makeText(AppSettings.this, anonymous_toggle.getText().toString(), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, anonymous_toggle.getText().toString());

                }
            }
        });

        // Writes the filter-on flag to vipPrefs at once and updates the label next to the switch.
        // The flag reaches Firebase only when SaveFilterSettings reads it back from vipPrefs.
        filter_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()){
                    vipEditor = vipPrefs.edit();
                    vipEditor.putBoolean(getString(R.string.vip_filter_on), true);
                    vipEditor.apply();
                    tv_filter_switch.setText(getString(R.string.filter_on));

                }else{
                    vipEditor = vipPrefs.edit();
                    vipEditor.putBoolean(getString(R.string.vip_filter_on), false);
                    vipEditor.apply();
                    tv_filter_switch.setText(getString(R.string.filter_off));
                }
            }
        });




        // These run after the listeners are attached. When the stored value changes the checked
        // state, the listener runs and, for the switch, updates the label. When the stored value
        // equals the current state, no callback fires.
        anonymous_toggle.setChecked(vipPrefs.getBoolean(getString(R.string.vip_anonymous), false));
        filter_switch.setChecked(vipPrefs.getBoolean(getString(R.string.vip_filter_on), false));



        // onStart also calls setOnline, so on first launch status is written twice.
        setOnline();

    }



    /*===========================**
    *
    *        NAVVIEW ON CLICK
    *
    *===========================*/


    public void toProfile(View v){
        // Each navigation method starts its target and finishes this activity. Unlike
        // onBackPressed, none of them saves the search spinners first.
        startActivity(new Intent(this, UserScreen.class));
        finish();
    }

    public void toSearch(View v){
        startActivity(new Intent(this, SearchView.class));
        finish();
    }

    public void toMessages(View v){
        startActivity(new Intent(this, Messages.class));
        finish();
    }

    public void toPhotos(View v){
        startActivity(new Intent(this, Photos.class));
        finish();
    }

    public void toChat(View view){
        startActivity(new Intent(this, Chat.class));
        finish();
    }



    /**
     * Shows only a toast; no screen is opened.
     */
    public void toHelp(View v){
        Toast.makeText(this, "Unavailable on beta testing version", Toast.LENGTH_LONG).show();
    }









    /*===============================**
    *
    *          SHOW AND HIDE SETTINGS
    *
    *===============================*/

    public void showSearchSettings(View view){

        // Toggles the search panel with a 1000 ms slide. The other two panels are hidden with a
        // quick 100 ms slide so that only this one stays open.
        if (cl_search_settings.getVisibility() == View.VISIBLE){
            disappearAnimation(cl_search_settings, 1000,false);
        }else {
            appearAnimation(cl_search_settings, 1000,true);
        }

        if (cl_vip_settings.getVisibility() == View.VISIBLE){
            disappearAnimation(cl_vip_settings, 100,false);
        }
        if (cl_basic_settings.getVisibility() == View.VISIBLE){
            disappearAnimation(cl_basic_settings, 100,false);
        }
    }


    public void hideSearchSettings(View view){

        // Saves all six search criteria in one batch, then slides the panel out. This is the same
        // write that onBackPressed performs.
        editor = searchPrefs.edit();

        // Values come from the raw arrays, not the adapter labels. So the height is saved as the
        // centimetre integer, for example 170 and not "5'6.92'' or 170 cm". The distance, age and
        // height entries must parse as ints, or parseInt throws NumberFormatException.
        String gen =  gender_array[sp_setting_gender.getSelectedItemPosition()];
        int dist = Integer.parseInt(distance_array[sp_setting_distance.getSelectedItemPosition()]);
        int ageMin = Integer.parseInt(age_array[sp_setting_age_min.getSelectedItemPosition()]);
        int ageMax = Integer.parseInt(age_array[sp_setting_age_max.getSelectedItemPosition()]);
        int heightMin = Integer.parseInt(height_array[sp_setting_height_min.getSelectedItemPosition()]);
        int heightMax = Integer.parseInt(height_array[sp_setting_height_max.getSelectedItemPosition()]);

        // Each criterion is stored twice: the value under one key and the spinner position under a
        // "_position" key, which onCreate reads to restore the spinner.
        editor.putString(getString(R.string.searc_pref_gender), gen);
        editor.putInt(getString(R.string.searc_pref_gender_position), sp_setting_gender.getSelectedItemPosition());

        editor.putInt(getString(R.string.searc_pref_distance), dist);
        editor.putInt(getString(R.string.searc_pref_distance_position), sp_setting_distance.getSelectedItemPosition());

        editor.putInt(getString(R.string.searc_pref_ageMin), ageMin);
        editor.putInt(getString(R.string.searc_pref_ageMin_position), sp_setting_age_min.getSelectedItemPosition());

        editor.putInt(getString(R.string.searc_pref_ageMax), ageMax);
        editor.putInt(getString(R.string.searc_pref_ageMax_position), sp_setting_age_max.getSelectedItemPosition());

        editor.putInt(getString(R.string.searc_pref_heightMin), heightMin);
        editor.putInt(getString(R.string.searc_pref_heightMin_position), sp_setting_height_min.getSelectedItemPosition());

        editor.putInt(getString(R.string.searc_pref_heightMax), heightMax);
        editor.putInt(getString(R.string.searc_pref_heightMax_position), sp_setting_height_max.getSelectedItemPosition());

        editor.apply();

        disappearAnimation(cl_search_settings, 1000,false);

    }


        /*==========================**
        *
        *      SAVE SEARCH SETTINGS
        *
        *======================== */
    public void setGender(View view) {
        // Per-field save: writes just the gender value and its position, leaving the other search
        // keys untouched.
        editor = searchPrefs.edit();

        String gen =  gender_array[sp_setting_gender.getSelectedItemPosition()];

        editor.putString(getString(R.string.searc_pref_gender), gen);
        editor.putInt(getString(R.string.searc_pref_gender_position), sp_setting_gender.getSelectedItemPosition());

        editor.apply();
    }

    public void setDistance(View view) {
        editor = searchPrefs.edit();
        // Saves only the distance, parsed as an int from the raw distance array.
        int dist = Integer.parseInt(distance_array[sp_setting_distance.getSelectedItemPosition()]);

        editor.putInt(getString(R.string.searc_pref_distance), dist);
        editor.putInt(getString(R.string.searc_pref_distance_position), sp_setting_distance.getSelectedItemPosition());

        editor.apply();
    }


    public void setAgeMin(View view) {
        editor = searchPrefs.edit();

        // Saves only the minimum age. The min-select listener may already have moved the max
        // spinner, but the max is not saved here.
        int ageMin = Integer.parseInt(age_array[sp_setting_age_min.getSelectedItemPosition()]);

        editor.putInt(getString(R.string.searc_pref_ageMin), ageMin);
        editor.putInt(getString(R.string.searc_pref_ageMin_position), sp_setting_age_min.getSelectedItemPosition());

        editor.apply();


    }

    public void setAgeMax(View view){
        editor = searchPrefs.edit();

        // Saves only the maximum age value and its position.
        int ageMax = Integer.parseInt(age_array[sp_setting_age_max.getSelectedItemPosition()]);

        editor.putInt(getString(R.string.searc_pref_ageMax), ageMax);
        editor.putInt(getString(R.string.searc_pref_ageMax_position), sp_setting_age_max.getSelectedItemPosition());

        editor.apply();
    }

    public void setHeightMin(View view) {
        editor = searchPrefs.edit();
        // Saves the minimum height in centimetres from the raw array, not from the combined label.
        int heightMin = Integer.parseInt(height_array[sp_setting_height_min.getSelectedItemPosition()]);
        editor.putInt(getString(R.string.searc_pref_heightMin), heightMin);
        editor.putInt(getString(R.string.searc_pref_heightMin_position), sp_setting_height_min.getSelectedItemPosition());

        editor.apply();
    }

    public void setHeightMax(View view) {
        editor = searchPrefs.edit();
        // Saves the maximum height in centimetres along with its spinner position.
        int heightMax = Integer.parseInt(height_array[sp_setting_height_max.getSelectedItemPosition()]);
        editor.putInt(getString(R.string.searc_pref_heightMax), heightMax);
        editor.putInt(getString(R.string.searc_pref_heightMax_position), sp_setting_height_max.getSelectedItemPosition());

        editor.apply();
    }


    /*================================**
    *
    *       INITIATE VIEWS
    *
    *==============================*/

    public void initializeViews(){

        // Panels are looked up as plain Views because they are only toggled and animated, never
        // cast.
        cl_search_settings = findViewById(R.id.cl_search_settings);
        cl_vip_settings = findViewById(R.id.cl_vip_settings);
        cl_basic_settings = findViewById(R.id.cl_basic_settings);

        btn_search_settings = (Button) findViewById(R.id.btn_search_settings);
        btn_vip_settings = (Button) findViewById(R.id.btn_vip_settings);
        btn_setting_search_finished = (Button) findViewById(R.id.btn_setting_search_finished);
        btn_profile_settings = findViewById(R.id.btn_profile_settings);
        tv_setting_gender = (TextView) findViewById(R.id.tv_setting_gender);
        tv_setting_distance = (TextView) findViewById(R.id.tv_setting_distance);
        tv_setting_age_min = (TextView) findViewById(R.id.tv_setting_age_min);
        tv_setting_age_max = (TextView) findViewById(R.id.tv_setting_age_max);
        tv_setting_height_min = (TextView) findViewById(R.id.tv_setting_height_min);
        tv_setting_height_max = (TextView) findViewById(R.id.tv_setting_height_max);
        tv_text_description = (TextView) findViewById(R.id.tv_text_description);
        tv_location_found = (TextView) findViewById(R.id.tv_location_found);
        tv_change_nickname = (TextView) findViewById(R.id.tv_change_nickname);
        tv_change_chatname = (TextView) findViewById(R.id.tv_change_chatname);
        tv_filter_switch = (TextView) findViewById(R.id.tv_filter_switch);


        et_nickname_change = (EditText) findViewById(R.id.et_nickname_change);
        et_chatname_change = (EditText) findViewById(R.id.et_chatname_change);

        sp_setting_gender = (Spinner) findViewById(R.id.sp_setting_gender);
        sp_setting_distance = (Spinner) findViewById(R.id.sp_setting_distance);
        sp_setting_age_min = (Spinner) findViewById(R.id.sp_setting_age_min);
        sp_setting_age_max = (Spinner) findViewById(R.id.sp_setting_age_max);
        sp_setting_height_min = (Spinner) findViewById(R.id.sp_setting_height_min);
        sp_setting_height_max = (Spinner) findViewById(R.id.sp_setting_height_max);
        spinner_lookingFor = (Spinner) findViewById(R.id.spinner_lookingFor);
        sp_gender_filter = (Spinner) findViewById(R.id.sp_gender_filter);
        sp_distance_filter = (Spinner) findViewById(R.id.sp_distance_filter);
        sp_age_min_filter = (Spinner) findViewById(R.id.sp_age_min_filter);
        sp_age_max_filter = (Spinner) findViewById(R.id.sp_age_max_filter);
        sp_height_min_filter = (Spinner) findViewById(R.id.sp_height_min_filter);
        sp_height_max_filter = (Spinner) findViewById(R.id.sp_height_max_filter);





        btn_setting_gender_apply = (ImageButton) findViewById(R.id.btn_setting_gender_apply);
        btn_setting_distance_apply = (ImageButton) findViewById(R.id.btn_setting_distance_apply);
        btn_setting_age_min_apply = (ImageButton) findViewById(R.id.btn_setting_age_min_apply);
        btn_setting_age_max_apply = (ImageButton) findViewById(R.id.btn_setting_age_max_apply);
        btn_setting_height_min_apply = (ImageButton) findViewById(R.id.btn_setting_height_min_apply);
        btn_setting_height_max_apply = (ImageButton) findViewById(R.id.btn_setting_height_max_apply);
        // Views without a cast rely on findViewById's generic return type and are inferred from
        // the field's declared type.
        cImg_getLoacation = findViewById(R.id.cImg_getLoacation);
        btn_save_location =  findViewById(R.id.btn_save_location);
        btn_save_description =  findViewById(R.id.btn_save_description);
        btn_save_lookingFor =  findViewById(R.id.btn_save_lookingFor);
        ibtn_save_nickname =  findViewById(R.id.ibtn_save_nickname);

        location_progress_bar =  findViewById(R.id.location_progress_bar);

        anonymous_toggle = (ToggleButton) findViewById(R.id.anonymous_toggle);
        filter_switch = (Switch) findViewById(R.id.filter_switch);
    }

    /*================================**
    *
    *        CONVERT CENTIMETERS
    *
    *=================================*/

    public String[] CmToFtconversion(String[] cm){
        // Builds one feet-and-inches label per centimetre string. Trace for "170": 170 / 2.54 =
        // 66.929 inches, divided by 12 is 5.577, and the floor is 5 feet. The remainder is 66.929
        // - 60 = 6.929, which keeps its first four characters, "6.92". The result is "5'6.92''".
        List<String> inch = new ArrayList<String>();
        int length = cm.length;
        String [] convertedHeight = new String[length];

        for(int i= 0; i< length; i++){
//           1 inch is equal to 2.54 cm
            double feet =  Math.floor((Double.parseDouble(cm[i])/2.54)/12);

            // The absolute value is moved one ulp toward 3 by Math.nextAfter before it is turned
            // into a string.
            String inches = String.valueOf(Math.nextAfter(Math.abs((Double.parseDouble(cm[i])/2.54 - (feet * 12))),3));

            // substring(0, 4) keeps the first four characters of the inches string, for example
            // "6.92" or "10.5".
            inch.add(i, String.valueOf((int)feet) + "'" + inches.substring(0, 4) + "''");
            // The array is rebuilt from the list on every pass, so after the last pass it holds
            // all entries. For an empty input, the zero-length array made above is returned.
            convertedHeight = inch.toArray(new String[0]);

            Log.i(TAG, convertedHeight[i]);

        }
        return convertedHeight;
    }

    /*================================**
    *
    *         CONVERT CENTIMETERS
    *
    *================================*/

    public String[] metricsToAdapter(String[] metrics){
        // Appends " cm" to each value, so "170" becomes "170 cm". The array is rebuilt each pass
        // in the same way as in CmToFtconversion.
        List<String> strings = new ArrayList<String>();
        int length = metrics.length;
        String[] convert = new String[length];

        for (int i=0; i<length; i++){
            strings.add(i, metrics[i] + " cm");
            convert = strings.toArray(new String[0]);

        }
        return convert;
    }

    public String[] ShowMetricsAndImperial(String[] fe, String[] centi){
        // The loop length comes from fe, so centi must have at least as many entries. Here both
        // are derived from height_array and are equally long.
        int length = fe.length;
        String[] combined = new String[length];

        for (int i = 0; i < length; i++){
            combined[i] = fe[i] + " or " + centi[i];

            Log.e(TAG, combined[i]);
        }



        return combined;
    }

    /*======================================**
    *
    *       ON BACK PRESSED SAVED SETTINGS
    *
    *=======================================*/


    @Override
    public void onBackPressed() {
        // After the default back handling, all six search criteria are saved in the same way as in
        // hideSearchSettings, then LandingScreen is opened and this activity is finished.
        super.onBackPressed();

        editor = searchPrefs.edit();

        String gen =  gender_array[sp_setting_gender.getSelectedItemPosition()];
        int dist = Integer.parseInt(distance_array[sp_setting_distance.getSelectedItemPosition()]);
        int ageMin = Integer.parseInt(age_array[sp_setting_age_min.getSelectedItemPosition()]);
        int ageMax = Integer.parseInt(age_array[sp_setting_age_max.getSelectedItemPosition()]);
        int heightMin = Integer.parseInt(height_array[sp_setting_height_min.getSelectedItemPosition()]);
        int heightMax = Integer.parseInt(height_array[sp_setting_height_max.getSelectedItemPosition()]);

        editor.putString(getString(R.string.searc_pref_gender), gen);
        editor.putInt(getString(R.string.searc_pref_gender_position), sp_setting_gender.getSelectedItemPosition());

        editor.putInt(getString(R.string.searc_pref_distance), dist);
        editor.putInt(getString(R.string.searc_pref_distance_position), sp_setting_distance.getSelectedItemPosition());

        editor.putInt(getString(R.string.searc_pref_ageMin), ageMin);
        editor.putInt(getString(R.string.searc_pref_ageMin_position), sp_setting_age_min.getSelectedItemPosition());

        editor.putInt(getString(R.string.searc_pref_ageMax), ageMax);
        editor.putInt(getString(R.string.searc_pref_ageMax_position), sp_setting_age_max.getSelectedItemPosition());

        editor.putInt(getString(R.string.searc_pref_heightMin), heightMin);
        editor.putInt(getString(R.string.searc_pref_heightMin_position), sp_setting_height_min.getSelectedItemPosition());

        editor.putInt(getString(R.string.searc_pref_heightMax), heightMax);
        editor.putInt(getString(R.string.searc_pref_heightMax_position), sp_setting_height_max.getSelectedItemPosition());

        editor.apply();
        startActivity(new Intent(this, LandingScreen.class));
        finish();


    }

    /*====================================**
    *
    *            SHOW VIP SETTINGS
    *
    *===================================*/

    public void ShowVipSettings(View view){

        // Hides the other two panels first, then toggles the VIP panel only if the cached profile
        // marks the user as VIP. Otherwise it opens BuyVip. Once BuyVip covers this screen, onStop
        // finishes this activity.
        if (cl_search_settings.getVisibility() == View.VISIBLE){
            disappearAnimation(cl_search_settings, 100,false);
        }
        if (cl_basic_settings.getVisibility() == View.VISIBLE){
            disappearAnimation(cl_basic_settings, 100,false);
        }


        if (profilePrefs.getBoolean(getString(R.string.pref_vip), false)){

            if (cl_vip_settings.getVisibility() == View.VISIBLE){
                disappearAnimation(cl_vip_settings, 1000,false);
            }else {
                appearAnimation(cl_vip_settings, 1000,true);
            }
        }else {

            startActivity(new Intent(this, BuyVip.class));
        }

    }


    /**
     * Toggles the basic profile panel with a 1000 ms slide and quickly hides the other two panels.
     */
    public void ShowProfileSettings(View view){

        if (cl_basic_settings.getVisibility() == View.VISIBLE){
            disappearAnimation(cl_basic_settings, 1000,false);
        }else {
            appearAnimation(cl_basic_settings, 1000,true);
        }

        if (cl_search_settings.getVisibility() == View.VISIBLE){
            disappearAnimation(cl_search_settings, 100,false);
        }

            if (cl_vip_settings.getVisibility() == View.VISIBLE){
                disappearAnimation(cl_vip_settings, 100,false);
            }
    }


    /*==========================**
    *
    *            LOCATION
    *
    *==========================*/


    @RequiresApi(api = Build.VERSION_CODES.M)
    public void getLocation(View view){


        // Asks for permissions only when both fine and coarse location are missing. Either one is
        // enough to go on. INTERNET is included in the same request, and the reply arrives in
        // onRequestPermissionsResult with code 10.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.INTERNET
            }, 10);
            Log.i(TAG, "status changed");

        }else {
            // Swaps the location icon for the spinner. Both stay this way until a fix with an
            // address arrives, because the listener hides the progress bar only on success.
            cImg_getLoacation.setVisibility(View.INVISIBLE);
            location_progress_bar.setVisibility(View.VISIBLE);

            // Each fix is reverse-geocoded and the result is written to profilePrefs and shown.
            // Nothing goes to the database here; saveLocation pushes the stored country, state and
            // town later, once btn_save_location is shown. A listener from an earlier tap stops
            // first, so only this one gets updates; onDestroy stops it when the screen goes.
            if (locationListener != null) locationManager.removeUpdates(locationListener);
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Coordinates are kept as strings because they are stored with putString.
                    String latitude = String.valueOf(location.getLatitude());
                    String longitude = String.valueOf(location.getLongitude());

                    Log.i("Location: ", latitude + " " + longitude);

                    Geocoder geocoder = new Geocoder(AppSettings.this, Locale.ENGLISH);
                    try {

                        // Asks the geocoder for at most one address and uses the first one. Names
                        // come back in English whatever the device locale is. With no address for
                        // this fix, the next fix is tried.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses == null || addresses.isEmpty()) return;
                        Address address = addresses.get(0);

                        String requestedCountry = address.getCountryName();
                        // The state comes from the sub-admin area, not the admin area. It can be
                        // null when the geocoder has none.
                        String requestedState = address.getSubAdminArea();
                        String requestedTown = null;

                        // fall back to the sub-admin area when no locality is known
                        if (address.getLocality() == null){
                            requestedTown = requestedState;
                        }else {
                            requestedTown = address.getLocality();
                        }

                        // Shows the found address and reveals the button that calls saveLocation.
                        tv_location_found.setVisibility(View.VISIBLE);
                        btn_save_location.setVisibility(View.VISIBLE);
                        location_progress_bar.setVisibility(View.INVISIBLE);

                        // Caches the place names and the coordinates locally. A null name passed
                        // to putString removes that key, so a later getString with a "" default
                        // returns "".
                        editor=profilePrefs.edit();
                        editor.putString(getString(R.string.pref_country), requestedCountry);
                        editor.putString(getString(R.string.pref_state), requestedState);
                        editor.putString(getString(R.string.pref_town), requestedTown);
                        editor.putString(getString(R.string.pref_latitude), latitude);
                        editor.putString(getString(R.string.pref_longitude), longitude);
                        editor.apply();


                        // The label reads "town,\nstate,\ncountry". A null part shows as the text
                        // "null" through string concatenation.
                        String user_location = requestedTown + ",\n" + requestedState + ",\n" + requestedCountry;
                        tv_location_found.setText(user_location);

                    } catch (IOException e) {

                        // A geocoder IOException only prints the stack trace. The progress bar
                        // stays up and the listener goes on waiting for the next fix.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.i(TAG, "status changed" + provider);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.i(TAG, "Provider: " + provider);

                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.i(TAG, "disabled" + provider);

                }
            };

            int count = locationManager.getAllProviders().toArray().length;

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setCostAllowed(true);

            String bestProvider = locationManager.getBestProvider(criteria, true);


                // Updates come from the network provider with a 1000 ms minimum interval and no
                // minimum distance. Each delivered fix is geocoded again and overwrites the cached
                // location until the listener is removed.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);

            Log.i(TAG, "Best provider: " + bestProvider);

        }
    }

    /*===========================================**
    *
    *           CHANGE NICKNAME OR CHATNICK
    *
    *===========================================*/

    public void saveNickname(View view){

        int newLimit = DEFAULT_NICKNAME_LENGTH_LIMIT;
        InputFilter[] inputFilterArray = new InputFilter[1];
        InputFilter lengFilter = new InputFilter.LengthFilter(newLimit);

        inputFilterArray[0] = lengFilter;
        // The length filter is set on the field each time save is tapped.
        et_nickname_change.setFilters(inputFilterArray);


        // Text whose trimmed length is under six is rejected with the too-short message. The saved
        // text is the untrimmed string, so "  abcdef  " passes as six characters and is stored
        // with its spaces.
        if (et_nickname_change.getText().toString().trim().length() < 6){
            tv_change_nickname.setText(getString(R.string.nickname_too_short));
            tv_change_nickname.setTextColor(Color.RED);
        }else if (et_nickname_change.getText().toString().trim().length() == 0){
            tv_change_nickname.setText(getString(R.string.nickname_is_blank));
            tv_change_nickname.setTextColor(Color.RED);
        }else {

            String user_nickname = et_nickname_change.getText().toString();

            // Caches the nickname locally, then writes the same value to the user-profile and
            // search nodes.
            editor = profilePrefs.edit();
            editor.putString(getString(R.string.pref_nickname), user_nickname);
            editor.apply();


            userReference.child(current_user.getUid()).child("nickname").setValue(user_nickname);
            searchReference.child(current_user.getUid()).child("nickname").setValue(user_nickname);

        }
    }

    public void saveChatname(View view){

        int newLimit = DEFAULT_NICKNAME_LENGTH_LIMIT;
        InputFilter[] inputFilterArray = new InputFilter[1];
        InputFilter lengFilter = new InputFilter.LengthFilter(newLimit);

        inputFilterArray[0] = lengFilter;
        et_chatname_change.setFilters(inputFilterArray);


        // Same length rule as saveNickname, reporting in the chat-name label.
        if (et_chatname_change.getText().toString().trim().length() < 6){
            tv_change_chatname.setText(getString(R.string.nickname_too_short));
            tv_change_chatname.setTextColor(Color.RED);
        }else if (et_chatname_change.getText().toString().trim().length() == 0){
            tv_change_chatname.setText(getString(R.string.nickname_is_blank));
            tv_change_chatname.setTextColor(Color.RED);
        }else {

            String user_chatname = et_chatname_change.getText().toString();

            // The chat name has its own preference key and its own "chat_nickname" child in both
            // nodes.
            editor = profilePrefs.edit();
            editor.putString(getString(R.string.pref_chat_nickname), user_chatname);
            editor.apply();

            userReference.child(current_user.getUid()).child("chat_nickname").setValue(user_chatname);
            searchReference.child(current_user.getUid()).child("chat_nickname").setValue(user_chatname);
        }
    }

    /*===========================================**
    *
    *             CHANGE DESCRIPTION
    *
    *==========================================*/

    public void changeDesription(View view){
        // Opens a dialog to edit the description, limited to 150 characters. Done updates the
        // on-screen text and profilePrefs only, then reveals the button that calls saveDescription
        // to push it to Firebase.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.change_description);
        final EditText et_decriptionText = (EditText) dialog.findViewById(R.id.et_decription_text);
        Button btn_description_done = (Button) dialog.findViewById(R.id.btn_description_done);

        int newLimit = DEFAULT_DESCRIPTION_LENGTH_LIMIT;
        InputFilter[] inputFilterArray = new InputFilter[1];
        InputFilter lengFilter = new InputFilter.LengthFilter(newLimit);

        inputFilterArray[0] = lengFilter;
        et_decriptionText.setFilters(inputFilterArray);

        btn_description_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tv_text_description.setText(et_decriptionText.getText().toString());
                editor = profilePrefs.edit();
                editor.putString(getString(R.string.pref_about), et_decriptionText.getText().toString());
                editor.apply();

                dialog.dismiss();
                btn_save_description.setVisibility(View.VISIBLE);
            }
        });
        dialog.show();
    }


    /**
     * Pushes the location cached by getLocation. A key that was never stored, or was removed by a
     * null value, is written as "". The latitude and longitude stay local and are not sent.
     */
    public void saveLocation(View view){
//        country, state, town
        String setCountry = profilePrefs.getString(getString(R.string.pref_country), "");
        String setState = profilePrefs.getString(getString(R.string.pref_state), "");
        String setTown = profilePrefs.getString(getString(R.string.pref_town), "");
        userReference.child(current_user.getUid()).child("country").setValue(setCountry);
        userReference.child(current_user.getUid()).child("state").setValue(setState);
        userReference.child(current_user.getUid()).child("town").setValue(setTown);
        searchReference.child(current_user.getUid()).child("country").setValue(setCountry);
        searchReference.child(current_user.getUid()).child("state").setValue(setState);
        searchReference.child(current_user.getUid()).child("town").setValue(setTown);

        Toast.makeText(this, getString(R.string.location_saved), Toast.LENGTH_LONG).show();

    }

    public void saveDescription(View view){
        // Sends the cached description to both nodes; it is "" if the dialog was never confirmed.
        String about = profilePrefs.getString(getString(R.string.pref_about), "");

        userReference.child(current_user.getUid()).child("about").setValue(about);
        searchReference.child(current_user.getUid()).child("about").setValue(about);
        Toast.makeText(this, getString(R.string.description_saved), Toast.LENGTH_LONG).show();

    }

    public void saveLookingFor(View view){
        // The value comes from the raw looking_for_array at the spinner's position, so it matches
        // the adapter order.
        String lookingFor = looking_for_array[spinner_lookingFor.getSelectedItemPosition()];
        editor = profilePrefs.edit();
        editor.putString(getString(R.string.pref_looking_for), lookingFor);
        editor.apply();

        userReference.child(current_user.getUid()).child("looking_for").setValue(lookingFor);
        searchReference.child(current_user.getUid()).child("looking_for").setValue(lookingFor);
        Toast.makeText(this, "Choice was saved", Toast.LENGTH_LONG).show();
    }

    /*=======================================**
    *
    *        SAVE BASIC PROFILE SETTINGS
    *
    *========================================*/

    public void saveBasicProfileData(View view){

        // Pushes the cached location, the description and the current looking-for choice in one
        // go. It caches looking-for first, then writes every field to both nodes and closes the
        // panel.
        String current_country = profilePrefs.getString(getString(R.string.pref_country), "");
        String current_state = profilePrefs.getString(getString(R.string.pref_state), "");
        String current_town = profilePrefs.getString(getString(R.string.pref_town), "");
        String description = profilePrefs.getString(getString(R.string.pref_about), "");
        String looking_for = looking_for_array[spinner_lookingFor.getSelectedItemPosition()];
        editor = profilePrefs.edit();
        editor.putString(getString(R.string.pref_looking_for), looking_for);
        editor.apply();


        userReference.child(current_user.getUid()).child("country").setValue(current_country);
        userReference.child(current_user.getUid()).child("state").setValue(current_state);
        userReference.child(current_user.getUid()).child("town").setValue(current_town);
        searchReference.child(current_user.getUid()).child("country").setValue(current_country);
        searchReference.child(current_user.getUid()).child("state").setValue(current_state);
        searchReference.child(current_user.getUid()).child("town").setValue(current_town);
        userReference.child(current_user.getUid()).child("about").setValue(description);
        searchReference.child(current_user.getUid()).child("about").setValue(description);
        userReference.child(current_user.getUid()).child("looking_for").setValue(looking_for);
        searchReference.child(current_user.getUid()).child("looking_for").setValue(looking_for);

        disappearAnimation(cl_basic_settings, 1000, false);

    }


    /*===========================================**
    *
    *            SAVE VIP FILTER SETTINGS
    *
    *==========================================*/
    public void SaveFilterSettings(View view){

        // Saves the VIP filter in the same value-and-position pairs as the search settings, under
        // the VIP keys.
        editor = vipPrefs.edit();
        String gen =  gender_array[sp_gender_filter.getSelectedItemPosition()];
        int dist = Integer.parseInt(distance_array[sp_distance_filter.getSelectedItemPosition()]);
        int ageMin = Integer.parseInt(age_array[sp_age_min_filter.getSelectedItemPosition()]);
        int ageMax = Integer.parseInt(age_array[sp_age_max_filter.getSelectedItemPosition()]);
        int heightMin = Integer.parseInt(height_array[sp_height_min_filter.getSelectedItemPosition()]);
        int heightMax = Integer.parseInt(height_array[sp_height_max_filter.getSelectedItemPosition()]);
        // The on/off flag is read from what the filter switch last wrote to vipPrefs; the
        // anonymity flag is not part of this filter object.
        boolean vip_filter_on = vipPrefs.getBoolean(getString(R.string.vip_filter_on), false);

        editor.putString(getString(R.string.vip_gender), gen);
        editor.putInt(getString(R.string.vip_pref_gender_position), sp_gender_filter.getSelectedItemPosition());

        editor.putInt(getString(R.string.vip_distance), dist);
        editor.putInt(getString(R.string.vip_pref_distance_position), sp_distance_filter.getSelectedItemPosition());

        editor.putInt(getString(R.string.vip_age_min), ageMin);
        editor.putInt(getString(R.string.vip_pref_ageMin_position), sp_age_min_filter.getSelectedItemPosition());

        editor.putInt(getString(R.string.vip_age_max), ageMax);
        editor.putInt(getString(R.string.vip_pref_ageMax_position), sp_age_max_filter.getSelectedItemPosition());

        editor.putInt(getString(R.string.vip_height_min), heightMin);
        editor.putInt(getString(R.string.vip_pref_heightMin_position), sp_height_min_filter.getSelectedItemPosition());

        editor.putInt(getString(R.string.vip_height_max), heightMax);
        editor.putInt(getString(R.string.vip_pref_heightMax_position), sp_height_max_filter.getSelectedItemPosition());


        editor.apply();

        // The filter is written as one object under the viewer-filter child of the user's entry in
        // the VIP preference node, replacing whatever was stored there.
        VipFilterPrefsHelper prefsHelper = new VipFilterPrefsHelper(gen, dist, ageMin,ageMax,heightMin,heightMax, vip_filter_on);

        vip_pref_reference.child(current_user.getUid()).child(getString(R.string.viewer_filter_node)).setValue(prefsHelper);

        disappearAnimation(cl_vip_settings, 1000, false);
    }

    /*====================================**
    *
    *           VIEW ANIMATION TOP
    *
    *====================================*/

    public void appearAnimation(View view, long duration, boolean fillAfter){
        // Slides in from one view-height above its place. If the view has not been laid out yet,
        // getHeight is 0 and the slide covers no distance.
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, -view.getHeight(), 0);
        anim.setDuration(duration);
        anim.setFillAfter(fillAfter);
        view.startAnimation(anim);
        // Visibility is set right after the animation starts. The panel shows at once and slides
        // down over the given duration.
        view.setVisibility(View.VISIBLE);
    }


    public void disappearAnimation(View view, long duration, boolean fillAfter){

        // Slides up by the view's own height. The panel becomes INVISIBLE at once, and with
        // fillAfter false no end position is held, so the slide is only visual.
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -view.getHeight());
        anim.setDuration(duration);
        anim.setFillAfter(fillAfter);
        view.startAnimation(anim);
        // INVISIBLE rather than GONE keeps the panel's layout space, so the surrounding views do
        // not move.
        view.setVisibility(View.INVISIBLE);
    }


    /*=====================================**
    *
    *           PRESENCE SYSTEM
    *
    *=====================================*/

    public void setOnline(){
        // Marks the user online in both nodes, so they show the same status.
        userReference.child(current_user.getUid()).child("status").setValue(true);
        searchReference.child(current_user.getUid()).child("status").setValue(true);

    }

    public void setOffline(){
        // Marks the user offline in both nodes; onDestroy is the only caller in this activity.
        userReference.child(current_user.getUid()).child("status").setValue(false);
        searchReference.child(current_user.getUid()).child("status").setValue(false);
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the first one right after onCreate already did the same.
        setOnline();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means that going to another screen or sending the app to the
        // background ends this activity. onDestroy then follows, which marks the user offline and
        // stops location updates.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setOffline();
        // locationListener is null if getLocation never ran or only asked for permission, so
        // removal is skipped in that case.
        if (locationListener != null) locationManager.removeUpdates(locationListener);
    }

}
