package com.zendavel.qsyncpro.common.treeView;

import android.graphics.Typeface;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.widget.treeview.QBU_TreeNode;
import com.lanmetro.base.ui.widget.treeview.QBU_TreeViewBinder;

/**
 * Draws a sub-folder node of the folder tree found to have no sub-folders: its name in
 * italics, as nothing opens below it.
 */
public class LeafViewBinder extends QBU_TreeViewBinder {

    @Override
    public int getLayoutId() {
        return R.layout.qbu_treeview_item;
    }

    @Override
    public void bindView(ViewHolder holder, int position, QBU_TreeNode treeNode) {
        TextView name = holder.itemView.findViewById(R.id.qbu_treeview_name);
        if (name != null) {
            name.setTypeface(null, Typeface.ITALIC);
        }
    }
}
