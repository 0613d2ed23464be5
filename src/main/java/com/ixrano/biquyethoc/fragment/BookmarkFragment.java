/*
 * Shows bookmarks as tree rows in a dialog placed at the top-start of the window, and reports the
 * user's actions to a BookmarkListener. The adapter is built in onViewCreated from the bookmark
 * list given to the constructor, and each bookmark becomes a node under the adapter's root. A tap
 * reports the bookmark and closes the dialog. A long press opens a menu to open, edit, share or
 * delete it. Edits and deletions change the adapter's rows directly; saving after an edit and
 * deleting from the menu reach the listener only for rows directly under the root.
 */
package com.ixrano.biquyethoc.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.github.axet.androidlibrary.preferences.OptimizationPreferenceCompat;
import com.github.axet.androidlibrary.widgets.TextMax;
import com.github.axet.androidlibrary.widgets.TreeListView;
import com.github.axet.androidlibrary.widgets.TreeRecyclerView;
import com.ixrano.biquyethoc.R;
import com.ixrano.biquyethoc.app.Storage;
import com.ixrano.biquyethoc.views.BookmarkPopup;

import java.util.ArrayList;
import java.util.List;

public class BookmarkFragment extends DialogFragment {

    /**
     * Receives the bookmark behind a row: onSelected on a tap or Open, onDelete when a row is
     * deleted, and onSave when the edit popup closes on a root-level row.
     */
    public interface BookmarkListener {
        void onSelected(Storage.Bookmark bm);

        void onDelete(Storage.Bookmark bm);

        void onSave(Storage.Bookmark bm);
    }

    /**
     * The list the rows are built from; the constructor keeps the caller's list itself, so it is
     * read again each time the view is created.
     */
    private Storage.Bookmarks mBookmarks;
    private BookmarkListener mBookmarkListener;

    /**
     * For the system, which makes the dialog again after a restart. The reader whose dialog it was
     * is then replaced by MainActivity, and the dialog goes with it, so it starts with no rows.
     */
    public BookmarkFragment() {
        this(new Storage.Bookmarks(), null);
    }

    public BookmarkFragment(Storage.Bookmarks bookmarks, BookmarkListener listener) {
        mBookmarks = bookmarks;
        mBookmarkListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here, before the dialog is created, so the custom theme applies to it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogCustomTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment manager attaches the view itself, so it is inflated with attachToRoot
        // false.
        return inflater.inflate(R.layout.fragment_bookmark, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getDialog() is null when the fragment is shown as an ordinary fragment, so window
        // placement and animation are set only when a dialog window exists.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setGravity(Gravity.START | Gravity.TOP);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        TreeRecyclerView recyclerBookmark = view.findViewById(R.id.recyclerBookmark);
        // A new adapter is built from mBookmarks each time the view is made, so the rows show the
        // list as it is at that moment.
        recyclerBookmark.setAdapter(new BMAdapter(mBookmarks));
    }

    /**
     * Caches the row's icon, bookmark text and name views, found once per inflated row.
     */
    public static class BMHolder extends TreeRecyclerView.TreeHolder {
        ImageView image;
        TextView text;
        TextView name;

        public BMHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            text = view.findViewById(R.id.text);
            name = view.findViewById(R.id.name);
        }
    }

    /**
     * Adapts the tree of bookmark nodes to the recycler view; row state lives in the TreeNode
     * objects, whose tag holds the Storage.Bookmark.
     */
    public class BMAdapter extends TreeRecyclerView.TreeAdapter<BMHolder> {

        public BMAdapter(List<Storage.Bookmark> bookmarks) {
            // Nodes are attached under root before the inherited no-argument load runs, so they
            // are in place when it builds the rows.
            load(root, bookmarks);

            load();
        }

        /**
         * Adds one child node per bookmark to node, in list order, and tags each node with its
         * bookmark; an empty list adds nothing.
         */
        void load(TreeListView.TreeNode node, List<Storage.Bookmark> bookmarks) {
            for (Storage.Bookmark s : bookmarks) {
                final TreeListView.TreeNode sn = new TreeListView.TreeNode(node, s);
                node.nodes.add(sn);
            }
        }

