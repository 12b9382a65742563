/*
 * Tests the OTP screen against OTP values computed here with the Otp library, and also covers time
 * sync, policy refresh, themes and the idle timeout. signIn stores a user with KEY and a window
 * code and fills OtpDataManager's static session fields. gapToSecond stores SERVER_TIME_GAP in
 * PREF so that the server clock lands on a chosen second, and expectedOtp turns a time and window
 * into the digits the screen should show. waitFor idles the main looper and sleeps until its
 * condition holds, because OTPs and server answers arrive asynchronously.
 */
package com.alnolia.otp.android.mirae.multiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.otp.LoadingIconUpdater;
import app.otp.OtpTimerTask;
import com.alnolia.otp.android.mirae.multiid.network.data.Policy;
import com.google.gson.Gson;
import policy.DeviceInitializer;
import prefs.AuthPrefs;
import theme.ThemeUtils;

import image.BitmapLoader;
import stubserver.StubServers;
import util.HexCodec;

@RunWith(RobolectricTestRunner.class)
public class OtpScreenTest {

	static final String PIN = "135792";
	/**
	 * 40 hex digits, which HexCodec turns into the 20-byte key expectedOtp uses.
	 */
	static final String KEY = "00112233445566778899aabbccddeeff00112233";

	OTPApp app;

	@Before
	public void setUp() {
		StubServers.start();
		app = (OTPApp) OTPApp.getAppContext();
		// filesDir and isVerified are static, so each test points them at this run's files
		// directory and clears the verified flag.
		OtpDataManager.filesDir = app.getFilesDir().toString();
		OtpDataManager.isVerified = false;
	}

	/** Registers a user as PIN registration does and signs the session in with it. */
	static void signIn(String id, String cname, String code, String window) {
		OTPApp app = (OTPApp) OTPApp.getAppContext();
		// The OTP data is the key, a serial, the window code right-aligned to two characters, then
		// a fixed tail; window "1" becomes " 1".
		OtpDataManager.saveOtpData(id, PIN, KEY + "MS0000000001" + String.format("%2s", window) + "000520991231", cname, code + ".png");
		// Only the first stored user becomes the default, as PIN registration does.
		if (app.getDefaultId() == null) {
			app.setDefaultUser(id, cname);
		}
		// The session fields are set directly, so the OTP screen opens as signed in without the
		// PIN screen.
		OtpDataManager.userId = id;
		OtpDataManager.customerName = cname;
		OtpDataManager.imageName = code + ".png";
		OtpDataManager.pinCode = PIN;
	}

	/** Stores a server time gap that puts the server clock at the given second of a minute now. */
	long gapToSecond(int second) {
		long now = System.currentTimeMillis();
		// Rounds now up to the next minute, adds the second plus half a second, and subtracts now.
		// Example: with now 12 s into a minute and second 50, gap = 60000 + 50500 - 12000 = 98500
		// ms, so now + gap is 50.5 s into the next minute.
		long gap = (now / 60000 + 1) * 60000 + second * 1000L + 500 - now;
		app.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putLong("SERVER_TIME_GAP", gap).commit();
		return gap;
	}

	static String otpAt(long gap, int window) {
		return expectedOtp(System.currentTimeMillis() + gap, window);
	}

	static String expectedOtp(long millis, int window) {
		byte[] out = new byte[8];
		// Counts whole windows of the given length in seconds after the offset 946652400; the int
		// cast applies before the division. Example: 125 s past the offset with a 60 s window
		// gives 2.
		new Otp().getOtp(out, 6, (int) (millis / 1000 - 946652400L) / window, HexCodec.decode(KEY));
		// trim removes the unused zero bytes of the 8-byte buffer; the six digits are then grouped
		// 3 and 3, as the screen shows them.
		String otp = new String(out).trim();
		return otp.substring(0, 3) + " " + otp.substring(3);
	}

