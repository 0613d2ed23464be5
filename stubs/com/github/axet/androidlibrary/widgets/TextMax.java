// Stand-in for the widget library's TextMax: a plain layout around a text.
package com.github.axet.androidlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TextMax extends FrameLayout {
    public TextMax(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
