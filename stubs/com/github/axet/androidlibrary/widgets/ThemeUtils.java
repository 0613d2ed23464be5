// Stand-in for the widget library's ThemeUtils: dp to pixels, and a colour of the theme.
package com.github.axet.androidlibrary.widgets;

import android.content.Context;
import android.util.TypedValue;

public class ThemeUtils {
    public static int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
