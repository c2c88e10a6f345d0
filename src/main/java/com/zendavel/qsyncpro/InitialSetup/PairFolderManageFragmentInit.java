package com.zendavel.qsyncpro.InitialSetup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.IntentDef;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.PairFolderAddActivity;
import com.zendavel.qsyncpro.nasfilelist.PairFolderManageFragment;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Initial-setup variant of the pair list. The pairs chosen here are only collected (in
 * mPairFolderInfoListener) until the settings step (GlobalSettingsFragmentInit) commits them:
 * add opens PairFolderAddActivity in its initial-setup form, whose result joins the list; next
 * goes on to the settings step.
 */
public final class PairFolderManageFragmentInit extends PairFolderManageFragment {
    private static final String TAG = "PairFolderManageFragmentInit - ";
    private static final int REQUEST_CODE_ADD_PAIR_FOLDER = 0x220;
    /** The result code PairFolderAddFragmentInit returns with a chosen pair. */
    static final int RESULT_CODE_PAIR_FOLDER_SELECTED = 0x221;

    /**
     * The pairs waiting for the settings step, and the checks against them.
     */
    public interface PairFolderInfoListener {
        /**
         * Whether a local folder may still be paired: RESULT_OK, HAD_SET_AS_SYNC_FOLDER when it is
         * (or lies inside) a waiting pair's folder, CONTAIN_SYNC_THIS_FOLDER when a waiting pair's
         * folder lies inside it. privilege is the NAS folder's write access, which does not bear
         * on the local folder.
         */
        EnumUtil.ResultSelectPairFolder isPairFolderValid(boolean privilege, String localFolder);

        /** The waiting pairs themselves; changes to the list are the listener's. */
        ArrayList<PairFolderInfo> getPairFolderList();

        void clearAllPairFolder();
    }

    /** Set while an initial setup is under way; it outlives the fragment's own instances. */
    public static PairFolderInfoListener mPairFolderInfoListener = null;

    private static final class PendingPairFolders implements PairFolderInfoListener {
        private final ArrayList<PairFolderInfo> mPairFolderList = new ArrayList<>();

        @Override
        public EnumUtil.ResultSelectPairFolder isPairFolderValid(boolean privilege, String localFolder) {
            String path = SyncUtils.formatDir(localFolder);
            for (PairFolderInfo info : mPairFolderList) {
                String pairLocal = SyncUtils.formatDir(info.localPath);
                if (path.startsWith(pairLocal)) {
                    return EnumUtil.ResultSelectPairFolder.HAD_SET_AS_SYNC_FOLDER;
                }
                if (pairLocal.startsWith(path)) {
                    return EnumUtil.ResultSelectPairFolder.CONTAIN_SYNC_THIS_FOLDER;
                }
            }
            return EnumUtil.ResultSelectPairFolder.RESULT_OK;
        }

        @Override
        public ArrayList<PairFolderInfo> getPairFolderList() {
            return mPairFolderList;
        }

