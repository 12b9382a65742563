/*
 * Background task that wipes local app state. It deletes every stored user ID, clears the default
 * user, drops the in-memory PIN, deletes the PIN and quick-auth files, and empties one preference
 * file. It reports success only if the user list then reads back empty. On the main thread it
 * shows either a non-cancelable success dialog that leads to first login or a failure notice.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.otp.LabelPair;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

import java.util.List;

public class ResetAppTask extends AsyncTask<Void, Void, Boolean> {

    public final ClearActivity activity;

    public ResetAppTask(ClearActivity activity) {
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(Void... v) {

        OTPApp app = (OTPApp) OTPApp.getAppContext();

        /* user id 초기화 */
        app.getDatabase().execSQL( "DELETE FROM user_id ;" );
        app.setDefaultUser(null, null);

        /* 비밀번호 초기화 */
        OtpDataManager.pinCode = null;
        OtpDataManager.deleteInternalFile("ENC_PASS");
        // 간편 인증 파일도 제거 함;
        OtpDataManager.deleteInternalFile("ENC_PASS_SIMPLE_AUTH");

        /* sharedpref 초기화 */
        SharedPreferences sharePref = activity.getSharedPreferences("mirae_fido_otp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.clear();
        // commit writes synchronously, which suits this background thread, and it finishes before
        // the user list is checked.
        editor.commit();

        List<LabelPair> userList = app.listUsers();
        // Success is re-checked from storage rather than assumed, so a delete that left rows
        // behind reports failure.
        if (userList.size() == 0 )
            return true;
        else
            return false;
    }

    @Override
    public void onPostExecute(Boolean isClear){
        super.onPostExecute(isClear);
        if (isClear){
            MessageDialog myDialog = new MessageDialog(this.activity);
            // The dialog can't be cancelled, so OK, which runs FirstLoginCallback, is the only way
            // out.
            myDialog.setCancelable(false);
            myDialog.showOkMessage(activity.getString(R.string.reset_success),
                    activity.getString(android.R.string.ok), new FirstLoginCallback(ResetAppTask.this));
            myDialog.show();
        }else {
            MessageDialog myDialog = new MessageDialog(this.activity);
            myDialog.showOkMessage(activity.getString(R.string.reset_fail),
                    activity.getString(android.R.string.ok), null);
            myDialog.show();
        }
    }
}
