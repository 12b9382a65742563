/*
 * Dialog callback for QrCodeActivity; confirming starts PIN registration using the activity's
 * current displayCode and userId.
 */
package com.alnolia.otp.android.mirae.multiid;

public class QrCodeActivityListener implements MessageDialog.DialogCallback {

    public final QrCodeActivity activity;

    public QrCodeActivityListener(QrCodeActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onConfirm() {
        activity.startPinRegistration(activity.displayCode, activity.userId);
    }
}
