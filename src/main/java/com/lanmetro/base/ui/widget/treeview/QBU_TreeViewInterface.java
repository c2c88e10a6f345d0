package com.lanmetro.base.ui.widget.treeview;

import android.view.View;

/** Callbacks of QBU_TreeView. */
public interface QBU_TreeViewInterface {
    /** A node without children was expanded: the host loads its children, then notifies the tree. */
    void toggleClickOpen(QBU_TreeViewBinder.ViewHolder viewHolder, View clicked, QBU_TreeNode treeNode);

    /** The node's check box changed; its children were changed the same way. */
    void checked(QBU_TreeViewBinder.ViewHolder viewHolder, View checked, boolean isChecked, QBU_TreeNode treeNode);

    /** The row of the node was tapped. */
    void itemClick(QBU_TreeViewBinder.ViewHolder viewHolder, View clicked, QBU_TreeNode treeNode);

    /** The node was expanded or collapsed. */
    void toggled(QBU_TreeViewBinder.ViewHolder viewHolder, View toggle, boolean isExpanded, QBU_TreeNode treeNode);

    /** Nodes changed on a worker thread: the host calls notifyDataSetChanged on its UI thread. */
    void onRefresh();
}
