/*
 * Finishes token registration for IdinputActivity. Only a successful HTTP response with return
 * code "0000" moves on to PIN verification with the activity's otpData. Any other code, an HTTP
 * error or a network failure shows the FCM id failure.
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.IdinputActivity;
import com.alnolia.otp.android.mirae.multiid.network.data.SendTokenIdResponse;

public class SendTokenCallback implements retrofit2.Callback<SendTokenIdResponse> {
    public final IdinputActivity activity;

    public SendTokenCallback(IdinputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(retrofit2.Call<SendTokenIdResponse> call, retrofit2.Response<SendTokenIdResponse> response) {
        if (response.isSuccessful()) {
            SendTokenIdResponse res = response.body();
            if (res.getReturnCode().equals("0000"))
                IdinputActivity.goToPinVerification(activity, activity.otpData);
            else
                IdinputActivity.showFcmIdFailure(activity);
        } else
            IdinputActivity.showFcmIdFailure(activity);
    }

    @Override
    public void onFailure(retrofit2.Call<SendTokenIdResponse> call, Throwable t) {
        // Transport errors take the same failure path as a rejected code.
        IdinputActivity.showFcmIdFailure(activity);
    }
}
