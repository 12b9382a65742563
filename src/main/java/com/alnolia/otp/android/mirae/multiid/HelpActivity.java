/*
 * Shows a portrait help menu with a title, four help texts and four buttons, and opens
 * DescActivity with the title and description for the topic tapped. onCreate inflates the layout,
 * hides the title bar menu button, sizes the texts from the screen width and wires all four
 * buttons to one shared listener. That listener finds which button was pressed and passes its slot
 * index to openHelpDetail, which picks the two string resources for that index and starts the
 * detail screen.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

public class HelpActivity extends BaseActivity
{
	// ===========================================================
	// Fields
	// ===========================================================

	public TextView mainTitle;
	public TextView helpText1;
	public TextView helpText2;
	public TextView helpText3;
	public TextView helpText4;
	/**
	 * Slot order matches the type numbers openHelpDetail accepts, so a button's index in this
	 * array is the help topic it opens.
	 */
	public Button[] helpButtons = new Button[4];
	public ViewGroup rootView;

	public HelpClickListener clickListener = new HelpClickListener();

	// ===========================================================
	// Override methods
	// ===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so the whole tree can be handed to setContentView at the end;
		// every findViewById below searches this tree, not the activity window.
		rootView = (ViewGroup) inflater.inflate(R.layout.new_help, null);

        
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		

		rootView.findViewById(R.id.titlebar_menuBtn).setVisibility(View.GONE);

		mainTitle = rootView.findViewById(R.id.main_title);
		
		helpText1 = rootView.findViewById(R.id.textHelp1);
		helpText2 = rootView.findViewById(R.id.textHelp2);
		helpText3 = rootView.findViewById(R.id.textHelp3);
		helpText4 = rootView.findViewById(R.id.textHelp4);

		// Sizes come from OTPApp.scale applied to the display width in pixels and are set with
		// COMPLEX_UNIT_PX, so Android applies no further density scaling; the title uses 36 and
		// each help text 32.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int boundWidth = metrics.widthPixels;
		
		mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, OTPApp.scale(boundWidth, 36));
		mainTitle.setText(R.string.help_main);
		
		helpText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, OTPApp.scale(boundWidth, 32));
		helpText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, OTPApp.scale(boundWidth, 32));
		helpText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, OTPApp.scale(boundWidth, 32));
		helpText4.setTextSize(TypedValue.COMPLEX_UNIT_PX, OTPApp.scale(boundWidth, 32));

		helpButtons[0] = rootView.findViewById(R.id.help0Btn);
		helpButtons[1] = rootView.findViewById(R.id.help1Btn);
		helpButtons[2] = rootView.findViewById(R.id.help2Btn);
		// The fourth slot holds the view whose id is help5Btn, so that view opens topic 3.
		helpButtons[3] = rootView.findViewById(R.id.help5Btn);
		
		for(int i = 0; i < helpButtons.length; i++)
		{
			// One listener instance serves all four buttons and tells them apart by comparing the
			// clicked view with this array.
			helpButtons[i].setOnClickListener(clickListener);
		}

		setContentView(rootView);
	}

	@Override
	public boolean usesKillReceiver()
	{
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Sent on every resume, including each return from DescActivity.
		sendActivatedBroadcast();
	}

	// ===========================================================
	// Inner classes
	// ===========================================================
	
	public class HelpClickListener implements OnClickListener
	{
		@SuppressWarnings("synthetic-access")
        @Override
		public void onClick(View v)
		{
			// Views are compared by reference; a view that is not in helpButtons matches no branch
			// and nothing opens.
			if (v == helpButtons[0]) {
				openHelpDetail(HelpActivity.this, 0);
			} else if (v == helpButtons[1]) {
				openHelpDetail(HelpActivity.this, 1);
			} else if (v == helpButtons[2]) {
				openHelpDetail(HelpActivity.this, 2);
			} else if (v == helpButtons[3]) {
				openHelpDetail(HelpActivity.this, 3);
			} 
		}
	}

	/**
	 * Builds an explicit intent for DescActivity with SUB_TITLE and DESC string extras resolved
	 * through the given activity. For example, type 2 sends help_subtitle3 and
	 * help_desc_pin_change; a type outside 0 to 3 matches no case, so DescActivity starts without
	 * either extra.
	 */
	public static void openHelpDetail(HelpActivity activity, int type)
	{
		Intent helpDetailIntent = new Intent(activity, DescActivity.class);

		switch (type) {
			case 0:
				helpDetailIntent.putExtra("SUB_TITLE", activity.getString(R.string.help_subtitle1));
				helpDetailIntent.putExtra("DESC", activity.getString(R.string.help_desc_service_guid));
				break;
			case 1:
				helpDetailIntent.putExtra("SUB_TITLE", activity.getString(R.string.help_subtitle2));
				helpDetailIntent.putExtra("DESC", activity.getString(R.string.help_desc_rate));
				break;
			case 2:
				helpDetailIntent.putExtra("SUB_TITLE", activity.getString(R.string.help_subtitle3));
				helpDetailIntent.putExtra("DESC", activity.getString(R.string.help_desc_pin_change));
				break;
			case 3:
				helpDetailIntent.putExtra("SUB_TITLE", activity.getString(R.string.help_subtitle4));
				helpDetailIntent.putExtra("DESC", activity.getString(R.string.help_desc_fail_count));
				break;
		}

		activity.startActivity(helpDetailIntent);
	}
}