	static void waitFor(BooleanSupplier cond) {
		// Gives up after 20 s. Each pass idles the main looper so posted work runs, then sleeps 20
		// ms to let background threads progress.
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

	/** Leaves the OTP screen once its first OTP has started the countdown timer. */
	static void close(ActivityController<OTPGenerateActivity> c) {
		waitFor(() -> c.get().refreshTimer != null);
		c.pause().stop().destroy();
	}

	static int frameOf(ImageView v) {
		// The resource id the drawable was created from, so timer frames can be compared by id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void otpScreenShowsOtpStepsFramesAndRefreshesAtWindowEnd() {
		signIn("testuser", "Mirae Test Securities", "0023", "0");
		// A 4x4 bitmap saved under the customer's image name gives ciImageView a drawable to show.
		BitmapLoader.saveBitmap(OtpDataManager.filesDir + "/0023.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		// The gap is stored between create and the remaining lifecycle steps, so it is in place
		// before the screen resumes.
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

		// Copy asks first; OK puts the OTP on the clipboard without its space.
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
		// The menu is started for a result, so a result it returns reaches this screen.
		assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		close(c);
	}

	// a pending request while no ID is chosen: no send button, and the screen goes to sign-in
	@Test
	public void pendingRequestWithNoIdChosenGoesToSignIn() {
		push.PushData data = new push.PushData();
		data.companyId = "testuser";
		// A pending request naming testuser while no ID is signed in.
		push.PushManager.getInstance().pushData = data;
		OtpDataManager.userId = null;
		OtpDataManager.pinCode = null;
		OTPGenerateActivity a = Robolectric.buildActivity(OTPGenerateActivity.class).setup().get();
		// Cleared right after the screen is built, so the request does not carry into later tests.
		push.PushManager.clear();
		assertEquals(android.view.View.GONE, a.sendOtpButton.getVisibility());
		assertEquals(EntryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void timeSyncStoresServerGapAndRestartsOtp() {
		signIn("testuser", "Mirae Test Securities", "0023", "0");
		// An hour's gap makes the shown OTP differ from the device-clock one until a sync replaces
		// the gap.
		app.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putLong("SERVER_TIME_GAP", 3_600_000L).commit();
		ActivityController<OTPGenerateActivity> c = Robolectric.buildActivity(OTPGenerateActivity.class).setup();
		OTPGenerateActivity a = c.get();
		waitFor(() -> otpAt(3_600_000L, 60).equals(a.otpNumView.getText().toString()));

		a.timeSyncButton.performClick();
		((MessageDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
		// The servers StubServers starts keep time close to the device clock, so a synced gap
		// under a minute shows the sync ran.
		waitFor(() -> Math.abs(TimeSync.getServerTimeGap()) < 60_000L);
		waitFor(() -> otpAt(TimeSync.getServerTimeGap(), 60).equals(a.otpNumView.getText().toString()));

		// no network: the failure message, the gap kept
		long kept = TimeSync.getServerTimeGap();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both Wi-Fi and mobile are reported disconnected, so the sync finds no network.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					NetworkInfo.State.DISCONNECTED));
		}
		a.timeSyncButton.performClick();
		((MessageDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.time_sync_fail), ((MessageDialog) ShadowDialog.getLatestDialog()).messageView.getText().toString());
		assertEquals(kept, TimeSync.getServerTimeGap());
		close(c);
	}

	@Test
	public void otpWindowAndFramesFollowCreateTimeAndServerGap() {
		String[] codes = { "0", "1", "2" };
		int[] windows = { 60, 30, 15 };
		// at second 20: 40 s left of 60 (frame 4), 10 of 30 (frame 2), 10 of 15 in steps of 2.5 (frame 4)
		int[] frames = { R.drawable.timer_4, R.drawable.timer_2, R.drawable.timer_4 };
		// Window codes 0, 1 and 2 give windows of 60, 30 and 15 s. Each pass waits for the OTP,
		// pauses the screen, then runs one timer tick by hand at server second 20.
		for (int i = 0; i < 3; i++) {
			signIn("user" + i, "Mirae Test Securities", "0023", codes[i]);
			ActivityController<OTPGenerateActivity> c = Robolectric.buildActivity(OTPGenerateActivity.class).setup();
			OTPGenerateActivity a = c.get();
			int window = windows[i];
			waitFor(() -> otpAt(TimeSync.getServerTimeGap(), window).equals(a.otpNumView.getText().toString()));
			c.pause();
			gapToSecond(20);
			new OtpTimerTask(a).run();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(frames[i], frameOf(a.remainImageView));
			c.stop().destroy();
			// Resetting the gap puts the next user's first OTP back on the device clock.
			app.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putLong("SERVER_TIME_GAP", 0).commit();
		}
		// the 15 s window ends at second 15: last frame and a new OTP for the next window
		ActivityController<OTPGenerateActivity> c = Robolectric.buildActivity(OTPGenerateActivity.class).create();
		OTPGenerateActivity a = c.get();
		long gap = gapToSecond(15);
		new OtpTimerTask(a).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.timer_6, frameOf(a.remainImageView));
		waitFor(() -> otpAt(gap, 15).equals(a.otpNumView.getText().toString()));
		// The activity is never taken through its later lifecycle steps, so the refresh timer is
		// stopped directly.
		a.stopRefreshTimer();
	}

	@Test
	public void policyNumberingDecidesRefresh() {
		SharedPreferences prefs = app.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE);
		// a policy naming no customer a stored user has: its number is stored at once
		signIn("other", "Elsewhere", "9999", "0");
		// Initialising the client fetches the policy; the wait ends once a policy has been saved.
		new DeviceInitializer().client.init();
		waitFor(() -> new DeviceInitializer().loadPolicy() != null);
		ActivityController<OTPGenerateActivity> ca = Robolectric.buildActivity(OTPGenerateActivity.class).setup();
		OTPGenerateActivity a = ca.get();
		// POLICY_NUMBER becomes 1 and no progress dialog opens, since no stored user belongs to a
		// listed customer.
		assertEquals(1, prefs.getInt("POLICY_NUMBER", 0));
		assertNull(a.progressDialog);

		// not newer than the stored number, or not enabled: nothing is refreshed
		signIn("testuser", "Old Name", "0023", "0");
		ActivityController<OTPGenerateActivity> cb = Robolectric.buildActivity(OTPGenerateActivity.class).setup();
		OTPGenerateActivity b = cb.get();
		assertNull(b.progressDialog);
		// Disabled with number 5: ignored even though the number is higher, so the stored number
		// stays 1.
		b.applyPolicy(new Gson().fromJson("{enable:N,number:5,refreshCustomerCode:['0023']}", Policy.class));
		assertNull(b.progressDialog);
		assertEquals(1, prefs.getInt("POLICY_NUMBER", 0));
		// newer: the listed customer a user has is looked up
		b.applyPolicy(new Gson().fromJson("{enable:Y,number:2,refreshCustomerCode:['0023','0024']}", Policy.class));
		assertNotNull(b.progressDialog);
		waitFor(() -> prefs.getInt("POLICY_NUMBER", 0) == 2);
		assertNotNull(app.findUser("testuser", "Mirae Test Securities"));
		// The user under a customer the policy does not list keeps its name.
		assertNotNull(app.findUser("other", "Elsewhere"));
		close(cb);
		close(ca);
	}

	/** Launches the app as a user does (EntryActivity fetches the policy), waits for it, then opens the OTP screen. */
	static ActivityController<OTPGenerateActivity> relaunch(BooleanSupplier policyFetched) {
		// A fresh EntryActivity fetches the policy, and the caller's condition says when the
		// fetched policy has been saved.
		Robolectric.buildActivity(EntryActivity.class).setup();
		waitFor(policyFetched);
		return Robolectric.buildActivity(OTPGenerateActivity.class).setup();
	}

	@Test
	public void newerPolicyRefreshesStoredCustomersThenStoresItsNumber() throws Exception {
		// the gateway's data copied, so that a newer policy and a new name can be published while the app runs
		Path data = Files.createTempDirectory("gateway");
		for (String file : new String[] { "customers.txt", "policy.txt" }) {
			Files.copy(Paths.get("stubs/server", file), data.resolve(file));
		}
		// Cleared in finally, so later tests read the files from their usual place.
		System.setProperty("otp.stub.dir", data.toString());
		try {
			signIn("testuser", "Old Name", "0023", "0");
			SharedPreferences prefs = app.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE);
			DeviceInitializer stored = new DeviceInitializer();
			ActivityController<OTPGenerateActivity> c = relaunch(() -> stored.loadPolicy() != null);
			// Number 1 is newer than nothing stored, so the first launch renames testuser and
			// fetches the customer's image.
			waitFor(() -> prefs.getInt("POLICY_NUMBER", 0) == 1);
			assertNotNull(app.findUser("testuser", "Mirae Test Securities"));
			assertEquals("Mirae Test Securities", app.getDefaultCname());
			File image = new File(OtpDataManager.filesDir, "0023.png");
			assertTrue(image.length() > 0);
			close(c);

			// a newer number: the named customer's new name and its image
			Files.write(data.resolve("policy.txt"), "Y|2|0023\n".getBytes());
			Files.write(data.resolve("customers.txt"), "0023|Renamed Securities|G|Y|Y\n".getBytes());
			// The image is deleted, so a nonzero size afterwards shows that it was fetched again.
			assertTrue(image.delete());
			c = relaunch(() -> stored.loadPolicy().getNumber() == 2);
			waitFor(() -> prefs.getInt("POLICY_NUMBER", 0) == 2);
			assertNotNull(app.findUser("testuser", "Renamed Securities"));
			assertTrue(image.length() > 0);
			close(c);

			// the same number: nothing is refreshed
			Files.write(data.resolve("policy.txt"), "Y|2|0023|0025\n".getBytes());
			Files.write(data.resolve("customers.txt"), "0023|Third Name|G|Y|Y\n".getBytes());
			c = relaunch(() -> stored.loadPolicy().getRefreshCustomerCode().size() == 2);
			assertNull(c.get().progressDialog);
			assertNotNull(app.findUser("testuser", "Renamed Securities"));
			close(c);
		} finally {
			System.clearProperty("otp.stub.dir");
		}
	}

