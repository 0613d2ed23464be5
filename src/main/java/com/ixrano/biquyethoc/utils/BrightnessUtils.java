/*
 * Sets the current activity window's screen brightness from a 0 to MAX value, or hands it back to
 * the system setting. Only that window's attributes change.
 */
package com.ixrano.biquyethoc.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Sets the brightness of the activity's window.
 */
public class BrightnessUtils {
    /**
     * The brightness seek bar's range.
     */
    public static final int MAX = 100;

    public static void setBrightness(Activity activity, int value) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Maps 0..MAX onto 0..1; for example, 50 gives 0.5.
        lp.screenBrightness = value / (float) MAX;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Hands the brightness back to the system.
     */
    public static void setDefaultBrightness(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE tells the window to follow the system brightness again.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(lp);
    }
}
