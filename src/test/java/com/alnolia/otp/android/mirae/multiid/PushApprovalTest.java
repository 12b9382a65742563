/*
 * Runs push sign-in approval end to end under Robolectric against the stub servers. Most tests
 * register a user, enroll its push token, have the stub push server build a payload, and feed that
 * payload to the messaging service as a messaging intent. The notification posted in answer is
 * opened as DisplayPushData through its content or action intent. The answer the screen sends
 * (approved, rejected, expired) is then read back from the stub server by the push's tid. Screens
 * load through the main looper, so every check on them waits with waitFor until the looked-for
 * state appears.
 */
package com.alnolia.otp.android.mirae.multiid;

import static com.alnolia.otp.android.mirae.multiid.PushTestSupport.CNAME;
import static com.alnolia.otp.android.mirae.multiid.PushTestSupport.dialogText;
import static com.alnolia.otp.android.mirae.multiid.PushTestSupport.enrollPush;
import static com.alnolia.otp.android.mirae.multiid.PushTestSupport.registerUser;
import static com.alnolia.otp.android.mirae.multiid.PushTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.alnolia.otp.android.mirae.multiid.fcm.AnyOtpWork;
import com.alnolia.otp.android.mirae.multiid.fcm.MiraeFirebaseMessagingService;
import com.alnolia.otp.android.mirae.multiid.fcm.data.FCMData;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PushApprovalTest {

	/**
	 * The Robolectric application, fetched anew before each test.
	 */
	Context context;

	@Before
	public void setUp() {
		// Runs before every test so that the push messages, enrollments and answers below have
		// stub servers to be made and checked against.
		StubServers.start();
		context = RuntimeEnvironment.getApplication();
	}

	/** Delivers the push as the messaging service does and returns the notification posted. */
	Notification deliver(Map<String, String> payload) {
		// This is the action under which Firebase messaging hands a message to its service. Each
		// payload entry becomes a string extra of the same name, so keys the service does not know
		// simply travel along.
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "push-server");
		payload.forEach(event::putExtra);
		// Creates the service and passes it the intent as start command 1, the way the system
		// would start it for an incoming message.
		Robolectric.buildService(MiraeFirebaseMessagingService.class, event).create().startCommand(0, 1);
		// The push notification is read under id 1001, so each delivery in a test is looked up
		// under the same id. The result is null if nothing was posted.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
	}

	/**
	 * Builds the screen from the intent the pending intent would fire. It then waits until the
	 * screen shows a user id, shows a dialog or finishes, because each of these three outcomes
	 * ends the loading.
	 */
	DisplayPushData open(PendingIntent pending) {
		DisplayPushData screen = Robolectric.buildActivity(DisplayPushData.class, shadowOf(pending).getSavedIntent()).setup().get();
		waitFor(() -> text(screen, R.id.txt_user_id).length() > 0 || dialogText() != null || screen.isFinishing());
		return screen;
	}

	/**
	 * Throws if the id is missing from the layout or is not a TextView.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void approvedPushSendsTheOtpAfterPinSignIn() throws Exception {
		// Has the stub OTP server issue OTP data for testuser with passcode 123456 under customer
		// 0023, saved under the test PIN and made the default user.
		PushTestSupport.registerIssuedUser("testuser", "123456", "0023");
		assertEquals("9005", StubServers.pushMessage("0023", "notenrolled").get("returnCode")); // no token: nothing sent
		assertEquals(context.getString(R.string.noti_set_success), enrollPush());
		// The stub builds what the customer's push server would send; customerName, serviceName,
		// startTime and tid are read from it below.
		Map<String, String> push = StubServers.pushMessage("0023", "testuser");
		Notification notification = deliver(push);
		// One action opens the push and one rejects it; the second test fires actions[1] as the
		// reject action.
		assertEquals(2, notification.actions.length);
		// A delivery also enqueues work tagged with AnyOtpWork's class name; get() blocks until
		// the query returns.
		assertFalse(WorkManager.getInstance(context).getWorkInfosByTag(AnyOtpWork.class.getName()).get().isEmpty());

		DisplayPushData screen = open(notification.contentIntent);
		assertEquals(push.get("customerName"), text(screen, R.id.txt_site_name));
		assertEquals(push.get("serviceName"), text(screen, R.id.txt_service_name));
		assertEquals("testuser", text(screen, R.id.txt_user_id));
		// startTime holds epoch milliseconds, shown in the default time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(push.get("startTime")))),
				text(screen, R.id.txt_request_time));
		// The remaining time is mm:ss under two minutes, e.g. "01:59" or "00:42".
		assertTrue(text(screen, R.id.txt_remain_time).matches("0[01]:[0-9]{2}"));

		// OK starts VerifyActivity, which for a push starts the PIN screen with ACTION set to
		// PUSH.
		screen.findViewById(R.id.btn_ok).performClick();
		VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		Intent pinIntent = shadowOf(verify).getNextStartedActivity();
		assertEquals("PUSH", pinIntent.getStringExtra("ACTION"));
		PinVerificationActivity pin = Robolectric.buildActivity(PinVerificationActivity.class, pinIntent).setup().get();
		PushTestSupport.typePin(pin); // the sixth digit confirms by itself
		// Lets the posts delayed after the sixth digit run before waiting on the PIN screen to
		// close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(pin::isFinishing);
		// A correct PIN closes both the PIN screen and the push screen and sends the approval.
		assertTrue(screen.isFinishing());
		assertEquals("approved", StubServers.pushAnswer(push.get("tid")));
	}

	@Test
	public void rejectAnswersOneAndExpiredFinishAnswersTwo() throws Exception {
		// Fixed OTP data is enough here, because only the push answers are checked.
		registerUser("testuser", CNAME, "0023", true);
		enrollPush();
		Map<String, String> rejected = StubServers.pushMessage("0023", "testuser");
		// The reject action also opens DisplayPushData; it answers without any tap and closes
		// itself.
		DisplayPushData screen = open(deliver(rejected).actions[1].actionIntent); // the notification's reject action
		waitFor(screen::isFinishing);
		assertEquals("rejected", StubServers.pushAnswer(rejected.get("tid")));

		Map<String, String> expired = StubServers.pushMessage("0023", "testuser");
		long now = System.currentTimeMillis();
		// The push started 120 s ago and ended 60 s ago, so it is already expired when opened.
		expired.put("startTime", String.valueOf(now - 120000));
		expired.put("endTime", String.valueOf(now - 60000));
		DisplayPushData late = open(deliver(expired).contentIntent);
		// An expired push hides OK and shows push_end_desc; only the finish button answers.
		assertEquals(View.GONE, late.findViewById(R.id.btn_ok).getVisibility());
		assertEquals(context.getString(R.string.push_end_desc), text(late, R.id.txt_push_desc));
		late.findViewById(R.id.btn_finish).performClick();
		waitFor(late::isFinishing);
		assertEquals("expired", StubServers.pushAnswer(expired.get("tid")));
	}

	@Test
	public void payloadKeysFillPushDataBySetterName() {
		// Keys are matched to FCMData setter names; noSuchField has no setter and delivery still
		// succeeds.
		Map<String, String> payload = new HashMap<>();
		payload.put("title", "Sign-in");
		payload.put("message", "Approve?");
		payload.put("gptwrUrl", "http://127.0.0.1/answer");
		payload.put("userIpAddress", "10.0.0.1");
		// startTime 1000 and endTime 31000 give the 30000 ms notification timeout checked below.
		payload.put("startTime", "1000");
		payload.put("endTime", "31000");
		payload.put("noSuchField", "ignored");
		Notification notification = deliver(payload);
		// The parsed push travels to the screen as the parcelable extra PUSH_DATA.
		FCMData data = shadowOf(notification.contentIntent).getSavedIntent().getParcelableExtra("PUSH_DATA");
		assertEquals("http://127.0.0.1/answer", data.getGptwrUrl());
		assertEquals("10.0.0.1", data.getUserIpAddress());
		assertEquals("Sign-in", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Approve?", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(30000, notification.getTimeoutAfter()); // endTime - startTime

		// a push without data: default title and a one-minute timeout
		Notification bare = deliver(new HashMap<>());
		assertEquals("AnyOTP", bare.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(60000, bare.getTimeoutAfter());
	}

	@Test
	public void countdownRunsOutAndTimeIsSyncedOncePerDay() throws Exception {
		registerUser("testuser", CNAME, "0023", true);
		enrollPush();
		// Built in the same yyyy-MM-dd form the stored sync date is compared against.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		open(deliver(StubServers.pushMessage("0023", "testuser")).contentIntent);
		// Opening the first push syncs the time and records today under TIME_SYNC_DATE.
		assertEquals(today, context.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).getString("TIME_SYNC_DATE", null));

		Map<String, String> push = StubServers.pushMessage("0023", "testuser");
		// Ends 3 s from now, so the countdown starts at most at 00:03.
		push.put("endTime", String.valueOf(System.currentTimeMillis() + 3000));
		PendingIntent pending = deliver(push).contentIntent;
		// synced today: the push shows at once, without waiting for the time server
		DisplayPushData screen = Robolectric.buildActivity(DisplayPushData.class, shadowOf(pending).getSavedIntent()).setup().get();
		// Shows 00:00 to 00:03, depending on how much time has passed since the payload was built.
		assertTrue(text(screen, R.id.txt_remain_time).matches("00:0[0-3]"));
		// Five seconds of looper time carry the countdown past the end, which shows the
		// push_timeout dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(context.getString(R.string.push_timeout), dialogText());
	}

	@Test
	public void unknownUserAndMissingDataShowTheirMessages() throws Exception {
		registerUser("testuser", CNAME, "0023", true);
		// leaver is registered last and made default, so enrollPush registers the push token for
		// leaver.
		registerUser("leaver", CNAME, "0023", true);
		enrollPush();
		// the ID is deleted from the ID list while its push token stays registered
		new DeleteIdCallback(Robolectric.buildActivity(IdListActivity.class).setup().get(), "leaver", CNAME).onConfirm();
		open(deliver(StubServers.pushMessage("0023", "leaver")).contentIntent);
		assertEquals(context.getString(R.string.push_user_do_not_exists), dialogText());

		// An intent with no extras carries no push data at all.
		DisplayPushData empty = Robolectric.buildActivity(DisplayPushData.class, new Intent(context, DisplayPushData.class)).setup().get();
		// The latest dialog may still be the one from the deleted user, so the wait is for a
		// different message.
		waitFor(() -> dialogText() != null && !dialogText().equals(context.getString(R.string.push_user_do_not_exists)));
		assertEquals(context.getString(R.string.unknown_error), dialogText());
	}
}
