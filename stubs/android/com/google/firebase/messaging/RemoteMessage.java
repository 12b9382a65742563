// Stand-in for Firebase Cloud Messaging's RemoteMessage: push delivery runs through Google's servers,
// which no machine here reaches. Written from this app's caller (MiraeFirebaseMessagingService); a
// test or a local sender builds it from a data map.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One push message: its sender, its data payload and an optional notification part.
 */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** body null means a message without a notification part. */
    public RemoteMessage(String from, Map<String, String> data, String body) {
        this.from = from;
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
        this.notification = body == null ? null : new Notification(body);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message. */
    public static class Notification {

        /**
         * Only a body here; FCM's Notification also carries a title.
         */
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
