/*
 * Handles the server's reply to the push-setting customer-code request. An HTTP error, empty body
 * or network failure shows an error alert. Return code ME0000 with push service flag "Y" stores
 * the push URL and fetches a push token on the background executor. PushTokenListener then
 * registers that token, and SendTokenIdCallback reports the result. Any other code is shown as a
 * message mapped from ME1001 to ME1003, or as the raw code.
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.PushSettingActivity;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.network.data.CustomerCodeResponse;

import retrofit2.Call;
import retrofit2.Callback;
import push.BackgroundExecutor;
import retrofit2.Response;

public class PushSettingCallback implements Callback<CustomerCodeResponse> {

    private final PushSettingActivity activity;

    public PushSettingCallback(PushSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<CustomerCodeResponse> call, Response<CustomerCodeResponse> res) {
        // Dismissing first clears progress on every branch. The token path shows it again, and
        // PushTokenListener.onToken dismisses it.
        activity.dismissProgress();

        if (!res.isSuccessful()) {
            activity.showAlert(activity.getString(R.string.msg_error_ce1001));
            return;
        }

        CustomerCodeResponse response = res.body();

        if (response == null) {
            activity.showAlert(activity.getString(R.string.msg_error_ce1001));
            return;
        }

        // The return code is dereferenced directly, so a body without one throws at the comparison
        // below.
        String resultCode = response.getRetCode();

        if (resultCode.equals("ME0000")) {
            // The flag is kept on the activity even when it is not "Y".
            activity.pushServiceYn = response.getPushserviceyn();
            if (activity.pushServiceYn != null && activity.pushServiceYn.equals("Y")) {
                activity.pushUrl = response.getPushUrl();
                activity.showProgress();
                BackgroundExecutor.execute(new PushTokenListener(activity));
            } else {
                activity.showAlert(activity.getString(R.string.push_service_no_use));
            }
        } else {
            // Codes with no mapped text are shown to the user as the raw code string.
            String message = resultCode;
            if ("ME1001".equals(resultCode)) {
                message = activity.getString(R.string.sever_ret_code_msg_ME1001);
            } else if ("ME1002".equals(resultCode)) {
                message = activity.getString(R.string.sever_ret_code_msg_ME1002);
            } else if ("ME1003".equals(resultCode)) {
                message = activity.getString(R.string.sever_ret_code_msg_ME1003);
            }
            activity.showAlert(message);
        }
    }

    @Override
    public void onFailure(Call<CustomerCodeResponse> call, Throwable t) {
        activity.dismissProgress();
        activity.showAlert(activity.getString(R.string.network_error, t.getMessage()));
    }
}
