/*
 * Receives a push token and saves it in the auth preferences. It then registers the token, the
 * typed id and the arg2 extra with the server named by the PUSH_URL extra. A null token goes
 * straight to the failure message.
 */
package app.otp;

import android.os.Bundle;

import com.alnolia.otp.android.mirae.multiid.IdinputActivity;

public class ActivationTask implements push.BackgroundExecutor.PushCallback {
    public final IdinputActivity activity;

    public ActivationTask(IdinputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onToken(String token) {
        if (token != null) {
            prefs.AuthPrefs.saveToken(activity, token);

            Bundle arguments = activity.getIntent().getExtras();
            String otp = arguments.getString("arg2");
            String customerKey = activity.idInput.getText().toString();
            String url = arguments.getString("PUSH_URL");

            // Retrofit requires a base URL ending in a slash, hence the added one;
            // SendTokenCallback decides what follows the reply.
            api.ApiClient.create(url + "/").sendTokenId(url, customerKey, token, "json", otp, "MSA").enqueue(new SendTokenCallback(activity));
        } else {
            IdinputActivity.showFcmIdFailure(activity);
        }
    }
}
