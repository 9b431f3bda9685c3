/*
 * Shows the list of profile views as rows of photo, nickname and view date, and decides what a tap
 * on a row opens. The lists given to the constructor are parallel and indexed by row position. A
 * tap first sets up the preference and database fields, then checks the viewed user's VIP flag.
 * For a VIP, their saved viewer filter is read once and compared with the current user's distance,
 * age, height and gender. A match, or no saved filter, opens a profile screen, bumping view
 * counters and writing a view record for both users; a mismatch opens ExceptionActivity.
 */
package com.design.rdev.iamdating.AdapterClasses;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.ExceptionActivity;
import com.design.rdev.iamdating.R;
import com.design.rdev.iamdating.SelectedProfileView;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.ViewingHelper;
import com.design.rdev.iamdating.Utils.VipFilterPrefsHelper;
import com.design.rdev.iamdating.VipProfileView;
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

public class MyViewsRecyclerAdapter extends RecyclerView.Adapter<MyViewsRecyclerAdapter.RecyclerViewHolder> {
    private Context mContext;
    /**
     * Row source for getItemCount; photo_url, nickname, reg and distance are read at the same
     * index, so each must be at least as long as this list.
     */
    private ArrayList<ViewingHelper> viewingHelpers;
    private ArrayList<String> photo_url;
    private ArrayList<String> nickname;
    /**
     * Whether the current user is VIP; true sends opened profiles through toVipProfileView, false
     * through toSimpleProfileView.
     */
    private boolean vip;
    /**
     * Per-row distance compared against a VIP's filter distance and passed to ExceptionActivity as
     * a string extra.
     */
    private ArrayList<Integer> distance;
    private ArrayList<Registration> reg;
    //vars
    SharedPreferences.Editor editor;
    /**
     * Assigned in onClick, so these stay null until the first row tap.
     */
    SharedPreferences preferences, vipPrefs;
    //firebase
    FirebaseAuth mAuth;
    FirebaseDatabase mDatabase = FirebaseDatabase.getInstance();
    /**
     * Also assigned in onClick; toVipProfileView and toSimpleProfileView write through them and so
     * depend on a tap having run first.
     */
    DatabaseReference searchRef, userRef, viewsRef, vip_pref_reference;
    FirebaseUser current_user;

    /**
     * The lists are stored as given, not copied, so later changes the caller makes to them show up
     * in the adapter.
     */
    public MyViewsRecyclerAdapter(Context mContext, ArrayList<ViewingHelper> viewingHelper, ArrayList<String> photo_url, ArrayList<String> nickname, boolean vip, ArrayList<Registration> reg, ArrayList<Integer> distance) {
        this.mContext = mContext;
        viewingHelpers = viewingHelper;
        this.photo_url = photo_url;
        this.nickname = nickname;
        this.vip = vip;
        this.reg = reg;
        this.distance = distance;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.my_views_list_items, viewGroup, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder recyclerViewHolder, int i) {
        // Stores the bound position on the row view; onClick reads it back, and rebinding a
        // recycled view overwrites it with the new position.
        recyclerViewHolder.itemView.setTag(i);

        Glide.with(mContext).load(photo_url.get(i)).into(recyclerViewHolder.photo);
        recyclerViewHolder.tv_viewer_name.setText(nickname.get(i));
        recyclerViewHolder.tv_view_date.setText(viewingHelpers.get(i).getDate());
    }

    @Override
    public int getItemCount() {
        // Only viewingHelpers sets the count; a shorter parallel list makes get(i) throw
        // IndexOutOfBoundsException in bind or click.
        return viewingHelpers.size();
    }

    /**
     * Formats the current time as day/month/year, a dash, then 24-hour time; the English locale
     * keeps the digits ASCII whatever the device locale.
     */
    protected String getDateAndTime() {

        final SimpleDateFormat mFormatter;
        mFormatter = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss", Locale.ENGLISH);
        return mFormatter.format(new Date());
    }

    /**
     * Records a view where both stored records carry the current user's anonymity setting, then
     * opens VipProfileView.
     */
    public void toVipProfileView(int position) {
        //we add this user in viewed user's list
        int new_counter = Integer.parseInt(reg.get(position).getView_count()) + 1;
        String count = String.valueOf(new_counter);
        // The same new count goes to both the profile node and the search node so the two copies
        // agree.
        userRef.child(reg.get(position).getUser_Id()).child("view_count").setValue(count);
        searchRef.child(reg.get(position).getUser_Id()).child("view_count").setValue(count);
        // Defaults to false when the VIP anonymity preference was never saved.
        boolean anonymous = vipPrefs.getBoolean(mContext.getString(R.string.vip_anonymous), false);
        String my_user_id = preferences.getString(mContext.getString(R.string.pref_user_Id), "");
        String viewed_user = reg.get(position).getUser_Id();//viewed user id
        // Two mirrored records: the viewed user's has owner and other id swapped relative to mine,
        // and the final flag is false for theirs and true for mine; getDateAndTime runs once for
        // each.
        ViewingHelper views_node_for_viewed_user = new ViewingHelper(getDateAndTime(), anonymous, viewed_user, my_user_id, false);
        ViewingHelper views_node_for_my_user = new ViewingHelper(getDateAndTime(), anonymous, my_user_id, viewed_user, true);

        // Written under views/my id/my-views/viewed id; setValue replaces any earlier record
        // there, so repeat views keep one entry per pair holding the latest time.
        viewsRef.child(this.mContext.getString(R.string.db_views_node)).child(my_user_id).child(this.mContext.getString(R.string.db_myView_node)).child(reg.get(position).getUser_Id()).setValue(views_node_for_my_user);
        // Mirror record under views/viewed id/who-viewed-me/my id.
        viewsRef.child(mContext.getString(R.string.db_views_node)).child(reg.get(position).getUser_Id()).child(mContext.getString(R.string.db_who_viewed_me)).child(my_user_id).setValue(views_node_for_viewed_user);

        // The database writes are not awaited; the activity starts straight after they are issued.
        Intent intent = new Intent(mContext, VipProfileView.class);
        intent.putExtra(mContext.getString(R.string.pref_user_Id), reg.get(position).getUser_Id());
        mContext.startActivity(intent);
    }

