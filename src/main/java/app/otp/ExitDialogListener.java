/*
 * Dialog button listener. When built with finishApp set, a click calls finishAffinity, which ends
 * the select-type activity and the activities below it in the same task affinity. Otherwise the
 * click does nothing.
 */
package app.otp;

import android.content.DialogInterface;

import com.alnolia.otp.android.mirae.multiid.SelectTypeActivity;

public class ExitDialogListener implements DialogInterface.OnClickListener {

    private final SelectTypeActivity activity;
    private final boolean finishApp;

    public ExitDialogListener(SelectTypeActivity activity, boolean finishApp) {
        this.activity = activity;
        this.finishApp = finishApp;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (finishApp) {
            activity.finishAffinity();
        }
    }
}
