/*
 * Runs an admin control panel: one activity whose ConstraintLayout panels are swapped in and out
 * of view, with each panel hiding the main menu while it is shown. Firebase Realtime Database
 * child listeners fill shared ArrayLists, and the inner RecyclerView adapters keep references to
 * those lists and render them. The panels list users waiting for verification, list every search
 * entry with per-row admin actions, and list device-token entries with or without a search
 * profile. Admin actions write verification flags, notification payloads, reminder messages, empty
 * fields added to every profile, and copies of search entries under a named node. onCreate must
 * run InitializeViews and FirebaseInitialize before any click handler touches the view or
 * reference fields.
 */
package com.design.rdev.iamdating;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.design.rdev.iamdating.AdapterClasses.OptionsList;
import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The public methods that take a single View have the signature Android uses for click handlers.
 * Each panel method sets the target panel to VISIBLE and cl_main_menu to GONE, or the reverse when
 * going back.
 */
public class AdminCP extends AppCompatActivity {

    /**
     * Keys of the children under Administrator/new_user_profile, in the order they arrived.
     * UsersToVerifyList is handed this same list object, so clearing it here also empties what
     * that adapter sees.
     */
    ArrayList<String> registrations = new ArrayList<>();
    /**
     * Pending field entries built by AddOne in the form "name:@". updateDb reads only the part
     * before the first ':'.
     */
    ArrayList<String> listArray_items = new ArrayList<>();
    /**
     * Search entries mapped to Registration, shared by reference with every ShowAllSearchUsers
     * instance built from it.
     */
    ArrayList<Registration> registrations_helper_object = new ArrayList<>();
    /**
     * tokens and Uids are parallel lists: index i in both comes from the same device-token child,
     * because loadNoUsers always adds to both together, null values included.
     */
    ArrayList<String> tokens = new ArrayList<>();
    ArrayList<String> Uids = new ArrayList<>();

    /**
     * The adapter most recently built by loadNoUsers; a new one replaces it for each added child.
     */
    UserWithoutProfile userWithoutProfile;
    /**
     * The listeners of the verifications, users and no-profile panels, kept so that opening or
     * reloading a panel again replaces them instead of adding another.
     */
    ChildEventListener unverified_listener, search_users_listener, no_profile_listener;
    /**
     * Rebuilt for every search child that arrives; each instance wraps
     * registrations_helper_object.
     */
    ShowAllSearchUsers adapter_showAllSearchUsers;
    /**
     * All are assigned in FirebaseInitialize, so they are null until onCreate has run.
     */
    DatabaseReference verificationsReference, userReference, searchReference, testNode, deviceTokenReference;
    FirebaseDatabase firebaseDatabase;
    /**
     * Set in AddOne and passed to NodeUpdateList.
     */
    int layout_resource;
    /**
     * Rebuilt in LookUpUnverified for each key added; each instance wraps the same registrations
     * list.
     */
    UsersToVerifyList adapter;
    /**
     * Panels of admin_cp_layout, looked up once in InitializeViews.
     */
    ConstraintLayout cl_verifications, cl_messaging, cl_reports, cl_help_view, cl_main_menu, cl_append_db, cl_user_list_view, cl_test_creation, cl_no_profileUsers;
    ExpandableListView expandable_list;
    private static final String TAG = AdminCP.class.getSimpleName();
    RecyclerView rv_users, rv_search_users, rv_no_profile_users;
    Spinner spinner;
    NodeUpdateList nodeUpdateListAdapter;
    ExListAdapter expandableListAdapter;
    /**
     * Assigned in onCreate after the content view is set.
     */
    Resources resources;
    ListView node_list;
    ImageButton btn_plus_one;
    Button btn_update;

    /**
     * Order matters here: the layout is set, then views are found, then layout managers are
     * attached, then references are built. The Search settings list is filled last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewById in InitializeViews returns null for every view unless the content view is
        // set first.
        setContentView(R.layout.admin_cp_layout);

        // Must run before the setLayoutManager calls below, which dereference the RecyclerView
        // fields it assigns.
        InitializeViews();

        //get resources of this activity
        resources = getResources();

        //layout managers for all recycler views
        RecyclerView.LayoutManager usersLayoutManager = new LinearLayoutManager(this);
        // Each RecyclerView gets its own LinearLayoutManager. One manager instance cannot be
        // attached to two RecyclerViews; RecyclerView throws if it is already attached.
        RecyclerView.LayoutManager searchUsersLayoutManager = new LinearLayoutManager(this);
        RecyclerView.LayoutManager noProfileUsersLayoutManager = new LinearLayoutManager(this);

        //set layout manager to the above
        rv_users.setLayoutManager(usersLayoutManager);
        rv_search_users.setLayoutManager(searchUsersLayoutManager);
        rv_no_profile_users.setLayoutManager(noProfileUsersLayoutManager);

        //init firebase references
        FirebaseInitialize();

        /* init expandable list view (where we use adapters to display data)*/
        expandable_list = (ExpandableListView) findViewById(R.id.expandable_list);


        //parent list item name
        String menuItemTitle = "Search settings";

        //Child list item labels, their values and images
        String distanceChildLabel = "Distance: ";
        // The age and metric_height arrays are each loaded twice below, so the min and max
        // children offer the same choices.
        String distances[] = getResources().getStringArray(R.array.distances);
        // Every child uses the same icon.
        Drawable distanceImage = getResources().getDrawable(R.drawable.ic_complete_icon);

        String userGenderLabel = "Gender: ";
        String genderNames[] = getResources().getStringArray(R.array.genderNames);
        Drawable userGenderImage = getResources().getDrawable(R.drawable.ic_complete_icon);

        String minAgeLabel = "Min Age: ";
        String minAge[] = getResources().getStringArray(R.array.age);
        Drawable minAgeImage = getResources().getDrawable(R.drawable.ic_complete_icon);

        String maxAgeLabel = "Max Age: ";
        String maxAge[] = getResources().getStringArray(R.array.age);
        Drawable maxAgeImage = getResources().getDrawable(R.drawable.ic_complete_icon);

        String minHeightLabel = "Min Height: ";
        String minHeight[] = getResources().getStringArray(R.array.metric_height);
        Drawable minHeightImage = getResources().getDrawable(R.drawable.ic_complete_icon);

