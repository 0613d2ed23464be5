/*
 * Joins the model's paragraphs into one text and keeps each paragraph's start offset, so it can
 * convert between ZLTextPosition and char offsets. A requested position waits in pending until the
 * text is laid out, then is scrolled to. Every scroll updates the engine's paragraph index and the
 * footer. Turning a page or finishing a scroll tells the listener, and bookmarks become background
 * spans over their offsets. Font, size and colours come from the saved info and the default shared
 * preferences in loadBook.
 */
package com.ixrano.biquyethoc.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrano.biquyethoc.R;
import com.ixrano.biquyethoc.app.BookApplication;
import com.ixrano.biquyethoc.app.Storage;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.view.ZLViewEnums;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.geometerplus.zlibrary.ui.android.view.AndroidFontUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the book's text with Android's own text view: one screen a page (paging) or scrolled
 * (continuous), a footer with the place in the book and the battery, and the bookmarks in their
 * colours. Taps on the left or right third turn pages, a tap in the middle asks for the menu, and a
 * long-press bookmarks the pressed paragraph.
 */
public class FBReaderView extends FrameLayout {
    private static final int DAY_BACKGROUND = 0xfffffbf0;
    private static final int DAY_TEXT = 0xff222222;
    private static final int NIGHT_BACKGROUND = 0xff121212;
    private static final int NIGHT_TEXT = 0xffcccccc;
    private static final int BOOKMARK_COLOR = 0xffffff00;

    public interface Listener {
        void onBookmarksUpdate();

        void onDismissDialog();

        void onScrollingFinished(ZLViewEnums.PageIndex index);

        void onSearchClose();

        void onDisplayMenuControl();
    }

    public enum Widgets {
        PAGING, CONTINUOUS
    }

    /**
     * Carries a start and end position through a Parcel as six ints: start's paragraph, element
     * and char, then end's.
     */
    public static class ZLTextIndexPosition implements Parcelable {
        public final ZLTextPosition start;
        public final ZLTextPosition end;

        public ZLTextIndexPosition(ZLTextPosition start, ZLTextPosition end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            for (ZLTextPosition p : new ZLTextPosition[]{start, end}) {
                dest.writeInt(p.getParagraphIndex());
                dest.writeInt(p.getElementIndex());
                dest.writeInt(p.getCharIndex());
            }
        }

        public static final Creator<ZLTextIndexPosition> CREATOR = new Creator<ZLTextIndexPosition>() {
            @Override
            public ZLTextIndexPosition createFromParcel(Parcel in) {
                // Java evaluates the arguments left to right, so the six reads come back in the
                // order writeToParcel wrote them.
                return new ZLTextIndexPosition(new ZLTextPosition(in.readInt(), in.readInt(), in.readInt()),
                        new ZLTextPosition(in.readInt(), in.readInt(), in.readInt()));
            }

            @Override
            public ZLTextIndexPosition[] newArray(int size) {
                return new ZLTextIndexPosition[size];
            }
        };
    }

    public Listener listener;
    public FBReaderApp app = new FBReaderApp();
    public Storage.FBook book;
    public int battery;

    private final ScrollView scroll;
    private final TextView text;
    private final TextView footer;
    private final LinearLayout hint;
    private Widgets widget = Widgets.PAGING;
    /**
     * Char offset where each paragraph starts in the joined text. It always has at least one
     * entry, so searches never see an empty array.
     */
    private int[] starts = new int[]{0};
    /**
     * A position asked for but not yet scrolled to because the layout or the scroll view's size
     * was not ready.
     */
    private ZLTextPosition pending;
    /**
     * The scroll Y last reported to the listener, or set by a jump or page turn, so scrollFinished
     * reports only real moves.
     */
    private int reportedY;

    private final Runnable scrollFinished = new Runnable() {
        @Override
        public void run() {
            // Runs 200 ms after the last scroll change in continuous mode and reports the
            // direction against reportedY, once a scroll comes to rest.
            int y = scroll.getScrollY();
            if (y != reportedY && listener != null)
                listener.onScrollingFinished(y > reportedY ? ZLViewEnums.PageIndex.next : ZLViewEnums.PageIndex.previous);
            reportedY = y;
        }
    };

