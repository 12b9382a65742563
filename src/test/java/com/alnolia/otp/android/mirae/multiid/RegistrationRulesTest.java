/*
 * Checks the rules each registration screen enforces, mostly one screen per test: input filters
 * and their messages on the customer-code and ID screens, how server result codes map to dialog
 * text, QR decoding checks with the registration-code check digit, push-token failure, and PIN
 * keypad editing. It reuses RegistrationFlowTest's helpers and AuthFlows' typePin and findKey, and
 * resets the same state in startServers. Some cases call callbacks directly (ResponseCallback,
 * RegistrationCallback.handleBundle, ActivationTask.onToken, onActivityResult) to feed chosen
 * answers without a server round trip.
 */
package com.alnolia.otp.android.mirae.multiid;

import static com.alnolia.otp.android.mirae.multiid.RegistrationFlowTest.await;
import static com.alnolia.otp.android.mirae.multiid.RegistrationFlowTest.dialogText;
import static com.alnolia.otp.android.mirae.multiid.AuthFlows.findKey;
import static com.alnolia.otp.android.mirae.multiid.RegistrationFlowTest.lastMessageDialog;
import static com.alnolia.otp.android.mirae.multiid.RegistrationFlowTest.lookup;
import static com.alnolia.otp.android.mirae.multiid.RegistrationFlowTest.nextScreen;
import static com.alnolia.otp.android.mirae.multiid.AuthFlows.typePin;
import static com.alnolia.otp.android.mirae.multiid.RegistrationFlowTest.qrText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.network.data.CustomerCodeResponse;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.otp.ActivationTask;
import app.otp.ResponseCallback;
import retrofit2.Response;
import stubserver.StubServers;

