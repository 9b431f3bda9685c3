/*
 * Registers eight notification channels when the app process starts, so notifications posted on
 * Android 8.0 (API 26) or later have a channel to go to. Being the Application subclass, its
 * onCreate runs before any activity and calls createNotificationChannels. That method builds each
 * channel, sets its description and hands the channels to the system NotificationManager. Below
 * API 26 nothing is registered, since channels do not exist there.
 */
package com.design.rdev.iamdating;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class Notifications extends Application {

    /**
     * Each constant is a channel ID, not the label users see. For example, CHANNEL_1 has ID
     * "Messages" but is shown as "Private messages". Code that posts a notification must pass one
     * of these IDs. Changing a value registers a new channel and leaves the old one in place
     * rather than renaming it.
     */
    public static final String CHANNEL_1 = "Messages";
    public static final String CHANNEL_2 = "Likes";
    public static final String CHANNEL_3 = "Admin messages";
    public static final String CHANNEL_4 = "Favors";
    public static final String CHANNEL_5 = "Requests";
    public static final String CHANNEL_6 = "Profile views";
    public static final String CHANNEL_7 = "Chat invites";
    public static final String CHANNEL_8 = "Account verification";

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannels();

    }

    private void createNotificationChannels() {
        // The guard keeps NotificationChannel, an API 26 class, from being used on older devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // This is the only channel with IMPORTANCE_LOW, so new messages arrive without sound
            // or a heads-up popup. The other seven channels use IMPORTANCE_HIGH.
            NotificationChannel channel1 = new NotificationChannel(
                    CHANNEL_1,
                    "Private messages",
                    NotificationManager.IMPORTANCE_LOW
            );

            channel1.setDescription("New message");
            channel1.setShowBadge(true);

            NotificationChannel channel2 = new NotificationChannel(
                    CHANNEL_2,
                    "Likes",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel2.setDescription("New like");

            NotificationChannel channel3 = new NotificationChannel(
                    CHANNEL_3,
                    "Admin messages",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel3.setDescription("New admin message");

            NotificationChannel channel4 = new NotificationChannel(
                    CHANNEL_4,
                    "Favored",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel4.setDescription("New favorite");

            NotificationChannel channel5 = new NotificationChannel(
                    CHANNEL_5,
                    "Connection requests",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel5.setDescription("New connection request");

            NotificationChannel channel6 = new NotificationChannel(
                    CHANNEL_6,
                    "Profile visit",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel6.setDescription("New profile visitor");

            NotificationChannel channel7 = new NotificationChannel(
                    CHANNEL_7,
                    "Chat invite",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel7.setDescription("New chat invitation");
            channel7.setShowBadge(true);

            NotificationChannel channel8 = new NotificationChannel(
                    CHANNEL_8,
                    "Account verification",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel8.setDescription("Account verification result");

            // The class-based getSystemService needs API 23, which the API 26 guard already
            // covers.
            NotificationManager manager = getSystemService(NotificationManager.class);

            // manager is fetched once and never reassigned, so all eight checks give the same
            // answer: either every channel is registered or none is. Registering an ID that
            // already exists on a later launch keeps the user's settings for that channel and only
            // refreshes its name and description.
            if (manager != null) {
                manager.createNotificationChannel(channel1);
            }

            if (manager != null) {
                manager.createNotificationChannel(channel2);
            }

            if (manager != null) {
                manager.createNotificationChannel(channel3);
            }

            if (manager != null) {
                manager.createNotificationChannel(channel4);
            }

            if (manager != null) {
                manager.createNotificationChannel(channel5);
            }

            if (manager != null) {
                manager.createNotificationChannel(channel6);
            }

            if (manager != null) {
                manager.createNotificationChannel(channel7);
            }

            if (manager != null) {
                manager.createNotificationChannel(channel8);
            }

        }
    }
}
