/*
 * Binds each id in the fragment's UserIdList to a row showing that user's photo, nickname, online
 * status, quote, distance and the time they favourited. Each bind runs two one-shot Firebase
 * reads: the profile under the user profiles node, and the entry under this user's who-faved-me
 * node. Once the profile arrives, a Volley request for the distance between the cached and the
 * fetched coordinates follows. The cached VIP flag, or else the entry's visible field, decides
 * whether the person or a hidden panel is shown. The reveal button spends 50 credits in
 * consumeCreditsAndUpdateAmount and marks the entry visible; for VIP users, revealAll marks every
 * entry visible.
 */
package com.design.rdev.iamdating;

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
import android.widget.Button;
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
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavedMeRecyclerAdapter extends RecyclerView.Adapter<FavedMeRecyclerAdapter.FavedMeViewHolder> {

    Context mContext;
    public static final String TAG = "FavedMe adapter";
    /**
     * Shared with the fragment, which appends to it; a row's position indexes this list.
     */
    ArrayList<String> UserIdList;
    FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * Captured when the adapter is constructed; every database path here keys on its uid.
     */
    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
    DatabaseReference userRef;
    DatabaseReference searchRef;
    DatabaseReference favsRef;
    RequestQueue requestQueue;
    /**
     * Base of the distance request; query parameters are appended directly after it, starting with
     * "units=", so it must end where a parameter can begin.
     */
    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    /**
     * Sent as the key parameter of every distance request.
     */
    String key = "YOUR_API_KEY";
    DatabaseReference user_values_ref;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public FavedMeRecyclerAdapter(Context mContext, ArrayList<String> UserIdList) {
        this.mContext = mContext;
        this.UserIdList = UserIdList;

    }

    @NonNull
    @Override
    public FavedMeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View rootView  = LayoutInflater.from(mContext).inflate(R.layout.faved_me_list_layout, parent, false);
        return new FavedMeViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull final FavedMeViewHolder holder, final int position) {


        // These references are rebuilt on every bind. onClick and consumeCreditsAndUpdateAmount
        // use them, which works because a row must be bound before its buttons can be pressed.
        preferences = mContext.getSharedPreferences(mContext.getString(R.string.profile_data), Context.MODE_PRIVATE);
        userRef = firebaseDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
        searchRef = firebaseDatabase.getReference().child(mContext.getString(R.string.db_search_node));
        favsRef = firebaseDatabase.getReference().child(mContext.getString(R.string.db_favs_node));
        user_values_ref = firebaseDatabase.getReference().child("user_values");
        // One queue per adapter, made on the first bind and used by every later one.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(mContext);

        // The position at bind time is stored on the row, and onClick reads it back to find the id
        // for a reveal.
        holder.itemView.setTag(holder.getAdapterPosition());

        boolean vip = preferences.getBoolean(mContext.getString(R.string.pref_vip), false);

        getUserData(holder.getAdapterPosition(), holder.profile_image, holder.tv_nickname, holder.tv_status, holder.tv_qoute_title, holder.tv_qoute, holder.tv_distance);

        // For VIP users each bind attaches another child listener that marks entries visible. None
        // of these listeners is removed, and each one first replays every existing entry.
        if (vip) {
            revealAll();
        }

        // Runs after getUserData is started; the two reads complete independently, in whatever
        // order the database answers.
        getLikesData(holder.getAdapterPosition(), holder.tv_date, holder.cl_visible, holder.cl_hidden, vip);

    }

    /**
     * Sets visible to true on every entry under this user's who-faved-me node, both those already
     * present and any added while the listener stays registered.
     */
    private void revealAll() {
        favsRef.child(firebaseUser.getUid())
                .child(mContext.getString(R.string.db_who_faved_me))
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                        if (dataSnapshot.exists()) {

                            String user_id = dataSnapshot.getKey();

                            // getKey returns null only for the database root, so this check guards
                            // the child path built below.
                            if (user_id != null) {
                                favsRef.child(firebaseUser.getUid())
                                        .child(mContext.getString(R.string.db_who_faved_me))
                                        .child(user_id)
                                        .child("visible")
                                        .setValue(true);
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
                });
    }

    /**
     * Reads the row's favourite entry once and maps it to LikesHelper for its timestamp and
     * visible flag. A missing entry or a null mapping leaves the row untouched.
     */
    private void getLikesData(int position, final TextView tv_date, final View cl_visible, final View cl_hidden, final boolean vip) {

        favsRef.child(firebaseUser.getUid())
                .child(mContext.getString(R.string.db_who_faved_me))
                .child(UserIdList.get(position))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {

                            LikesHelper likesHelper  =   dataSnapshot.getValue(LikesHelper.class);
                            if (likesHelper != null) {
                                String time_stamp   =   likesHelper.getTimeStamp();

                                // The stored timestamp string is shown as is, without formatting.
                                tv_date.setText(time_stamp);

                                // VIP subscribers see everyone who liked them without paying credits
                                if (vip) {
                                    // In the VIP branch the date's visibility is not set, so it
                                    // keeps what the layout or an earlier bind left.
                                    cl_visible.setVisibility(View.VISIBLE);
                                    cl_hidden.setVisibility(View.GONE);
                                } else {

                                    if (likesHelper.isVisible()) {
                                        cl_visible.setVisibility(View.VISIBLE);
                                        cl_hidden.setVisibility(View.GONE);
                                        tv_date.setVisibility(View.VISIBLE);
                                    } else {
                                        // A hidden entry, for example visible false for a non-VIP
                                        // user, hides the person's panel and shows the hidden one.
                                        // The date is made INVISIBLE rather than GONE, so it keeps
                                        // its space in the layout.
                                        cl_visible.setVisibility(View.GONE);
                                        cl_hidden.setVisibility(View.VISIBLE);
                                        tv_date.setVisibility(View.INVISIBLE);
                                    }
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
     * Fills the row from the favouring user's profile, then starts the distance request, which
     * needs that profile's coordinates.
     */
    private void getUserData(int position, final CircleImageView profile_image, final TextView tv_nickname, final TextView tv_status, final TextView tv_qoute_title, final TextView tv_qoute, final TextView tv_distance) {

        userRef.child(UserIdList.get(position))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if (dataSnapshot.exists()) {

                            Registration helper  =   dataSnapshot.getValue(Registration.class);

                            if (helper != null) {
                                String photo_url = helper.getPhoto_url();

                                // Loading with the application context ties the image request to
                                // the application rather than to a screen.
                                Glide   .with(mContext.getApplicationContext())
                                        .load(photo_url)
                                        .into(profile_image);

                                String name = helper.getNickname();

                                tv_nickname.setText(name);

                                String gender = helper.getUser_gender();
                                String quote = helper.getPersonal_quote();

                                boolean status = helper.isStatus();

                                // The status flag picks both text and colour: green when online,
                                // dark grey when offline.
                                if (status) {
                                    tv_status.setText(mContext.getString(R.string.isOnline));
                                    tv_status.setTextColor(Color.GREEN);
                                } else {
                                    tv_status.setText(mContext.getString(R.string.isOffline));
                                    tv_status.setTextColor(Color.DKGRAY);
                                }

                                // Any gender value other than these two leaves the quote title as
                                // it was.
                                if (gender.equals("Female")) {
                                    String user_quote = "Her " +mContext.getString(R.string.today_quote);
                                    tv_qoute_title.setText(user_quote);
                                } else if (gender.equals("Male")) {
                                    String user_quote = "His " +mContext.getString(R.string.today_quote);
                                    tv_qoute_title.setText(user_quote);
                                }
                                tv_qoute.setText(quote);

//                                Distance logic
                                String units = preferences.getString(mContext.getString(R.string.pref_units),"");

//                                build my location and the user's location as "lat,lng" for the distance request
                                String source_latitude = preferences.getString(mContext.getString(R.string.pref_latitude),"");
                                String source_longitude = preferences.getString(mContext.getString(R.string.pref_longitude),"");
                                // Cached latitude 51.5 and longitude -0.12 give the origin
                                // "51.5,-0.12".
                                String source_location = source_latitude + "," + source_longitude;

                                String destination_Lat = helper.getLatitude();
                                String destination_Lng = helper.getLongitude();
                                String destination = destination_Lat + "," + destination_Lng;

                                // For units "metric", this gives request_URL +
                                // "units=metric&origins=51.5,-0.12&destinations=48.85,2.35&key="
                                // followed by the key, with nothing encoded.
                                String complete_request_url = request_URL +"units="+units+"&origins="+source_location+"&destinations="+ destination +"&key="+key;

                                JsonObjectRequest request = new JsonObjectRequest(complete_request_url, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {

                                            // Takes the text of the first element of the first
                                            // row, which is the single origin-destination pair
                                            // requested; for example, "12 km" is shown as "12 km
                                            // away".
                                            String distance = response            .getJSONArray("rows")
                                                                                        .getJSONObject(0)
                                                                                        .getJSONArray("elements")
                                                                                        .getJSONObject(0)
                                                                                        .getJSONObject("distance")
                                                                                        .getString("text");
                                            tv_distance.setText(String.format("%s away", distance));

                                            // Save distance in shared preferences

                                            editor    =   preferences.edit();

                                            // Every row writes the same "temporary" key, so it
                                            // holds whichever row's distance arrived last.
                                            editor.putString("temporary", distance);

                                            editor.apply();

                                            // The tag keeps the raw distance text for later reads
                                            // of the view.
                                            tv_distance.setTag(distance);


                                        } catch (JSONException e) {
                                            // A response that lacks any step of the
                                            // rows/elements/distance/text path lands here and
                                            // shows a fallback text and tag.
                                            e.printStackTrace();
                                            tv_distance.setText("Distance unknown");
                                            tv_distance.setTag(" 0 km");
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    // Network or HTTP failures leave the distance view as it was.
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
     * Tracks the shared list, so ids the fragment appended before this adapter was set are all
     * counted.
     */
    @Override
    public int getItemCount() {
        return UserIdList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while the list only grows at its end.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so a row view is recycled only for the same
        // position, never reused for another user.
        return position;
    }

    /**
     * Holds one row's views and handles clicks on the row, the reveal button and the subscribe
     * button, telling them apart by the clicked view.
     */
    public class FavedMeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        View cl_visible;
        View cl_hidden;
        CircleImageView profile_image;
        TextView tv_status;
        TextView tv_nickname;
        TextView tv_distance;
        TextView tv_qoute_title;
        TextView tv_qoute;
        TextView tv_date;
        Button btn_reveal;
        Button btn_subscribe;

        public FavedMeViewHolder(View view) {
            super(view);

            cl_visible      =   view.findViewById(R.id.cl_visible);
            cl_hidden       =   view.findViewById(R.id.cl_hidden);
            profile_image   =   view.findViewById(R.id.profile_image);
            tv_status       =   view.findViewById(R.id.tv_status);
            tv_nickname     =   view.findViewById(R.id.tv_nickname);
            tv_distance     =   view.findViewById(R.id.tv_distance);
            tv_qoute_title  =   view.findViewById(R.id.tv_quote_title);
            tv_qoute        =   view.findViewById(R.id.tv_quote);
            tv_date         =   view.findViewById(R.id.tv_date);
            btn_reveal      =   view.findViewById(R.id.btn_reveal);
            btn_subscribe   =   view.findViewById(R.id.btn_subscribe);

            btn_reveal      .   setOnClickListener(this);
            btn_subscribe   .   setOnClickListener(this);
            view            .   setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Reads back the position that onBindViewHolder stored as an Integer in the tag.
            int current_position    = (int) itemView.getTag();

            //view profile
            if (view == itemView) {
                Log.d(TAG, "onClick: profile view");
            }

            // reveal latest who liked
            else
            if (view == btn_reveal) {
                Log.d(TAG, "onClick: reveal who liked");
                consumeCreditsAndUpdateAmount(current_position);
                // The row reads its favourite again, so a reveal shows at once.
                getLikesData(current_position, tv_date, cl_visible, cl_hidden,
                        preferences.getBoolean(mContext.getString(R.string.pref_vip), false));
                // apply updates the in-memory preferences at once, so after a successful spend
                // this logs the new balance.
                String fetched_amount = preferences.getString(mContext.getString(R.string.pref_credit_amount), "");
                Log.d(TAG, "onClick: reveal"+fetched_amount);
            }

            // subscribe to vip
            else
            if (view == btn_subscribe) {
                Log.d(TAG, "onClick: subscribe");
                // Opens the VIP purchase screen from the adapter's context.
                Intent intent = new Intent(mContext, BuyVip.class);
                mContext.startActivity(intent);
            }

        }
    }

    /**
     * Spends 50 credits to reveal one favourite. The balance and the hidden-favourites count come
     * from the cached profile, and the new values go to the database and the cache.
     */
    private void consumeCreditsAndUpdateAmount(int photo_position) {

        // get amount of credits available as current balance and invisible favourites count
        String fetched_amount = preferences.getString(mContext.getString(R.string.pref_credit_amount), "");
        int invisible_likes = preferences.getInt(mContext.getString(R.string.pref_invisibleFavsCount), 0);

        // The cached balance must be a decimal integer; Integer.parseInt throws
        // NumberFormatException otherwise, including on the empty default.
        int current_credit  = Integer.parseInt(fetched_amount);

        // Computed before the balance check but stored only when the spend goes through. A count
        // of 0 becomes -1.
        int current_invisibleCount = invisible_likes - 1;

        // If not enough credits, prompt to buy
        if (current_credit < 50) {
            // A balance below 50, for example 30, only opens the credit purchase screen, and
            // nothing is written.
            Intent intent   = new Intent(mContext, BuyCredits.class);
            mContext.startActivity(intent);

        } else

        // subtract 50 credits and reveal
        if (current_credit >= 50) {

            Log.d(TAG, "onClick: subscribe"+fetched_amount);

            // A balance of 120 becomes 70, and the count goes from 3 to 2.
            int new_amount = current_credit - 50;

            // update credit_amount values in USERS and SEARCH nodes
            userRef.child(firebaseUser.getUid()).child("credit_amount").setValue(String.valueOf(new_amount));
            searchRef.child(firebaseUser.getUid()).child("credit_amount").setValue(String.valueOf(new_amount));

            //            finally store in shared preferences
            editor  =   preferences.edit();
            editor.putString(mContext.getString(R.string.pref_credit_amount), String.valueOf(new_amount));
            editor.putInt(mContext.getString(R.string.pref_invisibleFavsCount), current_invisibleCount);
            editor.apply();

            // grant access to reveal user who liked
            favsRef.child(firebaseUser.getUid())
                    .child(mContext.getString(R.string.db_who_faved_me))
                    .child(UserIdList.get(photo_position))
                    .child("visible")
                    .setValue(true);

            // The decremented hidden-favourites count is also mirrored under user_values for this
            // user.
            user_values_ref.child(firebaseUser.getUid()).child("favors_count").setValue(current_invisibleCount);
        }
    }
}
