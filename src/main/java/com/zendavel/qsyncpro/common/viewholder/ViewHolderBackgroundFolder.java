/*
 * Binds one folder entry of the background task list: the constructor looks up the row's views
 * once, and each call to extraDataBind fills the folder and status texts through
 * ViewHolderBackgroundFile's helpers and hides the size and progress views. Each view is checked
 * for null before use, so a layout lacking any of them still binds.
 */
package com.zendavel.qsyncpro.common.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;

/**
 * Folder row of the sync task list (qbu_custom_background_task_item): the NAS, its NAS folder and
 * the task's status; a folder has no size or progress of its own.
 */
public class ViewHolderBackgroundFolder extends QBU_FolderView.FolderHolder {

    /**
     * Kept from the row view so the status text can be built on each bind without another lookup.
     */
    private final Context mContext;
    private final TextView mFolder;
    private final TextView mSize;
    private final ProgressBar mProgress;
    private final TextView mStatus;

    public ViewHolderBackgroundFolder(View v) {
        super(v);
        mContext = v.getContext();
        mFolder = v.findViewById(R.id.qbu_base_item_media_path);
        mSize = v.findViewById(R.id.qbu_base_item_media_size_info);
        mProgress = v.findViewById(R.id.item_progress);
        mStatus = v.findViewById(R.id.textView_ItemStatus);
    }

    @Override
    public void extraDataBind(Object data) {
        // Null or any other type leaves the row's views exactly as they were.
        if (!(data instanceof FileItem)) {
            return;
        }
        FileItem item = (FileItem) data;
        if (mFolder != null) {
            mFolder.setText(ViewHolderBackgroundFile.getFolderText(item));
        }
        // Hidden with GONE rather than emptied, so these views take no space in the folder row.
        if (mSize != null) {
            mSize.setVisibility(View.GONE);
        }
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
        if (mStatus != null) {
            mStatus.setText(ViewHolderBackgroundFile.getStatusText(mContext, item));
        }
    }
}
