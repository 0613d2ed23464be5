// Stand-in for the e-book engine's view enums: which page a turn went to.
package org.geometerplus.zlibrary.core.view;

public interface ZLViewEnums {
    enum PageIndex {
        previous, current, next
    }
}
