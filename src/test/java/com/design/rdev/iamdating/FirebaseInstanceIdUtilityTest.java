/*
 * Starts the app's messaging service with built RemoteMessage intents and reads back what the
 * notification manager's shadow recorded. Each data_type is expected to post under its own channel
 * with a fixed id from 1 to 8, following the order of the test's table. A read value of "yes"
 * removes the message and visitor notifications, an earlier notification's tap still opens
 * LoginScreen, and a message with no data_type posts nothing.
 */
package com.design.rdev.iamdating;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class FirebaseInstanceIdUtilityTest extends AppTestBase {

    /**
     * The shadow records every notification the app posts, keyed by its id.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Hands the message to the app's messaging service, as the cloud service does; a null type sends none. */
    private static void deliver(String dataType, String read) {
        // Each title is "Title " plus the type, so a posted notification can be matched back to
        // the type that produced it; the time value 10:05 reappears in the expanded text.
        RemoteMessage message = new RemoteMessage.Builder().addData("data_type", dataType)
                .addData("title", "Title " + dataType).addData("message", "Body").addData("time", "10:05")
                .addData("read", read).setNotification("Title " + dataType, "Body").build();
        Robolectric.buildService(FirebaseInstanceIdUtility.class, message.toIntent()).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void aRunDeliversEachTypeAsTheNotificationOfItsChannelAndId() {
        // Table position gives the expected id: text_message is 1, account_visitor 2, and so on up
        // to Liked at 8.
        String[][] typeChannel = {{"text_message", "Messages"}, {"account_visitor", "Profile views"},
                {"App reminder", "Admin messages"}, {"Chat data", "Chat invites"},
                {"Account verification", "Account verification"}, {"Connection request", "Requests"},
                {"Favored", "Favors"}, {"Liked", "Likes"}};
        for (String[] pair : typeChannel) deliver(pair[0], "no");

        for (int id = 1; id <= 8; id++) {
            Notification posted = notifications().getNotification(id);
            assertEquals(typeChannel[id - 1][1], posted.getChannelId());
            assertEquals("Title " + typeChannel[id - 1][0], posted.extras.getString(Notification.EXTRA_TITLE));
        }
        // The message notification's expanded text is the body, a line break, then "Sent on: " and
        // the time.
        assertEquals("Body\nSent on: 10:05", notifications().getNotification(1).extras.getString(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void readYesCancelsTheMessageAndVisitorNotifications() {
        deliver("text_message", "no");
        deliver("account_visitor", "no");

        // Delivering the same two types again with read "yes" leaves nothing under ids 1 and 2.
        deliver("text_message", "yes");
        deliver("account_visitor", "yes");

        assertNull(notifications().getNotification(1));
        assertNull(notifications().getNotification(2));
    }

    @Test
    public void anEarlierTypeStillOpensOnATapAndAMessageWithoutATypeShowsNothing() throws Exception {
        deliver("Liked", "no");
        deliver("Favored", "no");
        deliver(null, "no");   // a plain notification message, as the app gets it in the foreground

        // Id 8 is the Liked notification, posted before Favored; its tap intent still starts
        // LoginScreen, and the untyped message added nothing, leaving two notifications in all.
        notifications().getNotification(8).contentIntent.send();
        idle();
        assertEquals(LoginScreen.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, notifications().size());
    }
}
