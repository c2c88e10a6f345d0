/*
 * Runs the single action code passed to execute on a background thread. doInBackground first gets
 * a session for the server in the init info, sharing mCommandResult with the request so that
 * failure() can report the request's own error code. The result carries the session and, on
 * success, the list. onCancelled also passes the cancel on through mCommandResult, and AsyncTask
 * calls either onPostExecute or onCancelled on the UI thread, never both.
 */
package com.zendavel.qsyncpro.operation;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SessionManager;

import java.util.ArrayList;

/**
 * Runs one NAS operation off the UI thread: execute(ActionCode). The callback hears onPreparing
 * before it, then onCompleted with the result, or onCancelled.
 */
public class OperationAsyncTask extends AsyncTask<OperationTaskDefineValue.ActionCode, Void, OperationTaskResult> {
    private static final String TAG = "OperationAsyncTask - ";
    /** The result when the request failed without an error code of its own. */
    public static final int RESULT_FAILED = -1;

    private final OperationTaskInitInfo mInitInfo;
    private final OperationTaskParam mParam;
    private final OperationTaskCallback mCallback;
    /**
     * Shared by session acquisition and the list request; it holds their error code and carries
     * the cancel.
     */
    private final QBW_CommandResultController mCommandResult = new QBW_CommandResultController();

    public OperationAsyncTask(OperationTaskInitInfo initInfo, OperationTaskParam param, OperationTaskCallback callback) {
        mInitInfo = initInfo;
        mParam = param;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (mCallback != null) {
            mCallback.onPreparing();
        }
    }

    @Override
    protected OperationTaskResult doInBackground(OperationTaskDefineValue.ActionCode... actionCodes) {
        // Only the first action code is read; any others passed to execute are ignored.
        OperationTaskDefineValue.ActionCode actionCode = actionCodes[0];
        Context context = mInitInfo.getContext();
        QCL_Session session = SessionManager.getSingletonObject().acquireSession(mInitInfo.getServer(), mCommandResult);
        // An empty session id counts as not logged in, the same as a null session.
        if (session == null || session.getSid().isEmpty()) {
            DebugLog.log(TAG + actionCode + ": no session, error " + mCommandResult.getErrorCode());
            // failure never returns 0, because 0 means success to the callback.
            return new OperationTaskResult(failure(), session, null);
        }
        switch (actionCode) {
            case GET_SYNCING_FOLDER_LIST: {
                ArrayList<FileItem> folderList = ListController.getSyncingFolderList(session, context, null, true, mCommandResult);
                if (folderList == null) {
                    return new OperationTaskResult(failure(), session, null);
                }
                // The total count is the list's own size.
                return new OperationTaskResult(0, session, new FileListInfo(folderList, folderList.size()));
            }
            default:
                // An unhandled action fails with RESULT_FAILED but still returns the session.
                return new OperationTaskResult(RESULT_FAILED, session, null);
        }
    }

    @Override
    protected void onCancelled() {
        // Passes the cancel on to the request that shares this controller.
        mCommandResult.cancel();
        if (mCallback != null) {
            mCallback.onCancelled();
        }
    }

    @Override
    protected void onPostExecute(OperationTaskResult result) {
        if (mCallback != null) {
            mCallback.onCompleted(result);
        }
    }

    /** The request's error code, or RESULT_FAILED when it set none. */
    private int failure() {
        // For example, error code 0 gives -1, while code 5 stays 5.
        int errorCode = mCommandResult.getErrorCode();
        return errorCode != 0 ? errorCode : RESULT_FAILED;
    }
}
