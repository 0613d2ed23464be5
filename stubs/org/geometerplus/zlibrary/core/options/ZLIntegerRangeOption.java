// Stand-in for the e-book engine's integer option: one value, kept in memory within its range.
package org.geometerplus.zlibrary.core.options;

public class ZLIntegerRangeOption {
    public final int MinValue;
    public final int MaxValue;
    /**
     * Kept in memory only, whereas FBReader's option saves its value to its config store.
     */
    private int value;

    public ZLIntegerRangeOption(int min, int max, int value) {
        MinValue = min;
        MaxValue = max;
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(MinValue, Math.min(MaxValue, value));
    }
}
