package migration;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

/**
 * Holds a key-migration request from another app (its Message, whose replyTo gets the answer) and
 * answers it. Answers are Message what 3000 with "return_code" (4 digits): 0000 keys sent,
 * 0003 bad request, 0004 stopped (no keys), 0006 no registered user.
 */
public class MigrationManager {

    /** The request Message of the calling app. */
    public static class Request {
        public Message message;
    }

    public static final Request request = new Request();

    private static MigrationManager instance;

    /** The verified request text ("migration"); null when no request is pending. */
    public String migrationRequest;

    /** Starts fresh: any earlier request is dropped. */
    public static synchronized void init() {
        instance = new MigrationManager();
        request.message = null;
    }

    public static synchronized MigrationManager getInstance() {
        if (instance == null) {
            instance = new MigrationManager();
        }
        return instance;
    }

    /** Drops the answered request. */
    public static synchronized void release() {
        getInstance().migrationRequest = null;
        request.message = null;
    }

    /** Answers the request with an error code and drops it. */
    public void sendResult(int code) {
        if (request.message != null && request.message.replyTo != null) {
            Message msg = Message.obtain(null, 3000);
            Bundle data = new Bundle();
            data.putString("return_code", String.format("%04d", code));
            msg.setData(data);
            try {
                request.message.replyTo.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        release();
    }
}
