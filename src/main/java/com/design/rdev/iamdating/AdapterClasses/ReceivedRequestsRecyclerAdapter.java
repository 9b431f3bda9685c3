/*
 * Builds one list row for each user id whose request sits in the signed-in user's received
 * requests, and turns the row's buttons into database writes. onBindViewHolder refreshes the
 * preferences and database references, then getUserData reads the sender's profile once and starts
 * an HTTP distance lookup, while getRequestData keeps a lasting listener on the received-request
 * record and shows or hides the row's panels from its flags. The profile read stores the nickname
 * and notification token as view tags, and RequestsViewHolder.onClick reads them back, so a tap
 * does nothing until that read has landed. Click handlers write the mirrored received and sent
 * records of both users, send messages and hints, and lower the pending-request count; the lasting
 * listener then redraws the row. Other helpers record a profile view and a visitor notification
 * before opening a profile screen.
 */
package com.design.rdev.iamdating.AdapterClasses;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.ExceptionActivity;
import com.design.rdev.iamdating.NotificationsObject;
import com.design.rdev.iamdating.R;
import com.design.rdev.iamdating.SelectedProfileView;
import com.design.rdev.iamdating.UserActivityHelperObject;
import com.design.rdev.iamdating.UserValuesHelperObject;
import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.RequestHelper;
import com.design.rdev.iamdating.Utils.ViewingHelper;
import com.design.rdev.iamdating.VipProfileView;
import com.design.rdev.iamdating.VisitorObject;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row keeps only its position: binds and taps both turn it back into the other user's id through
 * UserIdList.get.
 */
public class ReceivedRequestsRecyclerAdapter extends RecyclerView.Adapter<ReceivedRequestsRecyclerAdapter.RequestsViewHolder> {

    /**
     * Both files are fetched again on every bind. preferences holds the viewer's id, nickname,
     * coordinates, distance units and pending-request count, and vipPrefs holds the
     * anonymous-viewing switch.
     */
    SharedPreferences preferences, vipPrefs;
    /**
     * Shared by the distance callback and actionComplete; each takes a fresh editor from
     * preferences before it writes.
     */
    SharedPreferences.Editor editor;
    FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
    private Context mContext;
    private ArrayList<String> UserIdList;
    FirebaseAuth mAuth;
    /**
     * Set in onBindViewHolder, so the click handlers and helpers that use its uid depend on a bind
     * having run first.
     */
    FirebaseUser current_user;
    /**
     * Rebuilt on every bind from string resources that name the nodes. viewsRef alone points at
     * the database root and gets its node name on each call.
     */
    DatabaseReference userRef, searchRef, viewsRef, vip_pref_reference, visitorNotificationReference, requestsRef,
            user_values_ref, messagesRef, user_msg_activity_ref, blockedRef, messageNotificationReference;
    RequestQueue requestQueue;
    /**
     * The distance URL is made by appending "units=...&origins=...&destinations=...&key=..."
     * straight onto this base, so the base has to end where a query parameter can begin.
     */
    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    String key = "YOUR_DISTANCE_MATRIX_API_KEY";

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it show up in getItemCount
     * and in every position lookup.
     */
    public ReceivedRequestsRecyclerAdapter(Context mContext, ArrayList<String> userIdList) {
        this.mContext = mContext;
        UserIdList = userIdList;
    }

