/*
 * Lets the user pick one of five color themes with radio buttons, previews each choice as a
 * drawable, and stores the choice when the user leaves the screen. onCreate reads the saved tag
 * from AuthPrefs, checks the matching button and shows its preview. The group's change listener
 * keeps selectedRadio and the preview current. Both back paths call saveThemeIfChanged. Only when
 * a new theme was written does showRestartDialog appear, and confirming it finishes every tracked
 * activity and relaunches the app.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import prefs.AuthPrefs;

import com.alnolia.otp.android.mirae.multiid.market.OTPApp;
import com.alnolia.otp.android.mirae.multiid.market.R;

public class BackgroundSettingActivity extends BaseActivity {

    /**
     * Positions must match themeButtons: the index of the saved tag here picks which button starts
     * checked.
     */
    public String[] themeTags = {"AppTheme.Normal", "AppTheme.TypeA", "AppTheme.TypeB", "AppTheme.TypeC", "AppTheme.TypeD"};
    public static final int DEFAULT_INDEX = 0;
    public TextView titleView;
    public RadioGroup themeGroup;
    public RadioButton[] themeButtons;
    /**
     * Set by the group listener and read by saveThemeIfChanged, which treats null as
     * "AppTheme.Normal".
     */
    public RadioButton selectedRadio;
    public ImageView previewImage;

    @Override
    public void onBackPressed() {
        // The theme is saved before leaving. If it changed, the restart dialog replaces normal
        // back navigation, and the screen stays open until the user confirms.
        if (saveThemeIfChanged()) {
            showRestartDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClickPrev(View v) {
        if (saveThemeIfChanged()) {
            showRestartDialog();
        } else {
            super.onClickPrev(v);
        }
    }

    @Override
    public boolean usesKillReceiver() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_background);

        themeGroup = findViewById(R.id.radio_group);
        // Five slots, one for each entry of themeTags, in the same order.
        themeButtons = new RadioButton[5];
        themeButtons[0] = findViewById(R.id.radio_gray);
        themeButtons[1] = findViewById(R.id.radio_orange);
        themeButtons[2] = findViewById(R.id.radio_purple);
        themeButtons[3] = findViewById(R.id.radio_blue);
        themeButtons[4] = findViewById(R.id.radio_green);
        themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = group.getCheckedRadioButtonId();
                // After clearCheck the id is -1, findViewById returns null, and the preview falls
                // back to the Normal tag.
                selectedRadio = findViewById(selectedId);
                // Each button needs a tag holding a theme string such as "AppTheme.TypeB", because
                // that tag is what gets previewed and saved.
                String selectedTheme = selectedRadio != null ? selectedRadio.getTag().toString(): "AppTheme.Normal";
                showPreview(selectedTheme);
            }
        });

        Button menuBtn = findViewById(R.id.titlebar_menuBtn);
        menuBtn.setVisibility(View.GONE);
        previewImage = findViewById(R.id.img_preview);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int deviceWidth = metrics.widthPixels;
        float subNaviFontSizePx = OTPApp.scale(deviceWidth, 36);
        this.titleView = findViewById(R.id.main_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subNaviFontSizePx);
        titleView.setText(R.string.menu_setting_bg);


        // Counts positions until the saved tag matches. For example, "AppTheme.TypeC" stops the
        // count at 3, so the fourth button gets checked.
        int selectedIndex = 0;
        String savedTag = AuthPrefs.getBackgroundColor(this);
        for (String tag : themeTags) {
            if (savedTag.equals(tag)) {
                break;
            }
            selectedIndex++;
        }
        // Checking the button fires the group listener, which sets selectedRadio. Leaving without
        // touching anything then compares equal and writes nothing.
        themeButtons[selectedIndex].setChecked(true);
        showPreview(savedTag);

    }

    /**
     * Compares the checked tag with the value AuthPrefs returns. When they differ, it writes the
     * new tag under "BACKGROUND_COLOR" in the private "mirae_fido_otp" preferences and returns
     * true; otherwise it returns false.
     */
    public final boolean saveThemeIfChanged() {
        String prevTheme = AuthPrefs.getBackgroundColor(this);
        String newTheme = selectedRadio != null ? selectedRadio.getTag().toString() : "AppTheme.Normal";
        if (!newTheme.equals(prevTheme)) {
            SharedPreferences.Editor edit = getSharedPreferences("mirae_fido_otp", Activity.MODE_PRIVATE).edit();
            edit.putString("BACKGROUND_COLOR", newTheme);
            // commit writes synchronously, so the value is stored before the restart dialog can
            // relaunch the app.
            edit.commit();
            return true;
        }
        return false;
    }

    public final void showPreview(String tag) {
        // Strips the prefix and lowercases the rest, so "AppTheme.TypeD" looks up drawable
        // "typed". getIdentifier gives 0 when no drawable has that name.
        String resName = tag.replace("AppTheme.", "").toLowerCase();
        int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
        previewImage.setImageResource(resId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        sendActivatedBroadcast();
    }

    public final void showRestartDialog() {
        MessageDialog md = new MessageDialog(this);
        final String stringCancel = getString(android.R.string.ok);
        String msg = getString(R.string.guide_change_theme);
        md.showOkMessage(msg, stringCancel, new MessageDialog.DialogCallback() {
            @Override
            public void onConfirm() {
                // Finishes every activity in the shared stack, this one included, then starts the
                // launch intent in a new task.
                finishAllActivities();

                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // The dialog can't be dismissed by back or outside touch, so confirming the restart is the
        // only way out.
        md.setCancelable(false);
        md.show();
    }


}
