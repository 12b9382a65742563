/*
 * Builds a dialog with no title and a transparent window from one fixed layout that holds a
 * message and OK and cancel buttons. Callers fill it with showOkMessage or showOkCancelMessage and
 * then call show(). Each button gets a listener that runs the matching DialogCallback, if any, and
 * then dismisses the dialog.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.R;

public class MessageDialog extends Dialog {
	public TextView messageView;

	public Button okButton;
	public Button cancelButton;

	public MessageDialog(Context context) {
	    super(context);
	    // The no-title feature has to be requested before setContentView, which is why it comes
	    // first.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	    setContentView(R.layout.dialog_layout);
	    messageView = findViewById(R.id.txt_dialog);
	    okButton = findViewById(R.id.btn_ok);
	    cancelButton = findViewById(R.id.btn_cancel);
	    
	}
    
    /**
     * Sets up a one-button dialog. The cancel button is set to GONE, so it takes no layout space,
     * and the dialog still needs show() before it appears.
     */
    public void showOkMessage(String msg, String okString, DialogCallback okCallback){
    	
    	messageView.setText(msg);
    	okButton.setText(okString);
    	
    	DialogOkClickListener ok_listener = new DialogOkClickListener(this, okCallback);
    	okButton.setOnClickListener(ok_listener);
    	
    	cancelButton.setVisibility(View.GONE);
    	
    }

    /*
     * Right now this only supports up to two buttons in your dialog, ok and cancel.  
     */
    public void showOkCancelMessage(String msg, String okString, String cancelString, DialogCallback okCallback, DialogCallback cancelCallback)
    {
    	// Both buttons stay visible and each gets its own listener; a null callback on either
    	// button just closes the dialog.
    	messageView.setText(msg);
    	okButton.setText(okString);
    	cancelButton.setText(cancelString);
    	
    	DialogOkClickListener ok_listener = new DialogOkClickListener(this, okCallback);
    	okButton.setOnClickListener(ok_listener);
    	
    	DialogCancelClickListener cancel_listener = new DialogCancelClickListener(this, cancelCallback);
    	cancelButton.setOnClickListener(cancel_listener);
    	
    }

    // Pure java interface that will deliver a callback to whomever is calling us.
    public interface DialogCallback{
        /**
         * This is the only hook. Both the OK and cancel listeners call onConfirm, so its meaning
         * depends on which button the callback is attached to.
         */
        public abstract void onConfirm();
    }
}
