/*
 * Registers an OTP user from a scanned QR code. onCreate shows a random eight-digit registration
 * code, and the scan button opens a barcode scanner. onActivityResult derives an AES key and IV
 * from that code plus the QR prefix, decrypts the rest of the QR text and splits it on '#' into
 * ten fields in parsedFields. The customer code must match the 'arg2' extra, and the user id must
 * not already exist under the 'arg3' name. validateExpiration then rejects an expired payload and
 * issues a new code, runs a QrTokenListener in the background when a PUSH_URL extra was given, or
 * otherwise opens PIN registration.
 */
package com.alnolia.otp.android.mirae.multiid;

import app.otp.QrTokenListener;
import app.otp.TokenInfo;

import util.HexCodec;
import push.BackgroundExecutor;
import scan.ScanOptions;
import scan.ScanResult;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.otp.android.mirae.multiid.pin.PinVerificationActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QrCodeActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    /**
     * One weight per character of the seven-character string checked in computeCheckDigit, applied
     * position by position.
     */
    public static final int[] CHECK_WEIGHTS = {9, 7, 3, 9, 7, 3, 9};
    /**
     * Static, so every instance shares these 16-byte buffers; onActivityResult overwrites both
     * from a fresh digest before each decryption, so they hold whatever the latest scan derived.
     */
    public static byte[] AES_KEY = new byte[16];
    public static byte[] AES_IV = new byte[16];
    public TextView regCodeView = null;
    public ViewGroup rootView = null;
    public Button menuButton = null;
    public Button qrInputButton = null;
    public ScanClickListener scanClickListener = new ScanClickListener();
    /**
     * Ten slots, one per '#'-separated field of the decrypted payload: index 1 is compared with
     * the customer code, 2 is the user id, 3 to 8 build displayCode and 9 is the expiry timestamp.
     */
    public String[] parsedFields = new String[10];
    /**
     * Eight digits without the dash; the same string is shown to the user and hashed into the AES
     * key and IV, so replacing it changes the key that later scans are decrypted with.
     */
    public String regCode = "";
    public boolean finishOnFail = false;
    public String pushUrl = null;
    public String userId = null;
    /**
     * Filled in validateExpiration from fields 3 to 8 and handed on as the OTP data for PIN
     * registration.
     */
    public String displayCode = null;

    @Override
    public boolean usesKillReceiver() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated into a field first so the text views can be sized before setContentView
        // attaches the tree.
        this.rootView = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_qr_code, null);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        OTPApp app = (OTPApp) getApplicationContext();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Each size comes from OTPApp.scale with the screen width in pixels and a base of 32, 30
        // or 46, and is applied in raw pixels below.
        float KEY_SIZE = OTPApp.scale(width, 32);
        float ORG_SIZE = OTPApp.scale(width, 30);
        float QR_SIZE = OTPApp.scale(width, 46);
        TextView titlePrompt = this.rootView.findViewById(R.id.textView1);
        titlePrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, KEY_SIZE);
        TextView orgPrompt = this.rootView.findViewById(R.id.customname);
        orgPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, KEY_SIZE);
        TextView cautionPrompt = this.rootView.findViewById(R.id.regcodemsg);
        cautionPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ORG_SIZE);
        TextView regCodePrompt = this.rootView.findViewById(R.id.textView2);
        regCodePrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, QR_SIZE);
        this.regCodeView = this.rootView.findViewById(R.id.regiCode);
        this.regCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, QR_SIZE);
        Bundle extras = getIntent().getExtras();
        // Without extras pushUrl stays null, so a valid scan later goes to PIN registration rather
        // than the background listener.
        if (extras != null) {
            this.pushUrl = extras.getString("PUSH_URL");
            String currentCiName = extras.getString("arg3");
            orgPrompt.setText(OtpDataManager.selectLocalizedName(currentCiName));
        }
        // Registration code: six random digits, a fixed "1" and a check digit
        String rand = generateRandomDigits(6);
        // Example: rand "123456" is checked as "1234561", weighted sum 9+14+9+36+35+18+9 = 130,
        // check digit "0", so regCode is "12345610" and is shown as "1234-5610".
        this.regCode = rand + "1" + computeCheckDigit(rand);
        String formattedCode = this.regCode.substring(0, 4) + "-" + this.regCode.substring(4, 8);
        this.regCodeView.setText(formattedCode);
        this.qrInputButton = this.rootView.findViewById(R.id.qrInputBtn);
        this.qrInputButton.setOnClickListener(this.scanClickListener);
        this.menuButton = this.rootView.findViewById(R.id.titlebar_menuBtn);
        // The menu button is hidden as soon as at least one user is registered.
        if (app.listUsers().size() != 0) {
            this.menuButton.setVisibility(View.INVISIBLE);
        }
        setContentView(this.rootView);
        // Runtime permission is only needed from API 23; a denial is handled in
        // onRequestPermissionsResult, which finishes this screen.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 42);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Decrypts hex ciphertext with AES-CBC and PKCS5 padding and returns the plaintext as a string
     * in the platform default charset. Returns null after showing the invalid-type dialog when the
     * hex does not decode or doFinal throws, for example because of a wrong key or bad padding.
     */
    public final String decryptAes(String encBytes, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec protKey = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.DECRYPT_MODE, protKey, new IvParameterSpec(iv));
        byte[] encData = HexCodec.decode(encBytes);
        if (encData == null) {
            showErrorDialog(getString(R.string.qrcode_err_invalid_type));
            return null;
        }
        try {
            byte[] plainData = cipher.doFinal(encData);
            String plainHex;
            if (plainData == null) {
                plainHex = "";
            } else {
                // The plaintext bytes are written out as uppercase hex and then read back in pairs
                // below, so returnArray ends up holding the same bytes as plainData.
                StringBuffer hexBuffer = new StringBuffer(plainData.length * 2);
                for (int k = 0; k < plainData.length; k++) {
                    byte b = plainData[k];
                    // High nibble first, then the low one; masking with 0xf keeps negative bytes
                    // within 0 to 15.
                    hexBuffer.append("0123456789ABCDEF".charAt(b >> 4 & 0xf));
                    hexBuffer.append("0123456789ABCDEF".charAt(b & 0xf));
                }
                plainHex = hexBuffer.toString();
            }
            byte[] returnArray = new byte[plainHex.length() / 2];
            int j = 0;
            for (int i = 0; i < plainHex.length(); i += 2) {
                returnArray[j] = (byte) Integer.parseInt(plainHex.substring(i, i + 2), 16);
                j++;
            }
            return new String(returnArray);
        } catch (Exception e) {
            showErrorDialog(getString(R.string.qrcode_err_invalid_type));
            return null;
        }
    }

    // Weighted checksum over the six digits followed by "1"
    public final String computeCheckDigit(String regCode) {
        // The "1" is appended here, so the argument must be the six random digits alone; any other
        // length returns null.
        String checkedCode = regCode + 1;
        if (checkedCode.length() != 7) {
            return null;
        }
        int checkSum = 0;
        for (int i = 0; i < checkedCode.length(); i++) {
            // Every character must be a decimal digit, or parseInt throws NumberFormatException.
            int codeValue = Integer.parseInt(checkedCode.substring(i, i + 1));
            checkSum += CHECK_WEIGHTS[i] * codeValue;
        }
        return String.valueOf(checkSum % 10);
    }

    /**
     * Concatenates digitCount digits, each 0 to 9, drawn from SHA1PRNG. Returns an empty string
     * for zero, or null if that algorithm is not available.
     */
    public final String generateRandomDigits(int digitCount) {
        String rand = null;
        try {
            SecureRandom secRand = SecureRandom.getInstance("SHA1PRNG");
            int i = 0;
            rand = "";
            while (i < digitCount) {
                int value = secRand.nextInt(10);
                rand = rand + value;
                i++;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return rand;
    }

    /**
     * Shows the fcm_id_fail message. Its OK button either just finishes, when finishOnFail is set,
     * or opens MenuActivity and then finishes; either way this screen closes.
     */
    public static void showFailureDialog(final QrCodeActivity activity) {
        MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.showOkMessage(activity.getString(R.string.fcm_id_fail), activity.getString(android.R.string.ok), new MessageDialog.DialogCallback() {
            @Override
            public void onConfirm() {
                if (activity.finishOnFail) {
                    activity.finish();
                    return;
                }
                Intent intent = new Intent(activity, MenuActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        });
        messageDialog.show();
    }

    /**
     * Non-modal error with a plain OK button; callers return right after showing it, so the user
     * stays on this screen and can scan again.
     */
    public void showErrorDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setTitle(getString(R.string.alert_title_error));
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ScanResult scanResult = null;
        // Request code used when the scanner was started
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // Reads the scanner's result extras. A missing orientation arrives as
            // Integer.MIN_VALUE and is stored as null.
            if (resultCode == Activity.RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
                byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                int orientationExtra = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                Integer orientation = orientationExtra != Integer.MIN_VALUE ? Integer.valueOf(orientationExtra) : null;
                String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                String imagePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");
                scanResult = new ScanResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel, imagePath);
            } else {
                scanResult = new ScanResult();
            }
        }
        if (resultCode != Activity.RESULT_CANCELED) {
            String qrContent = scanResult.contents;
            // The first 32 characters are key material and the rest is hex ciphertext, so at least
            // two characters must follow the prefix.
            if (qrContent.length() < 34) {
                showErrorDialog(getString(R.string.qrcode_err_invalid_type));
                return;
            }
            String rawKeyStr = qrContent.substring(0, 32);
            String content = qrContent.substring(32, qrContent.length());
            // Key and IV are the two halves of SHA-256(registration code + QR prefix)
            String rawKeyIvStr = this.regCode + rawKeyStr;
            StringBuffer rawKeyHexString = new StringBuffer();
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(rawKeyIvStr.getBytes());
                byte[] keyBytes = md.digest();
                // Bytes 0 to 15 of the digest become the key.
                System.arraycopy(keyBytes, 0, AES_KEY, 0, AES_KEY.length);
                for (int i = 0; i < AES_KEY.length; i++) {
                    // (b & 255) + 256 always has three hex digits, so substring(1) keeps a
                    // zero-padded pair: byte 0x0A gives 266, "10a", "0a".
                    String tmpHex = Integer.toString((AES_KEY[i] & 255) + 256, 16);
                    rawKeyHexString.append(tmpHex.substring(1));
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            StringBuffer rawIVHexString = new StringBuffer();
            try {
                // The same input is hashed again, so this digest equals the one above, and its
                // bytes 16 to 31 become the IV.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(rawKeyIvStr.getBytes());
                byte[] ivBytes = md.digest();
                System.arraycopy(ivBytes, 16, AES_IV, 0, AES_IV.length);
                for (int i = 0; i < AES_IV.length; i++) {
                    String tmpHex = Integer.toString((AES_IV[i] & 255) + 256, 16);
                    rawIVHexString.append(tmpHex.substring(1));
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            try {
                String decryptedStr = decryptAes(content, AES_KEY, AES_IV);
                if (decryptedStr.length() > 0) {
                    boolean isValidQrCode = true;
                    if (decryptedStr != "") {
                        int separatorCount = 0;
                        // Counts '#' in every character except the last; exactly nine separators
                        // are required, giving ten fields.
                        for (int i = 0; i < decryptedStr.length() - 1; i++) {
                            if (decryptedStr.charAt(i) == '#') {
                                separatorCount++;
                            }
                        }
                        if (separatorCount != 9) {
                            isValidQrCode = false;
                        }
                    } else {
                        isValidQrCode = false;
                    }
                    if (isValidQrCode) {
                        int j = 0;
                        // Takes off the text before each '#' in turn, so "a#b#c#d#e#f#g#h#i#j"
                        // fills slots 0 to 9 with "a" to "j"; empty fields such as "##" become
                        // empty strings.
                        while (decryptedStr.indexOf("#") >= 0) {
                            this.parsedFields[j] = decryptedStr.substring(0, decryptedStr.indexOf("#"));
                            decryptedStr = decryptedStr.substring(decryptedStr.indexOf("#") + 1, decryptedStr.length());
                            j++;
                        }
                        if (decryptedStr.indexOf("#") < 0) {
                            this.parsedFields[j] = decryptedStr;
                        }
                        // Field 1 must equal the customer code this screen was opened with as
                        // arg2.
                        String inputCustomCode = getIntent().getExtras().getString("arg2");
                        if (!inputCustomCode.equals(this.parsedFields[1])) {
                            showErrorDialog(getString(R.string.qrcode_err_customcode_not_match));
                            return;
                        }
                        OTPApp app = (OTPApp) getApplicationContext();
                        String currentCiName = getIntent().getExtras().getString("arg3");
                        boolean userAlreadyRegistered = false;
                        // Field 2 is the user id; an existing entry for it under the same customer
                        // name stops registration with the duplicate-ID dialog.
                        TokenInfo user = app.findUser(this.parsedFields[2], currentCiName);
                        if (user != null) {
                            showErrorDialog(getString(R.string.dupIDAlert));
                            userAlreadyRegistered = true;
                        }
                        if (!userAlreadyRegistered) {
                            validateExpiration();
                            return;
                        }
                        return;
                    }
                    // Reached when the separator count is not nine.
                    showErrorDialog(getString(R.string.qrcode_err_invalid_type));
                }
            } catch (Exception e) {
                e.printStackTrace();
                showErrorDialog(getString(R.string.qrcode_err_invalid_type));
            }
        } else if (this.finishOnFail) {
            finish();
        }
    }

    public final void validateExpiration() {
        // Example: fields 3 to 8 holding "A" to "F" give "AB    C D E F": fields 3 and 4 joined,
        // then four spaces, then the rest separated by single spaces.
        this.displayCode = this.parsedFields[3] + this.parsedFields[4] + "    " + this.parsedFields[5] + " " + this.parsedFields[6] + " " + this.parsedFields[7] + " " + this.parsedFields[8];
        this.userId = this.parsedFields[2];
        // The current time is formatted and parsed with this same Seoul-zoned formatter, so both
        // dates are compared in one zone to the second; an expiry equal to now passes, because
        // only a negative difference fails.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        String currentDate = sdf.format(new Date());
        boolean isValid = true;
        try {
            Date expDate = sdf.parse(this.parsedFields[9]);
            Date nowDate = sdf.parse(currentDate);
            long timeDiff = expDate.getTime() - nowDate.getTime();
            if (timeDiff < 0) {
                isValid = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (!isValid) {
            showErrorDialog(getString(R.string.qrcode_err_expiration));
            // A new code also changes the key and IV derived from it, so the expired payload will
            // not be accepted on a rescan.
            String rand = generateRandomDigits(6);
            this.regCode = rand + "1" + computeCheckDigit(rand);
            String formattedCode = this.regCode.substring(0, 4) + "-" + this.regCode.substring(4, 8);
            this.regCodeView.setText(formattedCode);
        } else if (this.pushUrl != null) {
            // With a push URL, registration continues on a background thread through
            // QrTokenListener, which is given this activity.
            BackgroundExecutor.execute(new QrTokenListener(this));
        } else {
            // Otherwise registration goes straight to PIN setup.
            startPinRegistration(this.displayCode, this.userId);
        }
    }

    /**
     * Resets the PIN fail count and stores otpData in OtpDataManager, then opens
     * PinVerificationActivity with PIN_ACTION "ACTION_PIN_REG". userId, cName and imgName are only
     * added when this screen has extras.
     */
    public final void startPinRegistration(String otpData, String userId) {
        OtpDataManager.clearPinFailCount();
        OtpDataManager.otpData = otpData;
        Intent intent = new Intent(this, PinVerificationActivity.class);
        Bundle extras = getIntent().getExtras();
        intent.putExtra("PIN_ACTION", "ACTION_PIN_REG");
        if (extras != null) {
            String custName = extras.getString("arg3");
            String imgName = extras.getString("arg4");
            intent.putExtra("userId", userId);
            intent.putExtra("cName", custName);
            intent.putExtra("imgName", imgName);
        }
        startActivity(intent);
        // Closes CustomerCodeinputActivity.currentInstance as well as this activity, so back does
        // not return to either after registration starts.
        CustomerCodeinputActivity.currentInstance.finish();
        finish();
    }

    /**
     * Builds the scanner Intent by hand from ScanOptions and starts it for a result, which comes
     * back through onActivityResult. Extras are copied with a typed putExtra where the type is one
     * of those listed, and as strings otherwise.
     */
    public class ScanClickListener implements View.OnClickListener {
        private ScanClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (v == QrCodeActivity.this.qrInputButton) {
                String currentCiName = QrCodeActivity.this.getIntent().getExtras().getString("arg3");
                ScanOptions options = new ScanOptions(QrCodeActivity.this);
                // Leaves the scanner free to rotate, even though this screen is locked to
                // portrait.
                options.extras.put("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
                String localizedCiName = OtpDataManager.selectLocalizedName(currentCiName);
                // The scanner prompt shows the localized customer name only when there is one.
                if (localizedCiName != null) {
                    options.extras.put("PROMPT_MESSAGE", localizedCiName);
                }
                if (options.captureActivity == null) {
                    options.captureActivity = CaptureActivity.class;
                }
                Intent intent = new Intent(options.activity, options.captureActivity);
                intent.setAction("com.google.zxing.client.android.SCAN");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                for (Map.Entry<String, Object> entry : options.extras.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof Integer) {
                        intent.putExtra(key, (Integer) value);
                    } else if (value instanceof Long) {
                        intent.putExtra(key, (Long) value);
                    } else if (value instanceof Boolean) {
                        intent.putExtra(key, (Boolean) value);
                    } else if (value instanceof Double) {
                        intent.putExtra(key, (Double) value);
                    } else if (value instanceof Float) {
                        intent.putExtra(key, (Float) value);
                    } else if (value instanceof Bundle) {
                        intent.putExtra(key, (Bundle) value);
                    } else {
                        intent.putExtra(key, value.toString());
                    }
                }
                options.activity.startActivityForResult(intent, options.requestCode);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the same request code as the camera request in onCreate; an empty result array is
        // treated like a denial and closes the screen with RESULT_CANCELED.
        if (requestCode == 42) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }
}
