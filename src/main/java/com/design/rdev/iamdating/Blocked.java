/*
 * Shows the other user's nickname and a sentence saying which side of a block the current user is
 * on. onCreate reads the block direction and the other user's id from the launching intent, then
 * opens the profiles node. getUserData listens on that user's profile and fills both text views
 * each time the profile is delivered. Pronouns are chosen from the stored gender inside the same
 * callback, just before the sentence that uses them is built.
 */
package com.design.rdev.iamdating;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Blocked extends AppCompatActivity {

    FirebaseDatabase firebaseDatabase;
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;
    String blocked_by, himOrHer, hisOrHer, heOrShe;

    TextView tv_user_name, tv_blocked_by;
    Button btn_close;

    DatabaseReference user_profiles_reference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_layout);

        initViews();

        Intent intent = getIntent();
        // Checked against "me" (the current user placed the block) and "oposer" (the other user
        // did); any other value leaves the reason text as the layout set it.
        blocked_by = intent.getStringExtra("blocked_by");
        // Id of the other user, whose profile is loaded below.
        String opposer = intent.getStringExtra(getString(R.string.pref_user_Id));


        firebaseDatabase = FirebaseDatabase.getInstance();
        user_profiles_reference = firebaseDatabase.getReference().child(getString(R.string.db_user_profiles_node));

        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();


        getUserData(opposer);
    }

    private void initViews() {
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_blocked_by = (TextView) findViewById(R.id.tv_blocked_by);

        btn_close = (Button) findViewById(R.id.btn_close);
    }


    public void getUserData(String opposer) {
        // addValueEventListener keeps listening after the first read, so edits to that profile
        // redraw the screen while it is open.
        user_profiles_reference.child(opposer).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Registration registration = dataSnapshot.getValue(Registration.class);
                // A missing profile node maps to null, and then neither view is changed.
                if (registration == null) {
                    return;
                }
                tv_user_name.setText(registration.getNickname());

                // Only the exact strings "Male" and "Female" choose pronouns.
                if(registration.getUser_gender().equals("Male")){
                    himOrHer = "him";
                    hisOrHer = "his";
                    heOrShe = "he";
                }else if(registration.getUser_gender().equals("Female")){
                    himOrHer = "her";
                    hisOrHer = "her";
                    heOrShe = "she";
                }

                // Example: a female profile with blocked_by "oposer" shows "Has blocked you from
                // visiting her profile".
                if(blocked_by.equals("me")){
                    tv_blocked_by.setText(String.format("Was blocked by you. This means that, you can not view %s profile and %s is blocked from viewing your profile", hisOrHer, heOrShe));
                }else if(blocked_by.equals("oposer")){
                    tv_blocked_by.setText(String.format("Has blocked you from visiting %s profile", hisOrHer));
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }



    public void toClose(View v){
        finish();
    }
}
