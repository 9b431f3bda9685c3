package com.design.rdev.iamdating;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * JobService and JobParameters need API 21.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationJobService extends JobService {

    private static final String TAG = "NotificationJobService";
    private static final int MESSAGES_JOB_ID = 221;
    private NotificationManagerCompat notificationManagerCompat;
    private boolean JobServiceCanceled = false;
    private JobParameters jobParameters;
    // Reads this run still waits for; the run ends when the last one has answered.
    private int pendingReads = 0;


    DatabaseReference searchReference;
    DatabaseReference messagesReference;

    FirebaseDatabase mDatabase;
    FirebaseAuth mAuth;
    FirebaseUser current_user;


    /**
     * Called once a user has signed in, since the job reads that user's messages. It runs every
     * 15 minutes; scheduling it again replaces the earlier schedule.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(MESSAGES_JOB_ID, new ComponentName(context, NotificationJobService.class))
                .setPeriodic(15 * 60 * 1000).build());
    }

    /**
     * getFirebase must run first, because both branches use messagesReference and it needs a
     * signed-in user. Returning true tells the scheduler the work goes on until jobFinished is
     * called, once every read of the run has answered.
     */
    @Override
    public boolean onStartJob(final JobParameters parameters)
    {

        jobParameters = parameters;
        getFirebase();
        notificationManagerCompat = NotificationManagerCompat.from(this);


        // The flag is only set by onStopJob on this same instance.
        if(JobServiceCanceled)
        {
            jobFinished(parameters, false);
            messagesReference.onDisconnect();
        }
        else
        {
            Log.d(TAG, "Notification service is running!");
            // keepSynced(true) keeps this node cached and synced locally while the listeners run.
            messagesReference.keepSynced(true);
            getUnreadMessagesCount();
        }

        return true;
    }

    /**
     * Returning true asks the scheduler to run the job again later.
     */
    @Override
    public boolean onStopJob(JobParameters params)
    {
        JobServiceCanceled = true;
        Log.d(TAG, "Notification service is now on halt!");
        return true;
    }

    /**
     * Added after a read's listener at the same place, it answers once that read's current
     * children have been delivered.
     */
    private final ValueEventListener readAnswered = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) { readDone(); }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) { readDone(); }
    };

    private void readDone() {
        if (--pendingReads == 0) {
            jobFinished(jobParameters, false);
        }
    }

    public void getFirebase(){
        mDatabase = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser();
        searchReference = mDatabase.getReference().child("search");
        // This points at messages/<uid>, whose children are the user's conversations.
        messagesReference = mDatabase.getReference().child("messages").child(current_user.getUid());
    }



    //Get all unread messages sent to current user
    public void getUnreadMessagesCount(){
        // Each child here is a conversation, and a second listener on each conversation reports
        // its messages one by one. onChildAdded also fires for messages that already exist, so old
        // unread messages notify too.
        pendingReads++;
        messagesReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                final DatabaseReference conversationReference = messagesReference.child(dataSnapshot.getKey());
                pendingReads++;
                conversationReference.addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot2, String s) {
                            ConversationHelper chat = dataSnapshot2.getValue(ConversationHelper.class);
                            // Every message must carry a boolean "read"; a missing value fails
                            // when it is unboxed.
                            boolean read = (Boolean) dataSnapshot2.child("read").getValue();
                            Log.e(TAG,String.valueOf(read));
                            // Only messages whose read flag is false raise a notification.
                            if(!chat.isRead()){
                                showNewMsgNotification(chat.getOther_id(), chat.getText());
                            }
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                        conversationReference.removeEventListener(this);
                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                        conversationReference.removeEventListener(this);
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                        conversationReference.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        conversationReference.removeEventListener(this);
                    }
                });
                conversationReference.addListenerForSingleValueEvent(readAnswered);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) { messagesReference.removeEventListener(this); }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) { messagesReference.removeEventListener(this); }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { messagesReference.removeEventListener(this); }

            @Override
            public void onCancelled(DatabaseError databaseError) { messagesReference.removeEventListener(this); }
        });
        messagesReference.addListenerForSingleValueEvent(readAnswered);
    }


    //Show notifications messages
    public void showNewMsgNotification(final String id, final String text){
        // The sender's search record supplies the nickname shown in the title.
        pendingReads++;
        searchReference.child(id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Registration reg = dataSnapshot.getValue(Registration.class);
                // A sender with no search entry, such as a deleted user, raises no notification.
                if (reg == null) {
                    searchReference.child(id).removeEventListener(this);
                    readDone();
                    return;
                }

                Intent activity_intent = new Intent(NotificationJobService.this, Messages.class);
                // Request code 0 and an identical intent mean every notification shares one
                // PendingIntent.
                PendingIntent pi = PendingIntent.getActivity(NotificationJobService.this, 0, activity_intent, 0);

                Intent broadcast_intent = new Intent(NotificationJobService.this, NotificationBroadcast.class);
                broadcast_intent.putExtra("Message", text);
                // FLAG_UPDATE_CURRENT replaces the "Message" extra with the latest text in that
                // shared PendingIntent.
                PendingIntent broadcast_pi = PendingIntent.getBroadcast(NotificationJobService.this,
                        0, broadcast_intent, PendingIntent.FLAG_UPDATE_CURRENT);


                // On Android 8 and later the "Messages" channel must already exist, or the
                // notification is not shown.
                final Notification notification = new NotificationCompat.Builder(NotificationJobService.this, "Messages")
                        .setSmallIcon(R.drawable.ic_messages_icon)
                        .setContentTitle("New message from: "+reg.getNickname())
                        .setContentText(text)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .addAction(R.mipmap.ic_launcher, "New message from: "+reg.getNickname(), broadcast_pi)
                        .setColor(Color.argb(1,0,229,255))
                        .setOnlyAlertOnce(true)
                        .build();

                // The fixed id 1 makes each new message replace the previous notification instead
                // of stacking. With setOnlyAlertOnce, those replacements do not alert again while
                // the notification is still showing.
                notificationManagerCompat.notify(1, notification);

                searchReference.child(id).removeEventListener(this);
                readDone();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { searchReference.child(id).removeEventListener(this); readDone(); }
        });

    }



}
