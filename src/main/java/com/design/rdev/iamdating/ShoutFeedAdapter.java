/*
 * Binds a list of shouts to RecyclerView rows and sends a tap on a row to a profile screen, a
 * blocked notice or an exception screen. Binding fills the time and text directly, and fetches the
 * shouter's nickname (and, when the shout has no attachment, their photo) with one-time reads of
 * the profiles node. A tap first runs calculateDistance, which asks a distance-matrix service for
 * the distance between the viewer's stored coordinates and the shouter's. It stores the returned
 * text under the "temporary" preference and then calls route, which checks the blocked list, then
 * the VIP flags and the target's viewer filter. The chosen path records the view in several
 * database nodes before it starts an activity; shoutHelperArrayList and reg_list are read with the
 * same index throughout, so they must line up row for row.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.design.rdev.iamdating.Utils.ShoutHelper;
import com.design.rdev.iamdating.Utils.ViewingHelper;
import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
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

public class ShoutFeedAdapter extends RecyclerView.Adapter<ShoutFeedAdapter.ShoutFeedViewHolder> {
    /**
     * One shared database instance; the references built from it in onClick all point into the
     * same root.
     */
    FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();

    /**
     * These preferences, the auth objects and the database references stay null until the first
     * tap. onClick assigns them, and calculateDistance's reply, route and the to...View methods
     * read them.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    SharedPreferences vipPrefs;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    DatabaseReference userRef;
    DatabaseReference searchRef;
    DatabaseReference vip_pref_reference;
    DatabaseReference viewsRef;
    DatabaseReference blockedRef;
    DatabaseReference user_values_ref;
    DatabaseReference visitorNotificationReference;

    Context mContext;
    /**
     * Shouts shown, one per row. reg_list is read at the same position in route, toVipProfileView
     * and toSimpleProfileView, so reg_list.get(i) must describe the shouter of
     * shoutHelperArrayList.get(i).
     */
    ArrayList<ShoutHelper> shoutHelperArrayList;
    ArrayList<Registration> reg_list;

    public ShoutFeedAdapter(Context mContext, ArrayList<ShoutHelper> shoutHelperArrayList,
                            ArrayList<Registration> reg_list) {
        // The lists are kept as given, not copied, so later changes the caller makes to them are
        // what getItemCount and binding see.
        this.mContext = mContext;
        this.shoutHelperArrayList = shoutHelperArrayList;
        this.reg_list = reg_list;
    }

    @NonNull
    @Override
    public ShoutFeedViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row its layout params while leaving
        // the attaching to RecyclerView.
        View v = LayoutInflater.from(mContext).inflate(R.layout.shout_feed_list, viewGroup, false);
        return new ShoutFeedViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ShoutFeedViewHolder shoutFeedViewHolder, int i) {
        // The row index is written into the item tag at the end so clicks can map back to it.
        int position = i;
        // The attachment is compared with equals below, so each shout must carry a non-null
        // attachment string, with an empty one meaning none.
        String attachment_url = shoutHelperArrayList.get(position).getAttachment();
        String timestamp = shoutHelperArrayList.get(position).getDate();
        String uid = shoutHelperArrayList.get(position).getUid();
        String msg = shoutHelperArrayList.get(position).getText();

        // With no attachment, the shouter's profile photo is fetched asynchronously into the same
        // ImageView; otherwise Glide loads the attachment URL at once. The application context
        // keeps the load from being tied to the hosting screen.
        if (attachment_url.equals("")) loadUserPhoto(uid, shoutFeedViewHolder.iv_attachement, shoutFeedViewHolder, position);
        else Glide.with(mContext.getApplicationContext()).load(attachment_url).into(shoutFeedViewHolder.iv_attachement);

        shoutFeedViewHolder.tv_time_stamp.setText(timestamp);
        // The name arrives later from the database, so until the reply the TextView shows whatever
        // the recycled row last held.
        getUserName(uid, shoutFeedViewHolder.tv_shouter_name, shoutFeedViewHolder, position);
        shoutFeedViewHolder.tv_shouter_text.setText(msg);
        // This tag is set after both lookups have started. Their replies run later on the main
        // thread, so by then the tag holds this position and each callback's stale-row check
        // compares against it.
        shoutFeedViewHolder.itemView.setTag(position);
    }

    /**
     * Shared by getUserName and loadUserPhoto: every call reassigns both fields before it adds its
     * listener.
     */
    DatabaseReference userReference;
    FirebaseDatabase firebaseDatabase;
    /**
     * Reads the profile once. The profile must have a "nickname" child, because getValue() is
     * dereferenced directly. A reply that lands after the row was bound to another shout is dropped.
     */
    private void getUserName(String user_id, final TextView tv_shouter_name, final ShoutFeedViewHolder holder, final int position) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        // Path is <profiles node>/<user_id>; user_id must be non-null and valid as a database key.
        userReference = firebaseDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node)).child(user_id);
        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The tag is an Integer set in onBindViewHolder and unboxed here. For example, row
                // A is bound for position 3 and then recycled for position 7 before the reply
                // arrives; the tag now reads 7, so the nickname for shout 3 is not written into
                // it.
                if ((int) holder.itemView.getTag() != position) return;
                // toString() is called on the value, so a profile without a nickname throws here
                // instead of leaving the field blank.
                String name = dataSnapshot.child("nickname").getValue().toString();
                tv_shouter_name.setText(name);

                userReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                userReference.removeEventListener(this);
            }
        });
    }

    /**
     * Works like getUserName, but reads the profile's photo_url, which must exist because
     * toString() is called on it, and loads it into the given ImageView with Glide.
     */
    private void loadUserPhoto(String user_id, final ImageView view, final ShoutFeedViewHolder holder, final int position) {
        firebaseDatabase = FirebaseDatabase.getInstance();
        userReference = firebaseDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node)).child(user_id);
        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Same stale-row check as in getUserName: a photo meant for an earlier position is
                // not loaded into a row that now shows another shout.
                if ((int) holder.itemView.getTag() != position) return;
                String photo_url = dataSnapshot.child("photo_url").getValue().toString();
                Glide.with(mContext.getApplicationContext()).load(photo_url).into(view);
                userReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                userReference.removeEventListener(this);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the shout list only; reg_list must hold at least as many entries,
        // since route reads it at the same position.
        return shoutHelperArrayList.size();
    }

    /**
     * Holds the row's four views and acts as its own click handler, so a tap goes straight to
     * onClick with the row's item view.
     */
    public class ShoutFeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iv_attachement;
        TextView tv_time_stamp;
        TextView tv_shouter_name;
        TextView tv_shouter_text;

        public ShoutFeedViewHolder(@NonNull View itemView) {
            super(itemView);
            iv_attachement = itemView.findViewById(R.id.iv_attachement);
            tv_time_stamp = itemView.findViewById(R.id.tv_time_stamp);
            tv_shouter_name = itemView.findViewById(R.id.tv_shouter_name);
            tv_shouter_text = itemView.findViewById(R.id.tv_shouter_text);
            // Registered once per holder; a recycled holder keeps this listener and relies on the
            // tag for its current position.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The tag was set to the adapter position in onBindViewHolder, so the tap maps to the
            // shout this row currently shows.
            final int position = (int) view.getTag();
            // Called before preferences and userRef are assigned below. Its Firebase callback runs
            // later on the main thread, after this method has returned and those fields are set.
            // If the callback could run right away, it would read null fields. Once the reply has
            // stored the distance to the shouter, it calls route, which decides with it.
            calculateDistance(shoutHelperArrayList.get(position).getUid(), this, position);

            // These assignments repeat on every tap. Each tap refreshes the same references before
            // the asynchronous reply reaches route and the navigation methods.
            mAuth = FirebaseAuth.getInstance();
            preferences = mContext.getSharedPreferences(mContext.getString(R.string.profile_data), Context.MODE_PRIVATE);
            vipPrefs = mContext.getSharedPreferences(mContext.getString(R.string.vip_prefs), Context.MODE_PRIVATE);
            userRef = mDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
            searchRef = mDatabase.getReference().child(mContext.getString(R.string.db_search_node));
            viewsRef = mDatabase.getReference();
            vip_pref_reference = mDatabase.getReference().child(mContext.getString(R.string.vip_pref_reference));
            blockedRef = mDatabase.getReference().child(mContext.getString(R.string.blocked));
            visitorNotificationReference = mDatabase.getReference().child(mContext.getString(R.string.view_notf_node));
            user_values_ref = mDatabase.getReference().child("user_values");
            current_user = mAuth.getCurrentUser();
        }

        /** Opens the screen for the tapped shout; calculateDistance calls it once the distance has arrived. */
        public void route(final int position) {
            // Reads the shouter from the same position the tap produced, so the list must not have
            // shrunk between the tap and the distance reply.
            final String user_id = shoutHelperArrayList.get(position).getUid();
            // With no stored id, my_id falls back to the default, and no stored VIP flag means the
            // viewer takes the non-VIP branch below.
            final String my_id = preferences.getString(mContext.getString(R.string.pref_user_Id), "");
            final boolean vip = preferences.getBoolean(mContext.getString(R.string.pref_vip), false);
            // Reads the whole blocked node once, then looks for the path
            // <my_id>/blocked_list/<user_id> in the snapshot.
            blockedRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // If the tapped user is in the current user's blocked_list, the Blocked screen
                    // opens for that entry; anyone else is routed below.
                    if (dataSnapshot.child(my_id).child("blocked_list").child(user_id).exists()) {
                        final DatabaseReference blockedListRef = blockedRef.child(my_id).child("blocked_list");
                        // A child listener, not a single read: onChildAdded fires once for every
                        // existing entry, and the one whose id equals user_id opens Blocked with
                        // blocked_by and the shouter's id. Any change, removal or move detaches
                        // the listener.
                        blockedListRef.addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                // Each blocked_list entry must map to BlockedHelper with a
                                // non-null id, since getId() is compared directly.
                                BlockedHelper helper = dataSnapshot.getValue(BlockedHelper.class);
                                if (helper.getId().equals(user_id)) {
                                    String blocked_by = helper.getBlocked_by();
                                    Intent intent = new Intent(mContext, Blocked.class);
                                    intent.putExtra("blocked_by", blocked_by);
                                    intent.putExtra(mContext.getString(R.string.pref_user_Id), shoutHelperArrayList.get(position).getUid());
                                    mContext.startActivity(intent);
                                }
                            }

                            @Override
                            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                blockedListRef.removeEventListener(this);
                            }

                            @Override
                            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                                blockedListRef.removeEventListener(this);
                            }

                            @Override
                            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                blockedListRef.removeEventListener(this);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                blockedListRef.removeEventListener(this);
                            }
                        });
                    } else {
                            // The target's VIP flag and view count come from reg_list at the
                            // tapped position, not from a fresh database read.
                            final boolean user_vip = reg_list.get(position).isVip();
                            final String views_count = reg_list.get(position).getView_count();

                            // Route when the viewer is VIP and the target is VIP. The target's
                            // viewer filter decides between the VIP profile and the
                            // ExceptionActivity. If the target has no filter node, the
                            // profile opens as with the filter off.
                            if (vip) {
                                if (user_vip) {
                                    // Reads the target's filter once from
                                    // <vip_pref_reference>/<user_id>/<viewer_filter_node>.
                                    vip_pref_reference.child(user_id).child(mContext.getString(R.string.viewer_filter_node)).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // A missing filter node skips all checks and opens the
                                            // VIP profile.
                                            if (dataSnapshot.exists()) {
                                                VipFilterPrefsHelper helper = dataSnapshot.getValue(VipFilterPrefsHelper.class);

                                                final int distance = helper.getDistance();
                                                final int minAge = helper.getMinAge();
                                                final int maxAge = helper.getMaxAge();
                                                final int minHeight = helper.getMinHeight();
                                                final int maxHeight = helper.getMaxHeight();
                                                final String gender = helper.getGender();
                                                final boolean filter_on = helper.isFilterOn();

                                                // "temporary" holds the distance text that
                                                // calculateDistance stored just before calling
                                                // route, for example "12.4 km".
                                                String distance_preferences = preferences.getString("temporary", "");
                                                Log.e("distance", distance_preferences);
                                                // Keeps only the number before the first space. A
                                                // comma is treated as a thousands mark: "1,234 km"
                                                // gives "1" + "234" = 1234, while "12.4 km" gives
                                                // 12.4, rounded to 12.
                                                String[] distance_info = distance_preferences.split(" ");
                                                long temporary_distance;
                                                if (distance_info[0].contains(",")) {
                                                    String[] info = distance_info[0].split(",");
                                                    temporary_distance = Math.round(Double.parseDouble(info[0] + info[1]));
                                                } else {
                                                    temporary_distance = Math.round(Double.parseDouble(distance_info[0]));
                                                }
                                                // Age is stored as a string and parsed, so it must
                                                // be numeric; height is an int preference that
                                                // defaults to 0 when absent.
                                                int age = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_age), ""));
                                                int height = preferences.getInt(mContext.getString(R.string.pref_absolute_height), 0);
                                                String pref_gender = preferences.getString(mContext.getString(R.string.pref_gender), "");

                                                // With the filter on, the viewer passes only if the
                                                // target's distance limit is at least the rounded
                                                // distance, age and height fall inside the min–max
                                                // ranges (ends included) and gender matches.
                                                // Example: limit 50, distance 12, ages 25–35, age
                                                // 30, heights 160–190, height 170, same gender opens
                                                // the profile; age 40 instead opens
                                                // ExceptionActivity with the raw distance text.
                                                if (filter_on) {
                                                    if (distance >= temporary_distance && minAge <= age && maxAge >= age && minHeight <= height && maxHeight >= height && gender.equals(pref_gender)) {
                                                        if (distance >= temporary_distance && minAge <= age && maxAge >= age && minHeight <= height && maxHeight >= height && gender.equals(pref_gender))
                                                            toVipProfileView(position, views_count);
                                                    } else
                                                        toExceptionActivity(position, distance_preferences);
                                                } else {
                                                    // With the filter off, the stored limits are ignored
                                                    // and the VIP profile opens.
                                                    toVipProfileView(position, views_count);
                                                }
                                            } else
                                                toVipProfileView(position, views_count);
                                        }

                                        // If this read is cancelled, no screen opens for the tap.
                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                } else {
                                    // A VIP viewer opening a non-VIP target skips the filter
                                    // entirely.
                                    toVipProfileView(position, views_count);
                                }
                            } else {
                                // A non-VIP viewer of a VIP target meets the same filter; of any
                                // other target, the simple profile through the else branch below.
                                if (user_vip) {
                                    // Same read and checks as the VIP branch above; only the
                                    // destination on a pass differs: the simple profile instead of
                                    // the VIP one.
                                    vip_pref_reference.child(user_id).child(mContext.getString(R.string.viewer_filter_node)).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                VipFilterPrefsHelper helper = dataSnapshot.getValue(VipFilterPrefsHelper.class);

                                                final int distance = helper.getDistance();
                                                final int minAge = helper.getMinAge();
                                                final int maxAge = helper.getMaxAge();
                                                final int minHeight = helper.getMinHeight();
                                                final int maxHeight = helper.getMaxHeight();
                                                final String gender = helper.getGender();
                                                final boolean filter_on = helper.isFilterOn();

                                                // Parsed exactly as in the VIP branch: first token
                                                // before a space, with a single comma joined away,
                                                // then rounded.
                                                String distance_preferences = preferences.getString("temporary", "");
                                                Log.e("distance", distance_preferences);
                                                String[] distance_info = distance_preferences.split(" ");
                                                long temporary_distance;
                                                if (distance_info[0].contains(",")) {
                                                    String[] info = distance_info[0].split(",");
                                                    temporary_distance = Math.round(Double.parseDouble(info[0] + info[1]));
                                                } else {
                                                    temporary_distance = Math.round(Double.parseDouble(distance_info[0]));
                                                }
                                                int age = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_age), ""));
                                                int height = preferences.getInt(mContext.getString(R.string.pref_absolute_height), 0);
                                                String pref_gender = preferences.getString(mContext.getString(R.string.pref_gender), "");

                                                if (filter_on) {
                                                    if (distance >= temporary_distance && minAge <= age && maxAge >= age && minHeight <= height && maxHeight >= height && gender.equals(pref_gender)) {
                                                        if (distance >= temporary_distance && minAge <= age && maxAge >= age && minHeight <= height && maxHeight >= height && gender.equals(pref_gender))
                                                            toSimpleProfileView(position, views_count);
                                                    } else
                                                        toExceptionActivity(position, distance_preferences);
                                                } else {
                                                    toSimpleProfileView(position, views_count);
                                                }
                                            } else
                                                toSimpleProfileView(position, views_count);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                } else {
                                    // Neither side is VIP, so the simple profile opens without any
                                    // filter read.
                                    toSimpleProfileView(position, views_count);
                                }
                            }
                        }
                }



                // A cancelled blocked-list read also leaves the tap with no result.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

        }
    }

    // Stores the distance text between this user and the given one under "temporary"
    public void calculateDistance(final String id, final ShoutFeedViewHolder holder, final int position) {
        // A new Volley queue is created on each call; the request below is its only entry.
        final RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(mContext.getString(R.string.db_user_profiles_node));
        // Reads the whole profiles node to find the target's coordinates; the listener is detached
        // after its first delivery below.
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Builds "lat,lng" from the target's profile. The id must exist under the profiles
                // node, since getValue(Registration.class) is dereferenced straight away.
                String destination = dataSnapshot.child(id).getValue(Registration.class).getLatitude() + "," + dataSnapshot.child(id).getValue(Registration.class).getLongitude();
                // The origin uses the viewer's latitude and longitude saved in the profile
                // preferences, joined the same "lat,lng" way.
                String source = preferences.getString(mContext.getString(R.string.pref_latitude), "") + "," + preferences.getString(mContext.getString(R.string.pref_longitude), "");
                String units = preferences.getString(mContext.getString(R.string.pref_units), "");
                // Query parameters are appended to the base returned by
                // DistanceMatrixConfig.requestUrl(), which must end where "units=" can follow
                // directly. The units preference decides whether the returned text is metric or
                // imperial.
                String url = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl() + "units=" + units + "&origins=" + source + "&destinations=" + destination + "&key=" + "YOUR_API_KEY";
                JsonObjectRequest request = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only the first origin–destination pair is read:
                            // rows[0].elements[0].distance.text, for example "12.4 km".
                            JSONArray rows = response.getJSONArray("rows");
                            JSONObject row = rows.getJSONObject(0);
                            JSONArray elements = row.getJSONArray("elements");
                            JSONObject element = elements.getJSONObject(0);
                            JSONObject distanceObject = element.getJSONObject("distance");
                            String distance = distanceObject.getString("text");

                            // apply() updates the in-memory preferences at once and writes to disk
                            // later, so route, called next, already sees the new "temporary"
                            // value.
                            editor = preferences.edit();
                            editor.putString("temporary", distance);
                            editor.apply();
                            // The tap only continues once the distance is stored; route's filter
                            // checks parse this value.
                            holder.route(position);
                        } catch (JSONException e) {
                            // A reply without the expected shape ends here, so route is not called
                            // and the tap produces no screen.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                requestQueue.add(request);
                // Detaching after the first delivery keeps later profile changes from sending new
                // distance requests and reopening screens.
                ref.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Full timestamp for view records. The English locale keeps digits and separators fixed
     * whatever the device language.
     */
    protected String getDateAndTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss", Locale.ENGLISH);
        Date now = new Date();
        return sdf.format(now);
    }

    /**
     * Date part only, passed to VisitorObject together with getTime.
     */
    public String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date now = new Date();

        return sdf.format(now);
    }

    /**
     * 24-hour time of day, the other half of the visitor notification's timestamp.
     */
    public String getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        Date now = new Date();

        return sdf.format(now);
    }

    /**
     * Records the view in both directions, bumps two counters, writes a visitor notification and
     * then opens VipProfileView. Whether the view is anonymous comes from the viewer's VIP
     * preferences.
     */
    public void toVipProfileView(int position, String views_count) {
        boolean anonymous = vipPrefs.getBoolean(mContext.getString(R.string.vip_anonymous), false);
        String my_id = preferences.getString(mContext.getString(R.string.pref_user_Id), "");
        String id = shoutHelperArrayList.get(position).getUid();
        // Both records carry the same time and anonymity; the last flag is false for the target's
        // who-viewed-me entry and true for the viewer's own myView entry.
        ViewingHelper helper = new ViewingHelper(getDateAndTime(), anonymous, id, my_id, false);
        ViewingHelper myViewHelper = new ViewingHelper(getDateAndTime(), anonymous, my_id, id, true);
        // Keyed by the other user's id, so a repeat view overwrites the earlier record and only
        // the latest time is kept.
        viewsRef.child(mContext.getString(R.string.db_views_node))
                .child(my_id).child(mContext.getString(R.string.db_myView_node)).child(shoutHelperArrayList.get(position).getUid()).setValue(myViewHelper);
        viewsRef.child(mContext.getString(R.string.db_views_node))
                .child(shoutHelperArrayList.get(position).getUid()).child(mContext.getString(R.string.db_who_viewed_me)).child(my_id).setValue(helper);

        // Increments a separate Integer counter under user_values, independent of the string
        // view_count written below.
        updateViewCount(id);

        // The token comes from reg_list at the same position; setValue on <view_notf_node>/<id>
        // replaces any earlier visitor record for that target.
        String notification_token = reg_list.get(position).getNotification_token();
        VisitorObject object = new VisitorObject(current_user.getUid(), getCurrentDate(), getTime(), notification_token, "no");
        visitorNotificationReference.child(id).setValue(object);

        Intent intent = new Intent(mContext, VipProfileView.class);
        intent.putExtra(mContext.getString(R.string.pref_user_Id), shoutHelperArrayList.get(position).getUid());
        Log.e("USER ID", shoutHelperArrayList.get(position).getUid());

        // views_count must be a numeric string. Example: "41" becomes 42, written as "42" to both
        // the profiles and search nodes; the base is the list's copy, not a fresh read.
        int views_cnt = Integer.parseInt(views_count) + 1;
        userRef.child(shoutHelperArrayList.get(position).getUid()).child("view_count").setValue(String.valueOf(views_cnt));
        searchRef.child(shoutHelperArrayList.get(position).getUid()).child("view_count").setValue(String.valueOf(views_cnt));
        mContext.startActivity(intent);
    }

    /**
     * Same recording steps as toVipProfileView, but it opens SelectedProfileView.
     */
    public void toSimpleProfileView(int position, String views_count) {
        vipPrefs.getBoolean(mContext.getString(R.string.vip_anonymous), false);
        // A non-VIP viewer is always recorded as not anonymous.
        boolean anonymous = false;
        String my_id = preferences.getString(mContext.getString(R.string.pref_user_Id), "");
        String id = shoutHelperArrayList.get(position).getUid();
        ViewingHelper helper = new ViewingHelper(getDateAndTime(), anonymous, id, my_id, false);
        ViewingHelper myViewHelper = new ViewingHelper(getDateAndTime(), anonymous, my_id, id, true);
        viewsRef.child(mContext.getString(R.string.db_views_node))
                .child(my_id).child(mContext.getString(R.string.db_myView_node)).child(shoutHelperArrayList.get(position).getUid()).setValue(myViewHelper);
        viewsRef.child(mContext.getString(R.string.db_views_node))
                .child(shoutHelperArrayList.get(position).getUid()).child(mContext.getString(R.string.db_who_viewed_me)).child(my_id).setValue(helper);

        updateViewCount(id);

        String notification_token = reg_list.get(position).getNotification_token();
        VisitorObject object = new VisitorObject(current_user.getUid(), getCurrentDate(), getTime(), notification_token, "no");
        visitorNotificationReference.child(id).setValue(object);

        Intent intent;

        intent = new Intent(mContext, SelectedProfileView.class);
        intent.putExtra(mContext.getString(R.string.pref_user_Id), shoutHelperArrayList.get(position).getUid());
        Log.e("USER ID", shoutHelperArrayList.get(position).getUid());

        // Same count rule as the VIP path: the list's string value plus one, written to the
        // profiles and search nodes.
        int views_cnt = Integer.parseInt(views_count) + 1;
        userRef.child(shoutHelperArrayList.get(position).getUid()).child("view_count").setValue(String.valueOf(views_cnt));
        searchRef.child(shoutHelperArrayList.get(position).getUid()).child("view_count").setValue(String.valueOf(views_cnt));
        mContext.startActivity(intent);
    }

    /**
     * Opens the screen shown when the target's viewer filter rejects the viewer, passing the
     * shouter's id and the raw distance text under "temporary".
     */
    private void toExceptionActivity(int position, String distance) {
        Intent intent = new Intent(mContext, ExceptionActivity.class);
        intent.putExtra(mContext.getString(R.string.pref_user_Id), shoutHelperArrayList.get(position).getUid());
        intent.putExtra("temporary", String.valueOf(distance));
        Log.e("USER ID", shoutHelperArrayList.get(position).getUid());

        mContext.startActivity(intent);

    }

    /**
     * Reads the counter once and writes it back. A missing node or missing view_count starts at 1;
     * otherwise, for example, 9 becomes 10.
     */
    private void updateViewCount(final String id) {
        user_values_ref.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() && dataSnapshot.child("view_count").exists()) {
                    // The stored value must be an integer, since the Integer result is unboxed
                    // into an int.
                    int view_count = dataSnapshot.child("view_count").getValue(Integer.class);
                    view_count = view_count + 1;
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
        });
    }

}
