/*
 * Turns a book file into a Book with its saved RecentInfo (load), parses it into an FBook for
 * reading (read), and writes the info back as JSON in the files directory (save). Positions are
 * stored as three-int arrays. An FBook holds a copy of the Book's info, so changes made while
 * reading reach disk only after they are copied back and saved.
 */
package com.ixrano.biquyethoc.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Opens books and keeps, per book, its recent info (position, font size, bookmarks) as JSON in the
 * app's files.
 */
public class Storage {
    private static final String TAG = Storage.class.getSimpleName();

    private final Context context;

    /**
     * One marked stretch of text between two positions; last is a millisecond timestamp and color
     * is an ARGB int.
     */
    public static class Bookmark {
        public String text;
        public String name;
        public int color;
        public long last;
        public ZLTextPosition start;
        public ZLTextPosition end;

        public Bookmark(String text, ZLTextPosition start, ZLTextPosition end) {
            this.text = text;
            this.start = start;
            this.end = end;
            // A new bookmark is stamped with the current time. The JSON constructor then
            // overwrites it with the saved value.
            this.last = System.currentTimeMillis();
        }

        Bookmark(JSONObject o) throws JSONException {
            this(o.getString("text"), position(o.getJSONArray("start")), position(o.getJSONArray("end")));
            // A name saved as null leaves no "name" key, because org.json's put with a null value
            // removes the key, so reading falls back to null. "color" and "last" must be present
            // or reading throws.
            name = o.optString("name", null);
            color = o.getInt("color");
            last = o.getLong("last");
        }

        JSONObject save() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("text", text);
            o.put("name", name);
            o.put("color", color);
            o.put("last", last);
            o.put("start", Storage.save(start));
            o.put("end", Storage.save(end));
            return o;
        }

        @Override
        public boolean equals(Object o) {
            // Two bookmarks are equal only when every field matches and both positions are the
            // same. Creating the same text twice gives different last values, so the two are not
            // equal.
            if (!(o instanceof Bookmark))
                return false;
            Bookmark b = (Bookmark) o;
            return Objects.equals(text, b.text) && Objects.equals(name, b.name) && color == b.color
                    && last == b.last && start.samePositionAs(b.start) && end.samePositionAs(b.end);
        }

