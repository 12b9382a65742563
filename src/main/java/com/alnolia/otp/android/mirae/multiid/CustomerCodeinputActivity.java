/*
 * Takes a four-digit customer code and sends it to the server with a random salt and a digest.
 * onCreate inflates the layout, allows only digits up to four characters, opens the keyboard
 * shortly after, and submits either on the fourth digit or on the Done key. submitCode checks the
 * network, hides the keyboard, shows a non-cancelable loading dialog, builds the digest, and
 * enqueues the request with a ResponseCallback holding this activity. The loading dialog is
 * dismissed on resume and on destroy.
 */
package com.alnolia.otp.android.mirae.multiid;

import com.alnolia.otp.android.mirae.multiid.market.BuildConfig;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.otp.LoadingDialog;
import app.otp.ResponseCallback;

import util.HexUtil;
import util.ImageNameUtil;
import util.PinHasher;
import api.ApiClient;
import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomerCodeinputActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    /**
     * Set in every onCreate and never cleared here, so it refers to the most recently created
     * instance.
     */
    public static Activity currentInstance;
    public LoadingDialog loadingDialog;
    public ViewGroup rootView;
    public Button prevButton;
    public Button menuButton;
    public EditText codeInput;
    /**
     * Accepts an inserted chunk only if all of it is digits; otherwise it returns "" and the whole
     * chunk is dropped. A deletion arrives as an empty source, and returning "" keeps it a
     * deletion.
     */
    public InputFilter digitsFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Pattern pattern = Pattern.compile("^[0-9]+$");
            Matcher matcher = pattern.matcher(source);
            if (matcher.matches()) {
                return null;
            }
            return "";
        }
    };

    public String customerName;
    public String imageName;
    public String svcType;
    public String pushServiceYn;
    public String pushUrl = null;
    @Override
    public boolean usesKillReceiver() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
        // The customer image is saved under the app's files directory, where the next screens read it.
        AppConfig.imageDir = getFilesDir().toString();
        rootView = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_cusomer_code_input, null);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        OTPApp application = (OTPApp) getApplicationContext();

        prevButton = rootView.findViewById(R.id.prevBtn);
        menuButton = rootView.findViewById(R.id.titlebar_menuBtn);
        codeInput = rootView.findViewById(R.id.customerCode);
        // The digit check runs first, then the length filter caps the text at four characters.
        InputFilter[] filters = {digitsFilter, new InputFilter.LengthFilter(4)};
        codeInput.setFilters(filters);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;
        float regularFontSize = OTPApp.scale(deviceWidth, 32);
        ((TextView) rootView.findViewById(R.id.textView1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, regularFontSize);
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, regularFontSize);

        // With no stored users the back button is hidden; otherwise the menu button is hidden.
        if (application.listUsers().size() == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            menuButton.setVisibility(View.INVISIBLE);
        }
        setContentView(rootView);
        // The 100 ms delay lets setContentView attach codeInput to the window before the keyboard
        // is requested.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(codeInput, InputMethodManager.SHOW_FORCED);
            }
        }, 100);

        codeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable edit) {
                // With the four-character cap this fires as the text reaches "1234"-style length.
                // Clearing the field in submitCode gives length 0, so it does not submit again.
                if (edit.toString().length() >= 4) {
                    submitCode(CustomerCodeinputActivity.this);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int imeActionId, KeyEvent event) {
                boolean handled = false;
                if (imeActionId == EditorInfo.IME_ACTION_DONE) {
                    // Done submits whatever is typed, even fewer than four digits.
                    CustomerCodeinputActivity.submitCode(CustomerCodeinputActivity.this);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Takes the last path segment and keeps its first four characters. For example,
     * "a/b/1234_x.jpg" passes "1234" and ".png" to ImageNameUtil. A segment shorter than four
     * characters throws StringIndexOutOfBoundsException.
     */
    public final String imageNameFor(String imgSrc) {
        String[] parts = imgSrc.split("/");
        String filename = parts[parts.length - 1];
        return ImageNameUtil.withExtension(filename.substring(0, 4), ".png");
    }

    public void showMessage(String message) {
        // If the dialog cannot be built or shown, the same message appears as a long toast
        // instead.
        try {
            MessageDialog md = new MessageDialog(this);
            final String stringCancel = getString(android.R.string.ok);
            md.showOkMessage(message, stringCancel, null);
            md.show();
        } catch (Exception e) {
            Toast.makeText(this, message ,Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        dismissLoading();
        codeInput.requestFocus();
        sendActivatedBroadcast();
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        dismissLoading();
    }


    public void dismissLoading() {
        // Null until showLoading first runs.
        if (loadingDialog == null) return;
        loadingDialog.dismiss();
    }

    // 커스터머 코드 바로 입력 기능
    public static void submitCode(CustomerCodeinputActivity activity) {
        // On no network the field is cleared, so typing four digits again fires the watcher again.
        if (!MiraeOtpClient.isNetworkAvailable()) {
            activity.showMessage(activity.getString(R.string.msg_unavailable_network));
            activity.codeInput.setText("");
            return;
        } else {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.codeInput.getWindowToken(), 0);
            activity.showLoading();

            String customerCode = activity.codeInput.getText().toString();
            // A random number from 0 to 99999, zero-padded to five digits; for example, 42 becomes
            // "00042".
            String salt = String.format("%05d", new SecureRandom().nextInt(100000));
            String shaKey = "SHA_KEY_PLACEHOLDER";
            // PinHasher combines the code, salt and key. Its output is hashed again with SHA-1
            // below.
            String signText = PinHasher.hash(customerCode, salt, shaKey);
            String digest = null;
            MessageDigest digestSHA1 = null;
            try {
                digestSHA1 = MessageDigest.getInstance("SHA-1");
                digestSHA1.update(signText.getBytes());
                byte[] sha1Bytes = digestSHA1.digest();
                // The 20 SHA-1 bytes become 40 lowercase hex characters, and those ASCII bytes are
                // Base64-encoded without line breaks. If SHA-1 is unavailable, digest stays null
                // and is sent as null.
                digest = Base64.encodeToString(HexUtil.toHex(sha1Bytes).toLowerCase().getBytes(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Returns early, because the dialog shown a few lines up is still showing.
            activity.showLoading();
            // The call is asynchronous against the base URL BuildConfig.MGW_URL. The response goes
            // to a ResponseCallback built with this activity.
            ApiClient.create(BuildConfig.MGW_URL).requestCustomerCode(customerCode, salt, digest).enqueue(new ResponseCallback(activity));
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    public void showLoading() {
        // Prevents a second dialog while one is visible. A dismissed dialog is replaced with a new
        // instance.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        loadingDialog = new LoadingDialog(this, 0, null);
        loadingDialog.setCancelable(false);
        loadingDialog.setOnDismissListener(this);
        loadingDialog.show();
    }

}
