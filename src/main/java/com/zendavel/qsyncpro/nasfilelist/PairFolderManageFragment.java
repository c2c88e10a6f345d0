/*
 * Shows the paired sync folders of the host activity's current server as a swipeable list, and
 * turns row-button taps and menu items into pause, resume, sync, sync-method, removal and
 * selective-sync actions on FolderSyncPairManager. On start it registers mUICallback with the
 * manager and builds the list through updatePairFolderInfoList, which reads the pair list and
 * rebuilds one group of rows in updateUIByItemList. Manager callbacks later rebuild the list on
 * the UI thread. Row holders report each tap at once to actionExecuted and after a short delay to
 * actionDelayExecuted, which does the work. When battery optimization is not ignored, the command
 * and folder are stored and replayed from onActivityResult.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.PairFolderAddActivity;
import com.zendavel.qsyncpro.nasfilelist.PairFolderSelectSyncActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListenerV2;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferGroupData;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferTaskData;
import com.lanmetro.base.ui.widget.swipeview.transferview.fragment.QBU_BGTaskSwipeDetailFragment;
import com.lanmetro.base.ui.widget.swipeview.transferview.fragment.QBU_BaseBGTask_SwipeDetailFragment;
import com.lanmetro.base.ui.widget.swipeview.transferview.viewholder.QBU_TransferItemRightHolder;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

@Deprecated
public class PairFolderManageFragment extends QBU_BaseBGTask_SwipeDetailFragment implements QBU_BaseBGTask_SwipeDetailFragment.OnImageLoadingListener, QBU_TransferActionNotifyListenerV2 {

    /**
     * Read in onStart to decide whether to register the manager callback and load the list.
     */
    private boolean mInit = false;
    private ViewGroup mRootView;
    /**
     * Set once the battery-optimization dialog is answered or its activity result comes back;
     * while false, each onResume shows the dialog again.
     */
    private boolean mIsCheckSystemBatteryOptimize = false;
    /**
     * Row layout pair (main holder plus this file's right holder) given to every group parent; it
     * is built in init(ViewGroup), so groups can only be added after that has run.
     */
    private BG_Task_SwipeView_Config defaultTransferChildConfig = null;
    /**
     * Command waiting for battery optimization to be ignored; -1 means nothing is pending. It is
     * set together with mBatteryOptimizeSelectData in actionDelayExecuted and cleared in
     * onActivityResult.
     */
    private int mBatteryOptimizeSelectCommand = -1;
    /**
     * Folder the pending command applies to; null means nothing is pending.
     */
    private PairFolderInfo mBatteryOptimizeSelectData = null;
    /**
     * Progress dialog currently owned by showProgressDialog, or null when none is shown.
     */
    private Dialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.manage_paired_folders);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_pair_folder_actions, menu);
    }

    /**
     * Enables every menu item only while the app ignores battery optimization, then shows exactly
     * one of pause or resume, chosen from the server's pause-all state.
     */
    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // The activity is needed both as the context and as the IServer that supplies the server.
        if(getActivity() == null){
            return;
        }
        boolean batteryOpt = DynamicPermissionManager.getInstance().isIgnoringBatteryOptimizations(getContext());
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setEnabled(batteryOpt);
        }

        // Casts the host to IServer, so any host activity must implement it.
        QCL_Server server = ((IServer) getActivity()).getServer();
        boolean isPause = false;
        isPause = FolderSyncPairManager.getInstance(getContext()).isPauseAll(server.getUniqueID());

        MenuItem item2 = menu.findItem(R.id.action_pause);
        item2.setVisible(!isPause);

        MenuItem item3 = menu.findItem(R.id.action_resume);
        item3.setVisible(isPause);
    }

    /**
     * Every action works on the current server's unique id; sync again starts a full scan of all
     * its pairs with no completion callback. Returns true for every item, unknown ones included.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        int actionId = item.getItemId();
        switch (actionId) {
            case R.id.action_add_new_pair_folder:
                Intent intent = new Intent();
                // With CLEAR_TOP, an add screen already in the task is brought forward and the
                // activities above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(getContext(), PairFolderAddActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.action_pause: {
                QCL_Server server = ((IServer) getActivity()).getServer();
                PauseAllPairFolder(server.getUniqueID());
                break;
            }
            case R.id.action_resume: {
                QCL_Server server = ((IServer) getActivity()).getServer();
                ResumeAllPairFolder(server.getUniqueID());
                break;
            }
            case R.id.action_sync_again: {
                QCL_Server server = ((IServer) getActivity()).getServer();
                FolderSyncPairManager.getInstance(getContext()).startFolderSyncFullScan(server.getUniqueID(), null);
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // If the base setup fails, nothing here is configured and the failure is passed on.
        if (super.init(rootView) == false) {
            return false;
        }
        new QBU_HolderLayoutPair(QBU_BGTaskSwipeDetailFragment.QBU_TransferListGroupHeaderHolder.class, R.layout.qbu_widget_bg_task_header);
        // Rows use the shared main layout and the right-side layout that holds the scan button.
        defaultTransferChildConfig = new BG_Task_SwipeView_Config(
                new QBU_HolderLayoutPair(PairFolderManageFragment.SwipeMainHolderWrapper.class, R.layout.qbu_transfer_list_item_main),
                new QBU_HolderLayoutPair(PairFolderManageFragment.SwipeRightHolderWrapper.class, R.layout.manage_pair_list_item_right));

        mRootView = rootView;

        // The bottom text view may be missing from the root layout, so it is hidden only when
        // found.
        TextView bottomText = (TextView) rootView.findViewById(R.id.qbu_background_task_detail_bottom_textview);
        if (bottomText != null) {
            bottomText.setVisibility(View.GONE);
        }

        // Stable ids rely on the child ids that updateUIByItemList hands out for each rebuild.
        setUseStableID(true);
        // This fragment answers the holders' icon requests and receives their commands.
        setImageLoadingListener(this);
        setTransferActionNotifyListener(this);

        return true;
    }

    @Override
    protected void deinit() {
        // Clears the manager's callback so later updates do not reach this fragment after
        // teardown.
        FolderSyncPairManager.getInstance(getContext()).setUICallback(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mInit == false) {
            init();
        }
    }

    private void init() {
        // Registers the callback before the first load, so updates arriving after the load still
        // refresh the list.
        FolderSyncPairManager.getInstance(getContext()).setUICallback(mUICallback);
        updatePairFolderInfoList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog is shown on every resume until a dialog button or the activity result sets
        // the flag.
        if (mIsCheckSystemBatteryOptimize == false) {
            showBatteryOptimizeDialog();
        }
    }

    /**
     * Both listeners set the flag so the dialog is not shown on the next resume; the second one
     * also warns that sync stays paused until the option is enabled.
     */
    private void showBatteryOptimizeDialog() {
        DynamicPermissionManager.getInstance().showBatteryOptimizeDialog(getActivity(),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIsCheckSystemBatteryOptimize = true;
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(getActivity(), "Will pause sync until this option is enabled", Toast.LENGTH_LONG).show();
                    mIsCheckSystemBatteryOptimize = true;
                }
            }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the result of the system battery-optimization screen. The menu is invalidated so
        // doPrepareOptionsMenu re-reads the permission. Refusal pauses every pair of the server
        // and drops any pending command; approval resumes them all and replays the stored command.
        if (requestCode == DynamicPermissionManager.RESULT_CODE_BATTERY_OPTIMIZE) {
            QCL_Server server = ((IServer) getActivity()).getServer();
            getActivity().invalidateOptionsMenu();
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(getActivity(), "Will pause sync until this option is enabled", Toast.LENGTH_LONG).show();
                mBatteryOptimizeSelectCommand = -1;
                mBatteryOptimizeSelectData = null;
                PauseAllPairFolder(server.getUniqueID());
            } else {
                ResumeAllPairFolder(server.getUniqueID());
                // Both values must be set, which happens only through the warning dialog in
                // actionDelayExecuted.
                if ((mBatteryOptimizeSelectCommand != -1) && (mBatteryOptimizeSelectData != null)) {
                    //execute command
                    actionDelayExecuted(mBatteryOptimizeSelectCommand, mBatteryOptimizeSelectData);
                    mBatteryOptimizeSelectCommand = -1;
                    mBatteryOptimizeSelectData = null;
                }
            }
            mIsCheckSystemBatteryOptimize = true;
        }
    }

    private void PauseAllPairFolder(String uniqueId) {
        // Copies the server's remote paths into an array before pausing them all at once.
        String[] tempList = FolderSyncPairManager.getInstance(getContext()).getPairFolderRemoteList(uniqueId).toArray(new String[0]);
        FolderSyncPairManager.getInstance(getContext()).pausePairFolder(uniqueId, new SyncFileManager.OnSetFolderSync() {
            @Override
            public void onStopFinish(String serverId, boolean success, boolean isLastFolder) {
                final Activity activity = getActivity();
                // The callback can arrive after the fragment has lost its activity; then the
                // refresh is skipped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on every onStopFinish call, whatever isLastFolder says.
                        updatePairFolderInfoList();
                    }
                });
            }
        }, tempList);
    }

    private void ResumeAllPairFolder(String uniqueId) {
        // Resumes every remote path of the server; no callback is given, so the list is re-read
        // right away.
        String[] tempList = FolderSyncPairManager.getInstance(getContext()).getPairFolderRemoteList(uniqueId).toArray(new String[0]);
        FolderSyncPairManager.getInstance(getContext()).resumePairFolder(uniqueId, true, null, true, tempList);
        updatePairFolderInfoList();
    }

    private void updatePairFolderInfoList() {
        // Reads the current pair list from the manager on each call; nothing is cached here.
        QCL_Server server = ((IServer) getActivity()).getServer();
        updateUIByItemList(FolderSyncPairManager.getInstance(getContext()).getPairFolderInfoList(server.getUniqueID()));
    }

    private boolean checkPage() {
        // True only while the fragment is attached, not being removed, and has an activity.
        if (isAdded() && isRemoving() == false && getActivity() != null) {
            return true;
        }
        return false;

    }

    /**
     * Wraps the title in group data and adds it using the shared row layout pair.
     */
    public long addGroupParent(String title, long id, boolean isAutoExpand) {
        QBU_TransferGroupData groupData = new QBU_TransferGroupData(title);
        return super.addGroupParent(groupData, id, isAutoExpand, defaultTransferChildConfig);
    }

    /**
     * Arguments go to QBU_TransferTaskData by position; updateUIByItemList passes remotePath as
     * startDate and localPath as path, so the main holder shows the remote path in its start-time
     * text.
     */
    public long addGroupChild(long parentId, long childId, String title, String targetNas, String startDate, String path, int statusCode, Object attached) {
        QBU_TransferTaskData transferFolderDetailData = new QBU_TransferTaskData(title, targetNas, startDate, path, statusCode, null, attached);
        return addGroupChild(parentId, childId, transferFolderDetailData);
    }

    /**
     * Rebuilds the whole list: clears it, adds one group with the fixed id 10, then one child per
     * pair that is not a team folder. Child ids count from 1 in list order, and skipped team
     * folders use no id; for pairs [A, team T, B], A gets 1 and B gets 2. Status is 1 for enabled
     * and 5 otherwise, which the main holder shows as Enabled and Paused. Any exception is printed
     * and swallowed.
     */
    protected void updateUIByItemList(ArrayList<PairFolderInfo> folderInfoList) {
        try {
            int index = 1;
            // The page check is kept inside the try, so a detached fragment leaves the list
            // untouched.
            if (!checkPage()) {
                return;
            }
            clearAllData();
            ArrayList<FileItem> fileItemArrayList = new ArrayList<>();
            // A null list leaves the page cleared with no group, and the drawer still gets an
            // empty list.
            if (folderInfoList != null) {
                long groupId = 10;
                addGroupParent("incomplete", groupId, false);
                for (PairFolderInfo info : folderInfoList) {
                    if (info.isTeamFolder) {
                        continue;
                    }
                    long childId = index;
                    String title = getSyncMethodTitle(info.syncMethod);
                    // The PairFolderInfo rides along as the row's attached object; the right
                    // holder and actionDelayExecuted read it back from there.
                    addGroupChild(groupId, childId, title, null, info.remotePath, info.localPath, info.enabled == true ? 1 : 5, info);
                    index++;
                    // File items for the drawer are built only when the host implements
                    // IDrawerSetInfo.
                    if (getActivity() instanceof IDrawerSetInfo) {
                        FileItem tempFileItem = FileItem.newFileItem(SyncUtils.isDirectoryByPath(info.localPath), info.localPath, info.remotePath);
                        tempFileItem.setFolderPath(SyncUtils.getParentFolderName(info.localPath));
                        tempFileItem.setPath(info.localPath);

                        fileItemArrayList.add(tempFileItem);
                    }
                }
            }
            // The drawer and the root file list are updated only when the host is also a
            // FolderSyncActivity.
            if ((getActivity() instanceof IDrawerSetInfo) && (getActivity() instanceof FolderSyncActivity)) {
                ((IDrawerSetInfo) getActivity()).setDrawerSyncFolder(fileItemArrayList, false);
                ((FolderSyncActivity) getActivity()).setRootfileList(fileItemArrayList);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onImageLoadingRequest(ImageView imageView, Object src) {
        if (src instanceof Integer) {
            imageView.setImageResource((Integer) src);
        } else if (src instanceof FileItem) {
            FileItem item = (src != null) ? (FileItem) src : null;

            if (item.isFolderType()) {
                imageView.setImageResource(MultiIconUtil.ICON_FOLDER);
            } else {
                if (item.getPath() != null) {
                    int resId = MultiIconUtil.getIconResIdByExtension(FilenameUtils.getExtension(item.getPath()).toLowerCase(), null);
                    imageView.setImageResource(resId);
                } else {
                    // A file with no path is given the icon for an empty extension.
                    int resId = MultiIconUtil.getIconResIdByExtension("", null);
                    imageView.setImageResource(resId);
                }
            }
        }
    }

    @Override
    public void actionExecuted(int command, Object src) {
        DebugLog.log("actionExecuted, command:" + command + ", data:" + src);
    }

    @Override
    public void actionDelayExecuted(int command, Object src) {
        DebugLog.log("actionDelayExecuted, command:" + command + ", data:" + src);
        if (src == null) {
            return;
        }
        PairFolderInfo folderInfo = (PairFolderInfo) src;
        if (DynamicPermissionManager.getInstance().isIgnoringBatteryOptimizations(getContext()) == false) {

            //Show battery optimize dialog...
            QBU_DialogManagerV2.showMessageDialog(getActivity(),
                    getString(R.string.warning),
                    getString(R.string.enable_ignoring_battery_opti_try_again), false, "",
                    null, R.string.str_yes, R.string.str_no,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showBatteryOptimizeDialog();
                            mBatteryOptimizeSelectCommand = command;
                            mBatteryOptimizeSelectData = folderInfo;
                        }
                    }, null);
            // Returns so the command does not run now; it runs only if it is replayed later.
            return;
        }
        switch (command) {
            case 1://Sync now
                // Shows a progress dialog and scans only this pair; the callback hides the dialog
                // on the UI thread when the activity is still alive.
                showProgressDialog(true, false, false, null);
                FolderSyncPairManager.getInstance(getContext()).startFolderSyncFullScanSingle(false, folderInfo, new SyncFileManager.OnSetFolderSync() {
                    @Override
                    public void onStopFinish(String zone, boolean success, boolean isLastFolder) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null && !getActivity().isDestroyed()) {
                                        showProgressDialog(false, false, false, null);
                                    }
                                }
                            });
                        }
                    }
                });
                break;
            case 2://Pause Sync
                // Only an enabled pair is paused: enabled=false is saved to the manager first,
                // then this pair's remote path is paused, and the list is refreshed from the
                // callback.
                if (folderInfo.enabled) {
                    folderInfo.enabled = false;
                    FolderSyncPairManager.getInstance(getContext()).updatePairFolderInfo(folderInfo.serverUniqueId, folderInfo.remotePath, folderInfo);
                    FolderSyncPairManager.getInstance(getContext()).pausePairFolder(folderInfo.serverUniqueId, new SyncFileManager.OnSetFolderSync() {
                        @Override
                        public void onStopFinish(String serverId, boolean success, boolean isLastFolder) {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePairFolderInfoList();
                                }
                            });
                        }
                    }, folderInfo.remotePath);
                }
                break;
            case 3://Resume Sync
                // Only a disabled pair is resumed. The flag is not changed here; the list is
                // re-read from the manager right after.
                if (folderInfo.enabled == false) {
                    FolderSyncPairManager.getInstance(getContext()).resumePairFolder(folderInfo.serverUniqueId, true, null, true, new String[]{folderInfo.remotePath});
                    updatePairFolderInfoList();
                }
                break;
            case 4://Change Sync Methods
                // The preselected row is the method's ordinal, and a tap maps back through
                // values()[which]. Both depend on the enum declaring Both, UploadOnly and
                // DownloadOnly first and in the same order as the three labels.
                int checkedItems = 0;
                if (folderInfo.syncMethod != null) {
                    checkedItems = folderInfo.syncMethod.ordinal();
                }
                //Show dialog
                QBU_DialogManagerV2.showSingleChoiceDialog(
                        getActivity(),
                        getString(R.string.actions),
                        "",
                        new String[]{
                                getSyncMethodTitle(EnumUtil.SyncMethod.Both),
                                getSyncMethodTitle(EnumUtil.SyncMethod.UploadOnly),
                                getSyncMethodTitle(EnumUtil.SyncMethod.DownloadOnly)
                        }, checkedItems, null,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any enum constant besides the three listed ones is ignored by
                                // the switch.
                                EnumUtil.SyncMethod method = EnumUtil.SyncMethod.values()[which];
                                switch (method) {
                                    case Both:
                                    case UploadOnly:
                                    case DownloadOnly:
                                        folderInfo.syncMethod = method;
                                        FolderSyncPairManager.getInstance(getContext()).updatePairFolderInfo(folderInfo.serverUniqueId, folderInfo.remotePath, folderInfo);
                                        updatePairFolderInfoList();
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true, true
                );
                break;
            case 5://Remove folder
                //Show dialog
                QBU_DialogManagerV2.showSingleChoiceDialog(
                        getActivity(),
                        getString(R.string.actions),
                        getString(R.string.how_do_you_want_to_delete_this_folder_pair),
                        new String[]{
                                getString(R.string.delete_folder_pair_but_keep_files_on_device),
                                getString(R.string.delete_folder_pair_but_delete_all_files_on_device)
                        }, 0, null,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgressDialog(true, false, false, null);
                                // Takes the server id from the app's preferences rather than from
                                // the host's IServer.
                                String mServerID = getContext().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_server_uniqueid", "");
                                SyncFileManager.getInstance(getContext()).StopFolderSync(mServerID, new SyncFileManager.OnSetFolderSync() {
                                    @Override
                                    public void onStopFinish(String zone, boolean success, boolean isLastFolder) {
                                        // Without an activity the dialog is gone with the screen.
                                        final Activity activity = getActivity();
                                        if (activity == null) {
                                            return;
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updatePairFolderInfoList();
                                                Toast.makeText(getContext(), getString(R.string.remove_nas_success), Toast.LENGTH_LONG).show();

                                            }
                                        });
                                        // showProgressDialog posts its own work to the UI thread,
                                        // so it can be called from this callback's thread.
                                        showProgressDialog(false, false, false, null);
                                    }
                                },
                                        which != 0, false,
                                        new ArrayList<String>(Arrays.asList(folderInfo.remotePath)),
                                        folderInfo.remotePath);
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true, true
                );
                break;
            case 8: {//Select Sync
                // Opens selective sync for this pair, passing its remote path as the start path.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("PairFolderSelectSyncActivity.start_path", folderInfo.remotePath);
                intent.setClass(getContext(), PairFolderSelectSyncActivity.class);
                getActivity().startActivity(intent);
                break;
            }
        }
    }

    /**
     * Only the list update and the cannot-resume callbacks act here; the link-status, connect and
     * single-item updates are empty.
     */
    private FolderSyncPairManager.UICallback mUICallback = new FolderSyncPairManager.UICallback() {
        @Override
        public void onUpdateUILinkStatus(String uniqueId, EnumUtil.PAIR_FOLDER_STATUS status, QBW_CommandResultController qbw_commandResultController) {

        }

        @Override
        public void onUpdateUiRemoteServerConnect(QBW_CommandResultController qbw_commandResultController) {

        }

        @Override
        public void onUpdateUI(String uniqueId, PairFolderInfo info) {
        }

        @Override
        public void onUpdateUI(String uniqueId, ArrayList<PairFolderInfo> infoList) {
            if (getActivity() == null) {
                return;
            }
            QCL_Server server = ((IServer) getActivity()).getServer();
            // Refreshes only for the server this screen shows; updates for other servers are
            // ignored.
            if (server.getUniqueID().equals(uniqueId)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePairFolderInfoList();
                    }
                });
            }
        }

        @Override
        public void onCannotResume(PairFolderInfo info, int reason) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the raw reason number from the manager in a snackbar on the root
                        // view.
                        Snackbar.make(mRootView, "Can not resume, Reason:"+reason, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public String getServerUniqueId() {
            // Returns null for every call.
            return null;
        }
    };

    /**
     * Maps each method to a fixed English label used both for row titles and for the change-method
     * dialog.
     */
    private String getSyncMethodTitle(EnumUtil.SyncMethod syncMethod) {
        String title = "";
        // A null method, like a value with no case, returns the empty title.
        if (syncMethod == null) {
            return title;
        }
        switch (syncMethod) {
            case Both:
                return "Two-way";
            case UploadOnly:
                return "Upload only";
            case DownloadOnly:
                return "Download only";
        }
        // Reached by enum constants that have no case, giving an empty title.
        return title;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

//  ----------------------------QNAP Sync Progress Dialog--------------------------

    protected void showProgressDialog(final boolean isShow, final boolean isCancelable, final boolean isCanceledOnTouchOutside, final DialogInterface.OnKeyListener mOnKeyListener) {
        // Does nothing without an activity; otherwise all dialog work runs on the UI thread.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing replaces a dialog that is still open with a new transparent one, and
                // hiding dismisses it and clears the field, so at most one is tracked at a time.
                if (isShow) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    if (mDialog == null) {
                        mDialog = QBU_DialogManagerV2.showTransparentDialog(activity, isCancelable, isCanceledOnTouchOutside, "", mOnKeyListener);
                    }
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Main row view: fills title, path, server name and start-time text, hides the summary and
     * progress, and shows the more icon. Status 1 shows Enabled with the synced icon, 3 shows
     * Processing with the syncing icon, and every other value shows Paused. The icon id goes
     * through the image-loading listener, so nothing is drawn without one.
     */
    public static class SwipeMainHolderWrapper extends QBU_BGTaskSwipeDetailFragment.QBU_SwipeMainHolderWrapper {
        private OnImageLoadingListener mImageLoadingListener = null;

        public SwipeMainHolderWrapper(View itemView) {
            super(itemView);
        }

        @Override
        public void setOnImageLoadingListener(OnImageLoadingListener imageLoadingListener) {
            mImageLoadingListener = imageLoadingListener;
        }

        @Override
        public void extraDataBind(Object data) {
            if (data instanceof QBU_TransferTaskData) {
                QBU_TransferTaskData task_data = (QBU_TransferTaskData) data;
                setFileName(task_data.tittle);
                setPath(task_data.path);
                setNasName(task_data.targetNas);
                setTextStartTime(task_data.startDate);

                showTransferSummary(false);
                showProgress(false);
                showIconMore(true);
                int resId = R.drawable.ic_synced;

                if (task_data.statusCode == 1) {
                    setTextStatus("Enabled");
                    resId = R.drawable.ic_synced;
                } else if (task_data.statusCode == 3) {
                    setTextStatus("Processing");
                    resId = R.drawable.ic_syncing;
                } else {
                    setTextStatus("Paused");
                    resId = R.drawable.pause_circle_normal;
                }
                if (mImageLoadingListener != null) {
                    mImageLoadingListener.onImageLoadingRequest(iconMain, resId);
                }


            }
        }

    }

    /**
     * Right-side row buttons. Their set depends on the pair's enabled flag, and this holder adds a
     * scan button that sends command 8.
     */
    public static class SwipeRightHolderWrapper extends QBU_TransferItemRightHolder {
        private Button scanBtn = null;
        private Context context = null;

        public SwipeRightHolderWrapper(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // The scan button may be missing from the layout, so every use checks it for null.
            scanBtn = (Button) itemView.findViewById(R.id.qbu_sync_scan_right_info_button);
            if (scanBtn != null) {
                scanBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A scan tap closes an open swipe view first, then sends command 8, the
                        // pair's selective sync.
                        if (mParentSwipeView != null && mParentSwipeView.isSwipeViewOpened()) {
                            mParentSwipeView.smoothCloseSwipeView();
                        }
                        notifyCommand(8);
                    }
                });
            }
        }

        @Override
        public void extraDataBind(Object data) {
            // Reads the attached PairFolderInfo. An enabled pair shows pause and scan, and a
            // disabled one shows play with scan hidden; retry, delete and info are shown in both
            // cases.
            super.extraDataBind(data);
            if (data == null) {
                return;
            }
            if (data instanceof QBU_TransferTaskData) {
                PairFolderInfo folderInfo = (PairFolderInfo) ((QBU_TransferTaskData) data).attached;
                boolean isEnabled = folderInfo.enabled;
                //Manage Folder Pair
                showButton(true,   //Retry button
                        isEnabled, //Pause button
                        true,      //Delete button
                        true,      //Info button
                        isEnabled); //Scan button
            }

        }

        @Override
        protected void notifyCommand(final int command) {
            if (transferActionNotifyListener != null && data instanceof QBU_TransferTaskData) {
                transferActionNotifyListener.actionExecuted(command, ((QBU_TransferTaskData) data).attached);
            }
            if (nofityActionCommandDelay != null) {
                nofityActionCommandDelay.removeCallbacksAndMessages(null);
            } else {
                nofityActionCommandDelay = new Handler();
            }
            nofityActionCommandDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    transferActionNotifyListener.actionDelayExecuted(command, ((QBU_TransferTaskData) data).attached);
                }
            }, 125);
        }

        /**
         * Pause and play are shown as an exclusive pair, chosen by showPauseBtn.
         */
        private void showButton(boolean showRetryBtn, boolean showPauseBtn, boolean showRemoveBtn, boolean showInfoBtn, boolean showScanBtn) {
            showRetryButton(showRetryBtn);
            if (showPauseBtn) {
                showPauseButton(true);
                showPlayButton(false);
            } else {
                showPauseButton(false);
                showPlayButton(true);
            }
            showRemoveButton(showRemoveBtn);
            showInfoButton(showInfoBtn);
            showScanButton(showScanBtn);
        }

        protected void showScanButton(boolean isVisible) {
            // When the layout has no scan button, visibility changes do nothing.
            if (scanBtn != null) {
                scanBtn.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

}
