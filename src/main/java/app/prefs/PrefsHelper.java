package app.prefs;

import android.content.Context;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;

import prefs.AuthPrefs;

/**
 * Which sign-in types can be used now: getMode answers 1 (usable) or 0 (not) for
 * type 1 (fingerprint: turned on) and type 2 (PIN: a user with a PIN is registered).
 */
public class PrefsHelper {
    public static final int TYPE_FINGERPRINT = 1;
    public static final int TYPE_PIN = 2;

    public static int getMode(int type) {
        Context context = OTPApp.getAppContext();
        boolean usable;
        if (type == TYPE_FINGERPRINT) {
            usable = AuthPrefs.isFingerprintEnabled(context);
        } else {
            usable = ((OTPApp) context).getDefaultId() != null;
        }
        return usable ? 1 : 0;
    }
}