    public FBReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = dp(16);
        text = new TextView(context);
        text.setPadding(pad, pad, pad, pad);
        text.setLineSpacing(0, 1.2f);
        scroll = new ScrollView(context);
        scroll.addView(text);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The bottom margin leaves the 24 dp strip for the footer, so text never runs under it.
        lp.bottomMargin = dp(24);
        addView(scroll, lp);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, dp(24), Gravity.BOTTOM));
        hint = new LinearLayout(context);
        int[] labels = {R.string.hint_previous, R.string.hint_menu, R.string.hint_next};
        int[] colors = {0xcc1565c0, 0xcc2e7d32, 0xcc1565c0};
        for (int i = 0; i < labels.length; i++) {
            TextView zone = new TextView(context);
            zone.setText(labels[i]);
            zone.setTextColor(Color.WHITE);
            zone.setGravity(Gravity.CENTER);
            zone.setBackgroundColor(colors[i]);
            // Three zones of equal weight match the thirds used by onSingleTapUp: previous, menu,
            // next.
            hint.addView(zone, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        hint.setVisibility(GONE);
        addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        text.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Posting waits until this layout pass ends. Until then applyPending would bail
                // out because isLayoutRequested is still true.
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        applyPending();
                    }
                });
            }
        });
        scroll.setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int x, int y, int ox, int oy) {
                positionShown();
                if (widget == Widgets.CONTINUOUS) {
                    removeCallbacks(scrollFinished);
                    postDelayed(scrollFinished, 200);
                }
            }
        });
    }

    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // For example, with width 900, x below 300 turns back, x above 600 turns forward, and
            // anything between asks for the menu.
            if (e.getX() < getWidth() / 3f)
                turn(false);
            else if (e.getX() > getWidth() * 2 / 3f)
                turn(true);
            else if (listener != null)
                listener.onDisplayMenuControl();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            // Only a mostly horizontal swipe turns, and a leftward swipe (negative vx) goes
            // forward.
            if (widget == Widgets.PAGING && Math.abs(vx) > Math.abs(vy))
                turn(vx < 0);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The press point is in this view's coordinates, which addBookmark converts to the
            // text's layout.
            addBookmark(e.getX(), e.getY());
        }
    });

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            hint.setVisibility(GONE);
        // The detector sees every event in both modes, so taps and long-presses work while
        // scrolling too.
        gestures.onTouchEvent(ev);
        // Paging turns only by taps and swipes: the text does not scroll under the finger.
        if (widget == Widgets.PAGING)
            return true;
        return super.dispatchTouchEvent(ev);
    }

    private int dp(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public void setWidget(Widgets widget) {
        this.widget = widget;
        scroll.setVerticalScrollBarEnabled(widget == Widgets.CONTINUOUS);
    }

    /**
     * The text view needs nothing of the window.
     */
    public void setWindow(Window window) {
    }

    /**
     * The text view needs nothing of the activity.
     */
    public void setActivity(Activity activity) {
    }

    public void loadBook(Storage.FBook fbook) {
        book = fbook;
        app.Model = fbook.model;
        List<String> paragraphs = fbook.model.Paragraphs;
        // For example, paragraphs "ab" and "cde" give the text "ab\n\ncde" and starts {0, 4}.
        starts = new int[Math.max(1, paragraphs.size())];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paragraphs.size(); i++) {
            if (i > 0)
                sb.append("\n\n");
            starts[i] = sb.length();
            sb.append(paragraphs.get(i));
        }
        // SPANNABLE lets bookmarksUpdate cast the text and add spans in place.
        text.setText(sb, TextView.BufferType.SPANNABLE);
        bookmarksUpdate();
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The font size in px is the book's saved size, then the preference, then 18 dp. Since
        // book is already set, the size also goes into the book's info.
        setFontsizeFB(fbook.info.fontsize != null ? fbook.info.fontsize : shared.getInt(BookApplication.PREFERENCE_FONTSIZE_FBREADER, dp(18)));
        setFontFB(shared.getString(BookApplication.PREFERENCE_FONTFAMILY_FBREADER, app.ViewOptions.getTextStyleCollection().getBaseStyle().FontFamilyOption.getValue()));
        configColorProfile(shared);
        // The position goes last, because the font changes above each re-aim at the place they
        // read and would otherwise override it.
        gotoPosition(fbook.info.position != null ? fbook.info.position : new ZLTextPosition(0, 0, 0));
    }

    private int paragraphAt(int offset) {
        // A miss gives -(insertion point) - 1, so -i - 2 is the paragraph that started before the
        // offset. With starts {0, 4}, offset 2 gives -2 and then paragraph 0; offset 4 gives
        // paragraph 1.
        int i = Arrays.binarySearch(starts, offset);
        return Math.max(0, i >= 0 ? i : -i - 2);
    }

    private int offsetOf(ZLTextPosition p) {
        // The paragraph index is clamped into range and the char index is capped at the
        // paragraph's end, which is before its "\n\n". With starts {0, 4}, the position (0, 0, 10)
        // gives min(2, 10) = 2. The element index is ignored.
        int paragraph = Math.max(0, Math.min(starts.length - 1, p.getParagraphIndex()));
        int end = paragraph + 1 < starts.length ? starts[paragraph + 1] - 2 : text.length();
        return Math.min(end, starts[paragraph] + p.getCharIndex());
    }

    /**
     * The place shown: the first char of the top line, or the place asked for until it is shown.
     */
    public ZLTextPosition getPosition() {
        Layout layout = text.getLayout();
        if (pending != null || layout == null)
            return pending != null ? pending : new ZLTextPosition(0, 0, 0);
        // Layout coordinates exclude the top padding, so it is subtracted from the scroll Y. The
        // element index of the result is always 0.
        int offset = layout.getLineStart(layout.getLineForVertical(scroll.getScrollY() - text.getPaddingTop()));
        int paragraph = paragraphAt(offset);
        return new ZLTextPosition(paragraph, 0, offset - starts[paragraph]);
    }

    public void gotoPosition(ZLTextPosition p) {
        pending = p;
        // The engine's paragraph is updated at once, even if the scroll has to wait for layout.
        app.ParagraphIndex = p.getParagraphIndex();
        applyPending();
    }

    public void gotoPosition(ZLTextIndexPosition p) {
        gotoPosition(p.start);
    }

    public void gotoPosition(TOCTree.Reference r) {
        gotoPosition(new ZLTextPosition(r.ParagraphIndex, 0, 0));
    }

    private void applyPending() {
        Layout layout = text.getLayout();
        // It waits without a layout, without a measured scroll view, or while a layout is pending.
        // The layout-change listener calls it again later.
        if (pending == null || layout == null || scroll.getHeight() == 0 || text.isLayoutRequested())
            return;
        int line = layout.getLineForOffset(offsetOf(pending));
        // pending is cleared before scrolling, because the scroll listener's getPosition would
        // otherwise still return it.
        pending = null;
        scroll.scrollTo(0, line == 0 ? 0 : layout.getLineTop(line) + text.getPaddingTop());
        // The jump counts as reported, so scrollFinished will not take it for a page turn.
        reportedY = scroll.getScrollY();
        positionShown();
    }

    /**
     * Tells the engine and the footer the place now shown.
     */
    private void positionShown() {
        app.ParagraphIndex = getPosition().getParagraphIndex();
        invalidateFooter();
    }

    /**
     * One screen on or back, the next page starting at the line that the last one cut.
     */
    private void turn(boolean forward) {
        Layout layout = text.getLayout();
        if (layout == null)
            return;
        int y = scroll.getScrollY();
        int h = scroll.getHeight();
        int top = text.getPaddingTop();
        int target;
        if (forward) {
            // A screen whose bottom already reaches the end of the text does not move forward.
            if (y + h >= text.getHeight())
                return;
            // The page starts at the top of the line cut by the bottom edge, so that line shows
            // whole. For example, y 0, h 1000, padding 48, and a line at 952 with top 930 give a
            // target of 978.
            target = layout.getLineTop(layout.getLineForVertical(y + h - top)) + top;
            // A line taller than the screen would give a target at or above y; one full screen is
            // used instead.
            if (target <= y)
                target = y + h;
        } else {
            if (y == 0)
                return;
            int line = layout.getLineForVertical(Math.max(0, y - h - top));
            // The line at y - h starts above that point, so the next line is taken and the earlier
            // page starts with a whole line.
            if (layout.getLineTop(line) + top < y - h)
                line++;
            target = line == 0 ? 0 : layout.getLineTop(line) + top;
        }
        scroll.scrollTo(0, target);
        // reportedY follows the turn so the debounced scroll callback does not report it twice.
        reportedY = scroll.getScrollY();
        if (listener != null)
            listener.onScrollingFinished(forward ? ZLViewEnums.PageIndex.next : ZLViewEnums.PageIndex.previous);
    }

    private void addBookmark(float x, float y) {
        Layout layout = text.getLayout();
        if (layout == null || book == null)
            return;
        // Touch Y is turned into layout Y by adding the scroll and removing the top padding.
        int line = layout.getLineForVertical((int) y + scroll.getScrollY() - text.getPaddingTop());
        int paragraph = paragraphAt(layout.getOffsetForHorizontal(line, x - text.getPaddingLeft()));
        String s = book.model.Paragraphs.get(paragraph);
        // The bookmark covers the whole pressed paragraph, from char 0 to its length. It is added
        // to this view's copy of the info and nothing is saved to disk here.
        Storage.Bookmark b = new Storage.Bookmark(s, new ZLTextPosition(paragraph, 0, 0), new ZLTextPosition(paragraph, 0, s.length()));
        b.color = BOOKMARK_COLOR;
        book.info.bookmarks.add(b);
        bookmarksUpdate();
        if (listener != null)
            listener.onBookmarksUpdate();
    }

    /**
     * Colours the text of each bookmark with the bookmark's colour.
     */
    public void bookmarksUpdate() {
        // The cast holds once loadBook has set the text as SPANNABLE.
        Spannable s = (Spannable) text.getText();
        // All old background spans go first, so deleted bookmarks lose their colour.
        for (BackgroundColorSpan span : s.getSpans(0, s.length(), BackgroundColorSpan.class))
            s.removeSpan(span);
        if (book == null)
            return;
        for (Storage.Bookmark b : book.info.bookmarks)
            s.setSpan(new BackgroundColorSpan(0x99000000 | (b.color & 0xffffff)), offsetOf(b.start), offsetOf(b.end), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void showControls() {
        hint.setVisibility(VISIBLE);
    }

    public void invalidateFooter() {
        int length = Math.max(1, text.length());
        // The percentage is the top char's offset over the text length, with length at least 1 for
        // an empty text. For example, offset 350 of 1000 gives 35.
        int percent = offsetOf(getPosition()) * 100 / length;
        footer.setText(getContext().getString(R.string.footer, percent, battery));
    }

    public void configColorProfile(SharedPreferences shared) {
        boolean night = shared.getBoolean(BookApplication.PREFERENCE_THEME, false);
        setBackgroundColor(night ? NIGHT_BACKGROUND : DAY_BACKGROUND);
        text.setTextColor(night ? NIGHT_TEXT : DAY_TEXT);
        footer.setTextColor(night ? NIGHT_TEXT : DAY_TEXT);
    }

    public void updateTheme() {
        configColorProfile(PreferenceManager.getDefaultSharedPreferences(getContext()));
    }

    public int getFontsizeFB() {
        return app.ViewOptions.getTextStyleCollection().getBaseStyle().FontSizeOption.getValue();
    }

    public void setFontsizeFB(int size) {
        app.ViewOptions.getTextStyleCollection().getBaseStyle().FontSizeOption.setValue(size);
        // The value stored is the one read back from the option, so the info holds what the engine
        // kept.
        if (book != null)
            book.info.fontsize = getFontsizeFB();
        // The place is read before the size changes and asked for again after, so the reader stays
        // at the same text.
        ZLTextPosition p = getPosition();
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getFontsizeFB());
        gotoPosition(p);
    }

    /**
     * A basic family by name, or the file of a family that AndroidFontUtil found.
     */
    public void setFontFB(String font) {
        app.ViewOptions.getTextStyleCollection().getBaseStyle().FontFamilyOption.setValue(font);
        Typeface typeface = Typeface.create(font, Typeface.NORMAL);
        // The first non-null font file found for the name replaces the typeface created by name.
        File[] files = AndroidFontUtil.ourFontFileMap == null ? null : AndroidFontUtil.ourFontFileMap.get(font);
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i] != null) {
                typeface = Typeface.createFromFile(files[i]);
                break;
            }
        }
        ZLTextPosition p = getPosition();
        text.setTypeface(typeface);
        gotoPosition(p);
    }

    /**
     * Lays the text out again at the place shown.
     */
    public void reset() {
        // pending is set before the relayout, so the place shown is restored once layout finishes.
        gotoPosition(getPosition());
        text.requestLayout();
    }
}
