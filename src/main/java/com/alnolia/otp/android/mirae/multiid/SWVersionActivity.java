/*
 * Shows the installed app's version name on a portrait screen titled with menu_program_info, with
 * the title-bar menu button removed. The text sizes are scaled from the screen width through
 * OTPApp.scale. Each time the screen resumes it calls sendActivatedBroadcast.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

public class SWVersionActivity extends BaseActivity {
    public TextView versionText = null;
    public TextView titleView = null;
    public ViewGroup rootView = null;

    @Override
    public boolean usesKillReceiver() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.rootView = (ViewGroup) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_sw_version, null);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Button menuButton = this.rootView.findViewById(R.id.titlebar_menuBtn);
        // GONE rather than INVISIBLE, so the button also gives up its space in the title bar.
        menuButton.setVisibility(View.GONE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // The version text and the title are scaled from the same width with bases 32 and 36, and
        // set in raw pixels.
        float INFO_SIZE = OTPApp.scale(width, 32);
        this.versionText = this.rootView.findViewById(R.id.versionTxt);
        this.versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, INFO_SIZE);
        float TITLE_SIZE = OTPApp.scale(width, 36);
        this.titleView = this.rootView.findViewById(R.id.main_title);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TITLE_SIZE);
        this.titleView.setText(R.string.menu_program_info);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // versionName may be null or empty; in that case the version text keeps what the
            // layout gives it.
            if (version != null && version.length() != 0) {
                String versionStr = getString(R.string.app_version_info, pInfo.versionName);
                this.versionText.setText(versionStr);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, only the stack trace is logged and the screen still
            // opens.
            e.printStackTrace();
        }
        setContentView(this.rootView);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, not only the first, so returning to this screen sends it again.
        sendActivatedBroadcast();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
