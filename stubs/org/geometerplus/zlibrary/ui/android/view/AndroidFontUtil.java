// Stand-in for the e-book engine's font registry: the font files found, by family name.
package org.geometerplus.zlibrary.ui.android.view;

import java.io.File;
import java.util.Map;
import java.util.Set;

public class AndroidFontUtil {
    /**
     * Both start null and nothing here fills them, unlike FBReader's class, which fills them
     * itself.
     */
    public static Set<File> ourFileSet;
    public static Map<String, File[]> ourFontFileMap;
}
