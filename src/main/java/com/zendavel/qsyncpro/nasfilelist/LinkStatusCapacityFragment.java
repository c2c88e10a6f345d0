/*
 * Shows storage capacity on one of two pages, chosen by setLocal: device storage used by sync, or
 * used and free space for a remote paired root folder. onStart runs init once; it registers for SD
 * card events and fills the page, from cached preferences on the local page or from an
 * asynchronous remote size request on the remote one. Each onResume refreshes the page. On the
 * local page, LinkStatusCapacityFragmentVM recomputes the sizes off the UI thread and
 * uiShowDeviceSize posts them back to the UI thread. The remote root path list is shared between
 * the list rebuild and the popup menu and guarded by a static lock.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.broadcastreceiver.ExternalStorageReceiver;
import com.zendavel.qsyncpro.common.naturalSort.NaturalOrderComparator;
import com.zendavel.qsyncpro.commonModule.CommonDrawerActivity;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.commonType.ServerPref;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.view.QBU_ProgressArcView;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LinkStatusCapacityFragment extends BaseFileListFragment {
    /**
     * Static, so every instance shares one monitor; it keeps the popup from reading
     * mRemoteRootPathList while updateUniqueRemoteRootPathList replaces or refills it.
     */
    private static final Object mRemoteRootPathListLock = new Object();

    private LinkStatusCapacityFragmentVM mVM;
    /**
     * The listener key registered with ExternalStorageReceiver; setLocal appends "local" or
     * "remote" so the two pages register under different keys.
     */
    private String mFragmentUniqueId = "LinkStatusCapacityFragment";
    private boolean mIsLocal = false;
    private boolean mIsInit = false;
    private QBU_ProgressArcView mLocalProgress = null;
    private QBU_ProgressArcView mRemoteProgress = null;

    private List<String> mRemoteRootPathList = new ArrayList<>();

    /**
     * Either SD card event recomputes local usage; on mount, the settings' cached external
     * available size is refreshed first so the recomputation sees the new card.
     */
    private ExternalStorageReceiver.ExternalStorageListener mExternalStorageListener = new ExternalStorageReceiver.ExternalStorageListener() {
        @Override
        public void onSDCardMounted(String rootPath, String path, boolean isSDFormat) {
            SettingsManager.getInstance().updateExternalSDAvailableSize(getContext());
            updateLocalData();
        }

        @Override
        public void onSDCardEject(String rootPath) {
            updateLocalData();
        }

    };

    /**
     * Receives the remote size request started from prepareRemoteData or the popup menu, on a
     * worker thread.
     */
    private IThreadCallback mGetRemoteSizeInfoThreadCallback = new IThreadCallback() {

        @Override
        public void onThreadStart() {

        }

        @Override
        public void onThreadCompleted(Object data, int taskId, int responseCode) {
            // Expects data as two values, used bytes then available bytes, matching the two text
            // view IDs below.
            final long[] sizeInfo = (long[]) data;
            if (sizeInfo != null && !mActivity.isDestroyed()) {
                // Views may only be touched on the UI thread, and the activity is checked again
                // because it may be destroyed before the runnable runs.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mActivity != null && !mActivity.isDestroyed()) {
                            int[] sizeTextViewID = new int[]{R.id.remote_use_total_size, R.id.remote_available_total_size};
                            long totalSize = 0;
                            for (int i = 0; i < sizeInfo.length; i++) {
                                TextView tv = mRootView.findViewById(sizeTextViewID[i]);
                                if (tv != null) {
                                    tv.setText(QCL_FileSizeConvert.bytesToHuman(getContext(), sizeInfo[i]));
                                }
                                totalSize = totalSize + sizeInfo[i];
                            }

                            // Used share of used plus available; for example 30 GB used and 70 GB
                            // available give 30/100*100 = 30, formatted and then truncated to an
                            // int for the arc.
                            String progressStr = LinkStatusFragment.floatForm((float) sizeInfo[0] / (float) totalSize * 100f);
                            mRemoteProgress.setProgress(Float.valueOf(progressStr).intValue());
                        }
                    }
                });
            }
        }

        @Override
        public void onThreadCompletedUI() {

        }

        @Override
        public void onCancelled() {

        }
    };

    @Override
    protected String getFragmentUniqueID() {
        return this.mFragmentUniqueId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        if (mActivity instanceof IServer) {
            mServer = ((IServer) mActivity).getServer();
        }

        mVM = new ViewModelProvider(this).get(LinkStatusCapacityFragmentVM.class);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        // mIsLocal must be set through setLocal before the layout is inflated, or the remote
        // layout is used.
        return mIsLocal ? R.layout.fragment_link_status_capacity_info_local : R.layout.fragment_link_status_capacity_info_remote;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.storage);
    }

    @Override
    protected boolean init(ViewGroup container){
        // The container becomes the root view before the base init runs, so later findViewById
        // calls search it.
        this.mRootView = container;
        return super.init(container);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guards against repeated onStart calls re-registering the listener and re-requesting
        // sizes each time the fragment becomes visible again.
        if (!mIsInit) {
            mIsInit = true;
            init();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only emptied here; the list object stays, so a late popup click sees an empty list and
        // returns without showing a menu.
        if (mRemoteRootPathList != null) {
            mRemoteRootPathList.clear();
        }
    }

    @Override
    protected void onListNotifyDataSetChanged() {

    }

    @Override
    protected void onListNotifyChanged(boolean b) {

    }

    private void init() {
        // The listener must be registered before the receiver is initialised so it can receive the
        // first events.
        ExternalStorageReceiver.getInstance().setExternalStorageListenerCallback(getFragmentUniqueID(), mExternalStorageListener);
        ExternalStorageReceiver.getInstance().init(mActivity);

        if (mIsLocal) {
            prepareLocalData();
        } else {
            prepareRemoteData();
        }
    }

    /**
     * Shows the last totals that getLocalStorageSize saved for the current sync server, so the
     * page has figures before onResume's recomputation finishes; missing keys read as 0.
     */
    private void prepareLocalData() {
        mLocalProgress = mRootView.findViewById(R.id.local_progress);

        ViewGroup goToStorageSetting = mRootView.findViewById(R.id.goto_setting);
        if (goToStorageSetting != null) {
            goToStorageSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GlobalSettingsFragment gsf = new GlobalSettingsFragment();
                    gsf.setBackToFinish(false);
                    gsf.setIsScrollToQuota(true);
                    ((CommonDrawerActivity) mActivity).addFragmentToMainContainer(gsf, true);
                }
            });
        }

        long[] local_use_value = new long[2];
        long[] local_available_value = new long[2];
        // Same preference file and keys as the VM writes to, keyed by the valid sync server ID.
        SharedPreferences preferences = getContext().getSharedPreferences("by_server_pref_" + SyncUtils.getQsyncValidServerUniqueId(), Context.MODE_PRIVATE);
        local_use_value[0] = preferences.getLong("preferences_local_total_used1", 0);
        local_use_value[1] = preferences.getLong("preferences_local_total_used2", 0);
        local_available_value[0] = preferences.getLong("preferences_local_total_remain1", 0);
        local_available_value[1] = preferences.getLong("preferences_local_total_remain2", 0);

        uiShowDeviceSize(local_use_value, local_available_value);
    }

    /**
     * Builds the deduplicated root list, restores the saved selection or falls back to the first
     * root, shows it and requests its sizes; with no non-team pairs nothing is requested.
     */
    private void prepareRemoteData() {
        mRemoteProgress = mRootView.findViewById(R.id.remote_progress);

        createPopupMenu();

        updateUniqueRemoteRootPathList(mServer.getUniqueID());
        if (mRemoteRootPathList.size() > 0) {

            TextView tvRemotePath = mRootView.findViewById(R.id.select_paired_folder_options);
            String remotePath = getSelectiveRemotePath();
            if (!mRemoteRootPathList.contains(remotePath)) {
                remotePath = mRemoteRootPathList.get(0);
            }

            String viewText = remotePath.startsWith("qtf://") ? "/home/.Qsync/" : remotePath;
            tvRemotePath.setText(viewText);
            FolderSyncPairManager.getInstance(getContext()).getRemoteUseAndTotalSize(getContext(), viewText, mServer, false, mGetRemoteSizeInfoThreadCallback);
        }
    }

    /**
     * The menu is rebuilt on every click from the current list, so it reflects the latest
     * updateRemoteData refresh.
     */
    private void createPopupMenu() {
        mRootView.findViewById(R.id.select_paired_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContextThemeWrapper wrapper = new ContextThemeWrapper(mActivity, R.style.popupMenu);
                PopupMenu popupMenu = new PopupMenu(wrapper, mRootView.findViewById(R.id.select_paired_folder_options));

                synchronized (mRemoteRootPathListLock) {
                    if (mRemoteRootPathList == null || mRemoteRootPathList.size() == 0) {
                        return;
                    } else {
                        for (int i=0; i<mRemoteRootPathList.size(); i++) {
                            String path = mRemoteRootPathList.get(i);
                            path = path.startsWith("qtf://") ? "/home/.Qsync/" : path;
                            // Item ID and order are both the list index; the click handler relies
                            // only on the title, which is the displayed path.
                            popupMenu.getMenu().add(0, i, i, path);
                        }
                    }
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        TextView tvRemotePath = mRootView.findViewById(R.id.select_paired_folder_options);
                        String path = item.getTitle().toString();
                        path = path.startsWith("qtf://") ? "/home/.Qsync/" : path;

                        tvRemotePath.setText(path);

                        // The choice is shown, its sizes are requested, and it is saved as the
                        // server's selection, so prepareRemoteData restores it next time.
                        FolderSyncPairManager.getInstance(getContext()).getRemoteUseAndTotalSize(getContext(), path, mServer, false, mGetRemoteSizeInfoThreadCallback);

                        setSelectiveRemotePath(path);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Read, modify and write of the whole server preference item; it assumes an item exists for
     * the current server.
     */
    private void setSelectiveRemotePath(String path) {
        ServerPref.PrefItem prefItem = SettingsManager.getInstance().getServerPrefItem(mServer.getUniqueID());
        prefItem.selectiveRemotePath = path;
        SettingsManager.getInstance().updateServerPrefItem(mServer.getUniqueID(), prefItem);
    }

    private String getSelectiveRemotePath() {
        ServerPref.PrefItem prefItem = SettingsManager.getInstance().getServerPrefItem(mServer.getUniqueID());
        // Gives an empty string when the server has no preference item, and prepareRemoteData then
        // falls back to the first root unless the list holds that value.
        return prefItem != null ? prefItem.selectiveRemotePath : "";
    }

    private void updateUniqueRemoteRootPathList(String serverUniqueID) {
        Set<String> pathSet = new HashSet<>();
        List<PairFolderInfo> pairFolderInfoList = FolderSyncPairManager.getInstance(mActivity).getPairFolderInfoList(serverUniqueID);

        for (PairFolderInfo folderInfo : pairFolderInfoList) {
            if (folderInfo.isTeamFolder) {
                continue;
            }
            String remoteRootPath = SyncUtils.getRootFolder(folderInfo.remotePath);
            remoteRootPath = remoteRootPath.startsWith("qtf://") ? "/home/.Qsync/" : remoteRootPath;
            pathSet.add(remoteRootPath);
        }

        synchronized (mRemoteRootPathListLock) {
            if (pathSet.contains("/home/.Qsync/")) {
                pathSet.remove("/home/.Qsync/");
                List<String> pathList = new ArrayList<>(pathSet);
                Collections.sort(pathList, new NaturalOrderComparator());

                mRemoteRootPathList.clear();
                mRemoteRootPathList.add("/home/.Qsync/");
                mRemoteRootPathList.addAll(pathList);

            } else {
                // This branch swaps in a new list object while the other branch refills the
                // existing one; both run under the lock.
                mRemoteRootPathList = new ArrayList<>(pathSet);
                Collections.sort(mRemoteRootPathList, new NaturalOrderComparator());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Local usage is recomputed on every resume; the remote branch only rebuilds the root list
        // and does not request sizes again.
        if (mIsLocal) {
            updateLocalData();
        } else {
            updateRemoteData();
        }
    }

    private void updateLocalData() {
        // The callback runs on a background thread, so updateLocalStorageUI must not touch views
        // directly.
        mVM.getLocalStorageUsed(new IThreadComplete() {
            @Override
            public void onCompleted(Object data) {
                updateLocalStorageUI();
            }
        });
    }

    private void updateLocalStorageUI() {
        long[] total_used_value = new long[2];
        long[] total_remain_value = new long[2];
        // Fills index 0 (internal) and 1 (external) with Qsync usage and usage plus remaining
        // allowance, and also writes these to the preferences read by prepareLocalData.
        mVM.getLocalStorageSize(total_used_value, total_remain_value);
        uiShowDeviceSize(total_used_value, total_remain_value);
    }

    /**
     * used_size holds usage per storage and remain_size holds usage plus remaining allowance (the
     * VM's total), in internal then external order. Their sums drive the progress arc; for example
     * 2 GB used against 10 GB total gives 20.
     */
    private void uiShowDeviceSize(long[] used_size, long[] remain_size) {
        runOnUiThread(() -> {

            long useTotalSize = used_size[0] + used_size[1];
            long availableTotalSize = remain_size[0] + remain_size[1];

            TextView tv = mRootView.findViewById(R.id.local_use_total_size);
            if (tv != null) {
                tv.setText(QCL_FileSizeConvert.bytesToHuman(mActivity, useTotalSize));
            }

            String progressStr = LinkStatusFragment.floatForm((float) useTotalSize / (float) availableTotalSize * 100f);
            if (mLocalProgress != null) {
                mLocalProgress.setProgress(Float.valueOf(progressStr).intValue());
            }

            // Parallel to textViewText below: both remain values fill both the "available" and
            // "remain" views of their storage.
            int[] textViewID = new int[]{
                    R.id.local_use_internal_size,
                    R.id.local_available_internal_size,
                    R.id.local_use_external_size,
                    R.id.local_available_external_size,
                    R.id.local_remain_internal_size,
                    R.id.local_remain_external_size,
            };
            String[] textViewText = new String[]{
                    QCL_FileSizeConvert.bytesToHuman(getContext(), used_size[0]),
                    QCL_FileSizeConvert.bytesToHuman(getContext(), remain_size[0]),
                    QCL_FileSizeConvert.bytesToHuman(getContext(), used_size[1]),
                    QCL_FileSizeConvert.bytesToHuman(getContext(), remain_size[1]),
                    QCL_FileSizeConvert.bytesToHuman(getContext(), remain_size[0]),
                    QCL_FileSizeConvert.bytesToHuman(getContext(), remain_size[1])
            };
            uiSetTextView(textViewID, textViewText);

            tv = mRootView.findViewById(R.id.local_available_total_size);
            if (tv != null) {
                tv.setText(QCL_FileSizeConvert.bytesToHuman(mActivity, availableTotalSize));
            }
        });
    }

    private void updateRemoteData() {
        updateUniqueRemoteRootPathList(mServer.getUniqueID());
    }

    private void uiSetTextView(int[] textViewID, String[] textViewText) {
        // Mismatched arrays are ignored as a whole rather than partly applied.
        if (textViewID.length != textViewText.length) {
            return;
        }
        for (int i=0; i<textViewID.length; i++) {
            TextView tv = mRootView.findViewById(textViewID[i]);
            if (tv != null) {
                tv.setText(textViewText[i]);
            }
        }
    }

    public void onViewPageSwitch() {

    }

    /**
     * Call once, before the fragment is started; each call appends another suffix to the listener
     * key.
     */
    public void setLocal(boolean isLocal) {
        mIsLocal = isLocal;
        if (mIsLocal) {
            mFragmentUniqueId += "local";
        } else {
            mFragmentUniqueId += "remote";
        }
    }
}
