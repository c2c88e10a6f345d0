/*
 * Shows the task list and keeps it current. initMainFrameControl wires the adapter and the tap
 * handlers. onResume subscribes mStatusUpdateListener to BackgroundTaskManager and starts its
 * status polling, and onPause undoes both with the same listener. Each path, including a removal,
 * ends in refresh, which copies the manager's task list into the adapter and shows or hides the
 * empty view.
 */
package com.zendavel.qsyncpro.backgroundtask;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTask;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundOnlineTranscodeTask;
import com.zendavel.qsyncpro.common.uicomponent.BackgroundTaskListItem;
import com.zendavel.qsyncpro.common.uicomponent.TranscodeTaskListItem;

import java.util.ArrayList;

/**
 * The NAS's background tasks this app started (copy, move, delete, zip, unzip, transcoding), as
 * BackgroundTaskManager holds them. Each row is drawn by its task's item drawer and followed
 * while the screen shows; a tap opens the task's details, a long press offers to remove it
 * (which cancels it on the NAS).
 */
public class BackgroundTaskListActivity extends CommonActionBarActivity {

    private ListView mListView = null;
    private View mEmptyView = null;
    /**
     * Created with the activity, so it exists before initMainFrameControl attaches it to the list.
     */
    private final TaskAdapter mAdapter = new TaskAdapter();

    /**
     * The update names one task, but the whole list is refreshed. The work is posted to the UI
     * thread, and the isDestroyed check keeps an update that lands after the screen is gone from
     * touching its views.
     */
    private final StatusUpdateListener mStatusUpdateListener = new StatusUpdateListener() {
        @Override
        public void onUpdate(BackgroundTask task) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        refresh();
                    }
                }
            });
        }
    };

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_background_task_list;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        setActionBarTitle(R.string.qbu_background_task);
        setActionBarDisplayHomeAsUpEnabled(true);
        mListView = findViewById(R.id.background_task_list);
        mEmptyView = findViewById(R.id.background_task_empty);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A task with no item drawer does nothing on a tap. The drawer gets this activity
                // as its context before it shows the details.
                BackgroundTaskItemDrawer drawer = mAdapter.getItem(position).getItemDrawer();
                if (drawer != null) {
                    drawer.setContext(BackgroundTaskListActivity.this);
                    drawer.drawDetail();
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmRemove(mAdapter.getItem(position));
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
        // Fills the list at once, before onResume starts the updates.
        refresh();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundTaskManager manager = BackgroundTaskManager.getInstance();
        // Listening and polling run only while the screen is in front; onPause reverses both.
        manager.setStatusUpdateListener(mStatusUpdateListener, true);
        manager.startUpdateStatus();
        // Picks up tasks that changed while the screen was paused.
        refresh();
    }

    @Override
    protected void onPause() {
        BackgroundTaskManager manager = BackgroundTaskManager.getInstance();
        manager.setStatusUpdateListener(mStatusUpdateListener, false);
        manager.stopUpdateStatus();
        super.onPause();
    }

    private void refresh() {
        // setTasks copies the manager's list, so the adapter keeps its own snapshot until the next
        // refresh.
        mAdapter.setTasks(BackgroundTaskManager.getInstance().getTaskList());
        if (mEmptyView != null) {
            // The empty view shows exactly when the copied list holds zero tasks.
            mEmptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void confirmRemove(final BackgroundTask task) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.str_remove_background_task)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refreshes at once, without waiting for the next status update.
                        BackgroundTaskManager.getInstance().remove(task);
                        refresh();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Rows of the tasks: on-the-fly transcodes get a transcode row, the others a task row. */
    private class TaskAdapter extends BaseAdapter {
        private final ArrayList<BackgroundTask> mTasks = new ArrayList<>();

        void setTasks(ArrayList<BackgroundTask> tasks) {
            mTasks.clear();
            mTasks.addAll(tasks);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTasks.size();
        }

        @Override
        public BackgroundTask getItem(int position) {
            return mTasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position, so a row's id can change on each refresh.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // With two view types, ListView only hands getView a recycled row of the same type, so
            // a transcode row is never reused for a plain task.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Must stay below getViewTypeCount: 1 for on-the-fly transcodes, 0 for all other
            // tasks.
            return (mTasks.get(position) instanceof BackgroundOnlineTranscodeTask) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is kept as it is and redrawn below.
            if (row == null) {
                row = getItemViewType(position) == 1
                        ? new TranscodeTaskListItem(BackgroundTaskListActivity.this)
                        : new BackgroundTaskListItem(BackgroundTaskListActivity.this);
            }
            BackgroundTaskItemDrawer drawer = mTasks.get(position).getItemDrawer();
            if (drawer != null) {
                drawer.setContext(BackgroundTaskListActivity.this);
                // The drawer is bound to the row on every call, because recycled rows move between
                // positions.
                drawer.setView(row);
                drawer.draw();
            }
            return row;
        }
    }
}
