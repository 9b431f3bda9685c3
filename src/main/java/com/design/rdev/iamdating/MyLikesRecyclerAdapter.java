package com.design.rdev.iamdating;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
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
import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds one row per user id in UserIdList. Each row fills itself asynchronously: the profile comes
 * from the user profiles node, the like date from the likes node, and the distance from the
 * Distance Matrix service.
 */
public class MyLikesRecyclerAdapter extends RecyclerView.Adapter<MyLikesRecyclerAdapter.MyLikesViewHolder>{

    Context mContext;
    ArrayList<String> UserIdList;

    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    DatabaseReference userRef, searchRef,likesRef,user_values_ref;
    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    RequestQueue requestQueue;
    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    String key= "YOUR_API_KEY";


    /**
     * The id list is kept by reference and never changed here. Its size is the item count, and
     * each row looks up its id by position.
     */
    public MyLikesRecyclerAdapter(Context mContext, ArrayList<String> userIdList) {
        this.mContext = mContext;
        this.UserIdList = userIdList;
    }


    @NonNull
    @Override
    public MyLikesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.my_likes_list_layout, parent, false);

        return new MyLikesViewHolder(view); }


    @Override
    public void onBindViewHolder(@NonNull MyLikesViewHolder holder, int position) {
        // These fields are reassigned on every bind. getUserData and getLikesData read userRef and
        // likesRef, so the assignments must come before those calls.
        preferences = mContext.getSharedPreferences(mContext.getString(R.string.profile_data), Context.MODE_PRIVATE);
        userRef = firebaseDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
        searchRef = firebaseDatabase.getReference().child(mContext.getString(R.string.db_search_node));
        likesRef = firebaseDatabase.getReference().child(mContext.getString(R.string.db_likes_node));
        user_values_ref = firebaseDatabase.getReference().child("user_values");
        // One queue per adapter, made on the first bind and used by every later one.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(mContext);

        // The row's tag is its adapter position at bind time.
        holder.itemView.setTag(holder.getAdapterPosition());

        //Get VIP status////
        boolean vip = preferences.getBoolean(mContext.getString(R.string.pref_vip), false);

        // The views are passed to listeners that write into them whenever Firebase or the network
        // answers, which can be after the row has been bound again.
        getUserData(holder.getAdapterPosition(),
                holder.profile_image,
                holder.tv_nickname,
                holder.tv_status,
                holder.tv_qoute_title,
                holder.tv_qoute,
                holder.tv_distance);

        getLikesData(holder.getAdapterPosition(),holder.tv_date);
    }

    private void getUserData(int position,
                             CircleImageView photo,
                             final TextView tv_nickname,
                             final TextView tv_status,
                             TextView tv_quote_title,
                             final TextView tv_user_quote, final TextView distance){

        // Read once per bind: the current profile fills the row and sends one distance request.
        userRef.child(UserIdList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    Registration user_data = dataSnapshot.getValue(Registration.class);
                    if(user_data != null){
                        //Loading profile photo////////////////////
                        String photo_url = user_data.getPhoto_url();
                        Glide.with(mContext.getApplicationContext()).load(photo_url).into(photo);

                        //Loading user nickname////////////////////////
                        String nickname = user_data.getNickname();
                        tv_nickname.setText(nickname);

                        ///Loading user gender//////////////
                        String user_gender = user_data.getUser_gender();

                        ///Loading personal quote///////////////
                        String personal_quote = user_data.getPersonal_quote();

                        //Loading user online status now/////
                        boolean status = user_data.isStatus();
                        // Any status other than true is shown as offline, in dark gray.
                        if(status){
                            tv_status.setText(mContext.getString(R.string.isOnline));
                            tv_status.setTextColor(Color.GREEN);
                        }
                        else{
                            tv_status.setText(mContext.getString(R.string.isOffline));
                            tv_status.setTextColor(Color.DKGRAY);
                        }

                        //Loading user quote////////////////
                        if(user_gender.equals("Female")){
                            String title = "Her "+mContext.getString(R.string.today_quote);
                            tv_quote_title.setText(title);
                        }
                        else if(user_gender.equals("Male")){
                            String title = "His "+mContext.getString(R.string.today_quote);
                            tv_quote_title.setText(title);
                        }
                        tv_user_quote.setText(personal_quote);


                        //Compute distance///////////////
                        String unit_choice = preferences.getString(mContext.getString(R.string.pref_units), "");
                        // Both ends are "lat,lng" strings. For example, saved prefs of 51.5 and
                        // -0.12 give "51.5,-0.12". If neither pref is saved the origin is just
                        // ",".
                        String my_lat_lng = preferences.getString(mContext.getString(R.string.pref_latitude), "")+","+preferences.getString(mContext.getString(R.string.pref_longitude), "");
                        String other_lat_lng = user_data.getLatitude()+","+user_data.getLongitude();

                        // The query is built by plain concatenation with no URL encoding, so units
                        // and coordinates must already be URL-safe. Example:
                        // "...json?units=metric&origins=51.5,-0.12&destinations=48.85,2.35&key="
                        // followed by the key.
                        String url = request_URL+"units="+unit_choice+"&origins="+ my_lat_lng +"&destinations="+ other_lat_lng +"&key="+key;

                        final JsonObjectRequest request = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Only one origin and one destination are sent, so
                                    // rows[0].elements[0] is the only pair. Its distance.text is a
                                    // display string such as "12.3 km".
                                    JSONArray rows = response.getJSONArray("rows");
                                    JSONObject row = rows.getJSONObject(0);
                                    JSONArray elements = row.getJSONArray("elements");
                                    JSONObject element = elements.getJSONObject(0);
                                    JSONObject distance_obj = element.getJSONObject("distance");
                                    String distance_text = distance_obj.getString("text");

                                    distance.setText(
                                            String.format("%s away", distance_text));

                                    // Every row that resolves overwrites the same "temporary"
                                    // pref, so it holds whichever distance arrived last.
                                    editor = preferences.edit();
                                    editor.putString("temporary",distance_text);
                                    editor.apply();
                                    // The tag keeps the raw text, e.g. "12.3 km". On a parse
                                    // failure it is " 0 km", so the tag always reads as a number
                                    // followed by a unit.
                                    distance.setTag(distance_text);


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    distance.setText("Distance unknown");
                                    distance.setTag(" 0 km");
                                }
                            }
                        }, new Response.ErrorListener() {
                            // On a network error the distance view keeps its previous text and its
                            // tag is not set.
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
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
     * The like record lives at likes/<current uid>/<myLikes node>/<liked user id>, and its
     * timestamp is shown exactly as stored. A signed-in user is required, because getUid() is
     * called on firebaseUser.
     */
    private void getLikesData(int position,   final TextView tv_date){
        likesRef.child(firebaseUser.getUid()).child(mContext.getString(R.string.db_myLikes_node))
                .child(UserIdList.get(position))
        .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    LikesHelper likes_data = dataSnapshot.getValue(LikesHelper.class);
                    if(likes_data != null){
                       String timeStamp = likes_data.getTimeStamp();
                       tv_date.setText(timeStamp);

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }



    @Override
    public int getItemCount() {
        return UserIdList.size();
    }

    /**
     * Item ids are positions, so a row's id changes whenever the list shifts.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type. RecyclerView pools holders by type, so a holder is only
     * reused for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Caches the row's views once per holder. Clicks are registered but do nothing.
     */
    public class MyLikesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CircleImageView profile_image;
        TextView tv_status, tv_nickname,tv_qoute,tv_date, tv_qoute_title,tv_distance;

        public MyLikesViewHolder(View itemView) {
            super(itemView);

            profile_image = itemView.findViewById(R.id.profile_image);
            tv_status = itemView.findViewById(R.id.tv_status);
            tv_nickname = itemView.findViewById(R.id.tv_nickname);
            tv_distance = itemView.findViewById(R.id.tv_distance);
            tv_qoute_title = itemView.findViewById(R.id.tv_quote_title);
            tv_qoute = itemView.findViewById(R.id.tv_quote);
            tv_date = itemView.findViewById(R.id.tv_date);

            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {

        }
    }
}
