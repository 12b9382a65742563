/*
 * Stand-in for the completion listener of Google Play services' task API, which is not available here.
 */
package async;

public interface CompletionListener {
    void onComplete(PendingTask task);
}
