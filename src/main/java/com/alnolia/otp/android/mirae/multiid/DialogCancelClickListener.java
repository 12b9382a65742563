/*
 * Click listener for a MessageDialog's cancel button: it runs the supplied callback's onConfirm,
 * if there is one, and then dismisses the dialog.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.view.View;

public class DialogCancelClickListener implements View.OnClickListener {
    public final MessageDialog dialog;
    public final MessageDialog.DialogCallback callback;
    
    
    public DialogCancelClickListener(MessageDialog dialog, MessageDialog.DialogCallback callback){
        this.dialog = dialog;
        this.callback = callback;
    }
    
    @Override
    public void onClick(View v) {
        // A null callback means this button only closes the dialog.
        if(callback != null)
            callback.onConfirm();
        dialog.dismiss();
    }
}
