package scan;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for one scan started through the zxing-android-embedded capture screen: the activity that
 * waits for the result, extras for the capture intent, and IntentIntegrator's request code.
 */
public class ScanOptions {
    public final Activity activity;
    public final Map<String, Object> extras = new HashMap<>();
    public Class<?> captureActivity;
    public int requestCode = IntentIntegrator.REQUEST_CODE;

    public ScanOptions(Activity activity) {
        this.activity = activity;
    }
}
