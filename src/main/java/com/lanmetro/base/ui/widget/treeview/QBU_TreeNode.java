package com.lanmetro.base.ui.widget.treeview;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of QBU_TreeView: a folder name, its value (QBU_RootNode or QBU_BranchNode carrying the
 * caller's data), its children, its indent level and its checked and expanded states. Children
 * may be added from a worker thread while the tree is drawn.
 */
public class QBU_TreeNode<T extends QBU_TreeNode.NodeValue> {
    private final String mNodeName;
    private final T mValue;
    private QBU_TreeNode mParent = null;
    private final List<QBU_TreeNode> mChildNodes = new CopyOnWriteArrayList<>();
    private int mLevel = 0;
    private boolean mChecked = false;
    private boolean mExpanded = false;

    QBU_TreeNode(String nodeName, T value) {
        mNodeName = nodeName;
        mValue = value;
    }

    public String getNodeName() {
        return mNodeName;
    }

    public T getValue() {
        return mValue;
    }

    public List<QBU_TreeNode> getChildNodes() {
        return mChildNodes;
    }

    public void addChild(QBU_TreeNode child) {
        child.mParent = this;
        mChildNodes.add(child);
    }

    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    /**
     * A root's path is its name; a child's is its parent's directory plus its name, as a directory
     * ("/home/" + "docs" gives "/home/docs/").
     */
    public String getPath() {
        if (mParent == null) {
            return mNodeName;
        }
        return mParent.getParentDir() + mNodeName + "/";
    }

    /** The node's path as a directory (ending with "/"): the parent directory of its children. */
    public String getParentDir() {
        String path = getPath();
        return path.endsWith("/") ? path : path + "/";
    }

    /** The value of a node: which kind of node it is and the caller's data. */
    public abstract static class NodeValue {
        private final Object mData;

        protected NodeValue(Object data) {
            mData = data;
        }

        public Object getData() {
            return mData;
        }
    }
}
