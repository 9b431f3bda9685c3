/*
 * Shows the signed-in user's uploaded photos in a list, along with an info bar of counters for
 * unread messages, pending requests, unacknowledged views and likes, and a shout box that cycles
 * through recent shouts. onCreate builds the Realtime Database references and attaches a value
 * listener on photo_urls that rebuilds the list through LoadPhotos. It also starts the counter
 * listeners, starts a background thread that re-runs showShouts every 15 seconds, and marks the
 * user online. A photo goes from the getPhoto dialog through the picker result in onActivityResult
 * to a Firebase Storage upload, whose download URL is pushed under photo_urls and so flows back
 * into the list. onStop finishes the screen unless the picker is open, and onDestroy stops the
 * shout thread, detaches the photo listeners and marks the user offline.
 */
package com.design.rdev.iamdating;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.RequestHelper;
import com.design.rdev.iamdating.Utils.ShoutHelper;
import com.design.rdev.iamdating.Utils.ViewingHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class Photos extends AppCompatActivity {
    private static final String TAG = "Photos";
    SharedPreferences preferences;
    FirebaseAuth firebaseAuth;
    FirebaseUser current_user;
    String user;
    FirebaseDatabase mDatabase;
    /**
     * Root references into the Realtime Database, each built once in onCreate; userRef points at
     * the profiles node named by a string resource, the others at fixed node names.
     */
    DatabaseReference mReference, userRef, messagesReference, requestsRef, viewsRef, ShineRef, shoutRef, searchReference;
    StorageReference storageReference;
    RecyclerView recyclerView;
    Button select_photo;
    Uri file_path;
    SharedPreferences.Editor editor;
    /**
     * Adapter for the photo list; LoadPhotos replaces it with a new instance for every photo that
     * arrives.
     */
    PhotoRecycler photoRecycler;
    /**
     * Unread messages gathered across all conversations; its size is the number shown in
     * tv_msg_count, and entries are only ever added while the screen lives.
     */
    ArrayList<ConversationHelper> unread_list = new ArrayList<>();
    /**
     * Pending requests seen so far; only additions change it, so its size is the value in
     * tv_request_count.
     */
    ArrayList<RequestHelper> receivedRequestsList = new ArrayList<>();
    /**
     * Views not yet acknowledged; its size is the value shown in tv_views_count.
     */
    ArrayList<ViewingHelper> ViewersList = new ArrayList<>();
    /**
     * Maximum shout length in characters, applied as an input filter in MakeShout.
     */
    private static final int DEFAULT_MSG_LENGTH_LIMIT = 150;
    /**
     * These initial arrays are replaced in showShouts by arrays sized to text_list and uid_list,
     * so the 100 here does not limit the number of shouts.
     */
    String[] text_array = new String[100];
    String[] uid_array = new String[100];
    /**
     * Parallel lists: index i of uid_list is the author of the text at index i of text_list,
     * because showShouts inserts into both at the same positions. Neither list is cleared, so both
     * grow with every shout cycle.
     */
    ArrayList<String> text_list = new ArrayList<>();
    ArrayList<String> uid_list = new ArrayList<>();
    TextView tv_views_count, tv_request_count, tv_like_count, tv_msg_count, tv_shoutbox, tv_shouter_title, tv_likes;
    /**
     * Shout rotation thread from runShouts; MakeShout interrupts it to refresh at once, and
     * onDestroy interrupts it to end it.
     */
    Thread thread;
    ImageButton btn_show_info_bar, btn_hide_info_bar;
    View cl_info_bar, cl_shout_box;
    /**
     * photos, urls and keys are parallel: index i of each belongs to the same photo node, in the
     * order the child listener delivers them.
     */
    ArrayList<PhotosHelper> photos =  new ArrayList<>();
    ArrayList<String> urls = new ArrayList<>();
    ArrayList<String> keys = new ArrayList<>();
    /**
     * Listeners kept so that LoadPhotos and onDestroy can detach them; showShouts keeps its
     * current one in shoutsListener.
     */
    ValueEventListener photoUrlsListener;
    ChildEventListener myPhotosListener, shoutsListener;
    // True while the image picker covers the screen, so that onStop keeps the screen for its result.
    boolean picking = false;

    /**
     * Sets up the screen. It requires a signed-in Firebase user, since current_user.getUid() is
     * read directly, and a stored pref_user_Id, which keys the photo lookups. initViews must run
     * before any listener or click handler touches the views.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_layout);
        initViews();
        checkPermissions();
        // These profile preferences hold the user id, credit balance and VIP flag that the photo,
        // upload and shout code read later.
        preferences = getSharedPreferences(getString(R.string.profile_data), MODE_PRIVATE);
        //Initialize object reference to storage
        storageReference = FirebaseStorage.getInstance().getReference();
        //Database
        firebaseAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance();
        mReference = mDatabase.getReference();
        userRef = mDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        messagesReference = mDatabase.getReference().child("messages");
        requestsRef = mDatabase.getReference().child("interaction_requests");
        viewsRef = mDatabase.getReference().child("views");
        ShineRef = mDatabase.getReference().child("shines");
        shoutRef = mDatabase.getReference().child("shouts");
        searchReference = mDatabase.getReference().child("search");

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        select_photo = (Button) findViewById(R.id.btn_getPhoto);
        current_user = firebaseAuth.getCurrentUser();
        user = current_user.getUid();
        // Same preference key the upload path uses, so the listener below watches exactly the node
        // that getPhoto writes.
        final String uid = preferences.getString(getString(R.string.pref_user_Id), "");

        // Listens to the whole photo_urls node, so a change under any user's entry fires it. Each
        // firing with this user's entry present rebuilds the list from scratch in LoadPhotos; an
        // absent entry hides the list.
        photoUrlsListener = mReference.child("photo_urls").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.child(uid).getValue() == null) {
                    recyclerView.setVisibility(View.GONE);

                } else {
                    LoadPhotos();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Counters and shouts start only after the references above exist; each counter method
        // attaches its own listener and updates its TextView as data arrives.
        getUnreadMessagesCount();
        getNewRequestsCount();
        getUncheckedViewsCount();
        getLikeCount();
        runShouts();
        setOnline();
        // The info bar starts hidden; the show and hide buttons swap visibility and slide it in
        // and out.
        cl_info_bar.setVisibility(View.INVISIBLE);

        // Shows the bar: slides it in, cross-fades the two toggle buttons and rotates the hide
        // button by 45 degrees.
        View.OnClickListener showInfoBar = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appearAnimation();
                btn_show_info_bar.startAnimation(AnimationUtils.loadAnimation(Photos.this, R.anim.fade_out));
                btn_hide_info_bar.startAnimation(AnimationUtils.loadAnimation(Photos.this, R.anim.fade_in));
                btn_show_info_bar.setVisibility(View.INVISIBLE);
                btn_hide_info_bar.setVisibility(View.VISIBLE);
                rotateIn();
            }
        };

        // Reverses showInfoBar: slides the bar out and turns the show button back from -45 to 0
        // degrees.
        View.OnClickListener hideInfoBar = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disappearAnimation();
                btn_show_info_bar.startAnimation(AnimationUtils.loadAnimation(Photos.this, R.anim.fade_in));
                btn_hide_info_bar.startAnimation(AnimationUtils.loadAnimation(Photos.this, R.anim.fade_out));
                btn_hide_info_bar.setVisibility(View.INVISIBLE);
                btn_show_info_bar.setVisibility(View.VISIBLE);
                rotateOut();
            }
        };

        btn_show_info_bar.setOnClickListener(showInfoBar);
        btn_hide_info_bar.setOnClickListener(hideInfoBar);
    }

    /**
     * On API 23 and above, asks at runtime for READ_EXTERNAL_STORAGE under request code 1001 when
     * it is not yet granted. On API 22 permissionCheck is treated as granted, and API 21 or lower
     * skips the check entirely.
     */
    private void checkPermissions() {
        // Checking permissions
        if (Build.VERSION.SDK_INT > 21) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) : PackageManager.PERMISSION_GRANTED;
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                            1001
                    );
                    return;
                }
            }
        }
    }

    /**
     * Opens the upload dialog. Select swaps itself for Upload and launches the system picker with
     * request code 71. Upload sends file_path, which onActivityResult set, to Firebase Storage and
     * shows progress in the dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public void getPhoto(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.get_photo);
        final Button btn_photo_select, btn_photo_upload;
        final TextView tv_progress_text;
        final ProgressBar pb_upload_progress;
        btn_photo_select = (Button) dialog.findViewById(R.id.btn_photo_select);
        btn_photo_upload = (Button) dialog.findViewById(R.id.btn_photo_upload);
        tv_progress_text = (TextView) dialog.findViewById(R.id.tv_progress_text);
        pb_upload_progress = (ProgressBar) dialog.findViewById(R.id.pb_upload_progress);

        dialog.show();
        btn_photo_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_photo_select.setVisibility(View.INVISIBLE);
                btn_photo_upload.setVisibility(View.VISIBLE);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                picking = true;
                startActivityForResult(Intent.createChooser(intent, "Select photo"), 71);
            }
        });
        btn_photo_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_photo_upload.setVisibility(View.INVISIBLE);
                tv_progress_text.setVisibility(View.VISIBLE);
                pb_upload_progress.setVisibility(View.VISIBLE);
                // Read from the same preference as the photo_urls listener, so the stored URL
                // lands under the node that this screen watches.
                final String userId = preferences.getString(getString(R.string.pref_user_Id), "");

                if (file_path != null) {

                    // Stored as photos/users/<userId>/<last path segment of the picked URI>; two
                    // picks with the same last segment go to the same storage object.
                    storageReference.child("photos").child("users").child(userId + "/" + file_path.getLastPathSegment())
                            .putFile(file_path).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // The download URL is fetched in a second step. Only then is a
                            // PhotosHelper holding the URL, the formatted timestamp and false
                            // pushed under photo_urls/<userId>. That push fires both photo
                            // listeners, which is how the new photo reaches the list.
                            taskSnapshot.getMetadata().getReference().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {

                                @Override
                                public void onSuccess(Uri uri) {
                                    String url = uri.toString();
                                    Log.i(TAG, url);
                                    PhotosHelper helper = new PhotosHelper(url, getDateAndTime(), false);
                                    mReference.child("photo_urls").child(userId).push().setValue(helper);
                                    dialog.dismiss();
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    })
                            .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {

                                    // Percentage of bytes sent: for example, 250000 of 1000000
                                    // bytes gives 25.0, which is shown as "25%" and set as
                                    // progress 25.
                                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot
                                            .getTotalByteCount();
                                    tv_progress_text.setText(String.format("%s%%", String.valueOf(Math.round(progress))));
                                    pb_upload_progress.setProgress((int) progress);
                                }
                            });
                } else {
                    // No photo was chosen: offer the picker again instead of progress with nothing to upload
                    btn_photo_select.setVisibility(View.VISIBLE);
                    tv_progress_text.setVisibility(View.GONE);
                    pb_upload_progress.setVisibility(View.GONE);
                }
            }
    });
    }


    /**
     * Clears picking on any result, including a cancelled pick. file_path changes only for request
     * 71 with RESULT_OK and a URI, so a cancelled pick leaves any earlier value in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        picking = false;
        if (requestCode == 71 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            file_path = data.getData();
        }
    }

    /**
     * Rebuilds the photo list. The lists are cleared and the old child listener detached first,
     * because a newly attached child listener replays every existing child through onChildAdded;
     * without both steps each photo would be listed again on every rebuild.
     */
    public void LoadPhotos() {
        photos.clear();
        urls.clear();
        keys.clear();
        String userId = preferences.getString(getString(R.string.pref_user_Id), "");
        if (myPhotosListener != null) {
            mReference.child("photo_urls").child(userId).removeEventListener(myPhotosListener);
        }
        myPhotosListener = mReference.child("photo_urls").child(userId).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                PhotosHelper photo = dataSnapshot.getValue(PhotosHelper.class);
                keys.add(dataSnapshot.getKey());
                photos.add(photo);
                urls.add(photo.getPhoto_url());
                // A new adapter is built for each photo over the shared lists. setHasStableIds
                // must be called before an adapter is attached, which holds here because each
                // adapter is fresh.
                photoRecycler = new PhotoRecycler(Photos.this, photos, urls, keys);
                photoRecycler.setHasStableIds(true);
                recyclerView.setItemViewCacheSize(200000);
                recyclerView.setDrawingCacheEnabled(true);
                recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                recyclerView.setAdapter(photoRecycler);
                recyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Each navigation method of this form starts the target screen and finishes this one.
     */
    public void toSearch(View view) {
        startActivity(new Intent(this, SearchView.class));
        finish();
    }

    public void toMessages(View view) {
        startActivity(new Intent(this, Messages.class));
        finish();
    }

    public void toProfile(View view) {
        startActivity(new Intent(this, UserScreen.class));
        finish();
    }

    public void toChat(View view) {
        startActivity(new Intent(this, Chat.class));
        finish();
    }

    public void toAppSettings(View view) {
        startActivity(new Intent(this, AppSettings.class));
        finish();
    }

    /**
     * Shows a toast only; it opens no screen.
     */
    public void toHelp(View view) {
        Toast.makeText(this, "Unavailable on beta testing version", Toast.LENGTH_LONG).show();
    }

    /**
     * Must run before any method that reads these view fields; onCreate calls it straight after
     * setContentView.
     */
    public void initViews() {
        tv_views_count = (TextView) findViewById(R.id.tv_views_count);
        tv_request_count = (TextView) findViewById(R.id.tv_request_count);
        tv_like_count = (TextView) findViewById(R.id.tv_like_count);
        tv_msg_count = (TextView) findViewById(R.id.tv_msg_count);
        tv_shoutbox = (TextView) findViewById(R.id.tv_shoutbox);
        tv_shouter_title = (TextView) findViewById(R.id.tv_shouter_title);
        tv_likes = (TextView) findViewById(R.id.tv_likes);
        btn_show_info_bar = (ImageButton) findViewById(R.id.btn_show_info_bar);
        btn_hide_info_bar = (ImageButton) findViewById(R.id.btn_hide_info_bar);
        cl_info_bar = findViewById(R.id.cl_info_bar);
        cl_shout_box = findViewById(R.id.cl_shout_box);
    }

    /**
     * Does not call finish itself, but onStop finishes this screen once Requests covers it, since
     * picking is false.
     */
    public void checkRequests(View view) {
        startActivity(new Intent(this, Requests.class));
    }

    /**
     * Counts pending received requests. Every existing and later-added request node reaches
     * onChildAdded, but only pending ones are kept and shown. The TextView is written only when a
     * pending request arrives, so with none it keeps its layout text. Changes, such as a request
     * being answered, do not lower the count.
     */
    public void getNewRequestsCount() {
        requestsRef.child(current_user.getUid()).child("received").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                RequestHelper request = dataSnapshot.getValue(RequestHelper.class);
                if (dataSnapshot.exists() && request.isPending()) {
                    receivedRequestsList.add(request);
                    tv_request_count.setText(String.valueOf(receivedRequestsList.size()));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                requestsRef.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                requestsRef.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                requestsRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                requestsRef.removeEventListener(this);
            }
        });
    }

    /**
     * Like checkRequests, it leaves finishing this screen to onStop.
     */
    public void checkViews(View view) {
        startActivity(new Intent(this, Visitors.class));
    }

    /**
     * Counts unacknowledged entries under who_viewed_me the same way getNewRequestsCount counts
     * requests: only additions are counted, and acknowledging a view while this screen is open
     * does not lower the number.
     */
    public void getUncheckedViewsCount() {
        viewsRef.child(current_user.getUid()).child("who_viewed_me").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                ViewingHelper observer = dataSnapshot.getValue(ViewingHelper.class);
                if (dataSnapshot.exists() && !observer.isAcknowledged()) {
                    ViewersList.add(observer);
                    tv_views_count.setText(String.valueOf(ViewersList.size()));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                viewsRef.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                viewsRef.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                viewsRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                viewsRef.removeEventListener(this);
            }
        });
    }

    /**
     * Reads the like total from this user's profile node and writes it to tv_like_count, using the
     * literal user_profiles path rather than going through userRef.
     */
    private void getLikeCount() {
        mReference.child("user_profiles").child(current_user.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Registration profile = dataSnapshot.getValue(Registration.class);
                tv_like_count.setText(String.valueOf(profile.getLikes()));
                mReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Two-level count. The outer listener receives one child per conversation under
     * messages/<uid>, and for each it attaches an inner listener that receives every message in
     * that conversation. Each unread message adds one to unread_list, so the counter is the total
     * unread across all conversations; for example, 2 unread in one and 3 in another shows 5.
     */
    public void getUnreadMessagesCount() {
        messagesReference.child(current_user.getUid()).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                messagesReference.child(current_user.getUid()).child(dataSnapshot.getKey()).addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        ConversationHelper unreadMessages = dataSnapshot.getValue(ConversationHelper.class);
                        // Expects every message to have a boolean read child. This value is only
                        // logged; the decision below uses ConversationHelper.isRead().
                        boolean isRead = (boolean) dataSnapshot.child("read").getValue();
                        Log.e(TAG, String.valueOf(isRead));
                        if (!unreadMessages.isRead()) {
                            unread_list.add(unreadMessages);
                        }

                        // Rewritten after every message, read or not, so a read message arriving
                        // before any unread one sets the counter to 0.
                        int messages = unread_list.size();
                        tv_msg_count.setText(String.valueOf(messages));
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                        messagesReference.removeEventListener(this);
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        messagesReference.removeEventListener(this);
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                        messagesReference.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        messagesReference.removeEventListener(this);
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                messagesReference.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                messagesReference.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                messagesReference.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                messagesReference.removeEventListener(this);
            }
        });
    }

    /**
     * Like checkRequests, it leaves finishing this screen to onStop.
     */
    public void checkMessages(View view) {
        startActivity(new Intent(this, Messages.class));
    }

    /**
     * Shows the shout dialog. Text is capped at DEFAULT_MSG_LENGTH_LIMIT characters, and submit is
     * disabled whenever the text is blank after trimming.
     */
    public void MakeShout(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.shout_dialog);
        dialog.show();
        final EditText et_shout_dialog_text = (EditText) dialog.findViewById(R.id.et_shout_dialog_text);
        final Button btn_cancel = (Button) dialog.findViewById(R.id.btn_shout_cancel);
        final Button btn_submit = (Button) dialog.findViewById(R.id.btn_shout_submit);

        et_shout_dialog_text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DEFAULT_MSG_LENGTH_LIMIT)});

        et_shout_dialog_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().trim().length() > 0) {
                    btn_submit.setEnabled(true);
                } else {
                    btn_submit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_shout_dialog_text.setText("");
                dialog.dismiss();
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Interrupting the shout thread cuts its current 15-second wait, so showShouts
                // runs again right away and the listener can pick up the new shout.
                thread.interrupt();
                String text = et_shout_dialog_text.getText().toString();
                // VIP users post for free. Others need at least 50 credits, and the non-VIP path
                // parses pref_credit_amount, so that preference must hold an integer string.
                String credits = preferences.getString(getString(R.string.pref_credit_amount), "");
                boolean isVIP = preferences.getBoolean(getString(R.string.pref_vip), false);

                if(isVIP) {
                    ShoutHelper helper = new ShoutHelper(getDateAndTime(), text, current_user.getUid(), "");
                    shoutRef.push().setValue(helper);
                    et_shout_dialog_text.setText("");
                    dialog.dismiss();
                } else {
                    if (Integer.parseInt(credits) < 50) {
                        Toast.makeText(Photos.this, "You don't have enough credits", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    } else {
                        ShoutHelper messageHelper = new ShoutHelper(getDateAndTime(), text, current_user.getUid(), "");
                        shoutRef.push().setValue(messageHelper);
                        // Deducts the 50-credit cost, so 120 becomes 70, then stores the new
                        // balance as a string in preferences.
                        int currentCredit = Integer.parseInt(credits);
                        currentCredit = currentCredit - 50;
                        String credit = String.valueOf(currentCredit);
                        editor = preferences.edit();
                        editor.putString(getString(R.string.pref_credit_amount), credit);
                        editor.apply();
                        // apply() updates the in-memory preferences at once, so these reads return
                        // the new balance; the profile and search copies are written with that
                        // same value.
                        userRef.child(current_user.getUid()).child("credit_amount")
                                .setValue(preferences.getString(getString(R.string.pref_credit_amount), ""));
                        searchReference.child(current_user.getUid()).child("credit_amount")
                                .setValue(preferences.getString(getString(R.string.pref_credit_amount), ""));
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Timestamp for photos and shouts: day/month/four-digit year, a pipe, then 24-hour time, in
     * the device's default time zone.
     */
    protected String getDateAndTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy|HH:mm:ss");
        return sdf.format(new Date());
    }


    /**
     * Called every cycle from the shout thread. Attaching the query for the 20 newest shouts
     * replays each of them through onChildAdded. Firebase delivers those callbacks on the main
     * thread, so the view updates below run there.
     */
    public void showShouts() {
        if (shoutsListener != null) {
            shoutRef.removeEventListener(shoutsListener);
        }
        shoutsListener = shoutRef.limitToLast(20).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.exists()) {
                    ShoutHelper shout = dataSnapshot.getValue(ShoutHelper.class);
                    // Uses integer division of the shout node's child count: a node with 3 to 5
                    // children adds one copy, 6 to 8 adds two, and fewer than 3 adds none. Each
                    // copy goes in at index i, so the shout just delivered sits at the front of
                    // both lists and the two lists stay aligned.
                    for (int i = 0; i < dataSnapshot.getChildrenCount() / 3; i++) {
                        text_list.add(i, shout.getText());
                    }
                    for (int i = 0; i < dataSnapshot.getChildrenCount() / 3; i++) {
                        uid_list.add(i, shout.getUid());
                    }
                    text_array = text_list.toArray(new String[]{});
                    uid_array = uid_list.toArray(new String[]{});
                    // Picks one entry at random from everything gathered so far. Entries from
                    // earlier cycles stay in the lists, so a shout seen in several cycles is more
                    // likely to be picked.
                    int random = new Random().nextInt(text_array.length);
                    tv_shoutbox.setText(String.format("\"%s\"", text_array[random]));
                    // Looks up the author's nickname in the search node and detaches itself after
                    // the first answer, since dataSnapshot.getKey() is that same uid.
                    searchReference.child(uid_array[random]).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Registration registration = dataSnapshot.getValue(Registration.class);
                            // A shouter with no search entry, such as a deleted user, keeps the
                            // previous title.
                            if (registration == null) {
                                searchReference.child(dataSnapshot.getKey()).removeEventListener(this);
                                return;
                            }
                            tv_shouter_title.setText(String.format("%s %s", registration.getNickname(), getString(R.string.shouter_title)));
                            searchReference.child(dataSnapshot.getKey()).removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // Both views restart the fade for every shout delivered, so on attach the box
                    // changes up to 20 times in quick succession and ends on the last pick.
                    tv_shoutbox.startAnimation(AnimationUtils.loadAnimation(Photos.this, R.anim.textview_fader));
                    tv_shouter_title.startAnimation(AnimationUtils.loadAnimation(Photos.this, R.anim.textview_fader));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                shoutRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                shoutRef.removeEventListener(this);
            }
        });
    }

    /**
     * Rotation loop: showShouts, then a 15-second sleep. When i reaches 15 it is reset to 0 and
     * the loop's increment makes it 1, so the condition i <= 15 never fails and the loop ends only
     * through the destroyed check.
     */
    public void runShouts() {
        thread = new Thread() {
            @Override
            public void run() {
                // An interrupt skips the current wait; once the screen is destroyed it ends the loop and its shout listener
                for (int i = 0; i <= 15; i++) {
                    try {
                        showShouts();
                        sleep(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // A plain interrupt, as from MakeShout, falls through and the loop
                        // continues with the next showShouts. The thread stops only once the
                        // activity reports isDestroyed(), as it does during onDestroy.
                        if (isDestroyed()) {
                            shoutRef.removeEventListener(shoutsListener);
                            return;
                        }
                    }
                    if (i == 15) {
                        i = 0;
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Slides the bar in from one width to the right over 700 ms. The bar stays INVISIBLE, but a
     * parent still draws a child that has an animation attached, and setFillAfter(true) keeps the
     * animation attached at its end position, so the bar shows.
     */
    private void appearAnimation() {
        TranslateAnimation animation = new TranslateAnimation(cl_info_bar.getWidth(), 0, 0, 0);
        animation.setDuration(700);
        animation.setFillAfter(true);
        cl_info_bar.startAnimation(animation);
    }

    /**
     * Slides the bar out over 900 ms. Without fillAfter the animation detaches when it ends, and
     * because visibility is already INVISIBLE the bar then stops being drawn.
     */
    private void disappearAnimation() {
        TranslateAnimation animation = new TranslateAnimation(0, cl_info_bar.getWidth(), 0, 0);
        animation.setDuration(900);
        animation.setFillAfter(false);
        cl_info_bar.startAnimation(animation);
        cl_info_bar.setVisibility(View.INVISIBLE);
    }

    /**
     * Rotates the hide button 45 degrees counter-clockwise about its centre over 700 ms and keeps
     * the end angle. The pivot uses integer division before the float conversion, so a width of 45
     * gives 22.
     */
    private void rotateIn() {
        float pivotX = btn_hide_info_bar.getWidth()/2;
        float pivotY = btn_hide_info_bar.getHeight()/2;
        float fromAngle = 0;
        float toAngle = -45;
        RotateAnimation rotateAnimation = new RotateAnimation(fromAngle, toAngle, pivotX, pivotY);
        rotateAnimation.setDuration(700);
        rotateAnimation.setFillAfter(true);
        btn_hide_info_bar.startAnimation(rotateAnimation);
    }

    /**
     * Turns the show button from -45 back to 0 degrees about its centre over 900 ms, the reverse
     * of rotateIn.
     */
    private void rotateOut() {
        float pivotX = btn_show_info_bar.getWidth()/2;
        float pivotY = btn_show_info_bar.getHeight()/2;
        float fromAngle = -45;
        float toAngle = 0;
        RotateAnimation rotateAnimation = new RotateAnimation(fromAngle, toAngle, pivotX, pivotY);
        rotateAnimation.setDuration(900);
        rotateAnimation.setFillAfter(true);
        btn_show_info_bar.startAnimation(rotateAnimation);
    }

    /**
     * super.onBackPressed() already finishes the screen; LandingScreen is then opened in its
     * place.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        startActivity(new Intent(this, LandingScreen.class));
        finish();
    }

    /**
     * setOnline runs from onCreate, onStart and onResume, so each return to the foreground writes
     * status true again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setOnline();
    }

    /**
     * Any move to the background other than the picker ends the screen, which then runs onDestroy
     * and marks the user offline. Leaving by Home, or by opening Requests, Visitors or Messages,
     * therefore closes it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!picking) finish();
    }

    /**
     * interrupt() lets the shout thread see isDestroyed() as true and return. The photo_urls value
     * listener is always attached in onCreate, while myPhotosListener exists only if LoadPhotos
     * ran, hence the null check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        thread.interrupt();
        mReference.child("photo_urls").removeEventListener(photoUrlsListener);
        if (myPhotosListener != null) {
            mReference.child("photo_urls").child(preferences.getString(getString(R.string.pref_user_Id), "")).removeEventListener(myPhotosListener);
        }
        setOffline();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOnline();
    }

    /**
     * Writes the same status flag to the profile entry and the search entry so both copies agree;
     * setOffline writes false to the same two paths.
     */
    public  void setOnline() {
        userRef.child(current_user.getUid()).child("status").setValue(true);
        searchReference.child(current_user.getUid()).child("status").setValue(true);
    }

    public void setOffline() {
        userRef.child(current_user.getUid()).child("status").setValue(false);
        searchReference.child(current_user.getUid()).child("status").setValue(false);
    }
}
