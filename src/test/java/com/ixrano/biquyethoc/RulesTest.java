/*
 * Checks the rules and failure paths under the user tasks: a failed copy or unreadable book, font
 * discovery in the external Fonts folder, the end stops of font size and brightness, marking of
 * the current chapter, when and how the recent file is rewritten, the bookmark popup and swipe
 * gestures. Like JobsTest it uses AppTest's launch() and helpers and the recent file that stores
 * the position, bookmarks and font sizes. Most tests spoil or replace something on disk before
 * launch() so the app meets it while starting.
 */
package com.ixrano.biquyethoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrano.biquyethoc.adapters.FontAdapter;
import com.ixrano.biquyethoc.adapters.TOCAdapter;
import com.ixrano.biquyethoc.app.BookApplication;
import com.ixrano.biquyethoc.app.Storage;
import com.ixrano.biquyethoc.fragment.BookmarkFragment;
import com.ixrano.biquyethoc.fragment.BottomSheetMenu;
import com.ixrano.biquyethoc.fragment.MenuBookControl;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends AppTest {

    @Test
    public void failedCopyIsTold() throws Exception {
        File cache = app.getCacheDir();
        // Replacing the cache folder with a plain file makes the copy of the book fail.
        Files.delete(cache.toPath());
        assertTrue(cache.createNewFile());
        launch();
        // After the failure the reader activity is never reached (main stays null) and the
        // launcher activity shows the message as its only content.
        assertNull(main);
        TextView message = (TextView) ((ViewGroup) splash.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(message.getText().toString().startsWith("The book could not be opened"));
    }

    @Test
    public void fontsAreFoundOnlyInTrueTypeFiles() throws Exception {
        // With no Fonts folder yet, enumerateFonts gives null rather than an empty map.
        assertNull(FontAdapter.enumerateFonts());
        // The external Fonts folder, as FontAdapter took it when the sandbox first loaded it.
        Field folder = FontAdapter.class.getDeclaredField("FONTS");
        folder.setAccessible(true);
        File fonts = (File) folder.get(null);
        fonts.mkdirs();
        try (InputStream font = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
            Files.copy(font, new File(fonts, "clock.ttf").toPath());
        }
        // A .ttf file that is not a font, which must be skipped.
        Files.write(new File(fonts, "notes.ttf").toPath(), "not a font".getBytes(StandardCharsets.UTF_8));
        // Counting the process's open file descriptors before and after proves enumerateFonts
        // closes every file it opens, including the broken one.
        int open = new File("/proc/self/fd").list().length;
        HashMap<String, String> found = FontAdapter.enumerateFonts();
        assertEquals(open, new File("/proc/self/fd").list().length);
        assertEquals(1, found.size());
        // Keys are absolute file paths; the value is the font's name followed by its style.
        assertEquals("AndroidClock1000002012 Regular", found.get(new File(fonts, "clock.ttf").getAbsolutePath()));
        launch();
        reader.displayBottomSheetMenu();
        idle();
        FontAdapter list = (FontAdapter) ((RecyclerView) shown(BottomSheetMenu.class).getView().findViewById(R.id.rv_font_type)).getAdapter();
        // The three built-in choices plus the one font found; the list shows the name without the
        // style.
        assertEquals(4, list.getItemCount());
        assertEquals("AndroidClock1000002012", list.ff.get(3).name);
        // The folder outlives the test in this sandbox.
        Files.delete(new File(fonts, "clock.ttf").toPath());
        Files.delete(new File(fonts, "notes.ttf").toPath());
    }

    @Test
    public void fontSizeAndBrightnessStopAtTheirEnds() throws Exception {
        launch();
        // 15 is the smallest size: minus leaves it unchanged.
        reader.setFontSize(15);
        reader.displayBottomSheetMenu();
        idle();
        View sheet = shown(BottomSheetMenu.class).getView();
        sheet.findViewById(R.id.read_setting_tv_font_minus).performClick();
        assertEquals(15, view.getFontsizeFB());
        ((SeekBar) sheet.findViewById(R.id.read_setting_font_size)).setProgress(84);
        // Two plus presses from progress 84 must end at 100, and the size stops there.
        sheet.findViewById(R.id.read_setting_tv_font_plus).performClick();
        sheet.findViewById(R.id.read_setting_tv_font_plus).performClick();
        assertEquals(100, view.getFontsizeFB());

        SeekBar brightness = sheet.findViewById(R.id.read_setting_sb_brightness);
        WindowManager.LayoutParams window = main.get().getWindow().getAttributes();
        brightness.setProgress(0);
        // At progress 0, minus keeps the bar at 0 and leaves brightness to the system with
        // BRIGHTNESS_OVERRIDE_NONE.
        sheet.findViewById(R.id.read_setting_iv_brightness_minus).performClick();
        assertEquals(0, brightness.getProgress());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness, 0.001);
        brightness.setProgress(100);
        // At progress 100, plus changes nothing either, so the override stays off.
        sheet.findViewById(R.id.read_setting_iv_brightness_plus).performClick();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness, 0.001);
        // One minus step down from 100 gives 0.99, a step of one hundredth.
        sheet.findViewById(R.id.read_setting_iv_brightness_minus).performClick();
        assertEquals(0.99f, main.get().getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void currentChapterAndItsParentsAreMarked() throws Exception {
        launch();
        TOCTree parent = view.app.Model.TOCTree.subtrees().get(1);
        TOCTree sub = parent.subtrees().get(0);
        // Jumps to the first sub-chapter of the second chapter; idle() lets the current-element
        // lookup catch up.
        view.gotoPosition(sub.getReference());
        idle();
        assertEquals(sub, view.app.getCurrentTOCElement());
        TOCAdapter adapter = new TOCAdapter(app, view.app.Model.TOCTree.subtrees(), sub, null);
        assertEquals(5, adapter.getItemCount());
        // Rows are chapter 1, chapter 2, its two sub-chapters, chapter 3; the current chapter's
        // parent is expanded, giving five rows, and only that parent and the current sub-chapter
        // are marked.
        boolean[] selected = {false, true, true, false, false};
        for (int i = 0; i < selected.length; i++)
            assertEquals(selected[i], adapter.getItem(i).selected);
        assertTrue(adapter.getItem(1).expanded);
        // Sub-chapters sit at level 2 because top-level rows are level 1.
        assertEquals(2, adapter.getItem(2).level);
    }

    @Test
    public void savingSkipsWhenNothingChangedAndMergesTheStoredFontSizes() throws Exception {
        launch();
        // The first pause writes the recent file.
        main.pause();
        byte[] saved = Files.readAllBytes(recent.toPath());
        idle();
        // A resume and pause with nothing changed must leave the file's contents exactly as they
        // were.
        main.resume();
        main.pause();
        assertEquals(new String(saved), new String(Files.readAllBytes(recent.toPath())));

        JSONObject stored = new JSONObject(new String(saved));
        // A serif size is written into the file from outside the app; after a page turn forces a
        // save, 40 must still be stored next to the new position, so saving merges into the stored
        // sizes instead of replacing them.
        stored.put("fontsizes", new JSONObject().put("serif", 40));
        Files.write(recent.toPath(), stored.toString().getBytes());
        main.resume();
        tapReader(1);
        main.pause();
        Storage.RecentInfo info = new Storage.RecentInfo(app, Uri.fromFile(recent));
        assertEquals(40, (int) info.fontsizes.get("serif"));
        assertTrue(info.position.samePositionAs(view.getPosition()));
    }

    @Test
    public void damagedSavedInfoIsOnlyLogged() throws Exception {
        // An unparsable recent file: the book still opens at chapter 1, and a Storage log line
        // starting with Unable to read is the only trace.
        Files.write(recent.toPath(), "{damaged".getBytes());
        launch();
        assertTrue(text().getText().toString().startsWith("Chapter 1"));
        assertTrue(ShadowLog.getLogsForTag("Storage").stream().anyMatch(l -> l.msg.startsWith("Unable to read")));
        tapReader(1);
        main.pause();
        // The next save replaces the damaged file with a readable one holding the new position.
        assertTrue(new Storage.RecentInfo(app, Uri.fromFile(recent)).position.samePositionAs(view.getPosition()));
    }

    @Test
    public void unreadableBookIsToldAndTheMenuStillOpens() throws Exception {
        // A folder in place of the book file makes opening fail, so the reader runs with no book.
        assertTrue(new File(app.getCacheDir(), "biquyet.epub").mkdir());
        launch();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The book could not be opened"));
        tapReader(0);
        View menu = shown(MenuBookControl.class).getView();
        // Without a book both the chapter and bookmark rows are hidden, yet the menu still opens.
        assertEquals(View.GONE, menu.findViewById(R.id.llCategory).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.llBookmark).getVisibility());
    }

    @Test
    public void bookmarkPopupRenamesAndDeletes() throws Exception {
        launch();
        // A page is turned first, so the bookmark lies past the start and jumping to it can be
        // told apart from staying put.
        tapReader(1);
        longPress(view, view.getWidth() / 2f, 10);
        RecyclerView list = bookmarks();
        // Menu item 1 opens the edit popup, with the bookmark list still shown.
        menuItem(list, 1);
        assertNotNull(shown(BookmarkFragment.class));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The popup must be focusable so the name field can take typing.
        assertTrue(popup.isFocusable());
        ViewGroup content = (ViewGroup) popup.getContentView();
        ((EditText) content.getChildAt(1)).setText("Mine");
        // Dismissing the popup saves the name, both to the recent file and to the list row, whose
        // name line becomes visible.
        popup.dismiss();
        idle();
        assertEquals("Mine", new Storage.RecentInfo(app, Uri.fromFile(recent)).bookmarks.get(0).name);
        TextView name = list.getChildAt(0).findViewById(R.id.name);
        assertEquals("Mine", name.getText().toString());
        assertEquals(View.VISIBLE, ((View) name.getParent()).getVisibility());

        int marked = view.book.info.bookmarks.get(0).start.getParagraphIndex();
        // Tapping a row moves the reader to the bookmarked paragraph.
        list.getChildAt(0).performClick();
        idle();
        assertEquals(marked, view.getPosition().getParagraphIndex());
        tapReader(1);
        // Menu item 0 also goes to the bookmark but closes the bookmark list.
        menuItem(bookmarks(), 0);
        assertNull(shown(BookmarkFragment.class));
        assertEquals(marked, view.getPosition().getParagraphIndex());

        // The list was closed, so it is opened and fetched again.
        list = bookmarks();
        menuItem(list, 1);
        ViewGroup colors = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        // The last item in the colour row deletes, once the dialog's positive button confirms.
        colors.getChildAt(colors.getChildCount() - 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(view.book.info.bookmarks.isEmpty());
        assertTrue(new Storage.RecentInfo(app, Uri.fromFile(recent)).bookmarks.isEmpty());
    }

    @Test
    public void swipeTurnsPagesAndContinuousModeScrolls() throws Exception {
        launch();
        long t = SystemClock.uptimeMillis();
        // In paging mode, a 200 px right-to-left swipe over 40 ms turns to the next page.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 200, 0));
        idle();
        assertTrue(view.getPosition().getParagraphIndex() > 0);

        // The mode is stored and the activity rebuilt, so the reader starts in continuous mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BookApplication.PREFERENCE_VIEW_MODE, "CONTINUOUS").commit();
        main.pause().stop().destroy();
        launch();
        int before = view.getPosition().getParagraphIndex();
        t = SystemClock.uptimeMillis();
        // An upward drag from y 400 to 100 in 20 px steps, the last move at 300 ms and the lift at
        // 400 ms, scrolls the text forward.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 400, 0));
        for (int y = 380; y >= 100; y -= 20)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 160, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 160, 100, 0));
        idle();
        assertTrue(view.getPosition().getParagraphIndex() > before);
        // After scrolling, the footer must no longer start at 0%.
        assertFalse(footer().getText().toString().startsWith("0%"));
    }
}
