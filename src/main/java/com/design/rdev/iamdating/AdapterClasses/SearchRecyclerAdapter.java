/*
 * Binds a list of Registration records into search-result rows and decides which screen opens when
 * a row is tapped. Binding fills each row's photo, nickname, age, likes and the shared distance
 * text, and tags the row view with its position, which the click handler reads back. On a tap, the
 * handler reloads the adapter's shared preference and Firebase Realtime Database fields and checks
 * the viewer's blocked list. For VIP profiles it then reads the profile's viewer filter and
 * compares it with the viewer's stored age, height, gender and the adapter's distance. A pass
 * leads to toVipProfileView or toSimpleProfileView, which write view counts, view records and a
 * visitor notification before starting an activity. A failed filter leads to the exception screen.
 */
package com.design.rdev.iamdating.AdapterClasses;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter for the search results list. Clicking a result opens the selected profile,
 * unless it is blocked or the viewee's VIP viewer filter excludes the viewer.
 */
public class SearchRecyclerAdapter extends RecyclerView.Adapter<SearchRecyclerAdapter.SearchViewHolder> {


    /**
     * Rows map to this list by index: getItemCount returns its size, and bind and click look
     * records up by position.
     */
    private ArrayList<Registration> searchHelper;
    private Context context;

    String heOrShe;
    private boolean vip;

    /**
     * Compared against the viewee's filter distance; the filter passes only when that value is at
     * least this one. It is also passed to the exception screen as text.
     */
    private long distance;
    private String distance_response;

    /**
     * These fields are shared by binding, clicking and the profile methods. They are assigned in
     * onBindViewHolder and again in onClick, and current_user is assigned only in onClick, before
     * either profile method can run.
     */
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    /**
     * The default database instance, taken once per adapter and used to build every reference
     * below.
     */
    FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
    DatabaseReference userRef;
    DatabaseReference searchRef;
    DatabaseReference viewsRef;
    DatabaseReference blockedRef;
    /**
     * Per-user node whose viewer-filter child holds the ranges a VIP sets for who may view them.
     */
    DatabaseReference vip_pref_reference;
    DatabaseReference visitorNotificationReference;
    DatabaseReference user_values_ref;
    /**
     * Holds the viewer's own id, age, absolute height and gender, read during filter checks and
     * view recording.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Holds the viewer's anonymity flag, which toVipProfileView copies into both view records.
     */
    SharedPreferences vipPrefs;


    /**
     * vip holds the viewer's subscription status, distance is checked against the viewee's
     * VIP filter and distance_response is the text shown as distance.
     */
    public SearchRecyclerAdapter(Context context, ArrayList<Registration> searchHelper, boolean vip, long distance, String distance_response) {
        this.context = context;
        this.searchHelper = searchHelper;
        this.vip = vip;
        this.distance = distance;
        this.distance_response = distance_response;
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself, while the parent still
        // supplies layout parameters.
        View view = LayoutInflater.from(context).inflate(R.layout.search_list_layout, parent, false);
        return  new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchViewHolder holder, final int position) {

        // onClick casts this tag back to int, so it must stay an Integer; rebinding a view
        // overwrites it with the new position.
        holder.itemView.setTag(position);
        Glide.with(context).load(searchHelper.get(position).getPhoto_url()).into(holder.profile_img);

        if(searchHelper.get(position).isVip()){
            holder.img_vip.setVisibility(View.VISIBLE);
        }

        holder.tv_var_nickname.setText(searchHelper.get(position).getNickname());
        holder.tv_var_age.setText(searchHelper.get(position).getAge());
        // Every row shows the same distance text given to the constructor, not a value per
        // profile.
        holder.tv_var_distance.setText(distance_response);

        holder.tv_var_lookingFor.setText(searchHelper.get(position).getLooking_for());
        // Likes are converted to text so that setText receives a string.
        holder.tv_var_likes.setText(String.valueOf(searchHelper.get(position).getLikes()));

        // References are rebuilt on every bind. visitorNotificationReference is set only here, and
        // the profile methods use it, so they rely on the row having been bound first, which
        // happens before it can be tapped.
        mAuth = FirebaseAuth.getInstance();
        preferences = context.getSharedPreferences(context.getString(R.string.profile_data), Context.MODE_PRIVATE);
        vipPrefs = context.getSharedPreferences(context.getString(R.string.vip_prefs), Context.MODE_PRIVATE);
        userRef = mDatabase.getReference().child(context.getString(R.string.db_user_profiles_node));
        searchRef = mDatabase.getReference().child(context.getString(R.string.db_search_node));
        viewsRef = mDatabase.getReference();
        vip_pref_reference = mDatabase.getReference().child(context.getString(R.string.vip_pref_reference));
        visitorNotificationReference = mDatabase.getReference().child(context.getString(R.string.view_notf_node));
        user_values_ref = mDatabase.getReference().child("user_values");

        // The profile's status flag picks the online or offline background. Both branches set a
        // background, so a rebound view never keeps the old one.
        if(searchHelper.get(position).isStatus()){
             holder.itemView.setBackgroundResource(R.drawable.online_bg);
        }else{
            holder.itemView.setBackgroundResource(R.drawable.offline_bg);
        }

    }

