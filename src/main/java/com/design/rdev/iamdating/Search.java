/*
 * Runs a profile search screen backed by a Firebase Realtime Database and the Distance Matrix web
 * service. onCreate fills the criteria spinners from string arrays, showing each height in feet
 * and inches and in centimetres. When mobile data or wifi is connected, it lists saved-preference
 * matches among VIP rows, starts a background loop that rotates shouts, and fills the info-bar
 * counters; otherwise it goes back to login. Each search attaches a ChildEventListener to "search"
 * and sends one Volley distance request per row. The response handler filters the row, appends
 * matches to search_helper and rebuilds the adapter. The search button stores criteria in fields
 * that later responses read, so they must be set before the listeners fire.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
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
import com.design.rdev.iamdating.AdapterClasses.ListAdapter;
import com.design.rdev.iamdating.AdapterClasses.SearchRecyclerAdapter;
import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.RequestHelper;
import com.design.rdev.iamdating.Utils.ShoutHelper;
import com.design.rdev.iamdating.Utils.ViewingHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Search extends AppCompatActivity {

    /**
     * Tag for the log lines written by the height conversions, the preference search and the
     * unread-message counter.
     */
    private static final String TAG = Search.class.getSimpleName();
    EditText search_nickname;
    Spinner spinner_for_gender, spinner_for_minAge, spinner_for_maxAge, spinner_for_height_min, spinner_for_height_max, spinner_for_distance;
    ListAdapter gender_adapter, age_adapter, height_adapter, distance_adapter;
    RecyclerView recyclerView;
    SearchRecyclerAdapter mAdapter;
    Button btn_search_action, btn_changeSearch, btn_check_messages, btn_check_requests, btn_check_views, btn_check_likes, btn_check_favorite;
    TextView tv_not_found, tv_shoutbox, tv_shouter_title, tv_views_count, tv_msg_count, tv_request_count, tv_like_count, tv_favored_count;
    View cl_info_bar, main;
    ScrollView search_view;
    Resources resources;
    SharedPreferences preferences, searchPreferences;
    CheckBox cb_online_only, cb_VIP_only;
    /**
     * Backing list for every results adapter built in this class. Adapters are created over this
     * same list, so a match appended here shows once notifyDataSetChanged runs. The search button
     * clears it, and swapper replaces its contents.
     */
    ArrayList<Registration> search_helper = new ArrayList<>();
    String[] gender_list;
    /**
     * Set by the search button and read later inside the Distance Matrix response handlers, so a
     * click changes the criteria for responses still in flight. distance is fixed at 1 and only
     * reaches the first, empty adapter.
     */
    String gender, distance_value, nickname;
    int distance, height_min_value, height_max_value;
    /**
     * text_array and uid_array start with 100 empty slots, but showShouts replaces both with
     * arrays sized to the current shout lists. Index k of one matches index k of the other.
     */
    String[] age_list, distance_list, metric_list_array, text_array = new String[100], uid_array = new String[100];
    /**
     * Shout texts and author uids for the current round of the shout listener, kept in step so the
     * same random index picks a text and its author.
     */
    ArrayList<String> text_list = new ArrayList<>(), uid_list = new ArrayList<>();
    Context mContext;
    /**
     * The shout loop from runShouts. onDestroy interrupts it, and that interrupt is the loop's
     * only way out.
     */
    Thread thread;
    FirebaseUser current_user;
    FirebaseDatabase mDatabase;
    DatabaseReference messagesReference ;
    DatabaseReference searchReference, shoutRef, mReference, requestsRef, viewsRef;
    SharedPreferences.Editor editor;
    FirebaseAuth mAuth;
    // the listener that fills the list shown (saved preferences or the last search), and the shout round's
    ChildEventListener searchListener, shoutListener;
    RequestQueue requestQueue;
    ProgressBar page_loader;
    /**
     * These three lists only ever grow. The counters show their sizes, so a count can rise while
     * the screen lives but never falls.
     */
    ArrayList<ConversationHelper> unread_list = new ArrayList<>();
    ArrayList<RequestHelper> receivedRequestsList = new ArrayList<>();
    ArrayList<ViewingHelper> ViewersList = new ArrayList<>();
    ImageButton btn_hide_info_bar, btn_show_info_bar;

    /**
     * distance_response starts empty and is only handed to the first adapter. request_URL comes
     * from the config class, and each distance request appends the units, origins, destinations
     * and key parameters to it.
     */
    String distance_response = "", request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl(), key = "YOUR_API_KEY";

    /**
     * Order matters here: the views are bound before any of them is touched, and the database
     * references and preferences are set before searchByPreferences and the counters attach
     * listeners that read them. The height spinners show strings built from metric_list_array,
     * while a click reads the chosen position back into metric_list_array. The two therefore have
     * to keep the same length and order.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_view);
        // findViewById looks in the layout inflated by setContentView, so this call must come
        // after it.
        initialiseViews();
        //Android views initialization and linking

        //variables for holding the converted height values
        String []availableMetricsArray;
        String []availableMetricsArrayTwo;
        //temporary result holder(size is set later)
        String []output =null;

        // Profile preferences supply the user's latitude, longitude, units, nickname, country and
        // VIP flag. The search handlers read them again for every row.
        preferences = getSharedPreferences(getString(R.string.profile_data),MODE_PRIVATE);

        //initialising shared preferences
        searchPreferences = getSharedPreferences(getString(R.string.search_pref), MODE_PRIVATE);

        //enabling nickname input
        search_nickname.setEnabled(true);

        // initializing request queue
        requestQueue = Volley.newRequestQueue(this);

        //initializing context
        mContext = this;

        // initializing firebase database to fetch data
        mDatabase = FirebaseDatabase.getInstance();

        //initializing search reference
        searchReference = mDatabase.getReference().child("search");

        //initializing shouts reference
        shoutRef = mDatabase.getReference().child("shouts");

        // initializing database reference for messages
        messagesReference = mDatabase.getReference().child("messages");

        // initializing database reference for interaction requests
        requestsRef = mDatabase.getReference().child("interaction_requests");

        // initializing database reference for views
        viewsRef = mDatabase.getReference().child("views");

        //initializing firebase database to fetch data
        mReference = mDatabase.getReference().child("user_profiles");

        //initializing firebase authenctication instance
        mAuth = FirebaseAuth.getInstance();

        //initializing current user
        current_user = mAuth.getCurrentUser();

        //setting layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(mLayoutManager);

        //getting instance of resources
        resources = getResources();

        // population arrays for spinner from string.xml
        gender_list = resources.getStringArray(R.array.genderNames);
        distance_list = resources.getStringArray(R.array.distances);
        age_list = resources.getStringArray(R.array.age);
        // The height array holds centimetre values as plain numbers. They are parsed as ints for
        // the height filter and converted for display below.
        metric_list_array = resources.getStringArray(R.array.metric_height);

        //converting height array values to inch platform
        availableMetricsArray = CmToFtconversion(metric_list_array);

        //populating metric list to android spinner
        availableMetricsArrayTwo = metricsToAdapter(metric_list_array);

        //combining imperial and metric values for display
        output = ShowMetricsAndImperial(availableMetricsArray, availableMetricsArrayTwo);

        // Worked example: a metric entry of 170 becomes "5'6.92''" from CmToFtconversion and "170
        // cm" from metricsToAdapter, shown together as "5'6.92'' or 170 cm".
        height_adapter = new ListAdapter(mContext,R.layout.spinner_layout,output);
        gender_adapter = new ListAdapter(mContext,R.layout.spinner_layout, gender_list);
        distance_adapter = new ListAdapter(mContext, R.layout.spinner_layout, distance_list);
        age_adapter = new ListAdapter(mContext, R.layout.spinner_layout, age_list);
        //populating eac spinner with information

        spinner_for_gender.setAdapter(gender_adapter);
        spinner_for_distance.setAdapter(distance_adapter);
        spinner_for_minAge.setAdapter(age_adapter);
        // The min and max spinners for age share one adapter, as do the two height spinners, so
        // the same position on either spinner means the same value.
        spinner_for_maxAge.setAdapter(age_adapter);
        spinner_for_height_min.setAdapter(height_adapter);
        spinner_for_height_max.setAdapter(height_adapter);

        //getting user type(standard or vip)
        final boolean user_vip = preferences.getBoolean(getString(R.string.pref_vip),false);

        //setting default distance value
        distance = 1;

        //getting text for nickname
        nickname = search_nickname.getText().toString();

        // calling search by preferences if internet connection is available
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // If mobile data or wifi is connected, the online branch runs. A device without one of
        // them has no info for it.
        if ((cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) || (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)) {

            //mobile data or wifi is connected
            searchByPreferences();
            // searchByPreferences only attaches a listener, so search_helper is still empty here.
            // Matches arrive later from Volley responses, and each match replaces this adapter.
            mAdapter = new SearchRecyclerAdapter(mContext,search_helper,user_vip, distance, distance_response);
            recyclerView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            // Starts the shout thread before the counters. Its first showShouts call happens at
            // once rather than after the first 15 second wait.
            runShouts();

            // Each counter attaches its own listener under current_user's uid, so these four calls
            // assume a signed-in user.
            getUnreadMessagesCount();
            getNewRequestsCount();
            getUncheckedViewsCount();
            getLikeCount();

            } else if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null || cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.DISCONNECTED || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.DISCONNECTED) {
                // when you don't have any Internet connection

                Toast.makeText(this, "You are not connected to internet",Toast.LENGTH_LONG).show();
                //returning to the login screen if there is no internet
                startActivity(new Intent(this, LoginScreen.class));
                // finish drops this screen so back does not return to it. The else-if runs when
                // either network type is missing or DISCONNECTED. If both only report some other
                // state such as CONNECTING, neither branch runs and the screen stays with nothing
                // loaded.
                finish();
        }


        //reading the search criteria on click
        btn_search_action.setOnClickListener(new View.OnClickListener() {
            // Stores the chosen criteria in fields that the search methods read inside their
            // response handlers, then runs the nickname search if a nickname is typed, else the
            // criteria search, in place of the list shown so far.
            @Override
            public void onClick(View v) {

                //showing changeSearch button
                btn_changeSearch.setVisibility(View.VISIBLE);

                //hiding search page
                search_view.setVisibility(View.GONE);

                //clearing previous values from array and reset data input
                search_helper.clear();

                //ensuring that max is always bigger or equal to min
                if (spinner_for_minAge.getSelectedItemPosition() > spinner_for_maxAge.getSelectedItemPosition()){
                    // Spinner positions are compared, not parsed values. For example, min at
                    // position 5 and max at 2 moves max to 5. Age limits are read from these
                    // spinners again when each row arrives, unlike gender, distance and height,
                    // which are captured below at click time.
                    spinner_for_maxAge.setSelection(spinner_for_minAge.getSelectedItemPosition());
                }
                if (spinner_for_height_min.getSelectedItemPosition() > spinner_for_height_max.getSelectedItemPosition()){
                    // Same adjustment for height: max is raised to min's position, so both
                    // centimetre values read below satisfy min <= max when the array is ascending.
                    spinner_for_height_max.setSelection(spinner_for_height_min.getSelectedItemPosition());
                }

                //disabling nickname text input
                search_nickname.setEnabled(false);

                 //getting nickname
                nickname = search_nickname.getText().toString();

                //getting selected gender
                gender = gender_list[spinner_for_gender.getSelectedItemPosition()];

                //getting distance value
                distance_value = distance_list[spinner_for_distance.getSelectedItemPosition()];

                //getting min height value
                height_min_value = Integer.parseInt(metric_list_array[spinner_for_height_min.getSelectedItemPosition()]);

                //getting max height value
                height_max_value = Integer.parseInt(metric_list_array[spinner_for_height_max.getSelectedItemPosition()]);

                if (searchListener != null) {
                    // Without this, the old listener's rows would keep arriving and be appended to
                    // the list just cleared. Requests it already queued are not cancelled.
                    searchReference.removeEventListener(searchListener);
                }
                // Whitespace-only input counts as empty and runs the criteria search. The nickname
                // match itself uses the untrimmed text captured above.
                if (nickname.trim().length() != 0) {
                    // The nickname search ignores the spinner criteria. It filters only by exact
                    // nickname and by excluding the user's own row.
                    SearchByNickname();
                } else {
                    SearchBySpinnerCriteria();
                }
            }
        });

        //hiding cl_info_bar on launch
        cl_info_bar.setVisibility(View.INVISIBLE);

        //declaring listeners, to display and hide info bar
        View.OnClickListener show_OnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Slides the info bar in from its own width to the left. The two buttons then
                // cross-fade and swap visibility, so only one of show and hide is visible at a
                // time.
                appearAnimation();
                btn_show_info_bar.startAnimation(AnimationUtils.loadAnimation(Search.this,R.anim.fade_out));
                btn_hide_info_bar.startAnimation(AnimationUtils.loadAnimation(Search.this,R.anim.fade_in));
                btn_show_info_bar.setVisibility(View.INVISIBLE);
                btn_hide_info_bar.setVisibility(View.VISIBLE);
                // Turns the hide button from 0 to -45 degrees about its centre and holds the end
                // angle.
                rotateIn();
            }
        };

        View.OnClickListener hide_OnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reverse of the show listener: the bar slides out, the show button returns, and
                // rotateOut turns it back from -45 to 0 degrees.
                disappearAnimation();
                btn_show_info_bar.startAnimation(AnimationUtils.loadAnimation(Search.this,R.anim.fade_in));
                btn_hide_info_bar.startAnimation(AnimationUtils.loadAnimation(Search.this,R.anim.fade_out));
                btn_show_info_bar.setVisibility(View.VISIBLE);
                btn_hide_info_bar.setVisibility(View.INVISIBLE);
                rotateOut();
            }
        };

        //setting listeners

        btn_show_info_bar.setOnClickListener(show_OnClickListener);
        // Both listeners stay attached for the life of the screen, and clicking swaps which button
        // is visible.
        btn_hide_info_bar.setOnClickListener(hide_OnClickListener);
    }

    /**
     * toProfile, toMessages, toPhotos, toChat and toAppSettings each take a View, so a layout
     * onClick can call them. Each opens its screen and then finishes this one, which runs
     * onDestroy and stops the shout thread and the search and shout listeners.
     */
    public void toProfile (View v){
        startActivity(new Intent(this, UserScreen.class));
        finish();
    }

    public void toMessages (View v){
        startActivity(new Intent(this, Messages.class));
        finish();
    }

    public void toPhotos (View v){
        startActivity(new Intent(this, Photos.class));
        finish();
    }

    public void toChat (View v){
        startActivity(new Intent(this,Chat.class));
        finish();
    }

    public void toAppSettings (View v){
        startActivity(new Intent(this,AppSettings.class));
        finish();
    }

    /**
     * Unlike the other navigation handlers, this one leaves the screen in place and only shows a
     * toast.
     */
    public void toHelp (View v){
        Toast.makeText(this, "Unavailable on beta testing version", Toast.LENGTH_LONG).show();
    }

    /**
     * Binds every field this class reads from the layout. Any new view field has to be looked up
     * here, because onCreate uses them right after this call.
     */
    private void initialiseViews (){
        //initialising views
        search_nickname = findViewById(R.id.et_search_nickname);
        spinner_for_gender = findViewById(R.id.sp_gender_spinner);
        spinner_for_minAge = findViewById(R.id.sp_ageMin_spinner);
        spinner_for_maxAge = findViewById(R.id.sp_ageMax_spinner);
        spinner_for_height_min = findViewById(R.id.sp_height_spinner_min);
        spinner_for_height_max = findViewById(R.id.sp_height_spinner_max);
        spinner_for_distance = findViewById(R.id.sp_distance_spinner);
        recyclerView = findViewById(R.id.rv_search);
        btn_search_action = findViewById(R.id.btn_search_action);
        tv_not_found = findViewById(R.id.tv_not_found);
        search_view = findViewById(R.id.search_scroll_view);
        btn_changeSearch = findViewById(R.id.changeSearch);
        tv_shoutbox = findViewById(R.id.tv_shoutbox);
        tv_shouter_title = findViewById(R.id.tv_shouter_title);
        btn_hide_info_bar = findViewById(R.id.btn_hide_info_bar);
        btn_show_info_bar = findViewById(R.id.btn_show_info_bar);
        cl_info_bar = findViewById(R.id.cl_info_bar);

        //info bar information
        tv_msg_count = findViewById(R.id.tv_msg_count);
        tv_request_count = findViewById(R.id.tv_request_count);
        tv_views_count = findViewById(R.id.tv_views_count);
        tv_like_count = findViewById(R.id.tv_like_count);
        tv_favored_count = findViewById(R.id.tv_favored_count);
        btn_check_messages = findViewById(R.id.btn_check_messages);
        btn_check_requests = findViewById(R.id.btn_check_requests);
        btn_check_views = findViewById(R.id.btn_check_views);
        btn_check_likes = findViewById(R.id.btn_check_likes);
        btn_check_favorite = findViewById(R.id.btn_check_favorite);

        //main layouts
        main = findViewById(R.id.main);
        page_loader = findViewById(R.id.page_loader);
    }


    //methods based on different search criteria
    //search by spinner criteria
    public void SearchBySpinnerCriteria(){

        // addChildEventListener calls onChildAdded once for every existing child and then for each
        // new one. Every row under "search" therefore sends its own Distance Matrix request.
        // Calling this method again adds another listener, which replays all rows; the search
        // button removes the last one first.
        searchReference.addChildEventListener(searchListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // Each row under "search" is mapped onto Registration. Its age is stored as a
                // string and parsed to int just below, so a non-numeric age throws
                // NumberFormatException inside this callback.
                Registration registration = dataSnapshot.getValue(Registration.class);

                //fetching data from database
                String gender_from_database = registration.getUser_gender();
                String country_from_db = registration.getCountry();
                String nick_from_db = registration.getNickname();
                int age_from_database = Integer.parseInt(registration.getAge());
                // Read from the spinners each time a row arrives, so moving the age spinners while
                // rows still load changes the limits for the rest of them.
                int age_limit_min = Integer.parseInt(age_list[spinner_for_minAge.getSelectedItemPosition()]);
                int age_limit_max = Integer.parseInt(age_list[spinner_for_maxAge.getSelectedItemPosition()]);
                // Only rows marked verified can match, whatever the other criteria.
                boolean real_user = registration.isVerified();
                int height_from_database = registration.getHeight();

                //getting external user location for data extraction
                String destination_latitude = registration.getLatitude();
                String destination_longitude = registration.getLongitude();

                //setting data
                String destination = destination_latitude + "," + destination_longitude;

                //getting current user location. Used for data extraction
                String place_latitude = preferences.getString((getString(R.string.pref_latitude)),"");
                String place_longitude = preferences.getString((getString(R.string.pref_longitude)),"");

                // The origin and destination are "lat,lng" strings. With no stored location, the
                // origin is just ",".
                String origin = place_latitude + "," + place_longitude;

                //getting unit of measure
                String units = preferences.getString(getString(R.string.pref_units),"");
                // The stored units value is passed unchanged as the units parameter and decides
                // the unit of the returned distance text.
                String distance_unity = "units="+units;

                //getting current user's nickname and country
                final String my_nickname = preferences.getString((getString(R.string.pref_nickname)),"");
                // my_country restricts matches to the user's own country, and my_nickname keeps
                // the user's own row out of the results.
                final String my_country = preferences.getString((getString(R.string.pref_country)),"");

                //forming request url
                String request_url = request_URL+distance_unity+"&origins="+origin+"&destinations="+destination+"&key="+key;

                //fetching result from Google matrix API
                JsonObjectRequest distance_request = new JsonObjectRequest(request_url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The distance is read from rows[0].elements[0].distance.text. When the
                        // service returns no distance object for a pair, a JSONException is
                        // thrown, the catch below logs it, and that row is left out.
                        try {

                            //extracting and parsing data
                            String distance_text = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements")
                                    .getJSONObject(0).getJSONObject("distance").getString("text");

                            // The text is split on spaces so that cutter[0] holds the number and
                            // cutter[1] the unit. The limit is compared in whatever unit the units
                            // parameter asked for, metres being turned into kilometres below.
                            String [] cutter = distance_text.split(" ");
                            // distance_value is the selected distance entry, parsed here. A
                            // non-numeric entry would throw NumberFormatException, which the
                            // JSONException catch does not handle.
                            int distance_limit = Integer.parseInt(distance_value);
                            long distance_manage = 0;
                            if (cutter[0].contains(",")){
                                // Worked example: "1,234 km" gives parts "1" and "234", joined to
                                // "1234" and rounded to 1234.
                                String [] distance_parts = cutter[0].split(",");

                                String distance_digits = distance_parts[0] + distance_parts[1];
                                double distance_number = Double.parseDouble(distance_digits);
                                distance_manage = Math.round(distance_number);
                            } else {
                                // Worked example: "12.6 km" parses to 12.6 and Math.round gives
                                // 13.
                                double distance_number = Double.parseDouble(cutter[0]);
                                distance_manage = Math.round(distance_number);
                            }
                            // Under a kilometre the text is in metres ("850 m"), counted here in km.
                            if (cutter[1].equals("m")){
                                // Worked example: "850 m" becomes 0.85 and rounds to 1, while "400
                                // m" becomes 0.4 and rounds to 0. So short distances pass any
                                // limit of 1 or more.
                                distance_manage = Math.round(Double.parseDouble(cutter[0]) / 1000);
                            }

                            Log.i("message: ", String.valueOf(distance_manage)+"miles");
                            // Every test must hold: gender equals the chosen entry, rounded
                            // distance is at most the limit, age and height fall inside the
                            // inclusive ranges, the row is verified, the country equals the
                            // user's, and the nickname differs from the user's.
                            if(gender_from_database.equals(gender) && distance_manage <= distance_limit && age_from_database >= age_limit_min && age_from_database <= age_limit_max && real_user && height_from_database >= height_min_value && height_from_database <= height_max_value && country_from_db.equals(my_country) && !nick_from_db.equals(my_nickname)){

                                //getting user type(standard or vip)
                                boolean user_vip = preferences.getBoolean(getString(R.string.pref_vip),false);

                                //data extracted from database is populated to array
                                search_helper.add(registration);

                                //constructor for SearchRecyclerAdapter class(mContext, search_helper, user_vip, distance, distance text)
                                mAdapter = new SearchRecyclerAdapter(mContext,search_helper, user_vip, distance_manage, distance_text);
                                recyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();

                                // Re-enabled here too, since the search button disabled the
                                // nickname box.
                                search_nickname.setEnabled(true);
                                tv_not_found.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else if (search_helper.isEmpty()){
                                // Responses come back in any order. A non-match shows "not found"
                                // only while nothing has matched yet, and a later match hides it
                                // again. Once the list has an entry, non-matches change nothing.
                                tv_not_found.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    // Network or HTTP errors are ignored, so that row simply never appears and
                    // "not found" is not shown for it.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                // Re-enabled as soon as the request is queued, before any response, so the user
                // can edit the nickname while results load.
                search_nickname.setEnabled(true);
                // Volley runs the request off the main thread and delivers onResponse on the main
                // thread, where the views above are updated.
                requestQueue.add(distance_request);
            }

            // Changes, removals and moves under "search" are not handled, so the list keeps rows
            // as they were when first added.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //search by nickname
    public void SearchByNickname (){

        // Clears again, in case this method is reached without the search button, which already
        // clears the list.
        search_helper.clear();

        searchReference.addChildEventListener(searchListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Registration registration = dataSnapshot.getValue(Registration.class);

                //fetching data from database
                String nick_from_db = registration.getNickname();
                // Both locals hold the same nickname: one is used for the match and the other for
                // excluding the user's own row.
                String nickname_from_database = registration.getNickname();
                // The results of these three parses are not kept. They still throw if the age or a
                // spinner entry is not numeric.
                Integer.parseInt(registration.getAge());
                Integer.parseInt(age_list[spinner_for_minAge.getSelectedItemPosition()]);
                Integer.parseInt(age_list[spinner_for_maxAge.getSelectedItemPosition()]);

                //getting external user location for data extraction
                final String destination_latitude = registration.getLatitude();
                final String destination_longitude = registration.getLongitude();

                //setting data
                final String destination = destination_latitude + "," + destination_longitude;

                //getting current user location. Used for data extraction
                String place_latitude = preferences.getString((getString(R.string.pref_latitude)),"");
                String place_longitude = preferences.getString((getString(R.string.pref_longitude)),"");

                // The distance is fetched only for display in the result row. This search does not
                // filter on it.
                final String origin = place_latitude + "," + place_longitude;

                //getting unit of measure
                String units = preferences.getString(getString(R.string.pref_units),"");
                String distance_unity = "units="+units;

                //getting current user's nickname
                final String my_nickname = preferences.getString((getString(R.string.pref_nickname)),"");

                //forming request url
                String request_url = request_URL+distance_unity+"&origins="+origin+"&destinations="+destination+"&key="+key;

                //fetching result from Google matrix API
                JsonObjectRequest distance_request = new JsonObjectRequest(request_url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            //extracting and parsing data
                            String distance_text = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements")
                                    .getJSONObject(0).getJSONObject("distance").getString("text");

                            String [] cutter = distance_text.split(" ");
                            // The parsed limit is discarded, since distance plays no part in a
                            // nickname match.
                            Integer.parseInt(distance_value);
                            long distance_manage = 0;
                            if (cutter[0].contains(",")){
                                String [] distance_parts = cutter[0].split(",");

                                String distance_digits = distance_parts[0] + distance_parts[1];
                                double distance_number = Double.parseDouble(distance_digits);
                                distance_manage = Math.round(distance_number);
                            } else {
                                double distance_number = Double.parseDouble(cutter[0]);
                                distance_manage = Math.round(distance_number);
                            }
                            // Under a kilometre the text is in metres ("850 m"), counted here in km.
                            if (cutter[1].equals("m")){
                                distance_manage = Math.round(Double.parseDouble(cutter[0]) / 1000);
                            }
                            // A row matches only when its nickname equals the captured text
                            // exactly, with case and spaces counting. No verified, country, age or
                            // height test applies here.
                            if(nickname_from_database.equals(nickname) && !nick_from_db.equals(my_nickname)){

                                //getting user type(standard or vip)
                                boolean user_vip = preferences.getBoolean(getString(R.string.pref_vip),false);

                                //data extracted from database is populated to array
                                search_helper.add(registration);

                                //constructor for SearchRecyclerAdapter class(mContext, search_helper, user_vip, distance, distance text)
                                mAdapter = new SearchRecyclerAdapter(mContext,search_helper, user_vip, distance_manage, distance_text);
                                recyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();

                                search_nickname.setEnabled(true);
                                // Clearing the box does not affect later responses, which still
                                // compare against the nickname field captured at click time. So
                                // several rows with that nickname can all be listed.
                                search_nickname.setText("");
                                tv_not_found.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else if (search_helper.isEmpty()){
                                tv_not_found.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                search_nickname.setEnabled(true);
                requestQueue.add(distance_request);

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //VIP search
    public void VipSearch (){

        // Same flow as the criteria search, with one extra test: the row's own VIP flag must be
        // true.
        search_helper.clear();

        searchReference.addChildEventListener(searchListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Registration registration = dataSnapshot.getValue(Registration.class);

                //fetching data from database
                String gender_from_database = registration.getUser_gender();
                String country_from_db = registration.getCountry();
                String nick_from_db = registration.getNickname();
                int age_from_database = Integer.parseInt(registration.getAge());
                int age_limit_min = Integer.parseInt(age_list[spinner_for_minAge.getSelectedItemPosition()]);
                int age_limit_max = Integer.parseInt(age_list[spinner_for_maxAge.getSelectedItemPosition()]);
                boolean real_user = registration.isVerified();
                // The row's VIP flag, added below to the usual criteria tests.
                boolean VIP = registration.isVip();
                int height_from_database = registration.getHeight();

                //getting external user location for data extraction
                final String destination_latitude = registration.getLatitude();
                final String destination_longitude = registration.getLongitude();

                //setting data
                final String destination = destination_latitude + "," + destination_longitude;

                //getting current user location. Used for data extraction
                String place_latitude = preferences.getString((getString(R.string.pref_latitude)),"");
                String place_longitude = preferences.getString((getString(R.string.pref_longitude)),"");

                final String origin = place_latitude + "," + place_longitude;

                //getting unit of measure
                String units = preferences.getString(getString(R.string.pref_units),"");
                String distance_unity = "units="+units;

                //getting current user's nickname and country
                final String my_nickname = preferences.getString((getString(R.string.pref_nickname)),"");
                final String my_country = preferences.getString((getString(R.string.pref_country)),"");

                //forming request url
                String request_url = request_URL+distance_unity+"&origins="+origin+"&destinations="+destination+"&key="+key;

                //fetching result from Google matrix API
                JsonObjectRequest distance_request = new JsonObjectRequest(request_url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            //extracting and parsing data
                            String distance_text = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements")
                                    .getJSONObject(0).getJSONObject("distance").getString("text");

                            String [] cutter = distance_text.split(" ");
                            int distance_limit = Integer.parseInt(distance_value);
                            long distance_manage = 0;
                            if (cutter[0].contains(",")){
                                String [] distance_parts = cutter[0].split(",");

                                String distance_digits = distance_parts[0] + distance_parts[1];
                                double distance_number = Double.parseDouble(distance_digits);
                                distance_manage = Math.round(distance_number);
                            } else {
                                double distance_number = Double.parseDouble(cutter[0]);
                                distance_manage = Math.round(distance_number);
                            }
                            // Under a kilometre the text is in metres ("850 m"), counted here in km.
                            if (cutter[1].equals("m")){
                                distance_manage = Math.round(Double.parseDouble(cutter[0]) / 1000);
                            }
                            Log.i("message: ", String.valueOf(distance_manage)+"miles");
                            // The criteria tests of the spinner search plus VIP. Any one failing
                            // leaves the row out.
                            if(gender_from_database.equals(gender) && distance_manage <= distance_limit && age_from_database >= age_limit_min && age_from_database <= age_limit_max && real_user && VIP && height_from_database >= height_min_value && height_from_database <= height_max_value && country_from_db.equals(my_country) && !nick_from_db.equals(my_nickname)){

                                //getting user type(standard or vip)
                                boolean user_vip = preferences.getBoolean(getString(R.string.pref_vip),false);

                                //data extracted from database is populated to array
                                search_helper.add(registration);

                                //constructor for SearchRecyclerAdapter class(mContext, search_helper, user_vip, distance, distance text)
                                mAdapter = new SearchRecyclerAdapter(mContext,search_helper, user_vip, distance_manage, distance_text );
                                // As in the other searches, a new adapter per match carries the
                                // latest match's distance and text.
                                recyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();

                                search_nickname.setEnabled(true);
                                tv_not_found.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else if (search_helper.isEmpty()){
                                tv_not_found.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                search_nickname.setEnabled(true);
                requestQueue.add(distance_request);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //ONLINE search
    public void OnlineSearch (){

        // Same flow as the criteria search, but rows must also have their status flag set.
        search_helper.clear();
        
        searchReference.addChildEventListener(searchListener = new ChildEventListener() {
            
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Registration registration = dataSnapshot.getValue(Registration.class);

                //fetching data from database
                String gender_from_database = registration.getUser_gender();
                String country_from_db = registration.getCountry();
                String nick_from_db = registration.getNickname();
                int age_from_database = Integer.parseInt(registration.getAge());
                int age_limit_min = Integer.parseInt(age_list[spinner_for_minAge.getSelectedItemPosition()]);
                int age_limit_max = Integer.parseInt(age_list[spinner_for_maxAge.getSelectedItemPosition()]);
                boolean real_user = registration.isVerified();
                // The row's status flag, required to be true in the match test below.
                boolean status = registration.isStatus();
                int height_from_database = registration.getHeight();

                //getting external user location for data extraction
                final String destination_latitude = registration.getLatitude();
                final String destination_longitude = registration.getLongitude();

                //setting data
                final String destination = destination_latitude + "," + destination_longitude;

                //getting current user location. Used for data extraction
                String place_latitude = preferences.getString((getString(R.string.pref_latitude)),"");
                String place_longitude = preferences.getString((getString(R.string.pref_longitude)),"");

                final String origin = place_latitude + "," + place_longitude;

                //getting unit of measure
                String units = preferences.getString(getString(R.string.pref_units),"");
                String distance_unity = "units="+units;

                //getting current user's nickname and country
                final String my_nickname = preferences.getString((getString(R.string.pref_nickname)),"");
                final String my_country = preferences.getString((getString(R.string.pref_country)),"");

                //forming request url
                String request_url = request_URL+distance_unity+"&origins="+origin+"&destinations="+destination+"&key="+key;

                //fetching result from Google matrix API
                JsonObjectRequest distance_request = new JsonObjectRequest(request_url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            //extracting and parsing data
                            String distance_text = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements")
                                    .getJSONObject(0).getJSONObject("distance").getString("text");

                            String [] cutter = distance_text.split(" ");
                            int distance_limit = Integer.parseInt(distance_value);
                            long distance_manage = 0;
                            if (cutter[0].contains(",")){
                                String [] distance_parts = cutter[0].split(",");

                                String distance_digits = distance_parts[0] + distance_parts[1];
                                double distance_number = Double.parseDouble(distance_digits);
                                distance_manage = Math.round(distance_number);
                            } else {
                                double distance_number = Double.parseDouble(cutter[0]);
                                distance_manage = Math.round(distance_number);
                            }
                            // Under a kilometre the text is in metres ("850 m"), counted here in km.
                            if (cutter[1].equals("m")){
                                distance_manage = Math.round(Double.parseDouble(cutter[0]) / 1000);
                            }
                            Log.i("message: ", String.valueOf(distance_manage)+"miles");
                            // The criteria tests plus status. Distance is still compared in the
                            // unit the units parameter asked for.
                            if(gender_from_database.equals(gender) && distance_manage <= distance_limit && age_from_database >= age_limit_min && age_from_database <= age_limit_max && real_user && status && height_from_database >= height_min_value && height_from_database <= height_max_value && country_from_db.equals(my_country) && !nick_from_db.equals(my_nickname)){

                                //getting user type(standard or vip)
                                boolean user_vip = preferences.getBoolean(getString(R.string.pref_vip),false);

                                //data extracted from database is populated to array
                                search_helper.add(registration);

                                //constructor for SearchRecyclerAdapter class(mContext, search_helper, user_vip, distance, distance text)
                                mAdapter = new SearchRecyclerAdapter(mContext,search_helper, user_vip, distance_manage, distance_text );
                                // A new adapter per match over the shared list, so earlier matches
                                // stay listed.
                                recyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();

                                search_nickname.setEnabled(true);
                                tv_not_found.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else if (search_helper.isEmpty()){
                                tv_not_found.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                search_nickname.setEnabled(true);
                requestQueue.add(distance_request);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //VIP and ONLINE search
    public void VIPandOLINESearch (){

        // Combines both extra tests: a row must be VIP and have its status set, besides all the
        // criteria tests.
        search_helper.clear();
        searchReference.addChildEventListener(searchListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Registration registration = dataSnapshot.getValue(Registration.class);

                //fetching data from database
                String gender_from_database = registration.getUser_gender();
                String country_from_db = registration.getCountry();
                String nick_from_db = registration.getNickname();
                int age_from_database = Integer.parseInt(registration.getAge());
                int age_limit_min = Integer.parseInt(age_list[spinner_for_minAge.getSelectedItemPosition()]);
                int age_limit_max = Integer.parseInt(age_list[spinner_for_maxAge.getSelectedItemPosition()]);
                boolean real_user = registration.isVerified();
                boolean VIP = registration.isVip();
                // Both flags are read here and required together in the test below.
                boolean status = registration.isStatus();
                int height_from_database = registration.getHeight();

                //getting external user location for data extraction
                final String destination_latitude = registration.getLatitude();
                final String destination_longitude = registration.getLongitude();

                //setting data
                final String destination = destination_latitude + "," + destination_longitude;

                //getting current user location. Used for data extraction
                String place_latitude = preferences.getString((getString(R.string.pref_latitude)),"");
                String place_longitude = preferences.getString((getString(R.string.pref_longitude)),"");

                final String origin = place_latitude + "," + place_longitude;

                //getting unit of measure
                String units = preferences.getString(getString(R.string.pref_units),"");
                String distance_unity = "units="+units;

                //getting current user's nickname and country
                final String my_nickname = preferences.getString((getString(R.string.pref_nickname)),"");
                final String my_country = preferences.getString((getString(R.string.pref_country)),"");

                //forming request url
                String request_url = request_URL+distance_unity+"&origins="+origin+"&destinations="+destination+"&key="+key;

                //fetching result from Google matrix API
                JsonObjectRequest distance_request = new JsonObjectRequest(request_url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            //extracting and parsing data
                            String distance_text = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements")
                                    .getJSONObject(0).getJSONObject("distance").getString("text");

                            String [] cutter = distance_text.split(" ");
                            int distance_limit = Integer.parseInt(distance_value);
                            long distance_manage = 0;
                            if (cutter[0].contains(",")){
                                String [] distance_parts = cutter[0].split(",");

                                String distance_digits = distance_parts[0] + distance_parts[1];
                                double distance_number = Double.parseDouble(distance_digits);
                                distance_manage = Math.round(distance_number);
                            } else {
                                double distance_number = Double.parseDouble(cutter[0]);
                                distance_manage = Math.round(distance_number);
                            }
                            // Under a kilometre the text is in metres ("850 m"), counted here in km.
                            if (cutter[1].equals("m")){
                                distance_manage = Math.round(Double.parseDouble(cutter[0]) / 1000);
                            }
                            Log.i("message: ", String.valueOf(distance_manage)+"miles");
                            // The strictest filter in the class: criteria, verified, status and
                            // VIP must all hold.
                            if(gender_from_database.equals(gender) && distance_manage <= distance_limit && age_from_database >= age_limit_min && age_from_database <= age_limit_max && real_user && status && VIP && height_from_database >= height_min_value && height_from_database <= height_max_value && country_from_db.equals(my_country) && !nick_from_db.equals(my_nickname)){

                                //getting user type(standard or vip)
                                boolean user_vip = preferences.getBoolean(getString(R.string.pref_vip),false);

                                //data extracted from database is populated to array
                                search_helper.add(registration);

                                //constructor for SearchRecyclerAdapter class(mContext, search_helper, user_vip, distance, distance text)
                                mAdapter = new SearchRecyclerAdapter(mContext,search_helper, user_vip, distance_manage, distance_text );
                                // As elsewhere, the adapter is rebuilt for each match and holds
                                // the last match's distance.
                                recyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();

                                search_nickname.setEnabled(true);
                                tv_not_found.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else if (search_helper.isEmpty()){
                                tv_not_found.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                search_nickname.setEnabled(true);
                requestQueue.add(distance_request);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Lets a layout onClick re-enable the nickname box after a search disabled it.
     */
    public void enable(View v){
        search_nickname.setEnabled(true);
    }

    //methods to convert units of measure 1.cm to ft 2.cm values for the adapter
    // 3.showing both metrics in spinner

    //cm to ft

    public String [] CmToFtconversion (String []metrics){

        //array for data
        ArrayList<String> ft_values = new ArrayList<>() ;

        // The array allocated here is replaced on each pass by the list converted so far, so after
        // the loop it holds one entry per input. An empty input returns a zero-length array.
        String [] ft_result = new String[metrics.length];
        for (int i = 0; i < metrics.length; i++) {
            double cm_value = Double.parseDouble(metrics[i]);
            // Worked example for 170: 170 / 2.54 = 66.929 inches, / 12 = 5.577 feet, floored to 5.
            // The remainder is 66.929 - 60 = 6.929 inches.
            double ft_values_transformer = cm_value / 2.54 / 12;
            double floor_value = Math.floor(ft_values_transformer);
            double inch_value = Math.abs((cm_value / 2.54) - (12 * floor_value));
            //keeping only the first four characters of the inch value
            String inches_converted = String.valueOf(Math.nextAfter(inch_value, 3));
            // Joins the whole feet and the cut inches, for example 5 and "6.92" giving "5'6.92''".
            String ft_holder = String.valueOf((int) floor_value) + "'" + inches_converted.substring(0, 4) + "''";
            ft_values.add(i,ft_holder);
            ft_result = ft_values.toArray(new String[0]);
            // ft_result[i] exists here because the array was just rebuilt from a list of i + 1
            // entries.
            Log.i(TAG, ft_result [i]);
        }
        return ft_result;

    }

    //converting metrics to fit android standards
    public String [] metricsToAdapter(String []metrics){

        ArrayList<String> metricToAdapterList = new ArrayList<>() ;

        String [] metric_holders = new String[metrics.length];

        for(int i = 0; i < metrics.length; i++){

            metricToAdapterList.add(i,  metrics[i]+ " cm");
            // Rebuilt on each pass like the feet array, ending with every value suffixed, for
            // example "170" becoming "170 cm".
            metric_holders = metricToAdapterList.toArray(new String[0]);
        }
        return  metric_holders;
    }


    //displaying both convertions together
    public String [] ShowMetricsAndImperial(String[]convertedToImperial, String []availableMetricsArrayTwo){

        // The output length follows the imperial array, so the metric array must be at least as
        // long. Index i of both describes the same height.
        String [] output = new String[convertedToImperial.length];

        for (int i = 0; i < output.length; i++) {
            output[i] = convertedToImperial[i] + " or " + availableMetricsArrayTwo[i];
            Log.e(TAG, output[i]);
        }
        return output;
    }

    //search by user's preferences
    public void searchByPreferences (){

        // Only rows whose vip child equals true are delivered, ordered by that child. They are
        // then filtered by the saved search preferences rather than the spinners.
        Query vipQuery = searchReference.orderByChild("vip").equalTo(true);

        vipQuery.addChildEventListener(searchListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                Registration registration = dataSnapshot.getValue(Registration.class);

                //fetching data from database
                String gender_from_database = registration.getUser_gender();
                String country_from_db = registration.getCountry();
                String nick_from_db = registration.getNickname();
                int age_from_database = Integer.parseInt(registration.getAge());
                // These parses are not kept and the spinners play no part in this filter. A
                // non-numeric spinner entry would still throw here.
                Integer.parseInt(age_list[spinner_for_minAge.getSelectedItemPosition()]);
                Integer.parseInt(age_list[spinner_for_maxAge.getSelectedItemPosition()]);
                boolean real_user = registration.isVerified();
                int height_from_database = registration.getHeight();

                //getting external user location for data extraction
                final String destination_latitude = registration.getLatitude();
                final String destination_longitude = registration.getLongitude();

                //setting data
                final String destination = destination_latitude + "," + destination_longitude;

                //getting current user location. Used for data extraction
                String place_latitude = preferences.getString((getString(R.string.pref_latitude)),"");
                String place_longitude = preferences.getString((getString(R.string.pref_longitude)),"");

                final String origin = place_latitude + "," + place_longitude;

                //getting unit of measure
                String units = preferences.getString(getString(R.string.pref_units),"");
                String distance_unity = "units="+units;

                //getting current user's nickname and country
                final String my_nickname = preferences.getString((getString(R.string.pref_nickname)),"");
                final String my_country = preferences.getString((getString(R.string.pref_country)),"");

                //forming request url
                String request_url = request_URL+distance_unity+"&origins="+origin+"&destinations="+destination+"&key="+key;

                //fetching result from Google matrix API
                JsonObjectRequest distance_request = new JsonObjectRequest(request_url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            //extracting and parsing data
                            String distance_text = response.getJSONArray("rows").getJSONObject(0).getJSONArray("elements")
                                    .getJSONObject(0).getJSONObject("distance").getString("text");
                            Log.e(TAG, distance_text);

                            String [] cutter = distance_text.split(" ");
                            // The distance is parsed the same way as in the other searches: commas
                            // removed, rounded, and metres divided by 1000.
                            long distance_manage = 0;
                            if (cutter[0].contains(",")){
                                String [] distance_parts = cutter[0].split(",");

                                String distance_digits = distance_parts[0] + distance_parts[1];
                                double distance_number = Double.parseDouble(distance_digits);
                                distance_manage = Math.round(distance_number);
                            } else {
                                double distance_number = Double.parseDouble(cutter[0]);
                                distance_manage = Math.round(distance_number);
                            }
                            // Under a kilometre the text is in metres ("850 m"), counted here in km.
                            if (cutter[1].equals("m")){
                                distance_manage = Math.round(Double.parseDouble(cutter[0]) / 1000);
                            }
                            long distance_extracts = distance_manage;
                            Log.i("message: ", String.valueOf(distance_manage)+"miles");

                            // Defaults apply when no search preference was saved. With "" for
                            // gender, 0 for distance and 0 as the max age, no row with a gender
                            // and a positive age can pass, so the user sees "not found".
                            String search_pref_gender = searchPreferences.getString((getString(R.string.searc_pref_gender)),"");
                            int search_pref_distance = searchPreferences.getInt((getString(R.string.searc_pref_distance)),0);
                            int search_pref_age_min = searchPreferences.getInt((getString(R.string.searc_pref_ageMin)),0);
                            int search_pref_age_max = searchPreferences.getInt((getString(R.string.searc_pref_ageMax)),0);
                            int search_pref_height_min = searchPreferences.getInt((getString(R.string.searc_pref_heightMin)),0);
                            int search_pref_height_max = searchPreferences.getInt((getString(R.string.searc_pref_heightMax)),0);

                            // Same shape as the criteria search, but the gender, distance, age and
                            // height limits come from the saved search preferences. Verified, same
                            // country and not-own-nickname still apply.
                            if(gender_from_database.equals(search_pref_gender) && distance_extracts <= search_pref_distance && age_from_database >= search_pref_age_min && age_from_database <= search_pref_age_max && real_user && height_from_database >= search_pref_height_min && height_from_database <= search_pref_height_max && country_from_db.equals(my_country) && !nick_from_db.equals(my_nickname)){

                                //getting user type(standard or vip)
                                boolean user_vip = preferences.getBoolean(getString(R.string.pref_vip),false);

                                //data extracted from database is populated to array
                                search_helper.add(registration);

                                //constructor for SearchRecyclerAdapter class(mContext, search_helper, user_vip, distance, distance text)
                                mAdapter = new SearchRecyclerAdapter(mContext,search_helper, user_vip, distance_extracts, distance_text);
                                recyclerView.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();

                                search_nickname.setEnabled(true);
                                tv_not_found.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                                // Within this class, only this listener's responses hide page_loader
                                // and show main and the info-bar button, a failed one too. If no
                                // VIP row arrives, they keep their layout state.
                                page_loader.setVisibility(View.GONE);
                                main.setVisibility(View.VISIBLE);
                                btn_show_info_bar.setVisibility(View.VISIBLE);

                            } else if (search_helper.isEmpty()){
                                // A non-match before any match also reveals the page, so the
                                // loader does not stay up when nothing qualifies.
                                page_loader.setVisibility(View.GONE);
                                main.setVisibility(View.VISIBLE);
                                btn_show_info_bar.setVisibility(View.VISIBLE);
                                tv_not_found.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response without a distance still reveals the page, though that
                            // row is left out.
                            page_loader.setVisibility(View.GONE);
                            main.setVisibility(View.VISIBLE);
                            btn_show_info_bar.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request reveals the page too. Whichever response arrives first,
                        // a success or a failure, takes down the loader.
                        page_loader.setVisibility(View.GONE);
                        main.setVisibility(View.VISIBLE);
                        btn_show_info_bar.setVisibility(View.VISIBLE);
                    }
                });
                search_nickname.setEnabled(true);
                requestQueue.add(distance_request);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * A layout onClick handler that brings the criteria form back. It leaves the current listener
     * and list in place until the next search click clears them.
     */
    public void changeSearch (View v){

        //hiding extra details
        btn_changeSearch.setVisibility(View.GONE);
        tv_not_found.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        //showning spinner search
        search_view.setVisibility(View.VISIBLE);
    }

    public void showShouts (){

        //picking a random shout from firebase DB and showing it with its author's nickname

        // Each round replaces the last round's listener, whose shouts it reads again.
        if (shoutListener != null) {
            shoutRef.removeEventListener(shoutListener);
        }
        // limitToLast(20) delivers the last 20 shouts by key, each through onChildAdded. The
        // second argument is the previous sibling's key, null for the first. Each arrival picks a
        // fresh random shout from those loaded so far, so the box can change up to 20 times in one
        // round.
        shoutRef.limitToLast(20).addChildEventListener(shoutListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // A round's first shout has no previous one: the lists start afresh.
                if (s == null) {
                    text_list.clear();
                    uid_list.clear();
                }
                if (dataSnapshot.exists()) {

                    //getting shout data and placing in the available space
                    ShoutHelper shoutHelper = dataSnapshot.getValue(ShoutHelper.class);
                    // Adds getChildrenCount() / 3 copies, each inserted at the front. A shout with
                    // 3 to 5 fields adds one copy, 6 adds two, and fewer than 3 adds none. If the
                    // lists are still empty at the pick below, nextInt(0) throws
                    // IllegalArgumentException.
                    for (int i = 0; i < dataSnapshot.getChildrenCount() / 3; i++)
                        text_list.add(i, shoutHelper.getText());

                    //placing data into ArrayLIst
                    for (int i = 0; i < dataSnapshot.getChildrenCount() / 3; i++)
                        uid_list.add(i, shoutHelper.getUid());

                    //converting Arraylist
                    text_array = text_list.toArray(new String[0]);
                    // The arrays are rebuilt from the lists on each arrival, so their length is
                    // the number of entries so far in this round.
                    uid_array = uid_list.toArray(new String[0]);

                    //generating a random number to pick a random shout + user data from DB
                    Random random_no_generator = new Random();
                    // nextInt(n) returns 0 to n - 1, so the index fits both arrays.
                    int random_number = random_no_generator.nextInt(text_array.length);

                    //writting shout on the boxes
                    tv_shoutbox.setText(String.format("\"%s\"", text_array[random_number]));

                    // The author's uid is used as the child key under "search" to look up the
                    // nickname for the title.
                    final DatabaseReference shouterRef = searchReference.child(uid_array[random_number]);
                    shouterRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            Registration registration = dataSnapshot.getValue(Registration.class);
                            // A shouter with no search entry, such as a deleted user, keeps the
                            // previous title.
                            if (registration == null) {
                                shouterRef.removeEventListener(this);
                                return;
                            }

                            // The title shows the author's nickname followed by the shouter_title
                            // string.
                            tv_shouter_title.setText(String.format("%s %s", registration.getNickname(), getString(R.string.shouter_title)));

                            //removing event listener for clean up and memory optimization
                            shouterRef.removeEventListener(this);

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    //adding animation to views
                    tv_shoutbox.startAnimation(AnimationUtils.loadAnimation(Search.this, R.anim.textview_fader));
                    tv_shouter_title.startAnimation(AnimationUtils.loadAnimation(Search.this, R.anim.textview_fader));
                }
            }

            // Any change, removal, move or cancellation among the watched shouts detaches this
            // round's listener until the next round attaches a new one.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                //removing event listener for clean up and memory optimization
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                //removing event listener for clean up and memory optimization
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                //removing event listener for clean up and memory optimization
                shoutRef.removeEventListener(this);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                //removing event listener for clean up and memory optimization
                shoutRef.removeEventListener(this);
            }
        });
    }

    public void runShouts (){

        // A plain Thread, so each showShouts call is made from it and not from the main thread.
        thread =  new Thread(){

            @Override
            public void run() {
                // When i reaches 15 it is reset to 0 and then incremented to 1, so the loop only
                // ends once the screen is destroyed. It refreshes the shouts every 15 seconds.
                for (int i = 0; i <= 15; i++){

                    try {
                        showShouts();
                        // The call comes before the sleep, so the first shout is fetched
                        // immediately. An interrupt ends the loop once the screen is destroyed;
                        // before that the loop carries on.
                        sleep(15000);
                    } catch (InterruptedException e) {
                        // An interrupt that arrives before the screen is destroyed is logged and
                        // the loop goes on to its next round.
                        e.printStackTrace();
                        if (isDestroyed()) {
                            return;
                        }
                    }
                    if (i == 15){
                        i = 0;
                    }
                }
            }
        };
        // One thread is started per call. onCreate calls this once, and onDestroy interrupts the
        // last one started.
        thread.start();
    }

    //animating info bar
    private void appearAnimation (){
        // Deltas are in pixels: the bar starts shifted right by its own width and ends in place
        // after 700 ms. fillAfter keeps the end position.
        TranslateAnimation info_bar_appear = new TranslateAnimation(cl_info_bar.getWidth(), 0,0,0);
        info_bar_appear.setDuration(700);
        info_bar_appear.setFillAfter(true);
        cl_info_bar.startAnimation(info_bar_appear);
    }

    private void disappearAnimation (){
        // Slides right by the bar's width over 900 ms. Visibility is set to INVISIBLE right away
        // rather than when the animation ends.
        TranslateAnimation info_bar_disappear = new TranslateAnimation(0, cl_info_bar.getWidth(),0,0);
        info_bar_disappear.setDuration(900);
        info_bar_disappear.setFillAfter(true);
        cl_info_bar.startAnimation(info_bar_disappear);
        cl_info_bar.setVisibility(View.INVISIBLE);
    }
    private void rotateIn (){
        // The pivot is the button's centre in its own pixel coordinates, so the button turns in
        // place to -45 degrees.
        RotateAnimation button_appear = new RotateAnimation(0, -45, btn_hide_info_bar.getWidth()/2, btn_hide_info_bar.getHeight()/2);
        button_appear.setDuration(700);
        button_appear.setFillAfter(true);
        btn_hide_info_bar.startAnimation(button_appear);
    }

    private void rotateOut (){
        // Undoes rotateIn on the show button over 900 ms, ending at 0 degrees.
        RotateAnimation button_appear = new RotateAnimation(-45, 0, btn_show_info_bar.getWidth()/2, btn_show_info_bar.getHeight()/2);
        button_appear.setDuration(900);
        button_appear.setFillAfter(true);
        btn_show_info_bar.startAnimation(button_appear);
    }


    /**
     * Unlike the to* handlers, this does not finish the screen, so back returns here with the
     * listeners and shout thread still running.
     */
    public void checkRequests (View v){

        startActivity(new Intent(this, Requests.class));
    }

    public void getNewRequestsCount (){

        // Listens under interaction_requests/uid/received. Every child present and every later
        // addition passes through onChildAdded, and each pending one raises the count.
        requestsRef.child(current_user.getUid()).child("received").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                RequestHelper requestHelper = dataSnapshot.getValue(RequestHelper.class);

                if (dataSnapshot.exists()) {

                    // Only pending requests are counted. The list is never cleared, so a request
                    // stays counted after it is answered until the screen is rebuilt.
                    if (requestHelper.isPending()) {
                        receivedRequestsList.add(requestHelper);
                        tv_request_count.setText(String.valueOf(receivedRequestsList.size()));
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                //removing event listener for clean up and memory optimization
                requestsRef.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                //removing event listener for clean up and memory optimization
                requestsRef.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                //removing event listener for clean up and memory optimization
                requestsRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //removing event listener for clean up and memory optimization
                requestsRef.removeEventListener(this);
            }
        });
    }

    public void checkViews (View v){
        // Opens the visitors screen without finishing this one, so back returns here.
        startActivity(new Intent(this, Visitors.class));
    }

    public void getUncheckedViewsCount (){

        // Listens under views/uid/who_viewed_me and counts each entry not yet acknowledged.
        viewsRef.child(current_user.getUid()).child("who_viewed_me").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                ViewingHelper viewHelper = dataSnapshot.getValue(ViewingHelper.class);

                // The count shows the list size, which only grows while this screen lives.
                if (dataSnapshot.exists() && !viewHelper.isAcknowledged()) {

                        ViewersList.add(viewHelper);
                        tv_views_count.setText(String.valueOf(ViewersList.size()));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                //removing event listener for clean up and memory optimization
                viewsRef.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                //removing event listener for clean up and memory optimization
                viewsRef.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                //removing event listener for clean up and memory optimization
                viewsRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //removing event listener for clean up and memory optimization
                viewsRef.removeEventListener(this);
            }
        });
    }

    private void getLikeCount (){

        // Reads the user's profile under user_profiles/uid and shows its likes number. The
        // listener then detaches itself from the parent reference.
        mReference.child(current_user.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                    Registration reg = dataSnapshot.getValue(Registration.class);

                    tv_like_count.setText(String.valueOf(reg.getLikes()));
                    mReference.removeEventListener(this);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    public void getUnreadMessagesCount (){

        // Two levels deep: each conversation child under messages/uid gets its own listener over
        // its messages, and every unread message adds to one shared list.
        messagesReference.child(current_user.getUid()).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                messagesReference.child(current_user.getUid())
                    .child(dataSnapshot.getKey()).addChildEventListener(new ChildEventListener() {

                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                        ConversationHelper last_message = dataSnapshot.getValue(ConversationHelper.class);

                        // read is taken only for the log line. The count below uses the mapped
                        // object's isRead instead.
                        Boolean read = (Boolean) dataSnapshot.child("read").getValue();

                        Log.e(TAG, String.valueOf(read));

                        if(!last_message.isRead()) {
                            unread_list.add(last_message);
                        }
                        // Set on every message, read or not, so the box shows the running total
                        // across all conversations.
                        tv_msg_count.setText(String.valueOf(unread_list.size()));
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        //removing event listener for clean up and memory optimization
                        messagesReference.removeEventListener(this);
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                        //removing event listener for clean up and memory optimization
                        messagesReference.removeEventListener(this);
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                        //removing event listener for clean up and memory optimization
                        messagesReference.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        //removing event listener for clean up and memory optimization
                        messagesReference.removeEventListener(this);
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                //removing event listener for clean up and memory optimization
                messagesReference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                //removing event listener for clean up and memory optimization
                messagesReference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                //removing event listener for clean up and memory optimization
                messagesReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                //removing event listener for clean up and memory optimization
                messagesReference.removeEventListener(this);
            }
        });
    }

    public void checkMessages (View v){
        // Opens messages without finishing this screen, unlike toMessages.
        startActivity(new Intent(this, Messages.class));

    }

    public void swapper(ArrayList<Registration> newArray){

        // The diff is computed before search_helper is changed, because the callback compares
        // against that same list. It needs mAdapter already set, which onCreate does only when a
        // network is connected. Passing search_helper itself as newArray would empty it at clear.
        DiffUtil.Callback diffCallback = new SearchUpdater(newArray, search_helper);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        search_helper.clear();
        search_helper.addAll(newArray);
        // Sends the computed inserts, removals and moves to the adapter instead of a full
        // notifyDataSetChanged.
        diffResult.dispatchUpdatesTo(mAdapter);
    }

    @Override
    protected void onDestroy() {
        // The interrupt ends the shout thread: its sleep throws, and by now isDestroyed is true,
        // so the catch returns. An interrupt that lands outside sleep stays pending and makes the
        // next sleep throw at once.
        super.onDestroy();
        if (thread != null) {
            thread.interrupt();
        }
        // Only the latest shout and search listeners are held in fields, so these are the ones
        // removed here. The counter listeners are not held anywhere.
        if (shoutListener != null) {
            shoutRef.removeEventListener(shoutListener);
        }
        if (searchListener != null) {
            searchReference.removeEventListener(searchListener);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen, and the landing screen is then started in its place.
        super.onBackPressed();
        startActivity(new Intent(this, LandingScreen.class));
        finish();
    }
}