    /**
     * Same counter and record steps as toVipProfileView, but both records get a false anonymity
     * flag and SelectedProfileView is opened.
     */
    public void toSimpleProfileView(int position) {

        //we add this user in viewed user's list
        int new_counter = Integer.parseInt(reg.get(position).getView_count()) + 1;
        String count = String.valueOf(new_counter);
        userRef.child(reg.get(position).getUser_Id()).child("view_count").setValue(count);
        searchRef.child(reg.get(position).getUser_Id()).child("view_count").setValue(count);
        //anonymity is read but not applied for this view
        boolean anonymous = vipPrefs.getBoolean(mContext.getString(R.string.vip_anonymous), false);
        String my_user_id = preferences.getString(mContext.getString(R.string.pref_user_Id), "");
        String viewed_user = reg.get(position).getUser_Id();//viewed user id
        ViewingHelper views_node_for_viewed_user = new ViewingHelper(getDateAndTime(), false, viewed_user, my_user_id, false);
        ViewingHelper views_node_for_my_user = new ViewingHelper(getDateAndTime(), false, my_user_id, viewed_user, true);

        viewsRef.child(this.mContext.getString(R.string.db_views_node)).child(my_user_id).child(this.mContext.getString(R.string.db_myView_node)).child(reg.get(position).getUser_Id()).setValue(views_node_for_my_user);
        viewsRef.child(mContext.getString(R.string.db_views_node)).child(reg.get(position).getUser_Id()).child(mContext.getString(R.string.db_who_viewed_me)).child(my_user_id).setValue(views_node_for_viewed_user);

        Intent intent = new Intent(mContext, SelectedProfileView.class);
        intent.putExtra(mContext.getString(R.string.pref_user_Id), reg.get(position).getUser_Id());
        mContext.startActivity(intent);
    }

    /**
     * Reached when the viewed VIP's filter rejects the current user; the user id goes under the
     * same extra key the profile screens use.
     */
    private void toExceptionActivity(int position) {
        Intent intent = new Intent(mContext, ExceptionActivity.class);
        intent.putExtra(mContext.getString(R.string.pref_user_Id), reg.get(position).getUser_Id());
        intent.putExtra("temporary", String.valueOf(distance.get(position)));
        Log.e("USER ID", reg.get(position).getUser_Id());
        mContext.startActivity(intent);
    }

    /**
     * Holds one row's views and handles taps on the whole row.
     */
    public class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleImageView photo;
        TextView tv_viewer_name, tv_view_date;

