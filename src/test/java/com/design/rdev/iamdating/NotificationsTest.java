/*
 * Checks the notification channels that exist once the app starts. channels collects them into a
 * TreeMap keyed by id, so the key list prints in alphabetical order. The tests expect exactly
 * eight ids, low importance for Messages and high for Likes, and a separate description for each
 * channel, shown here for Chat invites and Account verification.
 */
package com.design.rdev.iamdating;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

public class NotificationsTest extends AppTestBase {

    private static Map<String, NotificationChannel> channels() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A TreeMap sorts the ids, so keySet().toString() gives a fixed order to compare against.
        Map<String, NotificationChannel> byId = new TreeMap<>();
        for (NotificationChannel channel : manager.getNotificationChannels()) byId.put(channel.getId(), channel);
        return byId;
    }

    @Test
    public void theAppStartsWithItsEightChannels() {
        Map<String, NotificationChannel> channels = channels();

        assertEquals("[Account verification, Admin messages, Chat invites, Favors, Likes, Messages, Profile views, Requests]",
                channels.keySet().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channels.get("Messages").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channels.get("Likes").getImportance());
    }

    @Test
    public void eachChannelKeepsItsOwnDescription() {
        Map<String, NotificationChannel> channels = channels();

        assertEquals("New chat invitation", channels.get("Chat invites").getDescription());
        assertEquals("Account verification result", channels.get("Account verification").getDescription());
    }
}
