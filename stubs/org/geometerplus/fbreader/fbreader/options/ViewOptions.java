// Stand-in for the e-book engine's view options: the text styles.
package org.geometerplus.fbreader.fbreader.options;

import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

public class ViewOptions {
    /**
     * Text styles only, unlike FBReader's ViewOptions, which holds many view settings.
     */
    private final ZLTextStyleCollection collection = new ZLTextStyleCollection();

    public ZLTextStyleCollection getTextStyleCollection() {
        return collection;
    }
}
