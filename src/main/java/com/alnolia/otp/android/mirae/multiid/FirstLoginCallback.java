/*
 * Runs when the user acknowledges a successful reset. It calls finishAllActivities on the reset
 * task's ClearActivity and then starts the customer-code input screen as a first login.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.Intent;

public class FirstLoginCallback implements MessageDialog.DialogCallback{
    public final ResetAppTask resetTask;

    public FirstLoginCallback(ResetAppTask resetTask){
        this.resetTask = resetTask;
    }

    @Override
    public void onConfirm() {
        ClearActivity activity = this.resetTask.activity;
        activity.finishAllActivities();

        Intent i = new Intent(activity, CustomerCodeinputActivity.class);
        // The receiving screen gets arg1 set to firstLogin, so it can tell which flow launched it.
        i.putExtra("arg1", "firstLogin");
        activity.startActivity(i);
    }
}
