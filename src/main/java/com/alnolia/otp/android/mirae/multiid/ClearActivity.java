/*
 * Confirmation screen for resetting app data: OK starts a ResetAppTask for this activity, and
 * Cancel closes the screen. onCreate hides the title-bar menu button, sends both buttons to this
 * activity's onClick, and sizes the title from the screen width. Each resume sends the activation
 * broadcast through BaseActivity.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

public class ClearActivity extends BaseActivity implements View.OnClickListener {
    public TextView titleView;
    public Button confirmButton;
    public Button cancelButton;

    @Override
    public boolean usesKillReceiver() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clear);

        Button menuBtn = findViewById(R.id.titlebar_menuBtn);
        menuBtn.setVisibility(View.GONE);
        confirmButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;
        // The title size in pixels comes from OTPApp.scale, given the display width in pixels and
        // the base value 36.
        float subNaviFontSizePx = OTPApp.scale(deviceWidth, 36);
        this.titleView = findViewById(R.id.main_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subNaviFontSizePx);
        titleView.setText(R.string.menu_reset_data);
    }


    @Override
    public void onResume() {
        super.onResume();
        sendActivatedBroadcast();
    }

    public void onPause() {
        super.onPause();
    }


    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {
        // The buttons are told apart by reference against the fields set in onCreate.
        if (v == confirmButton) {
            ResetAppTask task = new ResetAppTask(this);
            // The screen stays open while the task runs. Only Cancel finishes it here.
            task.execute();
        } else if (v == cancelButton) {
            finish();
        }
    }
}
