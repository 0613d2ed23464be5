// Stand-in for the widget library's tree RecyclerView: a vertical list of the nodes under expanded
// parents; a tap on a row that has children shows or hides them, and the row's own click
// listener still fires.
package com.github.axet.androidlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class TreeRecyclerView extends RecyclerView {

    public static class TreeHolder extends RecyclerView.ViewHolder {
        public TreeHolder(View itemView) {
            super(itemView);
        }

        public int getAdapterPosition(TreeAdapter adapter) {
            return getAdapterPosition();
        }
    }

    public abstract static class TreeAdapter<T extends TreeHolder> extends RecyclerView.Adapter<T> {
        public TreeListView.TreeNode root = new TreeListView.TreeNode();
        public ArrayList<TreeListView.TreeNode> items = new ArrayList<>();

        public void load() {
            items.clear();
            load(root, 1);
            notifyDataSetChanged();
        }

        private void load(TreeListView.TreeNode node, int level) {
            for (TreeListView.TreeNode n : node.nodes) {
                n.level = level;
                items.add(n);
                if (n.expanded)
                    load(n, level + 1);
            }
        }

        public TreeListView.TreeNode getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        void toggle(int position) {
            TreeListView.TreeNode node = getItem(position);
            int count = items.size();
            node.expanded = !node.expanded;
            items.clear();
            load(root, 1);
            notifyItemChanged(position);
            if (items.size() > count)
                notifyItemRangeInserted(position + 1, items.size() - count);
            else
                notifyItemRangeRemoved(position + 1, count - items.size());
        }
    }

    public TreeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        final GestureDetector taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View row = findChildViewUnder(e.getX(), e.getY());
                int position = row == null ? NO_POSITION : getChildAdapterPosition(row);
                TreeAdapter adapter = (TreeAdapter) getAdapter();
                if (position != NO_POSITION && !adapter.getItem(position).nodes.isEmpty())
                    adapter.toggle(position);
                return false;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                taps.onTouchEvent(e);
                return false;
            }
        });
    }
}
