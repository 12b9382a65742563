package callback;

import com.alnolia.otp.android.mirae.multiid.MessageDialog;
import com.alnolia.otp.android.mirae.multiid.OtpDataManager;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

/**
 * OK of the "PIN changed" dialog: the new PIN becomes the session PIN and the PIN screen closes.
 */
public class PinChangeCallback implements MessageDialog.DialogCallback {
    public final PinVerificationActivity activity;
    public final String newPin;

    public PinChangeCallback(PinVerificationActivity activity, String newPin) {
        this.activity = activity;
        this.newPin = newPin;
    }

    @Override
    public void onConfirm() {
        OtpDataManager.pinCode = newPin;
        activity.finish();
    }
}
