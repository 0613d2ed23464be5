// Stand-in for the e-book engine's style collection: it holds the base style only.
package org.geometerplus.zlibrary.text.view.style;

public class ZLTextStyleCollection {
    /**
     * Base style only; FBReader's collection also holds styles for each kind of text.
     */
    private final ZLTextBaseStyle baseStyle = new ZLTextBaseStyle();

    public ZLTextBaseStyle getBaseStyle() {
        return baseStyle;
    }
}
