package com.alnolia.otp.android.mirae.multiid;

import static com.alnolia.otp.android.mirae.multiid.AuthFlows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

import app.fingerprint.FingerprintAuthFragment;
import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import prefs.AuthPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;

/** J14 quick sign-in: pattern and fingerprint, set in SimpleAuthMenuActivity, used by VerifyActivity. */
@RunWith(RobolectricTestRunner.class)
public class QuickSignInTest {
	private Context app;
	private ShadowFingerprintManager sensor;

	@Before
	public void setUp() {
		OtpDataManager.pinLockCount = 5;
		app = OTPApp.getAppContext();
		register("user01", "Mirae", "0023.png");
		typePin(pinScreenFromLauncher(), PIN);   // signed in: the session PIN is known
		TestAndroidKeyStore.install();
		sensor = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
	}

	@After
	public void tearDown() {
		TestAndroidKeyStore.uninstall();
	}

	private static String pinAction(Activity from) {
		return shadowOf(from).getNextStartedActivity().getStringExtra("PIN_ACTION");
	}

	/** Draws the given cells on the pattern screen the activity asked for and hands its answer back. */
	private static void drawPattern(Activity caller, String cells) {
		Intent request = shadowOf(caller).getNextStartedActivity();
		LockPatternActivity pattern = start(LockPatternActivity.class, request);
		for (char c : cells.toCharArray()) {
			pattern.getWindow().getDecorView().findViewWithTag("cell" + c).performClick();
		}
		pattern.getWindow().getDecorView().findViewWithTag("ok").performClick();
		shadowOf(caller).receiveResult(request, shadowOf(pattern).getResultCode(), shadowOf(pattern).getResultIntent());
	}

	@Test
	public void patternSetInMenuThenSignsIn() {
		MenuActivity menu = start(MenuActivity.class, new Intent());
		menu.menuButtons[1].performClick();
		PinVerificationActivity pin = next(menu, PinVerificationActivity.class);
		typePin(pin, PIN);
		SimpleAuthMenuActivity auth = next(pin, SimpleAuthMenuActivity.class);
		auth.patternToggle.performClick();
		drawPattern(auth, "0125");
		assertTrue(AuthPrefs.isPatternEnabled(app));
		assertTrue(OtpDataManager.readOtpData("ENC_PASS_SIMPLE_AUTH").startsWith(PIN));

		VerifyActivity verify = next(start(EntryActivity.class, new Intent()), VerifyActivity.class);
		drawPattern(verify, "0125");
		PinVerificationActivity auto = next(verify, PinVerificationActivity.class);
		opens(auto, OTPGenerateActivity.class);
	}

