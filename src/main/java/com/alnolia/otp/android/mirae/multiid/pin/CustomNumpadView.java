package com.alnolia.otp.android.mirae.multiid.pin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Numeric keypad for the PIN screen: the ten digits in random order, a clear key and a delete key.
 * A digit goes into the PIN field at PinVerificationActivity.pinStep; delete empties the last filled
 * field; clear starts the entry again (with a new key order).
 */
public class CustomNumpadView extends LinearLayout implements View.OnClickListener {
    private static final String KEY_CLEAR = "Clear";
    private static final String KEY_DELETE = "\u2190";

    private final List<Button> digitKeys = new ArrayList<Button>();
    private Button clearKey;
    private Button deleteKey;
    private PinVerificationActivity activity;
    private boolean previewEnabled = true;

    public CustomNumpadView(Context context) {
        this(context, null);
    }

    public CustomNumpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // rows of three: 9 digits, then clear, the 10th digit, delete
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                Button key = new Button(context);
                key.setOnClickListener(this);
                if (row == 3 && col == 0) {
                    clearKey = key;
                    key.setText(KEY_CLEAR);
                } else if (row == 3 && col == 2) {
                    deleteKey = key;
                    key.setText(KEY_DELETE);
                } else {
                    digitKeys.add(key);
                }
                line.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        randomizeKeyLabels();
    }

    /** Attaches the keypad to a PIN screen whose fields are empty: entry starts at the first field. */
    public void setActionListenerActivity(PinVerificationActivity activity) {
        this.activity = activity;
        PinVerificationActivity.pinStep = 1;
    }

    /** Whether a pressed digit is shown briefly (off on the PIN screen, so nobody can read along). */
    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    /** Puts the digits 0..9 on the digit keys in a new random order. */
    public void randomizeKeyLabels() {
        List<String> digits = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            digits.add(String.valueOf(i));
        }
        Collections.shuffle(digits, new SecureRandom());
        for (int i = 0; i < digitKeys.size(); i++) {
            digitKeys.get(i).setText(digits.get(i));
        }
    }

    @Override
    public void onClick(View v) {
        if (activity == null) {
            return;
        }
        int step = PinVerificationActivity.pinStep;
        if (v == clearKey) {
            activity.resetPinInputs();
        } else if (v == deleteKey) {
            if (step > 1) {
                EditText field = pinField(step - 1);
                field.setText("");
                field.requestFocus();
                PinVerificationActivity.focusPinInput(step);
                PinVerificationActivity.pinStep = step - 1;
            }
        } else if (step >= 1 && step <= 6) {
            String digit = ((Button) v).getText().toString();
            if (previewEnabled) {
                Toast.makeText(getContext(), digit, Toast.LENGTH_SHORT).show();
            }
            pinField(step).setText(digit);
        }
    }

    private static EditText pinField(int position) {
        switch (position) {
            case 1: return PinVerificationActivity.pinInput1;
            case 2: return PinVerificationActivity.pinInput2;
            case 3: return PinVerificationActivity.pinInput3;
            case 4: return PinVerificationActivity.pinInput4;
            case 5: return PinVerificationActivity.pinInput5;
            default: return PinVerificationActivity.pinInput6;
        }
    }
}
