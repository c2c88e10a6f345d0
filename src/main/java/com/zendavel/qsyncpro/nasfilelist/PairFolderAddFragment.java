/*
 * Edits one folder pair in a form whose state lives in the m-fields; the browse dialogs, the
 * chooser and onCreate (when editing) fill those fields. NAS browsing lists one level at a time on
 * a worker thread and then shows a dialog on the UI thread. The path above the current level is
 * kept as a trail list passed from dialog to dialog. Saving checks for an empty form, then
 * onPairFolderSelected, then doPairFolderAddTask. The add runs on a thread behind a progress
 * dialog, and the activity closes once the pair is stored.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.globalsettings.ChooseSDCardSubFolderDialog;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_syncing_folder_list;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The form of one folder pair: a NAS folder, a device folder and a sync method, saved from the
 * action bar. The NAS folder is browsed in a dialog, shared folders first; the device folder
 * comes from ChooseSDCardSubFolderDialog. Started with REMOTE_DIR / LOCAL_DIR /
 * SERVER_UNIQUE_ID it edits that pair: saving replaces it.
 * <p>
 * Saving checks the choice (onPairFolderSelected) and then adds the pair (doPairFolderAddTask);
 * the initial setup overrides both to collect the pair instead.
 */
public class PairFolderAddFragment extends QBU_BaseFragment {
    private static final String TAG = "PairFolderAddFragment - ";

    /** What the host tells the form about permissions it asked for on the form's behalf. */
    public interface FragmentCallback {
        /** The all-files access (asked for the device folder chooser) was granted. */
        void onPermission_MAAFA_Granted();
    }

    /**
     * Taken in onCreate; dialogs, toasts, threads and finish all go through it.
     */
    protected Activity mActivity = null;
    private ViewGroup mRootView = null;
    /**
     * Stays null when the id names no stored server; browsing and saving then show only an error.
     */
    private QCL_Server mServer = null;

    /**
     * An empty string means "not chosen": the form shows the placeholder and saving refuses it.
     */
    private String mRemoteFolder = "";
    /**
     * Text shown for the NAS folder, which can differ from mRemoteFolder, for example "/Qsync/"
     * for the home folder.
     */
    private String mRemoteDisplay = "";
    /**
     * Passed to the add as the pair's full server path.
     */
    private String mNasRealPath = "";
    /**
     * Taken from the chosen row, or from the stored pair when editing.
     */
    private boolean mPrivilege = true;
    private String mLocalFolder = "";
    private EnumUtil.SyncMethod mSyncMethod = EnumUtil.SyncMethod.Both;
    /** The pair being edited (its NAS folder and device folder), null when adding. */
    private String mEditRemoteFolder = null;
    private String mEditLocalFolder = null;
    /**
     * Non-null only while an add is running.
     */
    private Dialog mProgressDialog = null;

    private final FragmentCallback mFragmentCallback = new FragmentCallback() {
        @Override
        public void onPermission_MAAFA_Granted() {
            // The chooser stopped at the permission page; it opens again now.
            showLocalFolderChooser();
        }
    };

