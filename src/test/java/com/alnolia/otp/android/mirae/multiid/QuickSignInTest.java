/*
 * Drives quick sign-in by pattern and by fingerprint under Robolectric: turning it on and off in
 * SimpleAuthMenuActivity, then signing in through VerifyActivity from EntryActivity. setUp
 * registers and signs in user01, installs a test Android key store, and fakes a sensor with one
 * enrolled finger. The tests move from screen to screen by taking each started intent and building
 * its target with the AuthFlows helpers. Failures are counted in SIMPLE_VERIFY_FAIL_CNT; the
 * ENC_PASS_SIMPLE_AUTH file, whose content starts with the PIN, exists only while quick sign-in is
 * on.
 */
package com.alnolia.otp.android.mirae.multiid;

import static com.alnolia.otp.android.mirae.multiid.AuthFlows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.*;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import com.alnolia.otp.android.mirae.multiid.market.*;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;
import app.fingerprint.FingerprintAuthFragment;
import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import prefs.AuthPrefs;
import javax.crypto.spec.SecretKeySpec;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Quick sign-in: pattern and fingerprint, set in SimpleAuthMenuActivity, used by VerifyActivity. */
@RunWith(RobolectricTestRunner.class)
public class QuickSignInTest {
	private Context app;
	private ShadowFingerprintManager sensor;

	@Before
	public void setUp() {
		// With a lock count of 5, one pattern failure leaves the fail counter at 5, and five
		// fingerprint failures force a typed PIN.
		OtpDataManager.pinLockCount = 5;
		app = OTPApp.getAppContext();
		register("user01", "Mirae", "0023.png");
		signIn();
		// Removed in tearDown so that the keys of one test do not carry over to the next.
		TestAndroidKeyStore.install();
		// The shadow lets tests switch the hardware and the enrolled fingers and fire sensor
		// results.
		sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
	}

	@After
	public void tearDown() {
		TestAndroidKeyStore.uninstall();
	}

