/*
 * Turns FingerprintManager authentication callbacks into status text on one TextView and
 * navigation on the hosting activity. listenFingerprint starts a scan with a fresh
 * CancellationSignal. stopListening cancels it and raises cancelled, so the error reported for
 * that cancellation is ignored. Each warning reverts to the hint 1600 ms later through
 * hintResetTask. Success and errors dismiss the dialog after a delay, then route to PIN
 * verification or finish the activity based on its action. The listener must be a
 * FingerprintAuthFragment whose host is a PinVerifyHostImpl.
 */
package app.fingerprint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.TextView;

import prefs.AuthPrefs;

import com.alnolia.otp.android.mirae.multiid.PinVerifyHostImpl;
import com.alnolia.otp.android.mirae.multiid.market.R;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

	public interface FingerprintListener {

	}

	/**
	 * Set true by stopListening and false by listenFingerprint. It is read only by
	 * onAuthenticationError.
	 */
	public boolean cancelled;
	public final FingerprintManager fingerprintManager;
	public final FingerprintListener listener;
	public final TextView statusView;
	/**
	 * Null while no scan runs, so a repeated stopListening call does nothing.
	 */
	public CancellationSignal cancellationSignal;

	public FingerprintHandler(FingerprintManager fingerprintManager, TextView statusView, FingerprintListener listener) {
		this.fingerprintManager = fingerprintManager;
		this.statusView = statusView;
		this.listener = listener;
	}

	/**
	 * Kept as one shared instance so removeCallbacks can find and drop a pending reset.
	 */
	public Runnable hintResetTask = new Runnable() {
		@Override
		public void run() {
			statusView.setTextColor(statusView.getResources()
					.getColor(R.color.hint_color, null));
			statusView.setText(statusView.getResources()
					.getString(R.string.fingerprint_hint));
		}
	};

	public final void showStatus(CharSequence text) {
		statusView.setText(text);
		statusView.setTextColor(statusView.getResources()
				.getColor(R.color.warning_color, null));
		// Dropping the earlier reset gives each new message a full 1600 ms. For example, messages
		// at 0 ms and 1000 ms bring the hint back at 2600 ms, not at 1600 ms.
		statusView.removeCallbacks(hintResetTask);
		statusView.postDelayed(hintResetTask, 1600);
	}

	@Override
	public void onAuthenticationError(int errorCode, final CharSequence errString) {
		// Skips the error that our own cancellation produces.
		if (cancelled) return;
		showStatus(errString);
		statusView.postDelayed(new Runnable() {
			@Override
			public void run() {
				FingerprintAuthFragment target = (FingerprintAuthFragment)listener;
				target.dismiss();
				PinVerifyHostImpl targetHost = (PinVerifyHostImpl)target.host;
				// A null action means plain sign-in, which falls back to PIN entry. Any set action
				// instead finishes the activity.
				if(targetHost.outer.activity.action == null){
					targetHost.outer.activity.startPinVerification("ACTION_PIN_REQUIRE");
				}
				else{
					targetHost.outer.activity.finish();
				}
			}
		}, 1600);
	}

	@Override
	public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
		showStatus(helpString);
	}

	@Override
	public void onAuthenticationFailed() {
		showStatus(statusView.getResources().getString(R.string.fingerprint_not_recognized));
		PinVerifyHostImpl target = (PinVerifyHostImpl)((FingerprintAuthFragment)listener).host;
		// Failures are counted only during sign-in. A stored 2 becomes 3, and a missing key
		// becomes 1. commit writes synchronously.
		if(target.outer.activity.action == null){
			int cnt = target.outer.activity.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).getInt("SIMPLE_VERIFY_FAIL_CNT", 0);
			SharedPreferences.Editor edit = target.outer.activity.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE).edit();
			edit.putInt("SIMPLE_VERIFY_FAIL_CNT", ++cnt);
			edit.commit();
		}
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		// Stops a pending hint reset from overwriting the success text during the 1300 ms wait.
		statusView.removeCallbacks(hintResetTask);
		statusView.setTextColor(statusView.getResources()
				.getColor(R.color.success_color, null));
		statusView.setText(statusView.getResources()
				.getString(R.string.fingerprint_success));

		statusView.postDelayed(new Runnable() {
			@Override
			public void run() {
				FingerprintAuthFragment target = (FingerprintAuthFragment)listener;
				target.dismiss();
				PinVerifyHostImpl targetHost = (PinVerifyHostImpl)target.host;

				String action = targetHost.outer.activity.action;
				// Any action other than "SET_FINGER", including null, counts as sign-in: it clears
				// the fail count and continues with "ACTION_PIN_VERIFY". Enrolment instead returns
				// RESULT_OK.
				if(action == null || !action.equals("SET_FINGER")) {

					AuthPrefs.clearFailCount(targetHost.outer.activity);
					targetHost.outer.activity.startPinVerification("ACTION_PIN_VERIFY");

				}
				else{
					targetHost.outer.activity.setResult(Activity.RESULT_OK);
					targetHost.outer.activity.finish();
				}

			}
		}, 1300);
	}

	public void listenFingerprint(FingerprintManager.CryptoObject cryptoObject) {
		// Without hardware or enrolled fingerprints no scan starts and no callback follows.
		if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
			cancellationSignal = new CancellationSignal();
			cancelled = false;
			// A null handler delivers callbacks on the main thread, where the status view may be
			// touched.
			fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
		}
	}

	public void stopListening() {
		if (cancellationSignal != null) {
			// The flag is raised before cancel so the resulting error callback is already ignored.
			cancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}
}
