/*
 * Lists the people who viewed the signed-in user's profile, one row per uid in the supplied list,
 * and opens a profile when a row is tapped. On bind, each row reads its view record and the
 * viewer's profile from Firebase Realtime Database, then asks a distance-matrix web service
 * through Volley for the distance between the stored coordinates and the viewer's. Results are
 * parked as view tags, which the click handler reads back to parse the distance, check the block
 * list and, for a VIP viewer with a filter on, test the current user against that filter. The
 * current user's own VIP flag picks the VIP or the simple profile screen, and before opening
 * either the code bumps view counts, writes paired view records and a visitor notification.
 * Firebase references and SharedPreferences live in fields that bind and click reassign, and the
 * helper methods rely on the click having set them.
 */
package com.design.rdev.iamdating.AdapterClasses;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.Blocked;
import com.design.rdev.iamdating.BlockedHelper;
import com.design.rdev.iamdating.ExceptionActivity;
import com.design.rdev.iamdating.R;
import com.design.rdev.iamdating.SelectedProfileView;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.ViewingHelper;
import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;
import com.design.rdev.iamdating.VipProfileView;
import com.design.rdev.iamdating.VisitorObject;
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are keyed by the uids in UidList; the row's position indexes that list throughout, from
 * binding to the click helpers.
 */
public class ViewedMeRecyclerAdapter extends RecyclerView.Adapter<ViewedMeRecyclerAdapter.RecyclerViewHolder> {

    /**
     * Used to inflate rows, resolve string resources, open SharedPreferences and start every
     * target activity.
     */
    private Context mContext;
    FirebaseAuth mAuth;
    FirebaseDatabase mDatabase;
    /**
     * Reassigned on each bind and each click; blockedRef and user_values_ref are set only in
     * onClick, so updateViewCount works only on the click path.
     */
    DatabaseReference userRef, viewsRef, user_values_ref,blockedRef,
            searchRef,visitorNotificationReference,vip_pref_reference;
    FirebaseUser current_user;
    private ArrayList<ViewingHelper> viewingHelpers;
    private ArrayList<Registration> reg;
    private ArrayList<String> UidList,photo_url,nickname;
    private boolean vip;
    /**
     * Base address of the distance service; getUserRegistrationData appends units, origins,
     * destinations and key as query parameters.
     */
    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    /**
     * Sent as the key= query parameter of every distance request.
     */
    String key = "YOUR_API_KEY";

    /**
     * Created lazily on the first bind and then reused for every distance request.
     */
    RequestQueue requestQueue;

