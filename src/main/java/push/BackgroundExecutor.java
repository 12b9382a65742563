package push;

import android.content.Context;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import app.otp.RootWarningListener;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fetches this install's push token off the UI thread and hands it (null on failure) to a
 * {@link PushCallback} on the main thread, where a Task delivers its completion.
 */
public final class BackgroundExecutor {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    /** Receives the push token, or null when it could not be fetched. */
    public interface PushCallback {
        void onToken(String token);
    }

    private BackgroundExecutor() {
    }

    public static void execute(final PushCallback callback) {
        final Context context = OTPApp.getAppContext();
        Tasks.call(EXECUTOR, () -> FirebaseMessaging.getToken(context))
                .addOnCompleteListener(new RootWarningListener(callback));
    }
}