        @Override
        public BMHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.bm_item, parent, false);
            return new BMHolder(view);
        }

        @Override
        public void onBindViewHolder(final BMHolder h, int position) {
            // The node is looked up by the holder's current position in this adapter, and its tag
            // is cast to a bookmark, so every node here must carry a Storage.Bookmark.
            final TreeListView.TreeNode t = getItem(h.getAdapterPosition(this));
            final Storage.Bookmark tt = (Storage.Bookmark) t.tag;
            ImageView expand = h.itemView.findViewById(R.id.expand);
            // The expand arrow shows only for nodes that have children, and its icon follows the
            // expanded flag.
            if (t.nodes.isEmpty()) {
                expand.setVisibility(View.GONE);
            } else {
                expand.setVisibility(View.VISIBLE);
            }
            expand.setImageResource(t.expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more_black_24dp);
            // Rows are indented 20 pixels per tree level: a node at level 2 gets 40 pixels of left
            // padding.
            h.itemView.setPadding(t.level * 20, 0, 0, 0);

            // A selected row shows bold text and an untinted icon; other rows get normal text and
            // a white tint.
            if (t.selected) {
                h.text.setTypeface(null, Typeface.BOLD);
                h.image.setColorFilter(null);
            } else {
                h.image.setColorFilter(Color.WHITE);
                h.text.setTypeface(null, Typeface.NORMAL);
            }

            // Line breaks become spaces so each bookmark shows on one line: "a\nb" shows as "a b".
            h.text.setText(tt.text.replaceAll("\n", " "));
            // A null or empty name hides the name's TextMax parent, not just the TextView.
            // Otherwise the parent is shown again, because a recycled row may have hidden it.
            if (tt.name == null || tt.name.isEmpty()) {
                ((TextMax) h.name.getParent()).setVisibility(View.GONE);
            } else {
                ((TextMax) h.name.getParent()).setVisibility(View.VISIBLE);
                h.name.setText(tt.name.replaceAll("\n", " "));
            }

            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read again at tap time, so a row that has moved since
                    // binding still reports the bookmark it now shows.
                    Storage.Bookmark selected = (Storage.Bookmark) getItem(h.getAdapterPosition(BMAdapter.this)).tag;
                    mBookmarkListener.onSelected(selected);
                    // The dialog closes after the listener has received the bookmark.
                    dismiss();
                }
            });
            h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The menu handler uses t and tt captured at bind time, so it acts on the node
                    // this row was bound to.
                    PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_open:
                                    // Only bookmarks directly under root are passed to the
                                    // listener; opening one closes the list, as a tap on it does.
                                    if (t.parent == root) {
                                        mBookmarkListener.onSelected(tt);
                                        dismiss();
                                    }
                                    break;
                                case R.id.action_edit:
                                    // The popup gets no bookmark views to recolour.
                                    new BookmarkPopup(h.itemView, tt, new ArrayList<View>()) {
                                        @Override
                                        public void onDelete(Storage.Bookmark bookmark) {
                                            // The listener is told and the node leaves the visible
                                            // rows here; the redraw comes from
                                            // notifyDataSetChanged in onDismiss.
                                            mBookmarkListener.onDelete(bookmark);
                                            items.remove(t);
                                        }

                                        @Override
                                        public void onDismiss() {
                                            // Only a root-level bookmark is handed back for
                                            // saving, but the list is redrawn either way so edited
                                            // text shows.
                                            if (t.parent == BMAdapter.this.root) {
                                                mBookmarkListener.onSave(tt);
                                            }
                                            BMAdapter.this.notifyDataSetChanged();
                                        }
                                    }.show();
                                    break;
                                case R.id.action_share:
                                    // The share subject is the bookmark name for a root-level row;
                                    // otherwise it is the title from the info of the Storage.Book
                                    // held by the parent node.
                                    String title = "";
                                    if (t.parent == root) {
                                        title = tt.name;
                                    } else {
                                        title = Storage.getTitle(((Storage.Book) t.parent.tag).info);
                                    }
                                    // Text, a blank line, then the name: text "abc" with name "n"
                                    // gives "abc\n\nn". A nameless bookmark shares its text alone.
                                    String text = tt.text;
                                    if (tt.name != null && !tt.name.isEmpty())
                                        text += "\n\n" + tt.name;
                                    // A plain-text ACTION_SEND intent, with the title as subject
                                    // and the text built above as body.
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_EMAIL, "");
                                    share.putExtra(Intent.EXTRA_SUBJECT, title);
                                    share.putExtra(Intent.EXTRA_TEXT, text);
                                    // The intent is started only when isCallable accepts it for
                                    // this context; otherwise Share does nothing.
                                    if (OptimizationPreferenceCompat.isCallable(getContext(), share))
                                        getContext().startActivity(share);
                                    break;
                                case R.id.action_delete:
                                    // Deletion waits for the user to confirm; Cancel does nothing.
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                    alert.setTitle(R.string.delete_bookmark);
                                    alert.setMessage(R.string.are_you_sure);
                                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The listener hears of the deletion only for
                                            // root-level rows, but the node is always removed from
                                            // the visible rows and the list redrawn.
                                            if (t.parent == root) {
                                                mBookmarkListener.onDelete(tt);
                                            }
                                            items.remove(t);
                                            notifyDataSetChanged();
                                        }
                                    });
                                    alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    });
                                    alert.show();
                                    break;
                            }
                            // Every menu item counts as handled, including ones with no case
                            // above.
                            return true;
                        }
                    };
                    // The popup is anchored to the long-pressed row and filled from the
                    // bookmark_menu resource.
                    PopupMenu popup = new PopupMenu(getContext(), h.itemView);
                    MenuInflater inflater = new MenuInflater(getContext());
                    inflater.inflate(R.menu.bookmark_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(listener);
                    popup.show();
                    // Returning true consumes the long press, so no tap follows it and the row is
                    // not opened.
                    return true;
                }
            });
        }
    }
}
