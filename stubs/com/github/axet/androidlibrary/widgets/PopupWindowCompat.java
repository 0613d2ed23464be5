// Stand-in for the widget library's PopupWindowCompat: shows a popup under its anchor.
package com.github.axet.androidlibrary.widgets;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopupWindowCompat {
    public static void showAsTooltip(PopupWindow w, View anchor, int gravity) {
        w.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        w.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        w.setOutsideTouchable(true);
        w.setBackgroundDrawable(new ColorDrawable(ThemeUtils.getThemeColor(anchor.getContext(), android.R.attr.colorBackground)));
        w.showAsDropDown(anchor, 0, 0, gravity);
    }
}