    /**
     * The host gets this callback to pass on a permission grant.
     */
    public FragmentCallback getFragmentCallback() {
        return mFragmentCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Intent intent = mActivity.getIntent();
        String serverUniqueId = intent != null ? intent.getStringExtra("SERVER_UNIQUE_ID") : null;
        // Without an id in the intent, the current login server is used.
        if (serverUniqueId == null || serverUniqueId.isEmpty()) {
            serverUniqueId = SystemConfig.getCurrentLoginServer(mActivity);
        }
        mServer = new QBW_ServerController(mActivity).getServer(serverUniqueId);

        // Edit mode needs both extras; REMOTE_DIR alone still opens an empty add form.
        if (intent != null && intent.hasExtra("REMOTE_DIR") && intent.hasExtra("LOCAL_DIR")) {
            // Normalized with formatDir so they compare equal to paths from the dialogs and the
            // stored pairs in isEditedPair and doPairFolderAddTask.
            mEditRemoteFolder = SyncUtils.formatDir(intent.getStringExtra("REMOTE_DIR"));
            mEditLocalFolder = SyncUtils.formatDir(intent.getStringExtra("LOCAL_DIR"));
            mRemoteFolder = mEditRemoteFolder;
            mRemoteDisplay = mEditRemoteFolder;
            mLocalFolder = mEditLocalFolder;
            String nasRealPath = intent.getStringExtra("NAS_REAL_PATH");
            mNasRealPath = nasRealPath != null ? nasRealPath : "";
            // The initial setup stores nothing, so no pair is looked up; if none is found, the
            // defaults Both and true stay.
            if (!isInitSetup() && mServer != null) {
                PairFolderInfo info = FolderSyncPairManager.getInstance(mActivity).getPairFolderInfo(mServer.getUniqueID(), mEditRemoteFolder);
                if (info != null) {
                    if (info.syncMethod != null) {
                        mSyncMethod = info.syncMethod;
                    }
                    mPrivilege = !info.isPermissionDeny();
                }
            }
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_pair_folder_add;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        rootView.findViewById(R.id.pair_folder_add_remote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseRemoteFolder(null, null);
            }
        });
        rootView.findViewById(R.id.pair_folder_add_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocalFolderChooser();
            }
        });
        rootView.findViewById(R.id.pair_folder_add_sync_method).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSyncMethodChooser();
            }
        });
        // Fills the texts from the fields, which onCreate may already have set for an edit.
        updateFormTexts();
        return true;
    }

    @Override
    protected void deinit() {
        // With the view gone, updateFormTexts returns early.
        mRootView = null;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(mEditRemoteFolder != null ? R.string.edit_paired_sync_folder : R.string.add_folder_pair);
    }

    @Override
    public String getActionBarSubtitleString() {
        return mServer != null ? mServer.getName() : null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_pair_folder_add_actions, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            savePairFolder();
            return true;
        }
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean processBackPressed() {
        // Back is not consumed, so the host handles it.
        return false;
    }

    /**
     * Safe to call from dialog callbacks after the view is destroyed.
     */
    private void updateFormTexts() {
        if (mRootView == null) {
            return;
        }
        ((TextView) mRootView.findViewById(R.id.pair_folder_add_remote_text)).setText(
                mRemoteDisplay.isEmpty() ? getString(R.string.selectFolder) : mRemoteDisplay);
        ((TextView) mRootView.findViewById(R.id.pair_folder_add_local_text)).setText(
                mLocalFolder.isEmpty() ? getString(R.string.selectFolder) : mLocalFolder);
        ((TextView) mRootView.findViewById(R.id.pair_folder_add_sync_method_text)).setText(getSyncMethodTitle(mSyncMethod));
    }

    private String getSyncMethodTitle(EnumUtil.SyncMethod syncMethod) {
        switch (syncMethod) {
            case UploadOnly:
                return getString(R.string.sync_method_upload_only);
            case DownloadOnly:
                return getString(R.string.sync_method_download_only);
            case Both:
            // Both and any other value read as two-way.
            default:
                return getString(R.string.sync_method_two_way);
        }
    }

    private void showSyncMethodChooser() {
        // The rows must follow the enum's declaration order: mSyncMethod.ordinal() marks the
        // checked row, and values()[which] maps a tap back, so row 2 gives values()[2].
        QBU_DialogManagerV2.showSingleChoiceDialog(mActivity, getString(R.string.sync_method), "",
                new String[]{
                        getSyncMethodTitle(EnumUtil.SyncMethod.Both),
                        getSyncMethodTitle(EnumUtil.SyncMethod.UploadOnly),
                        getSyncMethodTitle(EnumUtil.SyncMethod.DownloadOnly)
                }, mSyncMethod.ordinal(), null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSyncMethod = EnumUtil.SyncMethod.values()[which];
                        updateFormTexts();
                    }
                }, null, true, true);
    }

    private void showLocalFolderChooser() {
        // A finished activity cannot host the chooser.
        if (mActivity == null || mActivity.isDestroyed()) {
            return;
        }
        // The chooser starts at "/" with the current device folder preselected.
        ChooseSDCardSubFolderDialog.show(mActivity, "/", mLocalFolder, new ChooseSDCardSubFolderDialog.OnChooseFolderDialogListener() {
            @Override
            public void onChooseFolder(String folderPath, View.OnClickListener clickListener) {
                // An empty choice leaves the current folder unchanged.
                if (folderPath == null || folderPath.isEmpty()) {
                    return;
                }
                mLocalFolder = SyncUtils.formatDir(folderPath);
                updateFormTexts();
            }
        }, ChooseSDCardSubFolderDialog.TYPE_FOLDER_SYNC);
    }

    /** One row of the NAS folder dialog. */
    private static final class RemoteFolder {
        final String path;
        final String display;
        /** The real path of the shared folder the row lies in. */
        final String nasRealPath;
        final boolean privilege;

        RemoteFolder(String path, String display, String nasRealPath, boolean privilege) {
            this.path = path;
            this.display = display;
            this.nasRealPath = nasRealPath;
            this.privilege = privilege;
        }
    }

    /**
     * Lists one level of the NAS in a dialog: the shared folders (parent null) or the folders in
     * parent. A row goes into its folder, ".." up a level, OK takes the folder shown.
     */
    private void browseRemoteFolder(final RemoteFolder parent, final List<RemoteFolder> trail) {
        if (mServer == null) {
            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_LONG).show();
            return;
        }
        // Copied to a final local so the worker thread reads one server even if the field changes.
        final QCL_Server server = mServer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                QBW_CommandResultController commandResult = new QBW_CommandResultController();
                // Listing needs the network, so it runs here and not on the UI thread.
                final List<RemoteFolder> folders = parent == null
                        ? listSharedFolders(server, commandResult)
                        : listSubFolders(server, parent, commandResult);
                // The fragment may be detached while the listing runs.
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity.isDestroyed() || !isAdded()) {
                            return;
                        }
                        // null means the listing failed; an empty list still opens a dialog, with
                        // only ".." below the top level.
                        if (folders == null) {
                            Toast.makeText(mActivity, R.string.str_there_was_an_error_loading_the_current_folder, Toast.LENGTH_LONG).show();
                            return;
                        }
                        showRemoteFolderDialog(parent, trail, folders);
                    }
                });
            }
        }, "PairFolderAddFragment.RemoteFolder").start();
    }

    private void showRemoteFolderDialog(final RemoteFolder parent, final List<RemoteFolder> trail, final List<RemoteFolder> folders) {
        // A copy, so going up or down changes only the trail handed to the next dialog and not the
        // one the caller holds.
        final ArrayList<RemoteFolder> path = new ArrayList<>();
        if (trail != null) {
            path.addAll(trail);
        }
        // With ".." in row 0, every folder moves down one row: with a parent and 3 folders the
        // rows are "..", f0, f1, f2, and row 2 is folders.get(1).
        final int offset = parent != null ? 1 : 0;
        String[] items = new String[folders.size() + offset];
        if (parent != null) {
            items[0] = "..";
        }
        for (int i = 0; i < folders.size(); i++) {
            items[i + offset] = folders.get(i).display;
        }
        // The top level shows "/" and has no OK button, since a shared-folder list has no folder
        // of its own to take.
        QBU_DialogManagerV2.showSingleChoiceDialog(mActivity, getString(R.string.selectFolder),
                parent != null ? parent.display : "/", items, -1,
                android.R.string.cancel, parent != null ? android.R.string.ok : 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (parent != null && which == 0) {
                            // Up: the last folder of the trail is the parent's parent.
                            RemoteFolder up = path.isEmpty() ? null : path.remove(path.size() - 1);
                            // Going up from the second level empties the trail and passes null,
                            // which lists the shared folders again.
                            browseRemoteFolder(up, path);
                            return;
                        }
                        if (parent != null) {
                            // Going down pushes the current folder: with trail [A] and parent B,
                            // choosing C opens C with trail [A, B].
                            path.add(parent);
                        }
                        browseRemoteFolder(folders.get(which - offset), path);
                    }
                }, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // At the top level nothing is chosen.
                        if (parent == null) {
                            return;
                        }
                        // OK takes the folder whose contents are shown, not a row inside it.
                        mRemoteFolder = parent.path;
                        mRemoteDisplay = parent.display;
                        mNasRealPath = parent.nasRealPath;
                        mPrivilege = parent.privilege;
                        updateFormTexts();
                    }
                }, true, true);
    }

    /**
     * The shared folders the user may open ("Qsync" is the home sync folder), or null when the
     * NAS cannot be reached. Outside the initial setup the folders already paired are left out.
     */
    private List<RemoteFolder> listSharedFolders(QCL_Server server, QBW_CommandResultController commandResult) {
        QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, commandResult);
        // A session without a sid counts as unreachable, and the caller shows a load error.
        if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
            return null;
        }
        qbox_get_syncing_folder_list shareFolderList = ListController.getShareFolderList(session, mActivity, false, commandResult);
        if (shareFolderList == null || shareFolderList.getFolder() == null) {
            return null;
        }
        List<RemoteFolder> folders = new ArrayList<>();
        for (qbox_get_syncing_folder_list.folderItem item : shareFolderList.getFolder()) {
            // Entries with no item, no name or a denied share are never offered.
            if (item == null || item.getName() == null
                    || item.getPrivilege() == qbox_get_syncing_folder_list.SHARE_FOLDER_PERMISSION.PERMISSION_DENY.ordinal()) {
                continue;
            }
            RemoteFolder folder;
            if (item.getName().startsWith("Qsync")) {
                // Any name starting with "Qsync" becomes the home sync folder constant, shown as
                // "/Qsync/" and always allowed.
                folder = new RemoteFolder(TeamFolderManager.QSYNC_HOME, "/Qsync/", TeamFolderManager.QSYNC_HOME, true);
            } else {
                // A leading slash is added when missing before formatDir; the real path is parsed
                // from the item's path, or is the same path when none is given.
                String path = SyncUtils.formatDir(item.getName().startsWith("/") ? item.getName() : "/" + item.getName());
                String realPath = item.getPath() != null ? TeamFolderManager.getQsyncLogParsedPath(true, item.getPath()) : path;
                folder = new RemoteFolder(path, path, realPath, true);
            }
            if (!isInitSetup() && FolderSyncPairManager.getInstance(mActivity).isFolderSyncRemoteFolder(server.getUniqueID(), folder.path)) {
                continue;
            }
            folders.add(folder);
        }
        return folders;
    }

    private List<RemoteFolder> listSubFolders(QCL_Server server, RemoteFolder parent, QBW_CommandResultController commandResult) {
        QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, commandResult);
        if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
            return null;
        }
        // The last argument is true; a null listing is reported as a load error.
        ArrayList<FileItem> fileList = ListController.getFolderList(mActivity, session, parent.path, null, true, commandResult);
        if (fileList == null) {
            return null;
        }
        List<RemoteFolder> folders = new ArrayList<>();
        for (FileItem item : fileList) {
            String path = SyncUtils.formatDir(item.getPath());
            // The display is built from the parent's display, so rows under the home folder read
            // "/Qsync/..." and not the constant's path.
            String display = SyncUtils.formatDir(parent.display + item.getName());
            folders.add(new RemoteFolder(path, display, parent.nasRealPath, parent.privilege));
        }
        return folders;
    }

    /**
     * Checks run in order: server, NAS folder, device folder, pair rules, and only then the add.
     */
    private void savePairFolder() {
        if (mServer == null) {
            Toast.makeText(mActivity, R.string.error, Toast.LENGTH_LONG).show();
            return;
        }
        if (mRemoteFolder.isEmpty()) {
            Toast.makeText(mActivity, R.string.please_select_nas_folder, Toast.LENGTH_LONG).show();
            return;
        }
        if (mLocalFolder.isEmpty()) {
            Toast.makeText(mActivity, R.string.please_select_local_folder, Toast.LENGTH_LONG).show();
            return;
        }
        // The initial setup overrides the check and the add to collect pairs instead of storing
        // them.
        if (!onPairFolderSelected(mServer.getUniqueID(), mPrivilege, mLocalFolder, mRemoteFolder)) {
            return;
        }
        doPairFolderAddTask(mServer.getUniqueID(), mServer.getName(), mRemoteFolder, mLocalFolder, mNasRealPath, mSyncMethod, mPrivilege);
    }

    /**
     * Whether the chosen folders may form a pair: neither may be, lie in or hold another pair's
     * folder (the pair being edited aside), and the NAS folder may hold no offline browsing
     * files. A refusal is shown by showErrorDialog.
     */
    protected boolean onPairFolderSelected(String hostUniqueId, boolean privilege, String localFolder, String serverFolder) {
        FolderSyncPairManager manager = FolderSyncPairManager.getInstance(mActivity);
        // One-element out parameter that receives the pair a folder conflicts with, so that a
        // conflict with the edited pair itself is let through.
        PairFolderInfo[] hit = new PairFolderInfo[1];
        EnumUtil.ResultSelectPairFolder result = manager.isPairFolderValid(hostUniqueId, true, serverFolder, hit);
        if (result != EnumUtil.ResultSelectPairFolder.RESULT_OK && !isEditedPair(hit[0])) {
            showErrorDialog(getString(R.string.error), privilege, result, 0, serverFolder);
            return false;
        }
        // Reset so a pair found by the first check cannot excuse the second.
        hit[0] = null;
        result = manager.isPairFolderValid(hostUniqueId, false, localFolder, hit);
        if (result != EnumUtil.ResultSelectPairFolder.RESULT_OK && !isEditedPair(hit[0])) {
            showErrorDialog(getString(R.string.error), privilege, result, 0, localFolder);
            return false;
        }
        long[] offlineCount = new long[1];
        // The offline-file check has no exception for the edited pair; offlineCount receives the
        // number of offline files, which the message shows.
        result = manager.isPairFolderValidCheckOfflineBrowsing(hostUniqueId, true, serverFolder, offlineCount);
        if (result != EnumUtil.ResultSelectPairFolder.RESULT_OK) {
            showErrorDialog(getString(R.string.error), privilege, result, offlineCount[0], serverFolder);
            return false;
        }
        return true;
    }

    private boolean isEditedPair(PairFolderInfo info) {
        // The edited pair is matched by its NAS folder only.
        return info != null && mEditRemoteFolder != null && mEditRemoteFolder.equals(info.remotePath);
    }

    /**
     * Tells why a folder cannot be paired. count is the number of offline browsing files in it
     * (CONTAIN_OFFLINE_BROWSING_FILE); privilege is not part of the reasons.
     */
    protected void showErrorDialog(String title, boolean privilege, EnumUtil.ResultSelectPairFolder result, long count, String folder) {
        String message;
        // Any other result returns without a dialog.
        switch (result) {
            case CONTAIN_SYNC_THIS_FOLDER:
                message = getString(R.string.pair_folder_contains_paired_folder, folder);
                break;
            case HAD_SET_AS_SYNC_FOLDER:
                message = getString(R.string.pair_folder_already_paired, folder);
                break;
            case CONTAIN_OFFLINE_BROWSING_FILE:
                // The folder and the count fill the message.
                message = getString(R.string.pair_folder_contains_offline_files, folder, count);
                break;
            default:
                return;
        }
        QBU_DialogManagerV2.showMessageDialog(mActivity, title, message);
    }

    /**
     * Adds the pair (replacing the edited one) and closes the form once the pair is in place.
     * When only the sync method of the edited pair changed, the pair is updated as it is.
     */
    protected void doPairFolderAddTask(final String hostUniqueId, String serverName, final String serverFolder,
                                       final String localFolder, String serverFullPath, final EnumUtil.SyncMethod syncType, Boolean privilege) {
        final FolderSyncPairManager manager = FolderSyncPairManager.getInstance(mActivity);
        // When the NAS and device folders match the edited pair, only the sync method changed: the
        // stored pair is updated in place on this thread and the form closes. If no stored pair is
        // found, a full add follows.
        if (mEditRemoteFolder != null && mEditRemoteFolder.equals(serverFolder) && localFolder.equals(mEditLocalFolder)) {
            PairFolderInfo info = manager.getPairFolderInfo(hostUniqueId, serverFolder);
            if (info != null) {
                info.syncMethod = syncType;
                manager.updatePairFolderInfo(hostUniqueId, serverFolder, info);
                mActivity.finish();
                return;
            }
        }
        // A null privilege counts as false; the cuid comes from mServer and not from hostUniqueId.
        final PairFolderInfo newPair = new PairFolderInfo(mActivity, hostUniqueId, mServer.getCuid(), localFolder, serverFolder,
                serverFullPath, syncType, privilege != null && privilege, false, -1);
        // Copied to finals for the worker thread below.
        final String replacedRemoteFolder = mEditRemoteFolder;
        final QCL_Server server = mServer;
        // onThreadCompletedUI closes the form only if the pair is now stored; otherwise it hides
        // the progress dialog and leaves the form open. onCancelled reports failure.
        final IThreadCallback addCallback = new IThreadCallback() {
            @Override
            public void onThreadStart() {
            }

            @Override
            public void onThreadCompleted(Object param, int jobId, int result) {
            }

            @Override
            public void onThreadCompletedUI() {
                // Posted through runOnActivity, so a destroyed activity is not touched.
                runOnActivity(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        if (manager.getPairFolderInfo(hostUniqueId, serverFolder) != null) {
                            mActivity.finish();
                        }
                    }
                });
            }

            @Override
            public void onCancelled() {
                runOnActivity(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        Toast.makeText(mActivity, R.string.add_pair_folder_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        // Shown before the thread starts; both ending callbacks hide it.
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (replacedRemoteFolder != null) {
                    // The edited pair is kept when the NAS cannot give the new folder's newest log
                    // id, without which the add below fails.
                    QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
                    // A result of -1 means no log id, so the task cancels before the edited pair
                    // is deleted and that pair is kept.
                    if (ListController.getQsyncMaxLog(session, serverFolder, null, new QBW_CommandResultController()) == -1) {
                        addCallback.onCancelled();
                        return;
                    }
                    // The edited pair goes first, its device files kept.
                    manager.delPairFolder(replacedRemoteFolder, server, true, false);
                }
                ArrayList<PairFolderInfo> list = new ArrayList<>();
                list.add(newPair);
                // Added as a list of one; the callback reports when the add ends.
                manager.PairFolderAdd(list, addCallback);
            }
        }, "PairFolderAddFragment.Add").start();
    }

    /** True in the initial-setup form, where the pairs are only collected. */
    protected boolean isInitSetup() {
        // Always false here; the initial-setup subclass returns true to skip the stored-pair
        // lookups.
        return false;
    }

    private void showProgress(boolean show) {
        if (show) {
            // A second call while the dialog is shown reuses it instead of stacking another.
            if (mProgressDialog == null) {
                mProgressDialog = QBU_DialogManagerV2.showTransparentDialog(mActivity, false, false, "");
            }
        } else if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Cleared so the next show creates a new dialog.
            mProgressDialog = null;
        }
    }

    private void runOnActivity(Runnable runnable) {
        // A local copy so the posted runnable checks the same activity it was posted to.
        Activity activity = mActivity;
        if (activity == null) {
            DebugLog.log(TAG + "no activity");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Work for a destroyed activity is dropped.
                if (!activity.isDestroyed()) {
                    runnable.run();
                }
            }
        });
    }
}
