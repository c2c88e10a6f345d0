/*
 * Serves as the abstract base for screens that show a left slide menu and a right details drawer
 * for the one server handed over in the launching intent. initMainFrameControl reads that server,
 * starts the TransferManager for it and builds a fixed menu. The IDrawerSetInfo callbacks then
 * rebuild the local and remote folder groups and update the server title and account line. A menu
 * click goes first to onSlideMenuItemClick, which handles the edit, unlink and support items
 * itself and returns false for them; for most other items it returns true, and
 * processDelaySlideMenuClick maps each id to a fragment. Unlinking runs doRemoveNas, which stops
 * folder sync, and then doDeleteServer, which clears stored data and sends the user back to the
 * login screen.
 */
package com.zendavel.qsyncpro.commonModule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.editserver.EditServerActivity;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.multizone.MultiZoneManager;
import com.zendavel.qsyncpro.nasfilelist.DownloadFolderFileListFragment;
import com.zendavel.qsyncpro.nasfilelist.FileDetailsFragment;
import com.zendavel.qsyncpro.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncFragment;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.LinkStatusFragment;
import com.zendavel.qsyncpro.nasfilelist.OfflineFolderFileListFragment;
import com.zendavel.qsyncpro.nasfilelist.OfflineFolderViewPager;
import com.zendavel.qsyncpro.nasfilelist.PairFolderManageFragment;
import com.zendavel.qsyncpro.nasfilelist.SmartDeleteCenterFragment;
import com.zendavel.qsyncpro.preference.PreferenceFragment;
import com.zendavel.qsyncpro.serverlogin.WelcomeLoginServer;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.zendavel.qsyncpro.sharelinklist.ShareLinkListFragment;
import com.zendavel.qsyncpro.teamfolder.TeamFolderViewPager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusSummaryFragment;
import com.zendavel.qsyncpro.transferstatus.TransferStatusViewPager;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public abstract class CommonDrawerActivity extends QBU_MainFrameWithSlideMenu implements IDrawerSetInfo, QBU_INASDetailInfo {
    /**
     * Alias of this activity; the posted Runnables check it for null and destroyed state before
     * they touch any views.
     */
    protected Activity mActivity = this;
    /**
     * Server read from the "server" intent extra or replaced through setServer; it may be null,
     * which the getters and doRemoveNas test for.
     */
    protected QCL_Server SelServer = null;
    protected TransferManager mTransferManager;
    protected MediaPlayerManager mAudioPlayerManager = null;
    protected MediaPlayerManager mVideoPlayerManager = null;
    protected MediaPlayerManager mPhotoPlayerManager = null;
    protected MultiZoneManager mMultiZoneManager = null;
    protected ChromeCastManager mCastManager = null;

    /**
     * Item that was selected when the last navigating click went through; the unlink confirmation
     * restores this selection when it is declined or cancelled.
     */
    private SlideMenuItem mPreviousSelectItem = null;

    /**
     * Equal to QBU_SM_ITEM_LINK_STATUS; the two group header ids below are derived from it.
     */
    private final static int QBU_FIRST_SELECT_ITEM = -1020;
    protected static final int QBU_SM_ITEM_BACKGROUND_TASK2 = -1031;
    protected static final int QBU_SM_ITEM_FILE_UPDATE_CENTER = -1029;
    protected static final int QBU_SM_ITEM_UNLINK = -1030;
    protected static final int QBU_SM_ITEM_LINK_STATUS = -1020;
    /**
     * Group indexes 0, 1 and 2 match the positions that createSlideMenuItem inserts the link
     * status item, the local group and the remote group at.
     */
    protected static final int GROUP_INDEX_LINK_STATUS = 0;
    protected static final int QBU_SM_ITEM_FOLDER_SYNC = -1028;
    protected static final int GROUP_INDEX_LOCAL_FOLDER_LIST = 1;
    protected static final int QBU_SM_ITEM_TEAM_FOLDER_MANAGER = -1027;
    protected static final int QBU_SM_ITEM_MANAGE_PAIRED_FOLDERS = -1024;
    protected static final int GROUP_INDEX_REMOTE_FOLDER_LIST = 2;
    protected static final int QBU_SM_ITEM_OFFLINE_FOLDER = -1025;
    protected static final int QBU_SM_ITEM_OFFLINE_FOLDER_ONLY = -1026;
    protected static final int QBU_SM_ITEM_PREFERENCES = -1023;
    protected static final int QBU_SM_ITEM_EDIT_NAS = -1033;
    protected static final int QBU_SM_ITEM_SMART_DELETE_CENTER = -1032;
    /**
     * Header ids of the two folder groups: -1020 - 1 = -1021 for the local group and -1020 - 2 =
     * -1022 for the remote group. These are selected when a rebuild asks for the root layer.
     */
    protected static final int DRAWER_LEFT_LOCAL_NAME = QBU_FIRST_SELECT_ITEM - 1;
    protected static final int DRAWER_LEFT_HOST_NAME = QBU_FIRST_SELECT_ITEM - 2;

    /**
     * Group headers and their child lists are kept so that each group can be removed and inserted
     * again with refilled children at the same index.
     */
    private SlideMenuItem mLocalGroupItem = null, mRemoteGroupItem = null;
    private List<SlideMenuItem> mLocalChildItemList = null, mRemoteChildItemList = null;
    /**
     * Starts empty, so setServerAccount only redraws once the computed host text differs from the
     * last value shown.
     */
    private String mServerDisplayConnect = "";
    private SlideMenuItem mMainSlideMenuItem = null;
    /**
     * Right drawer state is tracked here from onDrawerOpened, while left drawer state is read from
     * isLeftDrawerOpened.
     */
    private boolean mRightDrawerOpened = false;
    /**
     * Progress dialog that only showProgressDialog creates or dismisses, and only on the UI
     * thread.
     */
    private Dialog mDialog = null;
    /**
     * Created on the first file info request and added to the right drawer only at that point;
     * later requests reuse it.
     */
    private FileDetailsFragment mFileDetailsFragment = null;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

    }

    /**
     * The server must be read before TransferManager.initialize and createSlideMenuItem run,
     * because both use it; the remote group title comes from its internal model name.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        if (null != intent) {
            SelServer = intent.getParcelableExtra("server");
        }
        mActionBar = getSupportActionBar();
        mTransferManager = TransferManager.initialize(mActivity, SelServer);
        createSlideMenuItem();
        displayFixSlideMenuOnLandscapeMode(SystemConfig.PIN_THE_LEFT_PANEL);
        return true;
    }

    @Override
    public void onBackPressed() {
        // 有開啟的Drawer要把它關掉
        if (isDrawersOpen()) {
            closeDrawers();
        } else
            super.onBackPressed();
    }

    /**
     * Reselects the link status item that createSlideMenuItem stored as the main item; it does
     * nothing if the menu has not been built.
     */
    public void setMainSlideMenuItemSelected() {
        if (mMainSlideMenuItem != null)
            setSlideMenuItemSelected(mMainSlideMenuItem.mId);
    }


    /**
     * Inserts link status at index 0, the local group at 1 and the remote group at 2, then appends
     * the fixed items in the order they should appear. Both group child lists start empty and are
     * filled later by setDrawerSyncFolder and setDrawerRemoteSyncFolder. If no server is set, the
     * remote group title is empty.
     */
    private void createSlideMenuItem() {
        String serverModelName = "";
        if(SelServer != null) {
            serverModelName = SelServer.getInternalModelName();
        }

        SlideMenuItem slideMenuItem1 = new SlideMenuItem(QBU_SM_ITEM_LINK_STATUS, getString(R.string.link_status));
        insertSlideMenuItem(0, slideMenuItem1, null, true);
        mMainSlideMenuItem = slideMenuItem1;

        mLocalGroupItem = new SlideMenuItem(DRAWER_LEFT_LOCAL_NAME, QCL_AndroidDevice.getDeviceName());
        // mBtnId is 1 for the local group and 2 for the remote group, and the rebuilt children get
        // the same value as their header.
        mLocalGroupItem.mBtnId = 1;
        mLocalChildItemList = new ArrayList<>();
        insertSlideMenuItem(GROUP_INDEX_LOCAL_FOLDER_LIST, mLocalGroupItem, mLocalChildItemList, true);

        mRemoteGroupItem = new SlideMenuItem(DRAWER_LEFT_HOST_NAME, serverModelName);
        mRemoteGroupItem.mBtnId = 2;
        mRemoteChildItemList = new ArrayList<>();
        insertSlideMenuItem(GROUP_INDEX_REMOTE_FOLDER_LIST, mRemoteGroupItem, mRemoteChildItemList, true);

        SlideMenuItem slideMenuItem4 = new SlideMenuItem(QBU_SM_ITEM_MANAGE_PAIRED_FOLDERS, getString(R.string.manage_paired_folders));
        addSlideMenuItem(slideMenuItem4, true);

        SlideMenuItem slideMenuItem5 = new SlideMenuItem(QBU_SM_ITEM_OFFLINE_FOLDER_ONLY, getString(R.string.offline_browsing));
        addSlideMenuItem(slideMenuItem5, true);
        // The item with id -1001, labelled with the background task string, opens
        // TransferStatusViewPager in processDelaySlideMenuClick.
        SlideMenuItem slideMenuItem2 = new SlideMenuItem(-1001, getString(R.string.str_background_task));
        addSlideMenuItem(slideMenuItem2, true);
        SlideMenuItem slideMenuItem3 = new SlideMenuItem(QBU_SM_ITEM_FILE_UPDATE_CENTER, getString(R.string.file_update_center));
        addSlideMenuItem(slideMenuItem3, true);
        SlideMenuItem slideMenuItem6 = new SlideMenuItem(QBU_SM_ITEM_SMART_DELETE_CENTER, getString(R.string.smart_delete_center_text));
        addSlideMenuItem(slideMenuItem6, true);
        SlideMenuItem slideMenuItem8 = new SlideMenuItem(QBU_SM_ITEM_TEAM_FOLDER_MANAGER, getString(R.string.team_folder_manager));
        addSlideMenuItem(slideMenuItem8, true);
        SlideMenuItem slideMenuItem9 = new SlideMenuItem(-1000, getString(R.string.manage_shared_link));
        addSlideMenuItem(slideMenuItem9, true);
        SlideMenuItem slideMenuItem10 = new SlideMenuItem(-1003, getString(R.string.qbu_settings));
        addSlideMenuItem(slideMenuItem10, true);
        SlideMenuItem slideMenuItem11 = new SlideMenuItem(-1004, getString(R.string.qbu_help_and_feedback));
        addSlideMenuItem(slideMenuItem11, true);
        SlideMenuItem slideMenuItem12 = new SlideMenuItem(-1005,getString(R.string.contact_support));
        addSlideMenuItem(slideMenuItem12, true);

        SlideMenuItem slideMenuItemEdit = new SlideMenuItem(QBU_SM_ITEM_EDIT_NAS, getString(R.string.edit_this_connect));
        addSlideMenuItem(slideMenuItemEdit, true);
        SlideMenuItem slideMenuItemUnlink = new SlideMenuItem(QBU_SM_ITEM_UNLINK, getString(R.string.remove_nas));
        addSlideMenuItem(slideMenuItemUnlink, true);
        // Removes any item with id -1006, the id whose delayed click would call finish().
        removeSlideMenuItemById(-1006);
        // Starts on link status with the local group expanded and the remote group collapsed.
        setSlideMenuItemSelected(QBU_SM_ITEM_LINK_STATUS);
        expandSlideMenuGroupItem(GROUP_INDEX_LOCAL_FOLDER_LIST, true);
        expandSlideMenuGroupItem(GROUP_INDEX_REMOTE_FOLDER_LIST, false);
    }

    /**
     * Rebuilds the local folder group from mDataList. Each child's id is its index, so the third
     * folder gets id 2. The remote group numbers its children the same way. A null list, or a call
     * before the menu exists, is ignored.
     */
    @Override
    public void setDrawerSyncFolder(ArrayList<FileItem> mDataList, boolean select_root_layer) {
        if (mLocalChildItemList == null || mDataList == null) return;

        SlideMenuItem slideMenuItem = getSlideMenuItemSelected();
        // The current selection is captured before the group is removed so that it can be restored
        // after the redraw; with nothing selected it falls back to 0, which is also the first
        // child's id.
        final int finalSelectedItemId = slideMenuItem != null ? getSlideMenuItemSelected().mId : 0;
        // The group is taken out before its shared child list is cleared and refilled, then
        // inserted again at the same index with the same list object.
        removeSlideMenuGroupItem(GROUP_INDEX_LOCAL_FOLDER_LIST);
        int dataListSize = mDataList.size();
        mLocalChildItemList.clear();
        for (int i = 0; i < dataListSize; i++) {
            String localPath = mDataList.get(i).getLocalPath();
            SlideMenuItem menuItem;
            // Folders of the QSYNC type show the app's label, and other folders show their folder
            // path. Both store the local path in mExtendData, which selectMenuItem matches on and
            // onSlideMenuItemClick checks for existence.
            if (mDataList.get(i).getType() == CommonResource.FOLDER_TYPE_QSYNC) {
                menuItem = new SlideMenuItem(i, R.drawable.hd_left_drawer_qsync_folder, getString(R.string.qsync));
                menuItem.mExtendData = localPath;
                menuItem.mBtnId = 1;
            } else {
                menuItem = new SlideMenuItem(i, R.drawable.hd_left_drawer_share_folder, mDataList.get(i).getFolderPath());
                menuItem.mExtendData = localPath;
                menuItem.mBtnId = 1;
            }
            mLocalChildItemList.add(menuItem);
        }

        insertSlideMenuItem(GROUP_INDEX_LOCAL_FOLDER_LIST, mLocalGroupItem, mLocalChildItemList, true);

        // Only the redraw, selection and expansion are posted to the UI thread, and they are
        // skipped if the activity was destroyed before the Runnable ran.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null || mActivity.isDestroyed()) return;
                redrawSlideMenuItems();
                // With select_root_layer the local header (-1021) is selected; otherwise the id
                // captured before the rebuild is selected again.
                setSlideMenuItemSelected(select_root_layer ? DRAWER_LEFT_LOCAL_NAME : finalSelectedItemId);
                expandSlideMenuGroupItem(GROUP_INDEX_LOCAL_FOLDER_LIST, true);
            }
        });
    }

    /**
     * Works like setDrawerSyncFolder but sets no mExtendData on the children, so
     * onSlideMenuItemClick skips the folder existence check for them.
     */
    @Override
    public void setDrawerRemoteSyncFolder(ArrayList<FileItem> mDataList, boolean select_root_layer) {
        if (mRemoteChildItemList == null || mDataList == null) return;

        SlideMenuItem slideMenuItem = getSlideMenuItemSelected();
        final int finalSelectedItemId = slideMenuItem != null ? getSlideMenuItemSelected().mId : 0;
        removeSlideMenuGroupItem(GROUP_INDEX_REMOTE_FOLDER_LIST);
        int dataListSize = mDataList.size();
        mRemoteChildItemList.clear();
        for (int i = 0; i < dataListSize; i++) {
            SlideMenuItem menuItem;
            if (mDataList.get(i).getType() == CommonResource.FOLDER_TYPE_QSYNC) {
                menuItem = new SlideMenuItem(i, R.drawable.hd_left_drawer_qsync_folder, getString(R.string.qsync));
                menuItem.mBtnId = 2;
            } else {
                menuItem = new SlideMenuItem(i, R.drawable.hd_left_drawer_share_folder, mDataList.get(i).getFolderPath());
                menuItem.mBtnId = 2;
            }
            mRemoteChildItemList.add(menuItem);
        }
        insertSlideMenuItem(GROUP_INDEX_REMOTE_FOLDER_LIST, mRemoteGroupItem, mRemoteChildItemList, true);

        if (mActivity == null) return;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null || mActivity.isDestroyed()) return;
                redrawSlideMenuItems();
                setSlideMenuItemSelected(select_root_layer ? DRAWER_LEFT_HOST_NAME : finalSelectedItemId);

                // The remote group keeps whatever expanded state it had, while the local group is
                // always forced open after a rebuild.
                boolean isExpand = mLeftSlideMenuFragment.isSlideMenuGroupExpanded(GROUP_INDEX_REMOTE_FOLDER_LIST);
                expandSlideMenuGroupItem(GROUP_INDEX_REMOTE_FOLDER_LIST, isExpand);
            }
        });

    }

    /**
     * Selects the first local child that matches and leaves the selection unchanged if none does.
     */
    @Override
    public void selectMenuItem(String name, String localPath) {
        // Keeps the text after the first '/', so "share/Docs" becomes "Docs" and "a/b/c" becomes
        // "b/c"; with no '/' indexOf gives -1 and the whole name is kept.
        String folderName = name.substring(name.indexOf("/") + 1, name.length());
        if (mLocalChildItemList != null) {
            for (SlideMenuItem item : mLocalChildItemList) {
                // A non-null localPath is matched against the stored local path; only when it is
                // null is the title compared with folderName.
                if (localPath != null) {
                    if (localPath.equals(item.mExtendData)) {
                        setSlideMenuItemSelected(item.mId);
                        break;
                    }
                } else {
                    if (item.mTitle.equals(folderName)) {
                        setSlideMenuItemSelected(item.mId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only the remote group header's title changes; the redraw is posted to the UI thread.
     */
    @Override
    public void setServerName(final String serverName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRemoteGroupItem != null) {
                    mRemoteGroupItem.mTitle = serverName;
                    redrawSlideMenuItems();
                }
            }
        });
    }

    /**
     * Returns early when the host text is unchanged, which avoids a redraw on every session
     * update. Otherwise the account row at index 0 shows the server's username with the new host
     * text.
     */
    @Override
    public void setServerAccount(QCL_Session session) {
        String currentDisplayConnect = getCurrentDisplayConnect(session);
        if (mServerDisplayConnect.equals(currentDisplayConnect))
            return;
        mServerDisplayConnect = currentDisplayConnect;
        DebugLog.log("setServerAccount:" + mServerDisplayConnect + ", currentDisplayConnect:" + currentDisplayConnect);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setAccountInfo(0, SelServer.getUsername(), mServerDisplayConnect);
                redrawSlideMenuItems();
            }
        });
    }

    public final String getCurrentDisplayConnect() {
        return mServerDisplayConnect;
    }

    /**
     * Returning true keeps the right drawer locked unless it is opened in code, as
     * notifyFileInfoClick does.
     */
    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return true;
    }

    @Override
    protected void onDrawerOpened(int drawerId, boolean isOpened) {
        // 1 is the right drawer
        if (drawerId == 1)
            mRightDrawerOpened = isOpened;
    }

    @Override
    protected int getItemBackgroundResId() {
        return 0;
    }

    @Override
    protected int getItemSelectedBackgroundResId() {
        return R.color.background_left_drawer_item_selected;
    }

    @Override
    protected void onAskToRefreshSlideMenuContent() {
        Log.d("BenTest", "onAskToRefreshSlideMenuContent \r\n");
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * Returning false stops the click from navigating. Items that carry a local path are checked
     * first: if that folder no longer exists, an error dialog is shown and the click is dropped.
     * Edit, unlink and support are then handled here and also return false. Any other item records
     * the current selection and returns true.
     */
    @Override
    protected boolean onSlideMenuItemClick(SlideMenuItem slideMenuItem) {
        String sourcePath = (String) slideMenuItem.mExtendData;
        if (sourcePath != null) {
            QCL_File file = new QCL_File(mActivity, sourcePath);
            if (!file.exists()) {
                QBU_DialogManagerV2.showMessageDialog(mActivity, mActivity.getString(R.string.error),
                        mActivity.getString(R.string.str_there_was_an_error_loading_the_current_folder));
                return false;
            }
        }
        switch (slideMenuItem.mId) {
            case QBU_SM_ITEM_EDIT_NAS:
                QBW_ServerController controller = new QBW_ServerController(mActivity);
                // The server is loaded again by its unique id so that the edit screen gets the
                // stored record rather than the copy passed in the intent.
                QCL_Server server = controller.getServer(SelServer.getUniqueID());
                startActivity(EditServerActivity.createIntentByType(mActivity, server, false, 5));
                return false;
            case QBU_SM_ITEM_UNLINK:
                // When the server has paired folders, the user picks between keeping the files
                // (choice 0) and deleting them (choice 1).
                List<String> pairFolderRemoteList = FolderSyncPairManager.getInstance(mActivity).getPairFolderRemoteList(SelServer.getUniqueID());
                if (pairFolderRemoteList != null && pairFolderRemoteList.size() != 0) {
                    QBU_DialogManagerV2.showSingleChoiceDialog(mActivity, getString(R.string.remove_nas),
                            getString(R.string.how_do_you_want_to_remove_this_nas_from_qsync),
                            new String[]{getString(R.string.remove_the_nas_and_all_folder_pairs_but_keep_all_files), getString(R.string.remove_the_nas_and_all_folder_pairs_but_delete_all_files)},
                            0, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                    QBU_DialogMgr.getInstance().closeDialog();
                                    // Deleting files needs a second confirmation before
                                    // doRemoveNas(true) runs; keeping the files calls
                                    // doRemoveNas(false) at once.
                                    if (which > 0) {
                                        QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                                                .setTitle(mActivity.getString(R.string.confirm))
                                                .setMessage(mActivity.getString(R.string.delete_folder_pair_double_confrim_message1)
                                                        + "\n\n" + mActivity.getString(R.string.delete_folder_pair_double_confrim_message2))
                                                .setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which2) {
                                                        doRemoveNas(which != 0);
                                                    }
                                                })
                                                .setShowPositiveBtn(true).setPositiveBtnStringResId(R.string.str_yes)
                                                .setShowNegativeBtn(true).setNegativeBtnStringResId(R.string.no)
                                                .setCancelable(false).setCanceledOnTouchOutside(true)
                                                .setCancelListener(null)
                                                .show();
                                    } else {
                                        doRemoveNas(which != 0);
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, true, true);
                } else {
                    // With no paired folders a plain confirmation is shown, and accepting it calls
                    // doRemoveNas(true).
                    QBU_DialogManagerV2.showAlertDialog3(mActivity, getString(R.string.actions),
                            getString(R.string.do_you_want_to_remove_this_nas_from_qsync),
                            0, true, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    doRemoveNas(true);
                                }
                            }, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Declining or cancelling moves the highlight back to the item
                                    // that was selected before the unlink click.
                                    if (mPreviousSelectItem != null)
                                        setSlideMenuItemSelected(mPreviousSelectItem.mId);
                                }

                            },
                            new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (mPreviousSelectItem != null)
                                        setSlideMenuItemSelected(mPreviousSelectItem.mId);
                                }

                            }, true, true);
                }

                return false;
            // The item with id -1005, labelled with the contact support string, opens the customer
            // portal for the current server and does not change the main content.
            case -1005:{
                SyncUtils.openCustomerPortal(SelServer, this);
                return false;
            }
        }

        // The selection is read here, before this click returns true, and kept as the item to
        // restore if a later unlink is cancelled.
        if (null != mLeftSlideMenuFragment.getSlideMenuItemInfoSelected())
            mPreviousSelectItem = (SlideMenuItem) mLeftSlideMenuFragment.getSlideMenuItemInfoSelected().getItemAttached();


        return true;
    }

    /**
     * Maps an item id to an action bar title and a fragment in the main container. Link status
     * keeps the current title. Folder children (ids 0 and up), the group headers and any other ids
     * reach the default case and change nothing.
     */
    @Override
    protected void processDelaySlideMenuClick(final SlideMenuItem slideMenuItem) {
        switch (slideMenuItem.mId) {
            case QBU_SM_ITEM_LINK_STATUS:
                replaceFragmentToMainContainer(new LinkStatusFragment());
                break;
            case QBU_SM_ITEM_FOLDER_SYNC:
                setActionBarTitle(R.string.folder_sync);
                replaceFragmentToMainContainer(new FolderSyncFragment());
                break;
            case QBU_SM_ITEM_PREFERENCES:
                setActionBarTitle(R.string.preferences);
                replaceFragmentToMainContainer(new PreferenceFragment());
                break;
            case QBU_SM_ITEM_MANAGE_PAIRED_FOLDERS:
                setActionBarTitle(R.string.manage_paired_folders);
                replaceFragmentToMainContainer(new PairFolderManageFragment());
                break;
            case QBU_SM_ITEM_OFFLINE_FOLDER:
                setActionBarTitle(R.string.offline_browsing);
                // The offline item shows a pager when the "folder_sync_is_enabled" flag in
                // "qsync_preferences" is true, and otherwise a plain file list; the flag counts as
                // false when it was never stored.
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                boolean pairStatus = sharedPreferences.getBoolean("folder_sync_is_enabled", false);
                if (pairStatus) {
                    replaceFragmentToMainContainer(new OfflineFolderViewPager());
                } else {
                    replaceFragmentToMainContainer(new OfflineFolderFileListFragment());
                }
                break;
            case QBU_SM_ITEM_BACKGROUND_TASK2:
                setActionBarTitle(R.string.str_background_task);
                replaceFragmentToMainContainer(new TransferStatusSummaryFragment());
                break;
            // Id -1001 is the background task item added in createSlideMenuItem; -1002, -1000,
            // -1003 and -1004 open the download folder, shared link, settings and help screens
            // respectively.
            case -1001:
                setActionBarTitle(R.string.str_background_task);
                replaceFragmentToMainContainer(new TransferStatusViewPager());
                break;
            case -1002:
                setActionBarTitle(R.string.qbu_download_folder);
                replaceFragmentToMainContainer(new DownloadFolderFileListFragment());
                break;
            case QBU_SM_ITEM_TEAM_FOLDER_MANAGER:
                setActionBarTitle(R.string.team_folder_manager);
                replaceFragmentToMainContainer(new TeamFolderViewPager());
                break;
            case QBU_SM_ITEM_OFFLINE_FOLDER_ONLY:
                setActionBarTitle(R.string.offline_browsing);
                replaceFragmentToMainContainer(new OfflineFolderFileListFragment());
                break;
            case QBU_SM_ITEM_FILE_UPDATE_CENTER:
                setActionBarTitle(R.string.file_update_center);
                replaceFragmentToMainContainer(new FileUpdateCenterFragment());
                break;
            case -1000:
                setActionBarTitle(R.string.manage_shared_link);
                replaceFragmentToMainContainer(new ShareLinkListFragment());
                break;
            case -1003:
                setActionBarTitle(R.string.qbu_settings);
                replaceFragmentToMainContainer(new GlobalSettingsFragment());
                break;
            case QBU_SM_ITEM_SMART_DELETE_CENTER:
                setActionBarTitle(R.string.smart_delete_center_text);
                replaceFragmentToMainContainer(new SmartDeleteCenterFragment());
                break;
            case -1004:
                setActionBarTitle(R.string.qbu_help_and_feedback);
                replaceFragmentToMainContainer(new AboutFragment());

                break;
            // Closes this activity; createSlideMenuItem removes the item with this id from the
            // menu.
            case -1006:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a progress dialog, clears this server as the current login and clears the sync
     * manager's login server, then deletes the local offline folder. Next it stops sync for every
     * paired folder and deletes the server only once that finishes. With no server set, only an
     * error toast is shown.
     */
    private void doRemoveNas(boolean deleteAllFiles) {
        if (SelServer != null) {
            showProgressDialog(true, false, false, null);
            SystemConfig.setCurrentLoginServer(mActivity, SelServer.getUniqueID(), false);
            SyncFileManager.getInstance(mActivity).setLoginServer(null);


            // 刪除offline目錄
            String offlineFolder = CommonResource.getOfflineFileDestFolder(mActivity, SelServer);
            File offlineFile = new File(offlineFolder);
            // A failure to delete the offline folder is only printed, and removal continues.
            if (offlineFile.exists()) {
                try {
                    FileUtils.deleteDirectory(offlineFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 停止同步pair folder
            final ArrayList<String> remoteList = FolderSyncPairManager.getInstance(mActivity).getPairFolderRemoteList(SelServer.getUniqueID());
            if (remoteList != null && remoteList.size() != 0) {
                // The folder pairs are passed both as a list and as an array, together with
                // deleteAllFiles, and the deletion continues in onStopFinish.
                SyncFileManager.getInstance(mActivity).StopFolderSync(SelServer.getUniqueID(), new SyncFileManager.OnSetFolderSync() {

                    @Override
                    public void onStopFinish(String server_id, boolean setOk, boolean taskExist) {
                        // The pairs are read again after stopping. If any pair from the original
                        // list is still there, the progress dialog is hidden and the server is
                        // kept. For example, [A, B] before and [B] after aborts, while [C] after
                        // goes on because none of the original pairs remain.
                        ArrayList<String> remoteList2 = FolderSyncPairManager.getInstance(mActivity).getPairFolderRemoteList(SelServer.getUniqueID());
                        // 如果已经删除的pair 没有被删除,则说明pair哪里出错了,不能删除server
                        if (remoteList2 != null && remoteList2.size() > 0) {
                            for (String string : remoteList) {
                                if (remoteList2.contains(string)) {
                                    DebugLog.log("Not remove all remote list complete, still remain :" + remoteList2.size());
                                    showProgressDialog(false, false, false, null);
                                    return;
                                }
                            }
                        }

                        doDeleteServer(server_id, false);
                    }
                }, deleteAllFiles, true, remoteList, remoteList.toArray(new String[0]));
            } else {
                doDeleteServer(SelServer.getUniqueID(), false);
            }
        } else {
            Toast.makeText(mActivity, getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the server without the success dialog and goes straight to the login screen; any
     * exception is printed instead of being thrown to the caller.
     */
    public void doDeleteServerSilence(String serverId) {
        try {
            doDeleteServer(serverId, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the pair data, the server record, its settings entry and its metadata files, in that
     * order. The silent path redirects to login at once; the other path hides the progress dialog
     * and redirects only after the success dialog is confirmed.
     */
    private void doDeleteServer(String server_id, final boolean isSilence) {
        // 刪除pair folder的資料
        SyncFileManager.getInstance(mActivity).deleteFromBDWhenDeleteServer(SelServer.getUniqueID());
        new QBW_ServerController(getApplicationContext()).deleteServer(server_id);
        SettingsManager.getInstance().deleteServerPrefItem(server_id);
        SyncUtils.deleteAllMetadataFile(mActivity, server_id);
        if (isSilence) {
            redirectToLogin();
        } else {
            showProgressDialog(false, false, false, null);
            QBU_DialogManagerV2.showMessageDialog(
                    mActivity,
                    getString(R.string.nas_removed), getString(R.string.remove_nas_success),
                    0, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            redirectToLogin();
                        }
                    });
        }
    }

    /**
     * Opens the login screen with FLAG_ACTIVITY_CLEAR_TOP and SET_BACKGROUND_SERVICE set to true,
     * then finishes this activity.
     */
    private void redirectToLogin() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), WelcomeLoginServer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SET_BACKGROUND_SERVICE", true);
        startActivity(intent);
        finish();
    }

    /**
     * With flag set to true, any dialog that is showing is dismissed and replaced by a new
     * transparent dialog built from the given cancel options and key listener. With flag false,
     * the stored dialog is dismissed and cleared. All of this runs on the UI thread and is skipped
     * once the activity is destroyed.
     */
    protected void showProgressDialog(final boolean flag, final boolean cancelable, final boolean cancelableByBack, final DialogInterface.OnKeyListener onKeyListener) {

        final Activity activity = mActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (mActivity == null || mActivity.isDestroyed()) return;

                if (flag) {
                    if (null != mDialog && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    if (null == mDialog) {
                        mDialog = QBU_DialogManagerV2.showTransparentDialog(activity, cancelable, cancelableByBack, "",
                                onKeyListener);
                    }

                } else {
                    if (null != mDialog) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }

            }

        });

    }

    /**
     * Forwards the clicked file's details to the right drawer fragment, adding that fragment on
     * first use, and then opens the right drawer.
     */
    @Override
    public void notifyFileInfoClick(String full_path, boolean isFolder, int fileCount, FileItem fileItem, Drawable imageCacheDrawable, QCL_Server server, QCL_Session session, int layoutLevel) {
        if (null == mFileDetailsFragment) {
            mFileDetailsFragment = new FileDetailsFragment();
            addFragmentToRightDrawer(mFileDetailsFragment);
        }
        mFileDetailsFragment.notifyFileInfoClick(getApplicationContext(), full_path, isFolder, fileCount, fileItem, imageCacheDrawable, server, session, layoutLevel);
        openRightDrawer(true);
    }

    @Override
    public boolean isDrawersOpen() {
        return isLeftDrawerOpened() || mRightDrawerOpened;
    }

    /**
     * Only the left drawer is opened; the right drawer is opened only by notifyFileInfoClick.
     */
    public void openDrawers() {
        openLeftDrawer(true);
    }

    @Override
    public void closeDrawers() {
        openLeftDrawer(false);
        openRightDrawer(false);
    }

    @Override
    public void setServer(QCL_Server qcl_server) {
        this.SelServer = qcl_server;

    }

    @Override
    public QCL_Server getServer() {
        return this.SelServer;
    }

    /**
     * Hides every item in the menu; a null or empty menu is left as it is.
     */
    @Override
    public void hideAllMenuItems(Menu mMenu) {
        if (mMenu != null && mMenu.size() > 0) {
            for (int j = 0; j < mMenu.size(); j++) {
                mMenu.getItem(j).setVisible(false);
            }
        }
    }

    @Override
    public void setDisplayFixSlideMenuOnLandscapeMode(boolean mode) {
        displayFixSlideMenuOnLandscapeMode(mode);
    }

    /**
     * Builds a temporary item and runs its delayed action directly, so the offline list is shown
     * without changing the selection in the menu.
     */
    @Override
    public void setOfflineBrowsingSlideMenu() {
        processDelaySlideMenuClick(new SlideMenuItem(QBU_SM_ITEM_OFFLINE_FOLDER_ONLY, getString(R.string.offline_browsing)));
    }

    private String getCurrentDisplayConnect(QCL_Session session) {
        boolean hasQtsSession = false;
        if (session != null && !session.getSid().isEmpty()) {
            hasQtsSession = true;
        }
        String hostname = "";
        try {
            if (hasQtsSession) hostname = session.getServerHost();
            if (hasQtsSession) {
                if (hostname != null && hostname.equals("127.0.0.1")) {
                    hostname = getApplicationContext().getString(R.string.str_connect_via_cloudlink);
                } else if (SelServer.isTVRemoteByAuto() && QCL_BoxServerUtil.isTASDevice() && hostname.equals(QCL_Server.QTS_HOST)) {
                    hostname = QCL_BoxServerUtil.QTS_HOSTIP;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return hostname;
    }

    /**
     * This getter and the next ones return an empty string when no server is set, except
     * getStationName, which always returns a fixed string resource.
     */
    @Override
    public String getFirmwareVersion() {
        return SelServer != null ? SelServer.getFWversion() : "";
    }

    @Override
    public String getNASModel() {
        return SelServer != null ? SelServer.getModelName() : "";
    }

    @Override
    public String getNASDisplay() {
        return SelServer != null ? SelServer.getDisplayModelName() : "";
    }

    @Override
    public String getStationName() {
        return mActivity.getString(R.string.qsync_station);
    }

    @Override
    public String getStationVersion() {
        return SelServer != null ? SelServer.getQsyncVersion() : "";
    }

    /**
     * Only -1006 is reported as supported; the group indexes 0 to 2 used in this class all return
     * false.
     */
    @Override
    protected boolean isSlideMenuGroupItemSupported(int groupIndex) {
        if (groupIndex == -1006) {
            return true;
        }
        return false;
    }
}
