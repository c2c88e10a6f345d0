/*
 * Shows this server's link status, how it is connected and its folder pairs, and keeps that view
 * current while the page is visible. onResume registers mLinkStatusCallback with
 * TransferStatusManager, draws the buffered state, then asks for fresh pair statuses and a new
 * connection check; onPause removes the callback. Updates from the status manager, quick sync and
 * pause or resume can arrive on any thread. Each one is filtered by server id (isMine) and passed
 * through runOnUi, which drops it once the view is gone. Every pair update rebuilds the whole pair
 * list in showPairFolders.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.viewholder.ViewHolderListPairFolder;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusManager;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The first page of the main screen: the link to the NAS (one status for the server, as
 * TransferStatusManager works it out from the pairs and the connection), each pair with its own
 * status, and the storage pages (LinkStatusCapacityViewPager) below. A tap on the status
 * connects to the NAS again. Its menu syncs now, or pauses or resumes every pair.
 */
public final class LinkStatusFragment extends BaseFileListFragment {
    private static final String TAG = "LinkStatusFragment - ";
    /**
     * Tag of the storage pager child fragment; init looks it up so a recreated view does not add a
     * second pager.
     */
    private static final String CAPACITY_PAGER_TAG = "LinkStatusCapacityViewPager";

    /**
     * Set in init and cleared in deinit; the show methods test it so late callbacks do nothing
     * after the view is destroyed.
     */
    private ViewGroup mRootView = null;
    private QBU_FolderView mPairFolderView = null;

    /** A quick sync ended: the pairs' states may have changed. */
    private final FolderSyncManager.IFolderSyncListener mFolderSyncListener = new FolderSyncManager.IFolderSyncListener() {
        @Override
        public void onCompleteSyncLog(long enqueueTime) {
            // enqueueTime is not used; the id passed is the fragment's own, so the check passes
            // whenever a server is set.
            refreshPairFoldersIfMine(mServer != null ? mServer.getUniqueID() : null);
        }
    };

    /** Pausing or resuming ended: the list and the menu follow the pairs' new state. */
    private final SyncFileManager.OnSetFolderSync mOnPauseResumeFinish = new SyncFileManager.OnSetFolderSync() {
        @Override
        public void onStopFinish(String serverUniqueId, boolean isLogin, boolean isStartFolderSync) {
            // Only this server's list is rebuilt, while the menu icons are always recomputed.
            refreshPairFoldersIfMine(serverUniqueId);
            updateActionbarIcon();
        }
    };

    /** Two decimals at most, no trailing zeros: 57.14285 gives "57.14", 20.0 gives "20". */
    public static String floatForm(float value) {
        // Locale.ENGLISH symbols keep '.' as the separator on any device locale, so a German
        // device still gets "57.14" and not "57,14".
        DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        return decimalFormat.format(value);
    }

