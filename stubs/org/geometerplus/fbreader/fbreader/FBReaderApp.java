// Stand-in for the e-book engine's application object: the open book's model, the view options,
// and the paragraph shown, which the reader view keeps up to date.
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.options.ViewOptions;

public class FBReaderApp {
    public final ViewOptions ViewOptions = new ViewOptions();
    public BookModel Model;
    /**
     * A plain field that the caller must set, whereas FBReader's app takes the position from its
     * text view.
     */
    public int ParagraphIndex;

    /**
     * The deepest entry at or before the paragraph shown; null with no book.
     */
    public TOCTree getCurrentTOCElement() {
        return Model == null ? null : find(Model.TOCTree, null);
    }

    private TOCTree find(TOCTree tree, TOCTree found) {
        for (TOCTree t : tree.subtrees()) {
            if (t.getReference().ParagraphIndex > ParagraphIndex)
                break;
            found = find(t, t);
        }
        return found;
    }
}
