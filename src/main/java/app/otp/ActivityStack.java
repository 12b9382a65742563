package app.otp;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityStack {
    /**
     * Starts null; the first BaseActivity creates it.
     */
    public static ActivityStack instance = null;
    public ArrayList<Activity> activities = null;

    /**
     * Each new stack starts with an empty activity list.
     */
    public ActivityStack() {
        activities = new ArrayList<>();
    }
}
