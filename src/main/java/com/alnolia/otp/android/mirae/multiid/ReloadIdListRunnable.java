/*
 * Runnable that empties the owning load task's ID list and replaces it with a fresh user list from
 * the application. It does not redraw the list itself.
 */
package com.alnolia.otp.android.mirae.multiid;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;

public class ReloadIdListRunnable implements Runnable {
    public final IdListActivity.IdLoadTask owner;

    public ReloadIdListRunnable(IdListActivity.IdLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.idEntries.clear();

        OTPApp app = (OTPApp) owner.activity.getApplicationContext();

        owner.activity.idEntries = app.listUsers();
    }
}
