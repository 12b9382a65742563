/*
 * Receives the push token from the background executor and saves it with AuthPrefs. It then sends
 * the token, with the activity's owner id and image name, to the push URL that PushSettingCallback
 * stored. SendTokenIdCallback reports the outcome.
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.PushSettingActivity;
import com.alnolia.otp.android.mirae.multiid.market.R;

import prefs.AuthPrefs;
import push.BackgroundExecutor;
import api.ApiClient;

public class PushTokenListener implements BackgroundExecutor.PushCallback {

    private final PushSettingActivity activity;

    public PushTokenListener(PushSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToken(String token) {
        activity.dismissProgress();

        if (token == null) {
            activity.showAlert(activity.getString(R.string.get_push_id_fail));
            return;
        }

        AuthPrefs.saveToken(activity, token);

        // Retrofit needs a base URL that ends in "/". The full pushUrl is also passed as the
        // call's own first argument.
        String baseUrl = activity.pushUrl + "/";
        ApiClient.create(baseUrl).sendTokenId(activity.pushUrl, activity.ownerId, token, "json", activity.imageName, "MSA").enqueue(new SendTokenIdCallback(activity));
    }
}
