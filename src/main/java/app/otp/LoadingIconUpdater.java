/*
 * Runnable that sets the OTP screen's countdown icon to one of six loading images, each looked up
 * through a theme attribute. OtpTimerTask builds one on each tick with the remaining seconds and a
 * frame number and posts it to the activity's handler. The image view is therefore touched on the
 * handler's thread, not on the timer thread.
 */
package app.otp;

import com.alnolia.otp.android.mirae.multiid.OTPGenerateActivity;
import com.alnolia.otp.android.mirae.multiid.market.R;

import theme.ThemeUtils;

public class LoadingIconUpdater implements Runnable {

    private final OTPGenerateActivity activity;
    /**
     * Seconds left in the current refresh interval; this class only compares it with zero.
     */
    private final int seconds;
    /**
     * Image to show (1 to 6) while seconds is not zero.
     */
    private final int frame;

    public LoadingIconUpdater(OTPGenerateActivity activity, int seconds, int frame) {
        this.activity = activity;
        this.seconds = seconds;
        this.frame = frame;
    }

    @Override
    public void run() {
        // When no seconds are left, the sixth image is shown whatever frame was passed.
        if (seconds == 0) {
            activity.remainImageView.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.loading_6));
        } else {
            // A frame outside 1 to 6 leaves the icon unchanged.
            if (frame == 1) {
                // setImageResource receives the resource id that ThemeUtils.resolveAttr returns
                // for the attribute on this activity.
                activity.remainImageView.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.loading_1));
            } else if (frame == 2) {
                activity.remainImageView.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.loading_2));
            } else if (frame == 3) {
                activity.remainImageView.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.loading_3));
            } else if (frame == 4) {
                activity.remainImageView.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.loading_4));
            } else if (frame == 5) {
                activity.remainImageView.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.loading_5));
            } else if (frame == 6) {
                activity.remainImageView.setImageResource(ThemeUtils.resolveAttr(activity, R.attr.loading_6));
            }
        }
    }
}
