/*
 * Shows the counts of four transfer queues and keeps them current while the fragment is visible.
 * onStart registers a listener with TransferManager, first creating the manager from the activity
 * and its server if none exists. Queue events call scheduleUpdate, which combines events into one
 * delayed post to the main thread; the post runs updateCounts, and updateCounts reads each queue's
 * SummaryInfo from the TransferService. onStop unregisters the listener and drops any pending
 * post. A tap on a row starts the center screen for that row's queue, passing the same server
 * lookup as onStart.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.component.SummaryInfo;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * The background-task summary (layout fragment_transfer_status_summary): one row each for
 * uploads, downloads, offline uploads and offline downloads with the counts of its queue; a row
 * opens TransferStatusCenterActivity for that queue. The counts follow the queues' events.
 */
public class TransferStatusSummaryFragment extends QBU_BaseFragment {

    /**
     * These four arrays are parallel, so index i ties a row, its count view, its queue type and
     * its center type together; they must keep the same length and order, because init loops over
     * ROW_IDS and updateCounts loops over TYPES, and both index the other arrays with the same i.
     */
    private static final int[] ROW_IDS = {R.id.transfer_summary_upload, R.id.transfer_summary_download,
            R.id.transfer_summary_offline_upload, R.id.transfer_summary_offline_download};
    private static final int[] COUNT_IDS = {R.id.transfer_summary_upload_count, R.id.transfer_summary_download_count,
            R.id.transfer_summary_offline_upload_count, R.id.transfer_summary_offline_download_count};
    private static final TypeCode[] TYPES = {TypeCode.TYPE_UPLOAD, TypeCode.TYPE_DOWNLOAD,
            TypeCode.TYPE_SYNC_UPLOAD, TypeCode.TYPE_SYNC_DOWNLOAD};
    private static final int[] CENTER_TYPES = {TransferStatusCenterActivity.CENTER_TYPE_UPLOAD,
            TransferStatusCenterActivity.CENTER_TYPE_DOWNLOAD, TransferStatusCenterActivity.CENTER_TYPE_OFFLINE_UPLOAD,
            TransferStatusCenterActivity.CENTER_TYPE_OFFLINE_DOWNLOAD};

