// Stand-in for the widget library's tree list: only its node, which the tree adapters use.
package com.github.axet.androidlibrary.widgets;

import java.util.ArrayList;

public class TreeListView {
    public static class TreeNode {
        public TreeNode parent;
        public ArrayList<TreeNode> nodes = new ArrayList<>();
        public Object tag;
        public int level;
        public boolean selected;
        public boolean expanded;

        public TreeNode() {
        }

        public TreeNode(TreeNode parent, Object tag) {
            this.parent = parent;
            this.tag = tag;
        }
    }
}
