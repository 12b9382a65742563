/*
 * Runnable that shows an OTP on the activity's number view with a space after the third character,
 * so "123456" becomes "123 456".
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.OTPGenerateActivity;

public class OtpTextUpdater implements Runnable {

    private final OTPGenerateActivity activity;
    private final String otp;

    public OtpTextUpdater(OTPGenerateActivity activity, String otp) {
        this.activity = activity;
        this.otp = otp;
    }

    @Override
    public void run() {
        // An otp shorter than three characters makes substring throw.
        activity.otpNumView.setText(otp.substring(0, 3) + " " + otp.substring(3));
    }
}
