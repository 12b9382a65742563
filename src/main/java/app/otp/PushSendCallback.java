package app.otp;

import com.alnolia.otp.android.mirae.multiid.DisplayPushData;
import com.alnolia.otp.android.mirae.multiid.network.data.PushResponse;

/**
 * Success and failure end the same way: the progress is dismissed and the screen finishes. The
 * response body is never read.
 */
public class PushSendCallback implements api.ApiCallback<PushResponse> {
    public final DisplayPushData data;

    public PushSendCallback(DisplayPushData data) {
        this.data = data;
    }

    @Override
    public void onResponse(api.ApiCall<PushResponse> call, retrofit2.t_2<PushResponse> response) {
        data.dismissProgress();
        data.finish();
    }

    @Override
    public void onFailure(api.ApiCall<PushResponse> call, Throwable t) {
        data.dismissProgress();
        data.finish();
    }
}
