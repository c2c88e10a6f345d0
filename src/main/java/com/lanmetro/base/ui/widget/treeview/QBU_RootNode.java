package com.lanmetro.base.ui.widget.treeview;

/** Value of a top-level node of QBU_TreeView, drawn by the root binder. */
public class QBU_RootNode extends QBU_TreeNode.NodeValue {
    public QBU_RootNode(Object data) {
        super(data);
    }
}