	/**
	 * Returns 0 while the counter has never been written.
	 */
	private int failCount() {
		return app.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).getInt("SIMPLE_VERIFY_FAIL_CNT", 0);
	}

	/**
	 * EntryActivity is expected to go on to VerifyActivity; the verify screen is what is returned.
	 */
	private static VerifyActivity launch() {
		return next(start(EntryActivity.class, new Intent()), VerifyActivity.class);
	}

	/**
	 * Reads PIN_ACTION from the PIN screen the activity starts next.
	 */
	private static String pinAction(Activity from) {
		return opens(from, PinVerificationActivity.class).getStringExtra("PIN_ACTION");
	}

	/** Answers the screen the caller started for a result (the pattern screen) with the given code. */
	private static void answer(Activity caller, int code) {
		// No result data is attached, only the code.
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivity(), code, null);
	}

	/** Draws the given cells on the pattern screen the caller asked for and hands its answer back. */
	private static void drawPattern(Activity caller, String cells) {
		Intent request = shadowOf(caller).getNextStartedActivity();
		LockPatternActivity pattern = start(LockPatternActivity.class, request);
		View root = pattern.getWindow().getDecorView();
		for (char c : cells.toCharArray()) {
			// Each character picks a cell by tag, e.g. "0125" taps cell0, cell1, cell2 and cell5,
			// then ok.
			root.findViewWithTag("cell" + c).performClick();
		}
		root.findViewWithTag("ok").performClick();
		// Hands the pattern screen's own result code and intent back to the caller.
		shadowOf(caller).receiveResult(request, shadowOf(pattern).getResultCode(), shadowOf(pattern).getResultIntent());
	}

	private static FingerprintAuthFragment fingerprintDialog(VerifyActivity verify) {
		// Lets the fragment be added before the lookup by tag; the result is null if no dialog was
		// shown.
		idle(10);
		return (FingerprintAuthFragment) verify.getSupportFragmentManager().findFragmentByTag("myFragment");
	}

	@Test
	public void patternSetInMenuThenSignsIn() {
		MenuActivity menu = start(MenuActivity.class, new Intent());
		// Button 1 asks for the PIN first and then opens SimpleAuthMenuActivity.
		menu.menuButtons[1].performClick();
		PinVerificationActivity pin = next(menu, PinVerificationActivity.class);
		typePin(pin, PIN);
		SimpleAuthMenuActivity auth = next(pin, SimpleAuthMenuActivity.class);
		auth.patternToggle.performClick();
		drawPattern(auth, "0125");
		assertTrue(AuthPrefs.isPatternEnabled(app));
		assertTrue(OtpDataManager.readOtpData("ENC_PASS_SIMPLE_AUTH").startsWith(PIN));

		VerifyActivity verify = launch();
		drawPattern(verify, "0125");
		// After the pattern, the PIN screen goes on to the OTP screen with no PIN typed.
		opens(next(verify, PinVerificationActivity.class), OTPGenerateActivity.class);
	}

	// pattern on turns fingerprint off; result 7 asks for the PIN, cancel closes, a failure forces the
	// PIN until a correct PIN; pattern off deletes the file and empties the key store
	@Test
	public void patternResultsAndSwitchingOff() {
		// Fingerprint is turned on first, so turning the pattern on can be seen to turn it off.
		AuthPrefs.setFingerprintEnabled(app, true);
		SimpleAuthMenuActivity auth = start(SimpleAuthMenuActivity.class, new Intent());
		auth.patternToggle.performClick();
		drawPattern(auth, "3456");
		assertFalse(AuthPrefs.isFingerprintEnabled(app));

		VerifyActivity verify = launch();
		answer(verify, 7);
		assertEquals("ACTION_PIN_REQUIRE", pinAction(verify));
		verify = launch();
		answer(verify, Activity.RESULT_CANCELED);
		assertTrue(verify.isFinishing());
		verify = launch();
		// This failure code sets the counter to the lock count of 5 and sends the user to the PIN.
		answer(verify, Activity.RESULT_FIRST_USER + 2);
		assertEquals("ACTION_PIN_REQUIRE", pinAction(verify));
		assertEquals(5, failCount());
		// While the counter is at the limit, a launch goes straight to a PIN screen that demands a
		// typed PIN.
		PinVerificationActivity forced = next(launch(), PinVerificationActivity.class);
		assertEquals("ACTION_PIN_REQUIRE", forced.pinAction);
		typePin(forced, PIN);
		opens(launch(), LockPatternActivity.class);   // a correct PIN offers the pattern again

		// A key is stored under the alias so that switching off can be seen to empty the key
		// store.
		TestAndroidKeyStore.KEYS.put("alnolia_anyotp_default_key", new SecretKeySpec(new byte[16], "AES"));
		auth.patternToggle.performClick();
		assertFalse(AuthPrefs.isPatternEnabled(app));
		assertFalse(OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH"));
		assertTrue(TestAndroidKeyStore.KEYS.isEmpty());
	}

	@Test
	public void fingerprintSetThenSignsIn() {
		AuthPrefs.setPatternEnabled(app, true);
		SimpleAuthMenuActivity auth = start(SimpleAuthMenuActivity.class, new Intent());
		auth.fingerToggle.performClick();
		Intent request = shadowOf(auth).getNextStartedActivity();
		VerifyActivity setup = start(VerifyActivity.class, request);   // ACTION SET_FINGER
		assertEquals(View.INVISIBLE, fingerprintDialog(setup).pinLayout.getVisibility());  // no PIN way out
		sensor.authenticationSucceeds();
		// Lets the delayed steps after a match run before the result code is read.
		idle(1400);
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		shadowOf(auth).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(AuthPrefs.isFingerprintEnabled(app));
		assertFalse(AuthPrefs.isPatternEnabled(app));
		assertTrue(OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH"));

		VerifyActivity verify = launch();
		assertEquals(View.VISIBLE, fingerprintDialog(verify).pinLayout.getVisibility());
		sensor.authenticationFails();
		// Each failure adds one, and a success resets the counter to 0.
		assertEquals(1, failCount());
		sensor.authenticationSucceeds();
		idle(1400);
		assertEquals(0, failCount());
		opens(next(verify, PinVerificationActivity.class), OTPGenerateActivity.class);

		// The same menu screen is reused; a second tap turns fingerprint off and deletes the file.
		auth.fingerToggle.performClick();        // off
		assertFalse(AuthPrefs.isFingerprintEnabled(app));
		assertFalse(OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH"));
	}

	// five failures force a typed PIN, then the dialog is back; a sensor error and "use PIN" lead to PIN
	// entry; no finger left turns fingerprint off; no sensor or key store: no setup
	@Test
	public void fingerprintFallbacksToPin() {
		AuthPrefs.setFingerprintEnabled(app, true);
		// Creates the stored file that fingerprint setup would otherwise leave behind.
		assertTrue(OtpDataManager.writeSecretFile("ENC_PASS_SIMPLE_AUTH"));
		fingerprintDialog(launch());
		// The fifth failure reaches the lock count of 5.
		for (int i = 0; i < 5; i++) {
			sensor.authenticationFails();
		}
		PinVerificationActivity forced = next(launch(), PinVerificationActivity.class);
		assertEquals("ACTION_PIN_REQUIRE", forced.pinAction);
		assertNull(shadowOf(forced).getNextStartedActivity());   // the stored PIN is not used
		typePin(forced, PIN);
		opens(forced, OTPGenerateActivity.class);

		VerifyActivity verify = launch();   // a correct PIN offers the fingerprint again
		// A lockout error on the dialog's handler leads to the PIN screen after a delay, which
		// idle(1700) covers.
		fingerprintDialog(verify).handler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked");
		idle(1700);
		assertEquals("ACTION_PIN_REQUIRE", pinAction(verify));
		verify = launch();
		fingerprintDialog(verify).getView().findViewById(R.id.txtGoPin).performClick();
		assertEquals("ACTION_PIN_REQUIRE", pinAction(verify));

		// With no finger enrolled, a launch shows no_finger and turns fingerprint off once OK is
		// tapped.
		sensor.setDefaultFingerprints(0);
		verify = launch();
		assertEquals(verify.getString(R.string.no_finger), dialogText());
		dialog().okButton.performClick();
		assertFalse(AuthPrefs.isFingerprintEnabled(app));
		assertEquals("ACTION_PIN_VERIFY", pinAction(verify));

		SimpleAuthMenuActivity auth = start(SimpleAuthMenuActivity.class, new Intent());
		sensor.setIsHardwareDetected(false);
		auth.fingerToggle.performClick();
		assertEquals(auth.getString(R.string.not_use_fingerprint), dialogText());
		// Without a key store, fingerprint setup fails with auth_set_fail and closes after OK.
		TestAndroidKeyStore.uninstall();
		verify = start(VerifyActivity.class, new Intent().putExtra("ACTION", "SET_FINGER"));
		assertEquals(verify.getString(R.string.auth_set_fail), dialogText());
		dialog().okButton.performClick();
		assertTrue(verify.isFinishing());
	}
}
