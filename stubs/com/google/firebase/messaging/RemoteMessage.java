// Stand-in for the Firebase SDK: a small in-memory replacement used by this project's builds and tests.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A cloud message: string data and, unless it is data-only, a notification with a title and body.
 * Build one with {@link Builder}; {@link #toIntent()} gives the Intent that hands it to a
 * FirebaseMessagingService, as the cloud service would.
 */
public class RemoteMessage {

    /** The action of the Intents that carry a message to a FirebaseMessagingService. */
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String EXTRA_TITLE = "gcm.notification.title";
    private static final String EXTRA_BODY = "gcm.notification.body";

    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
        this.notification = notification;
    }

    /** The data payload; empty, never null, when there is none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /**
     * An Intent that carries this message: every data entry as a string extra, the notification as
     * the extras "gcm.notification.title" and "gcm.notification.body". Set the service's class on
     * it (or pass it to Robolectric.buildService) and start the service.
     */
    public Intent toIntent() {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        if (notification != null) {
            intent.putExtra(EXTRA_TITLE, notification.getTitle());
            intent.putExtra(EXTRA_BODY, notification.getBody());
        }
        return intent;
    }

    /** Reads a message back from an Intent made as toIntent() describes. */
    @SuppressWarnings("deprecation") // Bundle.get: extras put by other means may not be strings
    static RemoteMessage fromIntent(Intent intent) {
        Builder builder = new Builder();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!key.equals(EXTRA_TITLE) && !key.equals(EXTRA_BODY) && value != null) {
                    builder.addData(key, value.toString());
                }
            }
            if (extras.containsKey(EXTRA_TITLE) || extras.containsKey(EXTRA_BODY)) {
                builder.setNotification(extras.getString(EXTRA_TITLE), extras.getString(EXTRA_BODY));
            }
        }
        return builder.build();
    }

    /** The notification part of a message. */
    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    /** Builds a message, e.g. new RemoteMessage.Builder().addData("data_type", "Liked").build(). */
    public static class Builder {

        private final Map<String, String> data = new HashMap<String, String>();
        private Notification notification;

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        /** Without this the message is data-only and getNotification() returns null. */
        public Builder setNotification(String title, String body) {
            notification = new Notification(title, body);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data, notification);
        }
    }
}
