/*
 * Shared constants: an asset file name, a default brightness and a cover level.
 */
package com.ixrano.biquyethoc.utils;

public class Constants {
    public static final String EMPTY = "";

    public static final String fileReader = "biquyet.epub";
    public static final int DEFAULT_BRIGHTNESS = 70;
    public static final int COVER_LEVEL_1 = 1;
}
