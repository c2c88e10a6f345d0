/*
 * Binds a sync task's FileItem to the extra views of a task-list row, on top of the name and icon
 * the base holder draws. The constructor looks up the folder, size, progress and status views
 * once, and extraDataBind fills each of those that the layout has, ignoring data that is not a
 * FileItem. isTransferring decides both whether the progress bar shows and whether the size reads
 * as transferred of total. getStatusText turns the numeric transfer status into a string, with the
 * failure wording picked by the upload or download direction from isUpload.
 */
package com.zendavel.qsyncpro.common.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;

import org.apache.commons.io.FilenameUtils;
import org.talraren.util.FileSizeConvert;

/**
 * File row of the sync task list (qbu_custom_background_task_item): besides name and icon, the
 * NAS and NAS folder, the size (transferred of total while it moves), the progress bar while it transfers and
 * the task's status (textView_ItemStatus, which the list's info menu shows again).
 */
public class ViewHolderBackgroundFile extends QBU_FolderView.FileHolder {

    private final Context mContext;
    private final TextView mFolder;
    private final TextView mSize;
    private final ProgressBar mProgress;
    private final TextView mStatus;

    public ViewHolderBackgroundFile(View v) {
        super(v);
        mContext = v.getContext();
        mFolder = v.findViewById(R.id.qbu_base_item_media_path);
        mSize = v.findViewById(R.id.qbu_base_item_media_size_info);
        mProgress = v.findViewById(R.id.item_progress);
        mStatus = v.findViewById(R.id.textView_ItemStatus);
    }

    @Override
    public void extraDataBind(Object data) {
        if (!(data instanceof FileItem)) {
            return;
        }
        FileItem item = (FileItem) data;
        if (mFolder != null) {
            mFolder.setText(ViewHolderBackgroundFile.getFolderText(item));
        }
        if (mSize != null) {
            mSize.setText(getSizeText(item));
        }
        boolean transferring = isTransferring(item);
        if (mProgress != null) {
            mProgress.setVisibility(transferring ? View.VISIBLE : View.GONE);
            // A negative progress, which the status text reads as waiting, is drawn as 0 rather
            // than passed on as a negative value.
            mProgress.setProgress(Math.max(item.getProgress(), 0));
        }
        if (mStatus != null) {
            mStatus.setText(getStatusText(mContext, item));
        }
    }

    /** The NAS and the NAS folder the task is about: "NAS: /folder/". */
    static String getFolderText(FileItem item) {
        // getFullPath keeps the trailing separator, so "/Sync/a.jpg" gives "/Sync/"; a null target
        // gives "", and without a server name only the folder is shown.
        String folder = item.getTargetPath() != null ? FilenameUtils.getFullPath(item.getTargetPath()) : "";
        String server = item.getServerName();
        return (server != null && !server.isEmpty()) ? server + ": " + folder : folder;
    }

    /** Uploading (1) or downloading (4) with a progress. */
    static boolean isTransferring(FileItem item) {
        int status = item.getTransferStatus();
        // Status 4 with progress -1 counts as not transferring, so the bar hides and the size
        // shows the file's own size.
        return (status == 1 || status == 4) && item.getProgress() >= 0;
    }

    private static String getSizeText(FileItem item) {
        // The total must be positive, or the text would read "x / 0"; otherwise it falls back to
        // the file size.
        if (isTransferring(item) && item.getTransferTotalSize() > 0) {
            return FileSizeConvert.convertToStringRepresentation(item.getTransferredSize()) + " / "
                    + FileSizeConvert.convertToStringRepresentation(item.getTransferTotalSize());
        }
        try {
            String size = item.getSize();
            // A null or empty size shows as 0, while a size that is not a number gives an empty
            // text.
            return FileSizeConvert.convertToStringRepresentation(size == null || size.isEmpty() ? 0 : Long.parseLong(size));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** The text of the task's transfer status (task_status), as the transfer lists word it. */
    static String getStatusText(Context context, FileItem item) {
        boolean upload = isUpload(item);
        int text;
        switch (item.getTransferStatus()) {
            case 1:
                // Status 1 or 4 without a progress yet means the task is queued, so it reads as
                // waiting.
                text = item.getProgress() >= 0 ? R.string.uploading : R.string.wating;
                break;
            case 4:
                text = item.getProgress() >= 0 ? R.string.downloading : R.string.wating;
                break;
            case 2:
                text = R.string.str_message_succeeded;
                break;
            case 3:
                // The failed status (3) has separate upload and download wording, chosen by the
                // task's action type.
                text = upload ? R.string.str_upload_failed_waiting_for_retry : R.string.str_download_failed_waiting_for_retry;
                break;
            case 5:
                text = R.string.str_stopped;
                break;
            case 6:
                text = R.string.str_skipped;
                break;
            case 7:
                text = R.string.only_syncs_when_connected_to_wifi;
                break;
            case 125:
                text = R.string.str_file_exists;
                break;
            default:
                // Any status not listed above, including unknown codes, reads as waiting.
                text = R.string.wating;
                break;
        }
        return context.getString(text);
    }

    private static boolean isUpload(FileItem item) {
        int type = item.getActionType();
        // The action type is held as a TypeCode ordinal, so reordering that enum would change
        // which tasks count as uploads.
        return type == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD.ordinal()
                || type == TransferStatusDefineValue.TypeCode.TYPE_UPLOAD.ordinal()
                || type == TransferStatusDefineValue.TypeCode.TYPE_AUTO_UPLOAD.ordinal();
    }
}
