// Stand-in for the e-book engine's text position: a paragraph, an element and a char in it.
package org.geometerplus.zlibrary.text.view;

/**
 * Concrete here with its own fields, whereas FBReader's ZLTextPosition is abstract and can also
 * order positions.
 */
public class ZLTextPosition {
    private final int paragraph;
    private final int element;
    private final int charIndex;

    public ZLTextPosition(int paragraph, int element, int charIndex) {
        this.paragraph = paragraph;
        this.element = element;
        this.charIndex = charIndex;
    }

    public int getParagraphIndex() {
        return paragraph;
    }

    public int getElementIndex() {
        return element;
    }

    public int getCharIndex() {
        return charIndex;
    }

    public boolean samePositionAs(ZLTextPosition p) {
        return p != null && paragraph == p.paragraph && element == p.element && charIndex == p.charIndex;
    }

    @Override
    public String toString() {
        return paragraph + "," + element + "," + charIndex;
    }
}
