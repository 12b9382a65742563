/*
 * Plays the other app in a key migration. It sends EntryActivity a MIGRATION_REQUEST Message whose
 * text MigrationCipher encrypts under a key, then reads the replies posted to replyTo. setUp gives
 * the app package the signature bytes CERT. A request encrypted with those bytes and the text
 * migration is answered after the PIN with 0000 and a JSON array of secureKey and imageName, one
 * entry per registered user, encrypted back with CERT. A different key or text answers 0003, and
 * with no registered user the answer is 0006.
 */
package com.alnolia.otp.android.mirae.multiid;

import static com.alnolia.otp.android.mirae.multiid.AuthFlows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.content.pm.Signature;
import android.os.*;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;
import com.alnolia.remote.migration.MigrationCipher;
import java.security.MessageDigest;
import java.util.*;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another app asks for the stored keys with a MIGRATION_REQUEST Message. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
	/**
	 * Installed as the app's signing certificate in setUp; only requests encrypted with these
	 * bytes are accepted.
	 */
	private static final byte[] CERT = "test signing certificate".getBytes();
	private final List<Bundle> replies = new ArrayList<>();
	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(msg.getData());
		}
	});

	@Before
	public void setUp() {
		OtpDataManager.pinLockCount = 5;
		Context app = OTPApp.getAppContext();
		// Replaces the package's signatures in Robolectric's package manager with CERT.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(CERT)};
	}

	/** The request as the other app builds it: "migration" encrypted with the shared key. */
	private Intent request(byte[] key, String text) throws Exception {
		long time = System.currentTimeMillis();
		// The SHA-256 of the plain text goes into the cipher call and is also sent in clear as
		// verify_message, and the send time is passed to the cipher as text.
		byte[] verify = MessageDigest.getInstance("SHA-256").digest(text.getBytes());
		Bundle data = new Bundle();
		data.putLong("time", time);
		data.putByteArray("enc_message", MigrationCipher.nativeEncryptMessage(text.getBytes(), key, verify, String.valueOf(time)));
		data.putByteArray("verify_message", verify);
		Message message = Message.obtain();
		message.setData(data);
		message.replyTo = replyTo;
		return new Intent().putExtra("MIGRATION_REQUEST", message);
	}

	@Test
	public void keysExportedAfterPin() throws Exception {
		register("user01", "Mirae", "0023.png");
		register("user02", "Sample Bank", "Mirae_logo.png");
		EntryActivity entry = start(EntryActivity.class, request(CERT, "migration"));
		PinVerificationActivity pin = next(next(entry, VerifyActivity.class), PinVerificationActivity.class);
		typePin(pin, PIN);
		// The reply is posted to the main looper; idling delivers it to replies.
		idle(10);

		assertEquals(1, replies.size());
		Bundle reply = replies.get(0);
		assertEquals("0000", reply.getString("return_code"));
		byte[] plain = MigrationCipher.nativeDecryptMessage(reply.getByteArray("enc_message"), CERT,
				reply.getByteArray("verify_message"), String.valueOf(reply.getLong("time")));
		JSONArray keys = new JSONArray(new String(plain));
		assertEquals(2, keys.length());
		for (int i = 0; i < 2; i++) {
			assertEquals(KEY, keys.getJSONObject(i).getString("secureKey").toLowerCase());
		}
		// The first user's imageName is the file name it was stored with.
		assertEquals("0023.png", keys.getJSONObject(0).getString("imageName"));
		assertEquals("2002", keys.getJSONObject(1).getString("imageName"));  // customer code by name
		assertTrue(pin.isFinishing());
		assertNull(shadowOf(pin).getNextStartedActivity());
	}

	// a request under another key or with other text answers 3; with no registered user, 6
	@Test
	public void requestChecksAndCodes() throws Exception {
		// No user is registered here, so even the valid request answers 0006, while the other two
		// answer 0003.
		start(EntryActivity.class, request(CERT, "migration"));
		start(EntryActivity.class, request("another key".getBytes(), "migration"));
		start(EntryActivity.class, request(CERT, "give keys"));
		idle(10);
		assertEquals(3, replies.size());
		assertEquals("0006", replies.get(0).getString("return_code"));
		assertEquals("0003", replies.get(1).getString("return_code"));
		assertEquals("0003", replies.get(2).getString("return_code"));
	}
}
