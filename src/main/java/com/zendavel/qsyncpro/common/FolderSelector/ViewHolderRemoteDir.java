/*
 * Binds a FolderInfo to a row in the remote folder picker: the title shows the display name and
 * the button area is always hidden. The icon is picked by checking, in order, the go-up flag, the
 * home Qsync real path /home/.Qsync/, the virtual team-folder path /.Qtf_TeamFolder, and otherwise
 * a plain folder. The go-up entry keeps the undo icon whatever its path.
 */
package com.zendavel.qsyncpro.common.FolderSelector;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;

public class ViewHolderRemoteDir extends QBU_FolderView.FolderHolder {
    private TextView mTitle = null;
    private ImageView mFolderIcon;
    private View     mButtonLayout;
    public ViewHolderRemoteDir(View itemView) {
        super(itemView);
        // Looked up once per holder; only the title and button area are null-checked later.
        mFolderIcon     = (ImageView) itemView.findViewById(R.id.listImage);
        mTitle          = (TextView) itemView.findViewById(R.id.ItemTitle);
        mButtonLayout   =itemView.findViewById(R.id.ButtonLayout);
    }

    @Override
    public void extraDataBind(Object data) {
        if(data == null) {
            return;
        }
        // Data must be a FolderInfo, or the cast throws.
        FolderInfo folderInfo = (FolderInfo) data;
        if(folderInfo == null) return;
        if(mTitle != null) {
            mTitle.setText(folderInfo.getDisplayName());
        }

        //need set ICON
        if(folderInfo.isFolderToUpperLayer()) {
            mFolderIcon.setImageResource(R.drawable.ico_undo);
        }
        else if(folderInfo.getRealPath().equals("/home/.Qsync/")){
            mFolderIcon.setImageResource(R.drawable.ic_filetype_qsync);
        }
        else if(folderInfo.getRealPath().equals("/.Qtf_TeamFolder")){
            mFolderIcon.setImageResource(R.drawable.qbu_ic_filetype_teamfolders);
        }
        else {
            mFolderIcon.setImageResource(R.drawable.qbu_ic_filetype_folder);
        }

        if(mButtonLayout != null) {
            // Hidden on every bind so recycled rows never show row buttons.
            mButtonLayout.setVisibility(View.GONE);
        }
    }
}
