/*
 * Takes a signed-in user through sending a photo for identity checking, across three panels shown
 * in turn: a start panel, a photo panel and a finish panel. onCreate sets up the views,
 * preferences and Firebase handles and asks for storage read access. The flow then needs
 * StartVerification, getPhoto, upload and FinishVerification to run in that order. The picked
 * image's Uri is kept in file_path, which onActivityResult fills and upload reads. upload stores
 * the file and writes its download link under the Administrator node. FinishVerification marks the
 * profile verified in both the database and the shared preferences, then returns to the login
 * screen.
 */
package com.design.rdev.iamdating;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.IOException;

public class Verification extends AppCompatActivity {
    ImageView iv_verification_photo;
    Button btn_getPhoto,btn_send;
    FirebaseDatabase mDatabase;
    /**
     * mAdminReference and userRef both point at the database root, while adminRef points at its
     * Administrator child.
     */
    DatabaseReference mAdminReference,userRef,searchRef,adminRef;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    ProgressBar upload_progress;
    /**
     * Null until a picker result carrying a Uri arrives. upload starts a transfer only when this
     * is set.
     */
    Uri file_path;
    StorageReference storageReference;
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;
    View cl_starting_point,cl_verification,cl_finish;
    TextView tv_progress_text;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_layout);

        initViews();

        // The same profile_data preferences file that FinishVerification later writes the verified
        // flag into.
        preferences = getSharedPreferences(getString(R.string.profile_data),MODE_PRIVATE);
        storageReference = FirebaseStorage.getInstance().getReference();
        firebaseAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();
        mAdminReference = mDatabase.getReference();
        userRef = mDatabase.getReference();

        adminRef = mDatabase.getReference().child("Administrator");

        // upload and FinishVerification both call getUid on this user, so the screen requires
        // someone to be signed in.
        firebaseUser = firebaseAuth.getCurrentUser();

        // The permission request is asynchronous, so onCreate does not wait for the user's answer.
        checkPermissions();
    }

    public void initViews(){

        cl_starting_point = findViewById(R.id.cl_starting_point);
        cl_verification = findViewById(R.id.cl_verification);
        cl_finish = findViewById(R.id.cl_finish);

        iv_verification_photo = findViewById(R.id.iv_profile_photo);

        btn_getPhoto = findViewById(R.id.btn_getPhoto);
        btn_send = findViewById(R.id.btn_send);

        tv_progress_text = findViewById(R.id.tv_progress_text);

        upload_progress = findViewById(R.id.upload_progress);
    }

    /**
     * Swaps the start panel for the photo panel. The finish panel stays hidden until an upload
     * succeeds.
     */
    public void StartVerification(View v){
        cl_starting_point.setVisibility(View.GONE);
        cl_verification.setVisibility(View.VISIBLE);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermissions(){
        // Asks for read access only when it has not been granted yet. Request code 1001 identifies
        // this request.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            int storagePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if(storagePermission != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1001);
            }
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public void getPhoto(View v) {

        // The buttons are swapped before the picker returns. onActivityResult swaps them back if
        // no photo has ever been chosen.
        btn_getPhoto.setVisibility(View.GONE);
        btn_send.setVisibility(View.VISIBLE);

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 71 links the chooser's result to the checks in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select photo"), 71);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for code 71 that carries a Uri is taken. A cancelled picker
        // falls through to the else branch.
        if (requestCode == 71 && resultCode == RESULT_OK && data != null && data.getData() != null) {

            file_path = data.getData();

            try {
                // The image is decoded only to preview it. If reading fails, the error is printed
                // but file_path has already been kept, so upload can still send the file.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        getContentResolver(), file_path);
                iv_verification_photo.setImageBitmap(bitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 71 && file_path == null) {
            // No photo was chosen: offer the picker again instead of a send with nothing to upload
            btn_getPhoto.setVisibility(View.VISIBLE);
            // If an earlier photo was chosen and a later pick is cancelled, file_path keeps the
            // earlier Uri and the send button stays visible, so that earlier photo is what gets
            // sent.
            btn_send.setVisibility(View.GONE);
        }
    }

    public void upload(View v){
        upload_progress.setVisibility(View.VISIBLE);
        tv_progress_text.setVisibility(View.VISIBLE);
        btn_send.setVisibility(View.GONE);

        final String userId = firebaseUser.getUid();

        if(file_path != null) {
            // The storage path is verification_photos/users/<uid>/<last Uri segment>. For uid
            // "abc" and a Uri ending in "1234", the path is verification_photos/users/abc/1234,
            // and picking the same file again overwrites that object.
            StorageReference ref = storageReference.child("verification_photos").child("users").child(userId + "/" + file_path.getLastPathSegment());
            ref.putFile(file_path)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {

                            // The download URL is a second asynchronous request made after the
                            // upload finishes. The database writes and the panel change wait for
                            // it.
                            taskSnapshot.getMetadata().getReference().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {

                                    String photoLink = uri.toString();

                                    // Three separate writes under
                                    // Administrator/verifications/<uid> store the link, the uid
                                    // and verified = false. FinishVerification later sets a
                                    // different verified flag, in the user profile node.
                                    mAdminReference.child("Administrator").child("verifications").child(userId).child("photo_url").setValue(photoLink);
                                    mAdminReference.child("Administrator").child("verifications").child(userId).child("uid").setValue(userId);
                                    mAdminReference.child("Administrator").child("verifications").child(userId).child("verified").setValue(false);

                                    // adminRef already points at Administrator, so this writes
                                    // Administrator/new_user_profile/<uid>/verificationComplete.
                                    adminRef.child("new_user_profile").child(firebaseUser.getUid()).child("verificationComplete").setValue(true);

                                    cl_verification.setVisibility(View.GONE);
                                    cl_finish.setVisibility(View.VISIBLE);

                                }
                            });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(Verification.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            // Lets the user send again
                            btn_send.setVisibility(View.VISIBLE);
                        }
                    }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // For example, 512 of 2048 bytes gives 25.0, which shows as "25%" and
                            // sets the bar to 25. The "%%" in the format adds the literal percent
                            // sign.
                            double progress = (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                            tv_progress_text.setText(String.format("%s%%", String.valueOf(Math.round(progress))));
                            upload_progress.setProgress((int) progress);

                        }
                    });
        }
    }

    public void FinishVerification(View v){
        // Writes verified = true under the profile node named by db_user_profiles_node. The
        // Administrator entry keeps its own false flag.
        userRef.child(getString(R.string.db_user_profiles_node)).child(firebaseUser.getUid()).child("verified").setValue(true);

        // apply saves the flag in the background, but the in-memory preferences already hold it
        // when the next screen starts.
        editor = preferences.edit();
        editor.putBoolean(getString(R.string.pref_verified),true);
        editor.apply();

        // finish removes this screen so that back navigation does not return to it.
        startActivity(new Intent(this,LoginScreen.class));
        finish();
    }

}
