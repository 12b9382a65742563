/*
 * A settings menu whose eight buttons share one click listener, which dispatches by comparing the
 * clicked view with the stored buttons. One button toggles a saved-password setting that exists
 * only as the presence of the "ENC_PASS" internal file. While that file exists, the PIN-change
 * button is disabled and its text and icons are greyed. onResume re-derives this state from the
 * file each time. PIN change is started for a result, and a child result of 201 is passed up as
 * this activity's own result before it closes.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.otp.LoadingDialog;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

public class MenuActivity extends BaseActivity implements DialogInterface.OnDismissListener {

	public ViewGroup rootLayout;
	/**
	 * The listener depends on this order. Index 0 is PIN change, 1 is PIN verification, 2 is the
	 * save-password toggle (menu00Btn), and 3 to 7 open the push, version, license, clear and
	 * background screens.
	 */
	public Button[] menuButtons = new Button[8];

	public Button backButton;
	public ImageView savePasswordCheck;
	public ImageView changePasswordEnter;
	public TextView titleText, menuText0, menuText1, menuText2, menuText3, menuText4, menuText5, menuText6, menuText7;
	public LoadingDialog loadingDialog;
	public MenuClickListener clickListener = new MenuClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (ViewGroup) inflater.inflate(R.layout.new_menu, null);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Button menuButton = rootLayout.findViewById(R.id.titlebar_menuBtn); 
		menuButton .setVisibility(View.GONE);

		titleText = rootLayout.findViewById(R.id.main_title);	
		menuText0 = rootLayout.findViewById(R.id.textMenu01);
		menuText1 = rootLayout.findViewById(R.id.textMenu1);
		menuText2 = rootLayout.findViewById(R.id.textMenu2);
		menuText3 = rootLayout.findViewById(R.id.textMenu3);
		menuText4 = rootLayout.findViewById(R.id.textMenu4);
		menuText5 = rootLayout.findViewById(R.id.textMenu5);
		menuText6 = rootLayout.findViewById(R.id.textMenu6);
		menuText7 = rootLayout.findViewById(R.id.textMenu7);

		//텍스트 사이즈 조절
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int windowWidth = displaymetrics.widthPixels;
		// The title is sized with 36 and the menu items with 32, both from the same window width.
		float titleScale = OTPApp.scale(windowWidth, 36);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleScale);
		float menuScale = OTPApp.scale(windowWidth, 32);
		menuText0.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuScale);
		menuText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuScale);
		menuText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuScale);
		menuText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuScale);
		menuText4.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuScale);
		menuText5.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuScale);
		menuText6.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuScale);
		menuText7.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuScale);

		savePasswordCheck = rootLayout.findViewById(R.id.menu_save_password_btn_checkbox);
		changePasswordEnter = rootLayout.findViewById(R.id.menu_change_password_btn_enter);
		
		// Only the title and the second item get their text here; the others keep the text from
		// the layout.
		titleText.setText(getString(R.string.setting_main));
		menuText1.setText(getString(R.string.setting_subtitle1));

		backButton = rootLayout.findViewById(R.id.prevBtn); 
		backButton.setOnClickListener(clickListener);
		menuButtons[0] = rootLayout.findViewById(R.id.menu0Btn);
		menuButtons[1] = rootLayout.findViewById(R.id.menu1Btn);
		menuButtons[2] = rootLayout.findViewById(R.id.menu00Btn);	
		menuButtons[3] = rootLayout.findViewById(R.id.menu2Btn);
		menuButtons[4] = rootLayout.findViewById(R.id.menu3Btn);
		menuButtons[5] = rootLayout.findViewById(R.id.menu4Btn);
		menuButtons[6] = rootLayout.findViewById(R.id.menu5Btn);
		menuButtons[7] = rootLayout.findViewById(R.id.menu6Btn);

		for ( int i = 0; i < menuButtons.length; i++ ) {
			menuButtons[i].setOnClickListener(clickListener);
		}

		setContentView(rootLayout);


	}

	@Override
	public void onResume() {
		super.onResume();
		sendActivatedBroadcast();
		
		// The file's presence is the only record of the setting. Rechecking it on every resume
		// keeps the text colour, both icons and the PIN-change button in step with it.
		if(OtpDataManager.fileExists("ENC_PASS")){
			menuText1.setTextColor(Color.parseColor("#999999"));
			savePasswordCheck.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_on));
			changePasswordEnter.setImageDrawable(getResources().getDrawable(R.drawable.btn_enter_no));
			menuButtons[0].setEnabled(false);

		}else{
			menuText1.setTextColor(Color.parseColor("#000000"));
			savePasswordCheck.setImageDrawable(getResources().getDrawable(R.drawable.btn_check));
			changePasswordEnter.setImageDrawable(getResources().getDrawable(R.drawable.btn_enter));
			menuButtons[0].setEnabled(true);
		}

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
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child that finishes with 201 closes this menu and forwards 201, whatever the request
		// code. Other results leave the menu open.
		if(resultCode==201){

			setResult(201);
			finish();
		}

	}

	public class MenuClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {

			// Dispatch is by view identity, so a click from any view not stored here does nothing.
			if ( view == backButton ) {
				finish();
			} else if ( view == menuButtons[0]) {
				Intent intent = new Intent(MenuActivity.this, PinVerificationActivity.class);
				intent.putExtra("PIN_ACTION", "ACTION_PIN_CHANGE");

				// Started for a result with request code 100, so onActivityResult can see a 201
				// from it.
				startActivityForResult(intent,100);

			} else if ( view == menuButtons[1]) {
				Intent intent2 = new Intent(MenuActivity.this, PinVerificationActivity.class);
				intent2.putExtra("PIN_ACTION", "ACTION_PIN_VERIFY_AUTH");
				startActivity(intent2);
			} else if ( view == menuButtons[2]) {

				// The dialog is created only when none is showing. It is dismissed at the end of
				// this branch whichever way the toggle goes.
				if ( loadingDialog == null || loadingDialog.isShowing() == false ) {
					loadingDialog = new LoadingDialog(MenuActivity.this, 0, null);
					loadingDialog.setCancelable(false);		// 사용자에게 취소기능을 쓰지 않게
					loadingDialog.setOnDismissListener(MenuActivity.this);
					loadingDialog.show();
				}
				// Turning the setting off deletes the file, restores the normal look, re-enables
				// PIN change and opens it straight away.
				if(OtpDataManager.fileExists("ENC_PASS")){
					OtpDataManager.deleteInternalFile("ENC_PASS");			
					menuText1.setTextColor(Color.parseColor("#000000"));
					savePasswordCheck.setImageDrawable(getResources().getDrawable(R.drawable.btn_check));
					changePasswordEnter.setImageDrawable(getResources().getDrawable(R.drawable.btn_enter));
					menuButtons[0].setEnabled(true);

					Intent intent1 = new Intent(MenuActivity.this, PinVerificationActivity.class);
					intent1.putExtra("PIN_ACTION", "ACTION_PIN_CHANGE");

					startActivityForResult(intent1,100);

				}else{
					// Turning the setting on updates the screen only if writeSecretFile returns
					// true. On false the screen stays as it was.
					if(OtpDataManager.writeSecretFile("ENC_PASS")){

						menuText1.setTextColor(Color.parseColor("#999999"));
						savePasswordCheck.setImageDrawable(getResources().getDrawable(R.drawable.btn_check_on));
						changePasswordEnter.setImageDrawable(getResources().getDrawable(R.drawable.btn_enter_no));
						menuButtons[0].setEnabled(false);
					}
				}

				if (loadingDialog != null)
					loadingDialog.dismiss();

			} else if ( view == menuButtons[3]) {

				startActivity(new Intent(MenuActivity.this, PushSettingActivity.class));
			} else if ( view == menuButtons[4]) {

				startActivity(new Intent(MenuActivity.this, SWVersionActivity.class));
			} else if ( view == menuButtons[5]) {

				startActivity(new Intent(MenuActivity.this, LicenseInformationActivity.class));
			} else if ( view == menuButtons[6]) {

				startActivity(new Intent(MenuActivity.this, ClearActivity.class));	
			} else if ( view == menuButtons[7]) {

				startActivity(new Intent(MenuActivity.this, BackgroundSettingActivity.class));
			}
		}
	}

	@Override
	public boolean usesKillReceiver() {
		return true;
	}
}
