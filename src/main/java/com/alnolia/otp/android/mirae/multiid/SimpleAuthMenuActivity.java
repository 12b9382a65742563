/*
 * Settings screen that turns the two quick-auth methods, pattern and fingerprint, on and off.
 * Tapping a toggle that is on deletes the shared quick-auth secret file and clears that method's
 * preference. Tapping one that is off starts setup: pattern creation with request code 1, or
 * VerifyActivity in fingerprint setup mode with code 2 once hardware and an enrolled finger are
 * present. onActivityResult writes the secret file on a successful result, enables that method and
 * switches the other one off. setAuthItemState repaints a row after each change.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import keystore.KeyStoreCleaner;

public class SimpleAuthMenuActivity extends BaseActivity implements View.OnClickListener {

	public TextView titleView, patternLabel, fingerLabel;
	public LinearLayout patternLayout, fingerLayout;
	public ImageView patternToggle, fingerToggle;
	
	/**
	 * Request code 1 comes back from pattern creation and code 2 from fingerprint setup; any other
	 * code, or a result other than RESULT_OK, changes nothing here.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
	   // 패턴 설정(ACTION_CREATE_PATTERN) 응답
	   if (requestCode == 1) {
		   if (resultCode == Activity.RESULT_OK) {
			   // SUCCESS
			 // 전용저장소에 간편인증 파일 쓰기
				if ( OtpDataManager.writeSecretFile("ENC_PASS_SIMPLE_AUTH") ) {
					// The preference is set only after the secret file is written, so a failed
					// write leaves the pattern off and shows an error instead.
					prefs.AuthPrefs.setPatternEnabled(SimpleAuthMenuActivity.this, true);
					setAuthItemState(true, patternLabel, patternLayout, patternToggle);
					
					// 패턴 사용(pref)/파일 생성(internal file) 확인 상태
					// 지문 사용(pref)/파일 생성(internal file) 미확인 상태도 가능
					// 이 때 지문 사용을 중지;
					if ( prefs.AuthPrefs.isFingerprintEnabled(SimpleAuthMenuActivity.this) ) {
						// Both methods rely on the same secret file, so enabling the pattern turns
						// fingerprint off, leaving one method enabled.
						prefs.AuthPrefs.setFingerprintEnabled(SimpleAuthMenuActivity.this, false);
						setAuthItemState(false, fingerLabel, fingerLayout, fingerToggle);
					}
				} else {
					showErrorDialog(getString(R.string.auth_set_fail));
				}
		   }
	   }
	   if (requestCode == 2) {
		   if (resultCode == Activity.RESULT_OK) {
				if ( OtpDataManager.writeSecretFile("ENC_PASS_SIMPLE_AUTH") ) {
					prefs.AuthPrefs.setFingerprintEnabled(SimpleAuthMenuActivity.this, true);
					setAuthItemState(true, fingerLabel, fingerLayout, fingerToggle);
					
					// 지문 사용(pref)/파일 생성(internal file) 확인 상태
					// 패턴 사용(pref)/파일 생성(internal file) 미확인 상태도 가능
					// 이 때 패턴 사용을 중지;
					if ( prefs.AuthPrefs.isPatternEnabled(SimpleAuthMenuActivity.this) ) {
						// The same rule in reverse: enabling fingerprint turns the pattern off.
						prefs.AuthPrefs.setPatternEnabled(SimpleAuthMenuActivity.this, false);
						setAuthItemState(false, patternLabel, patternLayout, patternToggle);
					}
				} else {
					showErrorDialog(getString(R.string.auth_set_fail));
				}
		   }
		   
	   }
	   // The base class sees every result, whether or not it was handled above.
	   super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	@Override
	public void onClick(View v) {
		int sdkVersion = Build.VERSION.SDK_INT;

		// Stays false below API 23 or when no FingerprintManager is returned, and that sends the
		// tap to the not-supported error.
		boolean hasFingerprintHardware = false;
		

		// Both toggles share this listener, so the tapped view is identified by reference.
		if ( v==fingerToggle ) {
			if ( sdkVersion >= 23 ) {
				FingerprintManager mFingerprintManager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);
				if ( mFingerprintManager!=null ) {
					hasFingerprintHardware = mFingerprintManager.isHardwareDetected();
				}
			} 
			// 지문 사용 가능시 지문 사용/미사용 동작 수행
			if ( hasFingerprintHardware ) {
				if ( prefs.AuthPrefs.isFingerprintEnabled(SimpleAuthMenuActivity.this) ) {
					// Turning fingerprint off deletes the shared secret file first, then clears
					// the preference and repaints the row.
					OtpDataManager.deleteInternalFile("ENC_PASS_SIMPLE_AUTH");
					prefs.AuthPrefs.setFingerprintEnabled(this, false);
					setAuthItemState(false, fingerLabel, fingerLayout, fingerToggle);
				} else {
					// 지문 지원 단말이고, 지문 설정 지원 버전의 경우;
					if ( sdkVersion >= 23 ) {
						FingerprintManager fm = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
						// With hardware present but no enrolled finger, setup can't start, so the
						// user sees the no-finger message instead.
						if ( fm.hasEnrolledFingerprints() ) {
							Intent intent = new Intent(this, VerifyActivity.class);
							intent.putExtra("ACTION", "SET_FINGER");
							
							// The result returns with code 2 to onActivityResult, which writes the
							// secret file and enables fingerprint.
							startActivityForResult(intent, 2);
						} else {
							showErrorDialog(getString(R.string.no_finger));
						}
					}
				}
			} else {
				showErrorDialog(getString(R.string.not_use_fingerprint));
			}
		} else if ( v==patternToggle ) {
			if ( prefs.AuthPrefs.isPatternEnabled(SimpleAuthMenuActivity.this) ) {
				// Turning the pattern off deletes the secret file, clears the preference and calls
				// KeyStoreCleaner.clear before the row is repainted.
				OtpDataManager.deleteInternalFile("ENC_PASS_SIMPLE_AUTH");
				prefs.AuthPrefs.setPatternEnabled(this, false);
				KeyStoreCleaner.clear(this, null);
				setAuthItemState(false, patternLabel, patternLayout, patternToggle);
			} else {
				// Pattern creation returns with code 1, and the pattern is enabled only when
				// onActivityResult sees RESULT_OK.
				Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
						null, this, LockPatternActivity.class);
				startActivityForResult(intent, 1);			
			}
		}
	}

	@Override
	public boolean usesKillReceiver() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.simple_auth);
		
		// 인증관리 타이틀바
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		float txtSize = OTPApp.scale(width, 36);
		titleView = findViewById(R.id.main_title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
		titleView.setText(R.string.menu_auth);

		Button titleMenu = findViewById(R.id.titlebar_menuBtn);
		titleMenu.setVisibility(View.GONE);
		
		// 인증관리 항목 (패턴, 지문)
		patternLayout = findViewById(R.id.layout_pattern);
		fingerLayout = findViewById(R.id.layout_finger);
		
		// Both rows use the same child IDs, so each label and toggle is looked up inside its own
		// row layout.
		patternLabel = patternLayout.findViewById(R.id.txt_item);
		fingerLabel = fingerLayout.findViewById(R.id.txt_item);
		
		patternLabel.setText(R.string.auth_type_pattern);
		fingerLabel.setText(R.string.auth_type_finger);
		
		fingerToggle = fingerLayout.findViewById(R.id.img_toggle);
		patternToggle = patternLayout.findViewById(R.id.img_toggle);
		
		fingerToggle.setOnClickListener(this);
		patternToggle.setOnClickListener(this);
		
		
		// The initial row states come only from the preferences, not from whether the secret file
		// exists.
		boolean isPatternChecked = prefs.AuthPrefs.isPatternEnabled(SimpleAuthMenuActivity.this);
		boolean isFingerChecked = prefs.AuthPrefs.isFingerprintEnabled(SimpleAuthMenuActivity.this);
		
		setAuthItemState(isPatternChecked, patternLabel, patternLayout, patternToggle);
		setAuthItemState(isFingerChecked, fingerLabel, fingerLayout, fingerToggle);
	}

	/**
	 * Repaints one row. On means the default text color, the bar background and the on image; off
	 * means the off color, the transparent bar and the off image. It changes only appearance and
	 * never touches preferences.
	 */
	public final void setAuthItemState(boolean isChecked, TextView label, LinearLayout layout, ImageView toggle) {
		
		if ( isChecked ) {
			label.setTextColor(getResources().getColor(R.color.default_color));
			layout.setBackgroundResource(R.drawable.bar);
			toggle.setImageResource(R.drawable.bt_p_on);
		} else {
			label.setTextColor(getResources().getColor(R.color.off_color));
			layout.setBackgroundResource(R.drawable.bar_trans);
			toggle.setImageResource(R.drawable.bt_goff);
		}
	}

	/**
	 * Shows a one-button notice whose OK only closes it, since no callback is passed.
	 */
	public final void showErrorDialog(String message) {
		MessageDialog dialog = new MessageDialog(this);
		String okString = getString(android.R.string.ok);
		dialog.showOkMessage(message, okString, null);
		dialog.show();
	}
	
	
}
