package com.alnolia.otp.android.mirae.multiid;

import android.os.CountDownTimer;

import com.alnolia.otp.android.mirae.multiid.market.R;

/**
 * Counts the push expiry down once per second and updates the remaining-time bar and label.
 */
public class PushCountdownTimer extends CountDownTimer{
    public PushTimerListener listener;

    public PushCountdownTimer(int expireTime, PushTimerListener listener) {
        // expireTime 30 gives 31*1000-5 = 30995 ms, so the first tick shows 30 and the count still
        // finishes.
        super((1 + expireTime) * 1000 - 5, 1000);
        this.listener = listener;
    }

    public interface PushTimerListener {}

    @Override
    public void onTick(long millisecondsUntilFinished) {
        long secondsUntilFinished = millisecondsUntilFinished / 1000;

        // The listener must be a DisplayPushData.PushTimerHolder, or this cast throws.
        DisplayPushData.PushTimerHolder timerHolder = (DisplayPushData.PushTimerHolder) this.listener;

        timerHolder.activity.remainTimerBar.setProgress((int) secondsUntilFinished);
        timerHolder.activity.textRemainTime.setText(timerHolder.activity.getString(R.string.display_remain_time, (int)secondsUntilFinished));
    }

    @Override
    public void onFinish() {
        DisplayPushData.PushTimerHolder timerHolder = (DisplayPushData.PushTimerHolder) this.listener;
        timerHolder.activity.showPushExpired();
    }
}
