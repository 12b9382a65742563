/*
 * Runnable posted to the UI thread that drops the ID list's cached row views and notifies its
 * adapter, so the rows are rebuilt from the current entries.
 */
package com.alnolia.otp.android.mirae.multiid;

public class IdListRefreshRunnable implements Runnable{
    public final IdListActivity activity;

    public IdListRefreshRunnable(IdListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.viewCache.clear();
        this.activity.idAdapter.notifyDataSetChanged();
    }
}
