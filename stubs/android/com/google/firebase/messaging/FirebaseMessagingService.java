// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: push delivery runs through
// Google's servers, which no machine here reaches. Written from this app's subclass
// (MiraeFirebaseMessagingService).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's push service. A local sender delivers a message by starting the service with
 * action "com.google.firebase.MESSAGING_EVENT": extra "from" is the sender, extra
 * "gcm.notification.body" the notification body, and every other String extra a data entry. A test
 * may also call {@link #onMessageReceived} directly with a {@link RemoteMessage}.
 */
public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_BODY = "gcm.notification.body";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Map<String, String> data = new HashMap<String, String>();
            String from = null;
            String body = null;
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (!(value instanceof String)) {
                        continue;
                    }
                    if (key.equals(EXTRA_FROM)) {
                        from = (String) value;
                    } else if (key.equals(EXTRA_BODY)) {
                        body = (String) value;
                    } else {
                        data.put(key, (String) value);
                    }
                }
            }
            // This runs on the main thread, unlike FCM, which calls onMessageReceived on a
            // background thread.
            onMessageReceived(new RemoteMessage(from, data, body));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called for each message delivered to the app. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the push token changes. */
    public void onNewToken(String token) {
    }
}