    /**
     * Registered only between onResume and onPause; getServerUniqueId tells the manager which
     * server this page shows, and every update is checked against it again here.
     */
    private final FolderSyncPairManager.UICallback mLinkStatusCallback = new FolderSyncPairManager.UICallback() {
        @Override
        public String getServerUniqueId() {
            return mServer != null ? mServer.getUniqueID() : null;
        }

        @Override
        public void onUpdateUI(String serverUniqueId, PairFolderInfo pairFolderInfo) {
            refreshPairFoldersIfMine(serverUniqueId);
        }

        @Override
        public void onUpdateUI(String serverUniqueId, ArrayList<PairFolderInfo> pairFolderInfoList) {
            refreshPairFoldersIfMine(serverUniqueId);
        }

        @Override
        public void onUpdateUILinkStatus(final String serverUniqueId, final EnumUtil.PAIR_FOLDER_STATUS status, QBW_CommandResultController commandResult) {
            // A status for another server is dropped before anything is posted to the UI thread.
            if (!isMine(serverUniqueId)) {
                return;
            }
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showLinkStatus(status);
                }
            });
        }

        @Override
        public void onUpdateUiRemoteServerConnect(QBW_CommandResultController commandResult) {
            // Not filtered by server: showConnection reads only the buffered session of this
            // page's own server.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showConnection();
                }
            });
        }

        @Override
        public void onCannotResume(PairFolderInfo pairFolderInfo, int reason) {
            // Only logged; pairFolderInfo is dereferenced, so it must not be null.
            DebugLog.log(TAG + "cannot resume " + pairFolderInfo.remotePath + ", reason:" + reason);
        }
    };

    @Override
    protected String getFragmentUniqueID() {
        return "LinkStatusFragment";
    }

    /**
     * Empty because the pair list is rebuilt by showPairFolders from the callbacks, not by the
     * base list machinery.
     */
    @Override
    protected void onListNotifyChanged(boolean isRefreshOnly) {
    }

    @Override
    protected void onListNotifyDataSetChanged() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The server is taken from the host once; without an IServer host mServer stays null, and
        // the menu, onResume and the list then do nothing.
        if (getActivity() instanceof IServer) {
            mServer = ((IServer) getActivity()).getServer();
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_link_status;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mPairFolderView = rootView.findViewById(R.id.link_status_pair_folder_list);
        // View type 1 here must match the type that showPairFolders passes to addItem, or the rows
        // get no layout.
        mPairFolderView.registerCustomViewType(1, 1, R.layout.link_status_pair_folder_item, ViewHolderListPairFolder.class);
        mPairFolderView.setDisPlayMode(1);
        // A tap starts a new connection; the call differs from the one in onResume only in its
        // third argument.
        rootView.findViewById(R.id.link_status_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServer != null) {
                    TransferStatusManager.getInstance(getContext().getApplicationContext()).connectToNas(mServer, true, true);
                }
            }
        });
        TextView serverName = rootView.findViewById(R.id.link_status_server_name);
        serverName.setText(mServer != null ? mServer.getName() : "");

        FragmentManager childFragmentManager = getChildFragmentManager();
        // After recreation the child manager restores the old pager by itself, so a new one is
        // added only when none is found. commitAllowingStateLoss lets this run even after state
        // was saved, at the risk that the commit is lost.
        if (childFragmentManager.findFragmentByTag(CAPACITY_PAGER_TAG) == null) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.link_status_capacity_container, new LinkStatusCapacityViewPager(), CAPACITY_PAGER_TAG)
                    .commitAllowingStateLoss();
        }
        return true;
    }

    @Override
    protected void deinit() {
        // Clearing these makes runOnUi and the show methods skip work posted after the view is
        // gone.
        mPairFolderView = null;
        mRootView = null;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.link_status_actions, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
        // Without a server the inflated menu is left as it is.
        if (mServer != null) {
            setSyncMenuIcon(menu);
        }
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        if (mServer == null) {
            return false;
        }
        String serverUniqueId = mServer.getUniqueID();
        int itemId = item.getItemId();
        if (itemId == R.id.action_sync) {
            // The listener rebuilds the list when the quick sync's log is processed;
            // showStartQuickSync gives the user immediate feedback.
            SyncFileManager.getInstance(getContext()).doQuickSync(LinkStatusFragment.class, serverUniqueId, mFolderSyncListener);
            showStartQuickSync(null);
            return true;
        } else if (itemId == R.id.action_pause) {
            // The list and the icons wait for mOnPauseResumeFinish, which fires when pausing ends.
            FolderSyncPairManager.getInstance(getContext()).pauseAllPairFolder(serverUniqueId, mOnPauseResumeFinish);
            return true;
        } else if (itemId == R.id.action_resume) {
            // Pairs paused one by one before stay paused.
            FolderSyncPairManager.getInstance(getContext()).resumeAllPairFolder(serverUniqueId, false, mOnPauseResumeFinish, true);
            // Unlike pausing, the list and icons are redrawn at once and again when
            // mOnPauseResumeFinish fires.
            showPairFolders();
            updateActionbarIcon();
            return true;
        }
        // An unknown item returns false so that other handlers can take it.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no server the callback is never registered, so this page gets no updates.
        if (mServer == null) {
            return;
        }
        TransferStatusManager statusManager = TransferStatusManager.getInstance(getContext().getApplicationContext());
        // Registered here and removed in onPause, so a page in the background does not redraw.
        statusManager.setLinkStatusUICallback(mLinkStatusCallback, true);
        // The buffered status is drawn first so the header is not empty while the query runs; a
        // null status leaves the header as it was.
        showLinkStatus(statusManager.getBufferedLinkStatus(mServer.getUniqueID()));
        showConnection();
        showPairFolders();
        // Fresh statuses for every pair, and the connection checked again.
        statusManager.startQueryTransferStatusList(getContext(), mServer.getUniqueID(), null, mLinkStatusCallback);
        statusManager.connectToNas(mServer, true, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        TransferStatusManager.getInstance(getContext().getApplicationContext()).setLinkStatusUICallback(mLinkStatusCallback, false);
    }

    private boolean isMine(String serverUniqueId) {
        // mServer.getUniqueID() must not be null; a null argument gives false through equals.
        return mServer != null && mServer.getUniqueID().equals(serverUniqueId);
    }

    private void refreshPairFoldersIfMine(String serverUniqueId) {
        if (!isMine(serverUniqueId)) {
            return;
        }
        // Callbacks can come on worker threads, and view changes must happen on the UI thread.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                showPairFolders();
            }
        });
    }

    private void runOnUi(final Runnable runnable) {
        // A detached fragment has no activity, so the work is dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again when the runnable runs, since the fragment may have been detached
                // or its view destroyed after posting.
                if (mRootView != null && isAdded()) {
                    runnable.run();
                }
            }
        });
    }

    private void showLinkStatus(EnumUtil.PAIR_FOLDER_STATUS status) {
        // Nothing is drawn for a null status, for example when no status has been buffered yet.
        if (mRootView == null || status == null) {
            return;
        }
        int iconResId;
        int textResId;
        switch (status) {
            case SYNCED:
            // This status looks the same as SYNCED to the user.
            case ERROR_MANUALLY_BUT_SHOW_SYNCED:
                iconResId = R.drawable.list_status_ok;
                textResId = R.string.link_status_synced;
                break;
            case SYNCING:
                iconResId = R.drawable.list_status_syncing;
                textResId = R.string.link_status_syncing;
                break;
            case PAUSE:
                iconResId = R.drawable.list_status_pause;
                textResId = R.string.link_status_paused;
                break;
            case CONNECTING:
                iconResId = R.drawable.overview_ic_status_connecting;
                textResId = R.string.link_status_connecting;
                break;
            case DISCONNECT:
                iconResId = R.drawable.list_status_disconnected;
                textResId = R.string.link_status_disconnected;
                break;
            case MIGRATING:
                // MIGRATING shares the disconnected icon but has its own text.
                iconResId = R.drawable.list_status_disconnected;
                textResId = R.string.link_status_migrating;
                break;
            case WARING:
                iconResId = R.drawable.list_status_warning;
                textResId = R.string.link_status_warning;
                break;
            case ERROR_ACCESS_DENY:
                iconResId = R.drawable.list_status_error;
                textResId = R.string.link_status_access_denied;
                break;
            case ERROR:
            case ERROR_GLOBAL:
            case ERROR_PAUSED:
                iconResId = R.drawable.list_status_error;
                textResId = R.string.link_status_error;
                break;
            // Any status not listed, including ones added later to the enum, shows as "ready" with
            // the info icon.
            default:
                iconResId = R.drawable.list_status_info;
                textResId = R.string.link_status_ready;
                break;
        }
        ((ImageView) mRootView.findViewById(R.id.link_status_icon)).setImageResource(iconResId);
        ((TextView) mRootView.findViewById(R.id.link_status_text)).setText(textResId);
    }

    /** The address the session reached the NAS at, also shown in the drawer's account line. */
    private void showConnection() {
        if (mRootView == null || mServer == null) {
            return;
        }
        QCL_Session session = TransferStatusManager.getInstance(getContext().getApplicationContext()).getBufferedSession(mServer.getUniqueID());
        TextView connection = mRootView.findViewById(R.id.link_status_connection);
        // Connected means a session with a non-empty sid; only then is the host shown and the
        // drawer's account line set from that session.
        if (session != null && session.getSid() != null && !session.getSid().isEmpty()) {
            connection.setText(getString(R.string.link_status_connected_via, session.getServerHost()));
            if (getActivity() instanceof IDrawerSetInfo) {
                ((IDrawerSetInfo) getActivity()).setServerAccount(session);
            }
        } else {
            connection.setText(R.string.link_status_not_connected);
        }
    }

    private void showPairFolders() {
        if (mPairFolderView == null || mServer == null) {
            return;
        }
        // The list is cleared and filled again on every call, so repeated updates cannot leave
        // duplicate rows.
        mPairFolderView.dropItemList();
        int count = 0;
        for (PairFolderInfo info : FolderSyncPairManager.getInstance(getContext()).getPairFolderInfoLocalList(mServer.getUniqueID())) {
            // Team folders are not shown and do not count toward the empty notice.
            if (info.isTeamFolder) {
                continue;
            }
            // The row uses view type 1, registered in init, and takes the pair's local path as its
            // label.
            mPairFolderView.addItem(1, info.localPath, false, false, info, false);
            count++;
        }
        mPairFolderView.notifyDataSetChanged();
        // mRootView is set and cleared together with mPairFolderView, so it is not null here; if
        // all 3 pairs are team folders, count stays 0 and the "no pair" notice shows.
        mRootView.findViewById(R.id.link_status_no_pair_folder).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.link_status);
    }

}
