/*
 * Fills each row of a list of requests the current user has sent to other users. For each user id,
 * onBindViewHolder refreshes the Firebase references and preference handles, then starts two
 * independent one-shot reads. getUserData puts the profile into the photo, name, status and quote
 * views and queues a Volley request whose JSON reply gives the distance text. getSentRequestData
 * reads the request record under the current user's sent node and sets its date, hints and which
 * status view shows. Both fill the views after onBindViewHolder has returned, and all rows share
 * one request queue and the same preference files.
 */
package com.design.rdev.iamdating.AdapterClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.ListOfHintsAdapter;
import com.design.rdev.iamdating.R;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.RequestHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentRequestsRecyclerAdapter extends RecyclerView.Adapter<SentRequestsRecyclerAdapter.RequestsViewHolder> {

    private Context mContext;
    /**
     * One user id per row; the position of an id in this list is the row's adapter position.
     */
    private ArrayList<String> UserIdList;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Stays null until the first bind creates it, and is then reused for every later row.
     */
    RequestQueue requestQueue;
    DatabaseReference userRef,searchRef,viewsRef,vip_pref_reference,blockedRef,visitorNotificationReference,
            requestsRef,user_values_ref,messagesRef,user_msg_activity_ref,messageNotificationReference;
    FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
    SharedPreferences vipPrefs;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    /**
     * Added as the key parameter of every distance request URL built in getUserData.
     */
    String key = "YOUR_API_KEY";


    /**
     * Keeps the caller's list itself, not a copy, so getItemCount and both loaders see any later
     * changes to it.
     */
    public SentRequestsRecyclerAdapter(Context mContext, ArrayList<String> UserIdList) {
        this.mContext = mContext;
        this.UserIdList = UserIdList;
    }

    @NonNull
    @Override
    public RequestsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the layout params are resolved.
        View view = inflater.inflate(R.layout.sent_requests_list_items, parent, false);
        return new RequestsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RequestsViewHolder holder, int position) {
        // Records the bind position on the row view. Nothing in this class reads it back.
        holder.itemView.setTag(position);

        // The signed-in user is read again on every bind. getSentRequestData needs it to be
        // non-null, because it builds its path from the user's uid.
        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser();
        preferences = mContext.getSharedPreferences(mContext.getString(R.string.profile_data), Context.MODE_PRIVATE);
        vipPrefs = mContext.getSharedPreferences(mContext.getString(R.string.vip_prefs), Context.MODE_PRIVATE);

        userRef = mDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
        searchRef = mDatabase.getReference().child(mContext.getString(R.string.db_search_node));
        viewsRef = mDatabase.getReference();
        vip_pref_reference = mDatabase.getReference().child(mContext.getString(R.string.vip_pref_reference));
        visitorNotificationReference = mDatabase.getReference().child(mContext.getString(R.string.view_notf_node));
        requestsRef = mDatabase.getReference().child(mContext.getString(R.string.db_requests_node));
        user_values_ref = mDatabase.getReference().child(mContext.getString(R.string.db_user_values_node));
        messagesRef = mDatabase.getReference().child(mContext.getString(R.string.db_messages_node));
        user_msg_activity_ref = mDatabase.getReference().child(mContext.getString(R.string.db_userMsgActivity_node));
        messageNotificationReference = mDatabase.getReference().child(mContext.getString(R.string.msg_notf_node));


        // One Volley queue, made at the first bind, carries every row's distance request.
        if (requestQueue == null) requestQueue= Volley.newRequestQueue(mContext);

        // Both loaders index UserIdList with the holder's adapter position. They capture the
        // holder's views, so their callbacks write into this row's views once Firebase answers.
        getUserData(holder.getAdapterPosition(),holder.photo,holder.tv_status,holder.tv_user_name,holder.tv_distance,
                holder.tv_quote_title,holder.tv_quote,holder.tv_response_title);
        getSentRequestData(holder.getAdapterPosition(),holder.tv_rejected,holder.tv_pending,holder.tv_request_complete_text,
                holder.tv_date,holder.cl_response_accepted,holder.tv_response_message,holder.cl_text_me,holder.tv_if_hints_provided,
                holder.list_of_hints);

    }



    @Override
    public int getItemCount() {
        return UserIdList.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is the position itself, so ids follow positions, not user ids.
        return position;
    }


    @Override
    public int getItemViewType(int position){
        // Every position gets its own view type. RecyclerView pools recycled holders by type, so a
        // holder is reused only for the same position, and visibilities set by an earlier bind of
        // that row carry over.
        return position;
    }


    /**
     * Looks up every child view once per inflated row, so binds and async callbacks use these
     * fields instead of repeated findViewById calls.
     */
    public class RequestsViewHolder extends RecyclerView.ViewHolder {

        CircleImageView photo;
        TextView tv_user_name,tv_pending,tv_status,tv_quote_title,tv_distance,tv_quote,tv_date
                ,tv_response_title,tv_response_message,tv_rejected,tv_if_hints_provided,tv_request_complete_text;
        EditText et_send_msg;
        ImageButton ibtn_send_msg;
        View cl_response_accepted,cl_text_me;
        GridView list_of_hints;

        public RequestsViewHolder(View itemView) {
            super(itemView);
            photo = (CircleImageView)itemView.findViewById(R.id.photo);
            tv_user_name = (TextView)itemView.findViewById(R.id.tv_user_name);
            tv_pending = (TextView)itemView.findViewById(R.id.tv_pending);
            tv_rejected = (TextView)itemView.findViewById(R.id.tv_rejected);
            tv_status = (TextView)itemView.findViewById(R.id.tv_status);
            tv_quote_title = (TextView)itemView.findViewById(R.id.tv_quote_title);
            tv_distance = (TextView)itemView.findViewById(R.id.tv_distance);
            tv_quote = (TextView)itemView.findViewById(R.id.tv_quote);
            tv_date = (TextView)itemView.findViewById(R.id.tv_date);
            tv_response_title = (TextView)itemView.findViewById(R.id.tv_response_title);
            tv_response_message = (TextView)itemView.findViewById(R.id.tv_response_message);
            tv_if_hints_provided = (TextView)itemView.findViewById(R.id.tv_if_hints_provided);
            tv_request_complete_text = (TextView)itemView.findViewById(R.id.tv_request_complete_text);
            cl_response_accepted = itemView.findViewById(R.id.cl_response_accepted);
            cl_text_me = itemView.findViewById(R.id.cl_text_me);
            list_of_hints = (GridView)itemView.findViewById(R.id.list_of_hints);
            et_send_msg = (EditText)itemView.findViewById(R.id.et_send_msg);
            ibtn_send_msg = (ImageButton)itemView.findViewById(R.id.ibtn_send_msg);
        }
    }

    /**
     * Formats the current moment in the device time zone as two-digit day, two-digit month and
     * four-digit year, separated by slashes. A new formatter is made on each call.
     */
    public String getCurrentDate() {

        DateFormat dateFormat =new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date newDate = new Date();
        return dateFormat.format(newDate);
    }


    /**
     * Gives the current time as 24-hour hours, minutes and seconds, each two digits and separated
     * by colons.
     */
    public String getTime() {

        SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        Date timedate = new Date();
        return mTimeFormat.format(timedate);
    }

    /**
     * Loads the profile of the user at this position. It fills the header views and then queues
     * the distance lookup, which can only start once the profile's coordinates are known.
     */
    private void getUserData(int position, final CircleImageView photo, final TextView tv_status, final TextView tv_user_name, final TextView tv_distance, final TextView tv_quote_title, final TextView tv_quote, final TextView tv_response_title){

        // The profile is read once per bind; SentRequests binds the row again when its request
        // changes.
        userRef.child(UserIdList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing profile node leaves every view in the row as it was.
                if(snapshot.exists()){

                    final Registration user = snapshot.getValue(Registration.class);

                    if(user !=null){
                        final boolean vip = user.isVip();
                        final boolean status = user.isStatus();
                        final String nickname = user.getNickname();
                        final String user_gender = user.getUser_gender();
                        final String personal_quote = user.getPersonal_quote();
                        final String notification_token = user.getNotification_token();
                        final String photo_url = user.getPhoto_url();

                        // Glide is given the application context, so the load is not tied to an
                        // activity's lifecycle.
                        Glide.with(mContext.getApplicationContext())
                                .load(photo_url)
                                .into(photo);


                        // The full profile, nickname, notification token, VIP flag and later the
                        // distance text are all stored as view tags. This keeps them with the row
                        // without adding fields to the holder.
                        tv_status.setTag(user);
                        tv_quote_title.setTag(nickname);
                        tv_quote.setTag(notification_token);


                        tv_user_name.setText(nickname);
                        tv_user_name.setTag(vip);

                        // status true is shown as online in green, and false as offline in gray.
                        if(status == true){
                            tv_status.setText(mContext.getString(R.string.isOnline));
                            tv_status.setTextColor(Color.GREEN);
                        }

                        else{
                            tv_status.setText(mContext.getString(R.string.isOffline));
                            tv_status.setTextColor(Color.GRAY);
                        }

                        // Only the exact strings "Female" and "Male" change the titles. Any other
                        // value leaves the titles as they were. The gender must be non-null,
                        // because equals is called on it.
                        if(user_gender.equals("Female")){
                            String quote_title = "Her "+mContext.getString(R.string.today_quote);
                            tv_quote_title.setText(quote_title);
                            tv_response_title.setText(mContext.getString(R.string.her_response));
                        }

                        else if(user_gender.equals("Male")){
                            String quote_title = "His "+mContext.getString(R.string.today_quote);
                            tv_quote_title.setText(quote_title);
                            tv_response_title.setText(mContext.getString(R.string.his_response));
                        }

                        tv_quote.setText(personal_quote);

                        // Distance between the current user's saved location and this profile's location
                        String named_units = preferences.getString(mContext.getString(R.string.pref_units),  "");
                        String pref_user_latitude = preferences.getString(mContext.getString(R.string.pref_latitude), "");
                        String pref_user_longitude = preferences.getString(mContext.getString(R.string.pref_longitude), "");
                        // The origin is "lat,lng" from saved preferences. With both missing it
                        // becomes just ",".
                        String default_geopoint = pref_user_latitude +","+pref_user_longitude;
                        String destination_geopoint = user.getLatitude()+","+user.getLongitude();

                        // The parameters are appended directly to request_URL, which must already
                        // end where query parameters can begin. For example, units "metric",
                        // origin "1.5,2.5" and destination "3.0,4.0" give
                        // ...units=metric&origins=1.5,2.5&destinations=3.0,4.0&key=... and no
                        // value is URL-encoded.
                        String URL = request_URL+"units="+named_units+"&origins="+default_geopoint+"&destinations="+destination_geopoint+"&key="+key;

                        // This constructor has no request body, so Volley sends it as a GET and
                        // parses the reply as a JSONObject.
                        JsonObjectRequest objectRequest = new JsonObjectRequest(URL, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                try{
                                    // Only the first row and its first element are read, since a
                                    // single origin and a single destination were sent. If any key
                                    // or index is absent, JSONException leads to the fallback
                                    // below.
                                    JSONArray array_rows = response.getJSONArray("rows");
                                    JSONObject row = array_rows.getJSONObject(0);
                                    JSONArray array_elements = row.getJSONArray("elements");
                                    JSONObject element = array_elements.getJSONObject(0);
                                    JSONObject object_distance = element.getJSONObject("distance");
                                    String shown_distance = object_distance.getString("text");

                                    // The text is shown as returned, with " away" added. A value
                                    // of "12.3 km" displays as "12.3 km away".
                                    tv_distance.setText(String.format("%s away", shown_distance));
                                    // The "temporary" key is overwritten by each response. It ends
                                    // up holding whichever row's reply arrived last, not
                                    // necessarily this row's.
                                    editor = preferences.edit();
                                    editor.putString("temporary",shown_distance);
                                    editor.apply();

                                    tv_distance.setTag(shown_distance);

                                }

                                catch (JSONException e){
                                    // When parsing fails, the row shows a fixed message and the
                                    // tag gets " 0 km" in place of a distance.
                                    e.printStackTrace();
                                    tv_distance.setText("Distance unknown");
                                    tv_distance.setTag(" 0 km");
                                }

                            }
                        }, new Response.ErrorListener() {
                            // On a network or HTTP error nothing is changed, so the distance view
                            // keeps its previous text.
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });

                        // Requests share the one queue and can complete in any order relative to
                        // other rows.
                        requestQueue.add(objectRequest);

                    }

                }
            }

            // If the read is cancelled, the row keeps whatever views it already had.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Reads requests/<current uid>/sent/<row user id> once and turns the stored flags and strings
     * into the row's response, hint and status views.
     */
    private void getSentRequestData(int position, final TextView tv_rejected, final TextView tv_pending, final TextView tv_request_complete_text,
                                    final TextView tv_date,final View cl_response_accepted,final TextView tv_response_message,final View cl_text_me,
                                    final TextView tv_if_hints_provided, final GridView list_of_hints){

        requestsRef.child(current_user.getUid()).child("sent").child(UserIdList.get(position)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // If no request record exists, every view this method controls keeps its current
                // state.
                if(snapshot.exists()){

                    final RequestHelper sentRequest = snapshot.getValue(RequestHelper.class);

                    if(sentRequest !=null){
                        final boolean pending = sentRequest.isPending();
                        final boolean rejected =  sentRequest.isRejected();
                        final boolean action_complete = sentRequest.isAction_complete();
                        final String accepted_request_option = sentRequest.getAccepted_request_option();
                        final String hints = sentRequest.getHints();

                        // Only these two option strings are handled. Any other value leaves
                        // cl_text_me and the message untouched. The option must be non-null,
                        // because equals is called on it.
                        if(accepted_request_option.equals("Text me")){
                            cl_text_me.setVisibility(View.VISIBLE);
                            tv_response_message.setText(accepted_request_option);
                        }

                        else if(accepted_request_option.equals("I have messaged you!")){
                            cl_text_me.setVisibility(View.GONE);
                            tv_response_message.setText(accepted_request_option);
                        }

                        // An empty string also falls through to the else branch below. That gives
                        // the grid a one-item adapter with an empty hint, but the grid stays
                        // hidden.
                        if(hints.equals("")){
                            tv_if_hints_provided.setText("No hints provided");
                            list_of_hints.setVisibility(View.GONE);
                        }

                        // Hints are stored as one string separated by semicolons. "a;b;c" becomes
                        // three items, "a;;b" gives an empty middle item, and "a;" gives just "a"
                        // because split drops trailing empty strings.
                        if(hints.contains(";")){
                            tv_if_hints_provided.setText("Below are some hints to \"break the ice \" ");
                            String[] hint_array = hints.split(";");
                            ListOfHintsAdapter adapter = new ListOfHintsAdapter(mContext, hint_array);
                            list_of_hints.setAdapter(adapter);
                        }

                        else {
                            // A non-empty string with no semicolon is shown as a single hint. The
                            // grid's visibility is not set here, so it keeps its current state.
                            String[] alone_hint = {hints};
                            ListOfHintsAdapter adapter = new ListOfHintsAdapter(mContext, alone_hint);
                            list_of_hints.setAdapter(adapter);
                        }

                        String date_sent = sentRequest.getDate();

                        tv_date.setText(date_sent);

                        // The flags are checked in priority order: pending, then rejected, then
                        // action_complete, and otherwise accepted. Only the first true flag
                        // decides what shows.
                        if(pending){
                            tv_pending.setVisibility(View.VISIBLE);
                        }

                        else {
                            tv_pending.setVisibility(View.GONE);
                            // tv_rejected is made visible here but never hidden in the pending
                            // branch. It keeps any visibility left from an earlier bind of the
                            // same position.
                            if(rejected){
                                tv_rejected.setVisibility(View.VISIBLE);
                            }
                            else {
                                tv_rejected.setVisibility(View.GONE);
                                // A completed action shows the completion text, but
                                // cl_response_accepted is left in whatever state it already had.
                                if(action_complete){
                                    tv_request_complete_text.setVisibility(View.VISIBLE);
                                }
                                else {
                                    // The accepted layout is only ever made visible in this class.
                                    // Once shown for a position, it stays visible on later binds
                                    // of that row.
                                    cl_response_accepted.setVisibility(View.VISIBLE);
                                    tv_request_complete_text.setVisibility(View.GONE);
                                }
                            }
                        }

                    }

                }

            }

            // If the read is cancelled, the row keeps its existing status views.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

}
