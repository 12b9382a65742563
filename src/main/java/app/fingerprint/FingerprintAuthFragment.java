/*
 * Shows a full-screen, non-cancellable dialog that runs fingerprint sign-in through a
 * FingerprintHandler and offers a PIN fallback or an exit. onCreateView builds the views and the
 * handler, and shows or hides the PIN area from the stored mode. onResume starts scanning and
 * onPause stops it, so the sensor is used only while the dialog is in the foreground. Both buttons
 * cast host to PinVerifyHostImpl to reach the hosting activity, so host must hold such an object
 * before they are used.
 */
package app.fingerprint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.prefs.PrefsHelper;

import com.alnolia.otp.android.mirae.multiid.PinVerifyHostImpl;
import com.alnolia.otp.android.mirae.multiid.market.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthFragment extends DialogFragment implements TextView.OnEditorActionListener, FingerprintHandler.FingerprintListener {

	public Activity activity;
	public LinearLayout pinLayout;
	public FingerprintAuthCallback host;
	public int authType = 1;
	public int pinType = 2;
	public int setupMode = 0; // 0: sign-in, 1: fingerprint enrolment (SET_FINGER)
	public FingerprintManager.CryptoObject cryptoObject;
	public FingerprintHandler handler;

	public interface FingerprintAuthCallback {

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Cached here because onCreateView needs it to fetch the FingerprintManager, and onAttach
		// runs before onCreateView.
		activity = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so public fields set by the caller,
		// such as host and cryptoObject, survive a rotation.
		setRetainInstance(true);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_NoActionBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);

		pinLayout = v.findViewById(R.id.layout_pin);
		Button unlockPasswordButton = v.findViewById(R.id.prevBtn);
		Button titleNextBtn = v.findViewById(R.id.titlebar_menuBtn);
		titleNextBtn.setVisibility(View.GONE);
		TextView txtGoPin = v.findViewById(R.id.txtGoPin);
		// OR-ing in the underline flag keeps the flags the text already has.
		txtGoPin.setPaintFlags(txtGoPin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		txtGoPin.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Closes the dialog first, then hands control to the activity's PIN verification
				// with "ACTION_PIN_REQUIRE".
				FingerprintAuthFragment.this.dismiss();
				PinVerifyHostImpl target = (PinVerifyHostImpl)FingerprintAuthFragment.this.host;
				target.outer.activity.startPinVerification("ACTION_PIN_REQUIRE");
			}
		});
		unlockPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button ends the whole flow by closing the dialog and finishing the host
				// activity.
				FingerprintAuthFragment.this.dismiss();
				PinVerifyHostImpl target = (PinVerifyHostImpl)FingerprintAuthFragment.this.host;
				target.outer.activity.finish();
			}
		});

		// Get the system fingerprint manager.
		FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);

		// Initialize the views that will contain feedback for the user.
		TextView fingerprintStatus = v.findViewById(R.id.fingerprint_status);

		// Initialize the class that interfaces with the fingerprint APIs.
		handler = new FingerprintHandler(fingerprintManager, fingerprintStatus, this);

		// The mode is looked up with pinType 2. Mode 0 hides the PIN area but keeps its space,
		// mode 1 shows it, and any other value leaves the inflated visibility.
		int loginTypeBkMode = PrefsHelper.getMode(pinType);
		switch(loginTypeBkMode){
			case 0:
				pinLayout.setVisibility(View.INVISIBLE);
				break;
			case 1:
				pinLayout.setVisibility(View.VISIBLE);
				break;
		}
		// enrolment has no PIN fallback: its result goes back to the settings screen
		if (setupMode == 1) {
			pinLayout.setVisibility(View.INVISIBLE);
		}

		// 다이얼로그 외부 터치 방지
		setCancelable(false);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling on pause frees the sensor. The handler's cancelled flag keeps the error that
		// cancellation reports from navigating away.
		handler.stopListening();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Consumes only the GO action. Every other action returns false, so it falls through to
		// default handling.
		return actionId == EditorInfo.IME_ACTION_GO;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Start listening for authentication events.
		if(authType == 1){
			// Only authType 1 starts a scan. With any other value no fingerprint result ever
			// arrives.
			handler.listenFingerprint(cryptoObject);
		}
	}
}
