/*
 * Base for Robolectric tests that start the app from its manifest launcher, wait for the splash to
 * start MainActivity, and then reach its reader fragment and FBReaderView. Subclasses call launch
 * first. After that, touch helpers and the menu and bookmark helpers work on the reader's views
 * and child fragments. Every helper runs the main looper afterwards, so posted work and fragment
 * changes finish before checks.
 */
package com.ixrano.biquyethoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrano.biquyethoc.activities.MainActivity;
import com.ixrano.biquyethoc.fragment.BookmarkFragment;
import com.ixrano.biquyethoc.fragment.MenuBookControl;
import com.ixrano.biquyethoc.fragment.ReaderBookFragment;
import com.ixrano.biquyethoc.views.FBReaderView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app as the launcher does, and acts on its screens as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The info file that Storage names after the book file plus ".json".
     */
    protected final File recent = new File(app.getFilesDir(), "biquyet.epub.json");
    protected ActivityController<? extends Activity> splash;
    protected ActivityController<MainActivity> main;
    protected ReaderBookFragment reader;
    protected FBReaderView view;

    protected void battery(int level, int scale) {
        // Sent as sticky so whatever registers for battery changes later still gets this level and
        // scale.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    /**
     * The launcher activity of the manifest, then the reader that it starts, if it does.
     */
    protected void launch() throws Exception {
        // The battery is set before launch, so the first footer already has a value.
        battery(80, 100);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        splash = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Intent next = null;
        // Polls for up to 200 rounds of 10 ms real sleep plus a run of the main looper, about two
        // seconds, until the splash has started an activity.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(10);
            idle();
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        if (next == null)
            return;
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        reader = (ReaderBookFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.flContent);
        view = reader.readerView;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static void touch(View v, float x, float y, long pressed) {
        long t = SystemClock.uptimeMillis();
        // Both events share down time t; the main looper is idled between them for the pressed
        // time, so the long-press timeout can fire.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pressed));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + pressed, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected static void tap(View v, float x, float y) {
        touch(v, x, y, 10);
    }

    protected static void longPress(View v, float x, float y) {
        touch(v, x, y, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /**
     * Taps the left (-1), middle (0) or right (1) third of the reader.
     */
    protected void tapReader(int third) {
        // For example, -1 gives x = w * 0.5 / 3, the middle of the left third, and 1 gives w * 2.5
        // / 3.
        tap(view, view.getWidth() * (third + 1.5f) / 3, view.getHeight() / 2f);
    }

    protected TextView text() {
        // This relies on FBReaderView's child order: the scroll view with the text first, then the
        // footer.
        return (TextView) ((ScrollView) view.getChildAt(0)).getChildAt(0);
    }

    protected TextView footer() {
        return (TextView) view.getChildAt(1);
    }

    /**
     * Opens the reader's menu with a middle tap and taps its row.
     */
    protected void menuRow(int row) {
        tapReader(0);
        shown(MenuBookControl.class).getView().findViewById(row).performClick();
        idle();
    }

    /**
     * Opens the bookmark list from the reader's menu.
     */
    protected RecyclerView bookmarks() {
        menuRow(R.id.llBookmark);
        return shown(BookmarkFragment.class).getView().findViewById(R.id.recyclerBookmark);
    }

    /**
     * Long-presses the first bookmark and picks an item of its menu: open, edit, share, delete.
     */
    protected void menuItem(RecyclerView list, int item) {
        longPress(list.getChildAt(0), 10, 10);
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, item, item);
        idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown(Class<T> type) {
        // Returns the first child fragment of the reader of that type, or null when none is shown.
        for (Fragment f : reader.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f))
                return (T) f;
        }
        return null;
    }
}
