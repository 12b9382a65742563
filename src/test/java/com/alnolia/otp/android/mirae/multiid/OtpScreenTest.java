package com.alnolia.otp.android.mirae.multiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.alnolia.otp.Otp;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import image.BitmapLoader;
import stubserver.StubServers;
import util.HexCodec;

@RunWith(RobolectricTestRunner.class)
public class OtpScreenTest {

	static final String PIN = "135792";
	static final String KEY = "00112233445566778899aabbccddeeff00112233";

	OTPApp app;

	@Before
	public void setUp() {
		StubServers.start();
		app = (OTPApp) OTPApp.getAppContext();
		OtpDataManager.otpType = app.getFilesDir().toString();
		OtpDataManager.isVerified = false;
	}

	/** Registers a user as PIN registration does and signs the session in with it. */
	void signIn(String id, String cname, String code, String window) {
		OtpDataManager.saveOtpData(id, PIN, KEY + "MS0000000001" + String.format("%2s", window) + "000520991231", cname, code + ".png");
		if (app.getDefaultId() == null) {
			app.setDefaultUser(id, cname);
		}
		OtpDataManager.defaultMode = id;
		OtpDataManager.userName = cname;
		OtpDataManager.deviceId = code + ".png";
		OtpDataManager.pinCode = PIN;
	}

	/** Stores a server time gap that puts the server clock at the given second of a minute now. */
	long gapToSecond(int second) {
		long now = System.currentTimeMillis();
		long gap = (now / 60000 + 1) * 60000 + second * 1000L + 500 - now;
		app.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putLong("SERVER_TIME_GAP", gap).commit();
		return gap;
	}

	static String otpAt(long gap, int window) {
		return expectedOtp(System.currentTimeMillis() + gap, window);
	}

	static String expectedOtp(long millis, int window) {
		byte[] out = new byte[8];
		new Otp().getOtp(out, 6, (int) (millis / 1000 - 946652400L) / window, HexCodec.decode(KEY));
		String otp = new String(out).trim();
		return otp.substring(0, 3) + " " + otp.substring(3);
	}

	static void waitFor(BooleanSupplier cond) {
		long end = System.nanoTime() + 20_000_000_000L;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static int frameOf(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void otpScreenShowsOtpStepsFramesAndRefreshesAtWindowEnd() {
		signIn("testuser", "Mirae Test Securities", "0023", "0");
		BitmapLoader.saveBitmap(OtpDataManager.otpType + "/0023.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		ActivityController<OTPGenerateActivity> c = Robolectric.buildActivity(OTPGenerateActivity.class).create();
		long gap = gapToSecond(50); // the window closes in 9.5 s
		c.start().postCreate(null).resume().visible();
		OTPGenerateActivity a = c.get();
		waitFor(() -> otpAt(gap, 60).equals(a.otpNumView.getText().toString()));
		String first = a.otpNumView.getText().toString();
		assertEquals(R.drawable.timer_1, frameOf(a.remainImageView)); // under 10 s left of 60
		assertEquals("testuser | Mirae Test Securities", a.idValueView.getText().toString());
		assertEquals(a.getString(R.string.serial_number, "MS0000000001"), a.serialValueView.getText().toString());
		assertNotNull(a.ciImageView.getDrawable());

		// the window ends: the timer shows the last frame and asks for the next OTP
		waitFor(() -> !first.equals(a.otpNumView.getText().toString()));
		assertEquals(otpAt(gap, 60), a.otpNumView.getText().toString());
		assertEquals(R.drawable.timer_6, frameOf(a.remainImageView));
		String next = a.otpNumView.getText().toString();

		a.copyOtpButton.performClick();
		MessageDialog d = (MessageDialog) ShadowDialog.getLatestDialog();
		d.okButton.performClick();
		ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(next.replace(" ", ""), cb.getPrimaryClip().getItemAt(0).getText().toString());

		a.helpButton.performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.idButton.performClick();
		assertEquals(IdListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.menuButton.performClick();
		assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		c.pause().stop().destroy();
	}

	@Test
	public void timeSyncStoresServerGapAndRestartsOtp() {
		signIn("testuser", "Mirae Test Securities", "0023", "0");
		app.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putLong("SERVER_TIME_GAP", 3_600_000L).commit();
		ActivityController<OTPGenerateActivity> c = Robolectric.buildActivity(OTPGenerateActivity.class).setup();
		OTPGenerateActivity a = c.get();
		waitFor(() -> otpAt(3_600_000L, 60).equals(a.otpNumView.getText().toString()));

		a.timeSyncButton.performClick();
		((MessageDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
		waitFor(() -> Math.abs(TimeSync.getServerTimeGap()) < 60_000L);
		waitFor(() -> otpAt(TimeSync.getServerTimeGap(), 60).equals(a.otpNumView.getText().toString()));
		c.pause().stop().destroy();
	}
}
