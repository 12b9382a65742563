/*
 * One class serving two roles, picked by the constructor. Around an EntryActivity, confirming the
 * dialog finishes all activities. Around a PushCallback, task completion hands the task's string
 * result, or null, to onToken. Neither method reads kind; each casts target to the type it
 * expects, so calling the method for the other role throws ClassCastException.
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.EntryActivity;
import com.alnolia.otp.android.mirae.multiid.MessageDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class RootWarningListener implements MessageDialog.DialogCallback, OnCompleteListener<String> {
    // selects which of the wrapped callbacks this instance performs
    public final int kind;
    public final Object target;

    @Override
    public final void onConfirm() {
        EntryActivity entryActivity = (EntryActivity) target;
        entryActivity.finishAllActivities();
    }

    @Override
    public final void onComplete(Task<String> task) {
        push.BackgroundExecutor.PushCallback pushCallback = (push.BackgroundExecutor.PushCallback) target;
        String token = null;
        try {
            // The result is read only from a successful task; an Exception while reading it is
            // swallowed and the token stays null.
            if (task.isSuccessful()) {
                token = task.getResult();
            }
        } catch (Exception e) {
            // a failed task leaves the token null
        } catch (Throwable th) {
            // For a Throwable that is not an Exception, the callback still receives null before
            // the throwable is rethrown.
            pushCallback.onToken(null);
            throw th;
        }
        // Reached after success or a swallowed Exception, so onToken runs exactly once per
        // completion.
        pushCallback.onToken(token);
    }

    /**
     * Each constructor sets a distinct kind, 0 or 1, for its target type.
     */
    public RootWarningListener(EntryActivity entryActivity) {
        this.kind = 0;
        this.target = entryActivity;
    }

    public RootWarningListener(push.BackgroundExecutor.PushCallback pushCallback) {
        this.kind = 1;
        this.target = pushCallback;
    }

}
