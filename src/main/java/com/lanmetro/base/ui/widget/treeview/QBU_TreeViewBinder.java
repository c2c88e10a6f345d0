package com.lanmetro.base.ui.widget.treeview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws one kind of node of QBU_TreeView. The row layout may hold a toggle (id
 * qbu_treeview_toggle), a check box (qbu_treeview_checkbox) and a name (qbu_treeview_name): the
 * tree handles those; bindView draws the rest.
 */
public abstract class QBU_TreeViewBinder {

    public abstract int getLayoutId();

    public abstract void bindView(ViewHolder holder, int position, QBU_TreeNode treeNode);

    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
