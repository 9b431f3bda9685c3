/*
 * Decides what a signed-in user sees next by checking their database records and switching among
 * four panels: loading, profile missing, profile not verified, and profile exists. onCreate reads
 * the profile under the node named by R.string.db_user_profiles_node. A verified profile leads to
 * checkSearch, which reads the user's entry under R.string.db_search_node to pick the text for the
 * profile-exists panel. The navigation methods take a View so a layout can bind them as click
 * handlers. Each one starts the next screen and finishes this one.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class PostLogin extends AppCompatActivity {

    /**
     * Each branch below sets all four panels, so exactly one is visible after any branch runs.
     */
    View cl_user_exist_not_verified, cl_user_exists, cl_user_doesnt_exist, cl_loading;
    TextView tv_user_exist;

    FirebaseDatabase firebaseDatabase;
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;

    DatabaseReference user, search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_login);

        firebaseDatabase = FirebaseDatabase.getInstance();
        user = firebaseDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        search = firebaseDatabase.getReference().child(getString(R.string.db_search_node));
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();

        initViews();

        if (firebaseUser.getUid() != null){

            // addValueEventListener stays registered, so the panels update again whenever this
            // profile changes while the activity is alive.
            user.child(firebaseUser.getUid()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()){

                        Registration profile = dataSnapshot.getValue(Registration.class);

                        // A null mapping leaves the panels as they were, so the loading panel
                        // stays up.
                        if (profile != null){

                            // Verification is checked on the profile record first, and only a
                            // verified profile goes on to the search record.
                            if (!profile.isVerified()){

                                cl_loading.setVisibility(View.GONE);
                                cl_user_exists.setVisibility(View.GONE);
                                cl_user_doesnt_exist.setVisibility(View.GONE);
                                cl_user_exist_not_verified.setVisibility(View.VISIBLE);

                            } else {

                                checkSearch();

                            }
                        }

                    } else {

                        cl_loading.setVisibility(View.GONE);
                        cl_user_exists.setVisibility(View.GONE);
                        cl_user_doesnt_exist.setVisibility(View.VISIBLE);
                        cl_user_exist_not_verified.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    public void checkSearch() {

        search.child(firebaseUser.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // If the search entry is missing or maps to null, nothing changes and the loading
                // panel stays visible.
                if (dataSnapshot.exists()){

                    Registration profile = dataSnapshot.getValue(Registration.class);

                    if (profile != null){

                        // Both branches show the profile-exists panel. The search record's
                        // verified flag only picks which message tv_user_exist shows.
                        if (profile.isVerified()){

                            tv_user_exist.setText(R.string.profile_exists_admin_verified);
                            cl_loading.setVisibility(View.GONE);
                            cl_user_exists.setVisibility(View.VISIBLE);
                            cl_user_doesnt_exist.setVisibility(View.GONE);
                            cl_user_exist_not_verified.setVisibility(View.GONE);

                        } else {

                            tv_user_exist.setText(R.string.profile_exists_admin_not_verified);
                            cl_loading.setVisibility(View.GONE);
                            cl_user_exists.setVisibility(View.VISIBLE);
                            cl_user_doesnt_exist.setVisibility(View.GONE);
                            cl_user_exist_not_verified.setVisibility(View.GONE);

                        }

                    }

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    public void ToLandingScreen(View view){
        startActivity(new Intent(this, LandingScreen.class));
        // finish() removes this screen, so pressing Back on the next screen does not return here.
        // The other two navigation methods do the same.
        finish();
    }

    /**
     * This must run before any listener fires, because the callbacks use these fields. onCreate
     * calls it before registering the first listener.
     */
    public void initViews(){
        cl_loading = findViewById(R.id.cl_loading);
        cl_user_exists = findViewById(R.id.cl_user_exists);
        cl_user_exist_not_verified = findViewById(R.id.cl_user_exist_not_verified);
        cl_user_doesnt_exist = findViewById(R.id.cl_user_doesnt_exist);

        tv_user_exist = findViewById(R.id.tv_user_exist);

    }

    public void toProfileCreation(View view) {

        Intent i = new Intent(this, ProfileCreation.class);
        startActivity(i);
        finish();

    }

    public void toVerify(View view){

        Intent i = new Intent(this, Verification.class);
        startActivity(i);
        finish();

    }

}
