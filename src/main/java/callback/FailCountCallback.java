package callback;

import com.alnolia.otp.android.mirae.multiid.MessageDialog;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

/**
 * Cancel of the "PIN locked" dialog: the PIN can no longer be used, so the app closes.
 */
public class FailCountCallback implements MessageDialog.DialogCallback {
    public final PinVerificationActivity activity;

    public FailCountCallback(PinVerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.finishAllActivities();
    }
}
