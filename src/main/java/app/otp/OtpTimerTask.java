/*
 * Timer task that turns the server-second value into a countdown within the OTP refresh interval.
 * It posts the matching loading icon to the UI handler, and when the countdown hits zero it stops
 * the refresh timer and calls verifyOwner. OtpDataManager.createTime picks the interval: "1" gives
 * 30 seconds, "2" gives 15, and null or anything else gives 60.
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.OTPGenerateActivity;
import com.alnolia.otp.android.mirae.multiid.OtpDataManager;

import java.util.TimerTask;

public class OtpTimerTask extends TimerTask {

    private final OTPGenerateActivity activity;

    public OtpTimerTask(OTPGenerateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        int elapsed = activity.getServerSecond();
        String createTime = OtpDataManager.createTime;

        int refreshInterval = 60;
        if (createTime != null) {
            if (createTime.equals("1")) {
                refreshInterval = 30;
            } else if (OtpDataManager.createTime.equals("2")) {
                refreshInterval = 15;
            }
        }

        // Example with a 30-second interval and elapsed 42: remaining is 18 % 30 = 18 and the step
        // is 5. The loop passes thresholds 5, 10 and 15, then stops at 20, so the stage is 4.
        // Since remaining stays below the interval, the stage never goes past 6.
        int remaining = (60 - elapsed) % refreshInterval;
        int stage = 1;
        // a 15-second interval gives a step of 2.5
        float step = refreshInterval / 6f;

        // pick the loading frame (1-6) that matches the remaining seconds
        while (stage < 7 && remaining > (int) (step * stage)) {
            stage++;
        }

        activity.handler.post(new LoadingIconUpdater(activity, remaining, stage));

        // The icon for zero is posted before the timer is stopped and the owner check starts.
        if (remaining == 0) {
            activity.stopRefreshTimer();
            activity.verifyOwner();
        }
    }
}
