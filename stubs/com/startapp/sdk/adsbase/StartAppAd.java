// Stand-in for the StartApp ad SDK: an ad service is not rebuilt. Nothing is shown; each call
// only says in the log what it was asked.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppAd {
    private static final String TAG = "StartAppAd";

    public enum AdMode {
        REWARDED_VIDEO
    }

    public StartAppAd(Context context) {
    }

    public static void showAd(Context context) {
        // Only logs here, unlike the StartApp SDK, which shows an interstitial ad.
        Log.i(TAG, "showAd: interstitial asked, none shown");
    }

    public void loadAd(AdMode mode) {
        Log.i(TAG, "loadAd: " + mode + " asked, none loaded");
    }

    public static void onBackPressed(Context context) {
        Log.i(TAG, "onBackPressed: no ad shown");
    }
}
