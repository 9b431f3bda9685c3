/*
 * Tests the notification job. Logging in through LoginScreen schedules exactly one periodic
 * NotificationJobService job, and running it posts notification id 1 for each unread message from
 * a sender with a profile. message pushes a ConversationHelper under messages/uid/sender, whose
 * last argument is the read flag. signInAndRunTheJob logs in, checks the pending job, starts the
 * service with onStartJob and steps the main looper one task at a time. Between steps it records
 * each new text in notification 1, so notifications that replace each other are all seen, and it
 * fails if one arrives after the job had already finished. The last test checks that a run stops
 * reacting to a sender's nickname and to a conversation once it is read.
 */
package com.design.rdev.iamdating;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.design.rdev.iamdating.Utils.ConversationHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationJobServiceTest extends AppTestBase {

    /** A message from sender to uid, stored in uid's branch as ConversationView.sendMessage stores it. */
    private void message(String uid, String sender, String text, boolean read) {
        // push gives each message its own key, so repeated calls add messages instead of
        // overwriting one.
        db.child("messages").child(uid).child(sender).push().setValue(
                new ConversationHelper("2026/01/01", "10:05", text, "x", "x", sender, sender, read));
        idle();
    }

    /** Signs in through the login screen, then the scheduler runs the job it was given; returns the texts shown one after another. */
    private Set<String> signInAndRunTheJob(String email) {
        FirebaseAuth.getInstance().signOut();
        logIn(email, PASSWORD);

        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Logging in must leave exactly one pending job, and that job is the one inspected and
        // run.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        service.onStartJob(null);
        Set<String> texts = new HashSet<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Steps one task at a time, so each notification can be seen before the next one replaces
        // it under the same id.
        while (!looper.isIdle()) {
            // The finished flag is read before the task runs, so a notification posted after the
            // job had already finished is caught.
            boolean finished = shadowOf(service).getIsJobFinished();
            looper.runOneTask();
            // add returns false for a text already seen, so only a new text triggers the check.
            if (shown() != null && texts.add(shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                assertFalse("the job finished before it notified", finished);
            }
        }
        assertTrue("the job never finished", shadowOf(service).getIsJobFinished());
        return texts;
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Every notification of the job uses id 1, so this returns only the most recent one.
     */
    private static Notification shown() {
        return shadowOf(notificationManager()).getNotification(1);
    }

    @Test
    public void afterSignInTheJobNotifiesAnUnreadMessageAndItsActionOpensMessages() throws Exception {
        String ann = signedIn("ann@example.com");
        String bob = signedIn("bob@example.com");
        profile(bob, "Bobby", "Male", 31, true, false, 0, 51.5, -0.1);
        message(ann, bob, "Hi Ann", false);

        signInAndRunTheJob("ann@example.com");

        Notification notification = shown();
        assertEquals("Messages", notification.getChannelId());
        // The title uses the nickname from the sender's profile, here "Bobby".
        assertEquals("New message from: Bobby", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi Ann", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The first action's PendingIntent must open the Messages inbox.
        notification.actions[0].actionIntent.send();
        idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Messages.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void everyConversationWithAnUnreadMessageFromAKnownSenderNotifies() {
        String ann = signedIn("ann@example.com");
        String bob = signedIn("bob@example.com");
        String cid = signedIn("cid@example.com");
        profile(bob, "Bobby", "Male", 31, true, false, 0, 51.5, -0.1);
        profile(cid, "Cid", "Male", 33, true, false, 0, 51.5, -0.1);
        message(ann, bob, "Hi Ann", false);
        message(ann, cid, "Hello from Cid", false);
        // deleted-uid has no profile, so the expected set holds only the two texts from Bob and
        // Cid.
        message(ann, "deleted-uid", "From a deleted user", false);

        assertEquals(new HashSet<>(Arrays.asList("Hi Ann", "Hello from Cid")), signInAndRunTheJob("ann@example.com"));
    }

    @Test
    public void aReadMessageRaisesNoNotification() {
        String ann = signedIn("ann@example.com");
        String bob = signedIn("bob@example.com");
        profile(bob, "Bobby", "Male", 31, true, false, 0, 51.5, -0.1);
        message(ann, bob, "Seen already", true);

        signInAndRunTheJob("ann@example.com");

        assertNull(shown());
    }

    @Test
    public void theRunLetsGoOfTheSenderAndOfAConversationOnceItChanges() {
        String ann = signedIn("ann@example.com");
        String bob = signedIn("bob@example.com");
        profile(bob, "Bobby", "Male", 31, true, false, 0, 51.5, -0.1);
        message(ann, bob, "Hi Ann", false);
        signInAndRunTheJob("ann@example.com");
        // Cleared, so any later non-null shown() means a new notification was posted.
        notificationManager().cancelAll();

        // Changing the sender's nickname after the run must post nothing, since the run no longer
        // listens to the sender.
        db.child("search").child(bob).child("nickname").setValue("Bobster");
        idle();
        assertNull(shown());

        // Ann reads the message: the run stops listening there, and the next run reports what comes later.
        for (DataSnapshot sent : snapshot("messages/" + ann + "/" + bob).getChildren()) {
            db.child("messages").child(ann).child(bob).child(sent.getKey()).child("read").setValue(true);
        }
        idle();
        message(ann, bob, "Still there?", false);
        // The message arrives after the conversation was read, so the finished run posts nothing,
        // and the next run reports only this message.
        assertNull(shown());
        assertEquals(new HashSet<>(Arrays.asList("Still there?")), signInAndRunTheJob("ann@example.com"));
    }
}
