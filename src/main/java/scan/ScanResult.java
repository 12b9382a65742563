package scan;

/**
 * A scan result read from the capture screen's answer (the SCAN_RESULT* extras IntentIntegrator reads);
 * the no-argument form is a cancelled scan with no contents.
 */
public class ScanResult {
    public final String contents;
    public final String formatName;
    public final byte[] rawBytes;
    public final Integer orientation;
    public final String errorCorrectionLevel;
    public final String imagePath;

    public ScanResult() {
        this(null, null, null, null, null, null);
    }

    public ScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
            String errorCorrectionLevel, String imagePath) {
        this.contents = contents;
        this.formatName = formatName;
        this.rawBytes = rawBytes;
        this.orientation = orientation;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.imagePath = imagePath;
    }
}
