// Stand-in for Firebase Cloud Messaging's token source: tokens are issued by Google's servers, which
// no machine here reaches. Written for this app's push-token fetch (push.BackgroundExecutor).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Hands out this install's push token: made once from 32 random bytes (64 hex characters) and kept
 * in the app's SharedPreferences, so the same token comes back until the app's data is cleared.
 */
public class FirebaseMessaging {

    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    /** The push token of this install. Reads and may write preferences: call off the UI thread. */
    public static synchronized String getToken(Context context) {
        // Answers at once; FCM's getToken() is an instance method returning an asynchronous Task.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            StringBuilder hex = new StringBuilder();
            for (byte b : random) {
                hex.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
            }
            token = hex.toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