        String maxHeightLabel = "Max Height: ";
        String maxHeight[] = getResources().getStringArray(R.array.metric_height);
        Drawable maxHeightImage = getResources().getDrawable(R.drawable.ic_complete_icon);

        // container to hold list items
        ArrayList<ExChildData> exChildDataList = new ArrayList<>();

        // create children for parent data container type
        ExChildData genderChild = new ExChildData(userGenderLabel, genderNames, userGenderImage);
        // Each child pairs a label with its choices and icon. For example, the distance child
        // shows "Distance: " with the distances array.
        ExChildData distanceChild = new ExChildData(distanceChildLabel, distances, distanceImage);
        ExChildData minAgeChild = new ExChildData(minAgeLabel, minAge, minAgeImage);
        ExChildData maxAgeChild = new ExChildData(maxAgeLabel, maxAge, maxAgeImage);
        ExChildData minHeightChild = new ExChildData(minHeightLabel, minHeight, minHeightImage);
        ExChildData maxHeightChild = new ExChildData(maxHeightLabel, maxHeight, maxHeightImage);

        // add all the created children
        exChildDataList.add(0, genderChild);
        // Indices are added in order 0 to 5, which is the same as appending. Adding index 2 before
        // index 1 would throw IndexOutOfBoundsException. The order gives the display order:
        // gender, distance, min age, max age, min height, max height.
        exChildDataList.add(1, distanceChild);
        exChildDataList.add(2, minAgeChild);
        exChildDataList.add(3, maxAgeChild);
        exChildDataList.add(4, minHeightChild);
        exChildDataList.add(5, maxHeightChild);

        // add all parents data
        ExLabelItemData exLabelItemData = new ExLabelItemData(menuItemTitle, exChildDataList);

        // container to hold parents data and it's children
        ArrayList<ExLabelItemData> exLabelItemDataList = new ArrayList<>();

        // add values to a specific index
        exLabelItemDataList.add(0, exLabelItemData);

        //create an instance and assign the expandable list adapter
        expandableListAdapter = new ExListAdapter(this, exLabelItemDataList, exChildDataList);

