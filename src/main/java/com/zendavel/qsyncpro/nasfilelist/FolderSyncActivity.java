package com.zendavel.qsyncpro.nasfilelist;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zendavel.qsyncpro.InitialSetup.PairFolderManageFragmentInit;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.IntentDef;
import com.zendavel.qsyncpro.common.NotificationMgr;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.commonModule.CommonDrawerActivity;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.teamfolder.ModifyShareMemberSettingActivity;
import com.zendavel.qsyncpro.teamfolder.TeamFolderFragment;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferStatusViewPager;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The main screen: the drawer frame over the server given in the "server" extra. It opens on the
 * drawer's link status page. With IntentDef.InitialSetup it runs the initial setup instead (not
 * while it picks a file for another app): the drawer stays shut and PairFolderManageFragmentInit
 * collects the first folder pairs.
 * <p>
 * It keeps the root folders the list fragments last showed (local and NAS), so that a folder
 * child of the drawer, which carries only its position in the group, opens the folder it names.
 */
public class FolderSyncActivity extends CommonDrawerActivity implements TeamFolderFragment.OnEditBtnSelectedListener {
    private static final String TAG = "FolderSyncActivity - ";
    /** Argument key FolderSyncFragment reads: local path, display path, remote path, server id. */
    private static final String ARG_GOTO_PATH = "FolderSyncActivity.GotoPath";

    private final ArrayList<FileItem> mRootFileList = new ArrayList<>();
    private final ArrayList<FileItem> mRemoteRootFileList = new ArrayList<>();
    private boolean mIsInitialSetup = false;
    private Thread mRemoteListThread = null;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        Intent intent = getIntent();
        // While it picks a file for another app (GET_CONTENT) the drawer leads to the NAS's files.
        mIsInitialSetup = intent != null && intent.getBooleanExtra(IntentDef.InitialSetup, false)
                && SystemConfig.ACTION_GET_CONTENT != 1;

        // The pairs are loaded before any page asks for them; the manager keeps the first context
        // it is given, so it gets the application's.
        FolderSyncPairManager.getInstance(getApplicationContext()).initPairFolderInfo();
        if (SelServer != null) {
            SystemConfig.setCurrentLoginServer(this, SelServer.getUniqueID(), true);
            SyncFileManager.getInstance(this).setLoginServer(SelServer);
        }

        mPhotoPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "photo");
        mVideoPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "video");
        mAudioPlayerManager = MediaPlayerManager.initialize(this, SelServer, null, "audio");

        if (mIsInitialSetup) {
            lockLeftDrawerClosed(true);
            setActionBarTitle(R.string.manage_paired_folders);
            if (savedInstanceState == null) {
                replaceFragmentToMainContainer(new PairFolderManageFragmentInit());
            }
        } else if (getNotificationPageId(intent) != 0) {
            setSlideMenuItemSelected(getNotificationPageId(intent));
        }
        // Otherwise the frame shows the selected drawer item, link status, by itself.
        return true;
    }

    @Override
    protected String getCurrentServerUniqueID() {
        return SelServer != null ? SelServer.getUniqueID() : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count depends on orientation and on the pinned panel.
        Fragment fragment = getVisibleFragmentFromMainContainer();
        if (fragment instanceof BaseFileListFragment) {
            BaseFileListFragment listFragment = (BaseFileListFragment) fragment;
            int numColumns = getGridViewNumColumns();
            if (listFragment.mGridView != null && numColumns > 0 && listFragment.mGridView.getNumColumns() != numColumns) {
                listFragment.mGridView.setNumColumns(numColumns);
            }
        }
    }

    /**
     * A notification opened the main screen again (NotificationLaunchActivity): its page shows.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        int pageId = getNotificationPageId(intent);
        if (!mIsInitialSetup && pageId != 0) {
            setSlideMenuItemSelected(pageId);
            processDelaySlideMenuClick(getSlideMenuItemSelected());
        }
    }

    /**
     * The drawer item of the page a notification names (NotificationMgr's
     * INTENT_NOTIFICATION_OPEN_ACTIVITY): the background tasks or the update center; 0 for none.
     */
    private static int getNotificationPageId(Intent intent) {
        Object page = intent == null ? null : intent.getSerializableExtra(NotificationMgr.INTENT_NOTIFICATION_OPEN_ACTIVITY);
        if (page == TransferStatusViewPager.class) {
            return -1001;
        }
        if (page == FileUpdateCenterFragment.class) {
            return QBU_SM_ITEM_FILE_UPDATE_CENTER;
        }
        return 0;
    }

    /**
     * Results of requests started through this activity (the import picker, the battery
     * optimization page...) go on to the fragment that shows, which is the one that asked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getVisibleFragmentFromMainContainer();
        if (fragment instanceof QBU_BaseFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Portrait always uses one style; in landscape the style depends on whether the left panel
     * is pinned. A style without numColumns gives 4.
     */
    public int getGridViewNumColumns() {
        final int[] attributes = new int[]{android.R.attr.numColumns};
        int idTheme;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            idTheme = R.style.DownloadFileListGridItemNumColumns;
        } else if (SystemConfig.PIN_THE_LEFT_PANEL) {
            idTheme = R.style.DownloadFileListGridItemNumColumns_Landscape_PinLeftDrawer;
        } else {
            idTheme = R.style.DownloadFileListGridItemNumColumns_Landscape_LeftDrawerClose;
        }
        TypedArray ta = obtainStyledAttributes(idTheme, attributes);
        int numColumns = ta.getInt(0, 4);
        ta.recycle();
        return numColumns;
    }

    /**
     * The local root folders as the drawer's local group lists them (same order), set by the
     * local list when it shows its root.
     */
    public void setRootfileList(ArrayList<FileItem> fileList) {
        synchronized (mRootFileList) {
            mRootFileList.clear();
            if (fileList != null) {
                mRootFileList.addAll(fileList);
            }
        }
    }

    /** The NAS root folders as the drawer's NAS group lists them (same order). */
    public void setRemoteRootfileList(ArrayList<FileItem> fileList) {
        synchronized (mRemoteRootFileList) {
            mRemoteRootFileList.clear();
            if (fileList != null) {
                mRemoteRootFileList.addAll(fileList);
            }
        }
    }

    /**
     * Marks the drawer child of the root folder with this name: a local one (isLocal) by its
     * path, or the NAS group for a NAS folder, whose children the menu cannot tell apart from the
     * local ones by id.
     */
    public void setItemFolderSelected(String folderName, boolean isLocal) {
        if (folderName == null) {
            return;
        }
        if (!isLocal) {
            setSlideMenuItemSelected(DRAWER_LEFT_HOST_NAME);
            return;
        }
        FileItem found = null;
        synchronized (mRootFileList) {
            for (FileItem item : mRootFileList) {
                if (folderName.equals(trimSlash(item.getFolderPath())) || folderName.equals(trimSlash(item.getName()))) {
                    found = item;
                    break;
                }
            }
        }
        selectMenuItem(folderName, found != null ? found.getLocalPath() : null);
    }

    /**
     * The group children: a local folder (mBtnId 1) opens the device list at that folder, a NAS
     * folder (mBtnId 2) the NAS list at that folder. Every other item is the drawer's own.
     */
    @Override
    protected void processDelaySlideMenuClick(SlideMenuItem slideMenuItem) {
        if (slideMenuItem.mId >= 0 && slideMenuItem.mBtnId == 1) {
            openLocalFolder(slideMenuItem);
        } else if (slideMenuItem.mId >= 0 && slideMenuItem.mBtnId == 2) {
            openRemoteFolder(slideMenuItem.mId);
        } else {
            super.processDelaySlideMenuClick(slideMenuItem);
        }
    }

    private void openLocalFolder(SlideMenuItem slideMenuItem) {
        String localPath = (String) slideMenuItem.mExtendData;
        if (localPath == null || SelServer == null) {
            return;
        }
        String serverUniqueId = SelServer.getUniqueID();
        String remotePath = FolderSyncPairManager.getInstance(this).getFolderSyncRemoteDir(serverUniqueId, localPath);
        ArrayList<String> gotoPath = new ArrayList<>();
        gotoPath.add(localPath);
        gotoPath.add(slideMenuItem.mTitle);
        gotoPath.add(remotePath);
        gotoPath.add(serverUniqueId);
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_GOTO_PATH, gotoPath);
        FolderSyncFragment fragment = new FolderSyncFragment();
        fragment.setArguments(args);
        setActionBarTitle(R.string.folder_sync);
        replaceFragmentToMainContainer(fragment);
    }

    private void openRemoteFolder(int index) {
        FileItem item = null;
        synchronized (mRemoteRootFileList) {
            if (index < mRemoteRootFileList.size()) {
                item = mRemoteRootFileList.get(index);
            }
        }
        if (item == null) {
            DebugLog.log(TAG + "no NAS root folder at " + index);
            return;
        }
        // The NAS list starts inside the folder, as though it had been entered from the root.
        LinkedList<FolderInfo> folderPath = new LinkedList<>();
        if ("/home/.Qsync".equals(item.getName()) || CommonResource.FOLDER_TYPE_QSYNC.equals(item.getType())) {
            folderPath.add(new FolderInfo("/home/.Qsync", "/Qsync", CommonResource.FOLDER_TYPE_QSYNC));
        } else {
            folderPath.add(new FolderInfo("/" + item.getFolderPath()));
        }
        Bundle args = new Bundle();
        args.putParcelable("Intent", new Intent());
        args.putBoolean("DoRootList", false);
        NasFileListFragment fragment = new NasFileListFragment();
        fragment.setArguments(args);
        fragment.setCurrentFolderPath(folderPath);
        replaceFragmentToMainContainer(fragment);
    }

    /**
     * The drawer is opening: a folder group that no list has filled yet is filled here, the
     * local one from the pairs and the NAS one from the NAS's shared folders.
     */
    @Override
    protected void onAskToRefreshSlideMenuContent() {
        if (SelServer == null || mIsInitialSetup) {
            return;
        }
        boolean localEmpty;
        synchronized (mRootFileList) {
            localEmpty = mRootFileList.isEmpty();
        }
        if (localEmpty) {
            ArrayList<FileItem> localList = new ArrayList<>();
            for (PairFolderInfo info : FolderSyncPairManager.getInstance(this).getPairFolderInfoList(SelServer.getUniqueID())) {
                if (info.isTeamFolder) {
                    continue;
                }
                FileItem fileItem = FileItem.newFileItem(true, info.localPath, info.remotePath);
                fileItem.setFolderPath(SyncUtils.getParentFolderName(info.localPath));
                fileItem.setPath(info.localPath);
                localList.add(fileItem);
            }
            if (!localList.isEmpty()) {
                setRootfileList(localList);
                setDrawerSyncFolder(localList, false);
            }
        }
        boolean remoteEmpty;
        synchronized (mRemoteRootFileList) {
            remoteEmpty = mRemoteRootFileList.isEmpty();
        }
        if (remoteEmpty && (mRemoteListThread == null || !mRemoteListThread.isAlive())) {
            final QCL_Server server = SelServer;
            mRemoteListThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    QBW_CommandResultController commandResult = new QBW_CommandResultController();
                    QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, commandResult);
                    if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
                        DebugLog.log(TAG + "no session for the NAS folder list");
                        return;
                    }
                    ArrayList<FileItem> remoteList = ListController.getSyncingFolderList(session, getApplicationContext(), null, true, commandResult);
                    if (remoteList != null && !remoteList.isEmpty() && !isDestroyed()) {
                        setRemoteRootfileList(remoteList);
                        setDrawerRemoteSyncFolder(remoteList, false);
                    }
                }
            }, "FolderSyncActivity.RemoteRootList");
            mRemoteListThread.start();
        }
    }

    /** The edit button of a team folder (drawer's team folder manager): the folder's members. */
    @Override
    public void onEditBtnSelected(qbox_team_folder.TeamFolderItem item, int position) {
        Intent intent = new Intent(this, ModifyShareMemberSettingActivity.class);
        intent.putExtra("share_id", item.getShare_id());
        intent.putExtra("share_folder_path", item.getName());
        intent.putExtra("server", SelServer);
        startActivity(intent);
    }

    private static String trimSlash(String name) {
        return name == null ? null : name.replace("/", "");
    }
}
