/*
 * Adapter that binds one row per user id, filling each row asynchronously from three sources. On
 * bind, getUserData reads that user's profile node once to show photo, nickname, online status and
 * quote. It then sends one distance request from the coordinates saved in the profile preferences
 * to the profile's coordinates. getFavsData separately reads the current user's favourites entry
 * for the same id and shows its timestamp. The database references and preferences are reassigned
 * on every bind before either lookup runs. The request queue is made once and reused.
 */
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
 * Shows one row per favourite user id. Each row is filled from two database reads plus one
 * Distance Matrix request, all started on bind.
 */
public class MyFavsRecyclerAdapter extends RecyclerView.Adapter<MyFavsRecyclerAdapter.MyFavsViewHolder> {

    /**
     * Row ids in display order; the list is kept by reference, so the row count and every lookup
     * key follow the caller's list.
     */
    ArrayList<String> UserIdList;

    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    /**
     * Assigned in onBindViewHolder before getUserData and getFavsData run, because both helpers
     * read them.
     */
    DatabaseReference userRef, searchRef, favsRef, user_values_ref;

    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * Read once when the adapter is built; getFavsData takes the uid from it, so a user must be
     * signed in at construction.
     */
    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

    /**
     * Opened on each bind and read for the unit and current coordinates; the editor is created per
     * successful distance response.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    Context mContext;

    /**
     * The query string is appended straight onto this base, so it has to end where a first
     * parameter such as "units=" can follow.
     */
    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    /**
     * Sent as the key parameter at the end of every distance request URL.
     */
    String key = "YOUR_GOOGLE_MAPS_API_KEY";
    RequestQueue requestQueue;

    public MyFavsRecyclerAdapter(Context mContext, ArrayList<String> UserIdList) {
        this.mContext = mContext;
        this.UserIdList = UserIdList;
    }

