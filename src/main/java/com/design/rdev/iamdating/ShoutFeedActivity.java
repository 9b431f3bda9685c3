/*
 * Shows a live feed of shouts from the database and lets the signed-in user post a new one,
 * optionally with a picked image, paid for in credits. onCreate sizes the window, sets the cost
 * label from the stored VIP flag, attaches one child listener that appends each shout and fetches
 * its author's profile, then marks the user online. SendShout reads the stored credit balance,
 * uploads any picked image to storage first, then pushes the shout and writes the reduced balance
 * to preferences and to both the profile and search nodes. The picking flag lets the image chooser
 * cover the screen without onStop finishing the activity, and onDestroy marks the user offline and
 * detaches the feed listener.
 */
package com.design.rdev.iamdating;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.ShoutHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShoutFeedActivity extends AppCompatActivity {

    /**
     * Shout text cap in characters; SendShout installs it as a LengthFilter on each call, so it
     * limits only text typed after the first send attempt.
     */
    private static final int DEFAULT_MSG_LENGTH_LIMIT = 150;
    TextView tv_cost, tv_no_attachment, tv_post_shout_text;
    EditText et_shout_text;
    ImageView iv_attachment_img, iv_extend;
    ProgressBar upload_progress;
    Button btn_add_image, btn_submit_extended_shout;
    ShoutFeedAdapter shoutFeedAdapter;
    RecyclerView rv_shout_feed;

    /**
     * Content URI of the picked image, set by onActivityResult and cleared after a successful
     * upload; when it is non-null, SendShout takes the upload path.
     */
    Uri file_path;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Parallel lists: the shout at position i and its author's profile at the same position i,
     * both filled by the child listener and handed together to the adapter.
     */
    ArrayList<ShoutHelper> shoutHelperArrayList = new ArrayList<>();
    ArrayList<Registration> reg_list = new ArrayList<>();
    /**
     * Kept so onDestroy can detach the feed listener; it is assigned only when PopulateShoutFeed
     * runs with false.
     */
    ChildEventListener shoutsListener;

    FirebaseUser current_user;
    DatabaseReference userReference, shoutsReference, searchReference;
    FirebaseAuth firebaseAuth;
    FirebaseDatabase firebaseDatabase;
    /**
     * Holds the most recently added shout; onChildAdded overwrites it for each child.
     */
    ShoutHelper shoutHelper;
    Registration registration;

    View cl_editor;
    // True while the image picker covers the screen, so that onStop keeps the screen for its result.
    boolean picking = false;

    StorageReference storageReference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shout_feed_layout);

        // Firebase references and views must exist before the cost label, the feed and the online
        // status below use them.
        InitFirebase();
        InitViews();
        checkPermissions();


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Shrinks the window to 90% of the screen in each dimension, e.g. 1080x1920 pixels becomes
        // 972x1728.
        getWindow().setLayout((int) (width * .9), (int) (height * .9));

        preferences = this.getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        // A missing VIP key reads as false and shows the basic cost; Boolean.valueOf only boxes
        // the stored flag.
        if (Boolean.valueOf(preferences.getBoolean(getString(R.string.pref_vip), false))) {
            tv_cost.setText(getString(R.string.vip_shout_cost));
        } else {
            tv_cost.setText(getString(R.string.basic_shout_cost));
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout draws position 0 at the bottom, so shouts appended last appear at the top
        // of the list.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        rv_shout_feed.setLayoutManager(layoutManager);
        // false attaches the live listener; for true PopulateShoutFeed does nothing.
        PopulateShoutFeed(false);

        // onStart also calls setOnline, so on first launch the online status is written twice.
        setOnline();
    }

    /**
     * Resolves the profile, search and shout nodes from string resources and caches the signed-in
     * user; every later uid lookup in this class dereferences current_user, so a signed-in user is
     * a precondition.
     */
    public void InitFirebase() {
        firebaseDatabase = FirebaseDatabase.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();
        userReference = firebaseDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        searchReference = firebaseDatabase.getReference().child(getString(R.string.db_search_node));
        shoutsReference = firebaseDatabase.getReference().child(getString(R.string.shout_node));
        firebaseAuth = FirebaseAuth.getInstance();
        current_user = firebaseAuth.getCurrentUser();
    }

    /**
     * Binds the layout's widgets and wires the text watcher; it must run before any click handler
     * or the feed code touches these fields.
     */
    public void InitViews() {
        tv_cost = (TextView) findViewById(R.id.tv_cost);
        tv_no_attachment = (TextView) findViewById(R.id.tv_no_attachment);
        tv_post_shout_text = (TextView) findViewById(R.id.tv_post_shout_text);
        cl_editor = findViewById(R.id.cl_editor);
        et_shout_text = (EditText) findViewById(R.id.et_shout_text);
        btn_add_image = (Button) findViewById(R.id.btn_add_image);
        btn_submit_extended_shout = (Button) findViewById(R.id.btn_submit_extended_shout);
        iv_attachment_img = (ImageView) findViewById(R.id.iv_attachment_img);
        iv_extend = (ImageView) findViewById(R.id.iv_extend);
        rv_shout_feed = (RecyclerView) findViewById(R.id.rv_shout_feed);
        upload_progress = (ProgressBar) findViewById(R.id.upload_progress);
        // An empty text makes SendShout set the button unclickable; typed text makes it clickable again.
        et_shout_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // trim makes whitespace-only text count as empty, e.g. three spaces leave the
                // button unclickable.
                if (et_shout_text.getText().toString().trim().length() == 0) {
                    btn_submit_extended_shout.setClickable(false);
                } else {
                    btn_submit_extended_shout.setClickable(true);
                }
            }
        });
    }

    /**
     * Click handler that reveals the editor panel; SendShout hides it again with GONE after a
     * send.
     */
    public void ShowEditor(View view) {
        cl_editor.setVisibility(View.VISIBLE);
    }

    /**
     * Attaches one child listener to the shout node that appends each shout and starts a profile
     * read for its author; the adapter is built from the two parallel lists inside the profile
     * callback.
     */
    public void PopulateShoutFeed(boolean isChanged) {
        if (!isChanged) {
            shoutsListener = shoutsReference.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    // On attach, each existing shout arrives through this callback once, then each
                    // newly pushed one, so the list grows in database key order.
                    shoutHelper = dataSnapshot.getValue(ShoutHelper.class);
                    shoutHelperArrayList.add(shoutHelper);
                    // The shouter's profile is read once and kept at the shout's own index, whatever
                    // order the replies come in.
                    reg_list.add(null);
                    final int index = reg_list.size() - 1;

                    // One single-value read per shout, keyed by the shout's uid; the reply may
                    // arrive after later shouts have been appended, which is why the index is
                    // captured.
                    userReference.child(shoutHelper.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            Registration reg = dataSnapshot.getValue(Registration.class);
                            reg_list.set(index, reg);

                            // The adapter is rebuilt and reattached after every profile arrives,
                            // so entries whose profile has not come back yet are passed as null.
                            shoutFeedAdapter = new ShoutFeedAdapter(ShoutFeedActivity.this, shoutHelperArrayList, reg_list);
                            rv_shout_feed.setAdapter(shoutFeedAdapter);
                            shoutFeedAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            userReference.removeEventListener(this);
                        }
                    });

                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    // A change, removal or move of any shout, or a cancellation, detaches this
                    // listener, so no further shouts are appended to the feed until the activity
                    // is created again.
                    shoutsReference.removeEventListener(this);
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    shoutsReference.removeEventListener(this);
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    shoutsReference.removeEventListener(this);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    shoutsReference.removeEventListener(this);
                }
            });

        }

    }

    /**
     * Click handler for submit. It reads the balance and VIP flag, rejects blank text, then either
     * uploads the picked image and posts in the upload callback, or posts at once. VIP shouts cost
     * 20 credits and others 50; e.g. a stored balance of "70" becomes "50" for VIP or "20" for
     * basic, written to preferences and mirrored as a string to the user's profile and search
     * entries.
     */
    public void SendShout(View view) {
        // The balance is stored as a string and defaults to empty when the key is absent;
        // Integer.parseInt below throws NumberFormatException for an empty or non-numeric value.
        final String credit_amount = preferences.getString(getString(R.string.pref_credit_amount), "");
        final boolean vip = preferences.getBoolean(getString(R.string.pref_vip), false);

        // setFilters replaces any existing filters and does not re-filter text already in the
        // field.
        et_shout_text.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(DEFAULT_MSG_LENGTH_LIMIT)
        });
        // Blank text disables the button and posts nothing; the text watcher re-enables it once
        // text is typed.
        if (et_shout_text.getText().toString().trim().equals("")) {
            btn_submit_extended_shout.setClickable(false);
        } else {
            final String f_text = et_shout_text.getText().toString();
            if (file_path != null) {
                btn_add_image.setVisibility(View.INVISIBLE);
                // Storage path is shout_attachments/<uid>/<last segment of the picked URI>, so a
                // second upload with the same last segment writes to the same object.
                StorageReference reference = storageReference.child("shout_attachments")
                        .child(current_user.getUid() + "/" + file_path.getLastPathSegment());

                reference.putFile(file_path)
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                // The download URL is fetched in a second async step after the
                                // upload succeeds; only that URL, not the local URI, is stored in
                                // the shout.
                                Task<Uri> downloadUri = taskSnapshot.getMetadata().getReference().getDownloadUrl();
                                downloadUri.addOnSuccessListener(new OnSuccessListener<Uri>() {
                                    @Override
                                    public void onSuccess(Uri uri) {
                                        String url = uri.toString();

                                        ShoutHelper shout = new ShoutHelper(
                                                getDateAndTime(),
                                                f_text,
                                                current_user.getUid(),
                                                url
                                        );

                                        // The editor is hidden and file_path cleared before the
                                        // credit check, so an upload followed by too few credits
                                        // still discards the attachment and closes the editor.
                                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photos_icon);
                                        cl_editor.setVisibility(View.GONE);
                                        iv_attachment_img.setVisibility(View.INVISIBLE);
                                        tv_no_attachment.setVisibility(View.VISIBLE);
                                        file_path = null;
                                        upload_progress.setVisibility(View.INVISIBLE);
                                        btn_add_image.setVisibility(View.VISIBLE);

                                        // Both tiers push exactly one shout when the balance
                                        // covers the cost; the VIP branch saves the balance before
                                        // pushing, the basic branch after.
                                        if (vip) {
                                            if (Integer.parseInt(credit_amount) < 20) {
                                                Toast.makeText(ShoutFeedActivity.this, "You don't have enough credits", Toast.LENGTH_LONG).show();
                                            } else {

                                                String new_amount = String.valueOf(Integer.parseInt(credit_amount) - 20);
                                                editor = preferences.edit();
                                                editor.putString(getString(R.string.pref_credit_amount), new_amount);
                                                editor.apply();

                                                // The new balance is read back from preferences;
                                                // apply has already updated the in-memory values, so
                                                // this returns new_amount.
                                                userReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount), ""));
                                                searchReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount), ""));
                                                shoutsReference.push().setValue(shout);
                                                et_shout_text.setText("");
                                                iv_attachment_img.setImageBitmap(icon);
                                            }
                                        } else {
                                            if (Integer.parseInt(credit_amount) < 50) {
                                                Toast.makeText(ShoutFeedActivity.this, "You don't have enough credits", Toast.LENGTH_LONG).show();
                                            } else {

                                                shoutsReference.push().setValue(shout);
                                                et_shout_text.setText("");
                                                String new_amount = String.valueOf(Integer.parseInt(credit_amount) - 50);
                                                editor = preferences.edit();
                                                editor.putString(getString(R.string.pref_credit_amount), new_amount);
                                                editor.apply();
                                                userReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount), ""));
                                                searchReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount), ""));
                                            }
                                        }
                                    }
                                });
                            }
                        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                // Percentage of bytes sent, e.g. 512 of 2048 bytes gives 25.0,
                                // which the cast turns into 25.
                                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                                upload_progress.setProgress((int) progress);
                            }
                        });

            } else {
                // Without a picked image the attachment URL is an empty string and the shout is
                // posted within this call, with no storage step.
                ShoutHelper no_attachment_shout = new ShoutHelper(
                        getDateAndTime(),
                        f_text,
                        current_user.getUid(),
                        ""
                );

                // The editor is closed before the credit check here too, so a rejected send still
                // hides it but keeps the typed text.
                cl_editor.setVisibility(View.GONE);
                iv_attachment_img.setVisibility(View.INVISIBLE);
                tv_no_attachment.setVisibility(View.VISIBLE);
                upload_progress.setVisibility(View.INVISIBLE);
                btn_add_image.setVisibility(View.VISIBLE);

                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photos_icon);

                if (vip) {
                    if (Integer.parseInt(credit_amount) < 20) {
                        Toast.makeText(this, "You don't have enough credits", Toast.LENGTH_LONG).show();
                    } else {

                        String new_amount = String.valueOf(Integer.parseInt(credit_amount) - 20);
                        editor = preferences.edit();
                        editor.putString(getString(R.string.pref_credit_amount), new_amount);
                        editor.apply();

                        userReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount), ""));
                        searchReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount), ""));
                        shoutsReference.push().setValue(no_attachment_shout);
                        et_shout_text.setText("");
                        iv_attachment_img.setImageBitmap(icon);
                    }
                } else {
                    if (Integer.parseInt(credit_amount) < 50) {
                        Toast.makeText(this, "You don't have enough credits", Toast.LENGTH_LONG).show();
                    } else {

                        shoutsReference.push().setValue(no_attachment_shout);
                        et_shout_text.setText("");
                        String new_amount = String.valueOf(Integer.parseInt(credit_amount) - 50);
                        editor = preferences.edit();
                        editor.putString(getString(R.string.pref_credit_amount), new_amount);
                        editor.apply();
                        userReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount), ""));
                        searchReference.child(current_user.getUid()).child("credit_amount").setValue(preferences.getString(getString(R.string.pref_credit_amount), ""));
                    }
                }
            }
        }

    }


    /**
     * Requests read access to external storage at runtime on API 23 and above; on API 22 the check
     * value stays 0, which equals PERMISSION_GRANTED, so nothing is requested, and on API 21 and
     * below the block is skipped.
     */
    private void checkPermissions() {
        if ((Build.VERSION.SDK_INT > 21)) {

            int hasREAD_EXTERNAL_STORAGE_Permission = 0;
            if (Build.VERSION.SDK_INT >= 23) {
                hasREAD_EXTERNAL_STORAGE_Permission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (hasREAD_EXTERNAL_STORAGE_Permission != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            1001);
                }
            }

        }
    }

    /**
     * Opens a chooser for any image type; request code 71 must match the check in
     * onActivityResult, and picking is set before the launch so the onStop that follows keeps this
     * activity alive.
     */
    public void getImage(View view) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        picking = true;
        startActivityForResult(Intent.createChooser(i, "Select photo"), 71);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every result, including a cancelled pick, so a later onStop finishes the
        // activity again.
        picking = false;
        // Only a successful pick that carries a content URI updates the preview; a cancelled pick
        // leaves file_path as it was.
        if (requestCode == 71 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            tv_no_attachment.setVisibility(View.INVISIBLE);
            iv_attachment_img.setVisibility(View.VISIBLE);
            file_path = data.getData();

            try {
                // Decodes the full image for the preview; on IOException the preview stays visible
                // and file_path remains set, so the image is still uploaded on send.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), file_path);
                iv_attachment_img.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Formats the current time as day/month/year-hours:minutes:seconds on a 24-hour clock in the
     * device's default time zone, with a new formatter per call.
     */
    protected String getDateAndTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * Returns to LandingScreen and finishes this activity so it is not left on the back stack.
     */
    public void CloseWindow(View view) {
        startActivity(new Intent(this, LandingScreen.class));
        finish();
    }

    public void showFilter(View view) {
        Toast.makeText(this, "To be added ...", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; the landing screen is then started explicitly
        // so back always leads there.
        super.onBackPressed();
        startActivity(new Intent(this, LandingScreen.class));
        finish();
    }

    /**
     * Writes true to the status field under both the profile and search node for this user;
     * setOffline writes false to the same two paths.
     */
    public void setOnline() {
        userReference.child(current_user.getUid()).child("status").setValue(true);
        searchReference.child(current_user.getUid()).child("status").setValue(true);
    }

    public void setOffline() {
        userReference.child(current_user.getUid()).child("status").setValue(false);
        searchReference.child(current_user.getUid()).child("status").setValue(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setOnline();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen for anything other than the image picker finishes the activity, which
        // leads to onDestroy and the offline status.
        if (!picking) finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setOffline();
        // Detaches the feed listener attached in PopulateShoutFeed; the profile reads are
        // single-value and need no removal.
        shoutsReference.removeEventListener(shoutsListener);
    }
}
