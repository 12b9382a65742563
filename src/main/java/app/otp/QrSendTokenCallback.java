/*
 * Final step of QR registration. An HTTP success with return code "0000" starts PIN registration
 * with the activity's display code and user id. Every other outcome, including network failure,
 * shows the activity's failure dialog.
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.QrCodeActivity;
import com.alnolia.otp.android.mirae.multiid.network.data.SendTokenIdResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QrSendTokenCallback implements Callback<SendTokenIdResponse> {

    private final QrCodeActivity activity;

    public QrSendTokenCallback(QrCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<SendTokenIdResponse> call, Response<SendTokenIdResponse> res) {
        if (!res.isSuccessful()) {
            QrCodeActivity.showFailureDialog(activity);
            return;
        }

        SendTokenIdResponse response = res.body();
        // The body is not null-checked, so a successful response with an empty body throws here
        // instead of showing the dialog.
        if (response.getReturnCode().equals("0000")) {
            activity.startPinRegistration(activity.displayCode, activity.userId);
        } else {
            QrCodeActivity.showFailureDialog(activity);
        }
    }

    @Override
    public void onFailure(Call<SendTokenIdResponse> call, Throwable t) {
        QrCodeActivity.showFailureDialog(activity);
    }
}