    @NonNull
    @Override
    public MyFavsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.my_favs_list_layout, viewGroup, false);
        MyFavsViewHolder myFavsViewHolder = new MyFavsViewHolder(view);
        return myFavsViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyFavsViewHolder myFavsViewHolder, int i) {
        // Same preferences file as the profile data, so unit and coordinates reflect whatever was
        // last saved there.
        preferences = mContext.getSharedPreferences(mContext.getString(R.string.profile_data), Context.MODE_PRIVATE);

        userRef = firebaseDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
        searchRef = firebaseDatabase.getReference().child(mContext.getString(R.string.db_search_node));
        favsRef = firebaseDatabase.getReference().child(mContext.getString(R.string.db_favs_node));
        user_values_ref = firebaseDatabase.getReference().child("user_values");

        // One queue per adapter, made on the first bind and used by every later one.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(mContext);

        // Tags the row with the holder's position at bind time.
        myFavsViewHolder.itemView.setTag(myFavsViewHolder.getAdapterPosition());

        final boolean vip = preferences.getBoolean(mContext.getString(R.string.pref_vip), false);

        CircleImageView cv_photo = myFavsViewHolder.profile_image;
        TextView tv_nickname = myFavsViewHolder.tv_nickname;
        TextView tv_status = myFavsViewHolder.tv_status;
        TextView tv_quote_title = myFavsViewHolder.tv_qoute_title;
        TextView tv_quote = myFavsViewHolder.tv_qoute;
        TextView tv_distance = myFavsViewHolder.tv_distance;

        // The holder's position picks the id; the callbacks write into these view references
        // later, after this method has returned.
        getUserData(myFavsViewHolder.getAdapterPosition(), cv_photo, tv_nickname,
                tv_status, tv_quote_title, tv_quote, tv_distance);

        getFavsData(myFavsViewHolder.getAdapterPosition(), myFavsViewHolder.tv_date);

    }

    /**
     * Starts one single-value read of the profile at UserIdList[position]; the distance request is
     * only sent from inside its success path, so it needs a profile to exist.
     */
    private void getUserData(int position, final CircleImageView cv_photo, final TextView tv_nickname,
                             final TextView tv_status, final TextView tv_quote_title, final TextView tv_quote,
                             final TextView tv_distance) {

        // Read once per bind: the current profile fills these views and sends one distance request.
        userRef.child(UserIdList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // When the node is absent or cannot be mapped, nothing is written and the row
                // keeps whatever the views already showed.
                if (dataSnapshot.exists()) {
                    Registration mRegistration = dataSnapshot.getValue(Registration.class);

                    if (mRegistration != null) {

                        String photo_url = mRegistration.getPhoto_url();
                        // The application context keeps the image load tied to the app rather than
                        // to one screen.
                        Glide.with(mContext.getApplicationContext()).load(photo_url).into(cv_photo);

                        String nickname = mRegistration.getNickname();
                        tv_nickname.setText(nickname);

                        String user_gender = mRegistration.getUser_gender();
                        String quote = mRegistration.getPersonal_quote();
                        boolean status = mRegistration.isStatus();

                        if(status){
                            tv_status.setText(mContext.getString(R.string.isOnline));
                            tv_status.setTextColor(Color.GREEN);
                        } else {
                            tv_status.setText(mContext.getString(R.string.isOffline));
                            tv_status.setTextColor(Color.DKGRAY);
                        }

                        // Any gender value other than these two leaves the quote title unchanged.
                        if (user_gender.equals("Female")) {
                            tv_quote_title.setText("Her " + mContext.getString(R.string.today_quote));
                        } else if (user_gender.equals("Male")) {
                            tv_quote_title.setText("His " + mContext.getString(R.string.today_quote));
                        }

                        tv_quote.setText(quote);

                        // Missing preferences default to empty strings, so an unset location
                        // yields an origin of just ",".
                        String unit = preferences.getString(mContext.getString(R.string.pref_units), "");

                        String current_lat = preferences.getString(mContext.getString(R.string.pref_latitude), "");
                        String current_long = preferences.getString(mContext.getString(R.string.pref_longitude), "");
                        // Example: saved "51.5" and "-0.12" give an origin of "51.5,-0.12".
                        String current_lat_long = current_lat + "," + current_long;

                        String lat = mRegistration.getLatitude();
                        String longi = mRegistration.getLongitude();
                        String lat_long = lat + "," + longi;

                        // Example: unit "metric", origin "51.5,-0.12" and destination "48.85,2.35"
                        // give
                        // "...units=metric&origins=51.5,-0.12&destinations=48.85,2.35&key=...".
                        String request_url = request_URL + "units=" + unit + "&origins=" + current_lat_long + "&destinations=" + lat_long + "&key=" +key;

                        // URL-only constructor, so Volley sends a GET and delivers the parsed JSON
                        // to onResponse on the main thread.
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(request_url, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // One origin and one destination make a one-by-one matrix, so
                                    // only row 0, element 0 is read.
                                    JSONArray rows = response.getJSONArray("rows");
                                    JSONObject row = rows.getJSONObject(0);
                                    JSONArray elements = row.getJSONArray("elements");
                                    JSONObject element = elements.getJSONObject(0);
                                    // If the element has no distance object, this throws
                                    // JSONException and the catch branch shows the fallback text.
                                    JSONObject distance = element.getJSONObject("distance");
                                    String distance_text = distance.getString("text");

                                    tv_distance.setText(String.format("%s away", distance_text));

                                    // Every row writes to the same "temporary" key, so it holds
                                    // the distance from whichever response arrived last.
                                    editor = preferences.edit();
                                    editor.putString("temporary", distance_text);
                                    editor.apply();

                                    // The tag keeps the bare distance text, such as "12.3 km",
                                    // without the " away" suffix.
                                    tv_distance.setTag(distance_text);

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    tv_distance.setText("Distance unknown");
                                    // The fallback tag uses the same "<number> km" form as a real
                                    // distance text.
                                    tv_distance.setTag(" 0 km");
                                }
                            }
                        }, new Response.ErrorListener() {
                            // Network and HTTP errors leave tv_distance as it was.
                            @Override
                            public void onErrorResponse(VolleyError error) {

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
     * Reads favs/<current uid>/<myFavs node>/<row id> once and shows the stored timestamp string
     * unchanged; with no entry the date view is left as is.
     */
    private void getFavsData(int position, final TextView tv_date) {
        favsRef.child(firebaseUser.getUid()).child(mContext.getString(R.string.db_myFavs_node)).child(UserIdList.get(position))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()){
                            // The entry is mapped onto LikesHelper, and only its timestamp is
                            // used.
                            LikesHelper likesHelper = dataSnapshot.getValue(LikesHelper.class);

                            if(likesHelper != null){
                                String timestamp = likesHelper.getTimeStamp();
                                tv_date.setText(timestamp);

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
        // Row count comes straight from the shared id list, so additions count only after the
        // caller notifies.
        return UserIdList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item keeps no stable id once the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position; onCreateViewHolder ignores the type and inflates the same layout every time.
        return position;
    }

    /**
     * Looks up the row's child views once, so each bind reuses them instead of searching again.
     */
    public class MyFavsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        CircleImageView profile_image;
        TextView tv_nickname, tv_status,tv_date, tv_qoute_title, tv_qoute, tv_distance;

        public MyFavsViewHolder(@NonNull View itemView) {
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
        public void onClick(View v) {

        }
    }


}
