/*
 * Runs a six-digit PIN screen that either verifies the PIN for the target token owner or, for
 * registration and change, asks for it twice and compares the entries; the PIN_ACTION extra
 * chooses the flow. handleIntentAction reads the extras first and may skip the keypad by checking
 * a PIN saved in an internal file, in which case onCreate hides the PIN layout. Digits fill six
 * fields whose watchers advance focus and pinStep, and filling the sixth clicks the confirm
 * button, which assembles the bytes with collectPinBytes and routes them to verification,
 * registration or re-encryption of every stored key. Accepted PINs from registration, stored-file
 * checks and most verifications end in completePinEntry, which clears the failure count and either
 * answers a push request, answers a pending migration request or opens the OTP screen. Results are
 * handed on through static fields of OtpDataManager.
 */
package com.alnolia.otp.android.mirae.multiid.pin;

import util.HexCodec;

import app.otp.BundleHandler;
import app.otp.LoadingDialog;
import app.otp.TokenInfo;

import prefs.AuthPrefs;

import api.ApiClient;

import callback.FailCountCallback;
import callback.PinChangeCallback;
import callback.PushSendCallback;

import push.PushData;
import push.PushManager;

import migration.MigrationKeyStore;
import migration.MigrationManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.BaseActivity;
import com.alnolia.otp.android.mirae.multiid.ClearActivity;
import com.alnolia.otp.android.mirae.multiid.CustomerCodeinputActivity;
import com.alnolia.otp.android.mirae.multiid.EntryActivity;
import com.alnolia.otp.android.mirae.multiid.MessageDialog;
import com.alnolia.otp.android.mirae.multiid.OTPGenerateActivity;
import com.alnolia.otp.android.mirae.multiid.OtpDataManager;
import com.alnolia.otp.android.mirae.multiid.SimpleAuthMenuActivity;
import com.alnolia.otp.android.mirae.multiid.fcm.data.FCMData;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;
import com.alnolia.remote.migration.MigrationCipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PinVerificationActivity extends BaseActivity {
    /**
     * The six digit fields are static so the static focusPinInput can reach them, and each
     * onCreate replaces them; collectPinBytes reads each field at its own offset, so each is
     * expected to hold one character.
     */
    public static EditText pinInput1;
    public static EditText pinInput2;
    public static EditText pinInput3;
    public static EditText pinInput4;
    public static EditText pinInput5;
    public static EditText pinInput6;
    /**
     * Position of the next digit: 1 to 6 while typing, 7 once the sixth field is filled; onCreate
     * and resetPinInputs set it back to 1.
     */
    public static int pinStep = 1;
    /**
     * Value of the PIN_ACTION extra, reread by handleIntentAction. ACTION_PIN_VERIFY,
     * ACTION_PIN_REQUIRE and ACTION_PIN_VERIFY_AUTH verify the PIN; any other value, including
     * ACTION_PIN_REG, ACTION_PIN_CHANGE and null, uses the two-entry flow.
     */
    public String pinAction = null;
    public CustomNumpadView numpadView = null;
    /**
     * Value of the ACTION extra; "PUSH" makes completePinEntry answer a push request instead of
     * opening the OTP screen.
     */
    public String action = null;
    public TextView clearLink;
    public TextView pinText;
    public Button confirmButton;
    public Button menuButton;
    public Button prevButton;
    public LoadingDialog progressDialog;
    /**
     * Push request from the PUSH_DATA extra; OtpSendCallback needs it to post the OTP back and
     * shows a failure dialog when it is null.
     */
    public FCMData pushData = null;
    /**
     * Last handler made by focusInputDelayed, kept so its pending focus message can be dropped
     * when the next digit arrives.
     */
    public Handler handler = null;
    /**
     * First entry of the two-entry flow; null means the next full entry is the first one, and
     * every outcome of the second entry sets it back to null.
     */
    public byte[] firstPin = null;
    public LinearLayout pinLayout;

    /**
     * Confirm action of the lock and internal-data dialogs: it closes activities through
     * finishAllActivities and starts over at customer code input with arg1 set to firstLogin.
     */
    public MessageDialog.DialogCallback dialogListener = new MessageDialog.DialogCallback() {
        @Override
        public void onConfirm() {
            finishAllActivities();
            Intent i = new Intent(PinVerificationActivity.this, CustomerCodeinputActivity.class);
            i.putExtra("arg1", "firstLogin");
            startActivity(i);
        }
    };

    @Override
    public boolean usesKillReceiver() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_verification);

        pinLayout = findViewById(R.id.pinLayout);

        // handleIntentAction returns false only when it has passed control to checkStoredPin, so
        // the keypad stays hidden while that check completes.
        if (!handleIntentAction()) {
            pinLayout.setVisibility(View.INVISIBLE);
        }
        prevButton = findViewById(R.id.prevBtn);
        menuButton = findViewById(R.id.titlebar_menuBtn);
        confirmButton = findViewById(R.id.pinbtn);
        pinInput1 = findViewById(R.id.pininput1);
        pinInput2 = findViewById(R.id.pininput2);
        pinInput3 = findViewById(R.id.pininput3);
        pinInput4 = findViewById(R.id.pininput4);
        pinInput5 = findViewById(R.id.pininput5);
        pinInput6 = findViewById(R.id.pininput6);
        pinText = findViewById(R.id.pintext);

        clearLink = findViewById(R.id.txtGoClear);

        // The clear link is drawn underlined and opens ClearActivity; onVerifyPinNumber makes it
        // visible from the second failed verification.
        clearLink.setPaintFlags(clearLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        clearLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PinVerificationActivity.this, ClearActivity.class);
                startActivity(i);
            }
        });

        // Password input type plus the password transformation shows each digit masked.
        pinInput1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput1.setTransformationMethod(PasswordTransformationMethod.getInstance());

        pinInput2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput2.setTransformationMethod(PasswordTransformationMethod.getInstance());

        pinInput3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput3.setTransformationMethod(PasswordTransformationMethod.getInstance());

        pinInput4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput4.setTransformationMethod(PasswordTransformationMethod.getInstance());

        pinInput5.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput5.setTransformationMethod(PasswordTransformationMethod.getInstance());

        pinInput6.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput6.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // build custom keyboard
        numpadView = findViewById(R.id.numpadView);
        // The numpad is given this activity as its action target; resetPinInputs sets it again
        // after shuffling the key labels.
        numpadView.setActionListenerActivity(this);
        numpadView.setPreviewEnabled(false);
        // pinStep is static and outlives an activity instance, so it is reset for the new screen.
        pinStep = 1;

        // Only the change flow shows the previous button; this runs after handleIntentAction, so
        // pinAction already holds the extra.
        if (pinAction != null && pinAction.equals("ACTION_PIN_CHANGE")) {
            prevButton.setVisibility(View.VISIBLE);
        } else {
            prevButton.setVisibility(View.GONE);
        }

        if ("ACTION_PIN_REG".equals(pinAction) || "ACTION_PIN_CHANGE".equals(pinAction)) {
            pinText.setText(R.string.input_otp_pin_setting);
        }

        // menu update
        menuButton.setVisibility(View.GONE);

        // Each field consumes every touch by returning true, so tapping a field does not move
        // focus or open the system keyboard; focus is moved in code only.
        pinInput1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        pinInput2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        pinInput3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        pinInput4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        pinInput5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        pinInput6.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Watchers for fields 1 to 5 act only when their field becomes non-empty: they queue focus
        // on the next field, set pinStep to the next position and show the filled dot. Clearing
        // with setText("") leaves length 0, so resetPinInputs does not advance focus.
        pinInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinInput1.length() != 0) {
                    focusInputDelayed(pinInput2);
                    pinStep = 2;
                    pinInput1.setBackgroundResource(R.drawable.keyboard_dot);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        pinInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinInput2.length() != 0) {
                    focusInputDelayed(pinInput3);
                    pinStep = 3;
                    pinInput2.setBackgroundResource(R.drawable.keyboard_dot);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pinInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinInput3.length() != 0) {
                    focusInputDelayed(pinInput4);
                    pinStep = 4;
                    pinInput3.setBackgroundResource(R.drawable.keyboard_dot);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pinInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinInput4.length() != 0) {
                    focusInputDelayed(pinInput5);
                    pinStep = 5;
                    pinInput4.setBackgroundResource(R.drawable.keyboard_dot);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pinInput5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinInput5.length() != 0) {
                    focusInputDelayed(pinInput6);
                    pinStep = 6;
                    pinInput5.setBackgroundResource(R.drawable.keyboard_dot);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pinInput6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before any change to the sixth field, so clearing or replacing its digit
                // first drops the filled dot and puts pinStep back to 6.
                pinStep = 6;
                pinInput6.setBackgroundResource(R.drawable.pin_space);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (pinInput6.length() != 0) {
                    pinStep = 7;
                    pinInput6.setBackgroundResource(R.drawable.keyboard_dot);
                    // Filling the sixth field submits automatically; the 50 ms post lets the text
                    // change finish before the click handler reads the fields.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            confirmButton.performClick();
                        }
                    }, 50);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click while the sixth field is empty is ignored, so a partial entry is never
                // submitted.
                if (pinInput6.getText().length() == 0) {
                    return;
                }
                byte[] pinNumber = collectPinBytes(pinInput1.getText(), pinInput2.getText(),
                        pinInput3.getText(), pinInput4.getText(), pinInput5.getText(), pinInput6.getText());
                // Verification actions hand the PIN as a string to onVerifyPinNumber; all other
                // actions go through the two-entry flow below.
                if (pinAction != null &&
                        (pinAction.equals("ACTION_PIN_VERIFY") || pinAction.equals("ACTION_PIN_REQUIRE") || pinAction.equals("ACTION_PIN_VERIFY_AUTH"))) {
                    onVerifyPinNumber(new String(pinNumber));
                } else {
                    byte[] tmpPin = firstPin;
                    // 첫 번째 입력
                    if (tmpPin == null) {
                        byte[] newPin = collectPinBytes(pinInput1.getText(), pinInput2.getText(),
                                pinInput3.getText(), pinInput4.getText(), pinInput5.getText(), pinInput6.getText());

                        // reject three repeated or three ascending digits in a row
                        boolean invalid = false;
                        // Checks each window of three consecutive characters, indexes 0–2 up to
                        // 3–5. Because the bytes are character codes, 444xxx (three equal) and
                        // 567xxx (each one above the last) are rejected, while 112233 passes since
                        // no window is all equal or stepping by one; 890 also passes because the
                        // code after 9 is not 0.
                        for (int i = 0; i < newPin.length - 2; i++) {
                            if ( (newPin[i] == newPin[i + 1] && newPin[i] == newPin[i + 2]) ||
                                    ((newPin[i] + 1 == newPin[i + 1] && newPin[i + 1] + 1 == newPin[i + 2])) ) {
                                invalid = true;
                                break;
                            }
                        }

                        if (invalid) {
                            resetPinInputs();
                            showMessage(getString(R.string.msg_pin_desc));
                            return;
                        }

                        pinText.setText(getString(R.string.input_otp_pin_confirm));
                        // The first entry is kept and the fields cleared; the next full entry is
                        // compared against it.
                        firstPin = pinNumber;
                        resetPinInputs();
                        return;
                    }

                    boolean isMatch = true;
                    // Compares the six bytes one by one; a single difference sends the flow back
                    // to the first entry with a mismatch message.
                    for (int i=0;i<tmpPin.length;i++) {
                        if (tmpPin[i] != pinNumber[i]) {
                            isMatch = false;
                            break;
                        }
                    }

                    // PIN 일치
                    if (isMatch) {
                        String newPin = new String(pinNumber);
                        if ("ACTION_PIN_REG".equals(pinAction)) {
                            // Registration reads userId, cName and imgName from the intent extras,
                            // stores the token data with the new PIN, and makes this user the
                            // default only when no default exists yet.
                            Bundle extra = getIntent().getExtras();
                            String fetchedUserId = extra.getString("userId");
                            String fetchedCName = extra.getString("cName");
                            String fetchedImgName = extra.getString("imgName");

                            OtpDataManager.saveOtpData(fetchedUserId, newPin, OtpDataManager.otpData, fetchedCName, fetchedImgName);
                            OtpDataManager.secretKey = newPin;

                            final OTPApp otpApp = (OTPApp) getApplicationContext();

                            if (otpApp.getDefaultId() == null) {
                                otpApp.setDefaultUser(fetchedUserId, fetchedCName);
                            }

                            OtpDataManager.userId = fetchedUserId;
                            OtpDataManager.customerName = fetchedCName;
                            OtpDataManager.imageName = fetchedImgName;

                            // completePinEntry clears the failure count and continues as after a
                            // successful verification.
                            completePinEntry(newPin);
                        } else if ("ACTION_PIN_CHANGE".equals(pinAction)) {
                            // changeStoredPin re-encrypts every row and needs
                            // OtpDataManager.secretKey to hold the current PIN; on success it
                            // replaces secretKey with the new PIN.
                            if (changeStoredPin(newPin)) {
                                // When fingerprint or pattern login is on and its PIN file exists,
                                // the file is deleted and written again after the change; if
                                // writing fails, both options are turned off so neither is left
                                // enabled without its file.
                                if (OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH")
                                        && (AuthPrefs.isFingerprintEnabled(PinVerificationActivity.this)
                                        || AuthPrefs.isPatternEnabled(PinVerificationActivity.this))) {
                                    OtpDataManager.deleteInternalFile("ENC_PASS_SIMPLE_AUTH");
                                    if (!OtpDataManager.writeSecretFile("ENC_PASS_SIMPLE_AUTH")) {
                                        AuthPrefs.setFingerprintEnabled(PinVerificationActivity.this, false);
                                        AuthPrefs.setPatternEnabled(PinVerificationActivity.this, false);
                                    }
                                }

                                // PinChangeCallback receives the new PIN and handles the OK press;
                                // the dialog is made non-cancelable so the user has to press OK.
                                MessageDialog dialog = new MessageDialog(PinVerificationActivity.this);
                                dialog.showOkMessage(getString(R.string.pw_change), getString(android.R.string.ok),
                                        new PinChangeCallback(PinVerificationActivity.this, newPin));
                                dialog.show();
                                dialog.setCancelable(false);
                            } else {
                                // A failed re-encryption rolls back the transaction in
                                // changeStoredPin, leaving every row and secretKey unchanged, so
                                // the user starts both entries again.
                                pinText.setText(getString(R.string.input_otp_pin_setting));
                                resetPinInputs();
                                showMessage(getString(R.string.unknown_error));
                            }
                        }
                        // Cleared after every second-entry outcome so the next entry starts a new
                        // pair.
                        firstPin = null;
                    } else {
                        firstPin = null;
                        pinText.setText(getString(R.string.input_otp_pin_setting));
                        resetPinInputs();
                        showMessage(getString(R.string.msg_input_pin_not_match));
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The loading dialog is dismissed before teardown so its window does not outlive the
        // activity.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent return the new intent, so handleIntentAction and later extra
        // reads see the new extras.
        super.onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);
        } else {
            return;
        }

        handleIntentAction();
    }

    /**
     * Reads PIN_ACTION, ACTION and PUSH_DATA into fields and may complete the PIN step without the
     * keypad. Returns false only after calling checkStoredPin; every other path, including the
     * registration shortcut, returns true.
     */
    public final boolean handleIntentAction() {
        pinAction = getIntent().getStringExtra("PIN_ACTION");
        action = getIntent().getStringExtra("ACTION");
        pushData = getIntent().getParcelableExtra("PUSH_DATA");

        if (pinAction != null) {
            if (pinAction.equals("ACTION_PIN_VERIFY")) {
                PushData pushState = PushManager.getInstance().pushData;
                // The legacy ENC_PASS file is used when it exists unless the current push data
                // demands app authentication; with ENC_PASS present and appAuthRequired true, the
                // code falls through to the fingerprint or pattern file, or to keypad entry.
                boolean canUseLegacy = OtpDataManager.fileExists("ENC_PASS");
                if (pushState != null && pushState.appAuthRequired)
                    canUseLegacy = false;

                if (canUseLegacy) {
                    checkStoredPin("ENC_PASS");
                    return false;
                }

                boolean bioAuthUsed = AuthPrefs.isFingerprintEnabled(this);
                boolean simpleAuthUsed = AuthPrefs.isPatternEnabled(this);

                // The simple-auth file is used only when fingerprint or pattern login is enabled
                // and the file exists; otherwise the user types the PIN.
                if ((simpleAuthUsed || bioAuthUsed) && OtpDataManager.fileExists("ENC_PASS_SIMPLE_AUTH")) {
                    checkStoredPin("ENC_PASS_SIMPLE_AUTH");
                    return false;
                }
            } else if (pinAction.equals("ACTION_PIN_REG")) {
                // Registration with a six-character pinCode already in OtpDataManager saves the
                // token under that PIN without asking again, sets result code 201 and opens the
                // OTP screen; a null or shorter pinCode falls through to the keypad.
                if (OtpDataManager.pinCode != null && OtpDataManager.pinCode.length() == 6) {
                    String pinCode = OtpDataManager.pinCode;
                    Bundle extra = getIntent().getExtras();
                    String fetchedUserId = extra.getString("userId");
                    String fetchedCName = extra.getString("cName");
                    String fetchedImgName = extra.getString("imgName");

                    OtpDataManager.saveOtpData(fetchedUserId, pinCode, OtpDataManager.otpData, fetchedCName, fetchedImgName);
                    OtpDataManager.secretKey = pinCode;

                    final OTPApp otpApp = (OTPApp) getApplicationContext();

                    if (otpApp.getDefaultId() == null) {
                        otpApp.setDefaultUser(fetchedUserId, fetchedCName);
                    }

                    OtpDataManager.userId = fetchedUserId;
                    OtpDataManager.customerName = fetchedCName;
                    OtpDataManager.imageName = fetchedImgName;

                    setResult(201);

                    finishAllActivities();

                    OtpDataManager.clearPinFailCount();
                    OtpDataManager.pinCode = pinCode;
                    Intent intent = new Intent(PinVerificationActivity.this, OTPGenerateActivity.class);
                    startActivity(intent);
                }
            }
        }

        return true;
    }

    /**
     * Copies each field's characters into a six-slot char array at offsets 0 to 5, then casts each
     * char to a byte, keeping its low 8 bits, so the digit 1 becomes 49. An empty field copies
     * nothing and leaves its slot at zero.
     */
    public final byte[] collectPinBytes(Editable input1, Editable input2, Editable input3,
                               Editable input4, Editable input5, Editable input6) {
        byte[] pin = new byte[6];
        char[] tmpPin = new char[6];

        input1.getChars(0, input1.length(), tmpPin, 0);
        input2.getChars(0, input2.length(), tmpPin, 1);
        input3.getChars(0, input3.length(), tmpPin, 2);
        input4.getChars(0, input4.length(), tmpPin, 3);
        input5.getChars(0, input5.length(), tmpPin, 4);
        input6.getChars(0, input6.length(), tmpPin, 5);

        for (int i = 0; i < pin.length; i++) {
            pin[i] = (byte) tmpPin[i];
        }

        return pin;
    }

    /**
     * Steps focus back for a position value: 1 and 2 both focus the first field and reset all six
     * backgrounds, while 3 to 6 focus the field before that position and reset backgrounds from
     * that field through the sixth, e.g. 4 focuses the third field and resets the third to sixth.
     * Any other value, such as 7, changes nothing.
     */
    public static void focusPinInput(int position) {
        if (position == 1) {
            pinInput1.requestFocus();
            pinInput1.setBackgroundResource(R.drawable.pin_space);
            pinInput2.setBackgroundResource(R.drawable.pin_space);
            pinInput3.setBackgroundResource(R.drawable.pin_space);
            pinInput4.setBackgroundResource(R.drawable.pin_space);
            pinInput5.setBackgroundResource(R.drawable.pin_space);
            pinInput6.setBackgroundResource(R.drawable.pin_space);

        } else if (position == 2) {
            pinInput1.requestFocus();
            pinInput1.setBackgroundResource(R.drawable.pin_space);
            pinInput2.setBackgroundResource(R.drawable.pin_space);
            pinInput3.setBackgroundResource(R.drawable.pin_space);
            pinInput4.setBackgroundResource(R.drawable.pin_space);
            pinInput5.setBackgroundResource(R.drawable.pin_space);
            pinInput6.setBackgroundResource(R.drawable.pin_space);


        } else if (position == 3) {
            pinInput2.requestFocus();
            pinInput2.setBackgroundResource(R.drawable.pin_space);
            pinInput3.setBackgroundResource(R.drawable.pin_space);
            pinInput4.setBackgroundResource(R.drawable.pin_space);
            pinInput5.setBackgroundResource(R.drawable.pin_space);
            pinInput6.setBackgroundResource(R.drawable.pin_space);

        } else if (position == 4) {
            pinInput3.requestFocus();
            pinInput3.setBackgroundResource(R.drawable.pin_space);
            pinInput4.setBackgroundResource(R.drawable.pin_space);
            pinInput5.setBackgroundResource(R.drawable.pin_space);
            pinInput6.setBackgroundResource(R.drawable.pin_space);

        } else if (position == 5) {
            pinInput4.requestFocus();
            pinInput4.setBackgroundResource(R.drawable.pin_space);
            pinInput5.setBackgroundResource(R.drawable.pin_space);
            pinInput6.setBackgroundResource(R.drawable.pin_space);

        } else if (position == 6) {
            pinInput5.requestFocus();
            pinInput5.setBackgroundResource(R.drawable.pin_space);
            pinInput6.setBackgroundResource(R.drawable.pin_space);
        }
    }

    /**
     * Empties all fields, returns focus to the first, redraws empty backgrounds and shuffles the
     * numpad labels, so the key layout changes after every reset.
     */
    public final void resetPinInputs() {
        pinInput1.setText("");
        pinInput2.setText("");
        pinInput3.setText("");
        pinInput4.setText("");
        pinInput5.setText("");
        pinInput6.setText("");
        pinInput1.requestFocus();
        pinInput1.setBackgroundResource(R.drawable.pin_space);
        pinInput2.setBackgroundResource(R.drawable.pin_space);
        pinInput3.setBackgroundResource(R.drawable.pin_space);
        pinInput4.setBackgroundResource(R.drawable.pin_space);
        pinInput5.setBackgroundResource(R.drawable.pin_space);
        pinInput6.setBackgroundResource(R.drawable.pin_space);
        // Must follow the setText calls: clearing the sixth field fires its beforeTextChanged,
        // which sets pinStep to 6.
        pinStep = 1;
        numpadView.randomizeKeyLabels();
        numpadView.setActionListenerActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        sendActivatedBroadcast();
    }

    /**
     * Does nothing when no loading dialog was ever created.
     */
    public void dismissProgress() {
        if (progressDialog == null) {
            return;
        }

        progressDialog.dismiss();
    }

    /**
     * Checks the typed PIN against the stored token of the target owner and counts failures in the
     * PREF shared preferences under CNT_PIN_INPUT_FAIL. Once the count has reached
     * OtpDataManager.pinLockCount the PIN is not checked at all; a dialog offers reinstall through
     * dialogListener or the FailCountCallback action.
     */
    private void onVerifyPinNumber(String pinNumber) {
        SharedPreferences prefs = OTPApp.getAppContext().getSharedPreferences("PREF", Context.MODE_PRIVATE);

        // The counter is created at 0 on first use; commit writes synchronously before the count
        // is read back.
        if (!prefs.contains("CNT_PIN_INPUT_FAIL")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("CNT_PIN_INPUT_FAIL", 0);
            editor.commit();
        }

        int nCnt = prefs.getInt("CNT_PIN_INPUT_FAIL", 0);

        if (nCnt >= OtpDataManager.pinLockCount) {
            String content = getString(R.string.help_desc_fail_count);
            MessageDialog dialog = new MessageDialog(PinVerificationActivity.this);
            dialog.showOkCancelMessage(content,
                    getString(R.string.reinstall),
                    getString(android.R.string.cancel),
                    dialogListener,
                    new FailCountCallback(PinVerificationActivity.this));
            dialog.setCancelable(false);
            dialog.show();

            resetPinInputs();
        } else {
            final OTPApp otpApp = (OTPApp) getApplicationContext();

            String ownerId;
            String cName = null;

            // For a PUSH request the owner comes from the OWNER extra and cName from the token
            // matching OWNER and CCODE, staying null when none matches; otherwise the app's
            // default user and name are used.
            String intentAction = getIntent().getStringExtra("ACTION");
            if (intentAction != null && intentAction.equals("PUSH")) {
                ownerId = getIntent().getStringExtra("OWNER");
                String ccode = getIntent().getStringExtra("CCODE");
                TokenInfo info = otpApp.findUserByImgName(ownerId, ccode);

                if (info != null) {
                    cName = info.cName;
                }
            } else {
                ownerId = otpApp.getDefaultId();
                cName = otpApp.getDefaultCname();
            }

            // userId is set before verifyPin and stays set even when the PIN fails.
            OtpDataManager.userId = ownerId;
            if (OtpDataManager.verifyPin(ownerId, pinNumber, cName)) {
                OtpDataManager.customerName = cName;
                AuthPrefs.markVerified(this);

                // ACTION_PIN_VERIFY_AUTH opens the simple-auth menu and returns without calling
                // completePinEntry.
                if (pinAction.equals("ACTION_PIN_VERIFY_AUTH")) {
                    final Intent i = new Intent(PinVerificationActivity.this, SimpleAuthMenuActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }

                completePinEntry(pinNumber);
            } else {
                // With pinLockCount of 5, for example: failures one to four show the count
                // message, the fifth equals the limit and wipes all stored credentials, and later
                // attempts stop at the lock dialog above because 5 >= 5.
                nCnt++;

                prefs = OTPApp.getAppContext().getSharedPreferences("PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("CNT_PIN_INPUT_FAIL", nCnt);
                editor.commit();

                if (nCnt == OtpDataManager.pinLockCount) {
                    showMessage(getString(R.string.msg_fail_count_over));
                    clearStoredCredentials();
                } else {
                    // The clear link becomes visible from the second failure on; nothing here
                    // hides it again.
                    if (nCnt >= 2) {
                        clearLink.setVisibility(View.VISIBLE);
                    }
                    showMessage(getString(R.string.msg_input_pin_not_match_count, nCnt));
                }

                resetPinInputs();
            }
        }
    }

    // Re-encrypts every stored key with the new PIN; returns false if any entry does not match the old PIN
    private boolean changeStoredPin(String newPin) {
        // The new key and IV are derived once from the new PIN; each row's old key is derived from
        // OtpDataManager.secretKey in that row's format.
        OtpDataManager.initCipher();
        byte[] newKey = new byte[16];
        byte[] newIv = new byte[16];
        OtpDataManager.otpEngine.deriveKey(newPin.toCharArray(), newKey, newIv);
        SQLiteDatabase database = ((OTPApp) OTPApp.getAppContext()).getDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT _id, c_name, enc_data FROM user_id", null);
            // All updates run in one transaction: a return false or an exception reaches
            // endTransaction without setTransactionSuccessful, so every row written so far is
            // rolled back.
            database.beginTransaction();
            while (cursor.moveToNext()) {
                String userId = cursor.getString(0);
                String cName = cursor.getString(1);
                String encData = cursor.getString(2);
                byte[] oldKey = new byte[16];
                byte[] oldIv = new byte[16];
                byte[] encrypted;
                // Rows starting with newversion hold hex after that 10-character prefix and use
                // deriveKey; other rows are plain hex and use deriveLegacyKey. Every rewritten row
                // gets the prefix, so a changed PIN moves all rows to the prefixed format.
                if (encData.contains("newversion")) {
                    encrypted = HexCodec.decode(encData.substring(10, encData.length()));
                    OtpDataManager.otpEngine.deriveKey(OtpDataManager.secretKey.toCharArray(), oldKey, oldIv);
                } else {
                    encrypted = HexCodec.decode(encData);
                    OtpDataManager.otpEngine.deriveLegacyKey(OtpDataManager.secretKey, oldKey, oldIv);
                }
                byte[] plain = new byte[encrypted.length];
                int plainLength = OtpDataManager.otpEngine.aesDec(oldKey, oldIv, encrypted, encrypted.length, plain);
                // A decrypted length other than 46, or leading six bytes that differ from
                // secretKey, aborts the whole change.
                if (plainLength != 46) {
                    return false;
                }
                byte[] storedPin = new byte[6];
                System.arraycopy(plain, 0, storedPin, 0, 6);
                if (!new String(storedPin).equals(OtpDataManager.secretKey)) {
                    return false;
                }
                // Only the first six bytes, the PIN, are replaced; the rest of the plaintext is
                // re-encrypted unchanged.
                System.arraycopy(newPin.getBytes(), 0, plain, 0, 6);
                // Rounds the length down to whole 16-byte blocks and adds one block: for 46 bytes,
                // 2 × 16 + 16 = 48.
                byte[] reEncrypted = new byte[plainLength / 16 * 16 + 16];
                OtpDataManager.otpEngine.aesEnc(newKey, newIv, plain, plainLength, reEncrypted);
                String newData = "newversion" + HexCodec.encode(reEncrypted);
                database.execSQL("UPDATE user_id SET enc_data = ? WHERE _id = ? and c_name = ?;",
                        new Object[]{newData, userId, cName});
            }
            database.setTransactionSuccessful();
            // secretKey changes only after the transaction is marked successful.
            OtpDataManager.secretKey = newPin;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            database.endTransaction();
            cursor.close();
        }
    }

    /**
     * Deletes every row of user_id, unsets the default user, drops the in-memory pinCode, deletes
     * both PIN files and turns off pattern and fingerprint login.
     */
    public final void clearStoredCredentials() {
        final OTPApp otpApp = (OTPApp) getApplicationContext();
        otpApp.getDatabase().execSQL("DELETE FROM user_id ;");
        otpApp.setDefaultUser(null, null);
        OtpDataManager.pinCode = null;
        OtpDataManager.deleteInternalFile("ENC_PASS");
        OtpDataManager.deleteInternalFile("ENC_PASS_SIMPLE_AUTH");
        AuthPrefs.setPatternEnabled(this, false);
        AuthPrefs.setFingerprintEnabled(this, false);
    }

    /**
     * Shows an OK dialog with a null callback, so pressing OK triggers no further action here.
     */
    public final void showMessage(String message) {
        MessageDialog dialog = new MessageDialog(PinVerificationActivity.this);
        dialog.showOkMessage(message, getString(android.R.string.ok), null);
        dialog.show();
    }

    /**
     * Common exit once a PIN is accepted by verification, registration or the stored-file check.
     * It clears the failure count, puts the PIN in OtpDataManager.pinCode and then takes one of
     * three paths: push answer, migration answer, or the OTP screen.
     */
    public final void completePinEntry(String pinNumber) {
        // fail count clear
        OtpDataManager.clearPinFailCount();
        OtpDataManager.pinCode = pinNumber;

        if (action != null && "PUSH".equals(action)) {
            synchronized (PinVerificationActivity.this) {
                Bundle bundle = new Bundle();
                // pinCode was just set from pinNumber, so this branch runs only when
                // completePinEntry was given null.
                if (OtpDataManager.pinCode == null) {
                    final Intent i = new Intent(PinVerificationActivity.this, EntryActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    bundle.putString("OWNER", OtpDataManager.userId);
                    bundle.putString("PIN", OtpDataManager.pinCode);
                    bundle.putString("CNAME", OtpDataManager.customerName);

                    // The bundle carries owner, PIN and customer name to executeOtpTask, whose
                    // result arrives in OtpSendCallback.
                    OtpDataManager.executeOtpTask(bundle, new OtpSendCallback());
                }
            }
        } else {
            // A pending migration request is answered with the secret key of each stored token
            // that loads with this PIN; the activity finishes after either outcome.
            if (MigrationManager.getInstance().migrationRequest != null) {
                List<TokenInfo> dataList = new ArrayList<TokenInfo>();
                OTPApp otpApp = (OTPApp)OTPApp.getAppContext();
                SQLiteDatabase sqlite = otpApp.getDatabase();
                Cursor cursor = sqlite.rawQuery("SELECT _id, enc_data, otp_info, c_name , img_name FROM user_id", null);
                try {
                    while(cursor.moveToNext()) {
                        TokenInfo info = new TokenInfo();
                        info.id = cursor.getString(0);
                        info.encData = cursor.getString(1);
                        info.otpInfo = cursor.getString(2);
                        info.cName = cursor.getString(3);
                        info.imgName = cursor.getString(4);
                        dataList.add(info);
                    }
                }catch (Exception e) {
                    // A read failure sets dataList to null, which is handled like an empty list
                    // and ends in sendResult(4).
                    dataList = null;
                }finally {
                    try{
                        cursor.close();
                    }catch (Exception e){}
                }

                String migrationKey = null;

                if(dataList != null && dataList.size() > 0) {
                    JSONObject object;
                    JSONArray array = new JSONArray();

                    for(TokenInfo tokenInfo : dataList) {
                        // Rows whose key does not load with this PIN return null and are left out
                        // of the array.
                        byte[] key = OtpDataManager.loadOtpKey(tokenInfo.id, pinNumber, tokenInfo.cName);

                        object=null;

                        if(key != null) {
                            try {
                                String imageName = tokenInfo.imgName;
                                // Image names containing Mira are replaced by the customer code
                                // found for cName, when one is found.
                                if(imageName.contains("Mira")) {
                                    String customerCode = OtpDataManager.findCustomerCode(tokenInfo.cName);
                                    if(customerCode != null) {
                                        imageName = customerCode;
                                    }
                                }
                                object = new JSONObject();
                                object.put("userId", tokenInfo.id);
                                object.put("cName", tokenInfo.cName);
                                object.put("imageName", imageName);
                                object.put("secureKey", HexCodec.encode(key));
                                object.put("otpInfo", tokenInfo.otpInfo);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if(object != null) {
                            array.put(object);
                        }
                    }

                    if(array.length() > 0) {
                        migrationKey = array.toString();
                    }
                }

                // The reply carries the time, a return code, the encrypted JSON and its SHA-256
                // digest; the same digest and the time as a string also go into the encryption
                // call.
                if(migrationKey != null) {
                    Message message = Message.obtain(null, 3000);
                    Bundle bundle = new Bundle();

                    MigrationKeyStore keyStore = MigrationKeyStore.getInstance(this);

                    long time = System.currentTimeMillis();
                    byte[] message_to_client_encrypt = migrationKey.getBytes();

                    MessageDigest md = null;
                    try {
                        md = MessageDigest.getInstance("SHA-256");
                    }catch (NoSuchAlgorithmException ne) {
                        ne.printStackTrace();
                    }

                    md.reset();

                    byte[] rand_client_encrypt = md.digest(message_to_client_encrypt);

                    // Encrypt message
                    byte[] enc_message = MigrationCipher.nativeEncryptMessage(migrationKey.getBytes(), keyStore.key, rand_client_encrypt, String.valueOf(time));

                    bundle.putLong("time", time);
                    bundle.putString("return_code", "0000");
                    bundle.putByteArray("enc_message", enc_message);
                    bundle.putByteArray("verify_message", rand_client_encrypt);
                    message.setData(bundle);

                    try {
                        // The reply goes to the requesting client's replyTo Messenger;
                        // MigrationManager.release runs only after the send succeeds, while a
                        // RemoteException is just logged.
                        MigrationManager.request.message.replyTo.send(message);
                        MigrationManager.release();
                    }catch (RemoteException e){
                        Log.e("PinVerificationActivity", "sendSuccessData RemoteException", e);
                    }
                } else {
                    MigrationManager.getInstance().sendResult(4); //실행 중지
                }

                finish();
            } else {
                // Without push or migration, the OTP screen opens with the ACTION, PUSH_DATA and
                // OWNER extras passed on from this intent.
                Intent intent = new Intent(PinVerificationActivity.this, OTPGenerateActivity.class);
                intent.putExtra("ACTION", getIntent().getStringExtra("ACTION"));
                intent.putExtra("PUSH_DATA", (FCMData) getIntent().getParcelableExtra("PUSH_DATA"));
                intent.putExtra("OWNER", getIntent().getStringExtra("OWNER"));
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Verifies the PIN saved in the named internal file without user input: the first six
     * characters of its content are the PIN, and the owner is resolved as in onVerifyPinNumber. A
     * mismatch wipes stored credentials and shows the internal data error dialog, whose confirm
     * restarts at customer code input.
     */
    public final void checkStoredPin(String fileName) {
        boolean pinChecked = false;
        try {
            String pinNumber = OtpDataManager.readOtpData(fileName);
            final OTPApp otpApp = (OTPApp) getApplicationContext();
            String ownerId;
            String cName;

            String intentAction = getIntent().getStringExtra("ACTION");
            if (intentAction != null && intentAction.equals("PUSH")) {
                ownerId = getIntent().getStringExtra("OWNER");
                String ccode = getIntent().getStringExtra("CCODE");
                TokenInfo info = otpApp.findUserByImgName(ownerId, ccode);

                if (info != null) {
                    cName = info.cName;
                } else {
                    cName = null;
                }
            } else {
                ownerId = otpApp.getDefaultId();
                cName = otpApp.getDefaultCname();
            }

            OtpDataManager.userId = ownerId;
            String pin = pinNumber.substring(0, 6);

            if (OtpDataManager.verifyPin(ownerId, pin, cName)) {
                OtpDataManager.customerName = cName;
                pinChecked = true;
                completePinEntry(pin);
            } else {
                clearStoredCredentials();

                MessageDialog dialog = new MessageDialog(PinVerificationActivity.this);
                dialog.setCancelable(false);
                dialog.showOkMessage(getString(R.string.msg_err_internal_data_fail), getString(R.string.reinstall), dialogListener);
                dialog.show();
            }
        } catch (Exception e) {
            // a failure after the PIN checked out keeps the stored IDs
            if (!pinChecked)
                clearStoredCredentials();

            // The same non-cancelable error dialog is shown whether or not the credentials were
            // wiped.
            MessageDialog dialog = new MessageDialog(PinVerificationActivity.this);
            dialog.setCancelable(false);
            dialog.showOkMessage(getString(R.string.msg_err_internal_data_fail), getString(R.string.reinstall), dialogListener);
            dialog.show();
        }
    }

    /**
     * Receives the OTP produced for a push request. With pushData it shows a non-cancelable
     * loading dialog unless one is already showing, and posts the OTP with the request's tid, user
     * id and API key to the push server; PushSendCallback handles the response. Without pushData
     * it shows a push failure dialog whose confirm calls finishAllActivities.
     */
    public class OtpSendCallback implements BundleHandler {
        @Override
        public void handleBundle(Bundle bundle) {
            if (bundle == null) {
                return;
            }

            String otp = bundle.getString("OTP_NUM");

            if (pushData != null) {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new LoadingDialog(PinVerificationActivity.this, 0, null);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                // The base URL is the gptwr URL plus a trailing slash, and the same URL is passed
                // again as the first argument of sendPushResult.
                ApiClient.create(pushData.getGptwrUrl()+"/")
                        .sendPushResult(pushData.getGptwrUrl(), pushData.getTid(), pushData.getUserId(), otp, pushData.getApikey(), "json" ,"0")
                        .enqueue(new PushSendCallback(PinVerificationActivity.this));
            } else {
                String content = getString(R.string.push_fail, "NO DATA");
                MessageDialog dialog = new MessageDialog(PinVerificationActivity.this);
                dialog.setCancelable(false);
                dialog.showOkMessage(content, getString(android.R.string.ok), new MessageDialog.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        finishAllActivities();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Moves focus to the given field through a handler message rather than directly, so the focus
     * change runs after the current text watcher returns. A message still pending on the previous
     * handler is removed first, so only the newest target takes focus when digits arrive quickly.
     */
    public void focusInputDelayed(EditText input) {
        if (handler != null) {
            handler.removeMessages(0);
        }

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(input != null) {
                            input.requestFocus();
                        }
                    }
                });

                handler.removeMessages(0);
            }
        };

        handler.sendEmptyMessage(0);
    }
}
