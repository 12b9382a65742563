/*
 * Shows a help page whose subtitle and body come from the launching intent's "SUB_TITLE" and
 * "DESC" extras, under the fixed title R.string.help_main. onCreate inflates the layout into
 * rootView, locks portrait, hides the menu button, and sizes the three text views from the screen
 * width before setting rootView as content. Each resume sends the activation broadcast through
 * BaseActivity.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

public class DescActivity extends BaseActivity {

    public TextView titleView;
    public TextView subTitleView;
    public TextView descView;
    public ViewGroup rootView;

    @Override
    public boolean usesKillReceiver() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.new_desc,  null);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Button menuBtn = rootView.findViewById(R.id.titlebar_menuBtn);
        menuBtn.setVisibility(View.GONE);

        titleView = rootView.findViewById(R.id.main_title);
        subTitleView = rootView.findViewById(R.id.sub_title);
        descView = rootView.findViewById(R.id.descTxt);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;
        // Title, subtitle and body use base values 36, 34 and 24, each passed to OTPApp.scale with
        // the display width in pixels.
        float subNaviFontSizePx = OTPApp.scale(deviceWidth, 36);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subNaviFontSizePx);

        float subTitleFontSizePx = OTPApp.scale(deviceWidth, 34);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subTitleFontSizePx);

        float descFontSizePx = OTPApp.scale(deviceWidth, 24);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descFontSizePx);

        titleView.setText(getString(R.string.help_main));

        // intent에서 subTitle과 desc값을 읽어옴
        Intent intent = getIntent();
        // If the intent or its extras are null, both views keep their layout text. A single
        // missing extra gives null, which setText shows as empty.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String subTitle = extras.getString("SUB_TITLE");
                String desc = extras.getString("DESC");

                subTitleView.setText(subTitle);
                descView.setText(desc);
            }
        }
        // All views were set up on the detached rootView, and only now does it become the content.
        setContentView(rootView);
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


}
