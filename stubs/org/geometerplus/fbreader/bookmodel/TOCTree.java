// Stand-in for the e-book engine's table-of-contents tree: an entry's title, its place in the
// text, and its sub-entries.
package org.geometerplus.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.List;

public class TOCTree {
    /**
     * Holds only the paragraph number, whereas FBReader's Reference also carries the text model it
     * points into.
     */
    public static class Reference {
        public final int ParagraphIndex;

        public Reference(int paragraphIndex) {
            ParagraphIndex = paragraphIndex;
        }
    }

    private final List<TOCTree> subtrees = new ArrayList<>();
    private final String text;
    private final Reference reference;

    public TOCTree(TOCTree parent, String text, Reference reference) {
        this.text = text;
        this.reference = reference;
        if (parent != null)
            parent.subtrees.add(this);
    }

    public String getText() {
        return text;
    }

    public Reference getReference() {
        return reference;
    }

    public boolean hasChildren() {
        return !subtrees.isEmpty();
    }

    public List<TOCTree> subtrees() {
        return subtrees;
    }
}
