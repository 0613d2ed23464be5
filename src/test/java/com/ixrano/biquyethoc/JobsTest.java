/*
 * Drives the reader app through whole user tasks, each test calling launch() from AppTest and then
 * acting through the base's helpers (tapReader, longPress, menuRow, bookmarks, menuItem, idle).
 * After launch() the shared fields app, main, reader and view are used, and the tests check what
 * they leave behind on screen, in the default preferences and in the saved recent file. Several
 * tests pause, stop and destroy the activity and call launch() again, so that a setting or
 * bookmark must be read back by a fresh activity rather than kept in memory.
 */
package com.ixrano.biquyethoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrano.biquyethoc.app.BookApplication;
import com.ixrano.biquyethoc.app.Storage;
import com.ixrano.biquyethoc.fragment.BottomSheetMenu;
import com.ixrano.biquyethoc.fragment.MenuBookControl;
import com.ixrano.biquyethoc.fragment.ReaderBookFragment;
import com.ixrano.biquyethoc.utils.SessionManager;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * One test a job of the app, each started from the launcher.
 */
public class JobsTest extends AppTest {

    @Test
    public void opensTheBook() throws Exception {
        launch();
        // The book is copied into the cache as biquyet.epub before it is shown, and reading starts
        // at paragraph 0 with the first chapter's heading.
        assertTrue(new File(app.getCacheDir(), "biquyet.epub").exists());
        assertTrue(text().getText().toString().startsWith("Chapter 1. Why we learn"));
        assertEquals(0, view.getPosition().getParagraphIndex());
    }

    @Test
    public void showsTheGuideOnce() throws Exception {
        launch();
        // Child 2 of the reader view is the guide hint.
        View hint = view.getChildAt(2);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The session flag is already set while the hint still shows, so the guide counts as seen
        // once it is shown, not when it is dismissed; that is why the second launch finds it
        // hidden.
        assertTrue(new SessionManager(app).isHideGuide());
        tapReader(1);
        assertEquals(View.GONE, hint.getVisibility());
        // Ends the activity completely so the next launch builds a new one, which can only learn
        // about the guide from the stored flag.
        main.pause().stop().destroy();
        launch();
        assertEquals(View.GONE, view.getChildAt(2).getVisibility());
    }

    private static long ads(String kind) {
        // The tests observe ad requests only through these StartAppAd log messages, counting those
        // that contain the given kind.
        return ShadowLog.getLogsForTag("StartAppAd").stream().filter(l -> l.msg.contains(kind)).count();
    }

    @Test
    public void turnsPagesAndAsksForAds() throws Exception {
        launch();
        tapReader(1);
        assertTrue(view.getPosition().getParagraphIndex() > 0);
        tapReader(-1);
        assertEquals(0, view.getPosition().getParagraphIndex());
        // Turns 1 and 2 were the forward and back taps above; the loop makes turns 3 to 10,
        // alternating forward and back so the reader stays near the start. After turn n it expects
        // n/4 interstitials and n/10 rewarded videos in integer division: turn 7 gives 1 and 0,
        // turn 8 gives 2 and 0, turn 10 gives 2 and 1.
        for (int turn = 3; turn <= 10; turn++) {
            tapReader(turn % 2 == 1 ? 1 : -1);
            assertEquals(turn / 4, ads("interstitial"));
            assertEquals(turn / 10, ads("REWARDED_VIDEO"));
        }
    }