    @NonNull
    @Override
    public RequestsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout parameters resolve.
        View view = LayoutInflater.from(mContext).inflate(R.layout.received_requests_list_items, viewGroup, false);
        return new RequestsViewHolder(view);
    }

    /**
     * Both reads start here with the holder's adapter position and finish asynchronously, writing
     * into the holder's views whenever their results arrive.
     */
    @Override
    public void onBindViewHolder(@NonNull RequestsViewHolder requestsViewHolder, int position) {
        //set the tag
        requestsViewHolder.itemView.setTag(position);

        // Read again on each bind; getRequestData and every write that needs the signed-in uid use
        // this value.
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
        messageNotificationReference = mDatabase.getReference().
                child(mContext.getString(R.string.msg_notf_node));
        // One queue, made at the first bind, carries every row's distance request.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(mContext);

        // Photo, presence, nickname, quote texts, gender-based texts and distance all come from
        // the other user's profile node.
        getUserData(requestsViewHolder.getAdapterPosition(), requestsViewHolder.photo,
                requestsViewHolder.tv_status, requestsViewHolder.tv_user_name,
                requestsViewHolder.tv_quote_title, requestsViewHolder.tv_quote,
                requestsViewHolder.tv_distance, requestsViewHolder.tv_rejected_request_text,
                requestsViewHolder.tv_option_title);

        // The request record sets the date text and decides which of the row's action panels are
        // visible.
        getRequestData(requestsViewHolder.getAdapterPosition(), requestsViewHolder.cl_actions,
                requestsViewHolder.cl_rejected_request, requestsViewHolder.cl_sendMessage,
                requestsViewHolder.tv_date, requestsViewHolder.cl_action_complete, requestsViewHolder.tv_action_complete_title);
    }

    @Override
    public int getItemCount() {
        // One row for each id; an empty list shows no rows.
        return UserIdList.size();
    }

    /**
     * Day/month/four-digit-year text. Locale.ENGLISH keeps the digits in ASCII whatever the device
     * language, so message, notification and visitor records share one format.
     */
    public String getCurrentDate() {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String formattedDate = df.format(new Date());
        return formattedDate;
    }

    /**
     * 24-hour clock with seconds; it is paired with getCurrentDate in message, notification and
     * visitor records.
     */
    public String getTime() {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        String time = df.format(new Date());
        return time;
    }

    /**
     * Date and time in one string with " - " between them, used as the timestamp of both view
     * records.
     */
    protected String getDateAndTime() {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.ENGLISH);
        String dateTime = df.format(new Date());
        return dateTime;
    }

    /**
     * Reads the profile at the row's id once, fills the given views, and from inside that callback
     * queues the distance request. The distance therefore depends on the profile's coordinates and
     * always arrives after the profile texts.
     */
    private void getUserData(final int position, final CircleImageView image, final TextView tv_status, final TextView tv_nickname,
                             final TextView tv_quote_title, final TextView tv_quote, final TextView tv_distance, final TextView tv_rejected_request_text, final TextView tv_option_title) {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing profile, or one that does not map to Registration, leaves the row's
                // views as they were and queues no distance request.
                if (dataSnapshot.exists()) {
                    Registration registration = dataSnapshot.getValue(Registration.class);
                    if (registration != null) {
                        //get users profile data
                        boolean vip_user = registration.isVip();
                        boolean status = registration.isStatus();
                        String user_name = registration.getNickname();
                        String user_gender = registration.getUser_gender();
                        String personal_quote = registration.getPersonal_quote();
                        String user_notification_token = registration.getNotification_token();
                        String photo_url = registration.getPhoto_url();

                        // Loading through the application context ties the image load to the app
                        // rather than to an activity's lifecycle.
                        Glide.with(mContext.getApplicationContext())
                                .load(photo_url).into(image);

                        // onClick ignores taps until this snapshot has set the tags of
                        // tv_quote_title and tv_quote.
                        tv_status.setTag(registration);
                        tv_quote_title.setTag(user_name);
                        tv_quote.setTag(user_notification_token);
                        tv_nickname.setText(user_name);
                        tv_nickname.setTag(vip_user);

                        // Online shows the online text in green; any other status shows the
                        // offline text in grey.
                        if (status == true) {
                            tv_status.setText(mContext.getString(R.string.isOnline));
                            tv_status.setTextColor(Color.GREEN);
                        } else {
                            tv_status.setText(mContext.getString(R.string.isOffline));
                            tv_status.setTextColor(Color.GRAY);
                        }

                        // Gender picks the possessive quote title, the rejected-panel text and the
                        // option title. Any value other than these two leaves those views as they
                        // were, and a null gender throws here.
                        if (user_gender.equals("Female")) {
                            String title = "Her " + mContext.getString(R.string.today_quote);
                            tv_quote_title.setText(title);
                            tv_rejected_request_text.setText(mContext.getString(R.string.rejected_female_request));
                            tv_option_title.setText(mContext.getString(R.string.or_her));
                        } else if (user_gender.equals("Male")) {
                            String title = "His " + mContext.getString(R.string.today_quote);
                            tv_quote_title.setText(title);
                            tv_rejected_request_text.setText(mContext.getString(R.string.rejected_male_request));
                            tv_option_title.setText(mContext.getString(R.string.or_him));
                        }

                        tv_quote.setText(personal_quote);

                        //display distance on the UI
                        String units_pref = preferences.getString(mContext.getString(R.string.pref_units), "");
                        // The viewer's stored coordinates joined as "lat,lng": for example,
                        // latitude "1.5" and longitude "2.5" give "1.5,2.5". With nothing stored
                        // the origin is just ",".
                        String origin = preferences.getString(mContext.getString(R.string.pref_latitude), "") + ","
                                + preferences.getString(mContext.getString(R.string.pref_longitude), "");
                        String destination = registration.getLatitude() + "," + registration.getLongitude();

                        // Example: units "metric", origin "1.5,2.5" and destination "3.0,4.0" give
                        // the base followed by
                        // "units=metric&origins=1.5,2.5&destinations=3.0,4.0&key=" and the key.
                        String requestUrl = request_URL + "units=" + units_pref + "&origins=" + origin + "&destinations=" + destination + "&key=" + key;

                        // The constructor that takes only a URL issues a GET with no body. Volley
                        // delivers the response on the main thread, so the callback can set the
                        // row's views directly.
                        JsonObjectRequest request = new JsonObjectRequest(requestUrl, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Only the first row and its first element are read, because
                                    // the request sends one origin and one destination;
                                    // "distance.text" is the service's already formatted distance.
                                    JSONArray rows = response.getJSONArray("rows");
                                    JSONObject getRowsObject = rows.getJSONObject(0);

                                    JSONArray getElementsArray = getRowsObject.getJSONArray("elements");
                                    JSONObject getElementObject = getElementsArray.getJSONObject(0);

                                    JSONObject getDistanceObject = getElementObject.getJSONObject("distance");

                                    String distance = getDistanceObject.getString("text");

                                    // For example, a text of "3.4 km" is shown as "3.4 km away".
                                    tv_distance.setText(String.format("%s away", distance));

                                    // Every row's response writes the same "temporary" key, so
                                    // after several rows load it holds whichever distance arrived
                                    // last.
                                    editor = preferences.edit();

                                    editor.putString("temporary", distance);
                                    editor.apply();
                                    // The tag keeps the raw distance text without the " away"
                                    // suffix.
                                    tv_distance.setTag(distance);
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    tv_distance.setText("Distance unknown");
                                    tv_distance.setTag(" 0 km");
                                }
                            }
                        }, new Response.ErrorListener() {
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
        };
        // The profile is read once per bind; the request state below keeps its own listener.
        userRef.child(UserIdList.get(position)).addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Counts one view of the row's user and records it for both sides, then opens VipProfileView.
     * The text counter is raised on the profile and search nodes, a view record is written for
     * each user, the integer counter in user_values goes through updateViewCount, and the visitor
     * notification is written last before the screen starts.
     */
    public void toVipProfileView(int position, Registration registration) {
        //get current viewer count
        String current_viewer_count = registration.getView_count();
        // view_count is stored as text, so a null or non-numeric value throws here before any
        // write. For example, "41" is written back as "42" to both the profile node and the search
        // node.
        int viewerCount = Integer.parseInt(current_viewer_count);

        ++viewerCount;

        String userId = UserIdList.get(position);

        //increase the user view count
        userRef.child(userId).child("view_count").setValue(String.valueOf(viewerCount));

        //increase it on the user search list as well
        searchRef.child(userId).child("view_count").setValue(String.valueOf(viewerCount));

        // The viewer's VIP anonymous switch is copied into both view records.
        boolean anonymous = vipPrefs.getBoolean(mContext.getString(R.string.vip_anonymous), false);
        String current_user_id = preferences.getString(mContext.getString(R.string.pref_user_Id), "");

        //set value to database that current user has viewed the wall of this user
        ViewingHelper who_viewed_me = new ViewingHelper(getDateAndTime(), anonymous, userId, current_user_id, false);
        ViewingHelper my_views = new ViewingHelper(getDateAndTime(), anonymous, current_user_id, userId, true);

        // The two records mirror each other: views/{viewer}/{myView node}/{target} holds my_views
        // and views/{target}/{who-viewed-me node}/{viewer} holds who_viewed_me. They differ in the
        // order of the two ids and in the last flag.
        viewsRef.child(mContext.getString(R.string.db_views_node)).child(current_user_id)
                .child(mContext.getString(R.string.db_myView_node)).child(UserIdList.get(position)).setValue(my_views);

        viewsRef.child(mContext.getString(R.string.db_views_node)).child(UserIdList.get(position))
                .child(mContext.getString(R.string.db_who_viewed_me)).child(current_user_id).setValue(who_viewed_me);

        //call the method updateViewCount
        updateViewCount(userId);

        String user_notification_token = registration.getNotification_token();
        VisitorObject visitorObject = new VisitorObject(current_user.getUid(), getCurrentDate(), getTime(),
                user_notification_token, "no");

        // setValue replaces the target's whole visitor-notification entry, so only the latest
        // visit is kept there.
        visitorNotificationReference.child(userId).setValue(visitorObject);

        // The target id is passed under the same key name that the preferences use for user ids.
        Intent vipIntent = new Intent(mContext, VipProfileView.class);
        vipIntent.putExtra(mContext.getString(R.string.pref_user_Id), UserIdList.get(position));
        mContext.startActivity(vipIntent);
    }

    /**
     * Does the same as toVipProfileView, except that both view records are always written as not
     * anonymous and SelectedProfileView opens instead.
     */
    public void toSimpleProfileView(int position, Registration registration) {
        //get current viewer count
        String current_viewer_count = registration.getView_count();
        int viewerCount = Integer.parseInt(current_viewer_count);

        // For example, a stored "41" gives 42, which is written back as the text "42".
        int newViewer = viewerCount + 1;
        String userId = UserIdList.get(position);

        //increase the user view count
        userRef.child(userId).child("view_count").setValue(String.valueOf(newViewer));

        //increase it on the user search list as well
        searchRef.child(userId).child("view_count").setValue(String.valueOf(newViewer));

        vipPrefs.getBoolean(mContext.getString(R.string.vip_anonymous), false);
        String current_user_id = preferences.getString(mContext.getString(R.string.pref_user_Id), "");

        //set value to database that current user has viewed the wall of this user
        ViewingHelper who_viewed_me = new ViewingHelper(getDateAndTime(), false, userId, current_user_id, false);
        ViewingHelper my_views = new ViewingHelper(getDateAndTime(), false, current_user_id, userId, true);

        viewsRef.child(mContext.getString(R.string.db_views_node)).child(current_user_id)
                .child(mContext.getString(R.string.db_myView_node)).child(UserIdList.get(position)).setValue(my_views);

        viewsRef.child(mContext.getString(R.string.db_views_node)).child(UserIdList.get(position))
                .child(mContext.getString(R.string.db_who_viewed_me)).child(current_user_id).setValue(who_viewed_me);

        updateViewCount(userId);

        String user_notification_token = registration.getNotification_token();
        VisitorObject visitorObject = new VisitorObject(current_user.getUid(), getCurrentDate(), getTime(),
                user_notification_token, "no");

        visitorNotificationReference.child(userId).setValue(visitorObject);

        Intent simpleIntent = new Intent(mContext, SelectedProfileView.class);
        simpleIntent.putExtra(mContext.getString(R.string.pref_user_Id), userId);
        mContext.startActivity(simpleIntent);
    }

    /**
     * Opens ExceptionActivity for the row's user and passes the distance as text under
     * "temporary", the same key name the distance callback writes to preferences.
     */
    private void toExceptionActivity(int position, long distance) {
        Intent intent = new Intent(mContext, ExceptionActivity.class);
        intent.putExtra(mContext.getString(R.string.pref_user_Id), UserIdList.get(position));
        intent.putExtra("temporary", String.valueOf(distance));
        Log.e("USER ID", UserIdList.get(position));
        mContext.startActivity(intent);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow a row's place in the list rather than the user it
        // shows.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position, and its tags and panel states stay with that row.
        return position;
    }

    /**
     * Reads the target's user_values node once and writes view_count plus one, or 1 when the node
     * or the field is missing. For example, 5 becomes 6. This integer counter is kept apart from
     * the text counter on the profile and search nodes.
     */
    private void updateViewCount(final String id) {
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.child("view_count").exists()) {
                    int view_count = dataSnapshot.child("view_count").getValue(Integer.class);
                    ++view_count;

                    user_values_ref.child(id).child("view_count").setValue(view_count);

                    user_values_ref.removeEventListener(this);
                } else {
                    user_values_ref.child(id).child("view_count").setValue(1);
                    user_values_ref.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        user_values_ref.child(id).addListenerForSingleValueEvent(eventListener);
    }

    /**
     * Unlike the profile read, this listener stays attached, so every later write to the record,
     * including those from acceptedAction, rejectedAction and actionComplete, runs onDataChange
     * again and redraws the row.
     */
    private void getRequestData(final int position, final View cl_actions, final View cl_rejected, final View cl_sendMessage,
                                final TextView tv_date, final View cl_actionComplete, final TextView action_title) {
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    RequestHelper requestHelper = dataSnapshot.getValue(RequestHelper.class);
                    if (requestHelper != null) {
                        boolean pending = requestHelper.isPending();
                        boolean rejected = requestHelper.isRejected();
                        boolean action_complete = requestHelper.isAction_complete();
                        String date = requestHelper.getDate();

                        tv_date.setText(date);

                        // Panel choice: pending shows the accept/reject actions. Otherwise the
                        // actions hide, and rejected-but-open shows the rejected panel,
                        // rejected-and-complete shows the complete panel with the negative title,
                        // accepted-but-open shows the send-message panel, and
                        // accepted-and-complete shows the complete panel with the positive title.
                        if (pending == false) {
                            cl_actions.setVisibility(View.GONE);
                            if (rejected == true) {
                                if (action_complete == false) {
                                    cl_rejected.setVisibility(View.VISIBLE);
                                    cl_sendMessage.setVisibility(View.GONE);
                                } else {
                                    cl_rejected.setVisibility(View.GONE);
                                    cl_actionComplete.setVisibility(View.VISIBLE);
                                    action_title.setText(mContext.getString(R.string.negative_action_complete));
                                }
                            } else {
                                if (action_complete == false) {
                                    cl_rejected.setVisibility(View.GONE);
                                    cl_sendMessage.setVisibility(View.VISIBLE);
                                } else {
                                    cl_actionComplete.setVisibility(View.VISIBLE);
                                    action_title.setText(mContext.getString(R.string.positive_action_complete));
                                    cl_sendMessage.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            cl_actions.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // Listens at requests/{signed-in uid}/{received node}/{row user id}.
        requestsRef.child(current_user.getUid()).child(mContext.getString(R.string.db_received_requests_node))
                .child(UserIdList.get(position)).addValueEventListener(eventListener);
    }

    /**
     * Sets pending and rejected to false on both mirrored records, requests/{me}/received/{them}
     * and requests/{them}/sent/{me}. These are four separate writes, and each one fires the row's
     * listener when it lands.
     */
    public void acceptedAction(int position) {
        requestsRef.child(current_user.getUid()).child("received").child(UserIdList.get(position)).child("pending").setValue(false);
        requestsRef.child(current_user.getUid()).child("received").child(UserIdList.get(position)).child("rejected").setValue(false);
        requestsRef.child(UserIdList.get(position)).child("sent").child(current_user.getUid()).child("pending").setValue(false);
        requestsRef.child(UserIdList.get(position)).child("sent").child(current_user.getUid()).child("rejected").setValue(false);
    }

    /**
     * Writes to the same four paths as acceptedAction, but with rejected set to true.
     */
    public void rejectedAction(int position) {
        requestsRef.child(current_user.getUid()).child("received").child(UserIdList.get(position)).child("pending").setValue(false);
        requestsRef.child(current_user.getUid()).child("received").child(UserIdList.get(position)).child("rejected").setValue(true);
        requestsRef.child(UserIdList.get(position)).child("sent").child(current_user.getUid()).child("pending").setValue(false);
        requestsRef.child(UserIdList.get(position)).child("sent").child(current_user.getUid()).child("rejected").setValue(true);
    }

    /**
     * Lowers the pending-request count by one and marks the request finished on both mirrored
     * records. For example, a stored 3 becomes 2 in both preferences and
     * user_values/{me}/requests_count; with no stored value it starts at 0 and becomes -1.
     */
    public void actionComplete(int position) {
        //get the request count from preferences and decrement it by 1
        int requestCount = preferences.getInt(mContext.getString(R.string.pref_pending_requestsCount), 0);
        --requestCount;

        //save the new decremented value in preferences
        editor = preferences.edit();
        editor.putInt(mContext.getString(R.string.pref_pending_requestsCount), requestCount);
        editor.apply();

        //save the same value in the request_count section in database under user_values_node
        user_values_ref.child(current_user.getUid()).child("requests_count").setValue(requestCount);

        //set the action_complete section of each user to true
        requestsRef.child(current_user.getUid()).child("received").child(UserIdList.get(position)).child("action_complete").setValue(true);
        requestsRef.child(UserIdList.get(position)).child("sent").child(current_user.getUid()).child("action_complete").setValue(true);
    }

    /**
     * Writes one copy of the message to each side of the conversation, raises the recipient's
     * unread count, marks message activity and overwrites the recipient's message notification.
     * The sender's name and id come from preferences, and the recipient's come from the row.
     */
    public void sendMessage(int position, String message, String nickname, String notification_token) {
        String current_user_name = preferences.getString(mContext.getString(R.string.pref_nickname), "");
        String id = preferences.getString(mContext.getString(R.string.pref_user_Id), "");
        // Stored under messages/{them}/{me}, with the sender's name and id each given twice and
        // the last flag false.
        ConversationHelper conversationHelper_sent = new ConversationHelper(getCurrentDate(), getTime(), message, current_user_name,
                current_user_name, id, id, false);

        // Stored under messages/{me}/{them}, with the recipient's nickname and id in the second
        // name and id slots and the last flag true.
        ConversationHelper conversationHelper_received = new ConversationHelper(getCurrentDate(), getTime(), message, current_user_name,
                nickname, id, UserIdList.get(position), true);

        // push() gives each message its own time-ordered key, so earlier messages in the
        // conversation are kept.
        messagesRef.child(UserIdList.get(position)).child(current_user.getUid()).push().setValue(conversationHelper_sent);
        messagesRef.child(current_user.getUid()).child(UserIdList.get(position)).push().setValue(conversationHelper_received);

        updateUnreadMsgCount(UserIdList.get(position));

        updateUserMsgActivity(UserIdList.get(position));

        NotificationsObject notificationsObject = new NotificationsObject(getCurrentDate(), getTime(), message, notification_token, id, "no");
        // Replaces any earlier notification for this recipient, so only the newest message is kept
        // there.
        messageNotificationReference.child(UserIdList.get(position)).setValue(notificationsObject);
    }

    /**
     * Reads user_values/{id} once and writes unread_messages_count plus one; for example, 2
     * becomes 3. If the node is missing, nothing is written.
     */
    public void updateUnreadMsgCount(final String id) {
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    UserValuesHelperObject valuesHelperObject = dataSnapshot.getValue(UserValuesHelperObject.class);
                    if (valuesHelperObject != null) {
                        int unread_msgs = valuesHelperObject.getUnread_messages_count();
                        ++unread_msgs;

                        user_values_ref.child(id).child("unread_messages_count").setValue(unread_msgs);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        user_values_ref.child(id).addListenerForSingleValueEvent(eventListener);
    }

    public void updateUserMsgActivity(String id) {
        // Replaces any earlier record at user_msg_activity/{them}/{me} with a fresh one built from
        // false and 1.
        UserActivityHelperObject activityHelperObject = new UserActivityHelperObject(false, 1);
        user_msg_activity_ref.child(id).child(current_user.getUid()).setValue(activityHelperObject);
    }

    /**
     * Writes the same option text on both mirrored request records, replacing any earlier one.
     */
    public void sendOption(int position, String accepted_request_message) {
        requestsRef.child(UserIdList.get(position)).child("sent").child(current_user.getUid())
                .child("accepted_request_option").setValue(accepted_request_message);

        requestsRef.child(current_user.getUid()).child("received").child(UserIdList.get(position))
                .child("accepted_request_option").setValue(accepted_request_message);
    }

    /**
     * Writes the hint on both mirrored request records, replacing any earlier hint.
     */
    public void sendHint(int position, String hint) {
        requestsRef.child(UserIdList.get(position)).child("sent").child(current_user.getUid())
                .child("hints").setValue(hint);

        requestsRef.child(current_user.getUid()).child("received").child(UserIdList.get(position))
                .child("hints").setValue(hint);
    }

    /**
     * Finds every child view once, and sends taps on the six buttons and on the row itself through
     * one onClick.
     */
    public class RequestsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleImageView photo;
        TextView tv_user_name, tv_status, tv_distance, tv_quote_title, tv_quote, tv_date, tv_rejected_request_text,
                tv_action_complete_title, tv_option_title;
        View cl_actions, cl_sendMessage, cl_rejected_request, cl_action_complete;
        Button btn_reject, btn_accept, btn_change_to_accepted, btn_option, btn_cancel_and_finish;
        EditText et_send_msg;
        ImageButton ibtn_send_msg;

        public RequestsViewHolder(@NonNull View itemView) {
            super(itemView);

            photo = (CircleImageView)itemView.findViewById(R.id.photo);
            tv_user_name = (TextView)itemView.findViewById(R.id.tv_user_name);
            tv_status = (TextView)itemView.findViewById(R.id.tv_status);
            tv_distance = (TextView)itemView.findViewById(R.id.tv_distance);
            tv_quote_title = (TextView)itemView.findViewById(R.id.tv_quote_title);
            tv_quote = (TextView)itemView.findViewById(R.id.tv_quote);
            tv_date = itemView.findViewById(R.id.tv_date);
            tv_rejected_request_text = itemView.findViewById(R.id.tv_rejected_request_text);
            tv_action_complete_title = itemView.findViewById(R.id.tv_action_complete_title);
            tv_option_title = itemView.findViewById(R.id.tv_option_title);

            cl_actions = itemView.findViewById(R.id.cl_actions);
            cl_sendMessage = itemView.findViewById(R.id.cl_sendMessage);
            cl_rejected_request = itemView.findViewById(R.id.cl_rejected_request);
            cl_action_complete = itemView.findViewById(R.id.cl_action_complete);

            btn_reject = itemView.findViewById(R.id.btn_reject);
            btn_accept = itemView.findViewById(R.id.btn_accept);
            btn_change_to_accepted = itemView.findViewById(R.id.btn_change_to_accepted);
            btn_option = itemView.findViewById(R.id.btn_option);
            btn_cancel_and_finish = itemView.findViewById(R.id.btn_cancel_and_finish);

            et_send_msg = itemView.findViewById(R.id.et_send_msg);

            ibtn_send_msg = itemView.findViewById(R.id.ibtn_send_msg);

            btn_accept.setOnClickListener(this);
            btn_reject.setOnClickListener(this);
            ibtn_send_msg.setOnClickListener(this);
            btn_change_to_accepted.setOnClickListener(this);
            btn_option.setOnClickListener(this);
            btn_cancel_and_finish.setOnClickListener(this);
            // Row taps reach onClick too but match none of its branches, so they change nothing.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Until the profile has loaded its tags are empty: the tap is ignored.
            if (tv_quote_title.getTag() == null) return;
            //here i am getting the position of this view
            int position = (int) itemView.getTag();

            // The nickname from the tag goes into the recipient's message record as their name.
            final String user_name = tv_quote_title.getTag().toString();
            // A profile may have no notification token; the message then goes without one.
            String notification_token = (String) tv_quote.getTag();

            if (view == btn_accept) {
                acceptedAction(position);
            } else if (view == btn_reject) {
                rejectedAction(position);
            } else if (view == btn_change_to_accepted){
                acceptedAction(position);
            } else if (view == ibtn_send_msg) {
                // Whitespace-only input counts as empty and clears the box; otherwise the
                // untrimmed text is sent.
                if (et_send_msg.getText().toString().trim().length() == 0) {
                    et_send_msg.setText("");
                    Toast.makeText(mContext, "No text was entered", Toast.LENGTH_SHORT).show();
                } else {
                    String message = et_send_msg.getText().toString();

                    // Message first, then the option text, then actionComplete. Setting
                    // action_complete makes the lasting listener hide the send panel and show the
                    // complete panel.
                    sendMessage(position, message, user_name, notification_token);

                    sendOption(position, "I have messaged you!");

                    actionComplete(position);
                }
            } else if (view == btn_option) {
                //open dialog here
                final Dialog dialog = new Dialog(mContext);
                dialog.setContentView(R.layout.hint_dialog_layout);
                dialog.show();

                // These views exist only once setContentView has given the dialog its layout.
                final EditText et_hint = dialog.findViewById(R.id.et_hint);
                Button btn_send_hint = dialog.findViewById(R.id.btn_send_hint);
                Button btn_cancel_hint = dialog.findViewById(R.id.btn_cancel_hint);

                btn_send_hint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String hint = et_hint.getText().toString();

                        // Send and cancel both finish the request and set the option to "Text me";
                        // only send writes the hint first.
                        sendHint(position, hint);

                        actionComplete(position);

                        sendOption(position, "Text me");
                        dialog.dismiss();
                        et_hint.setText("");
                    }
                });

                btn_cancel_hint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionComplete(position);

                        sendOption(position, "Text me");
                        dialog.dismiss();
                        et_hint.setText("");
                    }
                });
            } else if (view == btn_cancel_and_finish) {
                // Finishes the request without writing a message, hint or option.
                actionComplete(position);
            }
        }
    }
}
