/*
 * Base for the app's screens. It keeps every live instance in one shared ActivityStack list. For
 * subclasses whose usesKillReceiver returns true, it also listens for the kill broadcast and
 * finishes the screen when it arrives. Instances are added in onCreate and removed in onDestroy,
 * so finishAllActivities reaches every screen created and not yet destroyed. Registering and
 * unregistering check usesKillReceiver separately, so it must give the same answer for an
 * instance's whole life.
 */
package com.alnolia.otp.android.mirae.multiid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.otp.ActivityStack;

public abstract class BaseActivity extends AppCompatActivity {
    public ActivityStack activityStack;
    public BroadcastReceiver killReceiver;

    public BaseActivity() {
        // shared stack of open activities, created on first use
        if (ActivityStack.instance == null) {
            ActivityStack.instance = new ActivityStack();
        }
        this.activityStack = ActivityStack.instance;
        // Built for every instance, but registered only when usesKillReceiver is true.
        this.killReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null && action.equals("com.otp.broadcast.APPLICATION_KILL")) {
                    finish();
                }
            }
        };
    }

    // whether this screen listens for the application kill broadcast
    public abstract boolean usesKillReceiver();

    public void onClickMenu(View v) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    public void onClickPrev(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityStack.activities.add(this);
        if (usesKillReceiver()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.otp.broadcast.APPLICATION_KILL");
            // From API 33 the receiver is registered as not exported, so only this app's
            // broadcasts reach it. Older versions use the overload without flags.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(killReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(killReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.activityStack.activities.remove(this);
        if (usesKillReceiver()) unregisterReceiver(killReceiver);
    }

    public void finishAllActivities() {
        // finish only schedules destruction, and each removal happens later in onDestroy, not
        // while this loop walks the list.
        for (Activity activity : this.activityStack.activities) {
            activity.finish();
        }
    }

    public void sendActivatedBroadcast() {
        Intent intent = new Intent("com.otp.broadcast.APPLICATION_ACTIVATED");
        // Scoped to this package, so only the app's own receivers get the notice.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
