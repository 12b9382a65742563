/*
 * Closes out a push send for DisplayPushData. Success and failure are handled alike: the progress
 * indicator is hidden and the screen finished, and the response body is never read.
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.DisplayPushData;
import com.alnolia.otp.android.mirae.multiid.network.data.PushResponse;

public class PushSendCallback implements retrofit2.Callback<PushResponse> {
    public final DisplayPushData data;

    public PushSendCallback(DisplayPushData data) {
        this.data = data;
    }

    @Override
    public void onResponse(retrofit2.Call<PushResponse> call, retrofit2.Response<PushResponse> response) {
        data.dismissProgress();
        data.finish();
    }

    @Override
    public void onFailure(retrofit2.Call<PushResponse> call, Throwable t) {
        data.dismissProgress();
        data.finish();
    }
}
