/*
 * Exercises the ID list, the menu, the reset screen and the help and info screens, with users
 * stored through OtpScreenTest.signIn. setUp points OtpDataManager at the app's files directory,
 * clears isVerified, sets secretKey to the test PIN and stores testuser as the default ID. Each
 * test therefore starts signed in with one user. Rows are found by their "id | customer name"
 * text, and a row counts as marked only when its radio button is checked and its default label is
 * visible.
 */
package com.alnolia.otp.android.mirae.multiid;

import static com.alnolia.otp.android.mirae.multiid.OtpScreenTest.signIn;
import static com.alnolia.otp.android.mirae.multiid.OtpScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IdListAndMenuTest {

	/**
	 * Row texts as the list shows them: the ID, a bar, then the customer name.
	 */
	static final String MIRAE = "testuser | Mirae Test Securities";
	static final String BOTH = "both01 | Both Ways Capital";

	OTPApp app;

	@Before
	public void setUp() {
		app = (OTPApp) OTPApp.getAppContext();
		// These are static fields, so they are set again before every test rather than relying on
		// values left by earlier tests.
		OtpDataManager.filesDir = app.getFilesDir().toString();
		OtpDataManager.isVerified = false;
		OtpDataManager.secretKey = OtpScreenTest.PIN;
		signIn("testuser", "Mirae Test Securities", "0023", "0");
	}

	static IdListActivity openList() {
		IdListActivity list = Robolectric.buildActivity(IdListActivity.class).setup().get();
		// The list fills in asynchronously. The wait holds until at least one entry is loaded and
		// the view has more children than entries; after one deletion it has two children for one
		// entry.
		waitFor(() -> list.idListView.getChildCount() > list.idEntries.size() && list.idEntries.size() > 0);
		return list;
	}

	/** The row showing "id | name" (rows come in the table's key order). */
	static View row(IdListActivity list, String text) {
		// Only the first idEntries.size() children are rows; a missing row fails the test instead
		// of returning null.
		for (int i = 0; i < list.idEntries.size(); i++) {
			View row = list.idListView.getChildAt(i);
			if (text.equals(((TextView) row.findViewById(R.id.idTxt)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static boolean marked(IdListActivity list, String text) {
		// Both marks must agree, so a row whose radio and default label disagree does not count as
		// marked.
		return ((RadioButton) row(list, text).findViewById(R.id.idRadioButton)).isChecked()
				&& row(list, text).findViewById(R.id.defaultId).getVisibility() == View.VISIBLE;
	}

	static MessageDialog latestDialog() {
		return (MessageDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void idListSelectsDeletesAndAdds() {
		// testuser is already the default from setUp, so both01 is stored without becoming the
		// default, and signing in as testuser again keeps the session on testuser.
		signIn("both01", "Both Ways Capital", "0025", "0");
		signIn("testuser", "Mirae Test Securities", "0023", "0");
		IdListActivity list = openList();
		assertEquals(2, list.idEntries.size());
		assertTrue(marked(list, MIRAE));
		assertFalse(marked(list, BOTH));

		// choose the other ID: it becomes the default and its OTP screen opens
		row(list, BOTH).findViewById(R.id.idRadioButton).performClick();
		// Selection is applied asynchronously; the wait ends once the two marks have swapped.
		waitFor(() -> marked(list, BOTH) && !marked(list, MIRAE));
		assertEquals("both01", app.getDefaultId());
		// Tapping the ID text opens that ID's OTP screen and finishes the list.
		row(list, BOTH).findViewById(R.id.idTxt).performClick();
		Intent shown = shadowOf(list).getNextStartedActivity();
		assertEquals(OTPGenerateActivity.class.getName(), shown.getComponent().getClassName());
		assertTrue(list.isFinishing());
		ActivityController<OTPGenerateActivity> otp = Robolectric.buildActivity(OTPGenerateActivity.class, shown).setup();
		assertEquals(BOTH, otp.get().idValueView.getText().toString());
		// otpAt(0, 60) is the OTP from the device clock with no server gap in a 60 s window, which
		// is what window code "0" gives.
		waitFor(() -> OtpScreenTest.otpAt(0, 60).equals(otp.get().otpNumView.getText().toString()));
		OtpScreenTest.close(otp);

		// delete asks, then removes only that row
		IdListActivity list2 = openList();
		// After the switch testuser is no longer the default, so its delete asks for confirmation
		// and OK removes it.
		row(list2, MIRAE).findViewById(R.id.idDelBtn).performClick();
		latestDialog().okButton.performClick();
		waitFor(() -> list2.idListView.getChildCount() == 2);
		assertEquals(1, app.listUsers().size());
		// row throws if both01's row has gone, so this line checks that the row survived.
		row(list2, BOTH);

		// With one ID stored, add goes on to the customer code screen.
		list2.addButton.performClick();
		Intent add = shadowOf(list2).getNextStartedActivity();
		assertEquals(CustomerCodeinputActivity.class.getName(), add.getComponent().getClassName());
	}

	@Test
	public void defaultIdIsNeverDeletedAndTenIdsRefuseAnother() {
		// testuser is the default from setUp, so delete shows only an OK alert with no cancel
		// button, and the user stays.
		IdListActivity list = openList();
		row(list, MIRAE).findViewById(R.id.idDelBtn).performClick();
		assertEquals(list.getString(R.string.defaultIDDelAlert), latestDialog().messageView.getText().toString());
		assertEquals(View.GONE, latestDialog().cancelButton.getVisibility());
		latestDialog().okButton.performClick();
		assertEquals(1, app.listUsers().size());

		// the other ID with the same name under another customer is a different row
		signIn("testuser", "Both Ways Capital", "0025", "0");
		IdListActivity two = openList();
		// Cancel keeps the user; the second delete, confirmed with OK, removes it.
		row(two, "testuser | Both Ways Capital").findViewById(R.id.idDelBtn).performClick();
		latestDialog().cancelButton.performClick();
		assertEquals(2, app.listUsers().size());
		row(two, "testuser | Both Ways Capital").findViewById(R.id.idDelBtn).performClick();
		latestDialog().okButton.performClick();
		assertEquals(1, app.listUsers().size());
		// The customer name of each listed user is in right, so the survivor is testuser under
		// Mirae Test Securities.
		assertEquals("Mirae Test Securities", app.listUsers().get(0).right);

		// user2 to user9 bring the count to nine, one below the limit, so add still opens the
		// customer code screen.
		for (int i = 2; i <= 9; i++) {
			signIn("user" + i, "Mirae Test Securities", "0023", "0");
		}
		IdListActivity nine = Robolectric.buildActivity(IdListActivity.class).setup().get();
		nine.addButton.performClick();
		assertEquals(CustomerCodeinputActivity.class.getName(), shadowOf(nine).getNextStartedActivity().getComponent().getClassName());
		// The tenth ID reaches the limit: add starts nothing and shows the maximum-ID alert.
		signIn("user10", "Mirae Test Securities", "0023", "0");
		IdListActivity ten = Robolectric.buildActivity(IdListActivity.class).setup().get();
		ten.addButton.performClick();
		assertNull(shadowOf(ten).getNextStartedActivity());
		assertEquals(ten.getString(R.string.maxIdNumAlert), latestDialog().messageView.getText().toString());
	}

	@Test
	public void menuEntriesOpenTheirScreensAndPassResult201Up() {
		MenuActivity m = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Indexed like menuButtons; index 2 is the save-password toggle, skipped here and checked
		// below.
		Class<?>[] targets = { PinVerificationActivity.class, PinVerificationActivity.class, null, PushSettingActivity.class,
				SWVersionActivity.class, LicenseInformationActivity.class, ClearActivity.class, BackgroundSettingActivity.class };
		for (int i = 0; i < 8; i++) {
			if (targets[i] == null) {
				continue;
			}
			m.menuButtons[i].performClick();
			// Only entry 0, PIN change, is started for a result; the other entries use a plain
			// start.
			Intent next = i == 0 ? shadowOf(m).getNextStartedActivityForResult().intent : shadowOf(m).getNextStartedActivity();
			assertEquals(targets[i].getName(), next.getComponent().getClassName());
			if (i < 2) {
				assertEquals(i == 0 ? "ACTION_PIN_CHANGE" : "ACTION_PIN_VERIFY_AUTH", next.getStringExtra("PIN_ACTION"));
			}
		}

		// save-password toggle: on disables PIN change, off re-enables it and opens PIN change
		m.menuButtons[2].performClick();
		// Turning the toggle on writes ENC_PASS and disables PIN change; turning it off deletes
		// the file, re-enables PIN change and starts it for a result.
		assertTrue(OtpDataManager.fileExists("ENC_PASS"));
		assertFalse(m.menuButtons[0].isEnabled());
		m.menuButtons[2].performClick();
		assertFalse(OtpDataManager.fileExists("ENC_PASS"));
		assertTrue(m.menuButtons[0].isEnabled());
		assertEquals("ACTION_PIN_CHANGE", shadowOf(m).getNextStartedActivityForResult().intent.getStringExtra("PIN_ACTION"));

		// A 201 result from the PIN screen makes the menu finish with the same 201 for its caller.
		shadowOf(m).receiveResult(new Intent(m, PinVerificationActivity.class), 201, null);
		assertTrue(m.isFinishing());
		assertEquals(201, shadowOf(m).getResultCode());
	}

	@Test
	public void resetWipesUsersPinFilesAndPrefsThenOpensCustomerCode() {
		// Both saved-password files and a preference are set first, so the reset has something to
		// wipe in each store.
		assertTrue(OtpDataManager.writeSecretFile("ENC_PASS"));
		assertTrue(OtpDataManager.writeSecretFile("ENC_PASS_SIMPLE_AUTH"));
		app.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).edit().putBoolean("simple", true).commit();
		ClearActivity clear = Robolectric.buildActivity(ClearActivity.class).setup().get();
		// Clears earlier dialogs so the wait ends only on the dialog the reset shows.
		ShadowDialog.reset();
		clear.confirmButton.performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(clear.getString(R.string.reset_success), latestDialog().messageView.getText().toString());
		assertEquals(0, app.listUsers().size());
		assertNull(app.getDefaultId());
		assertNull(OtpDataManager.pinCode);
		assertFalse(OtpDataManager.fileExists("ENC_PASS"));
		assertFalse(OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH"));
		assertTrue(app.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).getAll().isEmpty());
		// OK on the success dialog starts the first-login customer code screen and finishes the
		// reset screen.
		latestDialog().okButton.performClick();
		Intent next = shadowOf(clear).getNextStartedActivity();
		assertEquals(CustomerCodeinputActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("firstLogin", next.getStringExtra("arg1"));
		assertTrue(clear.isFinishing());
	}

	@Test
	public void infoScreensShowHelpTopicsVersionAndLicence() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Pairs of subtitle and description strings, in the order of helpButtons.
		int[][] topics = { { R.string.help_subtitle1, R.string.help_desc_service_guid }, { R.string.help_subtitle2, R.string.help_desc_rate },
				{ R.string.help_subtitle3, R.string.help_desc_pin_change }, { R.string.help_subtitle4, R.string.help_desc_fail_count } };
		for (int i = 0; i < 4; i++) {
			help.helpButtons[i].performClick();
			Intent next = shadowOf(help).getNextStartedActivity();
			DescActivity desc = Robolectric.buildActivity(DescActivity.class, next).setup().get();
			assertEquals(help.getString(topics[i][0]), desc.subTitleView.getText().toString());
			assertEquals(help.getString(topics[i][1]), desc.descView.getText().toString());
		}
		SWVersionActivity version = Robolectric.buildActivity(SWVersionActivity.class).setup().get();
		assertEquals("Version 2.4.8", version.versionText.getText().toString());
		LicenseInformationActivity licence = Robolectric.buildActivity(LicenseInformationActivity.class).setup().get();
		assertTrue(licence.licenseText.getText().toString().contains("Apache License 2.0"));
	}
}
