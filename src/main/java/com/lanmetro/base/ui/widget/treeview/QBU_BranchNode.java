package com.lanmetro.base.ui.widget.treeview;

/**
 * Value of a node below a root of QBU_TreeView, drawn by the branch binder, or by the leaf binder
 * once it is expanded and has no children.
 */
public class QBU_BranchNode extends QBU_TreeNode.NodeValue {
    public QBU_BranchNode(Object data) {
        super(data);
    }
}
