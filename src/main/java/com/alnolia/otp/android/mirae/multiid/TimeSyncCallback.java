/*
 * Dialog callback that, on confirmation, shows a progress indicator and asks TimeSync to align
 * with the server time. On success it hides the progress and calls verifyOwner on the OTP screen.
 * On failure it hides the progress and shows a failure dialog, falling back to a toast if the
 * dialog can't be shown.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.widget.Toast;

import com.alnolia.otp.android.mirae.multiid.market.R;

public class TimeSyncCallback implements MessageDialog.DialogCallback {

    public final OTPGenerateActivity activity;

    public TimeSyncCallback(OTPGenerateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {

        TimeSync timeSync = new TimeSync();
        activity.showProgress();

        timeSync.syncServerTime(new TimeSync.TimeSyncCallback() {

            @Override
            public void onSuccess() {
                activity.dismissProgress();

                // verifyOwner computes a new OTP and restarts the timer
                activity.verifyOwner();
            }

            @Override
            public void onFailure() {
                activity.dismissProgress();
                String message = activity.getString(R.string.time_sync_fail);
                // Any exception from building or showing the dialog sends the same message to a
                // long toast instead.
                try {
                    MessageDialog myDialog = new MessageDialog(activity);
                    myDialog.showOkMessage(message, activity.getString(android.R.string.ok), null);
                    myDialog.show();
                } catch (Exception e) {
                    // 다이얼로그를 띄울 수 없는 경우 토스트로 표시
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