    @Override
    public int getItemCount() {
        return searchHelper.size();
    }

    /**
     * Day/month/year and 24-hour time, joined by a hyphen. Locale.ENGLISH keeps the digits the
     * same on any device locale, and a new formatter is made on each call, so no SimpleDateFormat
     * instance is shared.
     */
    protected String getDateAndTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss", Locale.ENGLISH);
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Date-only and time-only variants, used together in the visitor notification.
     */
    public String getCurrentDate(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date date = new Date();
        return dateFormat.format(date);
    }

    public String getTime(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Records the view (anonymous if the viewer chose so) and opens the VIP profile screen.
     */
    public void toVipProfileView(final int position){

        // The count is stored as text. For example, "7" is parsed to 7, incremented to 8, and
        // written back as "8". A non-numeric value makes parseInt throw before anything is
        // written.
        String string_value = searchHelper.get(position).getView_count();
        int views = Integer.parseInt(string_value);
        views++;
        String view_count = String.valueOf(views);

        // The same value goes to both the profile and the search node, computed from the count
        // held in the list rather than read from the server.
        userRef.child(searchHelper.get(position).getUser_Id()).child("view_count").setValue(view_count);
        searchRef.child(searchHelper.get(position).getUser_Id()).child("view_count").setValue(view_count);

        // Defaults to false when the viewer never set the flag; the same value goes into both
        // records.
        boolean anon = vipPrefs.getBoolean(context.getString(R.string.vip_anonymous), false);
        String my_id = preferences.getString(context.getString(R.string.pref_user_Id), "");
        String your_id = searchHelper.get(position).getUser_Id();
        // The two records mirror each other. my_view goes under the viewee's who-viewed-me node,
        // keyed by the viewer's id. your_view, flagged true, goes under the viewer's own my-view
        // node, keyed by the viewee's id. Because each is keyed by the other user's id, repeat
        // views overwrite one entry rather than adding new ones.
        ViewingHelper my_view = new ViewingHelper(getDateAndTime(), anon, your_id, my_id, false);
        ViewingHelper your_view = new ViewingHelper(getDateAndTime(), anon, my_id, your_id, true);

        viewsRef.child(context.getString(R.string.db_views_node))
                .child(my_id)
                .child(context.getString(R.string.db_myView_node))
                .child(searchHelper.get(position).getUser_Id())
                .setValue(your_view);

        viewsRef.child(context.getString(R.string.db_views_node))
                .child(searchHelper.get(position).getUser_Id())
                .child(context.getString(R.string.db_who_viewed_me))
                .child(my_id)
                .setValue(my_view);

        // This is a separate counter in user_values, updated by a read followed by a write.
        updateViewCount(your_id);

        String token = searchHelper.get(position).getNotification_token();
        // Keyed by the viewee's id, so each write replaces the previous visitor notification and
        // only the latest visit is kept.
        VisitorObject new_object = new VisitorObject(current_user.getUid(), getCurrentDate(), getTime(), token, "no");
        visitorNotificationReference.child(your_id).setValue(new_object);

        // The viewee's id travels under the same key used for the stored user id.
        Intent intent = new Intent(context, VipProfileView.class);
        intent.putExtra(context.getString(R.string.pref_user_Id), searchHelper.get(position).getUser_Id());
        Log.e("USER ID", searchHelper.get(position).getUser_Id());
        context.startActivity(intent);

    }

    /**
     * Follows the same steps as toVipProfileView, but both view records are written with anonymity
     * false, and it opens SelectedProfileView.
     */
    public void toSimpleProfileView(final int position){

        String string_value = searchHelper.get(position).getView_count();
        int views = Integer.parseInt(string_value);
        views++;
        String view_count = String.valueOf(views);

        userRef.child(searchHelper.get(position).getUser_Id()).child("view_count").setValue(view_count);
        searchRef.child(searchHelper.get(position).getUser_Id()).child("view_count").setValue(view_count);

        vipPrefs.getBoolean(context.getString(R.string.vip_anonymous), false);
        String my_id = preferences.getString(context.getString(R.string.pref_user_Id), "");
        String your_id = searchHelper.get(position).getUser_Id();
        ViewingHelper my_view = new ViewingHelper(getDateAndTime(), false, your_id, my_id, false);
        ViewingHelper your_view = new ViewingHelper(getDateAndTime(), false, my_id, your_id, true);

        viewsRef.child(context.getString(R.string.db_views_node))
                .child(my_id)
                .child(context.getString(R.string.db_myView_node))
                .child(searchHelper.get(position).getUser_Id())
                .setValue(your_view);

        viewsRef.child(context.getString(R.string.db_views_node))
                .child(searchHelper.get(position).getUser_Id())
                .child(context.getString(R.string.db_who_viewed_me))
                .child(my_id)
                .setValue(my_view);

        updateViewCount(your_id);

        String token = searchHelper.get(position).getNotification_token();
        VisitorObject new_object = new VisitorObject(current_user.getUid(), getCurrentDate(), getTime(), token, "no");
        visitorNotificationReference.child(your_id).setValue(new_object);


        Intent intent = new Intent(context, SelectedProfileView.class);
        intent.putExtra(context.getString(R.string.pref_user_Id), searchHelper.get(position).getUser_Id());
        Log.e("USER ID", searchHelper.get(position).getUser_Id());
        context.startActivity(intent);

    }

    /**
     * Writes nothing to the database. It passes the viewee's id and the adapter's distance, as
     * text under "temporary", to the exception screen.
     */
    private void toExceptionActivity(final int position){
        Intent intent = new Intent(context, ExceptionActivity.class);
        intent.putExtra(context.getString(R.string.pref_user_Id), searchHelper.get(position).getUser_Id());
        intent.putExtra("temporary", String.valueOf(distance));
        Log.e("USER ID", searchHelper.get(position).getUser_Id());
        context.startActivity(intent);
    }

    /**
     * Reads user_values/id once. When view_count exists, it writes the value plus one; otherwise
     * it starts the count at 1. A cancelled read leaves the count unchanged.
     */
    private void updateViewCount(final String id){

        user_values_ref.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                if(dataSnapshot.child("view_count").exists()){
                    // The exists check runs first, so this Integer is never null when it is
                    // unboxed.
                    int view_count = dataSnapshot.child("view_count").getValue(Integer.class);
                    view_count++;
                    user_values_ref.child(id).child("view_count").setValue(view_count);
                    user_values_ref.removeEventListener(this);

                }else{
                    user_values_ref.child(id).child("view_count").setValue(1);
                    user_values_ref.removeEventListener(this);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Caches the row's views and registers itself as the click listener for the whole row.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView profile_img, img_vip;
        TextView tv_var_nickname, tv_var_age, tv_var_distance, tv_var_lookingFor, tv_var_likes;

        private SearchViewHolder(View itemView){
            super(itemView);
            profile_img = itemView.findViewById(R.id.profile_img);
            img_vip = itemView.findViewById(R.id.img_vip);
            tv_var_nickname = itemView.findViewById(R.id.tv_variable_nickname);
            tv_var_age = itemView.findViewById(R.id.tv_variable_age);
            tv_var_distance = itemView.findViewById(R.id.tv_variable_distance);
            tv_var_lookingFor = itemView.findViewById(R.id.tv_variable_lookingFor);
            tv_var_likes = itemView.findViewById(R.id.tv_variable_likes);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            // Position comes from the tag set during binding, so it matches the record last bound
            // into this view.
            final int position = (int) view.getTag();

            // blockedRef and current_user are assigned only here, so every click path has them
            // before it uses them.
            mAuth = FirebaseAuth.getInstance();
            preferences = context.getSharedPreferences(context.getString(R.string.profile_data), Context.MODE_PRIVATE);
            vipPrefs = context.getSharedPreferences(context.getString(R.string.vip_prefs), Context.MODE_PRIVATE);
            userRef = mDatabase.getReference().child(context.getString(R.string.db_user_profiles_node));
            searchRef = mDatabase.getReference().child(context.getString(R.string.db_search_node));
            viewsRef = mDatabase.getReference();
            vip_pref_reference = mDatabase.getReference().child(context.getString(R.string.vip_pref_reference));
            blockedRef = mDatabase.getReference().child(context.getString(R.string.blocked));
            user_values_ref = mDatabase.getReference().child("user_values");
            current_user = mAuth.getCurrentUser();

            final String user_id = searchHelper.get(position).getUser_Id();
            // An empty string is used when no id is stored, so the lookups below use an empty key.
            final String my_id = preferences.getString(context.getString(R.string.pref_user_Id), "");

            // One read of the whole blocked node, checked for the viewed user under the viewer's
            // own blocked_list.
            blockedRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    if(dataSnapshot.child(my_id).child("blocked_list").child(user_id).exists()){
                        // A child listener delivers onChildAdded once for each existing entry. The
                        // entry whose id equals the viewed user's id opens the Blocked screen with
                        // blocked_by and that id. No profile screen is opened from this branch.
                        blockedRef.child(my_id).child("blocked_list").addChildEventListener(new ChildEventListener() {
                            @Override
                            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                BlockedHelper blockedHelper = dataSnapshot.getValue(BlockedHelper.class);
                                if(blockedHelper.getId().equals(user_id)){
                                    String blocked_by = blockedHelper.getBlocked_by();
                                    Intent intent = new Intent(context, Blocked.class);
                                    intent.putExtra("blocked_by", blocked_by);
                                    intent.putExtra(context.getString(R.string.pref_user_Id), searchHelper.get(position).getUser_Id());
                                    context.startActivity(intent);
                                }
                            }

                            @Override
                            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                blockedRef.removeEventListener(this);
                            }

                            @Override
                            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                                blockedRef.removeEventListener(this);

                            }

                            @Override
                            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                                blockedRef.removeEventListener(this);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                blockedRef.removeEventListener(this);

                            }
                        });

                    }else{

                        // The viewer's own status, fixed at construction, picks which profile
                        // screen opens. The viewee's VIP flag decides whether their viewer filter
                        // is consulted at all.
                        if(vip){



                            if(searchHelper.get(position).isVip()){

                                // One read of the viewee's viewer-filter node; when no filter is
                                // stored, the profile opens directly.
                                vip_pref_reference.child(user_id).child(context.getString(R.string.viewer_filter_node)).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if(dataSnapshot.exists()){

                                            VipFilterPrefsHelper object = dataSnapshot.getValue(VipFilterPrefsHelper.class);
                                            // This local distance is the filter's limit and
                                            // shadows the field, so the viewer's distance is read
                                            // as SearchRecyclerAdapter.this.distance.
                                            int distance = object.getDistance();
                                            int min_age = object.getMinAge();
                                            int max_age = object.getMaxAge();
                                            int min_height = object.getMinHeight();
                                            int max_height = object.getMaxHeight();
                                            String gender = object.getGender();

                                            boolean isFilterOn = object.isFilterOn();
                                            Log.e("distance", String.valueOf(SearchRecyclerAdapter.this.distance));

                                            // Age is stored as text and parsed here, so a missing
                                            // age (default "") makes parseInt throw. Height
                                            // defaults to 0 and gender to "".
                                            int my_age = Integer.parseInt(preferences.getString(context.getString(R.string.pref_age), ""));
                                            int absolute_height = preferences.getInt(context.getString(R.string.pref_absolute_height), 0);
                                            String my_gender = preferences.getString(context.getString(R.string.pref_gender),"");

                                            // With the filter off, the profile opens. With it on,
                                            // all checks must hold: limit at least the viewer's
                                            // distance, age and height inside their ranges, and
                                            // equal gender. For example, a limit of 50 with ages
                                            // 25–35 and heights 160–190 accepts a viewer at
                                            // distance 30, age 28, height 170 with the same
                                            // gender. An age of 40 fails and goes to the exception
                                            // screen.
                                            if(isFilterOn){
                                                if(distance >= SearchRecyclerAdapter.this.distance && min_age <= my_age
                                                        && max_age >= my_age && min_height <= absolute_height
                                                        && max_height >= absolute_height && gender.equals(my_gender)){

                                                    if(distance >= SearchRecyclerAdapter.this.distance && min_age <= my_age
                                                            && max_age >= my_age && min_height <= absolute_height
                                                            && max_height >= absolute_height && gender.equals(my_gender)){
                                                        toVipProfileView(position);
                                                    }

                                                }else{
                                                    toExceptionActivity(position);
                                                }
                                            }else{
                                                toVipProfileView(position);
                                            }


                                        }else{
                                            toVipProfileView(position);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {}
                                });
                            }else{
                                toVipProfileView(position);
                            }

                        }else{
                            // A non-VIP viewer goes through the same filter checks as in the
                            // branch above, but every pass opens SelectedProfileView.
                            if(searchHelper.get(position).isVip()){

                                vip_pref_reference.child(user_id).child(context.getString(R.string.viewer_filter_node)).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if(dataSnapshot.exists()){

                                            VipFilterPrefsHelper object = dataSnapshot.getValue(VipFilterPrefsHelper.class);
                                            int distance = object.getDistance();
                                            int min_age = object.getMinAge();
                                            int max_age = object.getMaxAge();
                                            int min_height = object.getMinHeight();
                                            int max_height = object.getMaxHeight();
                                            String gender = object.getGender();

                                            boolean isFilterOn = object.isFilterOn();
                                            Log.e("distance", String.valueOf(SearchRecyclerAdapter.this.distance));

                                            int my_age = Integer.parseInt(preferences.getString(context.getString(R.string.pref_age), ""));
                                            int absolute_height = preferences.getInt(context.getString(R.string.pref_absolute_height), 0);
                                            String my_gender = preferences.getString(context.getString(R.string.pref_gender),"");

                                            // A failed check still leads to the exception screen,
                                            // whatever the viewer's own status.
                                            if(isFilterOn){
                                                if(distance >= SearchRecyclerAdapter.this.distance && min_age <= my_age
                                                        && max_age >= my_age && min_height <= absolute_height
                                                        && max_height >= absolute_height && gender.equals(my_gender)){

                                                    if(distance >= SearchRecyclerAdapter.this.distance && min_age <= my_age
                                                            && max_age >= my_age && min_height <= absolute_height
                                                            && max_height >= absolute_height && gender.equals(my_gender)){
                                                        toSimpleProfileView(position);
                                                    }

                                                }else{
                                                    toExceptionActivity(position);
                                                }
                                            }else{
                                                toSimpleProfileView(position);
                                            }


                                        }else{
                                            toSimpleProfileView(position);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {}
                                });
                            }else{
                                toSimpleProfileView(position);
                            }

                        }
                        
                    }

                }

                // A cancelled blocked-list read opens no screen, so the tap has no effect.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });



        }
    }

    /**
     * Each position gets its own view type, so a holder is only reused for the same position.
     * State set only conditionally in onBindViewHolder, such as the VIP badge, is therefore not
     * carried over from a row at another position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Ids equal positions, so each is unique within the list but moves with the row whenever the
     * list order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
