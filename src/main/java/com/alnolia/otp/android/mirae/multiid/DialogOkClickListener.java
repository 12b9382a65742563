/*
 * Click listener for a MessageDialog's OK button: it runs the optional callback first and then
 * dismisses the dialog.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.view.View;

public class DialogOkClickListener implements View.OnClickListener {
    public final MessageDialog dialog;
    public final MessageDialog.DialogCallback callback;
    
    
    public DialogOkClickListener(MessageDialog dialog, MessageDialog.DialogCallback callback){
        this.dialog = dialog;
        this.callback = callback;
    }
    
    @Override
    public void onClick(View v) {
        // A null callback means this button only closes the dialog; otherwise the callback runs
        // before the dismissal.
        if(callback != null)
            callback.onConfirm();
        dialog.dismiss();
    }
}
