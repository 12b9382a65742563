package com.alnolia.otp.android.mirae.multiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Shared steps of the push tests: a registered user, waiting on network answers, the dialog text shown. */
final class PushTestSupport {
	/**
	 * Every saved user's OTP data is stored under this PIN; typePin needs it to be exactly six
	 * digits.
	 */
	static final String PIN = "135790";
	static final String CNAME = "Mirae Test Securities";

	private PushTestSupport() {
	}

	/** Registers the user as PIN registration does: OTP data (40 hex key, serial, window, lock count, expiry) saved under the PIN. */
	static void registerUser(String userId, String cName, String customerCode, boolean makeDefault) {
		saveUser(userId, cName, customerCode, "3132333435363738393031323334353637383930MS0000000001 0000520991231", makeDefault);
	}

	/** Registers a user the OTP server knows (stubs/server/registrations.txt) with the OTP data it issues (request CM008). */
	static void registerIssuedUser(String userId, String passcode, String customerCode) throws Exception {
		AppConfig.serverIp = "127.0.0.1";
		// The stub's port comes from the otp.stub.otp.port system property.
		AppConfig.serverPort = Integer.getInteger("otp.stub.otp.port");
		// User ID padded to 32 chars and passcode to 42, 74 chars in all. Padding never cuts
		// longer values.
		byte[] data = String.format("%-32s%-42s", userId, passcode).getBytes("EUC-KR");
		android.os.Bundle params = new android.os.Bundle();
		params.putString("CUSTOMER_CODE", customerCode);
		byte[] answer = MiraeOtpClient.sendRequest("CM008", data, params);
		// The result code is the six bytes at offset 61; anything but PB0000 fails the test.
		assertEquals("PB0000", new String(answer, 61, 6));
		// The OTP data starts at offset 94, and its length is read from the start of the answer.
		String otpData = new String(answer, 94, util.HexUtil.readLength(answer, 0), "EUC-KR");
		saveUser(userId, CNAME, customerCode, otpData, true);
	}

	static void saveUser(String userId, String cName, String customerCode, String otpData, boolean makeDefault) {
		// The image name is the customer code plus ".png", e.g. "0023.png".
		if (!OtpDataManager.saveOtpData(userId, PIN, otpData, cName, customerCode + ".png")) {
			fail("user not saved");
		}
		if (makeDefault) {
			((OTPApp) OTPApp.getAppContext()).setDefaultUser(userId, cName);
		}
	}

	/** Enrolls the default user for pushes on the push settings screen; returns the message shown, then closes it. */
	static String enrollPush() {
		PushSettingActivity activity = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		activity.findViewById(R.id.layout_noti_setting).performClick();
		// The answer arrives over the network and shows as a dialog. It is dismissed afterwards so
		// later dialogText calls don't see it.
		waitFor(() -> dialogText() != null);
		String shown = dialogText();
		ShadowDialog.getLatestDialog().dismiss();
		return shown;
	}

	/** Types the PIN into the PIN screen's six fields. */
	static void typePin(android.app.Activity pin) {
		int[] inputs = { R.id.pininput1, R.id.pininput2, R.id.pininput3, R.id.pininput4, R.id.pininput5, R.id.pininput6 };
		for (int i = 0; i < 6; i++) {
			((TextView) pin.findViewById(inputs[i])).setText(PIN.substring(i, i + 1));
		}
	}

	/** Idles the main looper until the condition holds (network answers are posted to it), at most 10 s. */
	static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time; answers come from other threads, so the looper is idled
		// between 20 ms sleeps.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The message of the latest dialog shown (MessageDialog or AlertDialog), or null. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog counts as none.
		if (d == null || !d.isShowing()) {
			return null;
		}
		TextView text = d.findViewById(R.id.txt_dialog);
		// AlertDialog has no txt_dialog; its text is in the platform message view.
		if (text == null) {
			text = d.findViewById(android.R.id.message);
		}
		return text == null ? null : text.getText().toString();
	}
}
