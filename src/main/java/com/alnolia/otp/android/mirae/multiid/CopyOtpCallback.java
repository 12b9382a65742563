/*
 * Dialog callback that, when the user confirms, puts the host activity's current OTP value on the
 * system clipboard as a plain-text clip, replacing any clip already there.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class CopyOtpCallback implements MessageDialog.DialogCallback {
    public final OTPGenerateActivity activity;

    public CopyOtpCallback(OTPGenerateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        // The clipboard service is looked up through the activity on each confirmation, so the
        // callback keeps no clipboard reference of its own.
        ClipboardManager cbManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies otpNum as it is when confirmed, under the label "otp".
        ClipData cData = ClipData.newPlainText("otp", this.activity.otpNum);
        cbManager.setPrimaryClip(cData);
    }
}
