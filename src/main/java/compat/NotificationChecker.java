package compat;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Tells whether the user allows this app's notifications: {@code notificationManager.areNotificationsEnabled()}.
 */
public class NotificationChecker {
    public final NotificationManagerCompat notificationManager;

    public NotificationChecker(Context context) {
        this.notificationManager = NotificationManagerCompat.from(context);
    }
}
