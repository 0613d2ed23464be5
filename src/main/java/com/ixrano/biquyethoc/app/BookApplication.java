/*
 * Holds the preference keys that the reader reads from default shared preferences, such as view
 * mode, screen lock, font size and font family.
 */
package com.ixrano.biquyethoc.app;

import android.app.Application;

/**
 * The application; holds the keys of the reader's preferences in default shared preferences.
 */
public class BookApplication extends Application {
    /**
     * Boolean: night colours when true.
     */
    public static final String PREFERENCE_THEME = "theme_night";
    public static final String PREFERENCE_VIEW_MODE = "view_mode";
    public static final String PREFERENCE_SCREENLOCK = "screenlock";
    public static final String PREFERENCE_FONTSIZE_FBREADER = "fontsize_fb";
    public static final String PREFERENCE_FONTFAMILY_FBREADER = "fontfamily_fb";
}
