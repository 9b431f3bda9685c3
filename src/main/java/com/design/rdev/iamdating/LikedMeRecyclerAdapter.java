/*
 * Fills a list of the users who liked the signed-in user. Each row takes a uid from the list,
 * loads that user's profile from the profiles node and their like entry from the current user's
 * who-liked-me node, and sends a distance request for how far away they are. A row's details stay
 * hidden until its like is marked visible or the viewer is VIP; VIP binds mark every like visible.
 * A reveal tap spends 50 credits, writes the new balance to both user nodes and to preferences,
 * and marks that like visible. Binding sets the preferences and database references that the click
 * handlers later use.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikedMeRecyclerAdapter extends RecyclerView.Adapter<LikedMeRecyclerAdapter.LikedMeViewHolder> {

    public static final String TAG = "LikedMe adapter";
    Context mContext;
    /**
     * Uids of the users who liked the current user; a row's position indexes this list for both
     * the profile read and the like read, and its size is the item count.
     */
    ArrayList<String> UidList;

    FirebaseDatabase firebaseDatabase= FirebaseDatabase.getInstance();
    FirebaseAuth firebaseAuth= FirebaseAuth.getInstance();
    /**
     * Read once when the adapter is built; every database path below starts from this user's uid,
     * so a signed-in user is assumed.
     */
    FirebaseUser firebaseUser= firebaseAuth.getCurrentUser();

    DatabaseReference userRef;
    DatabaseReference searchRef;
    DatabaseReference likesRef;
    DatabaseReference user_values_ref;

    RequestQueue requestQueue;
    /**
     * Base of the distance request; getUserData appends "units=" and the other parameters directly
     * after it, adding no separator.
     */
    String request_URL=com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    String key="YOUR_API_KEY";

    /**
     * Assigned on each bind and then shared with the click handler and the credit logic, which run
     * only after a row has been bound and shown.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public LikedMeRecyclerAdapter(Context context, ArrayList<String> UidList) {
        mContext = context;
        this.UidList=UidList;
    }

    @NonNull
    @Override
    public LikedMeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater= LayoutInflater.from(mContext);
        View v =layoutInflater.inflate(R.layout.liked_me_list_layout,viewGroup,false);
        return new LikedMeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final LikedMeViewHolder viewHolder, final int position) {

        // Re-read on every bind, so a VIP change in preferences takes effect on the next bind.
        preferences=mContext.getSharedPreferences(mContext.getString(R.string.profile_data), Context.MODE_PRIVATE);

        // The references are rebuilt on every bind from resource names; the callbacks and click
        // handlers use the last ones set, which point at the same nodes each time.
        userRef=firebaseDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
        searchRef=firebaseDatabase.getReference().child(mContext.getString(R.string.db_search_node));
        likesRef=firebaseDatabase.getReference().child(mContext.getString(R.string.db_likes_node));
        user_values_ref=firebaseDatabase.getReference().child("user_values");
        // One queue per adapter, made on the first bind and used by every later one.
        if (requestQueue == null) requestQueue= Volley.newRequestQueue(mContext);

        // The click handler casts this tag back to an int position, so it has to be set here
        // before the row can be tapped.
        viewHolder.itemView.setTag(viewHolder.getAdapterPosition());

        boolean VIP=preferences.getBoolean(mContext.getString(R.string.pref_vip),false);

        // Both loads are asynchronous single reads; the holder's views are passed in so each
        // callback fills the row it was started for.
        getUserData(viewHolder.getAdapterPosition(),viewHolder.profile_image,viewHolder.tv_nickname,viewHolder.tv_status,viewHolder.tv_qoute_title,
                viewHolder.tv_qoute,viewHolder.tv_distance);
        if (VIP){
            // Marks every like in the who-liked-me node visible; the child listener fires once for
            // each existing like and again for each like added while it stays attached.
            revealAll();
        }
        // The VIP flag is passed on so the like callback can show the details whatever the stored
        // visible flag says.
        getLikesData(viewHolder.getAdapterPosition(),viewHolder.tv_date,viewHolder.cl_visible,viewHolder.cl_hidden, VIP);
    }

    private void revealAll() {
        likesRef.child(firebaseUser.getUid()).child(mContext.getString(R.string.db_who_liked_me)).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                if (dataSnapshot.exists()){
                    String key =dataSnapshot.getKey();
                    if (key!=null) {
                        likesRef.child(firebaseUser.getUid()).child(mContext.getString(R.string.db_who_liked_me)).child(key).child("visible").setValue(true);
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

    private void getLikesData(final int position,final TextView date, final View cl_visible, final View cl_hidden, final boolean VIP) {
        // Reads the like this row's uid left for the current user; the entry is mapped to
        // LikesHelper, and its timestamp string goes straight into the date view.
        likesRef.child(firebaseUser.getUid()).child(mContext.getString(R.string.db_who_liked_me)).child(UidList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    LikesHelper likesHelper= dataSnapshot.getValue(LikesHelper.class);
                    if (likesHelper!=null) {
                        String time=likesHelper.getTimeStamp();
                        date.setText(time);

                        if (VIP){
                            cl_visible.setVisibility(View.VISIBLE);
                            cl_hidden.setVisibility(View.GONE);
                        }
                    else {
                            // Without VIP the stored flag decides; for example visible=false shows
                            // the hidden block and makes the date INVISIBLE, so it keeps its space
                            // in the layout but shows nothing.
                            if (likesHelper.isVisible()){
                                cl_visible.setVisibility(View.VISIBLE);
                                cl_hidden.setVisibility(View.GONE);
                                date.setVisibility(View.VISIBLE);
                            } else {
                                cl_visible.setVisibility(View.GONE);
                                cl_hidden.setVisibility(View.VISIBLE);
                                date.setVisibility(View.INVISIBLE);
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

    private void getUserData(int position,final CircleImageView photo, final TextView tv_nickname,
                             final TextView tv_status, final TextView tv_quote_title,
                             final TextView tv_user_quote, final TextView distance)
    {
        // Loads the liked user's profile as a Registration; a missing node or a null mapping
        // leaves the row's views as they were.
        userRef.child(UidList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){

                    Registration registration = dataSnapshot.getValue(Registration.class);

                    if (registration!=null) {

                        String photo_url = registration.getPhoto_url();
                        // Glide is given the application context, so the load is not bound to the
                        // lifecycle of the screen that created the adapter.
                        Glide.with(mContext.getApplicationContext())
                                .load(photo_url)
                                .into(photo);
                        String nickname = registration.getNickname();
                        tv_nickname.setText(nickname);
                        String gender = registration.getUser_gender();
                        String quote = registration.getPersonal_quote();

                        // The profile's status flag sets both text and colour: green when online,
                        // dark gray when offline.
                        if (registration.isStatus()) {
                            tv_status.setText(mContext.getString(R.string.isOnline));
                            tv_status.setTextColor(Color.GREEN);
                        } else {
                            tv_status.setText(mContext.getString(R.string.isOffline));
                            tv_status.setTextColor(Color.DKGRAY);
                        }

                        // Only "Female" and "Male" set a title; any other gender value leaves the
                        // title view unchanged.
                        if (gender.equals("Female")) {
                            String quote_title = "Her " + mContext.getString(R.string.today_quote);
                            tv_quote_title.setText(quote_title);
                        } else if (gender.equals("Male")) {
                            String quote_title = "His " + mContext.getString(R.string.today_quote);
                            tv_quote_title.setText(quote_title);
                        }

                        tv_user_quote.setText(quote);

                        // Builds the query from the viewer's stored position and units to the
                        // liked user's coordinates; for example stored latitude 51.5 and longitude
                        // -0.1 give origins=51.5,-0.1. Missing preferences become empty strings,
                        // and no value is URL-encoded.
                        String units = preferences.getString(mContext.getString(R.string.pref_units), "");
                        String origins = preferences.getString(mContext.getString(R.string.pref_latitude), "")
                                + "," + preferences.getString(mContext.getString(R.string.pref_longitude), "");
                        String destinations = registration.getLatitude() + "," + registration.getLongitude();

                        String FORMATTED_REQUEST_URL = request_URL + "units=" + units
                                + "&origins=" + origins + "&destinations=" + destinations + "&key=" + key;

                        // The constructor with only a URL and two listeners sends a GET request.
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(FORMATTED_REQUEST_URL,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        try {
                                            // Only the first row and its first element are read,
                                            // matching one origin and one destination; for example
                                            // a distance text of "5 km" shows as "5 km away".
                                            JSONArray rows = response.getJSONArray("rows");
                                            JSONObject row = rows.getJSONObject(0);
                                            JSONArray elements = row.getJSONArray("elements");
                                            JSONObject element = elements.getJSONObject(0);
                                            JSONObject distance_obj = element.getJSONObject("distance");
                                            String dis = distance_obj.getString("text");
                                            distance.setText(String.format("%s away", dis));

                                            // The last fetched distance text is saved under
                                            // "temporary"; each response overwrites it, so it
                                            // holds whichever row answered last.
                                            editor = preferences.edit();
                                            editor.putString("temporary", dis);
                                            editor.apply();

                                            // The tag keeps the raw distance text without the "
                                            // away" suffix.
                                            distance.setTag(dis);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // If any field on the parse path is missing, the row
                                            // shows a fallback text and the tag gets " 0 km", so
                                            // the tag still holds a distance in the same text
                                            // form.
                                            distance.setText("Distance unknown");
                                            distance.setTag(" 0 km");
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            // Network errors are ignored, and the distance view keeps whatever it
                            // showed before.
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
                        // The queue already exists here, since bind creates it before any profile
                        // read starts.
                        requestQueue.add(jsonObjectRequest);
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
        return UidList.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the positions themselves, so an id changes whenever the list order changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView reuses a holder only for the same
        // position; onCreateViewHolder ignores the type and inflates the same layout every time.
        return position;
    }

    /**
     * Caches the row's views, and one click listener serves the row itself and both of its
     * buttons.
     */
    class LikedMeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        CircleImageView profile_image;
        TextView tv_nickname;
        TextView tv_status;
        TextView tv_distance;
        TextView tv_qoute_title;
        TextView tv_qoute;
        TextView tv_date;

        Button btn_reveal;
        Button btn_subscribe;
        
        View cl_visible;
        View cl_hidden;

        public LikedMeViewHolder(@NonNull View itemView) {
            super(itemView);
            
            cl_visible= itemView.findViewById(R.id.cl_visible);
            cl_hidden=itemView.findViewById(R.id.cl_hidden);

            profile_image=itemView.findViewById(R.id.profile_image);
            tv_status= itemView.findViewById(R.id.tv_status);
            tv_nickname=itemView.findViewById(R.id.tv_nickname);
            tv_distance=itemView.findViewById(R.id.tv_distance);
            tv_qoute_title=itemView.findViewById(R.id.tv_quote_title);
            tv_qoute=itemView.findViewById(R.id.tv_quote);
            tv_date=itemView.findViewById(R.id.tv_date);
            btn_reveal=itemView.findViewById(R.id.btn_reveal);
            btn_subscribe=itemView.findViewById(R.id.btn_subscribe);

            btn_reveal.setOnClickListener(this);
            btn_subscribe.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position comes from the tag set during bind.
            final int position= (int)itemView.getTag();
            // A tap on the row itself only writes a log line.
            if (v==itemView){
                Log.d(TAG, "onClick: profile view");
            }else if (v==btn_reveal){
                Log.d(TAG, "onClick: reveal who liked");
                consumeCreditsAndUpdateAmount(position);
                // The row reads its like again, so a reveal shows at once.
                getLikesData(position, tv_date, cl_visible, cl_hidden,
                        preferences.getBoolean(mContext.getString(R.string.pref_vip), false));
                Log.d(TAG, "onClick: reveal"+preferences.getString(mContext.getString(R.string.pref_credit_amount), ""));
            }else if (v==btn_subscribe){
                // The subscribe button opens the VIP purchase screen without touching credits.
                Log.d(TAG, "onClick: subscribe");
                Intent intent= new Intent(mContext,BuyVip.class);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Spends 50 credits to reveal one like. For example, a stored balance of "120" and an
     * invisible-likes count of 4 write "70" to the profile node, the search node and preferences,
     * write 3 to preferences and to user_values likes_count, and set this row's like visible. A
     * balance below 50 opens the credit purchase screen and writes nothing.
     */
    private void consumeCreditsAndUpdateAmount(int position) {
        String credit_amount=preferences.getString(mContext.getString(R.string.pref_credit_amount), "");
        int likesCount=preferences.getInt(mContext.getString(R.string.pref_invisibleLikesCount), 0);
        // The balance is stored as a string in preferences and has to parse as an integer.
        int credits= Integer.parseInt(credit_amount);
        // The decremented count is computed first but is stored only when the credits are spent.
        int likes=likesCount-1;
        if (credits< 50) {
            Intent intent=new Intent(mContext,BuyCredits.class);
            mContext.startActivity(intent);
        }
        else if (credits>=50) {
            Log.d(TAG, "onClick: subscribe" + credit_amount);
            int new_credit_amount= credits -50;
            // The balance is written as a string to both the profile and the search node so the
            // two stay the same.
            userRef.child(firebaseUser.getUid()).child("credit_amount").setValue(String.valueOf(new_credit_amount));
            searchRef.child(firebaseUser.getUid()).child("credit_amount").setValue(String.valueOf(new_credit_amount));

            editor = preferences.edit();
            editor.putString(mContext.getString(R.string.pref_credit_amount), String.valueOf(new_credit_amount));
            editor.putInt(mContext.getString(R.string.pref_invisibleLikesCount),  likes);
            editor.apply();
            
            // This is the flag that getLikesData reads to decide whether a row shows its details.
            likesRef.child(firebaseUser.getUid()).child(mContext.getString(R.string.db_who_liked_me)).child(UidList.get(position)).child("visible").setValue(true);
            user_values_ref.child(firebaseUser.getUid()).child("likes_count").setValue(likes);
        }
    }
}
