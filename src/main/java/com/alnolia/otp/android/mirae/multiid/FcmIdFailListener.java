package com.alnolia.otp.android.mirae.multiid;

import android.content.Intent;

/**
 * OK on the dialog of a failed push-token registration (IdinputActivity.showFcmIdFailure): the
 * registration ends there, as on the QR screen's failure dialog, and the menu opens.
 */
public class FcmIdFailListener implements MessageDialog.DialogCallback {
    public final IdinputActivity activity;

    public FcmIdFailListener(IdinputActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.dismissLoading();
        activity.startActivity(new Intent(activity, MenuActivity.class));
        activity.finish();
    }
}
