package com.alnolia.otp.android.mirae.multiid;

import android.os.CountDownTimer;

/**
 * Counts the push expiry down once per second and hands each tick and the end to its listener,
 * which updates the remaining-time bar and label.
 */
public class PushCountdownTimer extends CountDownTimer{
    public PushTimerListener listener;

    public PushCountdownTimer(int expireTime, PushTimerListener listener) {
        // expireTime 30 gives 31*1000-5 = 30995 ms, so the first tick shows 30 and the count still
        // finishes.
        super((1 + expireTime) * 1000 - 5, 1000);
        this.listener = listener;
    }

    /** Receives each second's tick and the end of the count. */
    public interface PushTimerListener {
        void onTick(int remainSeconds);

        void onFinish();
    }

    @Override
    public void onTick(long millisecondsUntilFinished) {
        long secondsUntilFinished = millisecondsUntilFinished / 1000;

        this.listener.onTick((int) secondsUntilFinished);
    }

    @Override
    public void onFinish() {
        this.listener.onFinish();
    }
}
