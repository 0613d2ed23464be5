// Stand-in for the e-book engine's book model: the title, the text as paragraphs and the table of
// contents of an EPUB file, read with epub4j.
package org.geometerplus.fbreader.bookmodel;

import android.text.Html;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.documentnode.epub4j.domain.Book;
import io.documentnode.epub4j.domain.Resource;
import io.documentnode.epub4j.domain.SpineReference;
import io.documentnode.epub4j.domain.TOCReference;
import io.documentnode.epub4j.epub.EpubReader;

public class BookModel {
    public final String Title;
    public final List<String> Paragraphs = new ArrayList<>();
    public final TOCTree TOCTree = new TOCTree(null, null, null);
    private final Map<String, Integer> firstParagraph = new HashMap<>();

    private BookModel(Book book) throws IOException {
        Title = book.getTitle();
        for (SpineReference s : book.getSpine().getSpineReferences()) {
            firstParagraph.put(s.getResource().getHref(), Paragraphs.size());
            String html = new String(s.getResource().getData(), s.getResource().getInputEncoding());
            int body = html.indexOf("<body");
            // Only plain text is kept: toString drops the styles that Html.fromHtml gives, and
            // blank lines are skipped, unlike FBReader's model, which keeps the formatting.
            String text = Html.fromHtml(body < 0 ? html : html.substring(body)).toString();
            for (String p : text.split("\n")) {
                if (!p.trim().isEmpty())
                    Paragraphs.add(p.trim());
            }
        }
        addTOC(TOCTree, book.getTableOfContents().getTocReferences());
    }

    private void addTOC(TOCTree parent, List<TOCReference> references) {
        for (TOCReference r : references) {
            Resource resource = r.getResource();
            Integer index = resource == null ? null : firstParagraph.get(resource.getHref());
            TOCTree tree = new TOCTree(parent, r.getTitle(), new TOCTree.Reference(index == null ? 0 : index));
            addTOC(tree, r.getChildren());
        }
    }

    public static BookModel read(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            return new BookModel(new EpubReader().readEpub(is));
        }
    }
}
