/*
 * Receives Firebase Cloud Messaging traffic and turns data payloads into local notifications.
 * onMessageReceived reads the data_type key. On Android 8.0 (API 26) or later, it hands the
 * payload's title and message fields to one send method per type. Each send method builds a
 * NotificationCompat on its own channel id and posts it under its own fixed id from 1 to 8, so a
 * new notification of a type replaces the one of that type already shown. Message and visitor
 * payloads carry a read flag that removes the shown notification instead of posting a new one.
 */
package com.design.rdev.iamdating;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseInstanceIdUtility extends FirebaseMessagingService {

    public static final String TAG = "TAG" ;

    //called when a new messaging token is generated.
    @Override
    public void onNewToken(String token) {
        // The token is only written to the debug log; nothing in this class stores or sends it.
        Log.d("FCM_TOKEN", token);
    }


    //cloud messages from the server to the device.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // A pure data message has no notification part, so getNotification() returns null and the
        // catch logs the exception instead of ending the method. The dispatch below relies only on
        // the data map.
        try {
            //extract data from the server.
            String data = remoteMessage.getData().toString();
            String title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();
        }
        catch (NullPointerException e){
            Log.e("Notifications", e.getMessage());
        }

        //NOTE : the above getData() methods must have keys and values
        String data_type = remoteMessage.getData().get("data_type");

        // Dispatch runs only on API 26 and up, where notification channels exist. Fields are
        // looked up by exact key name in the data map, and a key that is absent yields null.
        if(remoteMessage != null && data_type != null){
            //check if the build version of android is oreo.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                // Type strings must match exactly, including case and spaces. A type not listed
                // here shows nothing, nor does a message without a data_type.
                if(data_type.equals("text_message")){
                    // Example: a text_message payload with message "Hi" and time "10:30" posts the
                    // text "Hi", then a new line, then "Sent on: 10:30".
                    String title = remoteMessage.getData().get("title");
                    String message = remoteMessage.getData().get("message");
                    String time_received = remoteMessage.getData().get("time");
                    String readStatus = remoteMessage.getData().get("read");
                    // Only the exact string "yes" counts as read. "no", "Yes" or any other value
                    // leads to a notification being posted.
                    boolean is_read = readStatus.equals("yes") ? true : false;
                    sendMessageNotificationAPI26(title, message, time_received, is_read);
                }
                else if(data_type.equals("account_visitor")){
                    String title = remoteMessage.getData().get("title");
                    // The time field is passed in the message argument, where it ends up after
                    // "Received on: " in the visitor text. This type sends no body of its own.
                    String message = remoteMessage.getData().get("time");
                    String readStatus = remoteMessage.getData().get("read");
                    boolean is_read = readStatus.equals("yes") ? true : false;
                    sendVisitorNotificationAPI26(title, message, is_read);
                }
                else if(data_type.equals("App reminder")){
                    String title = remoteMessage.getData().get("title");
                    String message = remoteMessage.getData().get("message");
                    // Reminders take only title and message; they have no read flag, so each one
                    // is posted.
                    sendReminderNotificationAPI26(title, message);
                }
                else if(data_type.equals("Chat data")){
                    String title = remoteMessage.getData().get("title");
                    String message = remoteMessage.getData().get("message");
                    sendChatActivityNotification(title, message);
                }
                else if(data_type.equals("Account verification")){
                    String title = remoteMessage.getData().get("title");
                    String message = remoteMessage.getData().get("message");
                    sendVerificationNotification(title, message);
                }
                else if(data_type.equals("Connection request")){
                    String title = remoteMessage.getData().get("title");
                    String message = remoteMessage.getData().get("message");
                    sendConnnectionRequestNotification(title, message);
                }
                else if(data_type.equals("Favored")){
                    String title = remoteMessage.getData().get("title");
                    String message = remoteMessage.getData().get("message");
                    sendFavoredNotification(title, message);
                }
                else if(data_type.equals("Liked")){
                    String title = remoteMessage.getData().get("title");
                    String message = remoteMessage.getData().get("message");
                    sendLikedRequestNotification(title, message);
                }
            }
            else {
                //if the build version is n or below
                sendMessageNotification(remoteMessage);
            }
        }
    }

    //for liked me notifications
    private void sendLikedRequestNotification(String title, String message) {
        // A tap opens LoginScreen. Each type uses its notification id as the request code, so
        // FLAG_CANCEL_CURRENT only replaces the PendingIntent of that type's earlier notification,
        // which the new one replaces too; the other types' notifications still open on a tap.
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        Intent intent = new Intent(this, LoginScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 8, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The launcher icon is decoded into a new bitmap on each call and used as the large icon.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // On API 26 and later the system shows the notification only if a channel with this id
        // already exists. The builder uses the id but does not create the channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Likes")
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_like_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColor(Color.argb(1, 0, 229, 255))
                .setOnlyAlertOnce(true);

        // With setOnlyAlertOnce, a second like that arrives while notification 8 is still shown
        // updates its text without a new sound or vibration. After a tap, auto-cancel removes it,
        // and the next one alerts again.
        int notification_id = 8; //any int id for the stack_of_notifications.
        managerCompat.notify(notification_id, builder.build());
    }

    //for favored notifications
    private void sendFavoredNotification(String title, String message) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        Intent intent = new Intent(this, LoginScreen.class);
        // Same layout as the like notification, but on the "Favors" channel with the favorite
        // icon, using request code and id 7.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 7, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Favors")
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_favorite_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColor(Color.argb(1, 0, 229, 255))
                .setOnlyAlertOnce(true);

        int notification_id = 7; //any int id for the stack_of_notifications.
        managerCompat.notify(notification_id, builder.build());
    }

    //for connection_request notifications
    private void sendConnnectionRequestNotification(String title, String message) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        Intent intent = new Intent(this, LoginScreen.class);
        // Connection requests reuse the messages icon on the "Requests" channel, with request code
        // and id 6.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 6, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Requests")
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_messages_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColor(Color.argb(1, 0, 229, 255))
                .setOnlyAlertOnce(true);

        int notification_id = 6; //any int id for the stack_of_notifications.
        managerCompat.notify(notification_id, builder.build());
    }

    private void sendVerificationNotification(String title, String message) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        Intent intent = new Intent(this, LoginScreen.class);
        // Verification uses request code and id 5 on a channel named after its data_type, "Account
        // verification".
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 5, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Account verification")
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_complete_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColor(Color.argb(1, 0, 229, 255))
                .setOnlyAlertOnce(true);

        int notification_id = 5; //any int id for the stack_of_notifications.
        managerCompat.notify(notification_id, builder.build());
    }

    private void sendChatActivityNotification(String title, String message) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        Intent intent = new Intent(this, LoginScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 4, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // Chat invites are the only type that opens LoginScreen and is built with low priority. On
        // API 26 and later the channel's importance, not this priority, decides how it is
        // presented.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Chat invites")
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_chat_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColor(Color.argb(1, 0, 229, 255))
                .setOnlyAlertOnce(true);

        int notification_id = 4; //any int id for the stack_of_notifications.
        managerCompat.notify(notification_id, builder.build());
    }

    //for the reminder notifications
    private void sendReminderNotificationAPI26(String title, String message) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        // Reminders use the launcher icon as their small icon and the recommendation category
        // instead of social, with request code and id 3.
        Intent intent = new Intent(this, LoginScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Admin messages")
                .setLargeIcon(bitmap)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColor(Color.argb(1, 0, 229, 255))
                .setOnlyAlertOnce(true);

        int notification_id = 3; //any int id for the stack_of_notifications.
        managerCompat.notify(notification_id, builder.build());
    }

    private void sendVisitorNotificationAPI26(String title, String message, boolean is_read) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        Intent intent = new Intent(this, Visitors.class);
        // Request code 0 is also used by the message path. The intents target different
        // activities, though, so the two PendingIntents do not match, and FLAG_CANCEL_CURRENT here
        // leaves the message notification's tap target intact.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Example: a time field of "10:30" gives the fixed prompt, a new line, and "Received on:
        // 10:30".
        String msg = "Tap on this notification now to see who was checking you out!\nReceived on: " + message;
        // A read flag removes any shown visitor notification (id 2) and posts nothing. Cancelling
        // an id that is not shown has no effect.
        if(is_read) { //notification gets cancelled.
            managerCompat.cancel(2);
        }else {
            // Unlike the types that open LoginScreen, visitor notifications set no large icon.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Profile views")
                    .setSmallIcon(R.drawable.ic_views_icon)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setColor(Color.argb(1, 0, 229, 255))
                    .setOnlyAlertOnce(true);

            int notification_id = 2; //any int id for the stack_of_notifications.
            managerCompat.notify(notification_id, builder.build());
        }
    }

    private void sendMessageNotificationAPI26(String title, String message, String time, boolean is_read) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        Intent intent = new Intent(this, Messages.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Adding a char to a String concatenates it as text. A null message or time appears as the
        // word "null" in the posted text.
        String msg = message + '\n' + "Sent on: " + time;
        // A read report clears notification id 1 and posts nothing, so at most one message
        // notification is ever shown.
        if(is_read) {
            managerCompat.cancel(1);
        }else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Messages")
                    .setSmallIcon(R.drawable.ic_messages_icon)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setColor(Color.argb(1, 0, 229, 255))
                    .setOnlyAlertOnce(true);

            // Each new unread message reuses id 1, so its text replaces the previous message's
            // text instead of adding a second notification.
            int notification_id = 1; //any int id for the stack_of_message_notifications.
            managerCompat.notify(notification_id, builder.build());
        }
    }

    //the message notification for api level(sdk) 25 and below.
    private void sendMessageNotification(RemoteMessage remoteMessage) {

    }
}
