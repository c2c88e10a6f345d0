/*
 * Shows the NAS's share links in a list and keeps them in mLinks, which the adapter reads row by
 * row. Loading and deleting each run as one AsyncTask held in mTask, and a new one is dropped
 * while another runs. Both get a session through acquireSession on the background thread and touch
 * the views only in onPostExecute. A finished delete starts a fresh load, and deinit cancels
 * whatever task is still going when the fragment is torn down.
 */
package com.zendavel.qsyncpro.sharelinklist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.transferstatus.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The drawer's "Manage shared link": the share links the user made on the NAS (get_share_list),
 * each with its file, link, size, end time and whether it has a password. Tapping a row copies
 * its link; its delete button removes the link from the NAS after a confirmation. Refresh in the
 * menu loads the list again. The host activity gives the NAS (IServer).
 */
public class ShareLinkListFragment extends QBU_BaseFragment {
    private static final String TAG = "ShareLinkListFragment - ";
    /** Links asked for in one request. */
    private static final int LIST_LIMIT = 1000;

    private ListView mListView = null;
    private TextView mEmptyText = null;
    private TextView mCountText = null;
    private final ShareLinkAdapter mAdapter = new ShareLinkAdapter();
    /**
     * Rows of the adapter, in the order the NAS sent them; replaced as a whole after each
     * successful load and kept as they were when a load fails.
     */
    private final ArrayList<HashMap<String, Object>> mLinks = new ArrayList<>();
    /**
     * Shared by every task of the screen: reset before each session request, passed to each NAS
     * call, and cancelled in deinit together with the task.
     */
    private final QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    /**
     * The load or delete now running, or the last one started; isTaskRunning reads its status to
     * drop overlapping requests.
     */
    private AsyncTask<Void, Void, ?> mTask = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_share_link_list;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mListView = (ListView) rootView.findViewById(R.id.ShareLinkListView);
        mEmptyText = (TextView) rootView.findViewById(R.id.ShareLinkEmptyText);
        mCountText = (TextView) rootView.findViewById(R.id.ShareLinkCountText);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap anywhere on the row copies its link; the delete button in the row handles
                // its own clicks.
                copyLink(mLinks.get(position));
            }
        });
        // Shows the current mLinks first, empty on a new fragment, so the count and empty notice
        // are set before the load replaces the count with the loading text.
        updateListView();
        loadList();
        return true;
    }

    @Override
    protected void deinit() {
        // Only a task still held is cancelled; a cancelled AsyncTask skips onPostExecute, so no
        // result reaches views being torn down.
        if (mTask != null) {
            mCommandResultController.cancel();
            mTask.cancel(true);
            mTask = null;
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.manage_shared_link);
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
        inflater.inflate(R.menu.share_link_list_menu, menu);
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            loadList();
            return true;
        }
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    private QCL_Server getServer() {
        FragmentActivity activity = getActivity();
        // An activity that does not implement IServer gives null, which makes acquireSession fail
        // and the load show its failure toast.
        return activity instanceof IServer ? ((IServer) activity).getServer() : null;
    }

    private boolean isTaskRunning() {
        // A task counts as running until AsyncTask marks it FINISHED, which happens only after its
        // onPostExecute returns; deleteLink clears mTask itself for that reason.
        return mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    /** Loads the list from the NAS; a load while one runs is dropped. */
    private void loadList() {
        // A refresh tapped during a load or delete is dropped, and the count text keeps what it
        // showed.
        if (isTaskRunning()) {
            return;
        }
        final QCL_Server server = getServer();
        // Taken here on the main thread, where requireContext throws if the fragment is detached;
        // the background call gets the application context rather than the activity.
        final Context context = requireContext().getApplicationContext();
        mCountText.setText(R.string.str_loading);
        mTask = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {
            @Override
            protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
                QCL_Session session = acquireSession(server);
                // Asks with 0 and LIST_LIMIT; a missing session gives null, which onPostExecute
                // treats like a failed request.
                return session == null ? null : ListController.getShareLinkList(context, session, 0, LIST_LIMIT, mCommandResultController);
            }

            @Override
            protected void onPostExecute(ArrayList<HashMap<String, Object>> links) {
                // The fragment may have been removed while the request ran; then nothing is shown.
                if (!isAdded()) {
                    return;
                }
                // On failure the previous rows stay on screen; updateListView still runs to
                // replace the loading text with the count.
                if (links == null) {
                    Toast.makeText(getActivity(), R.string.str_share_link_list_failed, Toast.LENGTH_SHORT).show();
                } else {
                    mLinks.clear();
                    mLinks.addAll(links);
                }
                updateListView();
            }
        }.execute();
    }

    /** Deletes the link from the NAS, then loads the list again. */
    private void deleteLink(final String ssid) {
        if (isTaskRunning()) {
            return;
        }
        final QCL_Server server = getServer();
        final Context context = requireContext().getApplicationContext();
        mTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                QCL_Session session = acquireSession(server);
                ArrayList<String> ssids = new ArrayList<>();
                ssids.add(ssid);
                // False when no session was found, so the Boolean handed to onPostExecute is never
                // null.
                return session != null && ListController.deleteShareLink(context, session, ssids, mCommandResultController);
            }

            @Override
            protected void onPostExecute(Boolean deleted) {
                // Cleared first: this task is still RUNNING inside its own onPostExecute, so
                // without this the loadList below would be dropped by isTaskRunning.
                mTask = null;
                if (!isAdded()) {
                    return;
                }
                if (!deleted) {
                    Toast.makeText(getActivity(), R.string.str_share_link_delete_failed, Toast.LENGTH_SHORT).show();
                }
                // The list is loaded again whether or not the delete worked, so the rows match
                // what the NAS now holds.
                loadList();
            }
        }.execute();
    }

    private QCL_Session acquireSession(QCL_Server server) {
        if (server == null) {
            return null;
        }
        // The shared controller is reset first so the error code logged below belongs to this
        // session request.
        mCommandResultController.reset();
        QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, mCommandResultController);
        // A session with an empty session ID counts as no session.
        if (session == null || session.getSid().isEmpty()) {
            DebugLog.log(TAG + "no session, error " + mCommandResultController.getErrorCode());
            return null;
        }
        return session;
    }

    private void copyLink(HashMap<String, Object> link) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // A row without a link key copies an empty string, through text.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.str_share_link), text(link, "link")));
        Toast.makeText(getActivity(), R.string.str_share_link_copied, Toast.LENGTH_SHORT).show();
    }

    private void updateListView() {
        mAdapter.notifyDataSetChanged();
        // Exactly one of the list and the empty notice is visible.
        mListView.setVisibility(mLinks.isEmpty() ? View.GONE : View.VISIBLE);
        mEmptyText.setVisibility(mLinks.isEmpty() ? View.VISIBLE : View.GONE);
        mCountText.setText(getString(R.string.str_share_link_count, mLinks.size()));
    }

    private static String text(HashMap<String, Object> link, String key) {
        Object value = link.get(key);
        // Missing keys and null values become an empty string, so rows never show the word null.
        return value == null ? "" : value.toString();
    }

    /** One row a link: file name, link, size, end time ("0": never) and password, delete button. */
    private class ShareLinkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mLinks.size();
        }

        @Override
        public Object getItem(int position) {
            return mLinks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; every text and the delete listener are set again
            // below, so nothing from the row's earlier link remains.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_share_link, parent, false);
            final HashMap<String, Object> link = mLinks.get(position);
            ((TextView) view.findViewById(R.id.ShareLinkItemName)).setText(text(link, "filename"));
            ((TextView) view.findViewById(R.id.ShareLinkItemLink)).setText(text(link, "link"));
            String endTime = text(link, "endTime");
            String info = getString(R.string.str_share_link_info, text(link, "filesize"),
                    "0".equals(endTime) ? getString(R.string.str_share_link_never_expire) : endTime);
            // Only a non-empty access_code marks the link as password protected.
            if (!text(link, "access_code").isEmpty()) {
                info += ", " + getString(R.string.str_share_link_with_password);
            }
            ((TextView) view.findViewById(R.id.ShareLinkItemInfo)).setText(info);
            view.findViewById(R.id.ShareLinkItemDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QBU_DialogManagerV2.showMessageDialog(getActivity(), getString(R.string.str_share_link),
                            getString(R.string.str_share_link_delete_message, text(link, "filename")), false, "", null,
                            R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The ssid was captured when the row was bound; if a task is
                                    // running, the delete is dropped even after the user
                                    // confirmed.
                                    deleteLink(text(link, "ssid"));
                                }
                            }, null);
                }
            });
            return view;
        }
    }
}