/** The rules registration rests on: code filters, result-code messages, QR checks, PIN rules. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

	final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startServers() {
		StubServers.start();
		OtpDataManager.pinCode = null;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	String text(int id) {
		return app.getString(id);
	}

	/**
	 * QR errors appear as AlertDialogs rather than MessageDialogs, so they are read here; the
	 * result is null when no alert is recorded.
	 */
	static String alertText() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void customerCodeAnswersShowTheirMessagesAndClearTheField() {
		CustomerCodeinputActivity screen = Robolectric.buildActivity(CustomerCodeinputActivity.class).setup().get();
		screen.codeInput.setText("12a4");
		assertEquals("", screen.codeInput.getText().toString()); // a chunk with a non-digit is dropped
		screen.codeInput.setText("999");
		screen.codeInput.onEditorAction(EditorInfo.IME_ACTION_DONE); // Done submits fewer than four digits
		// The server answers "999" with ME1001, and the field is emptied afterwards.
		await("ME1001", () -> text(R.string.sever_ret_code_msg_ME1001).equals(dialogText()));
		assertEquals("", screen.codeInput.getText().toString());
		// Four digits submit by themselves; code 0026 is answered with ME1003.
		screen.codeInput.setText("0026");
		await("ME1003", () -> text(R.string.sever_ret_code_msg_ME1003).equals(dialogText()));
		assertEquals("", screen.codeInput.getText().toString());

		Gson gson = new Gson();
		ResponseCallback callback = new ResponseCallback(screen);
		// Responses are fed straight into ResponseCallback. A known retCode shows its string
		// resource, while an unknown one such as ME7777 shows the raw code.
		callback.onResponse(null, Response.success(gson.fromJson("{retCode:ME1002}", CustomerCodeResponse.class)));
		assertEquals(text(R.string.sever_ret_code_msg_ME1002), dialogText());
		callback.onResponse(null, Response.success(gson.fromJson("{retCode:ME7777}", CustomerCodeResponse.class)));
		assertEquals("ME7777", dialogText());
		// An HTTP error status shows the CE1001 text, and a transport failure formats its
		// exception message into network_error.
		callback.onResponse(null, Response.error(500, ResponseBody.create(MediaType.get("text/plain"), "")));
		assertEquals(text(R.string.msg_error_ce1001), dialogText());
		callback.onFailure(null, new IOException("refused"));
		assertEquals(app.getString(R.string.network_error, "refused"), dialogText());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			// Both mobile and Wi-Fi are reported disconnected, so the next lookup hits the
			// no-network branch.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		screen.codeInput.setText("0023");
		// Checked with no await: the message is already shown when setText returns.
		assertEquals(text(R.string.msg_unavailable_network), dialogText());
		assertEquals("", screen.codeInput.getText().toString());
	}

	@Test
	public void idScreenFiltersAndChecksInput() {
		Intent intent = new Intent(app, IdinputActivity.class).putExtra("arg2", "0023").putExtra("arg3", "Mirae Test Securities");
		IdinputActivity screen = Robolectric.buildActivity(IdinputActivity.class, intent).setup().get();
		assertFalse(screen.passcodeInput.isEnabled()); // no ID yet
		screen.idInput.setText("my user");
		// A space makes the whole entry rejected rather than just the space removed.
		assertEquals("", screen.idInput.getText().toString());
		screen.idInput.setText("a.b-c@d_e!");
		assertEquals("a.b-c@d_e!", screen.idInput.getText().toString());
		screen.idInput.setText("abcdefghij0123456789abcdefghij012"); // 33 characters
		assertEquals(text(R.string.msg_id_ipnut_max_length), dialogText());
		// The 33rd character is cut off and the max-length message is shown.
		assertEquals(32, screen.idInput.length());
		screen.passcodeInput.setText("12a");
		// A non-digit passcode chunk is dropped entirely.
		assertEquals("", screen.passcodeInput.getText().toString());
		screen.passcodeInput.setText("12345");
		screen.passcodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done with five digits shows the length message and clears the passcode.
		assertEquals(text(R.string.msg_ipnut_passcode_max_length), dialogText());
		assertEquals("", screen.passcodeInput.getText().toString());
		screen.idInput.setText("");
		screen.passcodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// With the ID empty, submitting reports the ID length first.
		assertEquals(text(R.string.msg_id_ipnut_length), dialogText());
	}

	@Test
	public void idRegistrationRefusalsAndResultCodes() {
		IdinputActivity screen = Robolectric.buildActivity(IdinputActivity.class, lookup("0023")).setup().get();
		((OTPApp) app).saveUser("testuser", "newversion00", "{}", "Mirae Test Securities", "0023.png");
		screen.idInput.setText("testuser");
		screen.passcodeInput.setText("123456");
		assertEquals(text(R.string.dupIDAlert), dialogText()); // refused before any request
		assertEquals("", screen.idInput.getText().toString());

		screen.idInput.setText("user30");
		screen.passcodeInput.setText("111111");
		String wrong = "SE3005: " + text(R.string.sever_ret_code_msg_SE3005);
		// The server answers user30 with SE3005; the dialog shows "code: message".
		await("SE3005", () -> wrong.equals(dialogText()));
		assertEquals("", screen.passcodeInput.getText().toString());

		Bundle answer = new Bundle();
		for (String code : "GE1001 SE1001 SE1004 SE3001 SE3006 SE3011 SE3012 SE3013 SE3014 SE4002 CE2001 XX0001".split(" ")) {
			answer.putString("RES_CODE", code);
			// Each result code is fed straight into the registration callback. CE2001 maps to the
			// CE1001 text, the unknown XX0001 falls back to the SE1001 text, and every other code
			// maps to its own resource, which is looked up by name.
			screen.new RegistrationCallback().handleBundle(answer);
			String name = code.equals("CE2001") ? "msg_error_ce1001" : "sever_ret_code_msg_" + code.replace("XX0001", "SE1001");
			assertEquals(code + ": " + app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName())),
					dialogText());
		}
		screen.new RegistrationCallback().handleBundle(null);
		// A null bundle is reported as a network error.
		assertEquals(text(R.string.msg_error_network), dialogText());

		// no push token: the failure dialog ends the registration at the menu, as on the QR screen
		new ActivationTask(screen).onToken(null);
		assertEquals(text(R.string.fcm_id_fail), dialogText());
		// Pressing OK on the token-failure dialog opens MenuActivity and finishes the ID screen.
		lastMessageDialog().okButton.performClick();
		assertEquals(MenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void qrCheckDigitAndInvalidScans() throws Exception {
		QrCodeActivity screen = Robolectric.buildActivity(QrCodeActivity.class, lookup("0024")).setup().get();
		assertEquals("0", screen.computeCheckDigit("123456")); // 9+14+9+36+35+18+9 = 130
		assertEquals("1", screen.computeCheckDigit("999999")); // 9 * 38 + 9 = 351
		String code = screen.regCode;
		// The registration code is eight characters: six digits, a fixed 1, then the check digit
		// of those six; first six 123456 would give 12345610.
		assertEquals(code.substring(0, 6) + "1" + screen.computeCheckDigit(code.substring(0, 6)), code);
		// Shown with a hyphen after the fourth character, for example 1234-5610.
		assertEquals(code.substring(0, 4) + "-" + code.substring(4), screen.regCodeView.getText().toString());

		String valid = "#MS0000012345#5#20991231#0#0#20991231235959";
		String key = "#00112233445566778899AABBCCDDEEFF00112233";
		((OTPApp) app).saveUser("taken", "newversion00", "{}", "QR Only Bank", "0024.png");
		String invalid = text(R.string.qrcode_err_invalid_type);
		// Cases in order: too short, a non-hex tail, a registration code other than this screen's,
		// seven fields instead of ten, a different customer code, an ID saved above, and a past
		// expiry timestamp.
		String[][] cases = {
				{ "0123456789", invalid },
				{ "0123456789abcdef0123456789ABCDEFnothex", invalid },
				{ qrText("12345610", "QR#0024#qruser" + key + valid), invalid }, // made for another registration code
				{ qrText(screen.regCode, "QR#0024#qruser" + key + "#MS0000012345#5#20991231"), invalid },
				{ qrText(screen.regCode, "QR#0023#qruser" + key + valid), text(R.string.qrcode_err_customcode_not_match) },
				{ qrText(screen.regCode, "QR#0024#taken" + key + valid), text(R.string.dupIDAlert) },
				{ qrText(screen.regCode, "QR#0024#qruser" + key + "#MS0000012345#5#20991231#0#0#20200101000000"),
						text(R.string.qrcode_err_expiration) } };
		for (String[] c : cases) {
			String before = screen.regCode;
			screen.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", c[0]));
			// The scan text is the failure message, so the case that fails is named.
			assertEquals(c[0], c[1], alertText());
			// Cleared so the next case's alertText sees only its own alert.
			ShadowAlertDialog.reset();
			assertNull(shadowOf(screen).getNextStartedActivity());
			// an expired code makes a new registration code
			assertEquals(c[1].equals(text(R.string.qrcode_err_expiration)), !before.equals(screen.regCode));
		}
		// A cancelled scan with no data shows nothing and leaves the screen open.
		screen.onActivityResult(49374, Activity.RESULT_CANCELED, null);
		assertNull(alertText());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void qrWithPushUrlRegistersTokenOrShowsFailure() throws Exception {
		// Copying 0025's type-screen intent and retargeting it keeps its PUSH_URL, so this QR
		// registration also registers a push token.
		Intent intent = new Intent(lookup("0025")).setClass(app, QrCodeActivity.class);
		QrCodeActivity screen = Robolectric.buildActivity(QrCodeActivity.class, intent).setup().get();
		String qr = "QR#0025#both01#00112233445566778899AABBCCDDEEFF00112233#MS0000012345#5#20991231#0#0#20991231235959";
		screen.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qrText(screen.regCode, qr)));
		assertEquals(PinVerificationActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
		// Token registration succeeded, so no failure dialog was shown.
		assertNull(dialogText());

		// The same intent now carries a push URL with an unknown path under the otp.mgw.url
		// property, so token registration fails.
		intent.putExtra("PUSH_URL", System.getProperty("otp.mgw.url") + "no/such/path");
		QrCodeActivity failing = Robolectric.buildActivity(QrCodeActivity.class, intent).setup().get();
		failing.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qrText(failing.regCode, qr)));
		// The token request is asynchronous, so the failure dialog is waited for.
		await("failure dialog", () -> text(R.string.fcm_id_fail).equals(dialogText()));
		lastMessageDialog().okButton.performClick();
		assertEquals(MenuActivity.class.getName(), shadowOf(failing).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pinKeypadAndRunRules() {
		Intent intent = new Intent(app, PinVerificationActivity.class).putExtra("PIN_ACTION", "ACTION_PIN_REG")
				.putExtra("userId", "u").putExtra("cName", "c").putExtra("imgName", "0023.png");
		PinVerificationActivity left = Robolectric.buildActivity(PinVerificationActivity.class, intent).setup().get();
		typePin(left, "12479"); // five digits typed, then the screen is left
		// Leaves the screen with five digits still typed.
		left.finish();

		PinVerificationActivity screen = Robolectric.buildActivity(PinVerificationActivity.class, intent).setup().get();
		typePin(screen, "37");
		// pinInput1 is static and shared by every PIN screen, so this shows the earlier screen's
		// digits did not carry over.
		assertEquals("3", PinVerificationActivity.pinInput1.getText().toString()); // a new screen starts at the first field
		findKey(screen.numpadView, "\u2190").performClick();
		assertEquals("", PinVerificationActivity.pinInput2.getText().toString());
		typePin(screen, "21890"); // 321890: descending runs and 8-9-0 are no runs
		assertEquals(text(R.string.input_otp_pin_confirm), screen.pinText.getText().toString());
		typePin(screen, "123");
		// Clear wipes the three digits typed at the confirm prompt; pinStep is static, so it is
		// read from the class.
		findKey(screen.numpadView, "Clear").performClick();
		assertEquals("", PinVerificationActivity.pinInput1.getText().toString());
		assertEquals(1, PinVerificationActivity.pinStep);
		// Runs any work still posted to the main looper before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
