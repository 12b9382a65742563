/*
 * Reports the result of registering the push token on the push-setting screen, always through an
 * alert. Return code "0000" shows the success text. Otherwise the failure text is filled with the
 * server's message, "Response " for an HTTP error, or the exception message for a network failure.
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.PushSettingActivity;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.network.data.SendTokenIdResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendTokenIdCallback implements Callback<SendTokenIdResponse> {

    private final PushSettingActivity activity;

    public SendTokenIdCallback(PushSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<SendTokenIdResponse> call, Response<SendTokenIdResponse> res) {
        // No progress is dismissed here, because PushTokenListener already dismissed it before
        // sending.
        if (res.isSuccessful()) {
            // The body is used without a null check, so a successful response with an empty body
            // throws on the next line.
            SendTokenIdResponse response = res.body();
            if (response.getReturnCode().equals("0000")) {
                activity.showAlert(activity.getString(R.string.noti_set_success));
            } else {
                activity.showAlert(activity.getString(R.string.noti_set_fail, response.getMsg()));
            }
        } else {
            activity.showAlert(activity.getString(R.string.noti_set_fail, "Response "));
        }
    }

    @Override
    public void onFailure(Call<SendTokenIdResponse> call, Throwable t) {
        activity.showAlert(activity.getString(R.string.noti_set_fail, t.getMessage()));
    }
}