	@Test
	public void changedThemeIsSavedRestartsAppAndStylesOtpScreen() {
		signIn("testuser", "Mirae Test Securities", "0023", "0");
		BackgroundSettingActivity b = Robolectric.buildActivity(BackgroundSettingActivity.class).setup().get();
		// With no saved theme, the first button is checked and the preview shows the normal
		// drawable.
		assertTrue(b.themeButtons[0].isChecked());
		assertEquals(R.drawable.normal, shadowOf(b.previewImage.getDrawable()).getCreatedFromResId());
		b.themeButtons[1].performClick();
		assertEquals(R.drawable.typea, shadowOf(b.previewImage.getDrawable()).getCreatedFromResId());
		// Back after a change saves AppTheme.TypeA and asks to restart; OK finishes the screen and
		// starts EntryActivity.
		b.onBackPressed();
		assertEquals("AppTheme.TypeA", AuthPrefs.getBackgroundColor(b));
		((MessageDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
		assertTrue(b.isFinishing());
		assertEquals(EntryActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

		ActivityController<OTPGenerateActivity> c = Robolectric.buildActivity(OTPGenerateActivity.class).setup();
		OTPGenerateActivity a = c.get();
		// A new OTP screen reads the saved theme, so its window background resolves to the TypeA
		// drawable.
		assertEquals(R.drawable.typea, ThemeUtils.resolveAttr(a, android.R.attr.windowBackground));
		close(c);

		// unchanged: back leaves as the platform's back does, without the restart dialog
		BackgroundSettingActivity same = Robolectric.buildActivity(BackgroundSettingActivity.class).setup().get();
		// TypeA is still saved, so back has no change to save.
		assertTrue(same.themeButtons[1].isChecked());
		ShadowDialog.reset();
		same.onBackPressed();
		assertTrue(same.isFinishing());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void eachThemeNameResolvesItsBackgroundAndLoadingFrames() {
		signIn("testuser", "Mirae Test Securities", "0023", "0");
		int[] backgrounds = { R.drawable.normal, R.drawable.typea, R.drawable.typeb, R.drawable.typec, R.drawable.typed };
		// themeTags is read from an instance built without any lifecycle step; its order matches
		// backgrounds.
		String[] tags = new BackgroundSettingActivity().themeTags;
		for (int i = 0; i < tags.length; i++) {
			app.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).edit().putString("BACKGROUND_COLOR", tags[i]).commit();
			ActivityController<OTPGenerateActivity> c = Robolectric.buildActivity(OTPGenerateActivity.class).create();
			OTPGenerateActivity a = c.get();
			assertEquals(tags[i], backgrounds[i], ThemeUtils.resolveAttr(a, android.R.attr.windowBackground));
			int[] frames = { R.attr.loading_1, R.attr.loading_2, R.attr.loading_3, R.attr.loading_4, R.attr.loading_5, R.attr.loading_6 };
			for (int f = 0; f < 6; f++) {
				// Each frame number from 1 to 6 sets the image from the matching loading attribute
				// of the current theme, and a nonzero id shows that the attribute resolved.
				new LoadingIconUpdater(a, 30, f + 1).run();
				assertEquals(ThemeUtils.resolveAttr(a, frames[f]), frameOf(a.remainImageView));
				assertNotEquals(0, frameOf(a.remainImageView));
			}
			c.destroy();
		}
	}

	@Test
	public void idleFiveMinutesAfterLastActivationClosesListeningScreens() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Four idle minutes keep the screen open. A new activity then restarts the five-minute
		// count, so 2 more minutes still leave it open, and 3 more (5 after the second activation)
		// close it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertFalse(help.isFinishing());
		Robolectric.buildActivity(DescActivity.class).setup(); // activates again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertFalse(help.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertTrue(help.isFinishing());
	}
}