        @Override
        public int hashCode() {
            // Among the positions, only the start's paragraph index is hashed, which equal
            // bookmarks always share.
            return Objects.hash(text, name, color, last, start.getParagraphIndex());
        }
    }

    /**
     * A named list type, so bookmark lists can be passed and copied as one type.
     */
    public static class Bookmarks extends ArrayList<Bookmark> {
        public Bookmarks() {
        }

        public Bookmarks(Collection<Bookmark> bookmarks) {
            super(bookmarks);
        }
    }

    /**
     * Per-book reading state: last position, the current font size, sizes keyed by name,
     * bookmarks, and the time of the last save.
     */
    public static class RecentInfo {
        public String title;
        public ZLTextPosition position;
        public Integer fontsize;
        public Map<String, Integer> fontsizes = new HashMap<>();
        public Bookmarks bookmarks = new Bookmarks();
        public long last;

        public RecentInfo() {
        }

        /**
         * The copy has its own bookmark list, holding the same bookmarks.
         */
        public RecentInfo(RecentInfo info) {
            title = info.title;
            position = info.position;
            fontsize = info.fontsize;
            fontsizes = new HashMap<>(info.fontsizes);
            bookmarks = new Bookmarks(info.bookmarks);
            last = info.last;
        }

        /**
         * Reads a saved info; a missing or damaged file throws a RuntimeException.
         */
        public RecentInfo(Context context, Uri uri) {
            try {
                // The whole file is read as UTF-8. "position" and "fontsize" are optional, but
                // "fontsizes", "bookmarks" and "last" are required, so a file without them fails
                // as damaged.
                JSONObject o = new JSONObject(new String(Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.UTF_8));
                if (o.has("position"))
                    position = position(o.getJSONArray("position"));
                if (o.has("fontsize"))
                    fontsize = o.getInt("fontsize");
                JSONObject sizes = o.getJSONObject("fontsizes");
                for (Iterator<String> i = sizes.keys(); i.hasNext(); ) {
                    String key = i.next();
                    fontsizes.put(key, sizes.getInt(key));
                }
                JSONArray list = o.getJSONArray("bookmarks");
                for (int i = 0; i < list.length(); i++)
                    bookmarks.add(new Bookmark(list.getJSONObject(i)));
                last = o.getLong("last");
            } catch (IOException | JSONException e) {
                // Both read and parse errors become a RuntimeException, which load catches and
                // logs.
                throw new RuntimeException(e);
            }
        }

        /**
         * Carries the font sizes that this info lacks and the later last value into it.
         */
        public void merge(Map<String, Integer> fontsizes, long last) {
            // Keys this info already has keep their own value. For example, this {a:12} merged
            // with {a:14, b:16} gives {a:12, b:16}.
            for (Map.Entry<String, Integer> e : fontsizes.entrySet()) {
                if (!this.fontsizes.containsKey(e.getKey()))
                    this.fontsizes.put(e.getKey(), e.getValue());
            }
            this.last = Math.max(this.last, last);
        }

        JSONObject save() throws JSONException {
            JSONObject o = new JSONObject();
            if (position != null)
                o.put("position", Storage.save(position));
            // A null fontsize removes the key, so reading it back leaves fontsize null again.
            o.put("fontsize", fontsize);
            // The "fontsizes" and "bookmarks" keys are always written, even when empty, because
            // the reading constructor requires them.
            o.put("fontsizes", new JSONObject(fontsizes));
            JSONArray list = new JSONArray();
            for (Bookmark b : bookmarks)
                list.put(b.save());
            o.put("bookmarks", list);
            o.put("last", last);
            return o;
        }
    }

    public static class Book {
        public Uri url;
        public RecentInfo info;
    }

    /**
     * A book opened for reading: its model and its own copy of the info.
     */
    public static class FBook {
        public BookModel model;
        public RecentInfo info;
    }

    public Storage(Context context) {
        this.context = context;
    }

    /**
     * Order is paragraph, element, char, the same order that position reads back.
     */
    static JSONArray save(ZLTextPosition p) {
        return new JSONArray().put(p.getParagraphIndex()).put(p.getElementIndex()).put(p.getCharIndex());
    }

    static ZLTextPosition position(JSONArray a) throws JSONException {
        return new ZLTextPosition(a.getInt(0), a.getInt(1), a.getInt(2));
    }

    /**
     * Only the local path is checked, so it works only for file URIs; the context is not used.
     */
    public static boolean exists(Context context, Uri uri) {
        return new File(uri.getPath()).exists();
    }

    public static String getTitle(RecentInfo info) {
        return info.title;
    }

    public File getStoragePath() {
        return context.getFilesDir();
    }

    public Uri recentUri(Book book) {
        // The info file is named after the book's file name plus ".json". For example, a book file
        // biquyet.epub gives biquyet.epub.json in the files directory.
        return Uri.fromFile(new File(getStoragePath(), new File(book.url.getPath()).getName() + ".json"));
    }

    /**
     * Moves the file into the folder, unless it is there already; gives where it is then.
     */
    public Uri move(Uri uri, File path) {
        File from = new File(uri.getPath());
        File to = new File(path, from.getName());
        // When the rename fails, it only logs, and the returned URI still names the target, which
        // may not exist.
        if (!to.equals(from) && !from.renameTo(to))
            Log.w(TAG, "Unable to move " + from + " to " + path);
        return Uri.fromFile(to);
    }

    /**
     * The book of the file, with its saved info when there is one; a damaged one is only logged.
     */
    public Book load(Uri uri) {
        Book book = new Book();
        book.url = uri;
        // An empty info is set first, so a missing or unreadable info file still yields a usable
        // Book.
        book.info = new RecentInfo();
        Uri recent = recentUri(book);
        if (exists(context, recent)) {
            try {
                book.info = new RecentInfo(context, recent);
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to read " + recent, e);
            }
        }
        return book;
    }

    public FBook read(Book book) {
        FBook fbook = new FBook();
        try {
            // The book is parsed from its local path. A read error is rethrown unchecked and never
            // reaches the caller as an IOException.
            fbook.model = BookModel.read(new File(book.url.getPath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The title goes onto the Book's info before the copy, so both infos carry it.
        book.info.title = fbook.model.Title;
        // The FBook's info gets its own map and bookmark list but shares the Bookmark objects and
        // the position.
        fbook.info = new RecentInfo(book.info);
        return fbook;
    }

    public void save(Book book) {
        // last is stamped before writing, so the saved value is the save time.
        book.info.last = System.currentTimeMillis();
        // The file is overwritten whole each time. A write or JSON error is only logged and the
        // previous content may be lost.
        try (OutputStream os = new FileOutputStream(new File(recentUri(book).getPath()))) {
            os.write(book.info.save().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Unable to save " + book.url, e);
        }
    }
}