	// each pattern result: 7 asks for the PIN, cancel closes, a failure forces the PIN from then on;
	// pattern off deletes the file and empties the key store; pattern on turns fingerprint off
	@Test
	public void patternResultsAndSwitchingOff() throws Exception {
		AuthPrefs.setFingerprintEnabled(app, true);
		SimpleAuthMenuActivity auth = start(SimpleAuthMenuActivity.class, new Intent());
		auth.patternToggle.performClick();
		drawPattern(auth, "3456");
		assertFalse(AuthPrefs.isFingerprintEnabled(app));

		VerifyActivity verify = next(start(EntryActivity.class, new Intent()), VerifyActivity.class);
		Intent request = shadowOf(verify).getNextStartedActivity();
		shadowOf(verify).receiveResult(request, 7, null);
		assertEquals("ACTION_PIN_REQUIRE", pinAction(verify));

		verify = next(start(EntryActivity.class, new Intent()), VerifyActivity.class);
		shadowOf(verify).receiveResult(shadowOf(verify).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(verify.isFinishing());

		verify = next(start(EntryActivity.class, new Intent()), VerifyActivity.class);
		request = shadowOf(verify).getNextStartedActivity();
		shadowOf(verify).receiveResult(request, Activity.RESULT_FIRST_USER + 2, null);
		assertEquals("ACTION_PIN_REQUIRE", pinAction(verify));
		assertEquals(5, app.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).getInt("SIMPLE_VERIFY_FAIL_CNT", 0));
		verify = start(VerifyActivity.class, new Intent());
		assertEquals("ACTION_PIN_REQUIRE", pinAction(verify));

		TestAndroidKeyStore.KEYS.put("alnolia_anyotp_default_key", new javax.crypto.spec.SecretKeySpec(new byte[16], "AES"));
		auth.patternToggle.performClick();
		assertFalse(AuthPrefs.isPatternEnabled(app));
		assertFalse(OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH"));
		assertTrue(TestAndroidKeyStore.KEYS.isEmpty());
	}

	private FingerprintAuthFragment fingerprintDialog(VerifyActivity verify) {
		idle(10);
		return (FingerprintAuthFragment) verify.getSupportFragmentManager().findFragmentByTag("myFragment");
	}

	@Test
	public void fingerprintSetThenSignsIn() {
		AuthPrefs.setPatternEnabled(app, true);
		SimpleAuthMenuActivity auth = start(SimpleAuthMenuActivity.class, new Intent());
		auth.fingerToggle.performClick();
		Intent request = shadowOf(auth).getNextStartedActivity();
		assertEquals("SET_FINGER", request.getStringExtra("ACTION"));
		VerifyActivity setup = start(VerifyActivity.class, request);
		assertEquals(1, fingerprintDialog(setup).setupMode);
		sensor.authenticationSucceeds();
		idle(1400);
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		shadowOf(auth).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(AuthPrefs.isFingerprintEnabled(app));
		assertFalse(AuthPrefs.isPatternEnabled(app));
		assertTrue(OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH"));

		VerifyActivity verify = next(start(EntryActivity.class, new Intent()), VerifyActivity.class);
		fingerprintDialog(verify);
		sensor.authenticationFails();
		assertEquals(1, app.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).getInt("SIMPLE_VERIFY_FAIL_CNT", 0));
		sensor.authenticationSucceeds();
		idle(1400);
		assertEquals(0, app.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).getInt("SIMPLE_VERIFY_FAIL_CNT", 0));
		PinVerificationActivity auto = next(verify, PinVerificationActivity.class);
		opens(auto, OTPGenerateActivity.class);

		auth.fingerToggle.performClick();        // off
		assertFalse(AuthPrefs.isFingerprintEnabled(app));
		assertFalse(OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH"));
	}

	// five failures force the PIN; a sensor error and "use PIN" lead to PIN entry; no finger left
	// turns fingerprint off; a device without the key store cannot set it up
	@Test
	public void fingerprintFallbacksToPin() {
		AuthPrefs.setFingerprintEnabled(app, true);
		assertTrue(OtpDataManager.writeSecretFile("ENC_PASS_SIMPLE_AUTH"));

		VerifyActivity verify = start(VerifyActivity.class, new Intent());
		fingerprintDialog(verify);
		for (int i = 0; i < 5; i++) {
			sensor.authenticationFails();
		}
		verify = start(VerifyActivity.class, new Intent());
		PinVerificationActivity forced = next(verify, PinVerificationActivity.class);
		assertEquals("ACTION_PIN_REQUIRE", forced.pinAction);
		assertNull(shadowOf(forced).getNextStartedActivity());   // the stored PIN is not used
		typePin(forced, PIN);
		opens(forced, OTPGenerateActivity.class);
		AuthPrefs.clearFailCount(app);

		verify = start(VerifyActivity.class, new Intent());
		fingerprintDialog(verify).handler.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked");
		idle(1700);
		assertEquals("ACTION_PIN_REQUIRE", pinAction(verify));

		verify = start(VerifyActivity.class, new Intent());
		fingerprintDialog(verify).getView().findViewById(R.id.txtGoPin).performClick();
		assertEquals("ACTION_PIN_REQUIRE", pinAction(verify));

		sensor.setDefaultFingerprints(0);
		verify = start(VerifyActivity.class, new Intent());
		assertEquals(verify.getString(R.string.no_finger), dialogText());
		dialog().okButton.performClick();
		assertFalse(AuthPrefs.isFingerprintEnabled(app));
		assertEquals("ACTION_PIN_VERIFY", pinAction(verify));

		SimpleAuthMenuActivity auth = start(SimpleAuthMenuActivity.class, new Intent());
		auth.fingerToggle.performClick();
		assertEquals(auth.getString(R.string.no_finger), dialogText());
		sensor.setIsHardwareDetected(false);
		auth.fingerToggle.performClick();
		assertEquals(auth.getString(R.string.not_use_fingerprint), dialogText());

		TestAndroidKeyStore.uninstall();
		verify = start(VerifyActivity.class, new Intent().putExtra("ACTION", "SET_FINGER"));
		assertEquals(verify.getString(R.string.auth_set_fail), dialogText());
		dialog().okButton.performClick();
		assertTrue(verify.isFinishing());
		assertNull(fingerprintDialog(verify));
	}
}
