/*
 * Signs in by PIN, changes the PIN and toggles the saved password, for a user that
 * AuthFlows.register creates before each test with the lock count reset to 5. AuthFlows' helpers
 * (pinScreenFromLauncher, typePin, opens, next, start, signIn, dialog) drive the screens, and its
 * PIN and KEY constants are the registered PIN and key. What the screens persist is checked
 * directly: the failure counter in the "PREF" preferences, the _otpinfo.dat settings file, and the
 * ENC_PASS secret files.
 */
package com.alnolia.otp.android.mirae.multiid;

import static com.alnolia.otp.android.mirae.multiid.AuthFlows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.view.View;
import com.alnolia.otp.android.mirae.multiid.market.*;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;
import java.io.FileOutputStream;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import util.HexCodec;

/** Sign-in by PIN, PIN change and the saved password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() {
		// Reset before registering because the static value survives earlier tests;
		// writeLockSettings can replace it.
		OtpDataManager.pinLockCount = 5;
		register("user01", "Mirae", "0023.png");
	}

	private static int failCount() {
		// Returns -1 when the counter was never written.
		return OTPApp.getAppContext().getSharedPreferences("PREF", Context.MODE_PRIVATE).getInt("CNT_PIN_INPUT_FAIL", -1);
	}

	@Test
	public void rightPinOpensOtpScreen() {
		PinVerificationActivity pin = pinScreenFromLauncher();
		assertEquals("ACTION_PIN_VERIFY", pin.pinAction);
		typePin(pin, PIN);
		opens(pin, OTPGenerateActivity.class);
		assertEquals(PIN, OtpDataManager.pinCode);
	}

	// the lock count comes from _otpinfo.dat; each wrong PIN counts, the reset link from the second,
	// the last wipes the stored keys; past it the reset dialog shows (cancel closes all)
	@Test
	public void wrongPinsCountAndLockAtStoredLockCount() throws Exception {
		writeLockSettings("LockCount=3\nexpireDate=20991231\nsn=MS0000000001\ncreateTime=0");
		PinVerificationActivity pin = pinScreenFromLauncher();
		// The lock count 3 was read from the file written above.
		assertEquals(3, OtpDataManager.pinLockCount);

		typePin(pin, "999999");
		assertEquals(1, failCount());
		// The failure dialog reports the running count, here 1, and the reset link stays hidden
		// after one failure.
		assertTrue(dialogText().contains("1"));
		assertEquals(View.GONE, pin.clearLink.getVisibility());
		typePin(pin, PIN);                       // a right PIN clears the count
		assertEquals(0, failCount());
		opens(pin, OTPGenerateActivity.class);

		pin = pinScreenFromLauncher();
		typePin(pin, "999999");
		typePin(pin, "888888");
		assertEquals(View.VISIBLE, pin.clearLink.getVisibility());
		assertTrue(dialogText().contains("2"));
		typePin(pin, "777777");
		assertEquals(pin.getString(R.string.msg_fail_count_over), dialogText());
		OTPApp app = (OTPApp) OTPApp.getAppContext();
		// The third failure reaches the count of 3, so every stored user and the default ID are
		// removed.
		assertTrue(app.listUsers().isEmpty());
		assertNull(app.getDefaultId());

		typePin(pin, PIN);                       // past the count: reset dialog, no sign-in
		assertEquals(pin.getString(R.string.help_desc_fail_count), dialogText());
		assertNull(shadowOf(pin).getNextStartedActivity());
		dialog().cancelButton.performClick();    // FailCountCallback: all screens close
		assertTrue(pin.isFinishing());
	}

	// the settings file as the app reads it: SHA-1("MIRAE7" + device info) + text, encrypted
	private static void writeLockSettings(String text) throws Exception {
		byte[] device = ("MIRAE7" + OtpDataManager.getAndroidId()).getBytes();
		// 20 zero bytes, the SHA-1 checksum size, followed by room for the text.
		byte[] plain = java.util.Arrays.copyOf(new byte[20], 20 + text.length());
		// The SHA-1 checksum of the device bytes fills bytes 0 to 19, and the text is copied in
		// after it.
		OtpDataManager.otpEngine.mrSha1Csum(device, device.length, plain);
		System.arraycopy(text.getBytes(), 0, plain, 20, text.length());
		// out has 16 spare bytes for padding; aesEnc returns the real length n, which is all that
		// is written.
		byte[] key = new byte[16], iv = new byte[16], out = new byte[plain.length + 16];
		OtpDataManager.otpEngine.deriveKey("MIRAE7", key, iv);
		int n = OtpDataManager.otpEngine.aesEnc(key, iv, plain, plain.length, out);
		try (FileOutputStream fos = new FileOutputStream(OTPApp.getAppContext().getFilesDir() + "/_otpinfo.dat")) {
			fos.write(out, 0, n);
		}
	}

	// a PIN screen opened without a PIN_ACTION shows the plain PIN entry
	@Test
	public void pinScreenWithoutActionOpens() {
		PinVerificationActivity pin = org.robolectric.Robolectric.buildActivity(PinVerificationActivity.class).setup().get();
		// Without a PIN_ACTION the previous button is hidden.
		assertEquals(View.GONE, pin.prevButton.getVisibility());
	}

	@Test
	public void pinChangeFromMenuReencryptsEveryKey() {
		register("user02", "Other", "0025.png");
		signIn();
		MenuActivity menu = start(MenuActivity.class, new Intent());
		// Menu button 0 opens the PIN screen in change mode.
		menu.menuButtons[0].performClick();
		PinVerificationActivity change = next(menu, PinVerificationActivity.class);
		assertEquals("ACTION_PIN_CHANGE", change.pinAction);
		typePin(change, "246801");
		typePin(change, "246801");
		assertEquals(change.getString(R.string.pw_change), dialogText());
		dialog().okButton.performClick();        // PinChangeCallback
		assertTrue(change.isFinishing());
		assertEquals("246801", OtpDataManager.pinCode);

		// The old PIN no longer verifies.
		assertFalse(OtpDataManager.verifyPin("user01", PIN, "Mirae"));
		for (String[] user : new String[][] {{"user01", "Mirae"}, {"user02", "Other"}}) {
			// Both users' keys now decrypt to KEY with the new PIN, so every stored key was
			// re-encrypted, not just the signed-in one.
			assertArrayEquals(HexCodec.decode(KEY), OtpDataManager.loadOtpKey(user[0], "246801", user[1]));
		}
		PinVerificationActivity pin = pinScreenFromLauncher();
		typePin(pin, PIN);
		// The old PIN now counts as a failure, and the new one signs in.
		assertEquals(1, failCount());
		typePin(pin, "246801");
		opens(pin, OTPGenerateActivity.class);
	}

	// with pattern sign-in on, its stored-PIN file follows the new PIN
	@Test
	public void pinChangeRewritesQuickSignInFile() {
		signIn();
		prefs.AuthPrefs.setPatternEnabled(OTPApp.getAppContext(), true);
		// Writes the current secret into the pattern sign-in file so the PIN change has something
		// to rewrite.
		assertTrue(OtpDataManager.writeSecretFile("ENC_PASS_SIMPLE_AUTH"));
		Intent intent = new Intent().putExtra("PIN_ACTION", "ACTION_PIN_CHANGE");
		PinVerificationActivity change = start(PinVerificationActivity.class, intent);
		typePin(change, "975310");
		typePin(change, "975310");
		assertEquals(change.getString(R.string.pw_change), dialogText());
		// The file now starts with the new PIN, and verifyPin accepts that PIN for user01.
		assertTrue(OtpDataManager.readOtpData("ENC_PASS_SIMPLE_AUTH").startsWith("975310"));
		assertTrue(OtpDataManager.verifyPin("user01", "975310", "Mirae"));
	}

	@Test
	public void savedPasswordSignsInWithoutTyping() {
		signIn();
		MenuActivity menu = start(MenuActivity.class, new Intent());
		// Menu button 2 turns the saved password on, writing ENC_PASS, and PIN change is disabled
		// while it is on.
		menu.menuButtons[2].performClick();
		assertTrue(OtpDataManager.readOtpData("ENC_PASS").startsWith(PIN));
		assertFalse(menu.menuButtons[0].isEnabled());

		EntryActivity entry = start(EntryActivity.class, new Intent());
		VerifyActivity verify = next(entry, VerifyActivity.class);
		PinVerificationActivity pin = next(verify, PinVerificationActivity.class);
		// The chain from EntryActivity through VerifyActivity to the PIN screen reaches the OTP
		// screen with no PIN typed.
		opens(pin, OTPGenerateActivity.class);
		assertEquals(PIN, OtpDataManager.pinCode);

		menu.menuButtons[2].performClick();      // off: file deleted, PIN change offered
		assertFalse(OtpDataManager.fileExists("ENC_PASS"));
		assertTrue(menu.menuButtons[0].isEnabled());
		assertEquals("ACTION_PIN_CHANGE", shadowOf(menu).getNextStartedActivity().getStringExtra("PIN_ACTION"));
	}

	// a saved password that no longer opens the key wipes the data and offers re-registration
	@Test
	public void savedPasswordThatFailsWipesData() {
		// A secret that is not the registered PIN is written into ENC_PASS, so the automatic
		// sign-in fails.
		OtpDataManager.secretKey = "000000";
		assertTrue(OtpDataManager.writeSecretFile("ENC_PASS"));
		PinVerificationActivity pin = pinScreenFromLauncher();
		// The internal-data error is shown, users are wiped, and ENC_PASS is deleted.
		assertEquals(pin.getString(R.string.msg_err_internal_data_fail), dialogText());
		assertTrue(((OTPApp) OTPApp.getAppContext()).listUsers().isEmpty());
		assertFalse(OtpDataManager.fileExists("ENC_PASS"));
	}
}
