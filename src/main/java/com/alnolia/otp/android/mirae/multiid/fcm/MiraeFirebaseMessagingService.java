/*
 * Turns each incoming push message into a high-priority approval notification. onMessageReceived
 * copies the data payload into an FCMData by reflection, queues an AnyOtpWork job, wakes the
 * screen, then posts a notification whose timeout comes from the payload's start and end times.
 * Its tap, full-screen and two button intents all carry that FCMData to DisplayPushData through
 * createPendingIntent and differ only by action. On Android 9 and below it also opens
 * DisplayPushData directly. onNewToken stores each refreshed messaging token through AuthPrefs.
 */
package com.alnolia.otp.android.mirae.multiid.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import prefs.AuthPrefs;

import com.alnolia.otp.android.mirae.multiid.DisplayPushData;
import com.alnolia.otp.android.mirae.multiid.fcm.data.FCMData;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

public class MiraeFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();

        // Stays null when the message has no data payload; the title, text and timeout below then
        // fall back to defaults.
        FCMData pushData = null;
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> pushDataMap = remoteMessage.getData();
            pushData = new FCMData();
            // Every payload key is passed to the FCMData setter of the same name
            for (String key : pushDataMap.keySet()) {
                // Turns a payload key into a setter name by upper-casing its first letter, e.g.
                // key startTime becomes setStartTime; keys with no matching setter are ignored.
                String setterName = "set" + key.substring(0, 1).toUpperCase() + key.substring(1);
                try {
                    Method[] declaredMethods = FCMData.class.getDeclaredMethods();
                    for (int i = 0; i <= declaredMethods.length - 1; i++) {
                        if (setterName.equals(declaredMethods[i].getName())) {
                            System.out.println("invoke : " + setterName);
                            // The value goes in as a String, matching the single String parameter
                            // every FCMData setter takes.
                            declaredMethods[i].invoke(pushData, pushDataMap.get(key));
                        }
                    }
                } catch (SecurityException e) {
                    // A failing setter is only logged and the loop moves on to the next key, so
                    // one bad field does not drop the others.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            /* ==== work manager 사용을 하기 위한 샘플 소스 ===*/
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AnyOtpWork.class).build();
            WorkManagerImpl workManager = WorkManagerImpl.getInstance();
            // getInstance is null until WorkManager has been initialized; OTPApp.onCreate
            // initializes it when it is still null.
            if (workManager == null) throw new IllegalStateException("WorkManager is not initialized properly.  The most likely cause is that you disabled WorkManagerInitializer in your manifest but forgot to call WorkManager#initialize in your Application#onCreate or a ContentProvider.");
            workManager.beginWith(Collections.singletonList(workRequest)).enqueue();
            /* ==== work manager 사용을 하기 위한 샘플 소스 ===*/
        }

        String notiBody = "";
        if (remoteMessage.getNotification() != null) {
            notiBody = remoteMessage.getNotification().getBody();
        }

        /* ==== 잠금화면을 켜기위한 활성화 ===*/
        try {
            // Any failure while waking the screen is swallowed so the notification is still
            // posted.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (Build.VERSION.SDK_INT >= 20) {
                if (!pm.isInteractive()) {
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; nothing here
                    // releases it, so the 5000 ms timeout is what lets it go.
                    WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            MiraeFirebaseMessagingService.class.getName());
                    wakeLock.acquire(5000);
                }
            } else {
                if (!pm.isScreenOn()) {
                    WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            MiraeFirebaseMessagingService.class.getName());
                    wakeLock.acquire(5000);
                }
            }
        } catch (Exception e) {
        }
        /* === 잠금화면을 켜기위한 활성화 ====*/


        long durationTime = 1 * 60 * 1000;

        // The timeout defaults to one minute (60000 ms) and is replaced by endTime minus
        // startTime, used as milliseconds: start 1000 and end 31000 give 30000 ms. A missing or
        // non-numeric value leaves the default.
        if (pushData != null) {
            try {
                long startTime = Long.parseLong(pushData.getStartTime());
                long endTime = Long.parseLong(pushData.getEndTime());

                durationTime = endTime - startTime;
            } catch (Exception e) {
            }
        }

        String actionNone = "action_push_none";

        PendingIntent contentIntent = createPendingIntent(pushData, actionNone);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The buttons send action_push_yes or action_push_no; because the action is part of an
        // intent's identity, the three PendingIntents stay distinct although all use request code
        // 0.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setTimeoutAfter(durationTime)
                .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                .setContentTitle(pushData != null ? pushData.getTitle() : "AnyOTP")
                .setContentText(pushData != null ? pushData.getMessage() : "")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .addAction(R.drawable.ic_noti_done, getString(R.string.approval),
                        createPendingIntent(pushData, "action_push_yes"))
                .addAction(R.drawable.ic_noti_close, getString(R.string.rejection),
                        createPendingIntent(pushData, "action_push_no"))
                .setContentIntent(contentIntent)
                .setFullScreenIntent(contentIntent, true);


        // A fixed id makes each new push replace the previous notification instead of adding
        // another.
        int notificationId = 1001;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every message; re-creating an existing channel keeps the importance it
            // already has, so changing IMPORTANCE_HIGH here does not affect devices where the
            // channel exists.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.notification_desc),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = notificationBuilder.build();

        notificationManager.notify(notificationId /* ID of notification */, notification);

        // Up to Android 9 the activity is also started right away; any failure to launch it is
        // ignored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                Intent intent = new Intent(this, DisplayPushData.class);
                intent.putExtra("PUSH_DATA", pushData);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);

            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onNewToken(String mToken) {
        // Overwrites the stored token with each new one the messaging service issues.
        AuthPrefs.saveToken(this, mToken);
    }





    /**
     * FLAG_UPDATE_CURRENT puts the latest pushData (possibly null) into a matching existing
     * PendingIntent, and FLAG_IMMUTABLE stops whoever fires it from changing those extras.
     */
    public final PendingIntent createPendingIntent(FCMData pushData, String action) {
        Intent contentIntent = new Intent(this, DisplayPushData.class);
        contentIntent.putExtra("PUSH_DATA", pushData);

        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent.setAction(action);

        return PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }
}
