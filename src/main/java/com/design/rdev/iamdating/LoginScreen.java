/*
 * Runs the entry screen, where one layout holds a login panel and a registration panel that are
 * swapped by visibility. Registration creates a Firebase Auth account, writes its uid and
 * messaging token under the device-token node, and hands over to ProfileCreation. Login signs in,
 * schedules NotificationJobService, then CheckIfAppIsUpToDate reads the stored app version once
 * and either offers a store update or routes to AdminCP for one fixed address or to PostLogin.
 * onCreate must run first, since every handler uses the views and Firebase references it binds,
 * and onActivityResult feeds the Facebook share callback created there.
 */
package com.design.rdev.iamdating;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;

/**
 * The public methods that take a single View are shaped to serve as click handlers; each reads the
 * fields bound in onCreate, so none of them may run before it.
 */
public class LoginScreen extends AppCompatActivity {
    // Debugging
    private static final String TAG = LoginScreen.class.getSimpleName();

    // Variables
    EditText username, password, email_original, pass_original;
    Button login,register;
    TextView tv_email, tv_password, tv_check_version;
    FirebaseDatabase mDatabase;
    DatabaseReference tokenReference, versionControl;
    DatabaseReference mReference,mSearch;
    Context mContext;
    View login_view,reg_view,email_verify;
    public static final String URL="url";
    FirebaseUser current_user;
    Calendar calendar;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    ImageButton shareButton;
    ShareDialog shareDialog;
    CallbackManager callbackManager;
    public static final int PLUS_ONE_REQUEST_CODE =1;

