/*
 * Shows another user's profile, found by that user's id in the launching intent, and lets the
 * signed-in user send one first message, like, favorite, block or report them. onCreate sets up
 * Firebase Realtime Database references and then starts several independent reads: the profile
 * fields, the photos, the distance (through an HTTP request queued with Volley), whether this user
 * already liked or favored them, their notification token, their reading state and their unread
 * total. Most reads attach a listener and detach it in the first callback, so each acts as a
 * one-time load. Results pass between methods through SharedPreferences rather than fields: the
 * readers store the recipient's token and reading state there, and the click handlers read them
 * back. onStop finishes the activity, and onDestroy detaches the live reading listener and clears
 * those cached preference values.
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
import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.design.rdev.iamdating.Utils.Registration;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipProfileView extends AppCompatActivity {

    private static final String TAG = VipProfileView.class.getSimpleName();
    /**
     * preferences holds the signed-in user's own values (id, nickname, coordinates, units) and,
     * while this screen is open, the viewed user's notification token; activity_pref holds the
     * viewed user's reading flag and unread counts copied from the database.
     */
    SharedPreferences preferences,vipPrefs,activity_pref;
    SharedPreferences.Editor editor,editor_activity_pref;
    FirebaseDatabase mDatabase;
    FirebaseStorage mStorage;
    /**
     * Most references are fixed children of the database root. likesRef and favsRef are the root
     * itself, with node names taken from string resources at each use, and photosRef is bound to
     * the viewed user's id in onCreate.
     */
    DatabaseReference mReference,userRef,photosRef,searchRef,likesRef,favsRef,adminRef,blockRef,visitorNotificationReference,
            messageNotificationReference,likesNotificationReference,favoredNotificationsReference,
            user_msg_activity_ref,user_values_ref;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    /**
     * Kept as fields so the reading listener can be detached in onDestroy with the same instance
     * that was attached.
     */
    ValueEventListener getUserActivityListener,getUnreadCountListener;
    EditText et_message;
    ImageButton btn_send,ibtn_options;
    TextView tv_message_was_sent;
    RecyclerView rv_photos;
    /**
     * Id copies the viewed user's id from the intent so onDestroy can rebuild its paths;
     * request_URL and key form the distance query.
     */
    String latitude,longitude,units,key,request_URL,Id;
    RequestQueue requestQueue;
    Calendar mCalendar;
    Context mContext;
    SimplePhotosAdapter photosAdapter;
    ArrayList<PhotosHelper> photos;

    TextView tv_description_result,tv_looking_result,tv_view_count,tv_lives_in_result,tv_distance_result,tv_age_result,
            tv_height_result,tv_like_count,tv_like,tv_favorite,tv_profile_name,tv_favored,tv_profile_exception_text,
            tv_gender_reason,tv_age_reason,tv_distance_reason,tv_height_reason;

    View cl_actions,view_exception,view_user_profile;
    /**
     * Maximum report length, applied to the dialog's text field through an InputFilter.
     */
    private static final int REPORT_TEXT_LENGTH_LIMIT = 250; // characters
    ImageButton like,favorite;


    /**
     * Runs before onCreate, so the photo list and the distance endpoint exist before any listener
     * can fire.
     */
    public VipProfileView() {
        photos = new ArrayList<>();
        request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
        this.key = "YOUR_MAPS_API_KEY";

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_profile_view);
        mContext = this;
        initializeViews();
        requestQueue = Volley.newRequestQueue(mContext);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        rv_photos.setLayoutManager(layoutManager);

        // The viewed user's id; every database path below and every helper call depends on it
        // being present in the intent.
        String mUID = getIntent().getStringExtra(getString(R.string.pref_user_Id));
        Id = mUID;
        preferences = getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        vipPrefs = getSharedPreferences(getString(R.string.vip_prefs),Context.MODE_PRIVATE);
        activity_pref = getSharedPreferences(getString(R.string.activity_preferences),Context.MODE_PRIVATE);

        mDatabase = FirebaseDatabase.getInstance();
        mStorage = FirebaseStorage.getInstance();
        mAuth = FirebaseAuth.getInstance();
        mReference = mDatabase.getReference().child("messages");
        userRef = mDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        photosRef = mDatabase.getReference().child("photo_urls").child(mUID);
        searchRef = mDatabase.getReference().child("search");
        likesRef = mDatabase.getReference();
        favsRef = mDatabase.getReference();
        adminRef = mDatabase.getReference().child("Administrator");
        blockRef = mDatabase.getReference().child("blocked");
        visitorNotificationReference = mDatabase.getReference().child(getString(R.string.view_notf_node));
        messageNotificationReference = mDatabase.getReference().child(getString(R.string.msg_notf_node));
        likesNotificationReference= mDatabase.getReference().child(getString(R.string.like_notf_node));
        favoredNotificationsReference = mDatabase.getReference().child(getString(R.string.favored_notf_node));
        user_msg_activity_ref = mDatabase.getReference().child("user_msg_activity");
        user_values_ref = mDatabase.getReference().child("user_values");

        current_user = mAuth.getCurrentUser();

        // Live listener on user_msg_activity/{viewed}/{me}. Each update copies the viewed user's
        // reading flag and per-conversation unread count into activity_pref, where the send
        // handler reads them.
        getUserActivityListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot){
                if (dataSnapshot.exists()) {
                    UserActivityHelperObject user_object = dataSnapshot.getValue(UserActivityHelperObject.class);

                    // The send handler treats a true reading flag as the reason to skip the
                    // notification and the counter updates.
                    boolean isReading = user_object.isReading();
                    int unread_msg_count = user_object.getMsg_count();

                    editor_activity_pref = activity_pref.edit();
                    editor_activity_pref.putBoolean(getString(R.string.activity_pref_isReading),isReading);
                    editor_activity_pref.putInt(getString(R.string.activity_pref_unread_count),unread_msg_count);
                    editor_activity_pref.apply();
                
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError){
            
            }
        };

        // Read once by getUserUnreadMessages. It copies the viewed user's total unread count from
        // user_values into activity_pref and writes nothing when that field is absent.
        getUnreadCountListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot){
                if (dataSnapshot.hasChild("unread_messages_count")){
                    int unread_count = dataSnapshot.child("unread_messages_count").getValue(Integer.class);
                    editor_activity_pref = activity_pref.edit();
                    editor_activity_pref.putInt(getString(R.string.activity_pref_total_unreads),unread_count);
                    editor_activity_pref.apply();
                
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError){
            
            }
        };

        mCalendar = Calendar.getInstance();

        // These calls only start asynchronous reads, whose results can arrive in any order. The
        // click handlers below use whatever the preferences hold at click time.
        calculateDistance(mUID); // Calculates the distance from the other user.
        CheckIfLikedAndFavored(mUID); // From the beginning, checks if the user has already been liked and favored.
        LoadUserData(mUID); // Loads user data onto the screen.
        photoLoader(mUID); // Loads the other user photos.
        getUserDeviceToken(mUID); // Gets the Device token for the other user, to be used in notifications.
        checkIfUserIsReading(mUID); // If the user is reading out conversation or not. This is to decide whether or not he or she will receive push notifications.
        getUserUnreadMessages(mUID); // Gets the number of unread messages for the user.

        // Sends a single first message: after one send, the input and button are hidden and a
        // confirmation text is shown in their place.
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String message = et_message.getText().toString();
                String user_name = preferences.getString(getString(R.string.pref_nickname), "");
                String sender_Id = preferences.getString(getString(R.string.pref_user_Id), "");

                // The sender's copy carries the name shown in tv_profile_name at click time and
                // the viewed id. The recipient's copy puts the sender on both name fields and both
                // id fields, with the flag set to false.
                ConversationHelper own_copy = new ConversationHelper(getCurrentDate(),getTime(),message,user_name,tv_profile_name.getText().toString(),
                        sender_Id,mUID,true);
                ConversationHelper their_copy = new ConversationHelper(getCurrentDate(),getTime(),message,user_name,user_name,sender_Id,sender_Id,false);

                // Each side's conversation lives under messages/{owner}/{other}, so the two copies
                // are pushed to mirrored paths.
                mReference.child(mUID).child(current_user.getUid()).push().setValue(their_copy);
                mReference.child(current_user.getUid()).child(mUID).push().setValue(own_copy);

                et_message.setVisibility(View.INVISIBLE);
                btn_send.setVisibility(View.INVISIBLE);
                tv_message_was_sent.setVisibility(View.VISIBLE);
                tv_message_was_sent.setText(getString(R.string.first_msg_sent_success));

                // This defaults to false when getUserActivityListener has delivered nothing yet,
                // so in that case a notification is sent.
                boolean isReading = activity_pref.getBoolean(getString(R.string.activity_pref_isReading),false);

                if (!isReading){
                    // This is the token saved by getUserDeviceToken; an empty string is used if it
                    // has not loaded yet.
                    String token = preferences.getString(getString(R.string.conversation_window_user_notf_token), "");
                    NotificationsObject message_object = new NotificationsObject(getCurrentDate(), getTime(), message, token, sender_Id, "no");
                    messageNotificationReference.child(mUID).setValue(message_object);

                    // Raises the per-conversation counter last copied from the database, so a
                    // stored 2 becomes 3, and writes it back with the reading flag false.
                    int msg_counts = activity_pref.getInt(getString(R.string.activity_pref_unread_count),0);
                    msg_counts = msg_counts + 1;

                    UserActivityHelperObject user_activity_obj = new UserActivityHelperObject(false,msg_counts);
                    user_msg_activity_ref.child(mUID).child(current_user.getUid()).setValue(user_activity_obj);

                    // A read-then-write of the recipient's total unread count, so a stored 4
                    // becomes 5. When user_values/{viewed} does not exist yet, nothing is written.
                    user_values_ref.child(mUID).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot){
                            if (dataSnapshot.exists()){
                                UserValuesHelperObject values = dataSnapshot.getValue(UserValuesHelperObject.class);
                                if (values!= null){
                                    int unread_messages_count = values.getUnread_messages_count();

                                    unread_messages_count = unread_messages_count + 1;

                                    user_values_ref.child(mUID).child("unread_messages_count").setValue(unread_messages_count);
                                    user_values_ref.removeEventListener(this);
                                }
                                else {
                                    user_values_ref.child(mUID).child("unread_messages_count").setValue(1);
                                    user_values_ref.removeEventListener(this);
                                
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError){
                        }
                    });
                }
            }
        });

        ibtn_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions(ibtn_options, mUID);
            }
        });

        
    }
    /**
     * Fills the horizontal photo strip from photo_urls/{viewed}, which photosRef already points
     * to. Each added child is appended to photos, and a fresh adapter is set over the whole list.
     * Any change, removal, move or cancel detaches the listener, so photos added after that are
     * not shown.
     */
    public void photoLoader(String uid) {


        photosRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                PhotosHelper data = dataSnapshot.getValue(PhotosHelper.class);
                // onChildAdded fires once for each existing child and then for new ones, so the
                // list grows one photo per callback.
                photos.add(data);
                photosAdapter = new SimplePhotosAdapter(VipProfileView.this, photos);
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

    /**
     * Must run after setContentView, because every lookup searches the activity layout; onCreate
     * calls it before using rv_photos.
     */
    public void initializeViews(){
        et_message = (EditText)findViewById(R.id.et_chat_message);
        btn_send = (ImageButton) findViewById(R.id.btn_send);
        tv_message_was_sent = (TextView)findViewById(R.id.tv_message_was_sent);
        rv_photos = (RecyclerView)findViewById(R.id.rv_photos);
        tv_description_result = (TextView)findViewById(R.id.tv_description_result);
        tv_lives_in_result = (TextView)findViewById(R.id.tv_lives_in_result);
        tv_distance_result = (TextView)findViewById(R.id.tv_distance_result);
        tv_age_result = (TextView)findViewById(R.id.tv_age_result);
        tv_height_result = (TextView)findViewById(R.id.tv_height_result);
        like = (ImageButton)findViewById(R.id.btn_like);
        favorite = (ImageButton)findViewById(R.id.btn_favorite);
        cl_actions = findViewById(R.id.cl_actions);
        tv_favored = (TextView)findViewById(R.id.tv_favored);
        tv_like_count = (TextView)findViewById(R.id.tv_like_count);
        tv_like = (TextView)findViewById(R.id.tv_like);
        tv_favorite = (TextView)findViewById(R.id.tv_favorite);
        tv_profile_exception_text = (TextView)findViewById(R.id.tv_profile_exception_text);
        view_exception = findViewById(R.id.view_exception);
        view_user_profile = findViewById(R.id.view_user_profile);
        tv_gender_reason = (TextView)findViewById(R.id.tv_gender_reason);
        tv_age_reason = (TextView)findViewById(R.id.tv_age_reason);
        tv_distance_reason = (TextView)findViewById(R.id.tv_distance_reason);
        tv_height_reason = (TextView)findViewById(R.id.tv_height_reason);
        tv_profile_name = (TextView)findViewById(R.id.tv_profile_name);
        tv_view_count = (TextView)findViewById(R.id.tv_view_count);
        tv_looking_result = (TextView)findViewById(R.id.tv_looking_result);
        ibtn_options = (ImageButton)findViewById(R.id.ibtn_options);
    }

    /**
     * Reads the whole profiles node once and builds a query to the distance service configured in
     * DistanceMatrixConfig. The query goes from the signed-in user's stored coordinates, in the
     * stored units, to the viewed user's coordinates, and the first distance text in the reply is
     * shown.
     */
    public void calculateDistance(final String id){

        userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the profile is missing, the listener is detached and the method stops, so no
                // request is sent.
                if (!dataSnapshot.hasChild(id)) {
                    userRef.removeEventListener(this);
                    return;
                }

                // Coordinates are joined as lat,lng, the same form that myCoordinates uses below.
                String coordinates = dataSnapshot.child(id).getValue(Registration.class).getLatitude() + ","+ dataSnapshot.child(id).getValue(Registration.class).getLongitude();

                latitude = preferences.getString(getString(R.string.pref_latitude), "");
                longitude = preferences.getString(getString(R.string.pref_longitude), "");

                String myCoordinates = latitude + "," + longitude;
                units = preferences.getString(getString(R.string.pref_units), "");
                        // Parameters are concatenated directly onto request_URL, which therefore
                        // has to end where a query parameter can start.
                        String final_URL =  request_URL + "units=" + units + "&" + "origins=" + myCoordinates + "&" + "destinations=" + coordinates +"&" +"key=" + key;
                JsonObjectRequest request = new JsonObjectRequest(final_URL, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Takes rows[0].elements[0].distance.text. A reply without these
                            // entries throws JSONException, which is only logged, and the distance
                            // field is left as it was.
                            JSONArray rows = response.getJSONArray("rows");
                            JSONObject row = rows.getJSONObject(0);
                            JSONArray elements = row.getJSONArray("elements");
                            JSONObject element = elements.getJSONObject(0);
                            JSONObject distance_obj = element.getJSONObject("distance");
                            String distance = distance_obj.getString("text");
                            tv_distance_result.setText(distance);
                            editor = preferences.edit();
                            // The distance text is also saved under the key temporary in the
                            // profile preferences.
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
                requestQueue.add(request);
                // Detaching in the first callback makes this a one-time read of the profiles node.
                userRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /** Adds one to a stored likes count in a transaction, on the count as it is now. */
    private void addOneLike(DatabaseReference likes) {
        likes.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                // The value is null when the node does not exist yet, which starts the count at 1;
                // otherwise 7 becomes 8, for example. Firebase reruns this function with fresh
                // data if another client wrote first.
                Integer count = currentData.getValue(Integer.class);
                currentData.setValue(count == null ? 1 : count + 1);
                return Transaction.success(currentData);
            }

            // The outcome is not checked, so a transaction that fails leaves the count as it was,
            // with no feedback.
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
            }
        });
    }

    /**
     * Loads the viewed profile once into the text fields, then installs the like and favorite
     * handlers, which need the loaded user_data. Until this callback runs, this class gives those
     * buttons no handler.
     */
    public void  LoadUserData(final String id){
        userRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The viewed child is read out of the whole profiles node. A missing child gives
                // null, and the method stops without installing handlers.
                final Registration user_data = dataSnapshot.child(id).getValue(Registration.class);
                if (user_data == null) {
                    userRef.removeEventListener(this);
                    return;
                }

                tv_description_result.setText(user_data.getAbout());
                tv_age_result.setText(user_data.getAge());
                tv_lives_in_result.setText(user_data.getTown());
                // Height is shown in both units, so 189 becomes 6'2.40'' or 189 cm.
                tv_height_result.setText(String.format("%s or %s", cmToFtConversion(user_data.getHeight()), appendMetrics(user_data.getHeight())));
                tv_like_count.setText(String.format("%s %s", getString(R.string.liked), String.valueOf(user_data.getLikes())));
                tv_profile_name.setText(user_data.getNickname());
                tv_view_count.setText(String.format("%s visitors", user_data.getView_count()));
                tv_looking_result.setText(user_data.getLooking_for());

                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored likes increment, so likes that others give meanwhile are kept
                        addOneLike(userRef.child(id).child("likes"));
                        // The likes count is kept in both the profile node and the search node, so
                        // both get the same transactional increment.
                        addOneLike(searchRef.child(id).child("likes"));

                        String liker_id = preferences.getString(getString(R.string.pref_user_Id), "");
                        // Writes one record for each side: the liker's myLikes entry with the flag
                        // true and the viewed user's who-liked-me entry with the flag false, both
                        // stamped by getDateAndTime.
                        LikesHelper myLikes = new LikesHelper(user_data.getUser_Id(), getDateAndTime(), true);
                        LikesHelper whoLikedMe = new LikesHelper(liker_id, getDateAndTime(), false);
                        likesRef.child(getString(R.string.db_likes_node)).child(liker_id).child(getString(R.string.db_myLikes_node)).child(id).setValue(myLikes);
                        likesRef.child(getString(R.string.db_likes_node)).child(id).child(getString(R.string.db_who_liked_me)).child(liker_id).setValue(whoLikedMe);

                        // Uses the same read-then-write as the unread counter, so likes_count 3
                        // becomes 4. Nothing is written when user_values/{viewed} is missing.
                        user_values_ref.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot){
                                if (dataSnapshot.exists()){

                                    UserValuesHelperObject values = dataSnapshot.getValue(UserValuesHelperObject.class);
                                    if (values != null){
                                        int likes_count = values.getLikes_count();
                                        likes_count = likes_count + 1;
                                        user_values_ref.child(id).child("likes_count").setValue(likes_count);
                                        user_values_ref.removeEventListener(this);
                                    }
                                    else {
                                        user_values_ref.child(id).child("likes_count").setValue(1);
                                        user_values_ref.removeEventListener(this);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError){

                            }
                        });


                        String token = preferences.getString(getString(R.string.conversation_window_user_notf_token),"");

                            // Only a token and a uid are written to the viewed user's
                            // like-notification node, and they replace any earlier liker's values.
                            likesNotificationReference.child(id).child("token").setValue(token);
                            likesNotificationReference.child(id).child("uid").setValue(liker_id);
                            
                        // The count text keeps the number read when the profile loaded; it is not
                        // raised for this like.
                        tv_like_count.setVisibility(View.VISIBLE);
                        like.setVisibility(View.INVISIBLE);
                        tv_like.setVisibility(View.INVISIBLE);



                    }
                });


                // Favoriting follows the same steps as liking but writes to the favorites nodes
                // and runs no profile or search counter transaction.
                favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String favorer_id = preferences.getString(getString(R.string.pref_user_Id), "");
                        LikesHelper myFavs = new LikesHelper(user_data.getUser_Id(), getDateAndTime(), true);
                        LikesHelper whoFavedMe = new LikesHelper(favorer_id, getDateAndTime(), false);
                        favsRef.child(getString(R.string.db_favs_node)).child(favorer_id).child(getString(R.string.db_myFavs_node)).child(id).setValue(myFavs);
                        favsRef.child(getString(R.string.db_favs_node)).child(id).child(getString(R.string.db_who_faved_me)).child(favorer_id).setValue(whoFavedMe);

                        user_values_ref.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot){
                                if (dataSnapshot.exists()){

                                    UserValuesHelperObject values = dataSnapshot.getValue(UserValuesHelperObject.class);

                                    if (values != null){
                                        int favors_count = values.getFavors_count();
                                        favors_count = favors_count + 1;
                                        user_values_ref.child(id).child("favors_count").setValue(favors_count);
                                        user_values_ref.removeEventListener(this);
                                    }
                                    else{
                                        user_values_ref.child(id).child("favors_count").setValue(1);
                                        user_values_ref.removeEventListener(this);
                                    
                                    }

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError){

                            }
                        });


                        String token = preferences.getString(getString(R.string.conversation_window_user_notf_token),"");

                            favoredNotificationsReference.child(id).child("token").setValue(token);
                            favoredNotificationsReference.child(id).child("uid").setValue(favorer_id);
                        // Switches to the favored state, the same state CheckIfLikedAndFavored
                        // shows for an existing favorite.
                        favorite.setVisibility(View.INVISIBLE);
                        tv_favored.setVisibility(View.VISIBLE);
                        tv_favorite.setVisibility(View.INVISIBLE);
                    }
                });
                // Detaching here makes the profile load one-time, while the click handlers stay
                // installed.
                userRef.removeEventListener(this);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    public String cmToFtConversion(int centimeters) { // For example, centimeters = 189
            String s  = String.valueOf(centimeters);
            // Worked example: 189 / 2.54 = 74.409 inches, and floor(74.409 / 12) = 6 feet, leaving
            // 74.409 - 72 = 2.409 inches. Math.nextAfter moves the leftover one ulp toward 3, and
            // only the first four characters of its string are kept, so the inches are cut off,
            // not rounded, giving 2.40.
            double inches = Double.parseDouble(s) / 2.54;
            double feet = inches / 12;
            feet = Math.floor(feet);
            double inches_left = Math.abs(inches - (feet * 12));
            String inches_text = String.valueOf(Math.nextAfter(inches_left, 3d));
            // The substring call needs inches_text to have at least four characters.
            return String.valueOf((int) feet) + "'" + inches_text.substring(0, 4) + "''";
    }
    public String appendMetrics(int metric){
            return String.valueOf(metric) + " cm";
    }

    /**
     * Gives the day/month/year, a dash, then 24-hour time, in the default time zone with English
     * digits; like and favorite records are stamped with it.
     */
    protected String getDateAndTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss", Locale.ENGLISH);
        return sdf.format(new Date());
    }
    /**
     * Restores the liked and favored states on open. For both myLikes/{id} and myFavs/{id} under
     * the signed-in user, it reads once and, if the entry exists, switches that button to its done
     * state.
     */
    public void CheckIfLikedAndFavored(final String id){

      final String current_user_Id = preferences.getString(getString(R.string.pref_user_Id), "");

        likesRef.child(getString(R.string.db_likes_node)).child(current_user_Id).child(getString(R.string.db_myLikes_node)).child(id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){


                // A liked profile also needs the current likes number, so the profile is read once
                // more to fill in the count text.
                userRef.child(id).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // If the profile is missing, the listener is detached and the liked state
                        // is not shown.
                        Registration userdata = dataSnapshot.getValue(Registration.class);
                        if (userdata == null) {
                            userRef.child(id).removeEventListener(this);
                            return;
                        }
                        int likes = userdata.getLikes();

                        like.setVisibility(View.INVISIBLE);
                        tv_like.setVisibility(View.INVISIBLE);
                        tv_like_count.setVisibility(View.VISIBLE);
                        tv_like_count.setText(String.format("%s %s", getString(R.string.liked), String.valueOf(likes)));
                        userRef.child(id).removeEventListener(this);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });


            }
                // Detached whether or not the entry existed, so each check runs only once per
                // screen.
                likesRef.child(getString(R.string.db_likes_node)).child(current_user_Id).child(getString(R.string.db_myLikes_node)).child(id).removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        favsRef.child(getString(R.string.db_favs_node)).child(current_user_Id).child(getString(R.string.db_myFavs_node)).child(id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    userRef.child(id).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            favorite.setVisibility(View.INVISIBLE);
                            tv_favored.setVisibility(View.VISIBLE);
                            tv_favorite.setVisibility(View.INVISIBLE);
                            userRef.child(id).removeEventListener(this);

                    }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                    }
                });

                }
                // As with likes, the favorites check is detached after its first callback,
                // whatever the result.
                favsRef.child(getString(R.string.db_favs_node)).child(current_user_Id).child(getString(R.string.db_myFavs_node)).child(id).removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



    }

    /**
     * Date and time are formatted separately for message and notification records. Each call reads
     * the clock again, so a pair taken across a second boundary can differ.
     */
    public String getCurrentDate (){
        return new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH).format(new Date());
    }
    public String getTime(){
        return new SimpleDateFormat("HH:mm:ss",Locale.ENGLISH).format(new Date());
    }
    /**
     * Matches the public single-View-parameter signature that Android requires for an
     * android:onClick handler.
     */
    public void closeWindow(View v){
        finish();
    }
    /**
     * Opens the options dialog. Its layout holds a start panel with block and report, and a
     * reporting panel that the report button reveals.
     */
    public void showOptions(View v,final String id){

        final Dialog dialog = new Dialog(VipProfileView.this);
        dialog.setContentView(R.layout.options_layout);
        dialog.show();
        final View view_option_start = dialog.findViewById(R.id.view_option_start);
        final View view_reporting = dialog.findViewById(R.id.view_reporting);
        final Button reportButton = (Button)dialog.findViewById(R.id.btn_report);
        Button blockButton = (Button)dialog.findViewById(R.id.btn_block);
        final Button sendReportButton = (Button)dialog.findViewById(R.id.btn_send_report);
        final EditText et_report_text = (EditText)dialog.findViewById(R.id.et_report_text);
        et_report_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(REPORT_TEXT_LENGTH_LIMIT)});

        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocking writes both directions at once: the signed-in user's list marks the
                // entry me, and the viewed user's list gets the signed-in id marked oposer.
                blockRef.child(current_user.getUid()).child("blocked_list").child(id).setValue(new BlockedHelper(id, "me"));
                blockRef.child(id).child("blocked_list").child(current_user.getUid()).setValue(new BlockedHelper(current_user.getUid(), "oposer"));
                dialog.dismiss();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps panels inside the same dialog rather than opening a new one.
                view_option_start.setVisibility(View.GONE);
                view_reporting.setVisibility(View.VISIBLE);

            }
        });

        sendReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String report_text = et_report_text.getText().toString();
                // Reports are stored per reporter and reported user, so a new report on the same
                // user overwrites its uid and text. Empty text is accepted.
                adminRef.child("reports").child(current_user.getUid()).child(id).child("uid").setValue(id);
                adminRef.child("reports").child(current_user.getUid()).child(id).child("report_text").setValue(report_text);
                dialog.dismiss();
            }
        });




    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();

    }

    @Override
    protected void onStop(){
        super.onStop();
        // Finishing in onStop means the screen never survives going to the background, so
        // onDestroy's cleanup runs each time the user leaves it.
        finish();
    }

    /**
     * Caches the viewed user's notification token in preferences for the send, like and favorite
     * handlers, and onDestroy removes it. The read runs once and detaches on both success and
     * cancel.
     */
    public void getUserDeviceToken(final String id){

        userRef.child(id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot){

                // A missing profile leaves any token already stored in preferences as it was.
                Registration data = dataSnapshot.getValue(Registration.class);

                if (data!= null){
                    String token = data.getNotification_token();
                    editor = preferences.edit();
                    editor.putString(getString(R.string.conversation_window_user_notf_token),token);
                    editor.apply();
                
                }
                userRef.child(id).removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError){
                userRef.child(id).removeEventListener(this);
            }
        });
    }

    public void checkIfUserIsReading(String id){
        // Stays attached while the screen is open, so changes to the reading state keep updating
        // activity_pref until onDestroy detaches it.
        user_msg_activity_ref.child(id).child(current_user.getUid()).addValueEventListener(getUserActivityListener);
    }

    public void getUserUnreadMessages(String id){
        // A one-time read; getUnreadCountListener copies the total unread count.
        user_values_ref.child(id).addListenerForSingleValueEvent(getUnreadCountListener);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches with the same path and listener instance that checkIfUserIsReading added. Id is
        // used because mUID was local to onCreate.
        user_msg_activity_ref.child(Id).child(current_user.getUid()).removeEventListener(getUserActivityListener);

        // Writes reading as false on the mirror of the watched path, the entry that this screen
        // watches when the viewed user opens it for the signed-in user.
        user_msg_activity_ref.child(current_user.getUid()).child(Id).child("reading").setValue(false);

        // Clears the cached token and the reading values so the next profile view does not start
        // with another user's values.
        editor = preferences.edit();
        editor.remove(getString(R.string.conversation_window_user_notf_token));
        editor.apply();

        editor_activity_pref = activity_pref.edit();
        editor_activity_pref.remove(getString(R.string.activity_pref_isReading));
        editor_activity_pref.remove(getString(R.string.activity_pref_unread_count));
        editor_activity_pref.apply();


    }
}
