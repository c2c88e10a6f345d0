/*
 * Backs the transfer-status list view by turning a list of FileItem rows (task rows mixed with an
 * incomplete header row and a completed header row) into views, and keeps those rows in step with
 * the transfer engine. TransferManager callbacks copy new state into the matching FileItem in
 * mItemList. They then post immediate or delayed messages to two handlers, which re-sort when
 * needed, call notifyDataSetChanged and notify the owner's totals handler. Row buttons go through
 * listener objects that stop, start, retry, open or remove tasks, some after a confirmation
 * dialog. Removals delete database rows and ask the owner, through a second handler, to reload the
 * list. startUpdateProgress and stopUpdateProgress gate all of this with one flag, and
 * setAllViewList is ignored while updates are stopped.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.util.AlertDialogProcess;
import com.zendavel.qsyncpro.common.util.FailedReason;
import com.zendavel.qsyncpro.common.util.ItemProcessListenerInterface;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FileDetailsController;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class TransferListItemAdapter extends BaseAdapter
{
    /**
     * Adapter modes, passed to the constructor. getTypeCode maps each one to its TypeCode. File
     * opening, the selection listener and the download path check apply only to 2 and 4. Modes 3
     * and 4 are the sync modes, whose rows are drawn with false passed to the show*Status methods
     * instead of true.
     */
    public static final int MODE_UPLOAD = 1;
    public static final int MODE_DOWNLOAD = 2;
    public static final int MODE_SYNC_UPLOAD = 3;
    public static final int MODE_SYNC_DOWNLOAD = 4;

    /**
     * Used for resources, dialogs, toasts and activity starts; the retry listener asks for storage
     * permission only when this is an Activity.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Only the constructor writes this field. It is read on every row draw and every action.
     */
    private int mMode = MODE_UPLOAD;
    private int mStatus;
    /**
     * Rows being shown: task rows and header rows mixed, told apart by getListType in getView.
     * This is the caller's own list object, held by reference rather than copied here. It stays
     * null until setAllViewList runs, and getCount reports 0 until then.
     */
    private ArrayList<FileItem> mItemList = null;
    /**
     * Item ids gathered by removeAllListItemFromTransferStatusDB and handed in one batch to
     * removeDBTransferStatusList.
     */
    private ArrayList<Integer>  mRemoveItemListId = new ArrayList<Integer>();
    /**
     * Counts shown in the two header rows and returned by the count getters. They are set from a
     * two-element countInfo array, either by setAllViewList or by a re-sort in
     * mSortDataSetHandler. getTotalItems returns their sum.
     */
    private int mInCompletedCount = 0;
    private int mCompletedCount = 0;
    /**
     * Loaded once in the constructor and given to every folder row in showTask, so folder rows
     * never go through the thumbnail loader.
     */
    private volatile Drawable mFolderDrawable;
    /**
     * Each header view is inflated once and returned for every header position, with only its
     * count text refreshed. The tags 1 and 2 set on these views keep showTask from recycling them
     * as task rows, because showTask reuses only views tagged 0.
     */
    private View mInCompleteTaskHeaderView = null;
    private View mCompleteTaskHeaderView = null;
    public Handler mHandler = new Handler();
    /**
     * Gate for all live updates. When true, the listener's start and progress callbacks return
     * early, both refresh handlers drop their messages, and setAllViewList ignores new data. Only
     * startUpdateProgress and stopUpdateProgress write it.
     */
    private boolean mStopUpdateProgress = false;
    /**
     * Shared TransferManager fetched in the constructor. The action listeners and the sort handler
     * call it directly, so it must be non-null by the time any row action or re-sort runs.
     */
    private TransferManager mTransferManager = null;
    /**
     * The item the last retry was applied to. It is kept because a changed download path hands
     * control to an asynchronous dialog flow, and processListener later retries this item once
     * that flow reports back.
     */
    private FileItem mCurrentRetryDownloadFileItem = null;
    /**
     * Owner's handler, sent an empty message after each refresh so totals shown elsewhere can be
     * redrawn. It may be null, in which case nothing is sent.
     */
    private Handler mUpdateTotalHandler = null;
    /**
     * Owner's handler, sent an empty message after database rows are deleted so the list can be
     * reloaded. Unlike mUpdateTotalHandler it is used without a null check, so removals need it
     * set.
     */
    private Handler mUpdateListFromDbHandler = null;

    private static final short HANDLER_UPDATE_FREQ      = 500; //ms
    /**
     * Delay in milliseconds before a queued refresh runs. Start and progress callbacks post at
     * this delay and are skipped while their message is pending, so each of them causes at most
     * about one refresh per 50 ms.
     */
    private static final short HANDLER_UPDATE_FREQ_FAST = 50;  //ms

    /**
     * Message codes posted to mNotifyDataSetChangedHandler. The handler treats all codes alike;
     * separate codes let hasMessages throttle start callbacks and progress callbacks
     * independently. MAX is the bound stopUpdateProgress uses to purge codes 0 to 2.
     */
    private static final short MESSAGE_NOTIFY_ITEM_START    = 0;
    private static final short MESSAGE_NOTIFY_ITEM_PROGRESS = 1;
    private static final short MESSAGE_NOTIFY_ITEM_STATUS   = 2;
    private static final short MESSAGE_NOTIFY_ITEM_MAX      = 3;

    /**
     * As an int, this hexadecimal literal equals -1.
     */
    private static final int MSG_REFRESH_ITEM = 0xFFFFFFFF;

    /**
     * Server chosen by the owner, possibly null. getServer reuses it for items whose unique ID
     * matches, and checkDownloadPathAndChange passes it to the path-change flow.
     */
    private QCL_Server SelServer;

    /**
     * MIME lookup table parsed from R.xml.mimetypes by getMimeTypes. It supplies the type for the
     * ACTION_VIEW intent when a downloaded file is opened.
     */
    private MimeTypes mMimeTypes;

    /**
     * Redraws the list without re-sorting. Created with the no-argument Handler constructor, it is
     * bound to the Looper of the thread that builds the adapter, so callbacks arriving on other
     * threads have their redraw run on that thread. The adapter must therefore be built on a
     * thread with a Looper, normally the main thread.
     */
    private Handler mNotifyDataSetChangedHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if(mStopUpdateProgress)
            {
                return;
            }
            notifyDataSetChanged();

            if(mUpdateTotalHandler != null)
            {
                mUpdateTotalHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Refresh path for status changes. A message with what 1 re-sorts mItemList through
     * TransferManager and takes the new incomplete and completed counts; what 0 only redraws. Both
     * then notify mUpdateTotalHandler, and both are dropped while updates are stopped.
     */
    private Handler mSortDataSetHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(mStopUpdateProgress)
            {
                return;
            }
            if(msg.what == 1)
            {
                // Filled by sortFileList. Index 0 is read as the incomplete count and index 1 as
                // the completed count, the same layout setAllViewList reads.
                int countInfo[] = new int[2];
                mTransferManager.sortFileList(mItemList, countInfo);
                mInCompletedCount = countInfo[0];
                mCompletedCount   = countInfo[1];
            }
            notifyDataSetChanged();
            if(mUpdateTotalHandler != null)
            {
                mUpdateTotalHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Registered with TransferManager by startUpdateProgress and removed by stopUpdateProgress.
     * Its callbacks find the matching row in mItemList with SystemConfig.findFileItemInList, copy
     * state onto it, and post to one of the handlers above instead of redrawing directly.
     * Exceptions inside the callbacks are caught and dropped, so a failed lookup only skips that
     * one update.
     */
    private OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener()
    {
        @Override
        public void onItemInserted(TypeCode code)
        {

        }

        @Override
        public void onItemStart(TransferStatusDefineValue.TypeCode typeCode, FileItem fileItem)
        {
            if(mStopUpdateProgress)
            {
                return;
            }
            // While a start refresh is still pending, further start callbacks are dropped
            // entirely, so their rows are not moved until a later start callback arrives.
            if(mNotifyDataSetChangedHandler.hasMessages(MESSAGE_NOTIFY_ITEM_START))
            {
                return;
            }
            try
            {
                int findIndex = SystemConfig.findFileItemInList(mItemList, fileItem);
                if (findIndex >= 0 && findIndex < mItemList.size())
                {
                    // Moves the item that just started to index 1 and schedules one refresh. If
                    // the item already sits at index 1, nothing is swapped and no refresh is
                    // posted. Example: a start for the item at index 5 swaps indexes 5 and 1, and
                    // the view redraws 50 ms later.
                    if (findIndex != 1)
                    {
                        TransferManager.getInstance().swapItemFromFileList(mItemList, findIndex, 1);
                        mNotifyDataSetChangedHandler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_ITEM_START, HANDLER_UPDATE_FREQ_FAST);
                    }
                }
            }catch(Exception e)
            {
            }
        }

        @Override
        public void onTransferStatus(TypeCode typeCode, int i, int i1, int i2, int i3, float v)
        {

        }

        // Copies the progress figures onto the stored row and returns true only when the row was
        // found and updated. Throttling example with callbacks at 0, 20, 40 and 60 ms: the first
        // stores its values and posts a refresh due at 50 ms; the ones at 20 and 40 see the
        // pending message and return false without storing anything; the one at 60 stores again
        // and posts the next refresh.
        @Override
        public boolean onItemProgressChanged(TypeCode typeCode, FileItem fileItem, String serverName, int progress, float speed, long transferredSize, long totalSize)
        {
            boolean res = false;
            try {
                if (mStopUpdateProgress) {
                    return res;
                }
                if (mNotifyDataSetChangedHandler.hasMessages(MESSAGE_NOTIFY_ITEM_PROGRESS)) {
                    return res;
                }
                int findIndex = SystemConfig.findFileItemInList(mItemList, fileItem);
                if (findIndex >= 0 && findIndex < mItemList.size()) {
                    FileItem tempItem = mItemList.get(findIndex);
                    DebugLog.log("TransferListItemAdapter, name:" + tempItem.getName() + ", progress:" + progress + ", rate:" + speed);
                    // Values go onto the row found in mItemList, because that is the object
                    // getView draws.
                    tempItem.setServerName(serverName);
                    tempItem.setProgress(progress);
                    tempItem.setTransferRate(speed);
                    tempItem.setTransferredSize(transferredSize);
                    tempItem.setTransferTotalSize(totalSize);
                    mNotifyDataSetChangedHandler.sendEmptyMessageDelayed(MESSAGE_NOTIFY_ITEM_PROGRESS, HANDLER_UPDATE_FREQ_FAST);
                    res = true;
                }
            }catch(Exception e)
            {
            }
            return res;
        }

        // Runs on every status change, with no throttling and no stop check. When updates are
        // stopped, the stored row still changes but the sort handler drops the refresh.
        @Override
        public void onItemStatusChanged(TypeCode typeCode, FileItem fileItem, int i)
        {
            try
            {
                int findIndex = SystemConfig.findFileItemInList(mItemList, fileItem);
                if (findIndex >= 0 && findIndex < mItemList.size())
                {
                    FileItem tempItem = mItemList.get(findIndex);
                    DebugLog.log("onItemStatusChanged, name:" + tempItem.getName() + ", resultCode:" + i);

                    // A re-sort is needed only when the row moves between the unfinished and
                    // finished groups, that is, when FileListDefineValue.isDone gives different
                    // answers for the stored status and the incoming one. A change between two
                    // unfinished statuses, or between two finished ones, only redraws in place.
                    boolean isSort = false;
                    if((FileListDefineValue.isDone(tempItem.getTransferStatus()) && !FileListDefineValue.isDone(fileItem.getTransferStatus())) ||
                            (!FileListDefineValue.isDone(tempItem.getTransferStatus()) && FileListDefineValue.isDone(fileItem.getTransferStatus())))
                    {
                        isSort = true;
                    }

                    // The stored status must be read for the isSort test above before it is
                    // overwritten here.
                    tempItem.setTransferStatus(fileItem.getTransferStatus());
                    // The completion time is stored already run through transferTimeFormat.
                    // showTask formats it again, which leaves formatted text as it is.
                    tempItem.setCompleteTime(QCL_HelperUtil.transferTimeFormat(fileItem.getCompleteTime()));

                    // Message what 1 asks mSortDataSetHandler to re-sort and recount; what 0 only
                    // redraws.
                    if(isSort)
                    {
                        mSortDataSetHandler.sendEmptyMessage(1);
                    }
                    else
                    {
                        mSortDataSetHandler.sendEmptyMessage(0);
                    }
                }
            }catch(Exception e)
            {
            }
        }
    };



    /**
     * Must run on a thread with a Looper, because the handler fields bind to it. Stores the
     * owner's handlers, loads the folder icon and the MIME table, makes sure a TransferManager
     * exists, and registers itemActionProcessListener on it. The transfer-status listener is not
     * registered here; startUpdateProgress must be called before live updates flow.
     */
    public TransferListItemAdapter (Context context, QCL_Server selserver, int mode, Handler updateHandler, Handler updateListFromDbHandler)
    {
    	mContext = context;
    	mMode = mode;
    	mUpdateTotalHandler = updateHandler;
    	mUpdateListFromDbHandler = updateListFromDbHandler;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (context != null)
        {
            mFolderDrawable = mContext.getResources().getDrawable(MultiIconUtil.ICON_FOLDER);
        }

        // Creates the TransferManager singleton on first use so the getInstance call below returns
        // it; an existing instance is reused as it is.
        if(TransferManager.getInstance() == null)
        {
            TransferManager.initialize(mContext, SelServer);
        }
        mTransferManager = TransferManager.getInstance();
        SelServer = selserver;

        // Any failure to parse the MIME XML is rethrown as a RuntimeException, so construction
        // fails rather than leaving mMimeTypes null.
        getMimeTypes();
        if(mTransferManager != null)
        {
            // With this listener set, a completed item action makes the adapter call
            // startUpdateProgress, which clears the stop flag and registers the status listener
            // again.
            mTransferManager.setOnItemProcessListener(itemActionProcessListener);
        }
    }
    
    /**
     * Returns the icon drawable for a file extension, using the resource id chosen by
     * MultiIconUtil.getIconResIdByExtension. The drawable is requested from resources on each
     * call.
     */
    public Drawable iconfilter(String suffix) {
    	Drawable drawable = null;
    	int iconID = MultiIconUtil.getIconResIdByExtension(suffix, null);

        drawable = mContext.getResources().getDrawable(iconID);
    	
    	return drawable;
	}
    
    /**
     * Clears the stop flag and registers mTransferStatusListener. The owner calls it, and so do
     * several row actions and itemActionProcessListener, so those actions leave updates running.
     */
    public void startUpdateProgress()
    {
        mStopUpdateProgress = false;
        mTransferManager.setOnTransferStatusListener(mTransferStatusListener, true);
    }
    
    /**
     * Sets the stop flag first, so any callback or handled message after this point returns early,
     * then purges pending redraw messages and unregisters the listener. Messages already queued on
     * mSortDataSetHandler are not purged, but that handler checks the flag and drops them.
     */
    public void stopUpdateProgress()
    {
        mStopUpdateProgress = true;
        // Purges codes 0, 1 and 2, which are every code below MESSAGE_NOTIFY_ITEM_MAX.
        for(int i=0; i<MESSAGE_NOTIFY_ITEM_MAX; i++)
        {
            mNotifyDataSetChangedHandler.removeMessages(i);
        }
        mTransferManager.setOnTransferStatusListener(mTransferStatusListener, false);
    }
    
    /**
     * Replaces the data shown by the adapter. It does not call notifyDataSetChanged, so the caller
     * must trigger the redraw. While updates are stopped the call is ignored entirely, so
     * startUpdateProgress has to run first for new data to take effect.
     */
    protected void setAllViewList(ArrayList<FileItem> itemList, int[] countInfo)
    {
        if(mStopUpdateProgress)
        {
            return;
        }
    	mItemList = itemList;
    	// countInfo[0] is the incomplete count and countInfo[1] the completed count. A null or
    	// shorter array keeps the previous counts; for example, {4} leaves both unchanged.
    	if(countInfo != null && countInfo.length >= 2)
    	{
    		mInCompletedCount = countInfo[0];
    		mCompletedCount = countInfo[1];
    	}
    }

    /**
     * Pause button: stops the row's task under the type code derived from mMode, then restarts
     * updates so the new status reaches the list.
     */
    private TransferItemActionNotifyListener mStopItemActionNotifyListener = new TransferItemActionNotifyListener() {
        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem) {
            TypeCode typeCode = getTypeCode(mMode);
            mTransferManager.getTransferService().stopItem(typeCode, listItem.getData());
            startUpdateProgress();
        }

    };

    /**
     * Play button: restarts a task, but first asks the user for status 7 (shown by showTask as
     * syncing only on wifi), status 6 (skipped, with an overwrite question) and status 12
     * (certificate failure). The dialogs do not block, so startUpdateProgress runs as soon as a
     * dialog is shown, before the user answers.
     */
    private TransferItemActionNotifyListener mPlayItemActionNotifyListener = new TransferItemActionNotifyListener()
    {
        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem)
        {
            TypeCode typeCode = getTypeCode(mMode);
            FileItem fileItem= listItem.getData();
            if(fileItem != null)
            {
                if(fileItem.getTransferStatus() == 7)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.appName);
                    builder.setMessage(R.string.str_dialog_message_use_3G);

                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try {
                                // Confirming starts the item through startItemForce3G. Cancel does
                                // nothing, so the task keeps its current status.
                                mTransferManager.getTransferService().startItemForce3G(typeCode, fileItem);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
                else if(fileItem.getTransferStatus() == 6)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.appName);
                    builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);

                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try {
                                TransferExTask transferExTask = mTransferManager.getTask(typeCode, fileItem);
                                if (transferExTask != null)
                                {
                                    // The overwrite rule is set on the live task, when one exists,
                                    // before restarting, so the restart runs under that rule.
                                    // Without a task, the item is simply started.
                                    transferExTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                                }
                                mTransferManager.getTransferService().startItem(typeCode, fileItem);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
                else if(fileItem.getTransferStatus() == 12)
                {
                    String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));

                    // Both buttons restart the item. Only the confirm button first marks the
                    // task's certificate check as passed, so cancel retries with the task's
                    // certificate setting unchanged.
                    QBU_DialogManagerV2.showMessageDialog2(mContext,
                            mContext.getResources().getString(R.string.appName),
                            message,
                            false,
                            "",
                            null,
                            mContext.getResources().getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TransferExTask transferExTask = mTransferManager.getTask(typeCode, fileItem);
                                    if(transferExTask != null)
                                    {
                                        transferExTask.setSSLCertificatePass(true);
                                    }
                                    mTransferManager.getTransferService().startItem(typeCode, fileItem);
                                }
                            },
                            mContext.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTransferManager.getTransferService().startItem(typeCode, fileItem);
                                }
                            } );
                }
                else
                {
                    mTransferManager.getTransferService().startItem(typeCode, fileItem);
                }
                startUpdateProgress();
            }
        }
    };

    /**
     * Open button. It acts only in the download modes, building an ACTION_VIEW intent for the
     * downloaded file with a MIME type looked up from its name. If no app can handle the intent, a
     * toast is shown.
     */
    private TransferItemActionNotifyListener mOpenItemActionNotifyListener = new TransferItemActionNotifyListener()
    {
        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem)
        {
            if (mMode == MODE_DOWNLOAD ||  mMode == MODE_SYNC_DOWNLOAD)
            {
                String mime = mMimeTypes.getMimeType(listItem.getData().getName());
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
                // The destination path and the name are joined with no separator added, so
                // getDownloadDestPath needs a trailing slash: "/sdcard/Download/" plus "a.jpg"
                // gives "/sdcard/Download/a.jpg".
                File file = new File(listItem.getData().getDownloadDestPath() + listItem.getData().getName());
                Uri data = QCL_Uri.fromFile(file, mContext, intent);
                intent.setDataAndType(data, mime);
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    DebugLog.log(ex);
                    Toast.makeText(mContext, mContext.getString(R.string.str_please_check_you_have_appropriate_application_to_open_it), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Remove button. Unfinished offline-browse tasks are handed to SyncFileManager instead of
     * being deleted directly; every other row is removed from the transfer records by removeItem.
     */
    private TransferItemActionNotifyListener mRemoveItemActionNotifyListener = new TransferItemActionNotifyListener() {
        @Override
        public void actionExecuted(int command, final int position, TransferListItem listItem) {
            // Works on a copy of the row's FileItem, so the view's own object is not what gets
            // passed on.
            FileItem item = new FileItem(listItem.getData());
            final QCL_Server server = getServer(item.getServerUniqueId());

            // Offline-browse tasks are marked by a did equal to the OFFLINE_BROWSE ordinal.
            // Finished ones skip this branch and take the normal removal path below.
            if(Integer.valueOf(item.getDid()) == (TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal())
                    && !FileListDefineValue.isDone(item.getTransferStatus()))
            {
                //unfinished task in offline task list;
                final boolean isOfflineFileExist = FileDetailsController.isOfflineBrowsingFile(mContext, item, server);
                // While SyncFileManager is already cancelling offline files, the request is
                // refused with a toast and nothing is removed. The toast text depends on whether
                // the offline copy exists.
                if(SyncFileManager.getInstance(mContext).isDoingCancelOfflineFiles() == true)
                {
                    if(isOfflineFileExist == true)
                    {
                        Toast.makeText(mContext, mContext.getString(R.string.pause_cancel_multiple_offline), Toast.LENGTH_LONG).show();
                    }else
                    {
                        Toast.makeText(mContext, mContext.getString(R.string.pause_add_multiple_offline), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                final FileItem fileItem = item;
                // When the offline copy exists, the user must confirm first. Only the yes button
                // toggles offline browsing and removes the row, and it uses the position the row
                // reported rather than a fresh lookup.
                if(isOfflineFileExist == true)
                {
                    QBU_DialogManagerV2.showMessageDialog(mContext,
                            mContext.getString(R.string.notification_cancel_Title),
                            mContext.getString(R.string.cancel_offline_message),
                            false,
                            "",
                            null,
                            R.string.str_yes,
                            R.string.str_no,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    SyncFileManager.getInstance(mContext).doOfflineBrowsing(isOfflineFileExist, "mRemoveItemActionNotifyListener1", server, fileItem.getTargetPath(), fileItem, true);
                                    removeItem(position);
                                }
                            },
                            null );
                }else
                {
                    // Without an existing copy, CommonResource.checkFileForOffline can stop the
                    // call. Otherwise offline browsing is toggled, but the row is not removed
                    // here.
                    if(CommonResource.checkFileForOffline(mContext, fileItem) == true)
                    {
                        return;
                    }
                    SyncFileManager.getInstance(mContext).doOfflineBrowsing(isOfflineFileExist, "mRemoveItemActionNotifyListener2", server, fileItem.getTargetPath(), fileItem, true);
                }
            }
            else
            {
                //remove the task from the transfer list;
                int findIndex = SystemConfig.findFileItemInList(mItemList, item);
                // The item is looked up again in mItemList rather than trusting the view's
                // position. If it is no longer in the list, nothing is removed.
                if (findIndex >= 0 && findIndex < mItemList.size())
                {
                    removeItem(findIndex);
                }
                // update transfer list.
                startUpdateProgress();
            }
        }
    };


    /**
     * Retry button. In an Activity, storage permission is checked first; if it was missing, this
     * call ends and the permission callback runs the whole action again once access is granted.
     * Download types then check the destination folder before retrying.
     */
    private TransferItemActionNotifyListener mRetryItemActionNotifyListener = new TransferItemActionNotifyListener()
    {
        @Override
        public void actionExecuted(final int command, final int position, final TransferListItem listItem)
        {
            if(mContext instanceof Activity)
            {
                Activity activity = (Activity)mContext;

                // Captured before the request so the callback can tell a fresh grant from a
                // permission already held. If permission was already held, the granted callback
                // does nothing and the code below runs straight away, so the retry happens once,
                // not twice.
                final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mContext);
                DynamicPermissionManager.getInstance().checkAllStoragePermission(activity, 200, new QBU_DynamicPermissionCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        if(hasStoragePermission == false) {
                            // Re-enters actionExecuted with the same arguments. With permission
                            // now held, this second pass gets past the check and retries the item;
                            // the file observer thread is prepared afterwards.
                            actionExecuted(command, position, listItem);
                            SyncFileManager.getInstance(mContext).prepareFileObserverThread("retryItemProcess");
                        }
                    }

                    // On denial, only a toast is shown; the first pass has already returned, so no
                    // retry happens.
                    @Override
                    public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
                        Toast.makeText(mContext, mContext.getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                    }
                });
                if(hasStoragePermission == false)
                {
                    return;
                }
            }

            TypeCode typeCode = getTypeCode(mMode);
            FileItem fileItem = listItem.getData();
            if(fileItem != null)
            {
                // Remembered before the path check, because when the path changes, processListener
                // retries this item later instead of this method.
                mCurrentRetryDownloadFileItem = fileItem;
                if(typeCode == TypeCode.TYPE_DOWNLOAD || typeCode == TypeCode.TYPE_SYNC_DOWNLOAD)
                {
                    // checkDownloadPathAndChange returns true when it has started the path-change
                    // flow. Retrying here as well would start the item a second time.
                    boolean isPathChange = checkDownloadPathAndChange(fileItem);
                    if(isPathChange == false)
                    {
                        // In changeAllIncompletedTaskDownloadPath() case, the processListener will take care of retryDownloadItemProcess(fileItem)
                        retryItemProcess(fileItem, typeCode);
                    }
                }
                else
                {
                    retryItemProcess(fileItem, typeCode);
                }
            }

            startUpdateProgress();
        }
    };


    /**
     * Tapping a row in a download mode opens a finished (status 2) file with an ACTION_VIEW
     * intent; folders are ignored. Any exception is logged, and a toast is shown only when the
     * exception message names the missing activity.
     */
    private class ListItemSelectedListener implements SelectedListener
    {
        @Override
        public void notifyItemSelected(TransferListItem item)
        {
            if ((mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD) && (item.getData().getTransferStatus() == 2)) {
                if (CommonResource.isFolderType(item.getData().getType())) {
                    return;
                } else {
                    try {
                        String mime = mMimeTypes.getMimeType(item.getData().getName());
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        File file = new File(item.getData().getDownloadDestPath() + item.getData().getName());
                        Uri data = QCL_Uri.fromFile(file, mContext, intent);
                        intent.setDataAndType(data, mime);
                        mContext.startActivity(intent);
                    } catch (Exception ex) {
                        DebugLog.log(ex);
                        if (ex.getMessage().contains("No Activity found to handle Intent")) {
                            Toast.makeText(mContext, mContext.getString(R.string.str_please_check_you_have_appropriate_application_to_open_it), Toast.LENGTH_LONG).show();
                        }
                        DebugLog.logE("error: " + ex.getMessage());
                    }
                }
            } else if (mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD) {
                if (item.getData().getTransferStatus() == 2) {

                }
            }
        }
    }

    /**
     * Open action for MODE_DOWNLOAD only. Unlike mOpenItemActionNotifyListener it has no catch, so
     * an ActivityNotFoundException from startActivity reaches the caller.
     */
    private class OpenDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        public void actionExecuted(int command, int position, TransferListItem listItem)
        {
            if (mMode == MODE_DOWNLOAD)
            {
                String mime = mMimeTypes.getMimeType(listItem.getData().getName());
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
                File file = new File(listItem.getData().getDownloadDestPath() + listItem.getData().getName());
                Uri data = QCL_Uri.fromFile(file, mContext, intent);
                intent.setDataAndType(data, mime);
                mContext.startActivity(intent);
            }
        }
    }
    
    /**
     * Removal with the type fixed to TYPE_DOWNLOAD. The four Remove* classes differ only in the
     * type code and in the last flag given to removeTransferProcessItem: true for plain upload and
     * download, false for the two sync types.
     */
    @Deprecated
    private class RemoveDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem)
        {
            FileItem item = listItem.getData();
            QCL_Server server = getServer(item.getServerUniqueId());
            mTransferManager.removeTransferProcessItem(TypeCode.TYPE_DOWNLOAD, server, listItem.getData(), true);
            startUpdateProgress();
        }
    }

    @Deprecated
    private class RemoveSyncDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem)
        {
            FileItem item = listItem.getData();
            QCL_Server server = getServer(item.getServerUniqueId());
            mTransferManager.removeTransferProcessItem(TypeCode.TYPE_SYNC_DOWNLOAD, server, listItem.getData(), false);
            startUpdateProgress();
        }
    }
    
    @Deprecated
    private class RemoveUploadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem)
        {
            FileItem item = listItem.getData();
            QCL_Server server = getServer(item.getServerUniqueId());
        	mTransferManager.removeTransferProcessItem(TypeCode.TYPE_UPLOAD, server, listItem.getData(), true);
        	startUpdateProgress();
        }
    }

    @Deprecated
    private class RemoveSyncUploadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem)
        {
            FileItem item = listItem.getData();
            QCL_Server server = getServer(item.getServerUniqueId());
            mTransferManager.removeTransferProcessItem(TypeCode.TYPE_SYNC_UPLOAD, server, listItem.getData(), false);
            startUpdateProgress();
        }
    }
    
    /**
     * Deletes task rows from the transfer-status database in one batch. Header rows are skipped.
     * Unfinished tasks are either kept, or cancelled through removeTransferProcessItem and then
     * deleted too. Example: for rows [header, done A, running B, header], keepUnfinishedTasks true
     * collects only A's id; false cancels B and collects both ids. The method is synchronized, so
     * two calls do not interleave on the shared id list.
     */
    public synchronized void removeAllListItemFromTransferStatusDB(boolean keepUnfinishedTasks)
    {
        if(mItemList != null)
        {
            for(FileItem item : mItemList)
            {
                if(item.getListType() != 0)
                {
                    continue;
                }
                // An unfinished task is cancelled before its database row goes, under the type
                // code derived from mMode.
                if(!FileListDefineValue.isDone(item.getTransferStatus()))
                {
                    if(keepUnfinishedTasks)
                    {
                        continue;
                    }
                    QCL_Server server = getServer(item.getServerUniqueId());
                    mTransferManager.removeTransferProcessItem(getTypeCode(mMode), server, item, true);
                }
                mRemoveItemListId.add(item.getItemId());
            }
            // Only when at least one id was gathered are the rows deleted and the owner asked to
            // reload through mUpdateListFromDbHandler. The adapter's own list is left for that
            // reload to replace.
            if(mRemoveItemListId.size() > 0)
            {
                TransferManager.getInstance().removeDBTransferStatusList(mRemoveItemListId);
                mUpdateListFromDbHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Resolves a server by unique ID: the selected server when its ID matches, otherwise a lookup
     * through QBW_ServerController. A null SelServer always takes the lookup path.
     */
    private QCL_Server getServer(String serverUniqueId)
    {
        QCL_Server server =  null;
        if(SelServer != null && SelServer.getUniqueID().equals(serverUniqueId))
        {
            server = SelServer;
        }else
        {
            server = new QBW_ServerController(mContext).getServer(serverUniqueId);
        }

        return server;
    }

    /**
     * Passed to the path-change flow by checkDownloadPathAndChange. Whether that flow completes,
     * is cancelled or fails, the remembered item is retried: as a sync download in
     * MODE_SYNC_DOWNLOAD, and as a plain download in every other mode.
     */
    private ItemProcessListenerInterface processListener = new ItemProcessListenerInterface() {
        @Override
        public void onProcessingComplete() {
            retryItemProcess(mCurrentRetryDownloadFileItem, mMode == MODE_SYNC_DOWNLOAD ? TypeCode.TYPE_SYNC_DOWNLOAD : TypeCode.TYPE_DOWNLOAD);
        }

        @Override
        public void onProcessingCancelled() {
            retryItemProcess(mCurrentRetryDownloadFileItem, mMode == MODE_SYNC_DOWNLOAD ? TypeCode.TYPE_SYNC_DOWNLOAD : TypeCode.TYPE_DOWNLOAD);
        }

        @Override
        public void onProcessingFailed(FailedReason error) {
            retryItemProcess(mCurrentRetryDownloadFileItem, mMode == MODE_SYNC_DOWNLOAD ? TypeCode.TYPE_SYNC_DOWNLOAD : TypeCode.TYPE_DOWNLOAD);
        }

        @Override
        public void onProcessingStarted() {

        }
     };

    /**
     * Registered on TransferManager in the constructor. Only completion is handled, and it
     * restarts list updates.
     */
    private ItemProcessListenerInterface itemActionProcessListener = new ItemProcessListenerInterface() {
        @Override
        public void onProcessingComplete() {
            startUpdateProgress();
        }

        @Override
        public void onProcessingCancelled() {

        }

        @Override
        public void onProcessingFailed(FailedReason error) {

        }

        @Override
        public void onProcessingStarted() {

        }
    };

    /**
     * Download-only form of retryItemProcess, used by RetryDownloadItemActionNotifyListener.
     * Statuses 7 and 6 ask for confirmation, status 12 asks about the certificate, and any other
     * status restarts at once.
     */
    private void retryDownloadItemProcess(final FileItem fileItem)
    {
        if(fileItem.getTransferStatus() == 7)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.appName);
            builder.setMessage(R.string.str_dialog_message_use_3G);

            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
                        if (transferExTask != null)
                        {
                            // Network policy 0 and the force-3G flag are set on the task object
                            // before startItem, whereas the mode-based play listener calls
                            // startItemForce3G instead.
                            transferExTask.setNetworkPolicy(0);
                            transferExTask.setForce3GTransfer(true);
                        }
                        mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        }
        else if(fileItem.getTransferStatus() == 6)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.appName);
            builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);

            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
                        if (transferExTask != null)
                        {
                            transferExTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                        }
                        mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        }
        else if(fileItem.getTransferStatus() == 12)
        {
            String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));

            QBU_DialogManagerV2.showMessageDialog2(mContext,
                    mContext.getResources().getString(R.string.appName),
                    message,
                    false,
                    "",
                    null,
                    mContext.getResources().getString(R.string.confirm),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
                            if(transferExTask != null)
                            {
                                transferExTask.setSSLCertificatePass(true);
                            }
                            mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
                        }
                    },
                    mContext.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
                        }
                    } );
        }
        else
        {
            mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
        }
    }

    /**
     * Shared retry path for every type code: the same three confirmations as
     * retryDownloadItemProcess, then startItem under typeCode. fileItem must be non-null; the
     * retry listener checks it, and processListener retries the item remembered from a non-null
     * retry.
     */
    private void retryItemProcess(final FileItem fileItem, final TypeCode typeCode)
    {
        if(fileItem.getTransferStatus() == 7)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.appName);
            builder.setMessage(R.string.str_dialog_message_use_3G);

            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        TransferExTask transferExTask = mTransferManager.getTask(typeCode, fileItem);
                        if (transferExTask != null)
                        {
                            transferExTask.setNetworkPolicy(0);
                            transferExTask.setForce3GTransfer(true);
                        }
                        mTransferManager.getTransferService().startItem(typeCode, fileItem);
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        }
        else if(fileItem.getTransferStatus() == 6)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.appName);
            builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);

            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        TransferExTask transferExTask = mTransferManager.getTask(typeCode, fileItem);
                        if (transferExTask != null)
                        {
                            transferExTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                        }
                        mTransferManager.getTransferService().startItem(typeCode, fileItem);
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();
        }
        else if(fileItem.getTransferStatus() == 12)
        {
            String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));

            QBU_DialogManagerV2.showMessageDialog2(mContext,
                    mContext.getResources().getString(R.string.appName),
                    message,
                    false,
                    "",
                    null,
                    mContext.getResources().getString(R.string.confirm),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TransferExTask transferExTask = mTransferManager.getTask(typeCode, fileItem);
                            if(transferExTask != null)
                            {
                                transferExTask.setSSLCertificatePass(true);
                            }
                            mTransferManager.getTransferService().startItem(typeCode, fileItem);
                        }
                    },
                    mContext.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTransferManager.getTransferService().startItem(typeCode, fileItem);
                        }
                    } );
        }
        else
        {
            mTransferManager.getTransferService().startItem(typeCode, fileItem);
        }
    }

    /**
     * Pause action with the type fixed to TYPE_DOWNLOAD, instead of the mode-derived type used by
     * mStopItemActionNotifyListener.
     */
    private class StopDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem)
        {
            mTransferManager.getTransferService().stopItem(TypeCode.TYPE_DOWNLOAD, listItem.getData());
            startUpdateProgress();
        }
    }
    
    /**
     * Pause action with the type fixed to TYPE_UPLOAD.
     */
    private class StopUploadItemActionNotifyListener implements TransferItemActionNotifyListener
    {

        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem) {
            mTransferManager.getTransferService().stopItem(TypeCode.TYPE_UPLOAD, listItem.getData());
            startUpdateProgress();
        }
    }
    
    
    /**
     * Play action with the type fixed to TYPE_DOWNLOAD. Like the mode-based play listener it asks
     * first for statuses 7, 6 and 12, but for status 7 it sets network policy 0 and force-3G on
     * the task rather than calling startItemForce3G.
     */
    private class PlayDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {

        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem)
        {
            FileItem fileItem= listItem.getData();
            if(fileItem != null)
            {
                if(fileItem.getTransferStatus() == 7)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.appName);
                    builder.setMessage(R.string.str_dialog_message_use_3G);

                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
                                if (transferExTask != null)
                                {
                                    transferExTask.setNetworkPolicy(0);
                                    transferExTask.setForce3GTransfer(true);
                                }
                                mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
                else if(fileItem.getTransferStatus() == 6)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.appName);
                    builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);

                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
                                if (transferExTask != null)
                                {
                                    transferExTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                                }
                                mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
                else if(fileItem.getTransferStatus() == 12)
                {
                    String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));

                    QBU_DialogManagerV2.showMessageDialog2(mContext,
                            mContext.getResources().getString(R.string.appName),
                            message,
                            false,
                            "",
                            null,
                            mContext.getResources().getString(R.string.confirm),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_DOWNLOAD, fileItem);
                                    if(transferExTask != null)
                                    {
                                        transferExTask.setSSLCertificatePass(true);
                                    }
                                    mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
                                }
                            },
                            mContext.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
                                }
                            } );
                }
                else
                {
                    mTransferManager.getTransferService().startItem(TypeCode.TYPE_DOWNLOAD, fileItem);
                }
                startUpdateProgress();
            }
        }
    }

    /**
     * Download retry without the storage-permission step. It shares the path check and the
     * mCurrentRetryDownloadFileItem handoff with mRetryItemActionNotifyListener.
     */
    @Deprecated
    private class RetryDownloadItemActionNotifyListener implements TransferItemActionNotifyListener
    {

        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem) {
            FileItem fileItem = listItem.getData();
            if(fileItem != null)
            {
                mCurrentRetryDownloadFileItem = fileItem;
                boolean isPathChange = checkDownloadPathAndChange(fileItem);
                if(isPathChange == false)
                {
                    // In changeAllIncompletedTaskDownloadPath() case, the processListener will take care of retryDownloadItemProcess(fileItem)
                    retryDownloadItemProcess(fileItem);
                }
            }
            startUpdateProgress();
        }
    }
    
    /**
     * Upload counterpart of PlayDownloadItemActionNotifyListener, with TYPE_UPLOAD in every call.
     */
    private class PlayUploadItemActionNotifyListener implements TransferItemActionNotifyListener
    {

        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem) {
            FileItem fileItem= listItem.getData();
            if(fileItem != null)
            {
                if(fileItem.getTransferStatus() == 7)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.appName);
                    builder.setMessage(R.string.str_dialog_message_use_3G);

                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
                                if (transferExTask != null)
                                {
                                    transferExTask.setNetworkPolicy(0);
                                    transferExTask.setForce3GTransfer(true);
                                }
                                mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
                else if(fileItem.getTransferStatus() == 6)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.appName);
                    builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);

                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try {
                                TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
                                if (transferExTask != null)
                                {
                                    transferExTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                                }
                                mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
                else if(fileItem.getTransferStatus() == 12)
                {
                    String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));

                    QBU_DialogManagerV2.showMessageDialog2(mContext,
                            mContext.getResources().getString(R.string.appName),
                            message,
                            false,
                            "",
                            null,
                            mContext.getResources().getString(R.string.confirm),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
                                    if(transferExTask != null)
                                    {
                                        transferExTask.setSSLCertificatePass(true);
                                    }
                                    mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
                                }
                            },
                            mContext.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
                                }
                            } );
                }
                else
                {
                    mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
                }

                startUpdateProgress();
            }
        }
    }

    /**
     * Upload retry using the same confirmation steps as the play action; uploads have no
     * destination-path check.
     */
    @Deprecated
    private class RetryUploadItemActionNotifyListener implements TransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int command, int position, TransferListItem listItem) {
            FileItem fileItem = listItem.getData();
            if(fileItem != null)
            {
                if(fileItem.getTransferStatus() == 7)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.appName);
                    builder.setMessage(R.string.str_dialog_message_use_3G);

                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
                                if (transferExTask != null)
                                {
                                    transferExTask.setNetworkPolicy(0);
                                    transferExTask.setForce3GTransfer(true);
                                }
                                mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
                else if(fileItem.getTransferStatus() == 6)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.appName);
                    builder.setMessage(R.string.str_dialog_message_overwrite_existing_file);

                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try {
                                TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
                                if (transferExTask != null)
                                {
                                    transferExTask.setOverwritePolicy(QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE);
                                }
                                mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    builder.show();
                }
                else if(fileItem.getTransferStatus() == 12)
                {
                    String message = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));

                    QBU_DialogManagerV2.showMessageDialog2(mContext,
                            mContext.getResources().getString(R.string.appName),
                            message,
                            false,
                            "",
                            null,
                            mContext.getResources().getString(R.string.confirm),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TransferExTask transferExTask = mTransferManager.getTask(TypeCode.TYPE_UPLOAD, fileItem);
                                    if(transferExTask != null)
                                    {
                                        transferExTask.setSSLCertificatePass(true);
                                    }
                                    mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
                                }
                            },
                            mContext.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
                                }
                            } );
                }
                else
                {
                    mTransferManager.getTransferService().startItem(TypeCode.TYPE_UPLOAD, fileItem);
                }
            }
            
            startUpdateProgress();
        }
    }
    
    /**
     * Removes one row's task by list index. Header rows and null items are ignored. A task whose
     * status is not 2 is cancelled in TransferManager first; then its database row is deleted and
     * the owner reloads. mItemList itself is not edited here, so the row disappears only after
     * that reload.
     */
    private void removeItem(int position)
    {
        if(mItemList != null)
    	{
    		// position must be a valid index into mItemList, or get throws.
    		FileItem item = mItemList.get(position);
    		if(item == null)
    		{
    			return;
    		}
    		if(item.getListType() != 0)
            {
                return;
            }
    		if(item.getTransferStatus() != 2)
            {
                QCL_Server server = getServer(item.getServerUniqueId());
                mTransferManager.removeTransferProcessItem(getTypeCode(mMode), server, item, true);
            }
    		// The delete runs for finished and unfinished tasks alike; only the cancel step above
    		// depends on the status.
    		TransferManager.getInstance().removeDBTransferStatusList(item.getItemId());
    		mUpdateListFromDbHandler.sendEmptyMessage(0);
    	}
    }
    
    /**
     * Sum of the two header counts. It does not depend on the size of mItemList, which also holds
     * header rows.
     */
    public int getTotalItems()
    {
    	return mInCompletedCount + mCompletedCount;
    }
    
    public int getInCompletedCount()
    {
    	return mInCompletedCount;
    }
    
    public int getCompletedCount()
    {
    	return mCompletedCount;
    }

    @Override
    public int getCount() {
        return (mItemList == null ? 0 : mItemList.size());
    }

    /**
     * Returns null before any data is set; otherwise the FileItem at that index, header rows
     * included.
     */
    @Override
    public Object getItem(int position) {
        return (mItemList == null ? null : mItemList.get(position));
    }

    /**
     * Returns the position itself, so ids change whenever the list re-sorts or a started item is
     * swapped to index 1.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Picks the row view from the item's list type: task rows are built by showTask, and header
     * rows get their cached views.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View res = null;
        // Positions past the end of the list get an inflated, empty task layout instead of an
        // exception.
        if(mItemList == null || position >= mItemList.size())
        {
            if(convertView == null)
            {
                convertView = mInflater.inflate(R.layout.hd_widget_listitem_transfer, null, false);
            }
            return convertView;
        }

        FileItem item = mItemList.get(position);
        if(item == null)
        {
            return convertView;
        }

        // list type: 0 = task, 1 = incomplete header, 2 = completed header
        switch(item.getListType())
        {
            case 0:
            {
                res = showTask(position, convertView, item);
                break;
            }
            case 1:
            {
                res = getIncompleteTaskHeader();
                break;
            }
            case 2:
            {
                res = getCompletedTaskHeader();
                break;
            }
            default:
            {
                res = convertView;
                break;
            }
        }

        return res;
    }
    
    /**
     * Mirrors an index: in a list of 5, position 1 becomes 3. An empty list, or a position at or
     * past the end, gives 0.
     */
    @Deprecated
    private int reversePosition(int position)
    {
    	int posion = 0;
    	
    	if (mItemList != null && mItemList.size() > 0 && position < mItemList.size()) {
    		posion = mItemList.size() -1 - position;			
		}
    	
    	return posion;
    }

    /**
     * Loads the MIME table from R.xml.mimetypes. Parse and read errors are logged and rethrown
     * unchecked, so a broken resource makes construction fail.
     */
    private void getMimeTypes()
    {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
        try
        {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e)
        {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e)
        {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    /**
     * Returns the single cached incomplete-tasks header, with its text set to the label, the comma
     * string, a space and mInCompletedCount.
     */
    private View getIncompleteTaskHeader()
    {
        if(mInCompleteTaskHeaderView == null)
        {
            mInCompleteTaskHeaderView =  mInflater.inflate(R.layout.hd_listview_item_incomplete_summary_header, null, false);
            mInCompleteTaskHeaderView.setTag(1);
        }

        TextView textView_IncompleteSummary = (TextView)mInCompleteTaskHeaderView.findViewById(R.id.textView_IncompleteSummary);
        if (textView_IncompleteSummary != null)
        {
            String text = mContext.getString(R.string.str_incomplete_tasks) + mContext.getString(R.string.comma) + " ";
            textView_IncompleteSummary.setText(text + mInCompletedCount);
        }
        textView_IncompleteSummary.setFocusable(false);
        return mInCompleteTaskHeaderView;
    }

    /**
     * Same scheme as getIncompleteTaskHeader, using the completed-tasks label and mCompletedCount.
     */
    private View getCompletedTaskHeader()
    {
        if(mCompleteTaskHeaderView == null)
        {
            mCompleteTaskHeaderView = mInflater.inflate(R.layout.hd_listview_item_completed_summary_header, null, false);
            mCompleteTaskHeaderView.setTag(2);
        }

        TextView textView_CompletedSummary = (TextView)mCompleteTaskHeaderView.findViewById(R.id.textView_CompletedSummary);
        if (textView_CompletedSummary != null)
        {
            String text = mContext.getString(R.string.str_completed_tasks) + mContext.getString(R.string.comma) + " ";
            textView_CompletedSummary.setText(text + mCompletedCount);
        }

        return mCompleteTaskHeaderView;
    }

    /**
     * Builds one task row. It reuses convertView only when that is a task row (tag 0), fills in
     * name, path, icon and sizes, and maps the transfer status to a label and an indicator.
     * Throughout the status switch, non-sync modes pass true to the show*Status methods and the
     * two sync modes pass false.
     */
    private TransferListItem showTask(int position, View convertView, FileItem item)
    {
        TransferListItem itemView = null;
        if(convertView == null)
        {
            itemView = (TransferListItem)mInflater.inflate(R.layout.hd_widget_listitem_transfer, null, false);
        }else
        {
            // Integer.valueOf(0).equals also handles a null tag and compares by value. Header
            // views carry tag 1 or 2, so they are never cast to TransferListItem here.
            if(Integer.valueOf(0).equals(convertView.getTag()))
            {
                itemView = (TransferListItem) convertView;
            }else
            {
                itemView = (TransferListItem)mInflater.inflate(R.layout.hd_widget_listitem_transfer, null, false);
            }
        }
        itemView.setTag(0);

        itemView.setData(item, position, mStatus);

        // Paths starting with "qtf" are translated by TeamFolderManager into a display path; other
        // paths go through SyncUtils.ReplaceQsync. A null path is shown as empty text.
        String taskPath = item.getTargetPath();
        if(taskPath != null)
        {
            if(taskPath.startsWith("qtf"))
            {
                taskPath = TeamFolderManager.getInstance().getAcceptTeamFolderPathToDisplayPath(mContext, item.getServerUniqueId(), item.isFolderType(), item.getTargetPath());
            }
            else{
                taskPath = SyncUtils.ReplaceQsync(taskPath);
            }
        }else
        {
            taskPath = "";
        }
        itemView.setTextTargetPath(taskPath);
        itemView.setFileName(item.getName());

        // Folder rows use the shared folder drawable; other rows hand their thumbnail view to
        // CommonResource.showThumbnailByImageLoader.
        if (CommonResource.isFolderType(item.getType()))//image in per task should be folder
        {
            itemView.setImage(mFolderDrawable);
        }
        else
        {
            CommonResource.showThumbnailByImageLoader(mContext, null, item, itemView.getThumbnailView());
        }
        
        // Only download modes get a selection listener, since ListItemSelectedListener acts only
        // on downloads.
        if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
        {
            itemView.setSelectedListener(new ListItemSelectedListener());
        }
        
        DebugLog.log(String.format("TransferAdapterGetView: name:%s, status:%d", item.getName(), item.getTransferStatus()));
        // Status codes handled here: 0 waiting; 1 and 4 transferring; 2 finished; 3 failed and
        // waiting for retry; 5 stopped; 6 skipped; 7 wifi only; the rest are failure or
        // file-operation messages. Any code not listed is drawn as waiting.
        switch(item.getTransferStatus())
        {
            case 0:
            {
                itemView.setTextStatus(R.string.wating);

                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showWaitingStatus(false);
                }
                else
                {
                    itemView.showWaitingStatus(true);
                }
                break;
            }
            case 1:
            {
                // Statuses 1 and 4 show as transferring only once a non-negative progress has been
                // stored; a negative progress is drawn as waiting.
                if(item != null && item.getProgress() >= 0)
                {
                    itemView.setTextStatus(R.string.uploading);
                    if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                    {
                        itemView.showTransferringStatus(false);
                    }
                    else
                    {
                        itemView.showTransferringStatus(true);
                    }
                }else
                {
                    itemView.setTextStatus(R.string.wating);
                    if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                    {
                        itemView.showWaitingStatus(false);
                    }
                    else
                    {
                        itemView.showWaitingStatus(true);
                    }
                }
                break;
            }
            case 4:
            {
                if(item != null && item.getProgress() >= 0)
                {
                    itemView.setTextStatus(R.string.downloading);
                    if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                    {
                        itemView.showTransferringStatus(false);
                    }
                    else
                    {
                        itemView.showTransferringStatus(true);
                    }
                }else
                {
                    itemView.setTextStatus(R.string.wating);
                    if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                    {
                        itemView.showWaitingStatus(false);
                    }
                    else
                    {
                        itemView.showWaitingStatus(true);
                    }
                }
                break;
            }
            case 3:
            {
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.setTextStatus(R.string.str_upload_failed_waiting_for_retry);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.setTextStatus(R.string.str_download_failed_waiting_for_retry);
                }
                // Status 3 takes its label from the transfer direction and shares the failed
                // indicator with the other error codes below.
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }
            case 5:
            {
                itemView.setTextStatus(R.string.str_stopped);
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferStoppedStatus(false);
                }
                else
                {
                    itemView.showTransferStoppedStatus(true);
				}
                break;
            }
            case 6:
            {
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.setTextStatus(R.string.str_skipped);
				}
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.setTextStatus(R.string.str_skipped);
                }
                
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferSkippedStatus(false);
                }
                else
                {
                    itemView.showTransferSkippedStatus(true);
				}
                break;
            }
            // Status 7 is the one the play and retry actions answer with the mobile-data dialog.
            case 7:
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.setTextStatus(R.string.only_syncs_when_connected_to_wifi);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.setTextStatus(R.string.only_syncs_when_connected_to_wifi);
                }
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedWifiOnlyStatus(false);
            	}
                else
                {
                    itemView.showTransferFailedWifiOnlyStatus(true);
            	}
                break;

            // Status 125 shows the file-exists text and uses the failed indicator, like status 3.
            case 125:
            {
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.setTextStatus(R.string.str_file_exists);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.setTextStatus(R.string.str_file_exists);
                }

                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }
            
            case 2:
            {

                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.setTextStatus(R.string.uploaded);
                    itemView.showUploadSuccessStatus(true);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.setTextStatus(R.string.downloaded);
                    itemView.showDownloadSuccessStatus(true);
                }
                break;
            }
            // Statuses 13, 109 and 110 pass true to the direction's success-style indicator, as
            // status 2 does, while the 100 to 108 codes below pass false.
            case 13:
            {
                itemView.setTextStatus(R.string.str_out_of_space);
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(true);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(true);
                }
                break;
            }
            case 16:
            {
                itemView.setTextStatus(R.string.str_collection_no_permission);
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }
            case 111:
            {
                itemView.setTextStatus(R.string.you_do_not_have_the_correct_permission_storage_full);
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }

            // Codes 114, 115, 124, 14, 12, 9, 8, 16 and 111 differ only in their label; all of
            // them use the failed indicator.
            case 114: {
                itemView.setTextStatus(R.string.only_syncs_when_charging);
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }

            case 115: {
                itemView.setTextStatus(R.string.limit_transfer_file_size_large_then);
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }
            case 124: {
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.setTextStatus(R.string.hbs_is_working);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.setTextStatus(R.string.hbs_is_working);
                }
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }
            case 14:
            {
                itemView.setTextStatus(R.string.str_failed_two_step_failure);
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }
            case 12:
            {
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.setTextStatus(R.string.str_failed_sslcertificate_failure);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.setTextStatus(R.string.str_failed_sslcertificate_failure);
                }
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }

            case 9:
            {
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.setTextStatus(R.string.str_failed_authentication_failure);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.setTextStatus(R.string.str_failed_authentication_failure);
                }
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }
            case 8:
            {
                itemView.setTextStatus(R.string.qcl_folder_permission_denied);
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showTransferFailedStatus(false, false);
                }
                else
                {
                    itemView.showTransferFailedStatus(true, true);
                }
                break;
            }
            case 108:
            {
                itemView.setTextStatus(R.string.folder_sync_disabled);
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(false);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(false);
                }
                break;
            }
            case 109:
            {
                itemView.setTextStatus(R.string.error_file_does_not_exists);
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(true);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(true);
                }
                break;
            }
            case 110:
            {
                itemView.setTextStatus(R.string.quota_limit_exceeded);
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(true);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(true);
                }
                break;
            }
            // Codes 100 to 107 describe file operations (rename, delete, move, create) rather than
            // transfers. Those with folder and file variants choose the text with
            // CommonResource.isFolderType.
            case 100:
            {
                itemView.setTextStatus(R.string.renameSuccessful);
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(false);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(false);
                }
                break;
            }
            case 103:
            {
                if(CommonResource.isFolderType(item.getType()))
                {
                    itemView.setTextStatus(R.string.create_new_folder);
                }else
                {
                    itemView.setTextStatus(R.string.create_new_file);
                }
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(false);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(false);
                }
                break;
            }
            case 102:
            {
                if(CommonResource.isFolderType(item.getType()))
                {
                    itemView.setTextStatus(R.string.folder_moved);
                }else
                {
                    itemView.setTextStatus(R.string.file_moved);
                }
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(false);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(false);
                }
                break;
            }
            case 101:
            {
                itemView.setTextStatus(R.string.deleteDone);
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(false);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(false);
                }
                break;
            }
            case 107:
            {
                if(CommonResource.isFolderType(item.getType()))
                {
                    itemView.setTextStatus(R.string.error_creating_new_folder);
                }else
                {
                    itemView.setTextStatus(R.string.error_creating_new_file);
                }
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(false);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(false);
                }
                break;
            }
            case 106:
            {
                if(CommonResource.isFolderType(item.getType()))
                {
                    itemView.setTextStatus(R.string.error_moving_folder);
                }else
                {
                    itemView.setTextStatus(R.string.error_moving_file);
                }
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(false);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(false);
                }
                break;
            }
            case 104:
            {
                if(CommonResource.isFolderType(item.getType()))
                {
                    itemView.setTextStatus(R.string.error_renaming_folder);
                }else
                {
                    itemView.setTextStatus(R.string.error_renaming_file);
                }
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(false);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(false);
                }
                break;
            }
            case 105:
            {
                itemView.setTextStatus(R.string.delete_video_fail);
                if(mMode == MODE_UPLOAD || mMode == MODE_SYNC_UPLOAD)
                {
                    itemView.showUploadSuccessStatus(false);
                }
                else if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showDownloadSuccessStatus(false);
                }
                break;
            }
            default:
            {
                itemView.setTextStatus(R.string.wating);
                if(mMode == MODE_SYNC_UPLOAD || mMode == MODE_SYNC_DOWNLOAD)
                {
                    itemView.showWaitingStatus(false);
                }
                else
                {
                    itemView.showWaitingStatus(true);
                }
                break;
            }
        }

        // Server name, progress and rate come from the fields the progress callback last stored on
        // this row.
        itemView.setNasName(item.getServerName());
        itemView.setProgress(item.getProgress());
        itemView.setAverageSpeed(item.getTransferRate());
        // A transfer total of 0 falls back to the item's size string. For example, total 0 with
        // size "1048576" shows 1048576, and an empty size shows 0. Long.parseLong throws on a
        // non-numeric size.
        if(item.getTransferTotalSize() == 0)
        {
            itemView.setTextTotalSize((SyncUtils.isStringNotEmpty(item.getSize()) ? Long.parseLong(item.getSize()) : 0L));
        }
        else {
            itemView.setTextTotalSize(item.getTransferTotalSize());
        }
        // The complete time is formatted once, then shown as the completion time for finished rows
        // and as the start time for all others.
        String completeTime = QCL_HelperUtil.transferTimeFormat(item.getCompleteTime());
        if(item.getTransferStatus() == 2)
        {
            // Finished rows show the total size as the transferred amount, so they read as fully
            // transferred.
            itemView.setTextTransferedSize(item.getTransferTotalSize());
            itemView.setTextCompletedTime(completeTime);
        }else
        {
            itemView.setTextTransferedSize(item.getTransferredSize());
            itemView.setTextStartTime(completeTime);
        }

        // The same listener objects serve every row; each reads its FileItem from the
        // TransferListItem passed to actionExecuted.
        itemView.setTransferItemRemoveActionNotifyListener(mRemoveItemActionNotifyListener);
        itemView.setTransferItemRetryActionNotifyListener(mRetryItemActionNotifyListener);

        itemView.setTransferItemPauseActionNotifyListener(mStopItemActionNotifyListener);
        itemView.setTransferItemPlayActionNotifyListener(mPlayItemActionNotifyListener);

        if(mMode == MODE_DOWNLOAD || mMode == MODE_SYNC_DOWNLOAD)
        {
            itemView.setTransferItemOpenActionNotifyListener(mOpenItemActionNotifyListener);
        }

        return itemView;
    }

    /**
     * Returns true, after starting AlertDialogProcess.changeAllIncompletedTaskDownloadPath, when
     * the item's destination folder differs from the configured download path. Example:
     * "/sdcard/Download/NAS1/" splits into "", "sdcard", "Download", "NAS1" (split drops trailing
     * empty strings). The loop keeps all but the last segment, giving "/sdcard/Download/". If the
     * default path differs, the flow starts and true is returned.
     */
    private boolean checkDownloadPathAndChange(FileItem fileItem)
    {
        boolean isDifferent = false;
        if(fileItem != null)
        {
            String defaultPath = SystemConfig.getDownloadPath(mContext);

            // getDownloadDestPath must be non-null here. A path without a slash gives a single
            // segment, an empty folderPath, and so a result of false.
            String[] pathSpace = fileItem.getDownloadDestPath().split("/");
            StringBuilder pathBuilder = new StringBuilder();
            String folderPath = "";
            // Each pass appends one segment and a slash, so folderPath ends with the slash that
            // comes before the last segment.
            for(int i=0;i<pathSpace.length-1;i++)
            {
                folderPath = pathBuilder.append(pathSpace[i]).append("/").toString();
            }

            QCL_Server server = new QCL_Server();
            // With no selected server, a new server named after the last path segment ("NAS1" in
            // the example above) is passed to the path-change flow.
            if(SelServer != null)
            {
                server = SelServer;
            }else {
                if (pathSpace != null && pathSpace.length > 0) {
                    server.setName(pathSpace[pathSpace.length - 1]);
                }
            }

            folderPath = folderPath.trim();
            // An empty folderPath never starts the change. The comparison is exact, trailing slash
            // included, so "/sdcard/Download" against "/sdcard/Download/" counts as different.
            if(folderPath.equals("") == false && defaultPath.equals(folderPath) == false)
            {

                // The flow reports back through processListener, which then retries
                // mCurrentRetryDownloadFileItem.
                AlertDialogProcess.changeAllIncompletedTaskDownloadPath(mContext, defaultPath, server, mTransferManager.getTransferService(), processListener, false);
                isDifferent = true;
            }
        }
        return  isDifferent;
    }

    /**
     * Maps an adapter mode to its TransferManager type code; any other value gives TYPE_UNKNOW.
     */
    private TypeCode getTypeCode(int mode)
    {
        TypeCode res = TypeCode.TYPE_UNKNOW;
        switch(mode)
        {
            case MODE_UPLOAD:
            {
                res = TypeCode.TYPE_UPLOAD;
                break;
            }
            case MODE_DOWNLOAD:
            {
                res = TypeCode.TYPE_DOWNLOAD;
                break;
            }
            case MODE_SYNC_UPLOAD:
            {
                res = TypeCode.TYPE_SYNC_UPLOAD;
                break;
            }
            case MODE_SYNC_DOWNLOAD:
            {
                res = TypeCode.TYPE_SYNC_DOWNLOAD;
                break;
            }
        }
        return res;
    }
}
