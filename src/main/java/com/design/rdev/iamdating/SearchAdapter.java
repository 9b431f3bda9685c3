package com.design.rdev.iamdating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.ViewingHelper;
import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class controls the display of select profiles from firebase
 * This Adapter class completes the profile view when a card is clicked
 * first step after getting the profile data, it check if the user is blocked or unblocked
 * second step we check if the target user has VIP membership
 * third we check if the current user qualifies for the target user's viewer filter
 * fourth we complete and submit the user data and show the profile
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchAdapterViewHolder> {
    Context context;
    ArrayList<String> UserIdList;
    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    String key = "YOUR_API_KEY";

    RequestQueue requestQueue;

    //references to firebase db
    FirebaseDatabase firebaseDatabase;
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;
    DatabaseReference searchRef;
    DatabaseReference userRef;
    DatabaseReference blockRef;
    DatabaseReference vip_pref_reference;
    DatabaseReference viewsRef;
    DatabaseReference visitorNotificationReference;
    DatabaseReference user_values_ref;

    //shared preference references
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    SharedPreferences vipPrefs;

    /**
     * Constructor to assign fields to variables
     * @param context: context
     * @param userIdList: list of all user in an array
     */
    public SearchAdapter(Context context, ArrayList<String> userIdList) {
        this.context = context;
        UserIdList = userIdList;
    }

    @NonNull
    @Override
    public SearchAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        //get a LayoutInflater from the context
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.search_list_layout, parent, false);
        return new SearchAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchAdapterViewHolder holder, final int position) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        searchRef = firebaseDatabase.getReference().child(context.getString(R.string.db_search_node));
        userRef = firebaseDatabase.getReference().child(context.getString(R.string.db_user_profiles_node));
        blockRef = firebaseDatabase.getReference().child("blocked");
        vip_pref_reference=firebaseDatabase.getReference().child(context.getString(R.string.vip_pref_reference));
         viewsRef = firebaseDatabase.getReference();
         visitorNotificationReference = firebaseDatabase.getReference().child(context.getString(R.string.view_notf_node));
         user_values_ref = firebaseDatabase.getReference().child("user_values");
        firebaseUser = firebaseAuth.getCurrentUser();
        //one queue serves every row of this list
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        preferences = context.getSharedPreferences(context.getString(R.string.profile_data), Context.MODE_PRIVATE);
       vipPrefs= context.getSharedPreferences(context.getString(R.string.vip_prefs), Context.MODE_PRIVATE);

        //sets the tag to the position
        holder.itemView.setTag(holder.getAdapterPosition());

        /*A gridLayout has been adopted which hold all this fields in it
         *This method helps to manage and update all views individually
         * Fetch user data from database, and update each view based on the fetched data
         */
        getUserData(holder.getAdapterPosition(), holder.tv_variable_nickname, holder.tv_variable_age, holder.tv_variable_distance, holder.tv_variable_lookingFor, holder.tv_variable_likes, holder.itemView, holder.img_vip);
        loadPhoto(holder.getAdapterPosition(), holder.profile_img);

    }

    @Override
    public int getItemCount() {

        return UserIdList.size(); //size of the arrayList
    }

    /**
     * @param position: position of the selected card
     * @param tv_nickname: user nickname
     * @param tv_age: age of the user
     * @param tv_distance: distance of the user from base on the current user position
     * @param tv_looking_for: gender of looking for
     * @param tv_likes: display value on likes
     * @param itemView: current view widget
     * @param img_vip: VIP badge of the user
     */
    private void getUserData(final int position, final TextView tv_nickname,  final TextView tv_age,  final TextView tv_distance,  final TextView tv_looking_for,  final TextView tv_likes, final View itemView, final ImageView img_vip) {
        searchRef.child(UserIdList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    //we do this in order to make sure no null data is fetched from the database
                    Registration registration= dataSnapshot.getValue(Registration.class);
                    if (registration != null){
                        boolean status = registration.isStatus();
                        boolean vip= registration.isVip();
                        if (status){
                            itemView.setBackgroundResource(R.drawable.online_bg);
                        }else {
                            itemView.setBackgroundResource(R.drawable.offline_bg);
                        }
                        if (vip){

                            img_vip.setVisibility(View.VISIBLE);
                        }else {
                            img_vip.setVisibility(View.GONE);
                        }
                        String nickname = registration.getNickname();
                        String birthDay = registration.getDob();
                        String currentAge = calculateAge(birthDay);
                        String lookingFor = registration.getLooking_for();
                        int likes = registration.getLikes();

                        //updating views with user data
                        tv_looking_for.setText(lookingFor);
                        tv_likes.setText(String.valueOf(likes));
                        tv_age.setText(currentAge);
                        tv_nickname.setText(nickname);
                        tv_nickname.setTag(registration);



                        //calculate distance
                        String units = preferences.getString(context.getString(R.string.pref_units), "");
                        String latitude= preferences.getString(context.getString(R.string.pref_latitude), "");
                        String longitude = preferences.getString(context.getString(R.string.pref_longitude), "");
                        String origin=latitude+","+longitude;
                        String userLat = registration.getLatitude();
                        String userLong= registration.getLongitude();
                        String destination=userLat+","+userLong;


              //calculate distance between the current use and target user
                        final String distance_url= request_URL+"units="+units+"&origins="+origin+"&destinations="+destination+"&key="+key;
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(distance_url, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    //get the value from the json object
                                    JSONArray rows = response.getJSONArray("rows");
                                    JSONObject jsonObject = rows.getJSONObject(0);
                                    JSONArray elements = jsonObject.getJSONArray("elements");
                                    JSONObject onElementObject = elements.getJSONObject(0);
                                    JSONObject distanceObject = onElementObject.getJSONObject("distance");
                                    String calculatedDistance = distanceObject.getString("text");
                                    tv_distance.setText(String.format("%s away", calculatedDistance));
                                    //save the distance to the preferences
                                    editor=preferences.edit();
                                    editor.putString("temporary", calculatedDistance);
                                    editor.apply();
                                    tv_distance.setTag(calculatedDistance);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    tv_distance.setText("Distance unknown");
                                    tv_distance.setTag(" 0 km");
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                tv_distance.setText("Distance unknown");
                                tv_distance.setTag(" 0 km");
                            }
                        });

                        requestQueue.add(jsonObjectRequest);
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * calculates user age
     * @param dob this takes the dob from the firebase database
     * @return age
     */
    private String calculateAge(String dob) {
        String[] dob_array = dob.split("/");
        int dob_day=Integer.parseInt(dob_array[0]);
        int dob_month=Integer.parseInt(dob_array[1]);
        int dob_year=Integer.parseInt(dob_array[2]);
        Log.d("DOB", "calculateAge: "+String.valueOf(dob_day)+" "+String.valueOf(dob_month)+" "+String.valueOf(dob_year));

        String current_date= getCurrentDate();
        String[] current_date_array=current_date.split("/");
        int current_day=Integer.parseInt(current_date_array[0]);
        int current_month=Integer.parseInt(current_date_array[1]);
        int current_year=Integer.parseInt(current_date_array[2]);
        Log.d("Current date", "calculateAge: "+String.valueOf(current_day)+" "+String.valueOf(current_month)+" "+String.valueOf(current_year));
        int age=0;
        if (dob_month>= current_month )
        {
            if (dob_month > current_month || dob_day > current_day){

                age=current_year -dob_year-1;
            }else{
                 age=current_year -dob_year;
            }
        }else{
            age=current_year -dob_year;
        }

        return String.valueOf(age);
    }
    /**
     * get current date and format into a particular format
     * @return date in a string format
     */
    private String getCurrentDate(){
        SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy");
        Date date = new Date();
        return format.format(date);
    }
    /**
     * Method that fetches the profile image from reference and display it at the image view
     * @param position position of the selected image
     * @param img the imageview
     */
    private void loadPhoto(int position, final ImageView img) {
        searchRef.child(UserIdList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    Registration registration = dataSnapshot.getValue(Registration.class);
                    if (registration != null){
                        String image_URL = registration.getPhoto_url();
                        Glide.with(context.getApplicationContext()).load(image_URL).into(img);
                    }

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }
    public void visitProfile(final int position, final Registration pass_registration, final String pass_distance){
        //Current user preference
        boolean vip_status  = preferences.getBoolean(context.getString(R.string.pref_vip), false);
        String gender = preferences.getString(context.getString(R.string.pref_gender), "");
        String age = preferences.getString(context.getString(R.string.pref_age),"");
        int height =preferences.getInt(context.getString(R.string.pref_absolute_height), 0);

       boolean profile_visiting_status = vipPrefs.getBoolean(context.getString(R.string.vip_anonymous), false);

        CheckIfUserIsBlocked(position, pass_registration, gender, age, height, pass_distance);


    }

    private void CheckIfUserIsBlocked(final int position, final Registration passedRegistration, final String gender, final String age, final int height, final String distance) {
        blockRef.child(firebaseUser.getUid()).child("blocked_list").child(UserIdList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){

                    BlockedHelper blockedHelper = dataSnapshot.getValue(BlockedHelper.class);
                    if (blockedHelper != null){
                        String user_id = blockedHelper.getId();
                        String blockedQualifier = blockedHelper.getBlocked_by();

                        Intent intent = new Intent(context, Blocked.class);
                        intent.putExtra(context.getString(R.string.pref_user_Id), user_id);
                        intent.putExtra("blocked_by", blockedQualifier);
                        context.startActivity(intent);
                    }

                }else{
                    Log.i("SearchAdapter", "BlockedRef.onDataChange: user is not blocked");
                    checkOtherProperties(position,  passedRegistration,gender, distance, age, height);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    private long getDistanceIntegerValue(String distance_string){
        long distanceIntegerValue=0;
        //the fallback distance starts with a space, so trim before splitting
        String distance_array[]=distance_string.trim().split(" ");
        String distance_number=distance_array[0];
        if (distance_number.contains(",")){

            String distances[]=distance_number.split(",");
            String fistHalf=distances[0];
            String secondHalf=distances[1];
            String distanceAsString=fistHalf+secondHalf;
            distanceIntegerValue=Math.round(Double.parseDouble(distanceAsString));
        }else{
            distanceIntegerValue=Math.round(Double.parseDouble(distance_number));
        }
        //under a kilometre the distance comes in metres
        if (distance_array.length > 1 && distance_array[1].equals("m")){
            distanceIntegerValue=Math.round(Double.parseDouble(distance_number) / 1000);
        }
        return distanceIntegerValue;
    }

    private void checkOtherProperties(final int position, final Registration passedRegistration, final String my_gender, final String distance, final String age, final int height) {
        //now starts the process of verifying the preferences of the user been visited
        boolean vip_status = passedRegistration.isVip();
        //getting the distance as a whole number
        final long distance_integer=getDistanceIntegerValue(distance);
        final int my_age = Integer.parseInt(age);
       if (vip_status){
           vip_pref_reference.child(UserIdList.get(position)).child(context.getString(R.string.viewer_filter_node)).addListenerForSingleValueEvent(new ValueEventListener() {
               @Override
               public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                   if (dataSnapshot.exists()){
                       //fetching the vip preference using the  VipFilterPrefsHelper helper class
                       VipFilterPrefsHelper vipFilterPrefsHelper= dataSnapshot.getValue(VipFilterPrefsHelper.class);
                       if (vipFilterPrefsHelper !=null){
                           boolean filterIsOn= vipFilterPrefsHelper.isFilterOn();
                           String pref_gender= vipFilterPrefsHelper.getGender();
                           int pref_distance = vipFilterPrefsHelper.getDistance();
                           int minAge = vipFilterPrefsHelper.getMinAge();
                           int maxAge= vipFilterPrefsHelper.getMaxAge();
                           int minHeight =vipFilterPrefsHelper.getMinHeight();
                           int maxHeight = vipFilterPrefsHelper.getMaxHeight();

                          if (filterIsOn){
                              if (distance_integer <= pref_distance && pref_gender.equals(my_gender)
                                      && my_age>= minAge && my_age<= maxAge
                                      && height >= minHeight && height <= maxHeight){
                                  if (distance_integer <= pref_distance && pref_gender.equals(my_gender)
                                          && my_age>= minAge && my_age<= maxAge
                                          && height >= minHeight && height <= maxHeight){
                                      //if everything works fine, then we should start viewing the profile
                                      Log.i("VIP_PFREF", "onDataChange: qulify for the filter");
                                      CompleteProfileVisit(position, passedRegistration);
                                  }
                              } else{
                                  Intent intent = new Intent(context, ExceptionActivity.class);
                                  intent.putExtra(context.getString(R.string.pref_user_Id), UserIdList.get(position));
                                  intent.putExtra("temporary", String.valueOf(distance_integer));
                                  context.startActivity(intent);
                              }
                          }else{
                              //if the filter is off do the following
                              CompleteProfileVisit(position, passedRegistration);

                          }

                       }

                   }else{
                       //if the target user has no custom filter
                       CompleteProfileVisit(position, passedRegistration);
                   }

               }

               @Override
               public void onCancelled(@NonNull DatabaseError databaseError) {

               }
           });
       }else {
           CompleteProfileVisit(position, passedRegistration);
       }
    }

    /**
     * getting when the profile was viewed
     * @return time and date that the user viewed a user's profile
     */
    protected String getDateAndTime(){
        SimpleDateFormat myDateFormat = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss", Locale.ENGLISH);
        Date date = new Date();
        String date_time = myDateFormat.format(date);
        return date_time;
    }
    /**
     * getting the time the profile was viewed on the device
     *
     * @return time
     */
    private String getTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        Date date = new Date();
        return simpleDateFormat.format(date);
    }
    private void updateViewCount(final int position){
       user_values_ref.child(UserIdList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
           @Override
           public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
               if (dataSnapshot.exists()){
                   UserValuesHelperObject object = dataSnapshot.getValue(UserValuesHelperObject.class);
                   if (object != null){
                       int currentViewCount = object.getView_count();
                       int newViewCount = currentViewCount + 1;
                       user_values_ref.child(UserIdList.get(position)).child("view_count").setValue(newViewCount);
                       //after the process the listener will be removed
                       user_values_ref.removeEventListener(this);


                   }

               }else{
                   user_values_ref.child(UserIdList.get(position)).child("view_count").setValue(1);
                   //after the process the listener will be removed
                   user_values_ref.removeEventListener(this);
               }
           }

           @Override
           public void onCancelled(@NonNull DatabaseError databaseError) {

           }
       });

    }



    /**
     * Records the visit and opens the visited profile
     * @param position position of the visited user in the list
     * @param registration profile data of the visited user
     */
    public void CompleteProfileVisit(final int position, final Registration registration) {
        int view_count = Integer.parseInt(registration.getView_count()) + 1;
        boolean vip_status = preferences.getBoolean(context.getString(R.string.pref_vip), false);
        boolean profile_visiting_status = vipPrefs.getBoolean(context.getString(R.string.vip_anonymous), false);



        //update the view count on both profile nodes
        userRef.child(UserIdList.get(position)).child("view_count").setValue(String.valueOf(view_count));
        searchRef.child(UserIdList.get(position)).child("view_count").setValue(String.valueOf(view_count));

        //notification token of the visited user
        String NOTIFICATION_TOKEN = registration.getNotification_token();
        updateViewCount(position);
        VisitorObject visitorObject = new VisitorObject(firebaseUser.getUid(), getCurrentDate() , getTime(), NOTIFICATION_TOKEN,"no");


        //the second step is to send notification to this user
        visitorNotificationReference.child(UserIdList.get(position)).setValue(visitorObject);

        if (vip_status){
            ViewingHelper visiting_List =
                    new ViewingHelper(getDateAndTime(), profile_visiting_status,
                            UserIdList.get(position),firebaseUser.getUid(), false);
            ViewingHelper view_list = new ViewingHelper(getDateAndTime(), profile_visiting_status,
                    firebaseUser.getUid(),UserIdList.get(position), true);
            //Matching the Viewer and the Viewed
            //we need to set values to both the list Views and Visited list...
            viewsRef.child(context.getString(R.string.db_views_node)).child(firebaseUser.getUid())
                    .child(context.getString(R.string.db_myView_node))
                    .child(UserIdList.get(position)).setValue(view_list);
            viewsRef.child(context.getString(R.string.db_views_node))
                    .child(UserIdList.get(position)).child(context.getString(R.string.db_who_viewed_me))
                    .child(firebaseUser.getUid()).setValue(visiting_List);

            Intent vipVisitDeckIntent = new Intent(context, VipProfileView.class);
            vipVisitDeckIntent.putExtra(context.getString(R.string.pref_user_Id), UserIdList.get(position));
            context.startActivity(vipVisitDeckIntent);
        }else{
            ViewingHelper visiting_List =
                    new ViewingHelper(getDateAndTime(), false,
                            UserIdList.get(position),firebaseUser.getUid(), false);
            ViewingHelper view_list = new ViewingHelper(getDateAndTime(), false,
                    firebaseUser.getUid(),UserIdList.get(position), true);
            //Matching the Viewer and the Viewed
            //we need to set values to both the list Views and Visited list...
            viewsRef.child(context.getString(R.string.db_views_node)).child(firebaseUser.getUid())
                    .child(context.getString(R.string.db_myView_node))
                    .child(UserIdList.get(position)).setValue(view_list);
            viewsRef.child(context.getString(R.string.db_views_node))
                    .child(UserIdList.get(position)).child(context.getString(R.string.db_who_viewed_me))
                    .child(firebaseUser.getUid()).setValue(visiting_List);

            Intent visitDeckIntent = new Intent(context, SelectedProfileView.class);
            visitDeckIntent.putExtra(context.getString(R.string.pref_user_Id), UserIdList.get(position));
            context.startActivity(visitDeckIntent);
        }

    }



    //custom view Holder
    public class SearchAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView profile_img, img_vip;
        TextView tv_variable_nickname, tv_variable_age, tv_variable_distance, tv_variable_lookingFor, tv_variable_likes;

        public SearchAdapterViewHolder(View itemView) {
            super(itemView);

            profile_img = itemView.findViewById(R.id.profile_img);
            img_vip = itemView.findViewById(R.id.img_vip);
            tv_variable_nickname = itemView.findViewById(R.id.tv_variable_nickname);
            tv_variable_age = itemView.findViewById(R.id.tv_variable_age);
            tv_variable_distance = itemView.findViewById(R.id.tv_variable_distance);
            tv_variable_lookingFor = itemView.findViewById(R.id.tv_variable_lookingFor);
            tv_variable_likes = itemView.findViewById(R.id.tv_variable_likes);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            int position = (int)itemView.getTag();
            Registration pass=(Registration)tv_variable_nickname.getTag();
            //the distance has not come back yet
            if (tv_variable_distance.getTag() == null) {
                return;
            }
           String pas_distance= tv_variable_distance.getTag().toString();
           visitProfile(position, pass, pas_distance);


        }
    }
}
