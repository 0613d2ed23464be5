// Stand-in for the widget library's ScreenlockPreference: keeps the screen on while the activity
// shows, when the boolean preference under the key says so.
package com.github.axet.androidlibrary.preferences;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

public class ScreenlockPreference {
    public static void onResume(Activity activity, String key) {
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false))
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            onPause(activity, key);
    }

    public static void onPause(Activity activity, String key) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