        // load expandable list view and assign expandable list adapter to it.
        expandable_list.setAdapter(expandableListAdapter);

    }

    /**
     * Only builds path references. No network traffic happens until a listener is attached or a
     * value is written through one of them.
     */
    private void FirebaseInitialize() {
        //init firebaseDatabase
        firebaseDatabase = FirebaseDatabase.getInstance();

        //init verificationsReference reference
        verificationsReference = firebaseDatabase.getReference().child("Administrator").child("new_user_profile");

        //init userReference reference
        userReference = firebaseDatabase.getReference().child("user_profiles");

        //search reference
        searchReference = firebaseDatabase.getReference().child("search");

        //test node reference
        testNode = firebaseDatabase.getReference().child("test_node");

        // The node name comes from a string resource rather than a literal, so it is whatever
        // device_token_node holds.
        deviceTokenReference = firebaseDatabase.getReference().child(getString(R.string.device_token_node));
    }

    /**
     * Reopening this panel rebuilds the list from scratch through LookUpUnverified.
     */
    public void showVerifications(View view) {
        cl_main_menu.setVisibility(View.GONE);
        cl_verifications.setVisibility(View.VISIBLE);
        LookUpUnverified();
    }

    /**
     * Each call reloads the whole list, because LoadAllSearchUsers clears it and replaces its
     * listener.
     */
    public void showUsers(View view) {
        cl_main_menu.setVisibility(View.GONE);
        cl_user_list_view.setVisibility(View.VISIBLE);
        LoadAllSearchUsers();
    }

    public void LoadAllSearchUsers() {
        // The first change, removal, move or cancellation detaches this listener; after that, new
        // children are no longer appended. Each call starts the list again and replaces the
        // previous call's listener.
        registrations_helper_object.clear();
        // Without this removal, a second call would leave two listeners appending to the same
        // list, and every row would appear twice.
        if (search_users_listener != null) {
            searchReference.removeEventListener(search_users_listener);
        }
        // addChildEventListener returns the listener it was given, and keeping it is what lets the
        // next call remove it.
        search_users_listener = searchReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // The Firebase bean mapper fills Registration from the snapshot's child keys.
                Registration registration = dataSnapshot.getValue(Registration.class);

                //set registrations values to the Registration helper object
                registrations_helper_object.add(registration);

                //init ShowAllSearchUsers class
                adapter_showAllSearchUsers = new ShowAllSearchUsers(AdminCP.this, registrations_helper_object);
                // A fresh adapter is set for every arrival, so N initial children create N
                // adapters, all over the same list.
                rv_search_users.setAdapter(adapter_showAllSearchUsers);
                adapter_showAllSearchUsers.notifyDataSetChanged();

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Only this callback detaches. search_users_listener still refers to this
                // listener, so the next LoadAllSearchUsers call passes it to removeEventListener
                // again.
                searchReference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                searchReference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                searchReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                searchReference.removeEventListener(this);
            }
        });
    }

    /**
     * Must run after setContentView. Every field here is a view inside admin_cp_layout.
     */
    public void InitializeViews() {
        cl_verifications = findViewById(R.id.cl_verifications);
        cl_messaging = findViewById(R.id.cl_messaging);
        cl_reports = findViewById(R.id.cl_reports);
        cl_help_view = findViewById(R.id.cl_help_view);
        cl_user_list_view = findViewById(R.id.cl_user_list_view);
        cl_main_menu = findViewById(R.id.cl_main_menu);
        cl_append_db = findViewById(R.id.cl_append_db);
        rv_users = findViewById(R.id.rv_users);
        btn_plus_one = findViewById(R.id.btn_plus_one);
        node_list = findViewById(R.id.node_list);
        btn_update = findViewById(R.id.btn_update);
        rv_search_users = findViewById(R.id.rv_search_users);
        rv_no_profile_users = findViewById(R.id.rv_no_profile_users);
        cl_test_creation = findViewById(R.id.cl_test_creation);
        cl_no_profileUsers = findViewById(R.id.cl_no_profileUsers);
    }

    /**
     * Only the verifications panel is hidden here; toMenu does the same for the append panel.
     */
    public void BackToMenu(View view) {
        cl_main_menu.setVisibility(View.VISIBLE);
        cl_verifications.setVisibility(View.GONE);
    }


    /*
     * Look up for all users to verify in the database when this method
     * is used, it tracks all user.
     * Any new user will have the ChildEventListener trigger on
     * onChildAdded method with the snapshot (ds)
     */
    public void LookUpUnverified() {
        // onChildAdded fires once for every existing child and again for each child added later.
        // The other callbacks are empty, so changed or removed entries stay in the list until the
        // panel is opened again, which starts the list again and replaces the previous listener.
        registrations.clear();
        // Same replace-then-add step as in LoadAllSearchUsers, so two listeners never append to
        // registrations.
        if (unverified_listener != null) {
            verificationsReference.removeEventListener(unverified_listener);
        }
        unverified_listener = verificationsReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                //the key of the snapshot is the user id
                String user_id = dataSnapshot.getKey();
                // One row per key. A key removed on the server stays in this list, because
                // onChildRemoved is empty.
                registrations.add(user_id);
                // The adapter keeps a reference to registrations rather than a copy, as its
                // constructor shows.
                adapter = new UsersToVerifyList(AdminCP.this, registrations);
                rv_users.setAdapter(adapter);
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
     * Each opening of the panel starts with no pending fields.
     */
    public void appendDb(View view) {
        listArray_items.clear();
        cl_append_db.setVisibility(View.VISIBLE);
        cl_main_menu.setVisibility(View.GONE);
    }

    /**
     * Shows a dialog that collects one field name and appends it to listArray_items. The pending
     * list is not written to the database until updateDb runs.
     */
    public void AddOne(View view) {

        final Dialog addOne_dialog = new Dialog(this);
        addOne_dialog.setContentView(R.layout.add_node_layout);
        addOne_dialog.show();

        //set all views of the dialog
        final EditText et_node_name = addOne_dialog.findViewById(R.id.et_node_name);
        final EditText et_node_value = addOne_dialog.findViewById(R.id.et_node_value);
        Button btn_add = addOne_dialog.findViewById(R.id.btn_add);

        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the name is kept, and "@" is a fixed suffix. For example, name "bio" gives
                // "bio:@", which updateDb turns back into "bio". The value field is cleared but
                // never read.
                String node_details = et_node_name.getText().toString() + ":" + "@";
                listArray_items.add(node_details);
                layout_resource = R.layout.add_node_layout;
                // A new NodeUpdateList is built over the whole list after each addition.
                nodeUpdateListAdapter = new NodeUpdateList(AdminCP.this, listArray_items, layout_resource);
                node_list.setAdapter(nodeUpdateListAdapter);

                et_node_name.setText("");
                et_node_value.setText("");
                // The texts have already been read above, so dismissing here loses nothing.
                addOne_dialog.dismiss();
            }
        });

    }

    public void toMenu(View view) {
        cl_append_db.setVisibility(View.GONE);
        cl_main_menu.setVisibility(View.VISIBLE);
    }

    /**
     * onChildAdded fires once for every existing profile under user_profiles, so each pending
     * field is set to an empty string for every user in both user_profiles and search. The
     * listener is not stored: each press attaches another one. It also stays attached, so profiles
     * added later get the fields too, until a change, removal, move or cancellation detaches it.
     */
    public void updateDb(View view) {
        userReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // listArray_items is read when each child arrives, not when the button is pressed.
                String[] items = listArray_items.toArray(new String[0]);
                for (String item : items) {
                    Log.d(TAG, "updateDb: " + item + " | " + dataSnapshot.getKey());

                    // split node name and value
                    String[] name_value = item.split(":");

                    //update our userReference and firebase user_profiles node
                    userReference.child(dataSnapshot.getKey()).child(name_value[0]).setValue("");

                    //update our search node
                    searchReference.child(dataSnapshot.getKey()).child(name_value[0]).setValue("");
                }

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // Any change to a user profile detaches this listener, so later new profiles no
                // longer get the pending fields.
                userReference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                userReference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                userReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                userReference.removeEventListener(this);
            }
        });
    }

    /**
     * Copies every child of search to /<node>/<user key>, where node is the text of et_node_name
     * in the activity's own layout, not in the AddOne dialog. Like updateDb, the listener is not
     * stored and stays attached for children added later, until a change, removal, move or
     * cancellation detaches it.
     */
    public void create_test_node(View view) {
        final String node = ((EditText) findViewById(R.id.et_node_name)).getText().toString();
        // The root reference makes the copy a top-level node named by the entered text.
        final DatabaseReference test_reference = firebaseDatabase.getReference();

        searchReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // Get registration object to have access to user data
                Registration object = dataSnapshot.getValue(Registration.class);

                // copy the user data to the new node
               test_reference.child(node).child(dataSnapshot.getKey()).setValue(object);

                // One toast appears per copied user. It is shown as soon as the write is issued,
                // not when the server confirms it.
                Toast.makeText(AdminCP.this, "Complete", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                searchReference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                searchReference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                searchReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                searchReference.removeEventListener(this);
            }
        });



    }

    /**
     * Only switches panels; the copy itself runs from create_test_node.
     */
    public void view_test_node_creation(View view) {
        cl_main_menu.setVisibility(View.GONE);
        cl_test_creation.setVisibility(View.VISIBLE);
    }

    /**
     * Opening the panel does not load anything; the list fills only when Reload is pressed.
     * setOnClickListener replaces any earlier listener, so reopening the panel does not stack
     * handlers.
     */
    public void showUsersWithoutProfile(View view) {
        cl_no_profileUsers.setVisibility(View.VISIBLE);
        cl_main_menu.setVisibility(View.GONE);

        Button btn_reload = findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 loadNoUsers();
            }
        });

    }

    public void loadNoUsers() {
        // Clearing first lets Reload rebuild the list from scratch, with the previous listener
        // replaced.
        tokens.clear();
        // Uids is cleared together with tokens so the two lists stay the same length and aligned
        // by index.
        Uids.clear();
        if (no_profile_listener != null) {
            // Removing the previous listener keeps a second Reload from appending every entry
            // twice.
            deviceTokenReference.removeEventListener(no_profile_listener);
        }
        no_profile_listener = deviceTokenReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                // get deviceToken and userId
                String deviceToken = dataSnapshot.child("notification_token").getValue(String.class);
                String userId = dataSnapshot.child("uid").getValue(String.class);

                // add deviceToken and userId to respective array lists
                tokens.add(deviceToken);
                Uids.add(userId);

                //pass in arraylists to userWithoutProfile recycler view adapter
                userWithoutProfile = new UserWithoutProfile(AdminCP.this, tokens, Uids);
                rv_no_profile_users.setAdapter(userWithoutProfile);
                userWithoutProfile.notifyDataSetChanged();

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // As in LoadAllSearchUsers, the first change, removal, move or cancellation stops
                // further appends.
                deviceTokenReference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                deviceTokenReference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                deviceTokenReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                deviceTokenReference.removeEventListener(this);
            }
        });

    }

    /**
     * Adapter over user-id keys. Binding a row attaches two value listeners, one on the user's
     * search entry and one on their verification entry, and recycling the row removes both. The
     * row buttons write the admin's verification decision and a notification payload.
     */
    class UsersToVerifyList extends RecyclerView.Adapter<UsersToVerifyList.UserToVerifyViewHolder> {
        Context mContext;
        /**
         * The same list object as the activity's registrations, so rows reflect additions made by
         * LookUpUnverified.
         */
        ArrayList<String> registrations;
        /**
         * These fields shadow the activity's same-named fields. They are assigned by this class's
         * own FirebaseInitialize, not the activity's.
         */
        DatabaseReference searchReference, newVerificationRef, adminNotificationRef, userReference;
        DatabaseReference verificationsReference;
        FirebaseDatabase firebaseDatabase;

        /* Users Adapter constructor */
        UsersToVerifyList(Context mContext, ArrayList<String> registrations) {
            this.mContext = mContext;
            this.registrations = registrations;
        }

        @NonNull
        @Override
        public UserToVerifyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            /*
            inflate list views
             */
            View view = LayoutInflater.from(mContext).inflate(R.layout.unverified_list, parent, false);
            return new UserToVerifyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final UserToVerifyViewHolder viewHolder, final int i) {
            // tag each item of the viewHolder and initialize firebase reference
            viewHolder.itemView.setTag(viewHolder.getAdapterPosition());
            // Calls this adapter's FirebaseInitialize, which rebuilds its references on every
            // bind. The first bind must happen before getUserData or onViewRecycled uses
            // searchReference.
            FirebaseInitialize();

            //get needed data from search node
            viewHolder.user_id = registrations.get(viewHolder.getAdapterPosition());
            // The returned listener is stored on the holder, the only place it can later be
            // removed from.
            viewHolder.user_listener = getUserData(viewHolder.getAdapterPosition(), viewHolder.photo, viewHolder.tv_user_age, viewHolder.tv_user_gender,
                    viewHolder.tv_user_nickname, viewHolder.tv_verified_by_admin_yes_or_no);

            //get needed data from the users self verification node
            viewHolder.verification_listener = getVerificationData(viewHolder.getAdapterPosition(), viewHolder.tv_verification_complete_yes_or_no);
        }

        /**
         * A recycled row stops listening to its user, so a later change can't write into the row
         * when it shows another user.
         */
        @Override
        public void onViewRecycled(@NonNull UserToVerifyViewHolder viewHolder) {
            // Removal uses the user_id saved at bind time, which is the same path the listener was
            // added on.
            searchReference.child(viewHolder.user_id).removeEventListener(viewHolder.user_listener);
            verificationsReference.child(viewHolder.user_id).removeEventListener(viewHolder.verification_listener);
        }

        @Override
        public int getItemCount() {
            // Grows as LookUpUnverified appends keys to the shared list.
            return registrations.size();
        }

        @SuppressLint("MissingPermission")
        public class UserToVerifyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView photo;
            TextView tv_user_age, tv_user_gender, tv_user_nickname, tv_verification_complete_yes_or_no;
            TextView tv_verified_by_admin_yes_or_no;
            Button btn_unverify, btn_verify;
            // the user this row is bound to and the listeners that keep it up to date
            String user_id;
            ValueEventListener user_listener, verification_listener;

            /**
             * The holder itself handles clicks on the photo and on both buttons; onClick tells
             * them apart by view identity.
             */
            public UserToVerifyViewHolder(@NonNull final View itemView) {
                super(itemView);
                photo = itemView.findViewById(R.id.photo);
                tv_user_age = itemView.findViewById(R.id.tv_user_age);
                tv_user_gender = itemView.findViewById(R.id.tv_user_gender);
                tv_user_nickname = itemView.findViewById(R.id.tv_user_nickname);
                tv_verification_complete_yes_or_no = itemView.findViewById(R.id.tv_verification_complete_yes_or_no);
                tv_verified_by_admin_yes_or_no = itemView.findViewById(R.id.tv_verified_by_admin_yes_or_no);
                btn_unverify = itemView.findViewById(R.id.btn_unverify);
                btn_verify = itemView.findViewById(R.id.btn_verify);

                // set listener to respective views
                photo.setOnClickListener(this);
                btn_unverify.setOnClickListener(this);
                btn_verify.setOnClickListener(this);

            }

            @Override
            public void onClick(View view) {
                // get the view holder tag
                int tag = (int) itemView.getTag();

                // get user token and nickname; both are null until the row's search entry has
                // loaded, so the buttons wait for it, and the token stays null for a user who has none
                String notification_token = (String) tv_user_age.getTag();
                String nickname = (String) tv_user_nickname.getTag();

                // The photo works even before the row's data has loaded, because it needs only the
                // position.
                if (view == photo) {
                    // instantiate dialog
                    Dialog image_dialog = new Dialog(mContext);
                    image_dialog.setContentView(R.layout.verification_photo_dialog);
                    image_dialog.show();
                    ImageView image = image_dialog.findViewById(R.id.image_verify);
                    // Attaches a listener on Administrator/verifications/<user id> that loads
                    // photo_url into the dialog's image.
                    showVerificationPhoto(tag, image);
                } else if (view == btn_verify && nickname != null) {
                    VerifyAndNotify(tag, notification_token, nickname);
                    // Once the user is verified from this row, the reject button is disabled.
                    btn_unverify.setEnabled(false);
                } else if (view == btn_unverify && nickname != null) {
                    UnverifyAndNotify(tag, notification_token, nickname);
                }
            }

        }

        /**
         * Builds five references. Two node names come from string resources read through mContext,
         * so mContext must be set, which the constructor does.
         */
        private void FirebaseInitialize() {
            //init firebaseDatabase
            firebaseDatabase = FirebaseDatabase.getInstance();

            //init verificationsReference reference
            verificationsReference = firebaseDatabase.getReference().child("Administrator").child("new_user_profile");

            //init searchReference search reference
            searchReference = firebaseDatabase.getReference().child("search");

            //verifications node that holds the user's verification photo
            newVerificationRef = firebaseDatabase.getReference().child("Administrator").child("verifications");

            adminNotificationRef = firebaseDatabase.getReference().child(mContext.getString(R.string.admin_notifications_node));

            userReference = firebaseDatabase.getReference().child(mContext.getString(R.string.db_user_profiles_node));
        }

        private ValueEventListener getUserData(int tag, final ImageView photo, final TextView tv_user_age, final TextView tv_user_gender,
                                 final TextView tv_user_nickname, final TextView tv_verified_by_admin_yes_or_no) {

            // addValueEventListener stays attached, so the row is refreshed whenever this user's
            // search entry changes, until onViewRecycled removes it.
            return searchReference.child(registrations.get(tag)).addValueEventListener(new ValueEventListener() {
                // Context.getDrawable(int), used below, needs API 21.
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A missing search entry leaves the row's text and tags as they were.
                    if (dataSnapshot.exists()) {
                        Registration registration = dataSnapshot.getValue(Registration.class);

                        if (registration != null) {
                            // initialize user details to their respective variables
                            String profile_photo_url = registration.getPhoto_url();
                            String user_age = registration.getAge();
                            String gender = registration.getUser_gender();
                            String nickname = registration.getNickname();
                            boolean verified = registration.isVerified();
                            String notification_token = registration.getNotification_token();

                            //if user is already verified or not
                            if (verified) {
                                tv_verified_by_admin_yes_or_no.setText("Verified by admin");
                            } else {
                                tv_verified_by_admin_yes_or_no.setText("Not verified by admin");
                            }

                            //load image
                            Glide.with(mContext.getApplicationContext()).load(profile_photo_url).into(photo)
                                    .onLoadStarted(mContext.getDrawable(R.drawable.ic_photos_icon));

                            // update UI of our users details
                            tv_user_age.setText(String.format("%s years old", user_age));
                            tv_user_gender.setText(gender);
                            tv_user_nickname.setText(nickname);

                            // tags of tv_user_nickname and tv_user_age are read back on click
                            tv_user_nickname.setTag(nickname);
                            tv_user_age.setTag(notification_token);


                        }

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

        /**
         * Same pattern as getUserData, on Administrator/new_user_profile/<user id>. The entry is
         * mapped to MessageToAdminObject, and isVerificationComplete picks "Yes!" or "No!".
         */
        private ValueEventListener getVerificationData(int tag, final TextView tv_is_self_verified) {
            return verificationsReference.child(registrations.get(tag)).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A missing entry leaves the previous text in the view.
                    if (dataSnapshot.exists()) {

                        MessageToAdminObject messageToAdminObject = dataSnapshot.getValue(MessageToAdminObject.class);
                        if (messageToAdminObject != null) {
                            boolean completed = messageToAdminObject.isVerificationComplete();
                            //if user is already verified or not, meaning if they have completed the process
                            if (completed) {
                                tv_is_self_verified.setText("Yes!");
                            } else {
                                tv_is_self_verified.setText("No!");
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
         * The listener is not stored, so every tap on the photo attaches another one. Each keeps
         * loading photo_url into its dialog's image whenever the entry changes.
         */
        private void showVerificationPhoto(int tag, final ImageView image) {
            newVerificationRef.child(registrations.get(tag)).addValueEventListener(new ValueEventListener() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // A null URL is passed straight to Glide.
                        String phot_url = dataSnapshot.child("photo_url").getValue(String.class);
                        Glide.with(mContext.getApplicationContext()).load(phot_url).into(image).onLoadStarted(mContext.getDrawable(R.drawable.ic_photos_icon));

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

        /**
         * Sets verified=true only under search; user_profiles is not touched here. It then writes
         * a payload with the time, a message using the nickname, and the token, which may be null.
         */
        private void VerifyAndNotify(int tag, String notification_token, String nickname) {
            searchReference.child(registrations.get(tag)).child("verified").setValue(true);

            String message = "Congrats, " + nickname + "! Your profile has been verified! You can now use I am Dating! app features :)";

            AdminVerificationPayloadObject object = new AdminVerificationPayloadObject(getDate(), message, notification_token);

            // The key is the user id under the verifications notification node, so a later
            // decision for the same user replaces this payload.
            adminNotificationRef.child(mContext.getString(R.string.admin_verificationsNotifications_node)).child(registrations.get(tag)).setValue(object);
        }

        /**
         * Writes verified=false under the user profiles node named by the string resource, which
         * sends the user back to verification, and under search, which takes back an earlier
         * verification. The rejection payload then goes to the same key VerifyAndNotify uses, so
         * the latest decision replaces the earlier payload.
         */
        private void UnverifyAndNotify(int tag, String notification_token, String nickname) {
            userReference.child(registrations.get(tag)).child("verified").setValue(false);
            searchReference.child(registrations.get(tag)).child("verified").setValue(false);

            String message = "Hello, " + nickname + ". Unfortunately, your profile could not be verified. Please try again!";

            AdminVerificationPayloadObject object = new AdminVerificationPayloadObject(getDate(), message, notification_token);

            adminNotificationRef.child(mContext.getString(R.string.admin_verificationsNotifications_node)).child(registrations.get(tag)).setValue(object);
        }

        /**
         * Formats the current time as day/month/year with a 24-hour clock and zero-padded fields,
         * in the device's default time zone. Locale.ENGLISH keeps the digits ASCII whatever the
         * device language is.
         */
        protected String getDate() {
            @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
            Date date = new Date();
            return dateFormat.format(date);
        }


    }

    /**
     * Adapter over Registration objects from the search node. Each row shows the user's fields and
     * a spinner of admin actions that swaps which action sub-view is visible. onClick acts on
     * btn_remove_user and btn_send_reminder.
     */
    class ShowAllSearchUsers extends RecyclerView.Adapter<ShowAllSearchUsers.AllUsersViewHolder> {

        Context mContext;
        ArrayList<Registration> registrations;
        private int adapter_position = 0;
        ItemPositionObject itemPositionObject;

        public ShowAllSearchUsers(Context mContext, ArrayList<Registration> registrations) {
            this.mContext = mContext;
            this.registrations = registrations;
        }

        @NonNull
        @Override
        public AllUsersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without attaching, as RecyclerView requires.
            View view = LayoutInflater.from(mContext).inflate(R.layout.selective_data_list, parent, false);
            return new AllUsersViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            // The superclass returns RecyclerView.NO_ID unless stable ids are enabled.
            return super.getItemId(position);
        }

        @Override
        public void onBindViewHolder(@NonNull AllUsersViewHolder holder, int position) {
            /* get values to be passed to views */
            // get user Id, location and age
            String user_id = registrations.get(holder.getAdapterPosition()).getUser_Id();
            String latitude = registrations.get(holder.getAdapterPosition()).getLatitude();
            String longitude = registrations.get(holder.getAdapterPosition()).getLongitude();
            String location;

            // getLatitude and getLongitude must not return null, because equals is called on them.
            // The coordinates are used only when both are non-empty.
            if (!latitude.equals("") && !longitude.equals("")) {
                //set location from lat and lon
                location = longitude + "," + latitude;
            } else {
                // look up the location from the user's town
                location = getLocation(holder.getAdapterPosition())[0] + "," + getLocation(holder.getAdapterPosition())[1];
            }
            String age = registrations.get(holder.getAdapterPosition()).getAge();
            int height = registrations.get(holder.getAdapterPosition()).getHeight();
            String town = registrations.get(holder.getAdapterPosition()).getTown();
            String county = registrations.get(holder.getAdapterPosition()).getState();
            String country = registrations.get(holder.getAdapterPosition()).getCountry();
            String last_time_online = registrations.get(holder.getAdapterPosition()).getLast_time_online();
            String reg_date = registrations.get(holder.getAdapterPosition()).getReg_date();
            String user_level = registrations.get(holder.getAdapterPosition()).getUser_level_name();
            boolean isVerified = registrations.get(holder.getAdapterPosition()).isVerified();
            // A verified user shows "Yes"; anyone else shows "no".
            String is_verified = isVerified ? "Yes" : "no";

            /* set all views */
            // set user Id, show location and age
            holder.tv_search_user_id.setText(user_id);
            holder.tv_search_user_id.setTag(user_id);
            holder.tv_search_user_location.setText(location);
            holder.tv_search_user_age.setText(age);
            holder.tv_user_height.setText(String.valueOf(height));
            holder.tv_user_town.setText(town);
            holder.tv_user_county.setText(county);
            holder.tv_user_country.setText(country);
            holder.tv_user_last_online.setText(last_time_online);
            holder.tv_user_reg_date.setText(reg_date);
            holder.tv_user_level.setText(user_level);
            holder.tv_user_is_verified.setText(is_verified);

            // onClick reads this position back to find the Registration.
            holder.itemView.setTag(holder.getAdapterPosition());

        }

        /**
         * Geocodes the user's town, asking for at most one match. It returns {latitude, longitude}
         * as strings; for example, 51.5 becomes "51.5".
         */
        private String[] getLocation(int position) {
            Geocoder geocoder = new Geocoder(mContext, Locale.ENGLISH);
            String address = registrations.get(position).getTown();
            List<Address> addresses;
            try {
                addresses = geocoder.getFromLocationName(address, 1);
                // town could not be resolved
                if (addresses == null || addresses.isEmpty()) {
                    // A town the geocoder cannot match yields "0","0", the same as an IOException.
                    return new String[]{"0", "0"};
                }
                Address location = addresses.get(0);
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                return new String[]{String.valueOf(latitude), String.valueOf(longitude)};
            } catch (IOException e) {
                e.printStackTrace();
                return new String[]{"0", "0"};
            }
        }

        @Override
        public int getItemCount() {
            // Tracks registrations_helper_object, which LoadAllSearchUsers grows one entry at a
            // time.
            return registrations.size();
        }

        /**
         * Each holder builds its own references to test_users and reminder_notifications. It also
         * wires the spinner, whose position decides which action sub-view is shown.
         */
        public class AllUsersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            FirebaseDatabase firebaseDatabase;
            DatabaseReference test_reference, reminder_notifications, token_reference;
            TextView tv_search_user_id, tv_search_user_location, tv_search_user_age,
                    tv_user_height, tv_user_town, tv_user_county, tv_user_country,
                    tv_user_last_online, tv_user_reg_date, tv_user_level, tv_user_is_verified, tv_select;
            Button btn_remove_user, btn_update_town, btn_send_reminder;
            EditText et_notification_text;
            View view_user_removal, view_get_town, view_getCounty, view_get_country, view_change_user_level,
                    view_verify_user, view_insert_token, view_send_reminder;
            Resources resources;
            String[] options;
            OptionsList optionsList;
            Spinner sp_chooser;

            public AllUsersViewHolder(View itemView) {
                super(itemView);
                firebaseDatabase = FirebaseDatabase.getInstance();
                test_reference = firebaseDatabase.getReference().child("test_users");
                reminder_notifications = firebaseDatabase.getReference().child("reminder_notifications");

                // all users data list
                tv_search_user_id = itemView.findViewById(R.id.tv_search_user_id);
                tv_search_user_location = itemView.findViewById(R.id.tv_search_user_location);
                tv_search_user_age = itemView.findViewById(R.id.tv_search_user_age);
                tv_user_height = itemView.findViewById(R.id.tv_user_height);
                tv_user_town = itemView.findViewById(R.id.tv_user_town);
                tv_user_county = itemView.findViewById(R.id.tv_user_county);
                tv_user_country = itemView.findViewById(R.id.tv_user_country);
                tv_user_last_online = itemView.findViewById(R.id.tv_user_last_online);
                tv_user_reg_date = itemView.findViewById(R.id.tv_user_reg_date);
                tv_user_level = itemView.findViewById(R.id.tv_user_level);
                tv_user_is_verified = itemView.findViewById(R.id.tv_user_is_verified);
                tv_select = itemView.findViewById(R.id.tv_select);

                btn_remove_user = itemView.findViewById(R.id.btn_remove_user);

                btn_update_town = itemView.findViewById(R.id.btn_update_town);
                btn_send_reminder = itemView.findViewById(R.id.btn_send_reminder);
                et_notification_text = itemView.findViewById(R.id.et_notification_text);


                // admin action view
                view_user_removal = itemView.findViewById(R.id.view_user_removal);
                view_get_town = itemView.findViewById(R.id.view_get_town);
                view_getCounty = itemView.findViewById(R.id.view_getCounty);
                view_get_country = itemView.findViewById(R.id.view_get_country);
                view_change_user_level = itemView.findViewById(R.id.view_change_user_level);
                view_verify_user = itemView.findViewById(R.id.view_verify_user);
                view_insert_token = itemView.findViewById(R.id.view_insert_token);
                view_send_reminder = itemView.findViewById(R.id.view_send_reminder);


                // admin action chooser spinner
                sp_chooser = itemView.findViewById(R.id.sp_chooser);
                // mContext is the enclosing adapter's field, which the constructor has already set
                // when holders are created.
                resources = mContext.getResources();
                // Positions in this array drive the switch cases 0 to 8 below.
                options = resources.getStringArray(R.array.admin_options_array);

                //init options list adapter
                optionsList = new OptionsList(mContext, R.layout.admin_action_list_layout, options);
                //set our options list adapter to the spinner
                sp_chooser.setAdapter(optionsList);

                //add listener to our spinner
                sp_chooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int spinner_position, long id) {
                        // Each case shows one action view and hides the rest. Positions above 8
                        // change nothing.
                        switch (spinner_position) {
                            case 0: {
                                view_user_removal.setVisibility(View.GONE);
                                view_get_town.setVisibility(View.GONE);
                                view_getCounty.setVisibility(View.GONE);
                                view_get_country.setVisibility(View.GONE);
                                view_verify_user.setVisibility(View.GONE);
                                tv_select.setVisibility(View.VISIBLE);
                                view_change_user_level.setVisibility(View.GONE);
                                view_insert_token.setVisibility(View.GONE);
                                view_send_reminder.setVisibility(View.GONE);
                                break;
                            }
                            case 1: {
                                // show user removal view and hide the other action views
                                btn_remove_user.setOnClickListener(AllUsersViewHolder.this);
                                view_user_removal.setVisibility(View.VISIBLE);
                                view_get_town.setVisibility(View.GONE);
                                view_getCounty.setVisibility(View.GONE);
                                view_get_country.setVisibility(View.GONE);
                                view_verify_user.setVisibility(View.GONE);
                                tv_select.setVisibility(View.GONE);
                                view_change_user_level.setVisibility(View.GONE);
                                view_insert_token.setVisibility(View.GONE);
                                view_send_reminder.setVisibility(View.GONE);
                                break;
                            }
                            case 2: {
                                // Registers the town button with this holder's onClick.
                                btn_update_town.setOnClickListener(AllUsersViewHolder.this);

                                // show town view and hide the other action views
                                view_get_town.setVisibility(View.VISIBLE);
                                view_user_removal.setVisibility(View.GONE);
                                view_getCounty.setVisibility(View.GONE);
                                view_get_country.setVisibility(View.GONE);
                                view_verify_user.setVisibility(View.GONE);
                                tv_select.setVisibility(View.GONE);
                                view_change_user_level.setVisibility(View.GONE);
                                view_insert_token.setVisibility(View.GONE);
                                view_send_reminder.setVisibility(View.GONE);
                                break;
                            }
                            case 3: {

                                // Cases 3 to 7 only change visibility; they attach no click
                                // handlers.
                                view_getCounty.setVisibility(View.VISIBLE);
                                view_user_removal.setVisibility(View.GONE);
                                view_get_town.setVisibility(View.GONE);
                                view_get_country.setVisibility(View.GONE);
                                view_verify_user.setVisibility(View.GONE);
                                tv_select.setVisibility(View.GONE);
                                view_change_user_level.setVisibility(View.GONE);
                                view_insert_token.setVisibility(View.GONE);
                                view_send_reminder.setVisibility(View.GONE);
                                break;
                            }
                            case 4: {

                                view_get_country.setVisibility(View.VISIBLE);
                                view_user_removal.setVisibility(View.GONE);
                                view_get_town.setVisibility(View.GONE);
                                view_getCounty.setVisibility(View.GONE);
                                view_verify_user.setVisibility(View.GONE);
                                tv_select.setVisibility(View.GONE);
                                view_change_user_level.setVisibility(View.GONE);
                                view_insert_token.setVisibility(View.GONE);
                                view_send_reminder.setVisibility(View.GONE);
                                break;
                            }
                            case 5: {

                                view_change_user_level.setVisibility(View.VISIBLE);
                                view_user_removal.setVisibility(View.GONE);
                                view_get_town.setVisibility(View.GONE);
                                view_getCounty.setVisibility(View.GONE);
                                view_get_country.setVisibility(View.GONE);
                                view_verify_user.setVisibility(View.GONE);
                                tv_select.setVisibility(View.GONE);
                                view_insert_token.setVisibility(View.GONE);
                                view_send_reminder.setVisibility(View.GONE);
                                break;
                            }
                            case 6: {

                                view_verify_user.setVisibility(View.VISIBLE);
                                view_change_user_level.setVisibility(View.GONE);
                                view_user_removal.setVisibility(View.GONE);
                                view_get_town.setVisibility(View.GONE);
                                view_getCounty.setVisibility(View.GONE);
                                view_get_country.setVisibility(View.GONE);
                                tv_select.setVisibility(View.GONE);
                                view_insert_token.setVisibility(View.GONE);
                                view_send_reminder.setVisibility(View.GONE);
                                break;
                            }
                            case 7: {

                                view_insert_token.setVisibility(View.VISIBLE);
                                view_verify_user.setVisibility(View.GONE);
                                view_change_user_level.setVisibility(View.GONE);
                                view_user_removal.setVisibility(View.GONE);
                                view_get_town.setVisibility(View.GONE);
                                view_getCounty.setVisibility(View.GONE);
                                view_get_country.setVisibility(View.GONE);
                                tv_select.setVisibility(View.GONE);
                                view_send_reminder.setVisibility(View.GONE);
                                break;
                            }
                            case 8: {

                                view_insert_token.setVisibility(View.GONE);
                                view_verify_user.setVisibility(View.GONE);
                                view_change_user_level.setVisibility(View.GONE);
                                view_user_removal.setVisibility(View.GONE);
                                view_get_town.setVisibility(View.GONE);
                                view_getCounty.setVisibility(View.GONE);
                                view_get_country.setVisibility(View.GONE);
                                tv_select.setVisibility(View.GONE);
                                view_send_reminder.setVisibility(View.VISIBLE);

                                // As with removal, the send button is wired only once this option
                                // has been chosen.
                                btn_send_reminder.setOnClickListener(AllUsersViewHolder.this);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }

            @Override
            public void onClick(View view) {
                // The tag is the position set in onBindViewHolder; the cast unboxes the Integer.
                int pos = (int) itemView.getTag();

                /*
                Remove user from test_users node
                 */
                if (view == btn_remove_user) {
                    String user_id = registrations.get(pos).getUser_Id();
                    // Deletes test_users/<user id> only; the search entry this row came from is
                    // left in place. The toast is shown without waiting for the server.
                    test_reference.child(user_id).removeValue();
                    Toast.makeText(mContext, "complete", Toast.LENGTH_SHORT).show();
                }

                /*
                send reminder notification
                 */
                if (view == btn_send_reminder) {
                    // Empty text is written as an empty message.
                    String message = et_notification_text.getText().toString();

                    // update firebase database
                    reminder_notifications.child(registrations.get(pos).getUser_Id()).child("message").setValue(message);
                    reminder_notifications.child(registrations.get(pos).getUser_Id()).child("token").setValue(registrations.get(pos).getNotification_token());
                }

            }
        }

    }

    /**
     * Adapter over the parallel tokens and Uids lists. Each row listens on search/<uid> and shows
     * whether a profile exists there. The reminder button, visible only when no profile exists,
     * writes the stored token and a reminder message under reminder_notifications.
     */
    class UserWithoutProfile extends RecyclerView.Adapter<UserWithoutProfile.NoProfileViewHolder> {
        Context context;
        ArrayList<String> tokens;
        ArrayList<String> Uids;
        /**
         * Built per adapter instance, and loadNoUsers creates a new instance for every
         * device-token child.
         */
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference searchRef = firebaseDatabase.getReference().child("search");
        DatabaseReference reminder_notifications = firebaseDatabase.getReference().child("reminder_notifications");

        public UserWithoutProfile(Context context, ArrayList<String> tokens, ArrayList<String> Uids) {
            this.context = context;
            this.tokens = tokens;
            this.Uids = Uids;
        }

        @NonNull
        @Override
        public NoProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.no_profile_users_layout, parent, false);
            return new NoProfileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NoProfileViewHolder holder, int position) {
            // Saved so onViewRecycled detaches the listener from the same search child.
            holder.user_id = Uids.get(holder.getAdapterPosition());
            holder.listener = showNoProfileUsers(holder.getAdapterPosition(), holder.tv_userId, holder.tv_is_profile_exist, holder.btn_send_reminder_notification);
            // Set after the listener is attached; onClick reads it to find the token.
            holder.itemView.setTag(holder.getAdapterPosition());
        }

        /**
         * A recycled row stops listening to its user, so a later change can't write into the row
         * when it shows another user.
         */
        @Override
        public void onViewRecycled(@NonNull NoProfileViewHolder holder) {
            // Uses the user_id saved at bind time to find the child the listener was added to.
            searchRef.child(holder.user_id).removeEventListener(holder.listener);
        }

        private ValueEventListener showNoProfileUsers(final int pos, final TextView tv_userId, final TextView tv_is_profile_exist, final Button btn_send_reminder_notification) {
            // Row text is set only when this snapshot arrives. The listener stays attached and
            // updates the row if the user's search entry later appears or is removed, until
            // onViewRecycled removes it.
            return searchRef.child(Uids.get(pos)).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        //if user Profile exist
                        tv_userId.setText(Uids.get(pos));
                        tv_is_profile_exist.setText(R.string.string_profile_exist_true);
                        // INVISIBLE hides the button but keeps its space in the row, so the layout
                        // does not shift between the two states.
                        btn_send_reminder_notification.setVisibility(View.INVISIBLE);

                    } else {
                        // user doesnt have a profile
                        tv_userId.setText(Uids.get(pos));
                        tv_is_profile_exist.setText(R.string.string_profile_exist_false);
                        btn_send_reminder_notification.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

        @Override
        public int getItemCount() {
            // tokens and Uids always have the same length, so counting either gives the same rows.
            return tokens.size();
        }

        public class NoProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView tv_userId, tv_is_profile_exist;
            Button btn_send_reminder_notification;
            // the user this row is bound to and the listener that keeps it up to date
            String user_id;
            ValueEventListener listener;

            public NoProfileViewHolder(View itemView) {
                super(itemView);
                tv_userId = itemView.findViewById(R.id.tv_userId);
                tv_is_profile_exist = itemView.findViewById(R.id.tv_is_profile_exist);
                btn_send_reminder_notification = itemView.findViewById(R.id.btn_send_reminder_notification);
                btn_send_reminder_notification.setOnClickListener(this);
            }

            @Override
            public void onClick(final View view) {
                // Same position as the Uids entry shown in this row, because both lists share
                // indexes.
                int pos = (Integer) itemView.getTag();
                // The user id comes from the displayed text, which showNoProfileUsers sets from
                // Uids once the snapshot arrives.
                final String user_id = tv_userId.getText().toString();
                String token = tokens.get(pos);
                // getString is the activity's method, reachable because this is an inner class.
                final String message = getString(R.string.profile_creation_reminder_message);

                // The token is written first and then the message, as two separate writes under
                // reminder_notifications/<user id>.
                reminder_notifications.child(user_id).child("token").setValue(token);
                reminder_notifications.child(user_id).child("message").setValue(message);
            }
        }

    }

}
