/*
 * Stores the reader's settings in one private SharedPreferences file: whether the guide is hidden,
 * the first-run flag, the brightness level and the auto-brightness flag. The constructor creates
 * one Editor that every setter reuses. Each getter supplies its own default when its key is
 * absent.
 */
package com.ixrano.biquyethoc.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private static final String PREF_NAME = "READER_BOOK";
    private static final String KEY_FIRST_RUN_APP = "run_app_the_first";
    private static final String KEY_DISPLAY_GUIDE = "guide_app";
    private static final String KEY_BRIGHTNESS = "brightness";
    private static final String KEY_IS_BRIGHTNESS_AUTO = "brightness_auto";

    public SessionManager( Context context) {
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.editor = pref.edit();
    }


    /**
     * apply saves asynchronously, so a read right after this call still sees the new value in
     * memory.
     */
    public void setHideGuide(boolean value){
        editor.putBoolean(KEY_DISPLAY_GUIDE,value).apply();
    }
    public boolean isHideGuide(){
        return pref.getBoolean(KEY_DISPLAY_GUIDE,false);
    }

    public void setFirstRunApp(boolean value){
        editor.putBoolean(KEY_FIRST_RUN_APP,value).apply();
    }
    /**
     * Defaults to true, so a fresh install reports a first run until setFirstRunApp(false) is
     * stored.
     */
    public boolean getFirstRunApp(){
        return pref.getBoolean(KEY_FIRST_RUN_APP,true);
    }

    /**
     * commit writes to disk synchronously, unlike the apply used for the guide and first-run
     * flags.
     */
    public void setBrightness(int value){
        editor.putInt(KEY_BRIGHTNESS,value).commit();
    }
    public int getBrightness(){
        // Falls back to Constants.DEFAULT_BRIGHTNESS (70) when nothing is stored.
        return pref.getInt(KEY_BRIGHTNESS,Constants.DEFAULT_BRIGHTNESS);
    }

    public void setAutoBrightness(boolean value){
        editor.putBoolean(KEY_IS_BRIGHTNESS_AUTO,value).commit();
    }
    public boolean isBrightnessAuto(){
        return pref.getBoolean(KEY_IS_BRIGHTNESS_AUTO,false);
    }

}
