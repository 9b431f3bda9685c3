/*
 * Shows a searchable list of other users' ids from the Firebase "search" node, plus a rotating
 * banner of recent "shouts" that users can post by paying credits. On creation it sets up the
 * filter spinners and attaches a listener that fills the list from saved search preferences, then
 * restores the saved spinner positions. The search button swaps in either an exact nickname query
 * or a spinner-based filter listener, clearing the shared id list and detaching earlier search
 * listeners first. Filtered candidates need one Volley request each to a distance service, so
 * matches arrive asynchronously. A background thread re-reads the latest shouts every 15 seconds,
 * and the user's online flag is written to two database nodes on create, start, resume and
 * destroy.
 */
package com.design.rdev.iamdating;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.AdapterClasses.ListAdapter;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.ShoutHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchView extends AppCompatActivity {

    private static final String TAG = Search.class.getSimpleName() ;
    /**
     * Longest shout text accepted; MakeShout applies it as an InputFilter.LengthFilter, so typing
     * stops at 150 characters.
     */
    private static final int DEFAULT_MSG_LENGTH_LIMIT = 150;

    CheckBox cb_online_only, cb_VIP_only ;
    Spinner spinner_for_gender,  spinner_for_minAge, spinner_for_maxAge, spinner_for_height_min, spinner_for_height_max, spinner_for_distance ;
    View main ;
    View cl_info_bar ;
    ScrollView search_view ;
    ImageButton btn_show_info_bar, btn_hide_info_bar ;
    TextView tv_not_found, tv_shoutbox, tv_shouter_title ;
    TextView tv_msg_count,tv_request_count, tv_views_count, tv_like_count, tv_favored_count ;
    Button btn_search_action, btn_changeSearch ;
    Button btn_check_messages, btn_check_requests,btn_check_views, btn_check_likes, btn_check_favorite ;
    RecyclerView recyclerView ;
    ProgressBar page_loader ;
    Resources resources ;
    RequestQueue requestQueue ;
    EditText search_nickname ;
    SearchAdapter searchAdapter ;
    CircleImageView shouter_image ;
    Context mContext ;

    /**
     * preferences holds the user's own profile data (units, location, VIP flag, credit balance);
     * searchPreferences holds the saved search filter values and the matching spinner positions.
     */
    SharedPreferences searchPreferences, preferences ;
    SharedPreferences.Editor editor ;

    /**
     * Spinner data loaded by stringArrayInit. metric_list_array holds plain centimetre numbers,
     * and both label arrays are derived from it index for index, so a height spinner position
     * always maps back to a centimetre value in metric_list_array whichever labels are shown.
     */
    String[] gender_list, distance_list, age_list,metric_list_array, show_metrics_array, show_imperials_array;

    FirebaseDatabase mDatabase ;
    DatabaseReference searchReference, shoutRef, requestsRef, viewsRef, mReference, messagesReference;
    FirebaseAuth mAuth ;
    FirebaseUser current_user ;

    String gender, age_min, age_max, height_min, height_max, distance ;
    /**
     * Saved spinner positions loaded by searchPreferencesInit, each 0 when nothing was saved.
     */
    int gender_position,distance_position,minAge_position,maxAge_position, minHeight_position,maxHeight_position ;
    String searchPref_gender ;
    /**
     * Saved filter values. searchPreferencesInit gives defaults of distance 1, ages 18 to 70 and
     * heights 150 to 200, but the preferences listener re-reads them with default 0 for every
     * child it receives.
     */
    int searchPref_distance , searchPref_minAge, searchPref_maxAge,searchPref_minHeight, searchPref_maxHeight;

    /**
     * True while the nickname box holds any text, even only spaces; searchAction still checks the
     * trimmed text before running a nickname query.
     */
    boolean isSearchByNickname ;
    boolean real_user ;

    /**
     * Parallel arrays of shout text and author uid, rebuilt from text_list and uid_list after each
     * shout arrives; the same index in both always refers to the same shout.
     */
    String[] text_array = new String[100] ;
    String[] uid_array = new String[100];
    ArrayList<String> text_list = new ArrayList<String>();
    ArrayList<String> uid_list = new ArrayList<String>();
    /**
     * Ids shown in the results list. Every search listener appends to it, and both search entry
     * points clear it before attaching their own listener.
     */
    ArrayList<String> UserIdList = new ArrayList<String>();

    AdapterView.OnItemSelectedListener ageMin_listener, ageMax_listener, heightMin_listener, heightMax_listener ;

    TextWatcher textWatcher ;
    /**
     * searchListener serves nickname queries, searchByOptionsListener applies the current spinner
     * values, searchByPreferencesListener applies saved preferences, and shoutListener is the
     * current shout round's listener, which showShouts replaces each round.
     */
    ChildEventListener searchListener,searchByOptionsListener,searchByPreferencesListener, shoutListener;

    /**
     * Base of the distance request; each candidate's URL appends "units=" straight onto it,
     * followed by origins, destinations and key.
     */
    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    String key = "YOUR_API_KEY";
    /**
     * Read from profile prefs in onCreate; "imperial" or "metric" picks the height labels, and the
     * same value is sent as the units of every distance request.
     */
    String units ;

    /**
     * Background loop started by runShouts; MakeShout and onDestroy interrupt it.
     */
    Thread thread ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_view);
        // Keeps the keyboard hidden when the screen opens, even though the nickname box can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        resources = getResources();
        requestQueue = Volley.newRequestQueue(this);
        preferences = getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        searchPreferences = getSharedPreferences(getString(R.string.search_pref), Context.MODE_PRIVATE);
        // Order matters: the database references and current_user must exist before listeners
        // attach and setOnline runs, views must be found before adapters are set, and the string
        // arrays must be loaded before the spinners get adapters.
        initFirebase();
        initialiseViews();
        searchPreferencesInit(searchPreferences);
        stringArrayInit(resources);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        spinner_for_gender.setAdapter(selectiveAdapter(gender_list));
        spinner_for_distance.setAdapter(selectiveAdapter(distance_list));
        spinner_for_minAge.setAdapter(selectiveAdapter(age_list));
        spinner_for_maxAge.setAdapter(selectiveAdapter(age_list));

        units = preferences.getString(getString(R.string.pref_units), "");
        // Only the label set differs between units; filtering always reads centimetres from
        // metric_list_array at the selected position.
        if (units.equals("imperial")) {
            spinner_for_height_min.setAdapter(selectiveAdapter(show_imperials_array));
            spinner_for_height_max.setAdapter(selectiveAdapter(show_imperials_array));
        } else if (units.equals("metric")) {
            spinner_for_height_min.setAdapter(selectiveAdapter(show_metrics_array));
            spinner_for_height_max.setAdapter(selectiveAdapter(show_metrics_array));
        }
        // The listeners are built after the adapters and attached before the saved positions are
        // restored below, so restoring a minimum above its maximum pushes the maximum up as well.
        initOnItemSelectedListener();

        spinner_for_minAge.setOnItemSelectedListener(ageMin_listener);
        spinner_for_maxAge.setOnItemSelectedListener(ageMax_listener);
        spinner_for_height_min.setOnItemSelectedListener(heightMin_listener);
        spinner_for_height_max.setOnItemSelectedListener(heightMax_listener);

        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Any character, including a space, steers searchAction toward the nickname path;
                // emptying the box steers it back to the filters.
                if (s.length() != 0) {
                    isSearchByNickname = true;
                } else {
                    isSearchByNickname = false;
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        search_nickname.addTextChangedListener(textWatcher);
        // Nickname results: every child matching the query is added without further filtering, in
        // the order the database delivers them.
        searchListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()) {
                    UserIdList.add(dataSnapshot.getKey());
                    // Each hit builds a new adapter around the same shared list, so the
                    // RecyclerView always shows the whole list as it stands now.
                    searchAdapter = new SearchAdapter(SearchView.this, UserIdList);
                    recyclerView.setAdapter(searchAdapter);
                    searchAdapter.notifyDataSetChanged();

                    if (UserIdList.size() == 0) {
                        recyclerView.setVisibility(View.INVISIBLE);
                        tv_not_found.setVisibility(View.VISIBLE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        tv_not_found.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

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

        // Checks every child of the search node against the spinner values as they stand when that
        // child arrives, then asks the distance service how far away that user is.
        searchByOptionsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, @Nullable String s) {
                // Spinner positions index the raw arrays, not the labels; both height positions
                // index metric_list_array, so the chosen bounds are always centimetres.
                final String gender_choice = gender_list[spinner_for_gender.getSelectedItemPosition()];
                final int distance_choice = Integer.parseInt(distance_list[spinner_for_distance.getSelectedItemPosition()]);
                final int minAge_choice = Integer.parseInt(age_list[spinner_for_minAge.getSelectedItemPosition()]);
                final int maxAge_choice = Integer.parseInt(age_list[spinner_for_maxAge.getSelectedItemPosition()]);
                final int minHeight_choice = Integer.parseInt(metric_list_array[spinner_for_height_min.getSelectedItemPosition()]);
                final int maxHeight_choice = Integer.parseInt(metric_list_array[spinner_for_height_max.getSelectedItemPosition()]);
                // The user's own saved latitude and longitude, joined by a comma, as the distance
                // origin.
                final String origin = preferences.getString(getString(R.string.pref_latitude), "") + "," + preferences.getString(getString(R.string.pref_longitude), "");
                String destination;
                int age;

                if (dataSnapshot.exists()) {
                    // getValue maps the child onto Registration; a null result skips the child
                    // without any request.
                    final Registration registration = dataSnapshot.getValue(Registration.class);

                    if (registration != null) {
                        destination = registration.getLatitude() + "," + registration.getLongitude();
                        final String gender = registration.getUser_gender();
                        // calculateAge returns whole years as a string, parsed back to an int for
                        // the range check.
                        age = Integer.parseInt(calculateAge(registration.getDob()));
                        final boolean real_user = registration.isVerified();
                        final int height = registration.getHeight();
                        final String uid = registration.getUser_Id();

                        // One request per candidate; Volley answers them independently, so matches
                        // reach the list in the order responses return rather than database order.
                        String url = request_URL + "units=" + units + "&" + "origins=" + origin + "&" + "destinations=" + destination + "&" + "key=" + key;

                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // The distance sits at rows[0].elements[0].distance.text, a
                                    // string such as "12.3 km"; any missing piece throws
                                    // JSONException and the candidate is dropped without a trace.
                                    JSONArray jsonArray = response.getJSONArray("rows");
                                    JSONObject elements_objects = jsonArray.getJSONObject(0);
                                    JSONArray elements_array = elements_objects.getJSONArray("elements");
                                    JSONObject elements = elements_array.getJSONObject(0);
                                    JSONObject distanceJson = elements.getJSONObject("distance");

                                    String distance = distanceJson.getString("text");
                                    // Splitting on the space separates the number from its unit:
                                    // "12.3 km" becomes ["12.3", "km"].
                                    String[] distance_parsed = distance.split(" ");
                                    long parsed_distance;

                                    // A thousands separator is removed before parsing: "1,234 km"
                                    // splits into "1" and "234", which join back to "1234", giving
                                    // 1234.
                                    if (distance_parsed[0].contains(",")) {
                                        String[] distance_parts = distance_parsed[0].split("\\,");
                                        parsed_distance = Math.round(Double.parseDouble(distance_parts[0] + distance_parts[1]));
                                    } else {
                                        // Without a comma the number is parsed directly and
                                        // rounded half up, so "12.5 km" gives 13 and "12.3 km"
                                        // gives 12.
                                        parsed_distance = Math.round(Double.parseDouble(distance_parsed[0]));
                                    }
                                    //under a kilometre the distance comes in metres
                                    if (distance_parsed[1].equals("m")) {
                                        // Metre values become kilometres before rounding: "850 m"
                                        // is 0.85, which rounds to 1, while "400 m" rounds to 0.
                                        parsed_distance = Math.round(Double.parseDouble(distance_parsed[0]) / 1000);
                                    }
                                    // Every condition must hold: exact gender string match,
                                    // distance at most the chosen value, age and height within
                                    // inclusive ranges, a verified account, and a uid other than
                                    // the signed-in user's. With ages 25 to 30, a 30-year-old
                                    // passes and a 31-year-old does not.
                                    if (gender.equals(gender_choice)
                                            && (parsed_distance <= distance_choice)
                                            && (age >= minAge_choice && age <= maxAge_choice)
                                            && (real_user)
                                            && (height >= minHeight_choice && height <= maxHeight_choice)
                                            && (!uid.equals(current_user.getUid()))) {
                                        UserIdList.add(dataSnapshot.getKey());
                                        searchAdapter = new SearchAdapter(SearchView.this, UserIdList);
                                        recyclerView.setAdapter(searchAdapter);
                                        searchAdapter.notifyDataSetChanged();

                                        if (UserIdList.size() == 0) {
                                            recyclerView.setVisibility(View.INVISIBLE);
                                            tv_not_found.setVisibility(View.VISIBLE);
                                        } else {
                                            recyclerView.setVisibility(View.VISIBLE);
                                            tv_not_found.setVisibility(View.INVISIBLE);
                                        }
                                    }

                                } catch (JSONException e) {
                                }
                            }
                        }, new Response.ErrorListener() {
                            // A failed request drops the candidate; it is not retried.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        // Nothing waits for the answer here; onChildAdded returns at once and any
                        // match is added later from onResponse.
                        requestQueue.add(jsonObjectRequest);
                    }
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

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
        // Attached in onCreate so the screen opens with results. For each child it chooses between
        // two modes, depending on whether every saved search value is set.
        searchByPreferencesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, @Nullable String s) {
                String destination;
                int age;

                // The saved values are re-read for each child, so a change to the search prefs
                // while the listener is attached applies to later children.
                if (checkIfSearchPrefsExist(searchPreferences)) {
                    searchPref_gender = searchPreferences.getString(getString(R.string.searc_pref_gender), "");
                    searchPref_distance = searchPreferences.getInt(getString(R.string.searc_pref_distance), 0);
                    searchPref_minAge = searchPreferences.getInt(getString(R.string.searc_pref_ageMin), 0);
                    searchPref_maxAge = searchPreferences.getInt(getString(R.string.searc_pref_ageMax), 0);
                    searchPref_minHeight = searchPreferences.getInt(getString(R.string.searc_pref_heightMin), 0);
                    searchPref_maxHeight = searchPreferences.getInt(getString(R.string.searc_pref_heightMax), 0);

                    final String origin = preferences.getString(getString(R.string.pref_latitude), "") + "," + preferences.getString(getString(R.string.pref_longitude), "");


                    if (dataSnapshot.exists()) {
                        final Registration registration = dataSnapshot.getValue(Registration.class);

                        if (registration != null) {
                            destination = registration.getLatitude() + "," + registration.getLongitude();
                            final String gender = registration.getUser_gender();
                            age = Integer.parseInt(calculateAge(registration.getDob()));
                            final boolean real_user = registration.isVerified();
                            final int height = registration.getHeight();
                            final String uid = registration.getUser_Id();

                            String url = request_URL + "units=" + units + "&" + "origins=" + origin + "&" + "destinations=" + destination + "&" + "key=" + key;

                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        JSONArray jsonArray = response.getJSONArray("rows");
                                        JSONObject elements_objects = jsonArray.getJSONObject(0);
                                        JSONArray elements_array = elements_objects.getJSONArray("elements");
                                        JSONObject elements = elements_array.getJSONObject(0);
                                        JSONObject distanceJson = elements.getJSONObject("distance");

                                        String distance = distanceJson.getString("text");
                                        String[] distance_parsed = distance.split(" ");
                                        long parsed_distance;

                                        if (distance_parsed[0].contains(",")) {
                                            String[] distance_parts = distance_parsed[0].split("\\,");
                                            parsed_distance = Math.round(Double.parseDouble(distance_parts[0] + distance_parts[1]));
                                        } else {
                                            parsed_distance = Math.round(Double.parseDouble(distance_parsed[0]));
                                        }
                                        //under a kilometre the distance comes in metres
                                        if (distance_parsed[1].equals("m")) {
                                            parsed_distance = Math.round(Double.parseDouble(distance_parsed[0]) / 1000);
                                        }
                                        // Same rules as the option search, but checked against the
                                        // saved values; because a saved 0 counts as unset, this
                                        // branch only runs when every bound is non-zero.
                                        if (gender.equals(searchPref_gender)
                                                && (parsed_distance <= searchPref_distance)
                                                && (age >= searchPref_minAge && age <= searchPref_maxAge)
                                                && (real_user)
                                                && (height >= searchPref_minHeight && height <= searchPref_maxHeight)
                                                && (!uid.equals(current_user.getUid()))) {
                                            UserIdList.add(dataSnapshot.getKey());
                                            searchAdapter = new SearchAdapter(SearchView.this, UserIdList);
                                            recyclerView.setAdapter(searchAdapter);
                                            searchAdapter.notifyDataSetChanged();

                                            if (UserIdList.size() == 0) {
                                                recyclerView.setVisibility(View.INVISIBLE);
                                                tv_not_found.setVisibility(View.VISIBLE);
                                            } else {
                                                recyclerView.setVisibility(View.VISIBLE);
                                                tv_not_found.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                    } catch (JSONException e) {
                                        // Here a response without a distance is logged under TAG
                                        // before the candidate is dropped.
                                        Log.e(TAG, "onResponse: no distance");
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });
                            requestQueue.add(jsonObjectRequest);
                        }
                    }
                }else {
                    // Without a complete saved search, every verified user is listed, with no
                    // distance, age or gender check and no exclusion of the signed-in user.
                    if (dataSnapshot.exists())
                    {
                        final Registration registration = dataSnapshot.getValue(Registration.class);

                        if (registration != null) {
                            // Writes the shared field real_user rather than a local, so it ends up
                            // holding the flag of the last child processed.
                            real_user = registration.isVerified();
                            boolean vip_user = registration.isVip() ;
                            if (real_user && vip_user){
                                // Verified VIP users are inserted at index 0, so the latest VIP to
                                // arrive heads the list; other verified users are appended, and
                                // unverified ones are left out.
                                UserIdList.add(0,dataSnapshot.getKey());
                            }else if(real_user){
                                UserIdList.add(dataSnapshot.getKey()) ;
                            }

                            // The adapter is rebuilt even when nothing was added, so an unverified
                            // first child leaves an empty list and the not-found text shows.
                            searchAdapter = new SearchAdapter(SearchView.this, UserIdList);
                            recyclerView.setAdapter(searchAdapter);
                            searchAdapter.notifyDataSetChanged();

                            if (UserIdList.size() == 0) {
                                recyclerView.setVisibility(View.INVISIBLE);
                                tv_not_found.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                tv_not_found.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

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
        // Attached before the spinner positions are restored; this listener reads saved values,
        // not the spinners, so the restore does not change its results.
        searchReference.addChildEventListener(searchByPreferencesListener);
        // Positions are restored only when all six saved values are set, the same test the
        // preferences listener applies per child.
        if(checkIfSearchPrefsExist(searchPreferences)){
            int searchPref_gender_position = searchPreferences.getInt(getString(R.string.searc_pref_gender_position), 0);
            int searchPref_distance_position = searchPreferences.getInt(getString(R.string.searc_pref_distance_position), 0);
            int searchPref_minAge_position = searchPreferences.getInt(getString(R.string.searc_pref_ageMin_position), 0);
            int searchPref_maxAge_position = searchPreferences.getInt(getString(R.string.searc_pref_ageMax_position), 0);
            int searchPref_minHeight_position = searchPreferences.getInt(getString(R.string.searc_pref_heightMin_position), 0);
            int searchPref_maxHeight_position = searchPreferences.getInt(getString(R.string.searc_pref_heightMax_position), 0);

            spinner_for_gender.setSelection(searchPref_gender_position);
            spinner_for_distance.setSelection(searchPref_distance_position);
            spinner_for_minAge.setSelection(searchPref_minAge_position);
            spinner_for_maxAge.setSelection(searchPref_maxAge_position);
            spinner_for_height_min.setSelection(searchPref_minHeight_position);
            spinner_for_height_max.setSelection(searchPref_maxHeight_position);
        }

        // Both calls need current_user and the database references from initFirebase, which is why
        // they come last.
        runShouts();
        setOnline();
    }

    /**
     * A saved search counts as present only when the gender is non-empty and all five numbers are
     * non-zero. Missing keys read back as "" and 0, so a stored 0 cannot be told apart from no
     * value.
     */
    public boolean checkIfSearchPrefsExist(SharedPreferences prefs) {
        String searchPref_gender = prefs.getString(getString(R.string.searc_pref_gender), "");
        int searchPref_distance = prefs.getInt(getString(R.string.searc_pref_distance), 0);
        int searchPref_minAge = prefs.getInt(getString(R.string.searc_pref_ageMin), 0);
        int searchPref_maxAge = prefs.getInt(getString(R.string.searc_pref_ageMax), 0);
        int searchPref_minHeight = prefs.getInt(getString(R.string.searc_pref_heightMin), 0);
        int searchPref_maxHeight = prefs.getInt(getString(R.string.searc_pref_heightMax), 0);

        if (searchPref_gender.equals("")
                || searchPref_distance == 0
                || searchPref_minAge == 0
                || searchPref_maxAge == 0
                || searchPref_minHeight == 0
                || searchPref_maxHeight == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Keeps each minimum spinner at or below its maximum, comparing positions rather than values.
     */
    public void initOnItemSelectedListener() {
        ageMin_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // A minimum past the maximum drags the maximum along: moving min to position 7
                // while max is at 4 sets max to 7. That fires ageMax_listener, whose check then
                // finds nothing to fix, so the pair does not bounce back and forth.
                if (position > spinner_for_maxAge.getSelectedItemPosition()){
                    spinner_for_maxAge.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        ageMax_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Mirror rule: a maximum set below the minimum pulls the minimum down to the same
                // position.
                if (position < spinner_for_minAge.getSelectedItemPosition()){
                    spinner_for_minAge.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        heightMin_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Same rule for heights, by position, so it holds for either label set.
                if (position > spinner_for_height_max.getSelectedItemPosition()){
                    spinner_for_height_max.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        heightMax_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Mirror of the height rule: a maximum below the minimum lowers the minimum to
                // match.
                if (position < spinner_for_height_min.getSelectedItemPosition()){
                    spinner_for_height_min.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    /**
     * Wraps a label array in the app's spinner adapter using the spinner_layout row.
     */
    public ListAdapter selectiveAdapter(String[] list) {
        return new ListAdapter(this, R.layout.spinner_layout, list);

    }

    /**
     * Turns centimetre strings into feet-and-inches labels in the same order. For "170": 170 /
     * 2.54 is about 66.93 inches, divided by 12 is about 5.58, floored to 5 feet; 66.93 minus 60
     * leaves about 6.93 inches, whose first four characters give "6.92", so the label is 5'6.92''.
     */
    public String[] CmToFtconversion(String[] cm_array) {
        ArrayList<String> feet_in = new ArrayList<String>();
        double feet;
        String[] feet_array = new String[cm_array.length];

        for (int i = 0; i < cm_array.length; i++) {
            feet = Math.floor((Double.parseDouble(cm_array[i]) / 2.54) / 12);
            // Math.nextAfter toward 3 shifts the inch value by one ulp, and the label keeps only
            // the first four characters of its text, so inches are cut off rather than rounded.
            String inches_text = String.valueOf(Math.nextAfter((Double.parseDouble(cm_array[i]) / 2.54) - feet * 12, 3));
            String inches_formatted = inches_text.substring(0, 4);
            String label = String.valueOf((int) feet) + "'" + inches_formatted + "''";
            feet_in.add(i, label);
            // The array is rebuilt from the list on each pass; the copy from the final pass is
            // returned and has the input's length.
            feet_array = feet_in.toArray(new String[0]);
            Log.i(TAG, feet_array[i]);
        }
        return feet_array;
    }

    /**
     * Appends " cm" to each value, so "170" becomes "170 cm", keeping index order.
     */
    public String[] metricsToAdapter(String[] cm_array) {
        ArrayList<String> cm_labels = new ArrayList<String>();
        String[] label_array = new String[cm_array.length];
        for (int i = 0; i < cm_array.length; i++) {
            String label = (cm_array[i] + " cm");
            cm_labels.add(i, label);
            label_array = cm_labels.toArray(new String[0]);
        }
        return label_array;
    }

    //XML methods
    public void changeSearch(View view) {
        // Hides the results and the change button and brings the filter form back; the list
        // contents stay until the next search clears them.
        btn_changeSearch.setVisibility(View.GONE);
        tv_not_found.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        search_view.setVisibility(View.VISIBLE);
    }

    /**
     * A non-blank nickname runs the exact-match nickname query; blank or space-only text falls
     * back to the spinner filters. In every branch the form is hidden and the results and change
     * button are shown.
     */
    public void searchAction(View view) {
        if (isSearchByNickname) {
            if (search_nickname.getText().toString().trim().length() != 0) {
                searchByNickname(search_nickname.getText().toString());
                btn_changeSearch.setVisibility(View.VISIBLE);
                search_view.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                searchBySearchOptionCriteria();
                btn_changeSearch.setVisibility(View.VISIBLE);
                search_view.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            searchBySearchOptionCriteria();
            btn_changeSearch.setVisibility(View.VISIBLE);
            search_view.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before the spinners get adapters; both derived label arrays are computed here from
     * metric_list_array.
     */
    public void stringArrayInit(Resources resources) {
        gender_list = resources.getStringArray(R.array.genderNames);
        distance_list = resources.getStringArray(R.array.distances);
        age_list = resources.getStringArray(R.array.age);
        metric_list_array = resources.getStringArray(R.array.metric_height);
        show_metrics_array = metricsToAdapter(metric_list_array);
        show_imperials_array = CmToFtconversion(metric_list_array);
    }

    /**
     * Fills the position fields and filter values from the saved search, falling back to 0 for
     * positions and to the defaults noted on the fields.
     */
    public void searchPreferencesInit(SharedPreferences prefs){
        gender_position = prefs.getInt(getString(R.string.searc_pref_gender_position), 0);
        distance_position = prefs.getInt(getString(R.string.searc_pref_distance_position), 0);
        minAge_position = prefs.getInt(getString(R.string.searc_pref_ageMin_position), 0);
        maxAge_position = prefs.getInt(getString(R.string.searc_pref_ageMax_position), 0);
        minHeight_position = prefs.getInt(getString(R.string.searc_pref_heightMin_position), 0);
        maxHeight_position = prefs.getInt(getString(R.string.searc_pref_heightMax_position), 0);
        searchPref_gender = prefs.getString(getString(R.string.searc_pref_gender), "");
        searchPref_distance = prefs.getInt(getString(R.string.searc_pref_distance), 1);
        searchPref_minAge = prefs.getInt(getString(R.string.searc_pref_ageMin), 18);
        searchPref_maxAge = prefs.getInt(getString(R.string.searc_pref_ageMax), 70);
        searchPref_minHeight = prefs.getInt(getString(R.string.searc_pref_heightMin), 150);
        searchPref_maxHeight = prefs.getInt(getString(R.string.searc_pref_heightMax), 200);
    }

    /**
     * The search node holds a per-user copy that status and credit are also written to; every
     * later uid lookup dereferences current_user, so the screen expects a signed-in user.
     */
    protected void initFirebase() {
        mDatabase = FirebaseDatabase.getInstance();
        searchReference = mDatabase.getReference().child("search");
        shoutRef = mDatabase.getReference().child("shouts");
        messagesReference = mDatabase.getReference().child("messages");
        requestsRef = mDatabase.getReference().child("interaction_requests");
        viewsRef = mDatabase.getReference().child("views");
        mReference = mDatabase.getReference().child("user_profiles") ;
        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser();
    }
    protected void initialiseViews() {
        search_nickname = findViewById(R.id.et_search_nickname);
        spinner_for_gender = (Spinner) findViewById(R.id.sp_gender_spinner);
        spinner_for_minAge = (Spinner) findViewById(R.id.sp_ageMin_spinner);
        spinner_for_maxAge = (Spinner) findViewById(R.id.sp_ageMax_spinner);
        spinner_for_height_min = (Spinner) findViewById(R.id.sp_height_spinner_min);
        spinner_for_height_max = (Spinner) findViewById(R.id.sp_height_spinner_max);
        spinner_for_distance = (Spinner) findViewById(R.id.sp_distance_spinner);
        recyclerView = (RecyclerView) findViewById(R.id.rv_search);
        btn_search_action = findViewById(R.id.btn_search_action);
        tv_not_found = findViewById(R.id.tv_not_found);
        search_view = findViewById(R.id.search_scroll_view);
        btn_changeSearch = findViewById(R.id.changeSearch);
        tv_shoutbox = (TextView) findViewById(R.id.tv_shoutbox);
        tv_shouter_title = (TextView) findViewById(R.id.tv_shouter_title) ;
        btn_hide_info_bar = (ImageButton) findViewById(R.id.btn_hide_info_bar);
        btn_show_info_bar = (ImageButton) findViewById(R.id.btn_show_info_bar);
        cl_info_bar = findViewById(R.id.cl_info_bar);
        tv_msg_count = (TextView) findViewById(R.id.tv_msg_count);
        tv_request_count = (TextView) findViewById(R.id.tv_request_count);
        tv_views_count = (TextView) findViewById(R.id.tv_views_count);
        tv_like_count = (TextView) findViewById(R.id.tv_like_count);
        tv_favored_count = (TextView) findViewById(R.id.tv_favored_count);
        btn_check_messages = (Button) findViewById(R.id.btn_check_messages);
        btn_check_requests = (Button) findViewById(R.id.btn_check_requests);
        btn_check_views = (Button) findViewById(R.id.btn_check_views);
        btn_check_likes = (Button) findViewById(R.id.btn_check_likes);
        btn_check_favorite = (Button) findViewById(R.id.btn_check_favorite);
        main = findViewById(R.id.main);
        page_loader = (ProgressBar) findViewById(R.id.page_loader);
        shouter_image = (CircleImageView)findViewById(R.id.shouter_image);
    }

    //Search by nickname
    public void searchByNickname(String nickname) {
        UserIdList.clear();
        removeSearchListeners();
        searchReference.orderByChild("nickname").equalTo(nickname).addChildEventListener(searchListener);
    }

    //the listeners that fill the list: the saved-preference one from onCreate and the last search's
    public void removeSearchListeners() {
        searchReference.removeEventListener(searchByPreferencesListener);
        searchReference.removeEventListener(searchByOptionsListener);
        searchReference.removeEventListener(searchListener);
    }

    /**
     * Delivers every existing child of the search node again to searchByOptionsListener, which
     * filters each one afresh.
     */
    public void searchBySearchOptionCriteria() {
        UserIdList.clear();
        removeSearchListeners();
        searchReference.addChildEventListener(searchByOptionsListener) ;
    }

    //Calculate age
    private String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy");
        String currentDateandTime = sdf.format(new Date());
        return currentDateandTime;
    }

    /**
     * Splits the birth date on "/" into day, month and year and subtracts years, taking one off
     * while this year's birthday is still ahead. Born on day 15 of month 8, checked on day 10 of
     * month 8 thirty-four years later, gives 34 - 1 = 33; on day 15 itself it gives 34.
     */
    private String calculateAge(String birthDate) {
        String[] split_dob = birthDate.split("/");

        int userDay, userMonth, userYear, currentDay, currentMonth, currentYear;

        userDay = Integer.parseInt(split_dob[0]);
        userMonth = Integer.parseInt(split_dob[1]);
        userYear = Integer.parseInt(split_dob[2]);

        Log.d("DOB", "calculateAge: " + String.valueOf(userDay) + " " + String.valueOf(userMonth) + " " + String.valueOf(userYear));

        String[] split_current = getCurrentDate().split("/");

        currentDay = Integer.parseInt(split_current[0]);
        currentMonth = Integer.parseInt(split_current[1]);
        currentYear = Integer.parseInt(split_current[2]);

        Log.d("Current date", "calculateAge: " + String.valueOf(currentDay) + " " + String.valueOf(currentMonth) + " " + String.valueOf(currentYear));

        // Birthday not yet reached this year
        return (userMonth > currentMonth || (userMonth == currentMonth && userDay > currentDay)) ?
                String.valueOf(currentYear - userYear - 1) : String.valueOf(currentYear - userYear);
    }


    //Side menu navigation
    public void toProfile(View v) {
        // Each side-menu handler starts its target screen and finishes this one, so this screen is
        // not left in the back stack.
        Intent intent = new Intent(this, UserScreen.class);
        startActivity(intent);
        finish();
    }

    public void toMessages(View v) {
        Intent intent = new Intent(SearchView.this, Messages.class);
        startActivity(intent);
        finish();
    }

    public void toPhotos(View v) {
        Intent intent = new Intent(SearchView.this, Photos.class);
        startActivity(intent);
        finish();
    }

    public void toChat(View view) {
        Intent chat = new Intent(SearchView.this, Chat.class);
        startActivity(chat);
        finish();
    }

    public void toAppSettings(View view) {
        Intent appSettings = new Intent(SearchView.this, AppSettings.class);
        startActivity(appSettings);
        finish();
    }

    public void toHelp(View view) {
        // Shows a notice instead of opening a help screen.
        Toast.makeText(this, "Unavailable on beta testing version", Toast.LENGTH_LONG).show();
    }

    public void runShouts() {
        // The counter is reset at 15, so the loop never ends by itself; it returns only when an
        // interrupt arrives after the activity is destroyed. Each pass runs a shout round and then
        // sleeps 15 seconds.
        thread = new Thread(){
            @Override
            public void run() {
                for (int i = 0; i<=15;i++){
                    try {
                        showShouts();
                        // An interrupt during this sleep lands in the catch; if the screen still
                        // exists the loop carries on at once, so MakeShout's interrupt starts a
                        // new round immediately.
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        //the screen is gone; a shout being posted only cuts the wait short
                        if (isDestroyed()) {
                            return;
                        }
                    }

                    // Resetting to 0 before the loop's own increment means the counter runs from 1
                    // to 15 afterwards; its value is not used in the body.
                    if (i==15){
                        i = 0 ;
                    }
                }
            }
        };
        thread.start();
    }

    public void showShouts() {
        //each round replaces the last round's listener, whose shouts it reads again
        if (shoutListener != null) {
            shoutRef.removeEventListener(shoutListener);
        }
        // Only the last 20 shouts are read. Each arriving shout updates the banner, so a round
        // ends showing a random pick from the shouts delivered so far.
        shoutRef.limitToLast(20).addChildEventListener(shoutListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                //a round's first shout has no previous one: the lists start afresh
                if (s == null) {
                    text_list.clear();
                    uid_list.clear();
                }
                if (dataSnapshot.exists()){
                    ShoutHelper shoutHelper = dataSnapshot.getValue(ShoutHelper.class) ;

                    // Inserts the shout getChildrenCount()/3 times at indices 0, 1 and onward. A
                    // shout stored with three to five fields counts 1 in integer division, so it
                    // is inserted once at index 0, ahead of earlier shouts. Both loops use the
                    // same count and indices, which keeps text_list and uid_list aligned.
                    for (int i = 0; i<dataSnapshot.getChildrenCount()/3; i++){
                        text_list.add(i,shoutHelper.getText()) ;
                    }
                    for (int i = 0; i<dataSnapshot.getChildrenCount()/3; i++){
                        uid_list.add(i,shoutHelper.getUid()) ;
                    }

                    text_array=text_list.toArray(new String[0]);
                    uid_array = uid_list.toArray(new String[0]);

                    Random rand = new Random();
                    // One random index serves both arrays, so the shown text and its author always
                    // belong to the same shout.
                    int number = rand.nextInt(text_array.length);

                    tv_shoutbox.setText("\""+ text_array[number] +"\"");
                    // The author's nickname and photo come from their entry in the search node.
                    final DatabaseReference shouterRef = searchReference.child(uid_array[number]);
                    shouterRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Registration user_info = dataSnapshot.getValue(Registration.class);
                            // A shouter with no search entry, such as a deleted user, keeps the
                            // previous title and photo.
                            if (user_info == null) {
                                shouterRef.removeEventListener(this);
                                return;
                            }
                            tv_shouter_title.setText(user_info.getNickname() +" "+ getString(R.string.shouter_title));
                            Glide.with(getApplicationContext()).load(user_info.getPhoto_url()).into(shouter_image);
                            // Removed after the first value, so later edits to the author's entry
                            // do not change the banner.
                            shouterRef.removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // The fade restarts on all three views for every shout delivered, not only the
                    // last one of a round.
                    tv_shoutbox.startAnimation(AnimationUtils.loadAnimation(SearchView.this, R.anim.textview_fader));
                    tv_shouter_title.startAnimation(AnimationUtils.loadAnimation(SearchView.this, R.anim.textview_fader));
                    shouter_image.startAnimation(AnimationUtils.loadAnimation(SearchView.this, R.anim.textview_fader));
                }
            }

            // A change, removal, move or cancel detaches this round's listener; the next round
            // attaches a fresh one.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                shoutRef.removeEventListener(this);
            }
        });
    }

    /**
     * Timestamp for new shouts: zero-padded day/month/year, then 24-hour time.
     */
    protected String getDateAndTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());
        return currentDateandTime;
    }

    /**
     * Opens the shout dialog and shows the VIP or basic price. On submit it charges 20 credits for
     * VIP users or 50 for others before pushing the shout.
     */
    public void MakeShout(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.shout_dialog);
        dialog.show();
        final EditText et_shout_dialog_text = (EditText) dialog.findViewById(R.id.et_shout_dialog_text);
        Button cancel = (Button) dialog.findViewById(R.id.btn_shout_cancel);
        final Button submit = (Button) dialog.findViewById(R.id.btn_shout_submit);
        TextView tv_cost = (TextView) dialog.findViewById(R.id.tv_cost);
        boolean is_vip = preferences.getBoolean(getString(R.string.pref_vip), false);
        if (is_vip) {
            tv_cost.setText(getString(R.string.vip_shout_cost));
        } else {
            tv_cost.setText(getString(R.string.basic_shout_cost));
        }

        et_shout_dialog_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DEFAULT_MSG_LENGTH_LIMIT)});
        et_shout_dialog_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit is enabled only while the trimmed text is non-empty; its state before any
                // typing comes from the dialog layout.
                if (s.toString().trim().length() > 0) {
                    submit.setEnabled(true);
                } else {
                    submit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the text before dismissing; each call to MakeShout builds a new dialog.
                et_shout_dialog_text.setText("");
                dialog.dismiss();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wakes the shout thread so a new round starts right away; this happens before the
                // credit check, so it also happens when the user lacks credit.
                thread.interrupt();
                String shoutText = et_shout_dialog_text.getText().toString();
                // Credit is stored as a string and parsed here; the balance check compares against
                // the local prefs value, not the database.
                String present_credit = preferences.getString(getString(R.string.pref_credit_amount), "");
                boolean is_vip = preferences.getBoolean(getString(R.string.pref_vip), false);

                if (is_vip) {
                    // VIP path needs at least 20 credits: a balance of 70 becomes 50, while 19
                    // closes the dialog with a toast and writes nothing.
                    if (Integer.parseInt(present_credit) < 20) {
                        Toast.makeText(SearchView.this, "You don't have enough credits", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    } else {
                        ShoutHelper shoutHelper = new ShoutHelper(getDateAndTime(), shoutText, current_user.getUid(),
                                "");
                        String new_credit = String.valueOf(Integer.parseInt(present_credit) - 20);
                        // apply() updates the in-memory prefs at once, so the getString calls
                        // below already return the new balance that is copied to user_profiles and
                        // the search node.
                        editor = preferences.edit();
                        editor.putString(getString(R.string.pref_credit_amount),new_credit);
                        editor.apply();
                        mReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount),
                                ""));
                        searchReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount),
                                ""));
                        shoutRef.push().setValue(shoutHelper);
                        et_shout_dialog_text.setText("");
                        dialog.dismiss();
                    }
                } else {
                    // Basic path needs at least 50 credits: a balance of 70 leaves 20. Here the
                    // shout is pushed before the balance is updated, the reverse of the VIP order.
                    if (Integer.parseInt(present_credit) < 50) {
                        Toast.makeText(SearchView.this, "You don't have enough credits", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    } else {
                        ShoutHelper shoutHelper = new ShoutHelper(getDateAndTime(), shoutText, current_user.getUid(),
                                "");
                        shoutRef.push().setValue(shoutHelper);
                        String new_credit = String.valueOf(Integer.parseInt(present_credit) - 50);
                        editor = preferences.edit();
                        editor.putString(getString(R.string.pref_credit_amount), new_credit);
                        editor.apply();
                        mReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount),
                                ""));
                        searchReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount),
                                ""));
                        dialog.dismiss();
                    }
                }
            }
        });
    }
    @Override
    protected void onStart() {
        // onCreate, onStart and onResume all write the same true value, so the flag is set again
        // whenever the screen comes back.
        super.onStart();
        setOnline();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground closes the screen, so it never sits stopped in the back stack;
        // onDestroy follows.
        finish();

    }

    @Override
    protected void onDestroy() {
        // Marks the user offline, stops the shout thread, which sees isDestroyed() in its catch
        // and returns, and detaches the shout and search listeners.
        super.onDestroy();
        setOffline();
        thread.interrupt();
        if (shoutListener != null) {
            shoutRef.removeEventListener(shoutListener);
        }
        removeSearchListeners();
    }

    @Override
    public void onBackPressed() {
        // Opens the landing screen rather than whatever lies beneath this one in the stack, then
        // finishes this one.
        super.onBackPressed();
        startActivity(new Intent(this, LandingScreen.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOnline();
    }

    public void setOnline(){
        // Writes the same boolean under status in both user_profiles and search so the two copies
        // agree; setOffline mirrors this with false.
        boolean user_status = true;
        mReference.child(current_user.getUid()).child("status").setValue(user_status);
        searchReference.child(current_user.getUid()).child("status").setValue(user_status);
    }

    public void setOffline(){
        boolean user_status = false;
        mReference.child(current_user.getUid()).child("status").setValue(user_status);
        searchReference.child(current_user.getUid()).child("status").setValue(user_status);
    }
}
