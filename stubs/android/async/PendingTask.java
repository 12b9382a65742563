/*
 * Stand-in for the result object of Google Play services' task API (a pending asynchronous result),
 * which is not available here; written from this app's callers.
 */
package async;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class PendingTask<T> {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private T result;
    private Exception exception;

    /** Runs the work on a background thread and hands the finished task to the listener. */
    public static <T> void run(java.util.concurrent.Callable<T> work, CompletionListener listener) {
        EXECUTOR.execute(() -> {
            PendingTask<T> task = new PendingTask<>();
            try {
                task.result = work.call();
            } catch (Exception e) {
                task.exception = e;
            }
            listener.onComplete(task);
        });
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
