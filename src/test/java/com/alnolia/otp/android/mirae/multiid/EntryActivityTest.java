package com.alnolia.otp.android.mirae.multiid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

	@Test
	public void withoutRegisteredUserOpensCustomerCodeScreen() {
		stubserver.StubServers.start(); // before BuildConfig fixes the server URLs for every later test in this JVM
		EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CustomerCodeinputActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("firstLogin", next.getStringExtra("arg1"));
	}
}
