package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;

/**
 * After the app itself changed files of a pair folder (an upload, a smart delete), keeps the
 * folder's current state as the list the next local-change compare ("/.sync", see
 * DetectFileChange) starts from, so those changes are not reported again. The path is a NAS or a
 * local path inside the pair.
 */
public class UpdateDetectFileChangeRunnable implements Runnable {

    private static final String TAG = "UpdateDetectFileChangeRunnable - ";
    private final Context mContext;
    private final String mServerUniqueId;
    private final String mPath;

    public UpdateDetectFileChangeRunnable(Context context, String serverUniqueId, String path) {
        mContext = context;
        mServerUniqueId = serverUniqueId;
        mPath = path;
    }

    @Override
    public void run() {
        if (!SyncUtils.isStringNotEmpty(mServerUniqueId) || !SyncUtils.isStringNotEmpty(mPath)) {
            return;
        }
        String path = SyncUtils.formatDir(mPath);
        for (PairFolderInfo info : FolderSyncPairManager.getInstance(mContext).getPairFolderInfoList(mServerUniqueId)) {
            boolean inRemote = SyncUtils.isStringNotEmpty(info.remotePath) && (path.startsWith(info.remotePath) || info.remotePath.startsWith(path));
            boolean inLocal = SyncUtils.isStringNotEmpty(info.localPath) && (path.startsWith(info.localPath) || info.localPath.startsWith(path));
            if (info.enabled && (inRemote || inLocal)) {
                DetectFileChange.getInstance(mContext).keepLocalState(info.localPath, "/.sync", info.remotePath);
                DebugLog.log(TAG + "compare list updated for " + info.localPath);
            }
        }
    }
}
