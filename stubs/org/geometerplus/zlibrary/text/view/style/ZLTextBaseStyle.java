// Stand-in for the e-book engine's base text style: the font family and size of the text.
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.core.options.ZLStringOption;

public class ZLTextBaseStyle {
    /**
     * Only family and size, unlike FBReader's fuller base style.
     */
    public final ZLStringOption FontFamilyOption = new ZLStringOption("sans-serif");
    public final ZLIntegerRangeOption FontSizeOption = new ZLIntegerRangeOption(15, 100, 24);
}
