/*
 * Drives registration end to end under Robolectric: a customer code is typed, the screen its
 * lookup opens asks for an ID or a QR scan, then the user sets a PIN and lands on the OTP screen.
 * Each test builds the next screen from the intent the previous screen started. Answers arrive
 * asynchronously, so await and nextScreen poll the main looper until they land, and dialogText
 * reads the newest MessageDialog. OtpDataManager's static fields (otpData, serialNumber, pinCode
 * and others) carry what one screen produced into later assertions, and startServers resets
 * pinCode before each test. RegistrationRulesTest reuses these static helpers.
 */
package com.alnolia.otp.android.mirae.multiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.alnolia.otp.Otp;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import prefs.AuthPrefs;
import stubserver.StubServers;
import util.HexCodec;

/** Registration as a user runs it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowTest {

	@Before
	public void startServers() {
		// Lookups and registrations below wait for answers from the servers started here, so this
		// must run before any screen is built.
		StubServers.start();
		OtpDataManager.pinCode = null; // no one signed in: the process starts afresh
		// The QR tests press the scan button and expect the scanner intent to be started, so the
		// camera permission is granted up front.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/** The next screen the customer-code screen opens for the code typed. */
	static Intent lookup(String code) {
		// setup() runs the lifecycle up to resume so the screen's input handling is attached;
		// typing four digits sends the lookup by itself, with no button press, and nextScreen
		// waits for its answer.
		CustomerCodeinputActivity screen = Robolectric.buildActivity(CustomerCodeinputActivity.class).setup().get();
		screen.codeInput.setText(code);
		return nextScreen(screen);
	}

	/** The ID screen customer 0023's lookup opens (with or without its push URL). */
	static IdinputActivity idScreen(boolean push) {
		Intent intent = lookup("0023");
		// Without PUSH_URL the ID screen gets no push URL; the push-token test uses true, and the
		// PIN test runs with false.
		if (!push) {
			intent.removeExtra("PUSH_URL");
		}
		return Robolectric.buildActivity(IdinputActivity.class, intent).setup().get();
	}

	/**
	 * Polls until done returns true. Each round advances the paused main looper by 60 ms so posted
	 * callbacks run, then sleeps 20 ms of real time so background request threads can post their
	 * results. It fails once 10 s of wall-clock time have passed.
	 */
	static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
			LockSupport.parkNanos(20_000_000);
		}
	}

	static Intent nextScreen(Activity activity) {
		// peekNextStartedActivity leaves the recorded start in place; getNextStartedActivity then
		// consumes it, so a later call sees only starts made after this one.
		await("next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The latest message dialog shown, or null. */
	static MessageDialog lastMessageDialog() {
		// Walks every shown dialog in order and keeps the last MessageDialog; other dialog types
		// are skipped, and null is returned when none was shown.
		MessageDialog last = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			last = dialog instanceof MessageDialog ? (MessageDialog) dialog : last;
		}
		return last;
	}

	static String dialogText() {
		MessageDialog last = lastMessageDialog();
		// Null means no MessageDialog at all, so assertNull(dialogText()) checks that no message
		// of any kind appeared.
		return last == null ? null : last.messageView.getText().toString();
	}

	/** Four digits typed open the screen of the customer's service type, image saved. */
	@Test
	public void customerCodeOpensScreenOfServiceType() {
		Intent next = lookup("0023");
		// Customer 0023's service type leads straight to ID entry, and the code, name and image
		// file name travel as arg2, arg3 and arg4.
		assertEquals(IdinputActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("0023", next.getStringExtra("arg2"));
		assertEquals("Mirae Test Securities", next.getStringExtra("arg3"));
		assertEquals("0023.png", next.getStringExtra("arg4"));
		assertTrue(next.getStringExtra("PUSH_URL").endsWith("push/token"));
		// File.length() is 0 for a missing file, so a positive length shows the lookup wrote the
		// image under the arg4 name.
		assertTrue(new File(AppConfig.imageDir, "0023.png").length() > 0);
	}

	/** The type screen of customer 0025 shows its image; each button opens its screen with the extras. */
	@Test
	public void typeChoiceOpensQrOrIdScreen() {
		Intent typeIntent = lookup("0025");
		// Customer 0025 gets the type-choice screen instead, with its code in arg5.
		assertEquals(SelectTypeActivity.class.getName(), typeIntent.getComponent().getClassName());
		assertEquals("0025", typeIntent.getStringExtra("arg5"));
		SelectTypeActivity screen = Robolectric.buildActivity(SelectTypeActivity.class, typeIntent).setup().get();
		assertNotNull(screen.customerImage.getDrawable());

		// Each started intent is consumed right after its click, so qr and id hold the two
		// distinct starts.
		screen.qrScanButton.performClick();
		Intent qr = shadowOf(screen).getNextStartedActivity();
		screen.authInputButton.performClick();
		Intent id = shadowOf(screen).getNextStartedActivity();
		assertEquals(QrCodeActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals(IdinputActivity.class.getName(), id.getComponent().getClassName());
		for (Intent next : new Intent[] { qr, id }) {
			assertEquals("0025", next.getStringExtra("arg2"));
			assertEquals("Both Ways Capital", next.getStringExtra("arg3"));
			assertEquals("0025.png", next.getStringExtra("arg4"));
			// PUSH_URL is copied through unchanged; if it were absent, both sides would be null
			// and the check would still hold.
			assertEquals(typeIntent.getStringExtra("PUSH_URL"), next.getStringExtra("PUSH_URL"));
		}
	}

	/** The scanner starts with its options; a valid scan of customer 0024's QR leads to PIN registration. */
	@Test
	public void scannedQrCodeLeadsToPinRegistration() throws Exception {
		Intent qrIntent = lookup("0024");
		assertEquals(QrCodeActivity.class.getName(), qrIntent.getComponent().getClassName());
		// Customer 0024's lookup opens the QR screen directly and sends no push URL.
		assertNull(qrIntent.getStringExtra("PUSH_URL"));
		QrCodeActivity screen = Robolectric.buildActivity(QrCodeActivity.class, qrIntent).setup().get();
		screen.qrInputButton.performClick();
		ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
		// The scan button starts the scanner for a result, with the customer name as the prompt
		// and orientation left unlocked.
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals("QR Only Bank", scan.intent.getStringExtra("PROMPT_MESSAGE"));
		assertFalse(scan.intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true));

		String key = "00112233445566778899AABBCCDDEEFF00112233";
		// Ten '#'-separated fields: type, customer code, user ID, hex key, serial, lock count,
		// expiry date, two zero fields and an expiry timestamp.
		String text = qrText(screen.regCode, "QR#0024#qruser#" + key + "#MS0000012345#5#20991231#0#0#20991231235959");
		// receiveResult delivers the scan to onActivityResult as the scanner would, with the
		// encrypted text in SCAN_RESULT.
		shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		Intent pin = nextScreen(screen);
		assertEquals(PinVerificationActivity.class.getName(), pin.getComponent().getClassName());
		assertEquals("ACTION_PIN_REG", pin.getStringExtra("PIN_ACTION"));
		assertEquals("qruser", pin.getStringExtra("userId"));
		assertEquals("QR Only Bank", pin.getStringExtra("cName"));
		// the OTP data built from the QR fields has the layout saveOtpData reads (lock count at 56, expiry at 58)
		assertTrue(OtpDataManager.saveOtpData("qruser", "405192", OtpDataManager.otpData, "QR Only Bank", "0024.png"));
		assertEquals("MS0000012345", OtpDataManager.serialNumber);
		assertEquals("20991231", OtpDataManager.expireDate);
		assertEquals(5, OtpDataManager.pinLockCount);
		assertEquals("", OtpDataManager.createTime); // no window code: 60 s
		// loadOtpKey decrypts the stored key with the PIN, so equal hex shows the key survived the
		// save and load round trip.
		assertEquals(key, HexCodec.encode(OtpDataManager.loadOtpKey("qruser", "405192", "QR Only Bank")));
		// saved again under another image name: the same row takes the new data
		assertTrue(OtpDataManager.saveOtpData("qruser", "135790", OtpDataManager.otpData, "QR Only Bank", "0024b.png"));
		// The key now opens only with the new PIN 135790, which shows the second save replaced the
		// first.
		assertEquals(key, HexCodec.encode(OtpDataManager.loadOtpKey("qruser", "135790", "QR Only Bank")));
	}

	/** A QR whose first field is empty and whose user ID is Korean text (UTF-8) still registers. */
	@Test
	public void qrWithEmptyFieldAndKoreanIdRegisters() throws Exception {
		QrCodeActivity screen = Robolectric.buildActivity(QrCodeActivity.class, lookup("0024")).setup().get();
		// An empty type field and a user ID of three non-ASCII characters; qrText encodes the
		// plaintext as UTF-8 so these bytes survive.
		String text = qrText(screen.regCode, "#0024#\uD64D\uAE38\uB3D9#00112233445566778899AABBCCDDEEFF00112233"
				+ "#MS0000012345#5#20991231#0#0#20991231235959");
		// Calls onActivityResult directly with request code 49374, skipping the scanner start that
		// the previous test already covered.
		screen.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
		assertEquals("ACTION_PIN_REG", nextScreen(screen).getStringExtra("PIN_ACTION"));
	}

	/** QR text as issued: 32 characters, then hex of AES (key and IV from SHA-256 of registration code + them). */
	static String qrText(String regCode, String plain) throws Exception {
		// The 32-character prefix is hashed together with the registration code and also sent in
		// clear, so the receiver can rebuild the same key and IV.
		String prefix = "0123456789abcdef0123456789ABCDEF";
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((regCode + prefix).getBytes());
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The 32-byte SHA-256 digest is split in two: bytes 0 to 15 form the AES key and bytes 16
		// to 31 form the IV.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(hash, 16, 16));
		// Each cipher byte becomes two hex characters; for example, a 100-byte plaintext pads to
		// 112 bytes, giving 224 hex characters plus the 32-character prefix, 256 in all.
		return prefix + HexCodec.encode(aes.doFinal(plain.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	/** ID and passcode, OTP data from the OTP server, push token registered, PIN registration. */
	@Test
	public void idAndPasscodeReachPinRegistrationThroughPushToken() {
		IdinputActivity screen = idScreen(true);
		screen.idInput.setText("testuser");
		// A sixth digit submits the passcode by itself, with no Done action; nextScreen then waits
		// for the registration answer.
		screen.passcodeInput.setText("123456");
		Intent next = nextScreen(screen);
		assertEquals(PinVerificationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("testuser", next.getStringExtra("userId"));
		assertNull(dialogText()); // token registered: no failure dialog
		// the OTP data the server issued: key, serial, window, reserved, lock count, expiry
		assertTrue(OtpDataManager.otpData, OtpDataManager.otpData.matches("[0-9A-Fa-f]{40}MS\\d{10} 00005\\d{8}"));
		// The registered push token is kept in the AuthPrefs preferences under "token".
		assertNotNull(screen.getSharedPreferences(AuthPrefs.PREFS_NAME, 0).getString("token", null));
	}

	/** PIN set on the shuffled keypad; runs and a mismatch refused; key stored; OTP screen shows its OTP. */
	@Test
	public void pinSetTwiceStoresKeyAndShowsOtp() {
		IdinputActivity idScreen = idScreen(false);
		idScreen.idInput.setText("testuser");
		idScreen.passcodeInput.setText("123456");
		Intent pinIntent = nextScreen(idScreen);
		// Captured before the PIN screen runs, so the stored key can later be compared with the
		// issued hex.
		String issued = OtpDataManager.otpData;
		PinVerificationActivity screen = Robolectric.buildActivity(PinVerificationActivity.class, pinIntent).setup().get();
		Context app = RuntimeEnvironment.getApplication();

		AuthFlows.typePin(screen, "401112");
		// Both candidates are refused with the PIN-rule message and do not reach the confirm
		// prompt; 405192 does reach it.
		assertEquals(app.getString(R.string.msg_pin_desc), dialogText());
		AuthFlows.typePin(screen, "945670");
		assertEquals(app.getString(R.string.msg_pin_desc), dialogText());
		AuthFlows.typePin(screen, "405192");
		assertEquals(app.getString(R.string.input_otp_pin_confirm), screen.pinText.getText().toString());
		AuthFlows.typePin(screen, "405193");
		// A different PIN at the confirm step shows the mismatch message and starts nothing.
		assertEquals(app.getString(R.string.msg_input_pin_not_match), dialogText());
		assertNull(shadowOf(screen).peekNextStartedActivity());
		// After a mismatch the PIN has to be entered twice again, so the flow returned to the
		// first entry.
		AuthFlows.typePin(screen, "405192");
		AuthFlows.typePin(screen, "405192");

		Intent otpIntent = nextScreen(screen);
		assertEquals(OTPGenerateActivity.class.getName(), otpIntent.getComponent().getClassName());
		OTPApp otpApp = (OTPApp) app;
		assertEquals("testuser", otpApp.getDefaultId());
		assertEquals("Mirae Test Securities", otpApp.getDefaultCname());
		assertTrue(otpApp.findUser("testuser", "Mirae Test Securities").encData.startsWith("newversion"));
		// A wrong PIN yields null rather than throwing.
		assertNull(OtpDataManager.loadOtpKey("testuser", "405193", "Mirae Test Securities"));
		byte[] key = OtpDataManager.loadOtpKey("testuser", "405192", "Mirae Test Securities");
		// The stored key is exactly the first 40 hex characters of the issued OTP data.
		assertEquals(issued.substring(0, 40), HexCodec.encode(key));

		ActivityController<OTPGenerateActivity> otp = Robolectric.buildActivity(OTPGenerateActivity.class, otpIntent);
		OTPGenerateActivity otpScreen = otp.setup().get();
		// Seven characters are six digits with one space inside, which is stripped below.
		await("OTP shown", () -> otpScreen.otpNumView.getText().length() == 7);
		String shown = otpScreen.otpNumView.getText().toString().replace(" ", "");
		// Seconds since the 946652400 offset, divided by 60, give the 60-second step the OTP
		// screen is expected to use.
		long step = (System.currentTimeMillis() / 1000 - 946652400L) / 60;
		boolean matches = false;
		// Steps one either side are accepted in case a minute boundary passed between the display
		// and this check.
		for (long s = step - 1; s <= step + 1; s++) {
			byte[] out = new byte[8];
			// getOtp writes the digits into out for step s and the issued key; only the first six
			// bytes are compared.
			new Otp().getOtp(out, 6, (int) s, HexCodec.decode(issued.substring(0, 40)));
			matches |= new String(out, 0, 6).equals(shown);
		}
		assertTrue("OTP " + shown + " from the issued key", matches);
		otp.pause().stop().destroy(); // stops its refresh timer
	}
}
