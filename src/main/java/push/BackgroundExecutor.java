package push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.otp.RootWarningListener;
import async.PendingTask;

/**
 * Fetches this install's push token off the UI thread and hands it (null on failure) to a
 * {@link PushCallback} on the main thread.
 */
public final class BackgroundExecutor {

    /** Receives the push token, or null when it could not be fetched. */
    public interface PushCallback {
        void onToken(String token);
    }

    private BackgroundExecutor() {
    }

    public static void execute(final PushCallback callback) {
        final Context context = OTPApp.getAppContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        PendingTask.run(() -> FirebaseMessaging.getToken(context),
                new RootWarningListener(token -> mainHandler.post(() -> callback.onToken(token))));
    }
}
