package com.alnolia.otp.android.mirae.multiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the sign-in tests: a registered user, screen hand-offs, the PIN keypad, dialogs. */
final class AuthFlows {
	static final String PIN = "135792";
	static final String KEY = "00112233445566778899aabbccddeeff01234567";
	// OTP data as the OTP server hands it out: key, serial, window, reserved, lock count, expiry
	static final String OTP_DATA = KEY + "MS0000000001" + " 0" + "00" + "05" + "20991231";

	/** Stores a user as PIN registration does (saveOtpData, then the default user if none). */
	static void register(String id, String cName, String imgName) {
		// The test fails here if storing the OTP data fails.
		assertTrue(OtpDataManager.saveOtpData(id, PIN, OTP_DATA, cName, imgName));
		OTPApp app = (OTPApp) OTPApp.getAppContext();
		// Only the first registered user becomes the default; later registrations leave it as it
		// is.
		if (app.getDefaultId() == null) {
			app.setDefaultUser(id, cName);
		}
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs whatever becomes due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The screen the last started one asked for (checked, not started). */
	static Intent opens(Activity from, Class<?> type) {
		// Each call consumes one recorded Intent; it throws NullPointerException if nothing was
		// started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		return start(type, opens(from, type));
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Types the digits on the random keypad; the sixth digit confirms. */
	static void typePin(PinVerificationActivity pinScreen, String pin) {
		// The keypad order is random, so each digit's key is looked up by its label.
		for (char c : pin.toCharArray()) {
			findKey(pinScreen.numpadView, String.valueOf(c)).performClick();
			idle(10);
		}
		// Gives the confirm step, triggered by the last digit, time to run.
		idle(100);
	}

	/** The keypad key with this label. */
	static Button findKey(View view, String label) {
		if (view instanceof Button) {
			return label.contentEquals(((Button) view).getText()) ? (Button) view : null;
		}
		Button key = null;
		// This is a depth-first search that stops at the first match. It returns null when no key
		// has the label, so the click then fails with NullPointerException.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && key == null; i++) {
			key = findKey(((ViewGroup) view).getChildAt(i), label);
		}
		return key;
	}

	static MessageDialog dialog() {
		// Throws ClassCastException if the latest dialog is not a MessageDialog.
		return (MessageDialog) ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		return dialog().messageView.getText().toString();
	}

	/** Signs in with the PIN (the session PIN is then known), OTP screen not started. */
	static void signIn() {
		PinVerificationActivity pin = pinScreenFromLauncher();
		typePin(pin, PIN);
		opens(pin, OTPGenerateActivity.class);
	}

	/** Sign-in as a user runs it: launcher, VerifyActivity, PIN screen. */
	static PinVerificationActivity pinScreenFromLauncher() {
		return next(next(start(EntryActivity.class, new Intent()), VerifyActivity.class), PinVerificationActivity.class);
	}
}
