/*
 * Explains to the viewer why a profile, whose id arrives in the launching Intent, is hidden from
 * them. showReasons loads the profile owner's viewer filter from Firebase, then the owner's
 * registration. It compares the filter's distance, age range, height range and gender with the
 * viewer's own values kept in SharedPreferences, and writes an ok or no line for each.
 * calculateDistance separately asks the Google Distance Matrix API for the distance between the
 * viewer's stored coordinates and the owner's, saving the returned text in preferences under
 * "temporary"; showReasons takes its distance from the Intent's "temporary" extra. onCreate must
 * set up the views and database references before either lookup starts, since both callbacks use
 * them.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionActivity extends AppCompatActivity {

    private static final String TAG = ExceptionActivity.class.getSimpleName();
    FirebaseDatabase mDatabase;
    DatabaseReference mReference;
    DatabaseReference vip_pref_reference;
    DatabaseReference userRef;
    DatabaseReference searchRef;
    Context mContext;
    FirebaseAuth mAuth;
    FirebaseUser current_user;


    String heOrShe, units;
    SharedPreferences preferences;
    TextView tv_profile_exception_text;
    TextView tv_age_reason;
    TextView tv_gender_reason;
    TextView tv_height_reason;
    TextView tv_distance_reason;
    View view_exception;
    SharedPreferences.Editor editor;
    Calendar mCalendar;
    String latitude, longitude;
    /**
     * The query string is appended straight after this base, so requestUrl() must end where the
     * parameters begin.
     */
    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    /**
     * Sent as the key parameter of every Distance Matrix request.
     */
    String key = "YOUR_API_KEY";
    RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exception_activity_layout);

        mCalendar = Calendar.getInstance();
        mContext = this;
        requestQueue = Volley.newRequestQueue(mContext);
        // This private preferences file supplies the viewer's units, latitude, longitude, age,
        // height and gender, and receives the computed distance text.
        preferences = getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        initViews();

        Intent intent = getIntent();
        final String id = intent.getStringExtra(getString(R.string.pref_user_Id));
        intent.getStringExtra("temporary");
        mDatabase = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();
        mReference = mDatabase.getReference().child("messages");
        userRef = mDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        searchRef = mDatabase.getReference().child("search");
        vip_pref_reference = mDatabase.getReference().child(mContext.getString(R.string.vip_pref_reference));
        current_user = mAuth.getCurrentUser();

        // Both lookups start at once and run independently; neither waits for the other's result.
        calculateDistance(id);
        showReasons(id);



    }

    public void initViews(){
        tv_profile_exception_text = (TextView)findViewById(R.id.tv_profile_exception_text);
        view_exception = findViewById(R.id.view_exception);
        tv_gender_reason = (TextView)findViewById(R.id.tv_gender_reason);
        tv_age_reason = (TextView)findViewById(R.id.tv_age_reason);
        tv_distance_reason = (TextView)findViewById(R.id.tv_distance_reason);
        tv_height_reason = (TextView)findViewById(R.id.tv_height_reason);
    }

    /*Get Viewer location and online user's location and calculate distance of both*/
    public void calculateDistance(final String id){
        // A value listener removed at the end of its own first callback acts as a single read of
        // the whole profiles node.
        userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                units = preferences.getString(getString(R.string.pref_units), "");
                // The target's coordinates are joined as "lat,lng", the form the origins and
                // destinations parameters take; the viewer's come from preferences with an empty
                // default.
                String target_user_loc = dataSnapshot.child(id).getValue(Registration.class).getLatitude()+","+ dataSnapshot.child(id).getValue(Registration.class).getLongitude();
                latitude = preferences.getString(getString(R.string.pref_latitude), "");
                longitude = preferences.getString(getString(R.string.pref_longitude), "");
                String curr_user_loc = latitude+","+longitude;
                //Url endpoint for google maps matrix
                String full_api_request_url = request_URL+ "units="+units+"&origins=" + curr_user_loc+ "&destinations=" + target_user_loc + "&key=" + key;

                // With units "metric" the URL built above ends in units=metric&origins=<viewer
                // lat,lng>&destinations=<target lat,lng>&key=<key>; an empty units preference
                // sends units= with no value.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(full_api_request_url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // retrieve data of distance matrix according to JSON
                            JSONArray routesArray = response.getJSONArray("rows");
                            // One origin and one destination yield a single row holding a single
                            // element, so index 0 is taken at both levels.
                            JSONObject rows = routesArray.getJSONObject(0);
                            JSONArray elements =  rows.getJSONArray("elements");
                            JSONObject distance = elements.getJSONObject(0);
                            JSONObject distance_values = distance.getJSONObject("distance");

                            // text is the readable distance, such as "73 km", not the numeric
                            // value in metres.
                            String distance_km = distance_values.getString("text");
                            Log.e(TAG, distance_km);

                            editor = preferences.edit();
                            // apply() writes asynchronously; the value is stored here, not shown.
                            editor.putString("temporary", distance_km);
                            editor.apply();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // String.valueOf turns a null message into the text "null", so the log
                        // call never receives null.
                        Log.e(TAG, String.valueOf(error.getLocalizedMessage()));
                    }
                });

                requestQueue.add(jsonObjectRequest);
                userRef.removeEventListener(this);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /* List of reasons for why the profile can not be viewed */
    public void showReasons(final String id){
        // The filter sits at vip_pref_reference/<id>/viewer_filter_node and is read once, since
        // the listener is removed at the end of its callback.
        vip_pref_reference.child(id)
                .child(mContext.getString(R.string.viewer_filter_node))
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        VipFilterPrefsHelper v = dataSnapshot.getValue(VipFilterPrefsHelper.class);
                        final int distance = v.getDistance();
                        final int minAge = v.getMinAge();
                        final int maxAge = v.getMaxAge();
                        final int min_height = v.getMinHeight();
                        final int max_height = v.getMaxHeight();
                        final String gender = v.getGender();


                        Log.e("distance", String.valueOf(distance));
                        // pref_age is stored as a string and must hold a decimal integer; the
                        // empty default makes parseInt throw NumberFormatException.
                        final int age = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_age), ""));
                        // A missing height reads as 0, which fails any height filter whose minimum
                        // is above 0.
                        final int viewer_height = preferences.getInt(mContext.getString(R.string.pref_absolute_height),0);
                        final String viewer_gender = preferences.getString(mContext.getString(R.string.pref_gender), "");

                        // The owner's registration is fetched only after the filter arrives, so
                        // the filter values captured above are ready when the comparisons run.
                        userRef.child(id).addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                Registration reg = dataSnapshot.getValue(Registration.class);


                                // Only the exact strings "Female" and "Male" set heOrShe; any
                                // other value leaves the field as it was.
                                if(reg.getUser_gender().equals("Female")){
                                    heOrShe = "she";
                                }

                                if(reg.getUser_gender().equals("Male"))
                                    heOrShe = "he";

                                // The "temporary" extra must be present and start with a number; a
                                // grouped value such as "1,234 km" would make parseDouble throw.
                                String dist = getIntent().getStringExtra("temporary");
                                        // Example returned string 73 km. This
                                        //removes 'km' from string and converts string into double in order to match them with another
                                        //double
                                        Double rawDistance = Double.parseDouble(dist.split(" ")[0]);


                                // Built as nickname + filter_msg1 + heOrShe + filter_msg2, then
                                // shown as the headline.
                                String exception_msg = reg.getNickname()+getString(R.string.filter_msg1) + heOrShe + getString(R.string.filter_msg2);
                                tv_profile_exception_text.setText(exception_msg);

                                //Used in case item is true
                                String distance_ok = getString(R.string.distance_ok);
                                String age_ok = getString(R.string.age_ok);
                                String gender_ok = getString(R.string.gender_ok);
                                String height_ok = getString(R.string.height_ok);

                                //used in case item is false
                                String distance_no = heOrShe+getString(R.string.distance_no);
                                String age_no = heOrShe+getString(R.string.age_no);
                                String gender_no = heOrShe+getString(R.string.gender_no);
                                String height_no = heOrShe+getString(R.string.height_no);

                                // The filter's int limit is compared with the number in whatever
                                // unit the text used: with a limit of 50 and "73 km", 50 < 73.0,
                                // so the no line shows; a distance equal to the limit counts as
                                // ok.
                                if(distance < rawDistance)
                                    tv_distance_reason.setText(distance_no);
                                else
                                    tv_distance_reason.setText(distance_ok);

                                // Bounds are inclusive: with minAge 25 and maxAge 35, an age of 35
                                // is ok and 36 is not.
                                if(age < minAge || age > maxAge)
                                    tv_age_reason.setText(age_no);
                                else
                                    tv_age_reason.setText(age_ok);

                                // The same inclusive range test as for age, applied to the
                                // viewer's absolute height.
                                if(viewer_height < min_height || viewer_height > max_height)
                                    tv_height_reason.setText(height_no);
                                else
                                    tv_height_reason.setText(height_ok);

                                // The gender match is exact and case-sensitive; the filter's
                                // gender must be non-null for this call.
                                if(!gender.equals(viewer_gender) )
                                    tv_gender_reason.setText(gender_no);
                                else
                                    tv_gender_reason.setText(gender_ok);

                                // Detaching here makes this a single read of the owner's profile.
                                userRef.child(id).removeEventListener(this);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                        // Only the outer filter listener is removed here; the inner profile
                        // listener stays attached until its own first callback.
                        vip_pref_reference.child(id)
                                .child(mContext.getString(R.string.viewer_filter_node))
                                .removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }
}
