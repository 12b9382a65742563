/*
 * Checks the two ways EntryActivity turns before any sign-in. With no stored user it opens
 * CustomerCodeinputActivity with arg1 firstLogin. When Build.TAGS reads test-keys it shows the
 * rooting warning, starts nothing, and finishes when OK is pressed.
 */
package com.alnolia.otp.android.mirae.multiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.alnolia.otp.android.mirae.multiid.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

	@Test
	public void withoutRegisteredUserOpensCustomerCodeScreen() {
		EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CustomerCodeinputActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("firstLogin", next.getStringExtra("arg1"));
	}

	@Test
	public void rootedDeviceShowsWarningAndOkClosesAllScreens() {
		String tags = Build.TAGS;
		// Build.TAGS is static final, so it is set by reflection and restored in finally; without
		// the restore, later tests in the same run would see a rooted device.
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
		try {
			EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();

			MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.rooting), dialog.messageView.getText().toString());
			assertNull(shadowOf(activity).getNextStartedActivity());
			dialog.okButton.performClick();
			assertTrue(activity.isFinishing());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
		}
	}
}
