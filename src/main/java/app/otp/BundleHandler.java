/*
 * Contract for code that takes an Android Bundle and processes it.
 */
package app.otp;

import android.os.Bundle;

public interface BundleHandler {
    void handleBundle(Bundle bundle);
}