    /**
     * The list is held by reference, so changes the caller makes to it show in getItemCount and in
     * the uid lookups.
     */
    public ViewedMeRecyclerAdapter(Context context, ArrayList<String> list) {
        mDatabase =  FirebaseDatabase.getInstance();
        mContext = context;
        this.UidList = list;
    }
    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated against the parent for layout params but not attached, since
        // RecyclerView attaches it itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.viewed_me_list_items, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerViewHolder holder, final int position) {
        // The bind position is stored on the row; onClick reads it back as the index into UidList.
        holder.itemView.setTag(position);
        //Initialization
        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser();
        preferences = mContext.getSharedPreferences(mContext.getString(R.string.profile_data),Context.MODE_PRIVATE);
        vipPrefs = mContext.getSharedPreferences(mContext.getString(R.string.vip_prefs),Context.MODE_PRIVATE);
        userRef = mDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
        searchRef = mDatabase.getReference().child(mContext.getString(R.string.db_search_node));
        viewsRef = mDatabase.getReference();
        vip_pref_reference = mDatabase.getReference().child(mContext.getString(R.string.vip_pref_reference));
        visitorNotificationReference = mDatabase.getReference().child(mContext.getString(R.string.view_notf_node));
        // One queue serves every row of this adapter.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(mContext);
        // Both loaders read once; ViewedMe binds the row again when its view record changes.
        getViewData(holder.getAdapterPosition(),holder.tv_visiting_date,holder.cl_anonymous,holder.cl_visible,holder.itemView);
            getUserRegistrationData(holder.getAdapterPosition(),holder.tv_viewer_name,holder.tv_online_status,
                    holder.tv_quote_title,holder.tv_user_quote,holder.photo,holder.tv_distance);


    }



    /**
     * Ids equal positions, so an id is only stable while the list order stays unchanged.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position is its own view type, and RecyclerView pools holders by type, so a holder is
     * only reused for the same position and keeps tags and text from its earlier bind.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return UidList.size();
    }

    /**
     * Caches the row's views and handles taps on the whole row.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        CircleImageView photo;
        TextView tv_viewer_name,tv_online_status,tv_quote_title,tv_user_quote,tv_distance,tv_visiting_date;
        View cl_anonymous,cl_visible;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            photo = itemView.findViewById(R.id.photo);
            tv_viewer_name = itemView.findViewById(R.id.tv_viewed_name);
            tv_online_status = itemView.findViewById(R.id.tv_online_status);
            tv_quote_title = itemView.findViewById(R.id.tv_quote_title);
            tv_user_quote = itemView.findViewById(R.id.tv_user_quote);
            tv_distance = itemView.findViewById(R.id.tv_distance);
            tv_visiting_date = itemView.findViewById(R.id.tv_visiting_date);
            cl_anonymous = itemView.findViewById(R.id.cl_anonymous);
            cl_visible = itemView.findViewById(R.id.cl_visible);

            // Registering the listener makes the row clickable; getViewData later turns clicks off
            // again for anonymous views.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Until the distance reply has filled the row's tags the tap is ignored.
            if (tv_distance.getTag() == null) return;
            // Index into UidList stored at bind time.
            int position = (int)v.getTag();
            // The vip flag of the row's user, set in getUserRegistrationData.
            boolean isVisitorVip = (boolean)tv_viewer_name.getTag();
            // The whole Registration snapshot, set in getUserRegistrationData. It is needed for the
            // view count and the notification token.
            final Registration object = (Registration) tv_online_status.getTag();

            // distance tag holds text such as "1,234 km"; drop the thousands separator before parsing
            String distance_text = tv_distance.getTag().toString();
            // Splits value from unit: "1,234 km" gives ["1,234", "km"].
            String[] part = distance_text.split(" ");
            // A reply under one kilometre is in metres ("850 m"), and under a tenth of a mile in
            // feet: both are turned into the kilometres or miles the filter holds.
            double unit = part.length > 1 && part[1].equals("m") ? 1000 : part.length > 1 && part[1].equals("ft") ? 5280 : 1;
            final long distance;
            // With a comma, the first two digit groups are joined: "1,234" becomes "1234", then
            // 1234 / 1 = 1234.
            if (part [0].contains(",")){
                String[] digit_groups = part[0].split(",");

                distance = Math.round(Double.parseDouble(digit_groups[0] + digit_groups[1]) / unit);
            }else {
                distance = Math.round(Double.parseDouble(part[0]) / unit);
            }

            // References and preferences are fetched again because the helpers below use the
            // fields, and blockedRef and user_values_ref get their only assignment here.
            mAuth = FirebaseAuth.getInstance();
            preferences = mContext.getSharedPreferences(mContext.getString(R.string.profile_data),Context.MODE_PRIVATE);
            vipPrefs = mContext.getSharedPreferences(mContext.getString(R.string.vip_prefs),Context.MODE_PRIVATE);
            userRef = mDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
            searchRef = mDatabase.getReference().child(mContext.getString(R.string.db_search_node));
            viewsRef = mDatabase.getReference();
            vip_pref_reference = mDatabase.getReference().child(mContext.getString(R.string.vip_pref_reference));
            blockedRef = mDatabase.getReference().child(mContext.getString(R.string.blocked));
            user_values_ref = mDatabase.getReference().child("user_values");
            current_user = mAuth.getCurrentUser();
            // The uid of the person in this row, the one whose profile would open.
            final String user_id = UidList.get(position);
            // The current user's id as saved in the profile preferences; it keys both the block
            // list and the filter checks below.
            final String my_id = preferences.getString(mContext.getString(R.string.pref_user_Id),"");
            // Chooses the screen: true leads to toVipProfileView, false to toSimpleProfileView.
            final boolean myVipState = preferences.getBoolean(mContext.getString(R.string.pref_vip),false);
            // Reads the whole blocked node once, then looks for the row's user under the current
            // user's list.
            blockedRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Path checked is blocked/<my_id>/blocked_list/<user_id>.
                    if (dataSnapshot.child(my_id).child("blocked_list").child(user_id).exists()){
                        // onChildAdded fires once for each existing entry. A match with this row's
                        // user opens Blocked instead of any profile, and ends the listening.
                        blockedRef.child(my_id).child("blocked_list").addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                // Each block-list entry holds the blocked id and who did the
                                // blocking; that second value is forwarded to Blocked.
                                BlockedHelper helper = dataSnapshot.getValue(BlockedHelper.class);
                                if (helper.getId().equals(user_id)){
                                    blockedRef.child(my_id).child("blocked_list").removeEventListener(this);
                                    String blocked_by = helper.getBlocked_by();
                                    Intent intent =  new Intent(mContext,Blocked.class);
                                    intent.putExtra("blocked_by",blocked_by);
                                    // Blocked gets the row's uid under the same key the profile
                                    // screens use.
                                    intent.putExtra(mContext.getString(R.string.pref_user_Id),UidList.get(position));
                                    mContext.startActivity(intent);
                                }
                            }

                            @Override
                            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                // Any change, removal, move or cancel also ends the listening, so
                                // the listener never outlives one tap.
                                blockedRef.child(my_id).child("blocked_list").removeEventListener(this);
                            }

                            @Override
                            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                                blockedRef.child(my_id).child("blocked_list").removeEventListener(this);
                            }

                            @Override
                            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                blockedRef.child(my_id).child("blocked_list").removeEventListener(this);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                blockedRef.child(my_id).child("blocked_list").removeEventListener(this);
                            }
                        });
                    }else{if (myVipState){
                        // Only a VIP visitor's filter applies; a non-VIP visitor's profile opens
                        // without checks.
                        if (isVisitorVip){
                            // Reads the visitor's filter once from vip_pref/<user_id>/<viewer
                            // filter node>.
                            vip_pref_reference.child(user_id).child(mContext.getString(R.string.viewer_filter_node)).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // With no saved filter the profile opens, as from search.
                                    if (dataSnapshot.exists()){
                                        VipFilterPrefsHelper helper = dataSnapshot.getValue(VipFilterPrefsHelper.class);
                                        int filterDistance = helper.getDistance();
                                        int minAge = helper.getMinAge();
                                        int maxAge = helper.getMaxAge();
                                        int minHeight = helper.getMinHeight();
                                        int maxHeight = helper.getMaxHeight();
                                        String gender = helper.getGender();
                                        boolean filterOn = helper.isFilterOn();
                                        Log.e("distance",String.valueOf(distance));
                                        // The stored age must be a decimal integer string;
                                        // parseInt throws NumberFormatException otherwise,
                                        // including on the empty default.
                                        int user_age = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_age),""));
                                        int user_absolute_height = preferences.getInt(mContext.getString(R.string.pref_absolute_height),0);
                                        String user_gender = preferences.getString(mContext.getString(R.string.pref_gender),"");
                                        if (filterOn){
                                            // The current user's own values are tested against the
                                            // visitor's filter. Example: filter 50 km, ages 25 to
                                            // 35, heights 160 to 190, "Female"; a 30-year-old,
                                            // height 170, "Female", 12 km away passes; at 60 km it
                                            // fails.
                                            if (filterDistance >= distance && minAge <= user_age && maxAge >= user_age
                                                    && minHeight <= user_absolute_height && maxHeight >= user_absolute_height &&
                                                    gender.equals(user_gender)){
                                                if (filterDistance >= distance && minAge <= user_age && maxAge >= user_age
                                                        && minHeight <= user_absolute_height && maxHeight >= user_absolute_height &&
                                                        gender.equals(user_gender)){

                                                    // Filter passed: the VIP profile screen opens.
                                                    toVipProfileView(position,object);

                                                }
                                            }else {
                                                // Filter failed: the exception screen opens with the
                                                // rounded distance.
                                                toExceptionActivity(position,distance);
                                            }
                                        }else {
                                            // A saved filter that is switched off lets the profile
                                            // open.
                                            toVipProfileView(position,object);
                                        }
                                    }else {
                                        toVipProfileView(position,object);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });


                        }else {
                            // Visitor is not VIP, so no filter is read.
                            toVipProfileView(position,object);
                        }
                    }else {
                        // Same decision as the VIP branch, but every pass leads to the simple
                        // profile screen.
                        if (isVisitorVip){

                            // Same filter read as above: vip_pref/<user_id>/<viewer filter node>.
                            vip_pref_reference.child(user_id).child(mContext.getString(R.string.viewer_filter_node)).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (dataSnapshot.exists()){
                                        VipFilterPrefsHelper helper = dataSnapshot.getValue(VipFilterPrefsHelper.class);
                                        int filterDistance = helper.getDistance();
                                        int minAge = helper.getMinAge();
                                        int maxAge = helper.getMaxAge();
                                        int minHeight = helper.getMinHeight();
                                        int maxHeight = helper.getMaxHeight();
                                        String gender = helper.getGender();
                                        boolean filterOn = helper.isFilterOn();
                                        Log.e("distance",String.valueOf(distance));
                                        int user_age = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_age),""));
                                        int user_absolute_height = preferences.getInt(mContext.getString(R.string.pref_absolute_height),0);
                                        String user_gender = preferences.getString(mContext.getString(R.string.pref_gender),"");
                                        if (filterOn){
                                            if (filterDistance >= distance && minAge <= user_age && maxAge >= user_age
                                                    && minHeight <= user_absolute_height && maxHeight >= user_absolute_height &&
                                                    gender.equals(user_gender)){
                                                if (filterDistance >= distance && minAge <= user_age && maxAge >= user_age
                                                        && minHeight <= user_absolute_height && maxHeight >= user_absolute_height &&
                                                        gender.equals(user_gender)){

                                                    // Filter passed: the simple profile screen opens.
                                                    toSimpleProfileView(position,object);

                                                }
                                            }else {

                                                // Filter failed: the exception screen opens with the
                                                // rounded distance.
                                                toExceptionActivity(position,distance);
                                            }
                                        }else {
                                            toSimpleProfileView(position,object);
                                        }

                                    }else {
                                        toSimpleProfileView(position,object);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }else {
                            // Visitor is not VIP, so the simple profile opens directly.
                            toSimpleProfileView(position,object);
                        }
                    }}
                }

                // A cancelled block-list read does nothing, so the tap has no effect.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
            }
        }
    /**
     * Assigned on bind and click; editor is taken from preferences when a distance reply arrives.
     */
    SharedPreferences vipPrefs;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    /**
     * Timestamp in the pattern day/month/year-hour:minute:second, 24-hour clock, English locale,
     * stored in both view records.
     */
    protected String getDateAndTime(){

        //get Current  date and Time
        String DATE_FORMAT_NOW = "dd/MM/yyyy-HH:mm:ss";
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.ENGLISH);
        return sdf.format(now);
    }
    /**
     * Records a visit and opens VipProfileView. The profile's view_count is a string: "12" is
     * parsed, becomes 13 and is written back as "13" to the profile and the search node. It needs
     * a numeric view_count and a signed-in user, since current_user.getUid() is called.
     */
    public void toVipProfileView(final int position, Registration object){

        int visitor_count = Integer.parseInt(object.getView_count());
        visitor_count++;
        userRef.child(UidList.get(position)).child("view_count").setValue(String.valueOf(visitor_count));
        searchRef.child(UidList.get(position)).child("view_count").setValue(String.valueOf(visitor_count));

        // The current user's anonymous setting goes into the record the other user will see, where
        // their getViewData shows it as an anonymous row with clicks disabled.
        boolean visitor_anonymous = vipPrefs.getBoolean(mContext.getString(R.string.vip_anonymous),false);
        String user_id = current_user.getUid();
        String visitor_id = UidList.get(position);
        String visitor_fcm = object.getNotification_token();

        // Two mirrored records: identical date and anonymous flag, the two ids swapped, and the
        // last flag false for the viewed side and true for the current user's own side.
        ViewingHelper viewingHelper = new ViewingHelper(getDateAndTime(),visitor_anonymous,visitor_id,user_id,false);
        ViewingHelper myViewingHelper = new ViewingHelper(getDateAndTime(),visitor_anonymous,user_id,visitor_id,true);

        // Written to views/<me>/<myView node>/<row uid>, the current user's own history.
        viewsRef.child(mContext.getString(R.string.db_views_node)).child(user_id).
                child(mContext.getString(R.string.db_myView_node)).child(UidList.get(position)).setValue(myViewingHelper);

        // Written to views/<row uid>/<who viewed me node>/<me>, the path getViewData reads when
        // the other user opens this list.
        viewsRef.child(mContext.getString(R.string.db_views_node)).child(UidList.get(position)).
                child(mContext.getString(R.string.db_who_viewed_me)).child(user_id).setValue(viewingHelper);

        // A separate integer counter under user_values, on top of the string count written above.
        updateViewCount(visitor_id);
        // One notification record per viewed user; each new visit overwrites the previous one,
        // with the flag set to "no".
        VisitorObject visitorObject  = new VisitorObject(current_user.getUid(),getCurrentDate(),getTime(),visitor_fcm,"no");
        visitorNotificationReference.child(visitor_id).setValue(visitorObject);
        Intent intent = new Intent(mContext,VipProfileView.class);
        intent.putExtra(mContext.getString(R.string.pref_user_Id),UidList.get(position));
        mContext.startActivity(intent);
    }
    /**
     * Date part alone, as day/month/year.
     */
    public String getCurrentDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        return sdf.format(new Date());
    }
    /**
     * Time part alone, 24-hour clock.
     */
    public String getTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        return sdf.format(new Date());
    }
    /**
     * Same writes as toVipProfileView, but both view records are always marked not anonymous, and
     * the screen opened is SelectedProfileView.
     */
    public void toSimpleProfileView(int position, Registration object){

        int visitor_count = Integer.parseInt(object.getView_count());
        visitor_count++;
        userRef.child(UidList.get(position)).child("view_count").setValue(String.valueOf(visitor_count));
        searchRef.child(UidList.get(position)).child("view_count").setValue(String.valueOf(visitor_count));

        vipPrefs.getBoolean(mContext.getString(R.string.vip_anonymous),false);
        String user_id = current_user.getUid();
        String visitor_id = UidList.get(position);


        // The anonymous flag is fixed to false in both mirrored records.
        ViewingHelper viewingHelper = new ViewingHelper(getDateAndTime(),false,visitor_id,user_id,false);
        ViewingHelper myViewingHelper = new ViewingHelper(getDateAndTime(),false,user_id,visitor_id,true);

        viewsRef.child(mContext.getString(R.string.db_views_node)).child(user_id).
                child(mContext.getString(R.string.db_myView_node)).child(UidList.get(position)).setValue(myViewingHelper);

        viewsRef.child(mContext.getString(R.string.db_views_node)).child(UidList.get(position)).
                child(mContext.getString(R.string.db_who_viewed_me)).child(user_id).setValue(viewingHelper);
        updateViewCount(visitor_id);

        // The viewed user's notification token, taken from the snapshot stored in the row tag.
        String visitor_fcm = object.getNotification_token();
        VisitorObject visitorObject  = new VisitorObject(current_user.getUid(),getCurrentDate(),getTime(),visitor_fcm,"no");
        visitorNotificationReference.child(visitor_id).setValue(visitorObject);

        Intent intent = new Intent(mContext, SelectedProfileView.class);
        intent.putExtra(mContext.getString(R.string.pref_user_Id),UidList.get(position));

        mContext.startActivity(intent);
    }
    /**
     * Passes the row uid and the rounded distance, as a string under "temporary", to
     * ExceptionActivity.
     */
    private void toExceptionActivity(int position,long distance){

        Intent intent = new Intent(mContext, ExceptionActivity.class);
        intent.putExtra(mContext.getString(R.string.pref_user_Id),UidList.get(position));
        intent.putExtra ("temporary",String.valueOf(distance));
        Log.e("USER ID",UidList.get(position));
        mContext.startActivity(intent);
    }
    /**
     * Fills the row from the profile node and sets the tags onClick depends on. The profile is
     * read once per bind.
     */
    private void getUserRegistrationData(final int position, final TextView tv_nickname, final TextView tv_online,
                                         final TextView tv_quote_title, final TextView tv_user_quote, final CircleImageView profile_image,final TextView distance){

        // Single read of the row user's profile from the user profiles node.
        userRef.child(UidList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing or unreadable profile leaves the row blank and without tags, so taps
                // stay ignored.
                if (dataSnapshot.exists()){
                    Registration registration = dataSnapshot.getValue(Registration.class);
                    if (registration != null){
                        boolean vip = registration.isVip();
                        boolean status = registration.isStatus();
                        String nickname = registration.getNickname();
                        String user_gender = registration.getUser_gender();
                        String personal_quote = registration.getPersonal_quote();
                        String photo_url = registration.getPhoto_url();

                        Glide.with(mContext.getApplicationContext())
                                .load(photo_url)
                                .into(profile_image);

                        // The snapshot and the VIP flag are kept as tags for onClick, which casts
                        // them back to Registration and boolean.
                        tv_online.setTag(registration);
                        tv_nickname.setText(nickname);
                        tv_nickname.setTag(vip);
                        // Online shows green, offline gray.
                        if (status){
                            tv_online.setText(mContext.getString(R.string.isOnline));
                            tv_online.setTextColor(Color.GREEN);
                        }else {
                            tv_online.setText(mContext.getString(R.string.isOffline));
                            tv_online.setTextColor(Color.GRAY);
                        }
                        // Gender values other than "Female" or "Male" leave the title as the
                        // layout or an earlier bind set it.
                        if (user_gender.equals("Female")){
                            String female_quotes = "Her "+mContext.getString(R.string.today_quote);
                            tv_quote_title.setText(female_quotes);
                        }else if (user_gender.equals("Male")){
                            String male_quotes = "His "+mContext.getString(R.string.today_quote);
                            tv_quote_title.setText(male_quotes);
                        }

                        tv_user_quote.setText(personal_quote);
                        //DISTANCE SETTINGS
                        String units = preferences.getString(mContext.getString(R.string.pref_units),"");
                        String pref_latitude = preferences.getString(mContext.getString(R.string.pref_latitude),"");
                        String pref_longitude = preferences.getString(mContext.getString(R.string.pref_longitude),"");
                        // Coordinates are joined as "lat,lng", the form the request's origins and
                        // destinations take.
                        String origin = pref_latitude+","+pref_longitude;
                        String destination = registration.getLatitude()+","+registration.getLongitude();
                        // The key is appended last, after units, origins and destinations.
                        String url = request_URL + "units=" + units + "&origins=" + origin + "&destinations=" + destination + "&key=" + key;

                        JsonObjectRequest request = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Reads rows[0].elements[0].distance.text, the human-readable
                                    // distance such as "1,234 km" that onClick later parses.
                                    String distancetext = response.getJSONArray("rows").getJSONObject(0)
                                            .getJSONArray("elements").getJSONObject(0)
                                            .getJSONObject("distance").getString("text");
                                    distance.setText(String.format("%s away", distancetext));
                                    editor = preferences.edit();
                                    // Each row's reply overwrites this one preference, so it holds
                                    // whichever reply arrived last.
                                    editor.putString("temporary",distancetext);
                                    editor.apply();
                                    // Setting the tag is what makes the row respond to taps.
                                    distance.setTag(distancetext);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    distance.setText("Distance unknown");
                                    // On a malformed reply the tag "0 km" parses to 0 in onClick,
                                    // which passes any filter distance of 0 or more.
                                    distance.setTag("0 km");
                                }

                            }
                        }, new Response.ErrorListener() {
                            // On a network error the distance tag stays null, so onClick ignores
                            // taps on this row.
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
                        // Queued on the adapter's shared queue; the reply is delivered on the main
                        // thread, where the views are updated.
                        requestQueue.add(request);


                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads once from views/<me>/<who viewed me node>/<row uid>, the record the other user's visit
     * wrote, to fill the date and choose the visible or anonymous layout.
     */
    private void getViewData(int position, final TextView date,View anonymous_view,View visible,View itemView){

        viewsRef.child(mContext.getString(R.string.db_views_node)).child(current_user.getUid())
                .child(mContext.getString(R.string.db_who_viewed_me)).child(UidList.get(position))
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){

                    String date_visited;
                    boolean isAnonymous;

                    ViewingHelper object = dataSnapshot.getValue(ViewingHelper.class);
                    if (object != null){
                        isAnonymous = object.isAnonymous();
                        date_visited = object.getDate();
                        // Anonymous visits hide the viewer's details and switch off clicks;
                        // visible ones switch clicks back on, since holders keep earlier state.
                        if (isAnonymous){
                            anonymous_view.setVisibility(View.VISIBLE);
                            visible.setVisibility(View.GONE);
                            itemView.setClickable(false);
                        }else {
                            anonymous_view.setVisibility(View.GONE);
                            visible.setVisibility(View.VISIBLE);
                            itemView.setClickable(true);
                        }
                        // The stored string is shown as is, in the day/month/year-time pattern of
                        // getDateAndTime.
                        date.setText(date_visited);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Increments the integer view_count under user_values/<uid> with a read followed by a write; a
     * missing record or field starts the count at 1.
     */
    private void updateViewCount(final String uid){

        user_values_ref.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){

                    if (dataSnapshot.child("view_count").exists()) {

                        // An existing count of 7 is written back as 8.
                        int current_rate = dataSnapshot.child("view_count").getValue(Integer.class);
                        int update_rate = current_rate +1;

                        user_values_ref.child(uid).child("view_count").setValue(update_rate);
                        user_values_ref.removeEventListener(this);

                    }else {
                        // Record exists but has no count yet, so counting starts at 1.
                        user_values_ref.child(uid).child("view_count").setValue(1);
                        user_values_ref.removeEventListener(this);
                    }
                }
                else {

                    // No record for this uid at all; the write creates it with a count of 1.
                    user_values_ref.child(uid).child("view_count").setValue(1);
                    user_values_ref.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

}
