/*
 * Builds a popup for editing one bookmark: a row of seven color swatches followed by a delete
 * button, above a text field holding the bookmark's name. Picking a swatch updates the bookmark's
 * color and timestamp, recolors every view in bookmarkViews, moves the check mark and calls
 * onSelect. The name is written back only when the layout detaches from the window, and onDismiss
 * runs then. onDelete, onDismiss and onSelect are empty hooks, and show places the window below
 * the anchor.
 */
package com.ixrano.biquyethoc.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import com.github.axet.androidlibrary.widgets.PopupWindowCompat;
import com.github.axet.androidlibrary.widgets.ThemeUtils;
import com.ixrano.biquyethoc.R;
import com.ixrano.biquyethoc.app.Storage;

import java.util.ArrayList;

public class BookmarkPopup {
    public Context context;
    public View anchor;
    public PopupWindow window;

    public BookmarkPopup(View anchor, final Storage.Bookmark bookmark, final ArrayList<View> bookmarkViews) {
        this.context = anchor.getContext();
        this.anchor = anchor;

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        final EditText name = new EditText(getContext());
        name.setText(bookmark.name);
        // Moves the cursor after the existing name, and is skipped when the name is null so
        // length() is never called on null.
        if (bookmark.name != null)
            name.setSelection(bookmark.name.length());

        final int[] colors = {
                0xffff0000,
                0xffff8000,
                0xffffff00,
                0xff00ff00,
                0xff0000ff,
                0xff3f00ff,
                0xff7f00ff,
        };

        // Detaching the content, which happens whenever the popup closes, saves the typed name,
        // stamps the modification time and fires onDismiss.
        LinearLayout layout = new LinearLayout(getContext()) {
            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                bookmark.name = name.getText().toString();
                bookmark.last = System.currentTimeMillis();
                onDismiss();
            }
        };
        layout.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout colorLayout = new LinearLayout(getContext());
        // p, m and s are the pixel sizes of 5, 1 and 2 dp for the current screen density.
        int p = ThemeUtils.dp2px(getContext(), 5);
        colorLayout.setPadding(p, p, p, p);

        int m = ThemeUtils.dp2px(getContext(), 1);
        int s = ThemeUtils.dp2px(getContext(), 2);
        for (int i = 0; i < colors.length; i++) {
            final int color = colors[i];
            final View v = inflater.inflate(R.layout.bm_color, null);
            ImageView image = v.findViewById(R.id.color);
            image.setColorFilter(color);
            ImageView check = v.findViewById(R.id.checkbox);
            // Only the swatch equal to the bookmark's current color shows its check. If the stored
            // color is not in the list, no swatch shows one.
            check.setVisibility(bookmark.color == color ? View.VISIBLE : View.GONE);
            double luminance = ColorUtils.calculateLuminance(color);
            // Dark swatches get a white check and light ones get gray, so the mark stays visible.
            // For example, pure blue has a luminance of about 0.07 and pure yellow about 0.93.
            check.setColorFilter(luminance < 0.5 ? Color.WHITE : 0xff888888);
            // The tag holds the swatch color, so the click handler and the re-check loop can read
            // it back.
            v.setTag(color);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bookmark.color = (int) v.getTag();
                    bookmark.last = System.currentTimeMillis();
                    for (View bm : bookmarkViews)
                        bm.setBackgroundColor(0x99000000 | (bookmark.color & 0xffffff));
                    for (int i = 0; i < colorLayout.getChildCount(); i++) {
                        View c = colorLayout.getChildAt(i);
                        ImageView check = c.findViewById(R.id.checkbox);
                        // The delete button is also a child of colorLayout but has no checkbox and
                        // no tag, so the null check also prevents casting its null tag to int.
                        if (check != null)
                            check.setVisibility((int) c.getTag() == bookmark.color ? View.VISIBLE : View.GONE);
                    }
                    onSelect(bookmark.color);
                }
            });
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vlp.setMargins(m, m, m, m);
            colorLayout.addView(v, vlp);
        }

        // The delete confirmation dismisses this window after calling onDelete.
        window = new PopupWindow();

        ImageView delete = new ImageView(getContext());
        delete.setImageResource(R.drawable.ic_close_black_24dp);
        int ac = ThemeUtils.getThemeColor(getContext(), R.attr.colorAccent);
        delete.setColorFilter(ac);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.delete_bookmark);
                builder.setMessage(R.string.are_you_sure);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onDelete(bookmark);
                        // Dismissing the window detaches the layout, so even a deleted bookmark
                        // gets its name written back and onDismiss called after onDelete.
                        window.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });
        {
            // The delete button sits at the end of the swatch row, centered, with the same margins
            // as the swatches.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            lp.setMargins(m, m, m, m);
            colorLayout.addView(delete, lp);
        }

        layout.addView(colorLayout);

        layout.addView(name);

        window.setContentView(layout);

        // Focusable, so the name field takes the keyboard's input; the popup resizes when the
        // keyboard opens.
        window.setFocusable(true);
        // With the resize mode, the popup shrinks so the name field stays above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void onDelete(Storage.Bookmark bookmark) {
    }

    public void onDismiss() {
    }

    public void onSelect(int color) {
    }

    public Context getContext() {
        return context;
    }

    public void show() {
        // Positions the popup below the anchor view in tooltip style.
        PopupWindowCompat.showAsTooltip(window, anchor, Gravity.BOTTOM);
    }
}
