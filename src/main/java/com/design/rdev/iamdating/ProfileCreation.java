/*
 * Builds a new user's profile from the form and the device location. The View-taking handlers
 * getLocation and createProfile share country, state, town, latitude and longitude. Only the
 * location callback fills these fields, and createProfile reads them, so a geocoded fix must come
 * before creation. When neither location permission is held, getLocation asks for both with
 * request code 10 and stops; onRequestPermissionsResult calls it again once the grant arrives.
 * createProfile checks the input, works out the age from the date picker and writes one
 * Registration to two nodes before handing over.
 */
package com.design.rdev.iamdating;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Creates the profile of a new account: writes it to user_profiles and search, zeroes its
 * user_values, then sends the unverified profile on to Verification.
 */
public class ProfileCreation extends AppCompatActivity {

    EditText et_nickname, et_chat_nickname, et_about;
    Spinner sp_gender, sp_height, sp_looking_for;
    DatePicker dp_dob;
    TextView tv_location_found;

    FirebaseUser firebaseUser;
    DatabaseReference userReference, searchReference, userValuesReference;
    LocationManager locationManager;
    Geocoder geocoder;
    /**
     * Stay null until a fix is reverse-geocoded to at least one address; createProfile treats a
     * null latitude as "no location yet".
     */
    String country, state, town, latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_creation_layout);

        et_nickname = findViewById(R.id.et_nickname);
        et_chat_nickname = findViewById(R.id.et_chat_nickname);
        et_about = findViewById(R.id.et_about);
        sp_gender = findViewById(R.id.sp_gender);
        sp_height = findViewById(R.id.sp_height);
        sp_looking_for = findViewById(R.id.sp_looking_for);
        dp_dob = findViewById(R.id.dp_dob);
        tv_location_found = findViewById(R.id.tv_location_found);

        FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
        userReference = mDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        searchReference = mDatabase.getReference().child(getString(R.string.db_search_node));
        userValuesReference = mDatabase.getReference().child(getString(R.string.db_user_values_node));
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Locale.ENGLISH makes the geocoder return place names in English whatever the device
        // language, so the stored country, state and town do not depend on the user's locale.
        geocoder = new Geocoder(this, Locale.ENGLISH);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 10 matches the request in getLocation. Only the first result is checked, which is
        // ACCESS_COARSE_LOCATION because of the order of the requested array. null is passed
        // because getLocation ignores its View.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLocation(null);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // One network fix, reverse-geocoded as AppSettings does
    public void getLocation(View view) {
        // A request goes out only when both permissions are denied; holding either one is enough
        // for the network provider.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 10);
            // No fix is requested here; onRequestPermissionsResult starts it again after a grant.
            return;
        }
        // Asks the network provider for updates at most every 1000 ms with no minimum distance. No
        // looper is given, so the callbacks arrive on this (UI) thread and may update the
        // TextView.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Unregistering on the first fix makes this a one-shot request; without it updates
                // would keep arriving about every second.
                locationManager.removeUpdates(this);
                try {
                    // With maxResults 1 the loop runs at most once; an empty result leaves every
                    // field as it was.
                    for (Address address : geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1)) {
                        country = address.getCountryName();
                        state = address.getSubAdminArea();
                        // A missing locality falls back to the sub-admin area, so town is filled
                        // for addresses that have no locality.
                        town = address.getLocality() == null ? state : address.getLocality();
                        // The coordinates are set only inside the loop, so latitude becomes
                        // non-null only when an address was found.
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                        tv_location_found.setText(town + ",\n" + state + ",\n" + country);
                    }
                } catch (IOException e) {
                    // A geocoder failure is only logged; the fields keep their earlier values, so
                    // creation stays blocked if there was no earlier fix.
                    e.printStackTrace();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        });
    }

    public void createProfile(View view) {
        String nickname = et_nickname.getText().toString().trim();
        String chat_nickname = et_chat_nickname.getText().toString().trim();
        // Both nicknames are checked after trimming, so whitespace alone counts as empty; the
        // about text is optional.
        if (nickname.isEmpty() || chat_nickname.isEmpty() || latitude == null) {
            Toast.makeText(this, getString(R.string.profile_creation_incomplete), Toast.LENGTH_LONG).show();
            return;
        }

        // DatePicker months are zero-based (0 to 11), just like Calendar.MONTH, so the two can be
        // compared directly.
        int day = dp_dob.getDayOfMonth(), month = dp_dob.getMonth(), year = dp_dob.getYear();
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        // Takes one year off when this year's birthday is still ahead. For example, with picker
        // month 5, day 20 and today month 5, day 10, the months are equal and 10 < 20, so the age
        // drops by one.
        if (today.get(Calendar.MONTH) < month || (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        // Not zero-padded, and month + 1 turns the month back into a calendar month; day 5 with
        // month index 0 gives "5/1/" followed by the year.
        String dob = day + "/" + (month + 1) + "/" + year;
        String uid = firebaseUser.getUid();

        // The height spinner's entries must be plain integers or parseInt throws. The two date
        // strings use different patterns: a "dd/MM/yyyy" date and a "dd/MM/yyyy-HH:mm:ss"
        // timestamp.
        Registration profile = new Registration(
                sp_gender.getSelectedItem().toString(), String.valueOf(age),
                Integer.parseInt(sp_height.getSelectedItem().toString()), et_about.getText().toString(),
                country, state, town, "", false, false,
                new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date()), true, 0, FirebaseInstanceId.getInstance().getToken(), uid,
                sp_looking_for.getSelectedItem().toString(), chat_nickname, nickname, dob, "metric", "0",
                "0", "", "newbie", latitude, longitude,
                new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss", Locale.ENGLISH).format(new Date()));
        // The same object goes to user_profiles and search, so both nodes start identical. The
        // writes are queued by the Firebase client and not awaited before the screen moves on.
        userReference.child(uid).setValue(profile);
        searchReference.child(uid).setValue(profile);
        // Ten zeroed counters start the account's values.
        userValuesReference.child(uid).setValue(new UserValuesHelperObject(0, 0, 0, 0, 0, 0, 0, 0, 0, 0));

        // A new profile is not verified yet, so it goes on to Verification as PostLogin sends one
        startActivity(new Intent(this, Verification.class));
        // Finishing removes the form, so Back from Verification does not return to it.
        finish();
    }
}
