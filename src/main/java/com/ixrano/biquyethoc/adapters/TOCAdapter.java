/*
 * Shows a book's table of contents, held as TOCTree lists, in a TreeRecyclerView. The constructor
 * copies the tree into TreeNode objects under the inherited root, marks the entry matching the
 * selected chapter and expands its ancestors, then calls load. Each bound row shows an expand
 * arrow when it has children, an indent and icon by level, and bold text when selected, and it
 * reports taps to the ChapterListener.
 */
package com.ixrano.biquyethoc.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.axet.androidlibrary.widgets.TreeListView;
import com.github.axet.androidlibrary.widgets.TreeRecyclerView;
import com.ixrano.biquyethoc.R;

import java.util.List;

import org.geometerplus.fbreader.bookmodel.TOCTree;

public class TOCAdapter extends TreeRecyclerView.TreeAdapter<TOCAdapter.TOCHolder> {

    /**
     * Chapter to highlight; it is compared by paragraph index through equals, not by identity.
     */
    private TOCTree current;
    private Context mContext;

    public interface ChapterListener {
        void onItemChapterClick(TOCTree chapter);
    }

    private ChapterListener mChapterListener;


    public TOCAdapter(Context context, List<TOCTree> tree, TOCTree selected, ChapterListener chapterListener) {
        mContext = context;
        current = selected;
        mChapterListener = chapterListener;
        loadTOC(root, tree);
        load();
    }

    private void loadTOC(TreeListView.TreeNode n, List<TOCTree> subtree) {
        for (TOCTree st : subtree) {
            TreeListView.TreeNode nn = new TreeListView.TreeNode(n, st);
            n.nodes.add(nn);
            // A match marks its own node selected and expands its parent.
            if (equals(st, current)) {
                nn.selected = true;
                n.expanded = true;
            }
            if (st.hasChildren()) {
                loadTOC(nn, st.subtrees());
                // A node is expanded only if something below it matched, so the mark spreads
                // upward. For Part > Chapter > Section with Section matching: Chapter is expanded,
                // then Chapter is selected and Part expanded, then Part is selected and root
                // expanded.
                if (nn.expanded) {
                    nn.selected = true;
                    n.expanded = true;
                }
            }
        }
    }

    @Override
    public TOCHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.toc_item, parent, false);
        return new TOCHolder(view);
    }

    @Override
    public void onBindViewHolder(final TOCHolder holder, int position) {
        // The node is looked up through the holder's position in this adapter, not through the
        // position argument.
        TreeListView.TreeNode tree = getItem(holder.getAdapterPosition(this));
        final TOCTree a = (TOCTree) tree.tag;


        ImageView image = holder.itemView.findViewById(R.id.expand);
        // Leaf nodes hide the arrow; its image is still set below.
        if (tree.nodes.isEmpty()) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
        }
        image.setImageResource(tree.expanded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more);
        // Left padding in pixels: level 1 gets 120, level 2 gets 6, level 3 gets 9.
        if (tree.level == 1) {
            holder.itemView.setPadding(tree.level * 120, 0, 0, 0);
            holder.image.setImageResource(R.drawable.ic_point);
        } else {
            holder.itemView.setPadding(tree.level * 3, 0, 0, 0);
            holder.image.setImageResource(R.drawable.ic_pin);
        }
        // Selected rows get bold text and no tint on the icon; other rows get a white tint.
        if (tree.selected) {
            holder.textView.setTypeface(null, Typeface.BOLD);
            holder.image.setColorFilter(null);
        } else {
            holder.image.setColorFilter(ContextCompat.getColor(mContext, R.color.colorWhite));
            holder.textView.setTypeface(null, Typeface.NORMAL);
        }
        holder.textView.setText(a.getText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChapterListener != null) {
                    // The node is looked up again at click time, so the current position is used.
                    TreeListView.TreeNode tree = getItem(holder.getAdapterPosition(TOCAdapter.this));
                    mChapterListener.onItemChapterClick((TOCTree) tree.tag);
                }
            }
        });
    }

    public static class TOCHolder extends TreeRecyclerView.TreeHolder {
        ImageView image;
        TextView textView;

        TOCHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
        }
    }

    /**
     * True only when both trees and both references are present and their paragraph indices are
     * equal; entries without a reference never match.
     */
    boolean equals(TOCTree s, TOCTree r) {
        if (s == null || r == null)
            return false;
        TOCTree.Reference schapter = s.getReference();
        TOCTree.Reference rchapter = r.getReference();
        if (schapter != null && rchapter != null && schapter.ParagraphIndex == rchapter.ParagraphIndex)
            return true;
        return false;
    }
}
