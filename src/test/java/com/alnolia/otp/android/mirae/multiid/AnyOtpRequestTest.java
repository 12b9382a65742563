/*
 * Drives EntryActivity with an encrypted OTP request Message, as a calling app would, and checks
 * the codes and the OTP that come back through the Message's replyTo. request encrypts the
 * pipe-separated fields with SHARED_KEY and collects each reply Bundle in replies, and lastCode
 * reads the newest retCode. Successful cases walk from EntryActivity through VerifyActivity and
 * the PIN screen to OTPGenerateActivity with pinScreen and signIn. They then decrypt respOtp with
 * REPLY_KEY, the key carried in the request fields. Time sync is recorded as TIME_SYNC_DATE in the
 * mirae_fido_otp preferences, which markTimeSynced writes directly so requests get past the 0008
 * answer.
 */
package com.alnolia.otp.android.mirae.multiid;

import static com.alnolia.otp.android.mirae.multiid.PushTestSupport.CNAME;
import static com.alnolia.otp.android.mirae.multiid.PushTestSupport.registerUser;
import static com.alnolia.otp.android.mirae.multiid.PushTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AnyOtpRequestTest {

	/**
	 * Sixteen UTF-8 bytes, so an AES-128 key; setUp puts it in the otp.anyotp.key system property
	 * before any request is started.
	 */
	static final String SHARED_KEY = "0123456789abcdef";
	/**
	 * Sent as the third request field; every respOtp in a reply is decrypted with this key.
	 */
	static final String REPLY_KEY = "fedcba9876543210";

	Context context;
	/**
	 * Every reply Bundle posted to replyTo, in arrival order; it is an instance field, so each
	 * test starts empty, and tests clear it when only later replies matter.
	 */
	final List<Bundle> replies = new ArrayList<>();

	@Before
	public void setUp() {
		stubserver.StubServers.start(); // before EntryActivity reads the server URLs (BuildConfig)
		// Set in every setUp, so the key is in place before any test builds an EntryActivity.
		System.setProperty("otp.anyotp.key", SHARED_KEY);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		push.PushManager.init(); // no request left for other tests
	}

	/**
	 * Writes today's date as seen in UTC+9 (Etc/GMT-9 has the inverted sign), so the date matches
	 * the day EntryActivity checks even near midnight.
	 */
	void markTimeSynced() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("Etc/GMT-9")); // the zone EntryActivity sets
		context.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).edit()
				.putString("TIME_SYNC_DATE", day.format(new Date())).commit();
	}

	/**
	 * AES/CBC/PKCS5Padding with the key's UTF-8 bytes used as both key and IV. Encryption returns
	 * Base64, and decryption reads Base64 through the MIME decoder, which skips line breaks in the
	 * reply text.
	 */
	static String aes(int mode, String key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
		return mode == Cipher.ENCRYPT_MODE
				? Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
				: new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	/** Starts EntryActivity as the calling app does, with the request fields (companyId|sendTime|key|appAuth|autoReply[|caseSensitive]). */
	EntryActivity request(String plain) throws Exception {
		Message message = Message.obtain();
		Bundle data = new Bundle();
		// A null plain text sends a string that is not ciphertext, so decryption fails and the
		// reply is 0001.
		data.putString("reqOtp", plain == null ? "not a request" : aes(Cipher.ENCRYPT_MODE, SHARED_KEY, plain));
		message.setData(data);
		// Each reply's data is copied because the Looper recycles a Message once it has been
		// handled.
		message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(new Bundle(m.getData()))));
		Intent intent = new Intent(context, EntryActivity.class).putExtra("NAME_ANYOTP_REQUEST", message);
		// setup runs create, start and resume; idling afterwards delivers any reply posted to the
		// main looper.
		EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return entry;
	}

	/**
	 * Example: fields("testuser", 1000, "N", "N", "Y") gives testuser|1000|<REPLY_KEY>|N|N|Y. A
	 * null caseSensitive leaves a five-field request without the flag.
	 */
	static String fields(String id, long sendTime, String appAuth, String autoReply, String caseSensitive) {
		return id + "|" + sendTime + "|" + REPLY_KEY + "|" + appAuth + "|" + autoReply + (caseSensitive == null ? "" : "|" + caseSensitive);
	}

	String lastCode() {
		// Null while nothing has answered; the case-insensitive test uses this to show that no
		// error reply was sent.
		return replies.isEmpty() ? null : replies.get(replies.size() - 1).getString("retCode");
	}

	/** Follows EntryActivity to the PIN screen and returns it. */
	static PinVerificationActivity pinScreen(Activity entry) {
		// Robolectric only records the intent a screen starts, so each hop builds the next screen
		// by hand from that intent.
		VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
		return Robolectric.buildActivity(PinVerificationActivity.class, shadowOf(verify).getNextStartedActivity()).setup().get();
	}

	static OTPGenerateActivity signIn(PinVerificationActivity pin) {
		PushTestSupport.typePin(pin);
		// After the PIN is typed, the pinbtn click submits it; the intent recorded on the PIN
		// screen then builds the OTP screen.
		pin.findViewById(R.id.pinbtn).performClick();
		return Robolectric.buildActivity(OTPGenerateActivity.class, shadowOf(pin).getNextStartedActivity()).setup().get();
	}

	String otpShown(OTPGenerateActivity otp) {
		// Waits until the view shows two groups of three digits, then drops the space so the value
		// compares with the decrypted reply.
		waitFor(() -> ((TextView) otp.findViewById(R.id.otpNum)).getText().toString().matches("\\d{3} \\d{3}"));
		return ((TextView) otp.findViewById(R.id.otpNum)).getText().toString().replace(" ", "");
	}

	@Test
	public void signedInRequestGetsTheOtpEncryptedThroughReplyTo() throws Exception {
		registerUser("testuser", CNAME, "0023", true);
		String fields = fields("testuser", System.currentTimeMillis(), "N", "N", "Y");
		request(fields);
		assertEquals("0008", lastCode()); // time never synced

		// the OTP screen's time-sync button
		OTPGenerateActivity synced = signIn(pinScreen(Robolectric.buildActivity(EntryActivity.class).setup().get()));
		// Syncing needs a signed-in OTP screen reached by a plain launch; OK on the confirm dialog
		// starts the sync, and the wait ends once TIME_SYNC_DATE is stored.
		synced.timeSyncButton.performClick();
		AuthFlows.dialog().okButton.performClick();
		waitFor(() -> context.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).contains("TIME_SYNC_DATE"));
		synced.finish();

		// Drops the 0008 reply so the checks below see only the answers to the second request.
		replies.clear();
		OTPGenerateActivity otp = signIn(pinScreen(request(fields)));
		String shown = otpShown(otp);
		// With autoReply N nothing is sent until the send button is pressed.
		assertTrue(replies.isEmpty());
		otp.findViewById(R.id.btn_sendotp).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0000", lastCode());
		// The reply holds exactly the shown OTP, encrypted with the reply key from the request
		// fields.
		assertEquals(shown, aes(Cipher.DECRYPT_MODE, REPLY_KEY, replies.get(0).getString("respOtp")));
		assertTrue(otp.isFinishing());
	}

	@Test
	public void autoReplyFlagSendsTheOtpWithoutTheButton() throws Exception {
		registerUser("testuser", CNAME, "0023", true);
		markTimeSynced();
		OTPGenerateActivity otp = signIn(pinScreen(request(fields("testuser", System.currentTimeMillis(), "N", "Y", "Y"))));
		// With autoReply Y the OTP is sent without a click, so the test waits for the reply
		// instead.
		waitFor(() -> !replies.isEmpty());
		assertEquals("0000", lastCode());
		assertTrue(aes(Cipher.DECRYPT_MODE, REPLY_KEY, replies.get(0).getString("respOtp")).matches("\\d{6}"));
		assertTrue(otp.isFinishing());
	}

	@Test
	public void badRequestsAnswerTheirCodes() throws Exception {
		markTimeSynced();
		long now = System.currentTimeMillis();
		request(fields("testuser", now, "N", "N", "Y"));
		assertEquals("0003", lastCode()); // nobody registered

		registerUser("testuser", CNAME, "0023", true);
		request(null);
		assertEquals("0001", lastCode()); // does not decrypt
		request("testuser|" + now + "|" + REPLY_KEY + "|N");
		assertEquals("0001", lastCode()); // too few fields
		request(fields("testuser", now - 61000, "N", "N", "Y"));
		assertEquals("0004", lastCode()); // sent over a minute ago
		request(fields("someone", now, "N", "N", "Y"));
		assertEquals("0002", lastCode()); // no such ID here
		// Each bad request answers exactly once: five requests, five replies.
		assertEquals(5, replies.size());
	}

	@Test
	public void idMatchIsExactUnlessTheRequestAllowsAnyCase() throws Exception {
		registerUser("testuser", CNAME, "0023", true);
		markTimeSynced();
		long now = System.currentTimeMillis();
		// With caseSensitive Y, an upper-case ID does not match the stored lower-case one.
		request(fields("TESTUSER", now, "N", "N", "Y"));
		assertEquals("0002", lastCode());
		request(fields("TESTUSER", now, "N", "N", null)); // older requests without the flag: exact
		assertEquals("0002", lastCode());
		replies.clear();
		// With caseSensitive N the ID matches in any case: no error reply is sent, and the OWNER
		// extra carries the ID as it was stored.
		EntryActivity entry = request(fields("TESTUSER", now, "N", "N", "N"));
		assertNull(lastCode());
		assertEquals("testuser", shadowOf(entry).getNextStartedActivity().getStringExtra("OWNER"));
	}

	@Test
	public void appAuthFlagKeepsTheSavedPasswordFromSigningIn() throws Exception {
		registerUser("testuser", CNAME, "0023", true);
		markTimeSynced();
		// ENC_PASS is written with the PIN as secretKey, giving the PIN screen a saved password to
		// sign in with.
		OtpDataManager.secretKey = PushTestSupport.PIN;
		assertTrue(OtpDataManager.writeSecretFile("ENC_PASS"));
		long now = System.currentTimeMillis();

		// With appAuth N the saved password signs in, so the PIN screen starts the OTP screen at
		// once.
		PinVerificationActivity saved = pinScreen(request(fields("testuser", now, "N", "N", "Y")));
		assertEquals(OTPGenerateActivity.class.getName(), shadowOf(saved).getNextStartedActivity().getComponent().getClassName());

		// With appAuth Y nothing is started, and the PIN pad stays visible for typing.
		PinVerificationActivity typed = pinScreen(request(fields("testuser", now, "Y", "N", "Y")));
		assertNull(shadowOf(typed).getNextStartedActivity());
		assertEquals(View.VISIBLE, typed.findViewById(R.id.pinLayout).getVisibility());
	}
}
