/*
 * Binds a FolderInfo to a row in the local folder picker: the title shows the display name, the
 * icon is an undo arrow for the go-up entry and a folder otherwise, and the row's button area is
 * always hidden.
 */
package com.zendavel.qsyncpro.common.FolderSelector;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;

public class ViewHolderLocalDir extends QBU_FolderView.FolderHolder {
    private TextView mTitle = null;
    private ImageView mFolderIcon;
    private View     mButtonLayout;
    public ViewHolderLocalDir(View itemView) {
        super(itemView);
        // Views are looked up once; title and button area are null-checked when bound, but the
        // icon is used unchecked and must exist in the layout.
        mFolderIcon     = (ImageView) itemView.findViewById(R.id.listImage);
        mTitle          = (TextView) itemView.findViewById(R.id.ItemTitle);
        mButtonLayout   =itemView.findViewById(R.id.ButtonLayout);
    }

    @Override
    public void extraDataBind(Object data) {
        if(data == null) {
            return;
        }
        // The adapter must pass a FolderInfo; any other type throws ClassCastException.
        FolderInfo folderInfo = (FolderInfo) data;
        if(folderInfo == null) return;
        if(mTitle != null) {
            mTitle.setText(folderInfo.getDisplayName());
        }

        //need set ICON
        if(folderInfo.isFolderToUpperLayer()) {
            mFolderIcon.setImageResource(R.drawable.ico_undo);
        }
        else {
            mFolderIcon.setImageResource(R.drawable.qbu_ic_filetype_folder);
        }

        if(mButtonLayout != null) {
            // Hidden on every bind because the picker offers no per-row actions.
            mButtonLayout.setVisibility(View.GONE);
        }
    }
}