        @Override
        public void clearAllPairFolder() {
            mPairFolderList.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPairFolderInfoListener == null) {
            mPairFolderInfoListener = new PendingPairFolders();
        }
        // Cleared by the settings step when it is done.
        getContext().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("is_initializing", true).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The base list shows the stored pairs and follows the manager; this one shows the
        // waiting pairs only.
        FolderSyncPairManager.getInstance(getContext()).setUICallback(null);
        showPendingPairFolders();
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_pair_folder_init_actions, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        int actionId = item.getItemId();
        if (actionId == R.id.action_add_new_pair_folder) {
            Intent intent = new Intent();
            intent.setClass(getContext(), PairFolderAddActivity.class);
            intent.putExtra(IntentDef.InitialSetup, true);
            QCL_Server server = getServer();
            if (server != null) {
                intent.putExtra("SERVER_UNIQUE_ID", server.getUniqueID());
            }
            startActivityForResult(intent, REQUEST_CODE_ADD_PAIR_FOLDER);
            return true;
        } else if (actionId == R.id.action_next) {
            gotoSettingsStep();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_ADD_PAIR_FOLDER || resultCode != RESULT_CODE_PAIR_FOLDER_SELECTED || data == null) {
            return;
        }
        QCL_Server server = getServer();
        String serverUniqueId = data.getStringExtra("SERVER_UNIQUE_ID");
        String remotePath = data.getStringExtra("REMOTE_DIR");
        String localPath = data.getStringExtra("LOCAL_DIR");
        if (serverUniqueId == null || remotePath == null || localPath == null) {
            DebugLog.log(TAG + "incomplete pair result");
            return;
        }
        int methodIndex = data.getIntExtra("SYNC_METHOD", EnumUtil.SyncMethod.Both.ordinal());
        EnumUtil.SyncMethod syncMethod = EnumUtil.SyncMethod.values()[methodIndex];
        PairFolderInfo info = new PairFolderInfo(getContext(), serverUniqueId,
                server != null ? server.getCuid() : null,
                SyncUtils.formatDir(localPath), SyncUtils.formatDir(remotePath),
                data.getStringExtra("NAS_REAL_PATH"), syncMethod,
                data.getBooleanExtra("ENABLED", true), false, -1);

        // A second choice of the same NAS folder replaces the first.
        ArrayList<PairFolderInfo> pairList = mPairFolderInfoListener.getPairFolderList();
        for (int i = pairList.size() - 1; i >= 0; i--) {
            if (pairList.get(i).remotePath.equals(info.remotePath)) {
                pairList.remove(i);
            }
        }
        pairList.add(info);
        showPendingPairFolders();
    }

    /**
     * The row buttons act on the waiting pair: pause and resume set whether it starts enabled,
     * info changes its sync method, delete drops it. Syncing waits for the settings step.
     */
    @Override
    public void actionDelayExecuted(int command, Object src) {
        if (!(src instanceof PairFolderInfo)) {
            return;
        }
        final PairFolderInfo info = (PairFolderInfo) src;
        switch (command) {
            case 2:
                info.enabled = false;
                showPendingPairFolders();
                break;
            case 3:
                info.enabled = true;
                showPendingPairFolders();
                break;
            case 4: {
                int checked = info.syncMethod != null ? info.syncMethod.ordinal() : 0;
                QBU_DialogManagerV2.showSingleChoiceDialog(getActivity(), getString(R.string.sync_method), "",
                        new String[]{
                                getString(R.string.sync_method_two_way),
                                getString(R.string.sync_method_upload_only),
                                getString(R.string.sync_method_download_only)
                        }, checked, null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                info.syncMethod = EnumUtil.SyncMethod.values()[which];
                                showPendingPairFolders();
                            }
                        }, null, true, true);
                break;
            }
            case 5:
                mPairFolderInfoListener.getPairFolderList().remove(info);
                showPendingPairFolders();
                break;
            default:
                DebugLog.log(TAG + "command " + command + " waits for the settings step");
                break;
        }
    }

    private void showPendingPairFolders() {
        if (mPairFolderInfoListener != null) {
            updateUIByItemList(new ArrayList<>(mPairFolderInfoListener.getPairFolderList()));
        }
    }

    /**
     * The server becomes the folder-sync server (the settings step and the start page read it
     * from there), then the settings step shows above this list.
     */
    private void gotoSettingsStep() {
        QCL_Server server = getServer();
        if (server != null) {
            SharedPreferences pref = getContext().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
            pref.edit()
                    .putString("folder_sync_server_uniqueid", server.getUniqueID())
                    .putString("folder_sync_server_uid", server.getNASUid())
                    .commit();
        }
        if (getActivity() instanceof QBU_Toolbar) {
            ((QBU_Toolbar) getActivity()).addFragmentToMainContainer(new GlobalSettingsFragmentInit(), true);
        }
    }

    private QCL_Server getServer() {
        return (getActivity() instanceof IServer) ? ((IServer) getActivity()).getServer() : null;
    }
}
