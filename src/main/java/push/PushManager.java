package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the OTP request another app sent (its Message, whose replyTo gets the answer) and its
 * decrypted data, and answers result codes: 0001 bad request, 0002 unknown user, 0003 no user,
 * 0004 expired, 0006 no data, 0007 encryption failed, 0008 time not synced.
 */
public class PushManager {

    /** The request Message of the calling app. */
    public static class Request {
        public Message message;
    }

    public static final Request request = new Request();

    private static PushManager instance;

    public PushData pushData;

    /** Starts fresh: any earlier request is dropped. */
    public static synchronized void init() {
        instance = new PushManager();
        request.message = null;
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** Drops the answered request. */
    public static synchronized void clear() {
        getInstance().pushData = null;
        request.message = null;
    }

    /** The server time was synced today (the day recorded by the last successful sync). */
    public boolean isTimeSynced() {
        SharedPreferences pref = OTPApp.getAppContext().getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return today.equals(pref.getString("TIME_SYNC_DATE", ""));
    }

    /** Answers the request with a result code (what 1000, "retCode") and drops it. */
    public void sendResult(String code) {
        if (request.message != null && request.message.replyTo != null) {
            Message msg = Message.obtain(null, 1000);
            Bundle data = new Bundle();
            data.putString("retCode", code);
            msg.setData(data);
            try {
                request.message.replyTo.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        clear();
    }
}
