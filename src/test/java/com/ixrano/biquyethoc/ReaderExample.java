/*
 * Follows the app's real start under Robolectric, building each started activity in turn until one
 * starts nothing, then dumps that last screen as text lines and as a PNG. start() holds the loop
 * over activities; print() walks the final view tree and collects the lines that would be visible.
 */
package com.ixrano.biquyethoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Starts the app as a person would, under Robolectric: the device's sticky battery broadcast, the
 * manifest's launcher activity, then the activity it starts. Prints the text on the screen and
 * saves a PNG of it in target/reader.png. Left out of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Being sticky, the broadcast reaches any battery receiver the app registers later, with
        // level 80 out of 100.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Begins with the manifest's launcher intent; each pass of the loop builds the activity
        // that the previous one started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        while (intent != null) {
            // The started component's class is loaded by name, and setup() takes the activity
            // through create, start, resume and visible.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Polls up to 100 times, 50 ms apart (about 5 seconds), running the main looper each
            // time, so an activity that starts the next one after some delay is still caught;
            // intent is null if nothing was started.
            for (int i = 0; i < 100 && (intent = shadowOf(activity).getNextStartedActivity()) == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Only the last activity, the one that started nothing, is printed and drawn; intent
            // is then null, which also ends the while loop.
            if (intent == null) {
                View root = activity.getWindow().getDecorView();
                StringBuilder screen = new StringBuilder();
                print(root, screen);
                System.out.println(screen);
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The target folder must already exist, or opening the stream fails.
                try (FileOutputStream out = new FileOutputStream("target/reader.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Saved target/reader.png");
            }
        }
    }

    /**
     * The lines of each shown text that lie in the part of it that its scroll view shows.
     */
    static void print(View v, StringBuilder screen) {
        // A view that is not visible is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getLayout() != null) {
            Layout layout = ((TextView) v).getLayout();
            // Without a scrolling parent the text's whole height counts as shown.
            int top = 0, bottom = v.getHeight();
            if (v.getParent() instanceof ScrollView) {
                // Inside a ScrollView the shown band starts at the parent's scroll offset less the
                // text's top padding and is one parent-height tall: scrollY 500, padding 20 and
                // parent height 800 keep lines between 480 and 1280.
                top = ((View) v.getParent()).getScrollY() - v.getPaddingTop();
                bottom = top + ((View) v.getParent()).getHeight();
            }
            for (int i = 0; i < layout.getLineCount(); i++) {
                // Only lines lying wholly inside the band are kept, each trimmed and written on
                // its own output line.
                if (layout.getLineTop(i) >= top && layout.getLineBottom(i) <= bottom)
                    screen.append(layout.getText().subSequence(layout.getLineStart(i), layout.getLineEnd(i)).toString().trim()).append('\n');
            }
        }
        // Children are visited depth-first in order, so text comes out in the order of the view
        // tree.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), screen);
        }
    }
}