        public RecyclerViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.photo);
            tv_viewer_name = view.findViewById(R.id.tv_viewed_name);
            tv_view_date = view.findViewById(R.id.tv_view_date);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Position comes from the tag set in onBindViewHolder, not from the holder's adapter
            // position.
            final int position = (int) view.getTag();
            // These fields are refreshed on every tap before any navigation method uses them.
            mAuth = FirebaseAuth.getInstance();
            preferences = mContext.getSharedPreferences(mContext.getString(R.string.profile_data), Context.MODE_PRIVATE);
            vipPrefs = mContext.getSharedPreferences(mContext.getString(R.string.vip_prefs), Context.MODE_PRIVATE);
            userRef = mDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
            searchRef = mDatabase.getReference().child(mContext.getString(R.string.db_search_node));
            viewsRef = mDatabase.getReference();
            vip_pref_reference = mDatabase.getReference().child(mContext.getString(R.string.vip_pref_reference));

            final String other_user_id = reg.get(position).getUser_Id();

            //current user is vip
            if (vip == true) {
                //other user is vip
                if (reg.get(position).isVip()) {
                    // One-time read of the other user's viewer filter; the callback runs later,
                    // which is why position is captured as a final local.
                    vip_pref_reference.child(other_user_id).child(mContext.getString(R.string.viewer_filter_node)).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // With no saved filter the profile opens, as from search.
                            if (!dataSnapshot.exists()) {
                                toVipProfileView(position);
                                return;
                            }
                            // From here on the local distance is the filter's limit, while
                            // MyViewsRecyclerAdapter.this.distance is the row's actual distance.
                            VipFilterPrefsHelper vipFilterPrefsHelper = dataSnapshot.getValue(VipFilterPrefsHelper.class);
                            int distance = vipFilterPrefsHelper.getDistance();
                            int minAge = vipFilterPrefsHelper.getMinAge();
                            int maxAge = vipFilterPrefsHelper.getMaxAge();
                            int minHeight = vipFilterPrefsHelper.getMinHeight();
                            int maxHeight = vipFilterPrefsHelper.getMaxHeight();
                            String pref_gender = vipFilterPrefsHelper.getGender();
                            Log.e("distance", String.valueOf(MyViewsRecyclerAdapter.this.distance.get(position)));
                            // Age is saved as a string; a missing value falls back to "" and
                            // parseInt throws NumberFormatException.
                            int user_age = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_age), ""));
                            int pref_min_age = minAge;
                            int pref_max_age = maxAge;
                            // Height defaults to 0 when unsaved, which fails any filter whose
                            // minimum height is above 0.
                            int user_height = preferences.getInt(mContext.getString(R.string.pref_absolute_height), 0);
                            int pref_min_height = minHeight;
                            int pref_max_height = maxHeight;
                            String user_gender = preferences.getString(mContext.getString(R.string.pref_gender), "");
                            // Any failed bound rejects: a filter distance of 20 against a row
                            // distance of 25 rejects, and age 36 against a 25–35 range rejects;
                            // gender must match exactly, case included.
                            if (distance < MyViewsRecyclerAdapter.this.distance.get(position) ||
                                    pref_min_age > user_age ||
                                    pref_max_age < user_age ||
                                    pref_min_height > user_height ||
                                    pref_max_height < user_height ||
                                    !pref_gender.equals(user_gender)) {
                                toExceptionActivity(position);
                                return;
                            }

                            // The same six bounds written inclusively: distance 20 against limit
                            // 20, or age 35 against max 35, still opens the profile.
                            if (MyViewsRecyclerAdapter.this.distance.get(position) <= distance &&
                                    user_age >= pref_min_age &&
                                    user_age <= pref_max_age &&
                                    user_height >= pref_min_height &&
                                    user_height <= pref_max_height &&
                                    pref_gender.equals(user_gender)) {
                                toVipProfileView(position);
                            }


                        }

                        // On a cancelled read nothing navigates, so the tap has no visible effect.
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                    //other user is not vip
                } else {
                    // A VIP viewing a non-VIP opens the profile with no filter check.
                    toVipProfileView(position);
                }
                //current user is non vip
            } else {
                //if other user is vip check if current user match his filter
                if (reg.get(position).isVip()) {
                    // Same filter check as the VIP branch, but a match or a missing filter leads
                    // to toSimpleProfileView.
                    vip_pref_reference.child(other_user_id).child(mContext.getString(R.string.viewer_filter_node)).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // With no saved filter the profile opens, as from search.
                            if (!dataSnapshot.exists()) {
                                toSimpleProfileView(position);
                                return;
                            }
                            VipFilterPrefsHelper vipFilterPrefsHelper = dataSnapshot.getValue(VipFilterPrefsHelper.class);
                            int distance = vipFilterPrefsHelper.getDistance();
                            int minAge = vipFilterPrefsHelper.getMinAge();
                            int maxAge = vipFilterPrefsHelper.getMaxAge();
                            int minHeight = vipFilterPrefsHelper.getMinHeight();
                            int maxHeight = vipFilterPrefsHelper.getMaxHeight();
                            String pref_gender = vipFilterPrefsHelper.getGender();
                            Log.e("distance", String.valueOf(MyViewsRecyclerAdapter.this.distance.get(position)));
                            int user_age = Integer.parseInt(preferences.getString(mContext.getString(R.string.pref_age), ""));
                            int pref_min_age = minAge;
                            int pref_max_age = maxAge;
                            int user_height = preferences.getInt(mContext.getString(R.string.pref_absolute_height), 0);
                            int pref_min_height = minHeight;
                            int pref_max_height = maxHeight;
                            String user_gender = preferences.getString(mContext.getString(R.string.pref_gender), "");
                            if (distance < MyViewsRecyclerAdapter.this.distance.get(position) ||
                                    pref_min_age > user_age ||
                                    pref_max_age < user_age ||
                                    pref_min_height > user_height ||
                                    pref_max_height < user_height ||
                                    !pref_gender.equals(user_gender)) {
                                toExceptionActivity(position);
                                return;
                            }

                            if (MyViewsRecyclerAdapter.this.distance.get(position) <= distance &&
                                    user_age >= pref_min_age &&
                                    user_age <= pref_max_age &&
                                    user_height >= pref_min_height &&
                                    user_height <= pref_max_height &&
                                    pref_gender.equals(user_gender)) {
                                toSimpleProfileView(position);
                            }


                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                    //other user is also non vip
                } else {
                    // Neither user is VIP, so the profile opens with no filter check.
                    toSimpleProfileView(position);
                }
            }
        }
    }
}
