/*
 * QR-flow counterpart of PushTokenListener. It saves the received push token, then registers it at
 * the push URL from the launching intent's extras, using the "arg2" extra as the client id.
 * QrSendTokenCallback handles the reply.
 */
package app.otp;

import android.os.Bundle;

import com.alnolia.otp.android.mirae.multiid.QrCodeActivity;

import prefs.AuthPrefs;
import push.BackgroundExecutor;
import api.ApiClient;

public class QrTokenListener implements BackgroundExecutor.PushCallback {

    private final QrCodeActivity activity;

    public QrTokenListener(QrCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToken(String token) {
        // A missing token ends the flow with the failure dialog, and nothing is saved.
        if (token == null) {
            QrCodeActivity.showFailureDialog(activity);
            return;
        }

        AuthPrefs.saveToken(activity, token);

        // The launching intent must carry extras: without them, getString is called on null.
        Bundle extra = activity.getIntent().getExtras();
        String clientId = extra.getString("arg2");
        String pushUrl = extra.getString("PUSH_URL");
        String baseUrl = pushUrl + "/";

        ApiClient.create(baseUrl).sendTokenId(pushUrl, activity.userId, token, "json", clientId, "MSA").enqueue(new QrSendTokenCallback(activity));
    }
}
