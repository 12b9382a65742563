package com.alnolia.otp.android.mirae.multiid;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;

public class ReloadIdListRunnable implements Runnable {
    public final IdListActivity.IdLoadTask owner;

    public ReloadIdListRunnable(IdListActivity.IdLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String TAG;

        TAG = owner.taskName;


        // Clears and then reloads the entries. This does not notify the adapter.
        owner.activity.idEntries.clear();
        TAG = owner.taskName;

        OTPApp app2 = (OTPApp) owner.activity.getApplicationContext();
        TAG = owner.taskName;

        owner.activity.idEntries = app2.listUsers();
        TAG = owner.taskName;
    }
}
