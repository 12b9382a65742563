/*
 * Title-less dialog whose whole content is the inflated dialog_progress layout.
 */
package app.otp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.alnolia.otp.android.mirae.multiid.market.R;

public class LoadingDialog extends BaseDialog {
    public View progressView;

    public LoadingDialog(Context context, int theme, Bundle state) {
        super(context, theme, null);
        // The view is inflated with a null parent, so layout params declared on its root are not
        // applied.
        progressView = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_progress, null);

        // requestWindowFeature must run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(progressView);
    }

    @Override
    public void show() {
                super.show();
    }

    /**
    * Dismiss dialog
    */

    @Override
    public void dismiss() {
                super.dismiss();
    }
}
