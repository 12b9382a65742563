/*
 * Checks the push settings screen under Robolectric against the stub servers. enroll registers a
 * user with the test PIN, makes that user the default, taps the notification setting row and
 * returns the dialog message shown. The customer code decides how the stub answers the customer
 * lookup: 0023 offers push, 0024 does not, and 0026 and 9999 each fail with their own error
 * message. The push token is stored in the mirae_fido_otp preferences, and the notification hint
 * depends on whether notifications are enabled.
 */
package com.alnolia.otp.android.mirae.multiid;

import static com.alnolia.otp.android.mirae.multiid.PushTestSupport.registerUser;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.fcm.MiraeFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PushSettingActivityTest {

	/**
	 * The Robolectric application, fetched anew before each test.
	 */
	Context context;

	@Before
	public void setUp() {
		StubServers.start();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the message of the dialog shown after tapping the setting row; that dialog is
	 * dismissed before returning.
	 */
	String enroll(String userId, String customerCode) {
		registerUser(userId, PushTestSupport.CNAME, customerCode, true);
		return PushTestSupport.enrollPush();
	}

	@Test
	public void enrollRegistersThePushTokenAtTheCustomersPushServer() {
		assertEquals(context.getString(R.string.noti_set_success), enroll("testuser", "0023"));
		// the token the messaging service handed out is kept
		assertEquals(FirebaseMessaging.getToken(context),
				context.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).getString("token", null));
		// and so is a new one the messaging service hands over
		Robolectric.setupService(MiraeFirebaseMessagingService.class).onNewToken("renewed-token");
		// onNewToken overwrites the stored token with the one it is given.
		assertEquals("renewed-token", context.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).getString("token", null));
	}

	@Test
	public void customerWithoutPushServiceSaysPushIsNotUsed() {
		assertEquals(context.getString(R.string.push_service_no_use), enroll("qruser", "0024"));
	}

	@Test
	public void customerLookupErrorsShowTheirMessages() {
		assertEquals(context.getString(R.string.sever_ret_code_msg_ME1003), enroll("closed", "0026"));
		assertEquals(context.getString(R.string.sever_ret_code_msg_ME1001), enroll("gone", "9999"));
	}

	@Test
	public void blockedNotificationsShowTheSettingsHint() {
		PushSettingActivity shown = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		// Notifications are enabled by default in Robolectric, so the settings hint stays hidden.
		assertEquals(View.GONE, shown.findViewById(R.id.layout_noti).getVisibility());

		shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		// A new screen is built after notifications are blocked, and the hint is checked on it.
		PushSettingActivity blocked = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
		assertEquals(View.VISIBLE, blocked.findViewById(R.id.layout_noti).getVisibility());
	}
}
