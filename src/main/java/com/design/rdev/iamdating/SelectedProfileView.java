/*
 * Shows one other user's profile, picked by the user id in the launching intent, and lets the
 * signed-in user like, favorite, send an interaction request to, block or report that user.
 * onCreate builds Firebase Realtime Database references and then starts separate asynchronous
 * loaders for distance, like and favorite state, request state, photos, the selected user's
 * notification token and profile details. Each loader fills its views when its snapshot arrives,
 * and several detach after the first snapshot. The sent-request listener stays attached until
 * onDestroy. SharedPreferences carries the current user's id, location and units into this screen,
 * and passes the selected user's notification token from getUserDeviceToken to the click handlers
 * that write notification nodes.
 */
package com.design.rdev.iamdating;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.RequestHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectedProfileView extends AppCompatActivity {

    private static final String TAG = "SelectedProfileView";
    /**
     * Maximum number of characters the report box in showOptions accepts, enforced by an
     * InputFilter.LengthFilter.
     */
    private static final int REPORT_TEXT_LENGTH_LIMIT = 250;

    //Variables
    String heOrShe, units;
    String latitude, longitude;
    /**
     * calculateDistance appends "units=..." directly to this string, so it must end where query
     * parameters begin.
     */
    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    /**
     * Sent as the key query parameter of every distance request built in calculateDistance.
     */
    String key = "YOUR_GOOGLE_MAPS_API_KEY";

    //View declarations
    View cl_actions, view_user_profile;
    TextView tv_profile_name, tv_description_result, tv_lives_in_result, tv_distance_result, tv_age_result, tv_height_result, tv_view_count,
                tv_like_count, tv_like, tv_favorite, tv_favored, tv_looking_result, tv_request_result, tv_request_sent;

    ImageButton like, favorite, ibtn_options;
    SimplePhotosAdapter photosAdapter;

    //Firebase
    FirebaseDatabase mDatabase;
    FirebaseStorage mStorage;
    FirebaseAuth mAuth;
    FirebaseUser current_user;

    DatabaseReference mReference;
    DatabaseReference userRef;
    DatabaseReference photosRef;
    DatabaseReference searchRef;
    DatabaseReference likesRef;
    DatabaseReference favsRef;
    DatabaseReference requestRef;
    DatabaseReference adminRef;
    DatabaseReference blockRef;

    DatabaseReference likesNotificationReference;
    DatabaseReference favoredNotificationsReference;
    DatabaseReference requestNotificationsReference;
    DatabaseReference user_values_ref;


    /**
     * Shared by every method here; it supplies the current user's id, latitude, longitude and
     * units, and holds the selected user's notification token while the screen is open.
     */
    SharedPreferences preferences;
    /**
     * Reassigned from preferences.edit() before each write, and each write is committed with
     * apply().
     */
    SharedPreferences.Editor editor;
    ValueEventListener user_values_event_listener;
    /**
     * Kept in fields so onDestroy can detach the only listener that is never removed inside its
     * own callback.
     */
    DatabaseReference sentRequestRef;
    ValueEventListener sentRequestListener;

    //Objects
    ArrayList<PhotosHelper> photos = new ArrayList<>();
    Calendar mCalendar;

    //RV
    RecyclerView rv_photos;

    Context mContext;
    Button btn_send_request;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.selected_profile_layout);
        mContext = this;

        // Views must be bound before rv_photos gets its layout manager and before any loader below
        // writes to a view.
        initializeViews();
        requestQueue = Volley.newRequestQueue(mContext);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        rv_photos.setLayoutManager(linearLayoutManager);
        // Id of the profile being viewed, not of the signed-in user; the intent extra uses the
        // same string resource as the preference key for the current user's own id.
        final String mUID = getIntent().getStringExtra(getString(R.string.pref_user_Id));
        // Must be loaded before the loaders below, because calculateDistance,
        // CheckIfLikedAndFavored and getUserDeviceToken read or write it.
        preferences = this.getSharedPreferences(getString(R.string.profile_data), MODE_PRIVATE);

        //Databases
        mDatabase = FirebaseDatabase.getInstance();
        mStorage = FirebaseStorage.getInstance();
        mAuth = FirebaseAuth.getInstance();

        mReference = mDatabase.getReference().child("messages");
        userRef = mDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        // Scoped to the selected user, so photoLoader only sees that user's photo entries.
        photosRef = mDatabase.getReference().child("photo_urls").child(mUID);
        searchRef = mDatabase.getReference().child("search");
        // likesRef and favsRef point at the database root, and their node names are appended later
        // from string resources.
        likesRef = mDatabase.getReference();
        favsRef = mDatabase.getReference();
        requestRef = mDatabase.getReference().child("interaction_requests");
        adminRef = mDatabase.getReference().child("Administrator");
        blockRef = mDatabase.getReference().child("blocked");

        likesNotificationReference = mDatabase.getReference().child(getString(R.string.like_notf_node));
        favoredNotificationsReference = mDatabase.getReference().child(getString(R.string.favored_notf_node));
        requestNotificationsReference = mDatabase.getReference().child(getString(R.string.request_notf_node));
        user_values_ref = mDatabase.getReference().child("user_values");

        // getUid() is called on this without a null check in CheckIfRequestSent and the click
        // handlers, so the screen expects a signed-in user.
        current_user = mAuth.getCurrentUser();
        mCalendar = Calendar.getInstance();

        // All six calls only register listeners or queue requests, so their results arrive in no
        // fixed order.
        calculateDistance(mUID);
        CheckIfLikedAndFavored(mUID);
        CheckIfRequestSent(mUID);
        photoLoader(mUID);
        getUserDeviceToken(mUID);
        LoadUserData(mUID);

        btn_send_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two mirrored records with the two ids swapped: one goes under the sender's
                // "sent" list and one under the receiver's "received" list.
                RequestHelper sentRequest = new RequestHelper(getDateAndTime(), current_user.getUid(), mUID, true, false, false, "", "");
                RequestHelper receivedRequest = new RequestHelper(getDateAndTime(), mUID, current_user.getUid(), true, false, false, "", "");

                requestRef.child(current_user.getUid()).child("sent").child(mUID).setValue(sentRequest);
                requestRef.child(mUID).child("received").child(current_user.getUid()).setValue(receivedRequest);
                // Selected user's token as stored by getUserDeviceToken; if that read has not
                // finished yet, the default "" is written instead.
                String token = preferences.getString(getString(R.string.conversation_window_user_notf_token), "");
                requestNotificationsReference.child(mUID).child("token").setValue(token);
                requestNotificationsReference.child(mUID).child("uid").setValue(current_user.getUid());

                user_values_event_listener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The counter is only raised when the user_values entry already exists.
                        // For example, requests_count 4 becomes 5, but nothing is written for a
                        // missing entry; this differs from raiseUserValue, which starts at 1.
                        if (dataSnapshot.exists()){
                            UserValuesHelperObject helperObject = dataSnapshot.getValue(UserValuesHelperObject.class);
                            if (helperObject != null) {
                                int count_requests = helperObject.getRequests_count();
                                count_requests = count_requests + 1;
                                user_values_ref.child(mUID).child("requests_count").setValue(count_requests);
                            }
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                };
                // Read once so the increment does not retrigger itself
                user_values_ref.child(mUID).addListenerForSingleValueEvent(user_values_event_listener);

                // The write to the sent list also fires the CheckIfRequestSent listener, which
                // keeps the button hidden and sets the pending text.
                btn_send_request.setVisibility(View.GONE);
                tv_request_sent.setVisibility(View.VISIBLE);
            }
        });

        ibtn_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions(ibtn_options, mUID);
            }
        });
    }

    public void photoLoader(String mUID){
        // Appends each photo child as it arrives. Any change, removal, move or cancellation
        // detaches the listener, so the list then keeps what has loaded so far.
        photosRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                PhotosHelper photosHelper = dataSnapshot.getValue(PhotosHelper.class);
                photos.add(photosHelper);
                // A new adapter is built and set for every added child instead of updating the
                // existing one.
                photosAdapter = new SimplePhotosAdapter(SelectedProfileView.this, photos);
                rv_photos.setAdapter(photosAdapter);
                photosAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                photosRef.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                photosRef.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                photosRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                photosRef.removeEventListener(this);
            }
        });
    }

    public void initializeViews(){
        btn_send_request = findViewById(R.id.btn_send_request);
        tv_request_sent = findViewById(R.id.tv_request_sent);
        rv_photos = findViewById(R.id.rv_photos);
        tv_description_result = findViewById(R.id.tv_description_result);
        tv_lives_in_result = findViewById(R.id.tv_lives_in_result);
        tv_distance_result = findViewById(R.id.tv_distance_result);
        tv_age_result = findViewById(R.id.tv_age_result);
        tv_height_result = findViewById(R.id.tv_height_result);
        like = findViewById(R.id.btn_like);
        favorite = findViewById(R.id.btn_favorite);
        cl_actions = findViewById(R.id.cl_actions);
        tv_favored = findViewById(R.id.tv_favored);
        tv_like_count = findViewById(R.id.tv_like_count);
        tv_like = findViewById(R.id.tv_like);
        tv_favorite = findViewById(R.id.tv_favorite);
        view_user_profile = findViewById(R.id.view_user_profile);
        tv_profile_name = findViewById(R.id.tv_profile_name);
        tv_view_count = findViewById(R.id.tv_view_count);
        tv_looking_result = findViewById(R.id.tv_looking_result);
        tv_request_result = findViewById(R.id.tv_request_result);
        ibtn_options = findViewById(R.id.ibtn_options);
    }

    public void calculateDistance(final String mUID){
        // Listens on the whole profiles node but uses only the selected child, then detaches after
        // the first snapshot, so at most one distance request is sent.
        userRef.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the profile is missing, the listener is removed and no request is sent, so
                // the distance view keeps its layout text.
                if (!dataSnapshot.hasChild(mUID)) {
                    userRef.removeEventListener(this);
                    return;
                }
                // Destination is "lat,lng" of the selected user; the origin comes from the current
                // user's stored location, and "" is used for any value not yet saved.
                String destination = dataSnapshot.child(mUID).getValue(Registration.class).getLatitude()+","
                        +dataSnapshot.child(mUID).getValue(Registration.class).getLongitude();
                latitude = preferences.getString(getString(R.string.pref_latitude),"");
                longitude = preferences.getString(getString(R.string.pref_longitude),"");
                String origin = latitude+","+longitude;
                units = preferences.getString(getString(R.string.pref_units), "");
                // For example, units "metric", origin "10.5,20.25" and destination "11.0,21.0"
                // give ...units=metric&origins=10.5,20.25&destinations=11.0,21.0&key=... appended
                // to request_URL.
                String requestURL = request_URL+"units="+units+"&origins="+origin+"&destinations="+destination+"&key="+key;
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestURL, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Reads rows[0].elements[0].distance.text; a missing field throws
                            // JSONException, which is printed, and the view is left unchanged.
                            String distance = response.getJSONArray("rows").getJSONObject(0)
                                    .getJSONArray("elements").getJSONObject(0)
                                    .getJSONObject("distance").getString("text");
                            tv_distance_result.setText(distance);
                            editor = preferences.edit();
                            // Stores the last distance text under the "temporary" key of the same
                            // preferences file.
                            editor.putString("temporary", distance);
                            editor.apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                requestQueue.add(jsonObjectRequest);
                userRef.removeEventListener(this);
            }

            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /** Raises the selected user's counter under user_values by one, read once as VipProfileView does. */
    private void raiseUserValue(final String id, final String counter) {
        user_values_ref.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing counter reads as null and is written as 1; otherwise, for example, 9
                // is written back as 10. Because it is a read followed by a separate write, it is
                // not a transaction.
                Integer count = dataSnapshot.child(counter).getValue(Integer.class);
                user_values_ref.child(id).child(counter).setValue(count == null ? 1 : count + 1);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /** Adds one to a stored likes count in a transaction, on the count as it is now. */
    private void addOneLike(DatabaseReference likes) {
        likes.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                // Firebase may call this more than once with fresh data if the value changes
                // before commit; null (no count yet) becomes 1, and 7 becomes 8.
                Integer count = currentData.getValue(Integer.class);
                currentData.setValue(count == null ? 1 : count + 1);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
            }
        });
    }

    public void LoadUserData(final String mUID){
        userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Reads the selected child out of the whole profiles node. A missing profile
                // detaches the listener and leaves the like and favorite buttons without handlers.
                final Registration user_data = dataSnapshot.child(mUID).getValue(Registration.class);
                if (user_data == null) {
                    userRef.removeEventListener(this);
                    return;
                }
                tv_description_result.setText(user_data.getAbout());
                tv_age_result.setText(user_data.getAge());
                tv_lives_in_result.setText(user_data.getTown());
                // Shows imperial and metric height together; for example, 170 becomes "5'6.92'' or
                // 170 cm".
                tv_height_result.setText(String.format("%s or %s", cmToFtConversion(user_data.getHeight()), appendMetrics(user_data.getHeight())));
                tv_like_count.setText(String.format("%s %s", getString(R.string.liked), String.valueOf(user_data.getLikes())));
                tv_profile_name.setText(user_data.getNickname());
                tv_view_count.setText(String.format("%s visitors", user_data.getView_count()));
                tv_looking_result.setText(user_data.getLooking_for());

                // The handlers are set here so they can capture user_data. Because the listener
                // detaches after this first snapshot, they are set only once.
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Stored likes increment, so likes that others give meanwhile are kept
                        addOneLike(userRef.child(mUID).child("likes"));
                        // The search node's copy of the count gets the same transactional
                        // increment, so one click adds one to both nodes.
                        addOneLike(searchRef.child(mUID).child("likes"));

                        //app db records
                        //*****************************************************************************/
                        String myUID = preferences.getString(getString(R.string.pref_user_Id), "");
                        //Current user object
                        LikesHelper liker = new LikesHelper(user_data.getUser_Id(),
                                getDateAndTime(), true);

                        //Selected user object
                        LikesHelper liked = new LikesHelper(myUID,
                                getDateAndTime(), false);

                        //I who liked
                        likesRef.child(getString(R.string.db_likes_node)).child(myUID)
                                .child(getString(R.string.db_myLikes_node)).child(mUID).setValue(liker);
                        //They who are liked
                        likesRef.child(getString(R.string.db_likes_node)).child(mUID)
                                .child(getString(R.string.db_who_liked_me)).child(myUID).setValue(liked);
                        //*****************************************************************************/
                        raiseUserValue(mUID, "likes_count");

                        // Notification node for the liked user gets that user's device token and
                        // the liker's id.
                        String token = preferences.getString(getString(R.string.conversation_window_user_notf_token), "");
                        likesNotificationReference.child(mUID).child("token").setValue(token);
                        likesNotificationReference.child(mUID).child("uid").setValue(myUID);

                        // Hides the like controls for the rest of this screen's life and shows the
                        // count text, which still holds the count from before this click.
                        tv_like_count.setVisibility(View.VISIBLE);
                        like.setVisibility(View.INVISIBLE);
                        tv_like.setVisibility(View.INVISIBLE);
                    }
                });
                favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Favoriting writes mirrored records like a like does, but it changes no
                        // likes count, only favors_count through raiseUserValue.
                        String myUID = preferences.getString(getString(R.string.pref_user_Id), "");
                        //Current user object
                        LikesHelper fav = new LikesHelper(user_data.getUser_Id(),
                                getDateAndTime(), true);

                        //Selected user object
                        LikesHelper whoFavedMe = new LikesHelper(myUID,
                                getDateAndTime(), false);

                        //I who favved
                        favsRef.child(getString(R.string.db_favs_node)).child(myUID)
                                .child(getString(R.string.db_myFavs_node)).child(mUID).setValue(fav);
                        //They who are faved
                        favsRef.child(getString(R.string.db_favs_node)).child(mUID)
                                .child(getString(R.string.db_who_faved_me)).child(myUID).setValue(whoFavedMe);
                        raiseUserValue(mUID, "favors_count");

                        String token = preferences.getString(getString(R.string.conversation_window_user_notf_token), "");
                        favoredNotificationsReference.child(mUID).child("token").setValue(token);
                        favoredNotificationsReference.child(mUID).child("uid").setValue(myUID);

                        favorite.setVisibility(View.INVISIBLE);
                        tv_favored.setVisibility(View.VISIBLE);
                        tv_favorite.setVisibility(View.INVISIBLE);
                    }
                });
                // Detaching here means later profile edits do not refresh these views while the
                // screen is open.
                userRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Worked example, 170 cm: 170 / 2.54 = 66.929 inches, floor(66.929 / 12) = 5 feet, and 66.929
     * - 60 leaves 6.929 inches, so the result is "5'6.92''".
     */
    public String cmToFtConversion(int height_cm){
        String cm_string = String.valueOf(height_cm);
        double double_height_cm = Double.parseDouble(cm_string);
        double inches = double_height_cm / 2.54;
        double feet = inches / 12;
        feet = Math.floor(feet);
        double inches_left = Math.abs(inches - (12 * feet));
        // Moves the value one representable double toward 3.0 before it is turned into a string.
        String result = String.valueOf(Math.nextAfter(inches_left, 3.0));
        // Keeps the first four characters, so 6.929... becomes "6.92" and 10.866... becomes
        // "10.8".
        result = result.substring(0, 4);
        return String.valueOf((int)feet)+"'"+result+"''";
    }

    /**
     * Pairs with cmToFtConversion to give the metric half of the height text.
     */
    public String appendMetrics(int height_cm) { return String.valueOf(height_cm)+" cm"; }

    protected String getDateAndTime() {
        // Day/month/year-hour:minute:second in the device's default time zone; the fixed English
        // locale keeps the digits and format independent of the device language.
        String pattern = "dd/MM/yyyy-HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return simpleDateFormat.format(new Date());
    }

    public void CheckIfLikedAndFavored(final String UID){
        // Here mUID is the current user's own id from preferences and UID is the selected user,
        // the reverse of how mUID is used in the other methods.
        final String mUID = preferences.getString(getString(R.string.pref_user_Id), "");
        likesRef.child(getString(R.string.db_likes_node)).child(mUID).child(getString(R.string.db_myLikes_node))
                .child(UID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An existing entry in the current user's own likes list for this profile means it
                // was liked before, so the like controls are hidden.
                if (dataSnapshot.exists()){
                    // Nested one-time read of the profile, only to fetch the current likes total
                    // for the "liked" text.
                    userRef.child(UID).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Registration user_data = dataSnapshot.getValue(Registration.class);
                            if (user_data == null) {
                                userRef.child(UID).removeEventListener(this);
                                return;
                            }
                            int likes = user_data.getLikes();

                            like.setVisibility(View.INVISIBLE);
                            tv_like.setVisibility(View.INVISIBLE);
                            tv_like_count.setVisibility(View.VISIBLE);
                            tv_like_count.setText(String.format("%s %s", getString(R.string.liked), String.valueOf(likes)));
                            userRef.child(UID).removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
                // The outer listener detaches after its first snapshot whether or not an entry
                // existed.
                likesRef.child(getString(R.string.db_likes_node)).child(mUID).child(getString(R.string.db_myLikes_node))
                        .child(UID).removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });

        favsRef.child(getString(R.string.db_favs_node)).child(mUID).child(getString(R.string.db_myFavs_node))
                .child(UID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    // This nested read does not use the snapshot; it only sets the favorited state
                    // once the profile node answers.
                    userRef.child(UID).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            favorite.setVisibility(View.INVISIBLE);
                            tv_favored.setVisibility(View.VISIBLE);
                            tv_favorite.setVisibility(View.INVISIBLE);
                            userRef.child(UID).removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
                favsRef.child(getString(R.string.db_favs_node)).child(mUID).child(getString(R.string.db_myFavs_node))
                        .child(UID).removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void CheckIfRequestSent(final String UID){
            // The sender-side copy written by the send-request button is the one watched here.
            sentRequestRef = requestRef.child(current_user.getUid()).child("sent").child(UID);
            // Stays attached while the screen is open, so a later accept or reject by the other
            // user updates the views live.
            sentRequestListener = sentRequestRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    btn_send_request.setVisibility(View.INVISIBLE);
                    RequestHelper helper = dataSnapshot.getValue(RequestHelper.class);
                    // Pending shows the waiting text; otherwise the rejected flag chooses between
                    // the rejected and accepted texts.
                    if (helper.isPending()){
                        tv_request_sent.setVisibility(View.VISIBLE);
                        tv_request_sent.setText(getString(R.string.pending_result));
                    } else {
                        tv_request_result.setVisibility(View.VISIBLE);
                        if (helper.isRejected()){
                            tv_request_result.setText(getString(R.string.non_pending_result_rejected));
                        } else {
                            tv_request_result.setText(getString(R.string.non_pending_result_accepted));
                        }
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Clears the stored token before finishing, so the key stays "" until getUserDeviceToken runs
     * for another profile.
     */
    public void closeWindow(View view){
        editor = preferences.edit();
        editor.putString(getString(R.string.conversation_window_user_notf_token), "");
        editor.apply();
        finish();
    }

    /**
     * Builds a fresh dialog on each call. The start panel offers block and report, and report
     * swaps to a panel with the text box and send button.
     */
    public void showOptions(View view, final String mUID){
        final Dialog dialog = new Dialog(SelectedProfileView.this);
        dialog.setContentView(R.layout.options_layout);
        dialog.show();
        final View view_option_start = dialog.findViewById(R.id.view_option_start);
        final View view_reporting = dialog.findViewById(R.id.view_reporting);
        Button btn_report = dialog.findViewById(R.id.btn_report);
        Button btn_block = dialog.findViewById(R.id.btn_block);
        Button btn_send_report = dialog.findViewById(R.id.btn_send_report);
        final EditText et_report_text = dialog.findViewById(R.id.et_report_text);
        et_report_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(REPORT_TEXT_LENGTH_LIMIT)});

        btn_block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrored block entries are written under both users' blocked_list, labelled "me"
                // and "oposer", and then the screen closes.
                BlockedHelper blockedHelper = new BlockedHelper(mUID, "me");
                BlockedHelper opposerHelper = new BlockedHelper(current_user.getUid(), "oposer");
                blockRef.child(current_user.getUid()).child("blocked_list").child(mUID).setValue(blockedHelper);
                blockRef.child(mUID).child("blocked_list").child(current_user.getUid()).setValue(opposerHelper);
                dialog.dismiss();
                finish();
            }
        });

        btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the dialog from the start options to the reporting panel inside the same
                // dialog.
                view_option_start.setVisibility(View.GONE);
                view_reporting.setVisibility(View.VISIBLE);
            }
        });

        btn_send_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String report_text = et_report_text.getText().toString();
                // The report path is keyed by reporter and reported user, so a second report about
                // the same user replaces the earlier uid and text.
                adminRef.child("reports").child(current_user.getUid()).child(mUID).child("uid").setValue(mUID);
                adminRef.child("reports").child(current_user.getUid()).child(mUID).child("report_text").setValue(report_text);

                dialog.dismiss();
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the token the same way closeWindow does, after the default back handling.
        editor = preferences.edit();
        editor.putString(getString(R.string.conversation_window_user_notf_token), "");
        editor.apply();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the sent-request listener; the other listeners either detach themselves or were
        // single reads.
        sentRequestRef.removeEventListener(sentRequestListener);
    }

    public void getUserDeviceToken(final String mUID){
        // Copies the selected user's notification token into preferences for the request, like and
        // favorite handlers; a missing profile stores nothing, and the listener detaches either
        // way.
        userRef.child(mUID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Registration profile_values = dataSnapshot.getValue(Registration.class);
                if (profile_values != null) {
                    String token = profile_values.getNotification_token();
                    editor = preferences.edit();
                    editor.putString(getString(R.string.conversation_window_user_notf_token), token);
                    editor.apply();
                }
                userRef.child(mUID).removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read also detaches, leaving whatever token value preferences already
                // held.
                userRef.child(mUID).removeEventListener(this);
            }
        });
    }
}