    private ViewGroup mRootView;
    /**
     * The handler is bound to the main looper, so updateCounts always runs on the UI thread,
     * whichever thread delivered the event.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the moment scheduleUpdate posts until the runnable starts or onStop clears it;
     * while it is true, further events add no post, so a burst of events yields a single refresh.
     */
    private volatile boolean mUpdatePending = false;

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the refresh, so an event that arrives while updateCounts
            // runs schedules a new refresh instead of being dropped.
            mUpdatePending = false;
            updateCounts();
        }
    };

    /**
     * Any queue change refreshes the counts, at most every 500 ms.
     */
    private final OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener() {
        @Override
        public void onTransferStatus(TypeCode typeCode, int completeCount, int totalCount, int incompleteCount,
                                     int totalIncompleteCount, float transferRate) {
            scheduleUpdate();
        }

        @Override
        public boolean onItemProgressChanged(TypeCode typeCode, FileItem fileItem, String serverName, int progress, float speed,
                                             long transferredSize, long totalSize) {
            // Per-item progress does not change any count, so it schedules nothing.
            return false;
        }

        @Override
        public void onItemInserted(TypeCode typeCode) {
            scheduleUpdate();
        }

        @Override
        public void onItemStart(TypeCode typeCode, FileItem fileItem) {
        }

        @Override
        public void onItemStatusChanged(TypeCode typeCode, FileItem fileItem, int transferStatus) {
            scheduleUpdate();
        }
    };

    /**
     * Example: events arrive at 0, 100 and 300 ms. The first sets the flag and posts for 500 ms;
     * the other two see the flag and return. The single refresh at 500 ms reflects all three
     * events.
     */
    private void scheduleUpdate() {
        if (!mUpdatePending) {
            mUpdatePending = true;
            mHandler.postDelayed(mUpdateRunnable, 500);
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_transfer_status_summary;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        for (int i = 0; i < ROW_IDS.length; i++) {
            // Every id in ROW_IDS must exist in the layout. centerType is a per-iteration final
            // copy, so each row's listener keeps its own type.
            View row = rootView.findViewById(ROW_IDS[i]);
            final int centerType = CENTER_TYPES[i];
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTransferCenter(centerType);
                }
            });
        }
        return true;
    }

    @Override
    protected void deinit() {
        // Removes a pending refresh. The null root also makes any later updateCounts call return
        // early.
        mHandler.removeCallbacks(mUpdateRunnable);
        mRootView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        TransferManager manager = TransferManager.getInstance();
        // A manager is created only when none exists and the fragment is attached; getServer may
        // still return null here.
        if (manager == null && getActivity() != null) {
            manager = TransferManager.initialize(getActivity(), getServer());
        }
        if (manager != null) {
            // Registers with true; onStop passes false with the same listener object to undo this.
            manager.setOnTransferStatusListener(mTransferStatusListener, true);
        }
        // Fills the rows at once instead of waiting for the first queue event.
        updateCounts();
    }

    @Override
    public void onStop() {
        TransferManager manager = TransferManager.getInstance();
        if (manager != null) {
            manager.setOnTransferStatusListener(mTransferStatusListener, false);
        }
        // The flag must be reset together with removing the post; a flag left true with no post
        // queued would block scheduleUpdate for good after the next onStart.
        mHandler.removeCallbacks(mUpdateRunnable);
        mUpdatePending = false;
        super.onStop();
    }

    private QCL_Server getServer() {
        Activity activity = getActivity();
        // IServer is checked first, so an activity that is both an IServer and a
        // CommonActionBarActivity supplies the IServer server.
        if (activity instanceof IServer) {
            return ((IServer) activity).getServer();
        }
        if (activity instanceof CommonActionBarActivity) {
            return ((CommonActionBarActivity) activity).getServer();
        }
        return null;
    }

    private void openTransferCenter(int centerType) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, TransferStatusCenterActivity.class);
        intent.putExtra(TransferStatusCenterActivity.INTENT_CENTER_TYPE, centerType);
        QCL_Server server = getServer();
        if (server != null) {
            // The "server" extra is added only when a server was found.
            intent.putExtra("server", server);
        }
        startActivity(intent);
    }

    /**
     * Each row: its queue's done, not done and total tasks.
     */
    private void updateCounts() {
        // Returns when the views are gone or the fragment is detached; getString below needs an
        // attached fragment.
        if (mRootView == null || !isAdded()) {
            return;
        }
        TransferManager manager = TransferManager.getInstance();
        // With no manager or no service, every row shows 0, 0 and 0.
        TransferService service = manager == null ? null : manager.getTransferService();
        for (int i = 0; i < TYPES.length; i++) {
            TextView countView = mRootView.findViewById(COUNT_IDS[i]);
            if (countView == null) {
                continue;
            }
            int complete = 0;
            int incomplete = 0;
            int total = 0;
            if (service != null) {
                SummaryInfo info = service.getTransferProcessStatusInfo(TYPES[i]);
                complete = parse(info.completeCount);
                // The "not done" figure comes from totalIncompleteCount, not from an
                // incompleteCount field.
                incomplete = parse(info.totalIncompleteCount);
                total = parse(info.totalCount);
            }
            // The format string receives its arguments in this order: done, not done, total.
            countView.setText(getString(R.string.transfer_summary_counts, complete, incomplete, total));
        }
    }

    private static int parse(String count) {
        try {
            // A null or non-numeric count gives 0, because parseInt throws a NumberFormatException
            // that the catch turns into 0. For example, "12" gives 12 and "n/a" gives 0.
            return Integer.parseInt(count);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.str_background_task);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        // With no options menu, the menu hooks below stay empty.
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean processBackPressed() {
        // Returns false, so this fragment never consumes a back press.
        return false;
    }
}