    @Test
    public void middleTapOpensTheMenu() throws Exception {
        launch();
        tapReader(0);
        MenuBookControl menu = shown(MenuBookControl.class);
        assertNotNull(menu);
        // With a book loaded and no bookmarks yet, the chapter row shows and the bookmark row
        // stays hidden.
        assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.llCategory).getVisibility());
        assertEquals(View.GONE, menu.getView().findViewById(R.id.llBookmark).getVisibility());
    }

    @Test
    public void nightModeRecoloursAndStays() throws Exception {
        launch();
        // The night-mode choice is stored as the PREFERENCE_THEME boolean.
        menuRow(R.id.llNightMode);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(BookApplication.PREFERENCE_THEME, false));
        // view is fetched again from the fragment, so the colours are read from the view the
        // reader holds after the switch.
        view = reader.readerView;
        assertEquals(0xff121212, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(0xffcccccc, text().getCurrentTextColor());
    }

    @Test
    public void chapterPanelExpandsAndGoesToASubChapter() throws Exception {
        launch();
        menuRow(R.id.llCategory);
        View panel = reader.getView().findViewById(R.id.llCategoryMenu);
        RecyclerView list = panel.findViewById(R.id.recyclerChapter);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Only the three top-level chapters show while nothing is expanded.
        assertEquals(3, list.getAdapter().getItemCount());
        View second = list.getChildAt(1);
        // Tapping the centre of row 1, a chapter with children, expands it: its two sub-chapters
        // are inserted, giving five rows, and the panel stays open because a parent row only
        // toggles.
        tap(list, second.getX() + second.getWidth() / 2f, second.getY() + second.getHeight() / 2f);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Row 3 is the second child of the expanded chapter, a leaf, so tapping it moves the
        // reader there and closes the panel.
        View last = list.getChildAt(3);
        tap(list, last.getX() + last.getWidth() / 2f, last.getY() + last.getHeight() / 2f);
        assertEquals(View.GONE, panel.getVisibility());
        // The same entry taken from the model's table of contents: subtree 1 of the root, then its
        // subtree 1.
        TOCTree active = view.app.Model.TOCTree.subtrees().get(1).subtrees().get(1);
        assertEquals("2.2 Active recall", active.getText());
        assertEquals(active.getReference().ParagraphIndex, view.getPosition().getParagraphIndex());
        // second still refers to the row view captured before expanding; tapping its spot again
        // collapses the chapter back to three rows.
        tap(list, second.getX() + second.getWidth() / 2f, second.getY() + second.getHeight() / 2f);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void longPressAddsABookmark() throws Exception {
        launch();
        // A long press at the top centre of the page (y = 10) marks the first line, which is the
        // chapter heading.
        longPress(view, view.getWidth() / 2f, 10);
        assertEquals(1, view.book.info.bookmarks.size());
        Storage.Bookmark b = view.book.info.bookmarks.get(0);
        assertEquals("Chapter 1. Why we learn", b.text);
        Spannable s = (Spannable) text().getText();
        // The marked text gets exactly one background-colour span.
        assertEquals(1, s.getSpans(0, s.length(), BackgroundColorSpan.class).length);
        assertTrue(reader.isDisplayBookmark());
        // Opens the bookmark list, then recreates the activity: the list's dialog must not come
        // back showing, and the bookmark must survive.
        bookmarks();
        main.recreate();
        idle();
        // After recreate the fragment in R.id.flContent is looked up again instead of using the
        // old reference.
        reader = (ReaderBookFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.flContent);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(b.text, reader.readerView.book.info.bookmarks.get(0).text);
    }

    @Test
    public void bookmarkJustAddedIsSharedAndDeleted() throws Exception {
        launch();
        longPress(view, view.getWidth() / 2f, 10);
        RecyclerView list = bookmarks();
        assertEquals(1, list.getAdapter().getItemCount());
        // Menu item 2 is share; with no activity registered for a text/plain ACTION_SEND yet,
        // sharing starts nothing.
        menuItem(list, 2);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Registers a receiver for the share intent so the second share has somewhere to go.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(share, new ResolveInfo());
        Storage.Bookmark b = view.book.info.bookmarks.get(0);
        // With a name set, the shared text is the bookmark text, a blank line, then the name.
        b.name = "Mine";
        menuItem(list, 2);
        assertEquals(b.text + "\n\nMine", shadowOf(main.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Menu item 3 deletes, after confirmation through the AlertDialog's positive button.
        menuItem(list, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(view.book.info.bookmarks.isEmpty());
        // The deletion is checked in the list, in memory and in the recent file read back from
        // disk.
        assertTrue(new Storage.RecentInfo(app, android.net.Uri.fromFile(recent)).bookmarks.isEmpty());
    }

    @Test
    public void settingsChangeFontBrightnessAndMode() throws Exception {
        launch();
        int size = view.getFontsizeFB();
        reader.displayBottomSheetMenu();
        idle();
        View sheet = shown(BottomSheetMenu.class).getView();
        // Font plus raises the size by exactly one.
        sheet.findViewById(R.id.read_setting_tv_font_plus).performClick();
        assertEquals(size + 1, view.getFontsizeFB());
        RecyclerView fonts = sheet.findViewById(R.id.rv_font_type);
        // Three font choices when no extra font files exist; item 1 selects the serif family.
        assertEquals(3, fonts.getAdapter().getItemCount());
        fonts.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("serif", view.app.ViewOptions.getTextStyleCollection().getBaseStyle().FontFamilyOption.getValue());
        sheet.findViewById(R.id.read_setting_iv_brightness_plus).performClick();
        assertEquals(0.71f, main.get().getWindow().getAttributes().screenBrightness, 0.001);
        // Brightness is set through the window attributes; ticking auto gives control back with
        // BRIGHTNESS_OVERRIDE_NONE.
        sheet.findViewById(R.id.read_setting_cb_brightness_auto).performClick();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, main.get().getWindow().getAttributes().screenBrightness, 0.001);
        // The paging and continuous options store the view mode as the strings PAGING and
        // CONTINUOUS under PREFERENCE_VIEW_MODE.
        sheet.findViewById(R.id.paging_view).performClick();
        assertEquals("PAGING", PreferenceManager.getDefaultSharedPreferences(app).getString(BookApplication.PREFERENCE_VIEW_MODE, null));
        sheet.findViewById(R.id.continuous_view).performClick();
        assertEquals("CONTINUOUS", PreferenceManager.getDefaultSharedPreferences(app).getString(BookApplication.PREFERENCE_VIEW_MODE, null));
    }

    @Test
    public void keepsThePlaceFontSizeAndBookmarks() throws Exception {
        launch();
        // A bookmark, two forward pages and font size 30 are set before the activity is destroyed,
        // and all three must come back on the next launch.
        longPress(view, view.getWidth() / 2f, 10);
        tapReader(1);
        tapReader(1);
        ZLTextPosition place = view.getPosition();
        reader.setFontSize(30);
        main.pause().stop().destroy();
        launch();
        // samePositionAs compares the whole text position, not only the paragraph.
        assertTrue(view.getPosition().samePositionAs(place));
        assertEquals(30, view.getFontsizeFB());
        assertEquals(1, view.book.info.bookmarks.size());
    }

    @Test
    public void footerShowsTheBattery() throws Exception {
        launch();
        assertTrue(footer().getText().toString().endsWith("battery 80%"));
        // A level of 3 out of 4 must show as 75%; idle() lets the new battery state reach the
        // footer.
        battery(3, 4);
        idle();
        assertTrue(footer().getText().toString().endsWith("battery 75%"));
    }

    @Test
    public void screenStaysOnWhileReadingWhenAsked() throws Exception {
        // commit() writes the preference before launch() reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(BookApplication.PREFERENCE_SCREENLOCK, true).commit();
        launch();
        int on = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the flag checks it alone among the window flags.
        assertEquals(on, main.get().getWindow().getAttributes().flags & on);
        main.pause();
        // Pausing must clear the flag again.
        assertEquals(0, main.get().getWindow().getAttributes().flags & on);
    }

    @Test
    public void backClosesTheReader() throws Exception {
        launch();
        main.get().onBackPressed();
        // Back is first passed to the ad library, seen as a StartAppAd log starting with
        // onBackPressed, and the activity then finishes.
        assertTrue(ShadowLog.getLogsForTag("StartAppAd").stream().anyMatch(l -> l.msg.startsWith("onBackPressed")));
        assertTrue(main.get().isFinishing());
    }
}
