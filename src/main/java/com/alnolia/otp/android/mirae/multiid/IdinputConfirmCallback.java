/*
 * Dialog callback that, on confirmation, sends the ID-input activity on to PIN verification,
 * passing the OTP data that activity holds.
 */
package com.alnolia.otp.android.mirae.multiid;

public class IdinputConfirmCallback implements MessageDialog.DialogCallback {
    public final IdinputActivity activity;

    public IdinputConfirmCallback(IdinputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        IdinputActivity.goToPinVerification(this.activity, this.activity.otpData);
    }
}
