package com.zendavel.qsyncpro.common.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.common.library.util.QCL_HelperUtil;

public class ViewHolderListLog extends QBU_FolderView.FileHolder {
    private TextView mTitle = null;
    private TextView mFileName = null;
    private TextView mFolderName = null;
    private TextView mDuration = null;
    private TextView mItemAction = null;
    private TextView mTransferStatus = null;
    private Context mContext;


    public ViewHolderListLog(View v) {
        super(v);
        mContext = v.getContext();
        mTitle = v.findViewById(R.id.qbu_base_item_tittle);
        mFileName = v.findViewById(R.id.qbu_base_item_filename);
        mFolderName = v.findViewById(R.id.qbu_base_item_folder);
        mDuration = v.findViewById(R.id.qbu_base_item_media_time_info);
        mItemAction = v.findViewById(R.id.qbu_base_item_media_action);
        mTransferStatus = v.findViewById(R.id.qbu_base_item_transfer_status_info);
    }

    @Override
    public void extraDataBind(Object o) {
        if(o == null){
            return;
        }
        FileUpdateCenterFragment.LogItem logItem = (FileUpdateCenterFragment.LogItem) o;
        if(logItem == null){
            return;
        }
        // The folder name is whatever text the title view holds when this runs, so what is shown
        // depends on the title being set before this call.
        String folderName = mTitle.getText().toString();
        FileItem fItem = convertToFileItem(logItem);
        mFolderName.setText(folderName);
        mFileName.setText(logItem.fileName);

        TransferManager.getInstance().showTransferStatus(mTransferStatus, fItem);

        if (mDuration != null) {
            // completeTime has to be a decimal number that parseLong accepts; an empty or
            // non-numeric value throws NumberFormatException.
            mDuration.setText(QCL_HelperUtil.transferTimeFormat(Long.parseLong(logItem.completeTime)));
        }

        if (mItemAction != null) {
            // True only for the OFFLINE_BROWSE sync type; the flag is passed on to getUpdateAtStr.
            boolean canUseUTC = (logItem.syncType == OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal());
            // actionDisplayType indexes LogDisplayAction.values(), so it has to be a valid
            // ordinal; an out-of-range value throws ArrayIndexOutOfBoundsException.
            String logText = FileUpdateCenterFragment.getUpdateAtStr(mContext, logItem.updateAt, canUseUTC, false) + " " + FileUpdateCenterFragment.getLogDisplayAction(mContext, FileUpdateCenterFragment.LogDisplayAction.values()[logItem.actionDisplayType]);
            mItemAction.setText(logText);

            // Only an entry that can open a file and is not a folder gets the action colour;
            // folders and entries that cannot open anything use the primary text colour.
            if (FileUpdateCenterFragment.getLogActionCanOpenFile(logItem.actionTodo)) {
                if (CommonResource.isFolderType(logItem.contentType)) {
                    mItemAction.setTextColor(mContext.getResources().getColor(R.color.qbu_text_color_primary));
                } else {
                    mItemAction.setTextColor(mContext.getResources().getColor(R.color.qbu_custom_list_log_item_action));
                }
            } else {
                mItemAction.setTextColor(mContext.getResources().getColor(R.color.qbu_text_color_primary));
            }
        }

        String tartgetPath = fItem.getTargetPath();
        int iconResId = R.drawable.ic_info;
        if ((logItem.actionDisplayType == FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED.ordinal() || logItem.actionDisplayType == FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED.ordinal()) && (!tartgetPath.startsWith("qtf://") && logItem.syncType != TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal()) ) {
            iconResId = R.drawable.qbu_ic_info;
        }
        mInfoIcon.setImageResource(iconResId);
        // The id is kept on the icon under the qbu_base_item_info key so other code can read back
        // which icon is shown.
        mInfoIcon.setTag(R.id.qbu_base_item_info,  iconResId);

    }

    private FileItem convertToFileItem(FileUpdateCenterFragment.LogItem logItem){
        FileItem fileItem = FileItem.newFileItem(CommonResource.isFolderType(logItem.contentType), logItem.getLocalPath(), logItem.getRemotePath());
        fileItem.setActionType(logItem.actionType);
        // Every log row gets the fixed transfer status 2 along with the log's action type and
        // paths, and these are what showTransferStatus is given.
        fileItem.setTransferStatus(2);
        return fileItem;
    }
}
