/*
 * Lets a signed-in user compare the app's built-in version number with the one stored in the
 * database and, when the stored one is newer, open the store listing. Tapping the check button
 * hides it and shows a spinner, then a one-time read of the version node decides what the status
 * text, update button and check button show. The screen also marks the user online in both the
 * profile and the search node on create, start and resume, and it finishes itself on stop.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ChatMaintenanceScreen extends AppCompatActivity {
    Button btn_check_update, btn_update;
    ProgressBar pb_loading;
    TextView tv_update_status;
    /**
     * Parsed once in onCreate from the app_version string resource; a non-numeric value makes
     * parseDouble throw and the screen fails to open.
     */
    Double current_app_version;

    // Firebase
    FirebaseAuth firebaseAuth;
    /**
     * Taken from FirebaseAuth in onCreate; setOnline calls getUid on it directly, so the screen
     * assumes a user is signed in.
     */
    FirebaseUser firebaseUser;
    FirebaseDatabase firebaseDatabase;
    DatabaseReference versionControl_ref;
    DatabaseReference user, search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_maintenance_screen);
        //fetch current app version
        current_app_version = Double.parseDouble(getString(R.string.app_version));

        //initialize views
        btn_check_update = (Button) findViewById(R.id.btn_check_update);
        btn_update = (Button) findViewById(R.id.btn_update);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        tv_update_status = (TextView) findViewById(R.id.tv_update_status);

        //fetch database instances
        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();

        //database references
        user = firebaseDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        search = firebaseDatabase.getReference().child(getString(R.string.db_search_node));
        // The node key contains a space, so the database entry must be named exactly "version
        // control".
        versionControl_ref = firebaseDatabase.getReference().child("version control");


        btn_check_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_check_update.setVisibility(View.GONE);
                pb_loading.setVisibility(View.VISIBLE);
                // Read once on each click.
                versionControl_ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // If the node or its "app version" child is missing, neither branch runs
                        // and onCancelled does nothing, so the spinner stays visible and the check
                        // button stays hidden.
                        if(dataSnapshot.exists()){
                            Double latest_app_version = dataSnapshot.child("app version").getValue(Double.class);
                            if(latest_app_version != null){
                                // Example: stored 1.3 against local 1.2 shows the update button;
                                // stored 1.2 equal to local 1.2 falls to the else branch and
                                // brings the check button back for another try.
                                if(latest_app_version > current_app_version){
                                    //update activity
                                    btn_update.setVisibility(View.VISIBLE);
                                    pb_loading.setVisibility(View.GONE);
                                    tv_update_status.setText("Update available!");
                                }else {
                                    pb_loading.setVisibility(View.GONE);
                                    btn_check_update.setVisibility(View.VISIBLE);
                                    tv_update_status.setText("You have the latest version, check back later!");
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        });
        // Opens the app's store page, as LoginScreen's update dialog does.
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appName = getPackageName();
                try {
                    // The market: URI opens the store app; if no activity can handle it,
                    // startActivity throws ActivityNotFoundException and the catch opens the web
                    // listing instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (android.content.ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                }
            }
        });
        // onStart and onResume also call setOnline, so a fresh launch writes the online flag three
        // times.
        setOnline();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; LandingScreen is then started explicitly, so back always
        // leads there instead of to the previous screen.
        super.onBackPressed();
        Intent i = new Intent(ChatMaintenanceScreen.this, LandingScreen.class);
        startActivity(i);
        finish();
    }

    //Make user online
    @Override
    protected void onStart() {
        super.onStart();
        setOnline();
    }

    //Close on stop
    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means the screen never comes back after being hidden; reopening it
        // runs onCreate again.
        finish();
    }

    //Make user online
    @Override
    protected void onResume() {
        super.onResume();
        setOnline();
    }

    //Sets users status to online
    public void setOnline(){
        // Two separate writes keyed by uid, one in the profile node and one in the search node,
        // both set to true.
        user.child(firebaseUser.getUid()).child("status").setValue(true);
        search.child(firebaseUser.getUid()).child("status").setValue(true);
    }

    //Set users status to offline
    public void setOffline(){
        // Counterpart of setOnline, writing false to the same two paths.
        user.child(firebaseUser.getUid()).child("status").setValue(false);
        search.child(firebaseUser.getUid()).child("status").setValue(false);
    }

}