    FirebaseAuth mAuth;
    // Views
    ProgressBar pb_loading, pb_ckeck_version;
    CheckBox cb_privacy_policy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);
        // Keeps the soft keyboard closed when the screen opens, even though the first panel holds
        // text fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN

        );
        // Opens a private preferences file whose name comes from a string resource, so it is
        // shared with any other code that uses the same resource.
        preferences=getSharedPreferences(getString(R.string.profile_data),MODE_PRIVATE);
        calendar=Calendar.getInstance();

        // Login and register screens in FrameLayout
        login_view=findViewById(R.id.login_screen);
        reg_view=findViewById(R.id.reg_screen);
        email_verify=findViewById(R.id.email_verify);


        // Firebase initialization
        mDatabase=FirebaseDatabase.getInstance();
        mAuth=FirebaseAuth.getInstance();
        current_user=mAuth.getCurrentUser();
        // Verify email needs a signed-in user, so its panel shows only when there is one
        email_verify.setVisibility(current_user == null ? View.GONE : View.VISIBLE);
        // CheckIfAppIsUpToDate reads this node. The key contains a space and must match the
        // database exactly.
        versionControl=mDatabase.getReference().child("version control");



        // Sign up views and progress bars
        email_original=(EditText)findViewById(R.id.et_email);
        pass_original=(EditText)findViewById(R.id.et_reg_password);
        register=(Button)findViewById(R.id.btn_register_submit);
        pb_loading=(ProgressBar)findViewById(R.id.pb_loading);
        pb_ckeck_version=(ProgressBar)findViewById(R.id.pb_ckeck_version);
        cb_privacy_policy=(CheckBox)findViewById(R.id.cb_privacy_policy);

        // Login screen views
        username=(EditText)findViewById(R.id.et_username);
        password=(EditText)findViewById(R.id.et_password);
        login=(Button)findViewById(R.id.btn_login);
        tv_email=(TextView)findViewById(R.id.tv_username);
        tv_password=(TextView)findViewById(R.id.tv_password);
        tv_check_version=(TextView)findViewById(R.id.tv_check_version);
        mContext=this;

        // Facebook share button implementation
        shareButton=(ImageButton)findViewById(R.id.btn_fb_share);
        // The manager must exist before registerCallback below. The share dialog reports back
        // through onActivityResult, which passes each result to this same manager.
        callbackManager=CallbackManager.Factory.create();
        shareDialog=new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Toast.makeText(LoginScreen.this,"You have shared this app",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {

            }
        });
        // The click listener is attached only when the device can show a link share dialog;
        // otherwise tapping the share button does nothing.
        if(ShareDialog.canShow(ShareLinkContent.class)){
            ShareLinkContent linkContent=new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.design.rdev.iamdating"))
                    .setQuote("I have downloaded an \"I am Dating!\" app!").build();

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NATIVE mode asks for the installed Facebook app's dialog instead of a web
                    // one.
                    shareDialog.show(linkContent, ShareDialog.Mode.NATIVE);
                }
            });

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this hand-off the share callback never runs, so the "shared" toast would never
        // appear.
        callbackManager.onActivityResult(requestCode,resultCode,data);

    }
    // Register button in login screen implementation
    public void Doregister(View view){
        // INVISIBLE rather than GONE matters: Back treats an INVISIBLE login panel as the sign
        // that the registration panel is showing.
        login_view.setVisibility(View.INVISIBLE); // Login screen layout becomes invisible
        reg_view.setVisibility(View.VISIBLE); // Register screen becomes visible

        
        // Clear input left from a previous session
        email_original.clearFocus();
        pass_original.clearFocus();
        email_original.clearComposingText();
        email_original.setText("");
        pass_original.setText("");

        // Register button action
        register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both values are read at tap time, so text typed after the panel opened is what
                // gets sent.
                final String email=email_original.getText().toString();
                final String password=pass_original.getText().toString();
                // Checks run in a fixed order: the privacy box first, then blank fields. An
                // unchecked box with empty fields shows the dialog, not the blank-field toast.
                if(!cb_privacy_policy.isChecked()){
                    // Show alert dialog if privacy policy is not checked
                    AlertDialog.Builder builder=new AlertDialog.Builder(LoginScreen.this);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(getString(R.string.not_agreed));
                    builder.setTitle("Check privacy policy!");
                    builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog=builder.create();
                    dialog.show();
                }else if(email.isEmpty() || password.isEmpty()){
                    Toast.makeText(LoginScreen.this,"Fields must not be blank",Toast.LENGTH_SHORT).show();
                }
                else {
                    // Firebase authentication
                    mAuth.createUserWithEmailAndPassword(email,password).addOnCompleteListener(LoginScreen.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if(task.isSuccessful()){
                                // The new account has no profile yet: AdminCP's "users without profile" list reads this entry
                                tokenReference=mDatabase.getReference().child(getString(R.string.device_token_node)).child(mAuth.getCurrentUser().getUid());
                                tokenReference.child("uid").setValue(mAuth.getCurrentUser().getUid());
                                tokenReference.child("notification_token").setValue(FirebaseInstanceId.getInstance().getToken());
                                // If tasks is successful reg screen becomes invisible and login becomes visible
                                reg_view.setVisibility(View.GONE);
                                login_view.setVisibility(View.VISIBLE);
                                // Start new activity
                                Intent intent=new Intent(LoginScreen.this,ProfileCreation.class);
                                startActivity(intent);
                                // Finishing removes this screen from the back stack, so Back from
                                // profile creation does not return to registration.
                                finish();
                            }else{
                                // Retry and show the failure reason
                                mAuth.createUserWithEmailAndPassword(email,password).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Toast.makeText(LoginScreen.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });

                }
            }
        });
    }


    // If back is pressed while reg screen
    public void Back(View view){
        // Acts only after Doregister has hidden the login panel; in any other state the call
        // changes nothing.
        if(login_view.getVisibility()==View.INVISIBLE){
            login_view.setVisibility(View.VISIBLE);
            reg_view.setVisibility(View.INVISIBLE);
        }
    }

    // While loggin in
    public void DoLogin(View view){
        reg_view.setVisibility(View.INVISIBLE);
        
        final String user_name=username.getText().toString();
        String pass=password.getText().toString();
        // The email is checked before the password, so with both empty only the email label turns
        // red and only the email toast appears.
        if(user_name.equals("")){
            tv_email.setText(getString(R.string.no_blanks));
            tv_email.setTextColor(Color.RED);
            Toast.makeText(LoginScreen.this,getString(R.string.blank_email),Toast.LENGTH_LONG).show();
            pb_loading.setVisibility(View.INVISIBLE);
            login_view.setVisibility(View.VISIBLE);
        }else{
            if(pass.equals("")){
                tv_password.setText(getString(R.string.no_blanks));
                tv_password.setTextColor(Color.RED);
                Toast.makeText(LoginScreen.this,getString(R.string.blank_password),Toast.LENGTH_LONG).show();
                pb_loading.setVisibility(View.INVISIBLE);
                login_view.setVisibility(View.VISIBLE);
            }else{
                // DO LOGIN
                if( !(user_name.equals("")) && !(pass.equals("") )){
                   // On success the notification job is scheduled first, then the version check,
                   // which gets the typed email to choose the next screen.
                   mAuth.signInWithEmailAndPassword(user_name,pass).addOnCompleteListener(LoginScreen.this, new OnCompleteListener<AuthResult>() {
                       @Override
                       public void onComplete(@NonNull Task<AuthResult> task) {
                           if(task.isSuccessful()){
                               NotificationJobService.schedule(LoginScreen.this);
                               CheckIfAppIsUpToDate(user_name);
                           }
                       }
                   });
                    mAuth.signInWithEmailAndPassword(user_name,pass).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Restores the login panel and hides the spinner so the user can try
                            // again; the reason goes only to the log, not to the screen.
                            pb_loading.setVisibility(View.INVISIBLE);
                            login_view.setVisibility(View.VISIBLE);
                            Log.e(TAG,e.getLocalizedMessage());
                            Log.i(TAG,e.getLocalizedMessage(),e.getCause());
                        }
                    });
                }else{
                    tv_email.setText(getString(R.string.no_blanks));
                    tv_email.setTextColor(Color.RED);
                    tv_password.setText(getString(R.string.no_blanks));
                    tv_password.setTextColor(Color.RED);
                    Toast.makeText(LoginScreen.this,getString(R.string.blank_email_and_password),Toast.LENGTH_LONG).show();
                    pb_loading.setVisibility(View.INVISIBLE);
                    login_view.setVisibility(View.VISIBLE);

                }
            }

        }

    }

    // If back is hit while on login  screen
    @Override
    public void onBackPressed() {
        // super.onBackPressed closes this activity; the home intent that follows brings the
        // launcher forward instead of any earlier screen.
        super.onBackPressed();
        // Go to home screen
        Intent intent=new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK makes the launcher open in its own task rather than on top of this app's stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    // To privacy polic button action
    public void toPrivacyPolicy(View view){
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://site.example/privacy/home"));
        startActivity(intent);

    }

    // Verify email
    public void verifyEmail(View view){

        // Needs a signed-in user; onCreate shows the panel holding this action only when one
        // existed at that moment.
        mAuth.getCurrentUser().sendEmailVerification().addOnCompleteListener(LoginScreen.this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isSuccessful()){
                    Toast.makeText(LoginScreen.this, "Check your email address!", Toast.LENGTH_LONG).show();
                }else {
                    // String.valueOf keeps a missing exception from throwing; the toast then reads
                    // "null".
                    Toast.makeText(LoginScreen.this,String.valueOf(task.getException()),Toast.LENGTH_LONG).show();
                }
            }
        });

    }
    // Send feedback button action
    public void sendFeedback(View view){
        // SENDTO with a mailto URI limits the choices to apps that handle email.
        Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "I am Dating App feedback");
        startActivity(Intent.createChooser(intent, "Choose your email app:"));
    }

    // Check if the app is up to date
    public void CheckIfAppIsUpToDate(final String user_name){
        // Hides the login button while the check runs, so a second tap cannot start another check.
        login.setVisibility(View.INVISIBLE);
        pb_ckeck_version.setVisibility(View.VISIBLE);
        tv_check_version.setVisibility(View.VISIBLE);
        // Reads the node once and stops listening, so a later change in the database does not fire
        // this callback again.
        versionControl.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final @NonNull DataSnapshot dataSnapshot) {
                Double latestVersion=dataSnapshot.child("app version").getValue(Double.class);
                // Both versions are compared as decimals, not as release strings. For example,
                // stored 1.3 against local 1.2 asks for an update, while a local "1.10" parses as
                // 1.1, which counts as older than a stored 1.2.
                Double currentVersion= Double.parseDouble(getString(R.string.app_version));

                // Strictly greater: when the versions are equal, or the local one is higher, login
                // goes on.
                if(latestVersion>currentVersion){
                    login.setVisibility(View.VISIBLE);
                    pb_ckeck_version.setVisibility(View.INVISIBLE);
                    tv_check_version.setVisibility(View.INVISIBLE);
                    //Show alert dialog, update yes/no
                    AlertDialog.Builder builder=new AlertDialog.Builder(LoginScreen.this);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(getString(R.string.old_version));
                    builder.setTitle(getString(R.string.update_available));
                    builder.setPositiveButton("Go to app store!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String appName=getPackageName();
                            try {
                                // The market scheme opens the store app. When no activity handles
                                // it, the catch falls back to the store's web page.
                                LoginScreen.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appName)));
                            }catch (android.content.ActivityNotFoundException e){
                                LoginScreen.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appName)));
                            }
                            dialog.cancel();
                        }
                    });


                    AlertDialog dialog=builder.create();
                    dialog.show();
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            final String appName=getPackageName();
                            try {
                                LoginScreen.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appName)));
                            }catch (android.content.ActivityNotFoundException e){
                                LoginScreen.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appName)));
                            }
                        }
                    });
                }else {
                    Toast.makeText(LoginScreen.this,"Your app is up to date",Toast.LENGTH_LONG).show();
                    pb_loading.setVisibility(View.VISIBLE);
                    login_view.setVisibility(View.GONE);
                        // An exact, case-sensitive match against the typed email; the same address
                        // typed with different letter case goes to PostLogin.
                        if(user_name.equals("admin@app.example")){
                            Intent intent=new Intent(LoginScreen.this, AdminCP.class);
                            startActivity(intent);
                            finish();
                        }else {
                            // Start new activity
                        Intent intent=new Intent(LoginScreen.this, PostLogin.class);
                        startActivity(intent);
                        pb_loading.setVisibility(View.INVISIBLE);
                        finish();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // The version could not be read: the login button comes back with the reason
                login.setVisibility(View.VISIBLE);
                pb_ckeck_version.setVisibility(View.INVISIBLE);
                tv_check_version.setVisibility(View.INVISIBLE);
                Toast.makeText(LoginScreen.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens Donate without finishing this screen, so Back returns here.
     */
    public void toDonate(View view){
        Intent intent=new Intent(LoginScreen.this,Donate.class);
        startActivity(intent);

    }


}
