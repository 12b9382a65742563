/*
 * Dialog callback that, on confirmation, deletes one stored user ID from the application database.
 * It then reloads the ID list from the application and posts a UI-thread redraw.
 */
package com.alnolia.otp.android.mirae.multiid;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;

public class DeleteIdCallback implements MessageDialog.DialogCallback {
    public final IdListActivity activity;
    public final String userId;
    public final String cardName;

    public DeleteIdCallback(IdListActivity activity, String userId, String cardName) {
        this.activity = activity;
        this.userId = userId;
        this.cardName = cardName;
    }

    @Override
    public void onConfirm() {
        //db에서 아이디 삭제
        OTPApp app = (OTPApp) this.activity.getApplicationContext();
        // The row must match both the ID and the card name, so the same ID under another card
        // stays; the values go in as bound parameters.
        app.getDatabase().execSQL("DELETE FROM user_id WHERE _id = ? AND c_name = ?;", new Object[] { userId, cardName });

        //리스트 초기화
        this.activity.idEntries.clear();
        // A fresh list is read after the delete, so the redraw posted next already reflects the
        // removal.
        this.activity.idEntries = app.listUsers();
        this.activity.runOnUiThread(new IdListRefreshRunnable(this.activity));
    }
}
