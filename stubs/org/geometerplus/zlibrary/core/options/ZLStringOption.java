// Stand-in for the e-book engine's string option: one value, kept in memory.
package org.geometerplus.zlibrary.core.options;

public class ZLStringOption {
    /**
     * Kept in memory only, unlike FBReader's stored option.
     */
    private String value;

    public ZLStringOption(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
