/*
 * Lets a user choose how to register for the customer passed in as extras: by QR scan, which opens
 * QrCodeActivity, or by code input, which opens IdinputActivity. onResume reads the customer code,
 * name and image name from the intent, shows the customer image when its file exists, and hides
 * the menu button once users are registered. Both buttons forward those values with arg1
 * "firstLogin" and the incoming PUSH_URL. When the intent has no extras, a non-cancellable error
 * dialog is shown instead.
 */
package com.alnolia.otp.android.mirae.multiid;

import app.otp.ExitDialogListener;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

import image.BitmapLoader;

import java.io.File;

public class SelectTypeActivity extends BaseActivity {
    public Button qrScanButton = null;
    public Button authInputButton = null;
    public Button titlebarMenuButton = null;
    /**
     * One listener serves both buttons and tells them apart by view identity.
     */
    public TypeSelectClickListener clickListener = new TypeSelectClickListener();
    public ViewGroup rootView = null;
    public ImageView customerImage = null;
    /**
     * Taken from the launching intent in onResume and passed on unchanged to whichever screen the
     * user picks.
     */
    public String customCode = null;
    public String customerName = null;
    public String imageName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.rootView = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_select_type, null);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.customerImage = this.rootView.findViewById(R.id.ciImageView);
        this.qrScanButton = this.rootView.findViewById(R.id.qrCodeScanBtn);
        this.authInputButton = this.rootView.findViewById(R.id.authCodeInputBtn);
        this.titlebarMenuButton = this.rootView.findViewById(R.id.titlebar_menuBtn);
        this.qrScanButton.setOnClickListener(this.clickListener);
        this.authInputButton.setOnClickListener(this.clickListener);
        setContentView(this.rootView);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume rather than in onCreate, so the fields are set again each time the
        // screen comes back.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.customCode = extras.getString("arg2");
            this.customerName = extras.getString("arg3");
            this.imageName = extras.getString("arg4");
            // The customer image is optional: it is decoded only when a file with the arg4 name
            // exists under AppConfig.imageDir, and otherwise the layout's image stays.
            File f = new File(AppConfig.imageDir + "/" + this.imageName);
            if (f.exists()) {
                Bitmap ciBitmap = BitmapLoader.decodeFile(AppConfig.imageDir + "/" + this.imageName);
                int ciMaxHeight = ciBitmap.getHeight();
                BitmapDrawable ciImage = new BitmapDrawable(ciBitmap);
                this.customerImage.setImageDrawable(ciImage);
            }
            OTPApp app = (OTPApp) getApplicationContext();
            // The title-bar menu button is hidden once at least one user is registered.
            if (app.listUsers().size() != 0) {
                this.titlebarMenuButton.setVisibility(View.INVISIBLE);
            }
            sendActivatedBroadcast();
        } else {
            // Without extras there is no customer to show, so the screen reports an unknown error
            // instead.
            showErrorDialog(getString(R.string.unknown_error));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cannot be cancelled with back or an outside touch, so OK is the only way out; it goes
     * through ExitDialogListener, built with this activity and true.
     */
    private void showErrorDialog(String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String errorTitle = getString(R.string.alert_title_error);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(android.R.string.ok, new ExitDialogListener(this, true));
        builder.setTitle(errorTitle);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Both branches start the next screen without finishing this one, so back returns here. Each
     * passes arg1 "firstLogin", the saved arg2 to arg4 and the PUSH_URL read from this activity's
     * own intent.
     */
    public class TypeSelectClickListener implements View.OnClickListener {
        private TypeSelectClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (v == SelectTypeActivity.this.qrScanButton) {
                Intent intent = new Intent(SelectTypeActivity.this, QrCodeActivity.class);
                intent.putExtra("arg1", "firstLogin");
                intent.putExtra("arg2", SelectTypeActivity.this.customCode);
                intent.putExtra("arg3", SelectTypeActivity.this.customerName);
                intent.putExtra("arg4", SelectTypeActivity.this.imageName);
                intent.putExtra("PUSH_URL", SelectTypeActivity.this.getIntent().getStringExtra("PUSH_URL"));
                SelectTypeActivity.this.startActivity(intent);
            } else if (v == SelectTypeActivity.this.authInputButton) {
                Intent intent2 = new Intent(SelectTypeActivity.this, IdinputActivity.class);
                intent2.putExtra("arg1", "firstLogin");
                intent2.putExtra("arg2", SelectTypeActivity.this.customCode);
                intent2.putExtra("arg3", SelectTypeActivity.this.customerName);
                intent2.putExtra("arg4", SelectTypeActivity.this.imageName);
                intent2.putExtra("PUSH_URL", SelectTypeActivity.this.getIntent().getStringExtra("PUSH_URL"));
                SelectTypeActivity.this.startActivity(intent2);
            }
        }
    }

    @Override
    public boolean usesKillReceiver() {
        return true;
    }
}
