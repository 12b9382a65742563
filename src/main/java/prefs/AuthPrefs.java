package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings file "mirae_fido_otp": push token, quick sign-in flags, fail count and theme. */
public class AuthPrefs {

	public static final String PREFS_NAME = "mirae_fido_otp";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void saveToken(Context context, String token) {
		prefs(context).edit().putString("token", token).commit();
	}

	public static boolean isPatternEnabled(Context context) {
		return prefs(context).getBoolean("simple", false);
	}

	public static void setPatternEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("simple", enabled).commit();
	}

	public static boolean isFingerprintEnabled(Context context) {
		return prefs(context).getBoolean("bio", false);
	}

	public static void setFingerprintEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean("bio", enabled).commit();
	}

	/** A correct PIN or pattern: quick sign-in is offered again. */
	public static void markVerified(Context context) {
		clearFailCount(context);
	}

	public static void clearFailCount(Context context) {
		prefs(context).edit().putInt("SIMPLE_VERIFY_FAIL_CNT", 0).commit();
	}

	public static String getBackgroundColor(Context context) {
		return prefs(context).getString("BACKGROUND_COLOR", "AppTheme.Normal");
	}
}
