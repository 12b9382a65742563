/*
 * Base Dialog type that LoadingDialog extends; its constructor builds a plain Dialog from the
 * given context.
 */
package app.otp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class BaseDialog extends Dialog {
    public BaseDialog(Context context, int themeResId, Bundle state) {
        super(context);
    }
}
