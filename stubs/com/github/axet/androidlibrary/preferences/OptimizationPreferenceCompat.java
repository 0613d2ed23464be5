// Stand-in for the widget library's OptimizationPreferenceCompat: whether an activity takes an intent.
package com.github.axet.androidlibrary.preferences;

import android.content.Context;
import android.content.Intent;

public class OptimizationPreferenceCompat {
    public static boolean isCallable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
