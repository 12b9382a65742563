/*
 * Shows a portrait screen with the license information string rendered as HTML. Its title and body
 * are sized from the window width, and the links in the body respond to taps.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

public class LicenseInformationActivity extends BaseActivity {

	public ViewGroup rootLayout;

	public TextView licenseText;
	public TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (ViewGroup) inflater.inflate(R.layout.new_license_information, null);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Button menuButton = rootLayout.findViewById(R.id.titlebar_menuBtn); 
		// GONE, unlike the INVISIBLE used on the registration screen, removes the menu button from
		// the title bar layout entirely.
		menuButton.setVisibility(View.GONE);

		//텍스트 사이즈 조절
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int windowWidth = displaymetrics.widthPixels;
		// The body and the title get separate sizes from OTPApp.scale, using 32 and 36 with the
		// same window width.
		float scale = OTPApp.scale(windowWidth, 32);

		licenseText = rootLayout.findViewById(R.id.licenseTxt);
		licenseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);
		
		float titleScale = OTPApp.scale(windowWidth, 36);
		titleView = rootLayout.findViewById(R.id.main_title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleScale);
		
		titleView.setText(R.string.menu_lisence_info);
		
		// Html.fromHtml turns the markup in the string resource into styled spans, including link
		// spans.
		licenseText.setText(Html.fromHtml(getString(R.string.setting_desc_license_information)));
		
		// Without LinkMovementMethod the link spans would still display but would not respond to
		// taps.
		licenseText.setMovementMethod(LinkMovementMethod.getInstance());
		

		// The whole view tree is configured before setContentView attaches it.
		setContentView(rootLayout);

	}

	@Override
	public void onResume() {
		super.onResume();
		// sendActivatedBroadcast runs on every resume, as it does in the registration and menu
		// screens.
		sendActivatedBroadcast();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean usesKillReceiver() {
		return true;
	}

}
