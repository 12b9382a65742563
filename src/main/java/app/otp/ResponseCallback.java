/*
 * Handles the customer-code lookup for CustomerCodeinputActivity. Return code ME0000 starts the
 * image download from BuildConfig.MGW_URL and hands the lookup on to CustomerImageCallback. Other
 * codes clear the input and show a message. An empty body, an HTTP error or a network failure each
 * shows an error message.
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.market.BuildConfig;
import okhttp3.ResponseBody;

import com.alnolia.otp.android.mirae.multiid.CustomerCodeinputActivity;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.network.data.CustomerCodeResponse;

public class ResponseCallback implements retrofit2.Callback<CustomerCodeResponse> {
    public final CustomerCodeinputActivity activity;

    public ResponseCallback(CustomerCodeinputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(retrofit2.Call<CustomerCodeResponse> call, retrofit2.Response<CustomerCodeResponse> response) {
        // Loading is hidden here and shown again for the image download, whose callback hides it
        // in turn.
        activity.dismissLoading();

        if (response.isSuccessful()) {
            CustomerCodeResponse res = response.body();
            String retCode = null;
            if (res != null) {
                retCode = res.getRetCode();
                if (retCode.equals("ME0000")) {
                    activity.showLoading();

                    retrofit2.Call<ResponseBody> call_image = api.ApiClient.create(BuildConfig.MGW_URL).downloadImage(res.getImgSrc());
                    call_image.enqueue(new CustomerImageCallback(activity, res));

                } else {
                    // Any code other than ME0000 empties the code field before the message
                    // appears.
                    activity.codeInput.setText("");

                    // ME1001, ME1002 and ME1003 are replaced by resource text; any other code,
                    // such as ME9999, is shown as raw text.
                    if ("ME1001".equals(retCode))
                        retCode = activity.getString(R.string.sever_ret_code_msg_ME1001);
                    else if ("ME1002".equals(retCode))
                        retCode = activity.getString(R.string.sever_ret_code_msg_ME1002);
                    else if ("ME1003".equals(retCode))
                        retCode = activity.getString(R.string.sever_ret_code_msg_ME1003);

                    activity.showMessage(retCode);
                }
            } else {
                // A successful status with no body gets the same ce1001 message as an HTTP error.
                activity.showMessage(activity.getString(R.string.msg_error_ce1001));
            }
        } else {
            activity.showMessage(activity.getString(R.string.msg_error_ce1001));
        }
    }

    @Override
    public void onFailure(retrofit2.Call<CustomerCodeResponse> call, Throwable t) {
        activity.dismissLoading();
        // network_error is a format string that receives the throwable's message as its argument.
        activity.showMessage(activity.getString(R.string.network_error, t.getMessage()));
    }
}
