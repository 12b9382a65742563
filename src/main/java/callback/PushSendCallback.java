package callback;

import com.alnolia.otp.android.mirae.multiid.MessageDialog;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.network.data.PushResponse;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;

/**
 * Answer to the OTP sent for an approved push from the PIN screen: the push flow is over and every
 * screen closes; a failed send is shown first.
 */
public class PushSendCallback implements retrofit2.Callback<PushResponse> {
    public final PinVerificationActivity activity;

    public PushSendCallback(PinVerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(retrofit2.Call<PushResponse> call, retrofit2.Response<PushResponse> response) {
        activity.dismissProgress();
        activity.finishAllActivities();
    }

    @Override
    public void onFailure(retrofit2.Call<PushResponse> call, Throwable t) {
        activity.dismissProgress();
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setCancelable(false);
        dialog.showOkMessage(activity.getString(R.string.push_fail, t.getMessage()), activity.getString(android.R.string.ok),
                new MessageDialog.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        activity.finishAllActivities();
                    }
                });
        dialog.show();
    }
}
