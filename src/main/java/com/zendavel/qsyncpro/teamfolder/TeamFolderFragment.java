/*
 * Shows the signed-in user's team folder share events in a paged sticky-header list and runs
 * accept, deny, leave, unshare and remove actions on them. Each action and each page fetch runs as
 * a TeamFolderOperationAsyncTask that shares mOperationTaskCallback, and only one task may run at
 * a time: a new request made while one is running is dropped. List results flow through
 * setFileList into updateListLayout, which builds or refreshes the adapter and the item counter.
 * Scrolling to the end of the list asks for the next page, and rows are updated or removed in
 * place when an action succeeds.
 */
package com.zendavel.qsyncpro.teamfolder;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.dialogFrag.DialogUtil;
import com.zendavel.qsyncpro.filestation.QtsFileStationDefineValue.EventType;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsyncpro.nasfilelist.BaseFileListFragment;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskDefineValue.ActionCode;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment that owns the cached team folder list, the paging counters and the single in-flight
 * operation task; it also acts as the row button listener for its adapter.
 */
public class TeamFolderFragment extends BaseFileListFragment implements TeamFolderItemBtnClickListener {
    private TeamFolderAdapter mAdapter = null;
    private StickyListHeadersListView mStickyList = null;
    private View mRootView = null;
    private QCL_Server mServer = null;
    /**
     * Cached rows; replaced on a fresh load, appended to on a next-page load, and edited in place
     * by successful actions.
     */
    private ArrayList<qbox_team_folder.TeamFolderItem> mTeamFolderList = null;
    private TeamFolderOperationAsyncTask mOperationTask = null;
    private OperationTaskInitInfo mTaskInitInfo = null;
    private Handler mLoadingHandler = null;
    private EventType mEventType = EventType.ALL;
    private OnEditBtnSelectedListener mEditBtnListener = null;
    private ViewGroup mEmptyNotice = null;
    private TextView mNumberOfItems = null;
    /**
     * Row to restore when the fragment resumes; -1 means start at the top.
     */
    private int mResumePosition = -1;
    /**
     * Count shown as the total; setFileList keeps it at least as large as the cached list.
     */
    private int mTotalCount = 0;
    /**
     * Last page loaded. A fresh fetch resets it to 0, and each successful fetch with a positive
     * total adds one, so the next-page request asks for mCurrentPage + 1.
     */
    private int mCurrentPage = 1;
    private int mPageSize = 100;
    /**
     * These three hold the latest onScroll values so the idle-state check can tell whether the end
     * of the list is visible.
     */
    private int mFirstVisibleItem = 0;
    private int mVisibleItemCount = 0;
    private int mListViewTotalItemCount = 0;
    /**
     * Set by init() so that later onStart calls only rebind views and reapply the cached list.
     */
    private boolean mInit = false;
    /**
     * Whether the list request in flight should append to mTeamFolderList rather than replace it;
     * read back in onCompleted.
     */
    private boolean mGetMoreData = false;

    /**
     * Decides which share events the list requests and which ID getFragmentUniqueID returns.
     */
    public void setEventType(EventType eventType) {
        mEventType = eventType;
    }

    /**
     * Host activities must implement this; onAttach enforces it, and edit clicks are forwarded to
     * it.
     */
    public interface OnEditBtnSelectedListener {
        public void onEditBtnSelected(qbox_team_folder.TeamFolderItem item, int position);
    }


    @Override
    protected void onListNotifyChanged(boolean isClearCache) {

    }

    @Override
    protected void onListNotifyDataSetChanged() {

    }


    /**
     * Tracks scroll position and triggers load-more once scrolling stops near the end of the list;
     * setListViewShow attaches it only while the list is shown.
     */
    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Example: first=90, visible=9, total=100 gives 99 >= 99, so the next page is
            // requested. mTotalCount > 0 keeps an empty list from loading more.
            if (scrollState == SCROLL_STATE_IDLE) {
                if ((mFirstVisibleItem + mVisibleItemCount >= mListViewTotalItemCount - 1) && mTotalCount > 0) {
                    moreEvent.onClick(null);
                }

                // Overrides the +1 offset set in onScroll, so the resume position is the exact
                // first visible row once scrolling has stopped.
                mResumePosition = mFirstVisibleItem;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem > 0) {
                mResumePosition = firstVisibleItem + 1;
            } else {
                mResumePosition = -1;
            }
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
            mListViewTotalItemCount = totalItemCount;
        }

    };

    /**
     * Requests the next page and marks the counter as loading; it is invoked with a null view from
     * the scroll listener.
     */
    private View.OnClickListener moreEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentCount = 0;
            if (mTeamFolderList != null) {
                currentCount = mTeamFolderList.size();
            }
            setNumberOfFilesText(currentCount, mTotalCount, true);
            doGetTeamFolderListOperation(mEventType, true);
        }
    };

    /**
     * Shared callback for every operation task; it branches on the result's action code.
     */
    private TeamFolderOperationTaskCallback mOperationTaskCallback = new TeamFolderOperationTaskCallback() {

        @Override
        public void onPreparing() {
            // Paired with the message 2 sent in onCompleted and onCancelled.
            mLoadingHandler.sendEmptyMessage(1);
        }

        @Override
        public void onCompleted(TeamFolderOperationTaskResult result) {
            try {
                ActionCode actionCode = result.getActionCode();
                // Stays -1 unless the result carries a row position, and the range checks below
                // then skip any row update.
                int position = -1;

                // accept statuses -6 and -3 let the user retry under another name
                if (actionCode == ActionCode.ACCEPT_TEAM_FOLDER
                        && result.getTeamFolderInfo() != null
                        && result.getTeamFolderInfo().getAcceptReturnInfo() != null
                        && (result.getTeamFolderInfo().getAcceptReturnInfo().getStatus() == -6
                        || result.getTeamFolderInfo().getAcceptReturnInfo().getStatus() == -3)) {

                    if (result.getTeamFolderInfo() != null) {
                        position = result.getTeamFolderInfo().getPosition();
                    }
                    // The position was captured when the request was made, so it is range-checked
                    // against the list as it is now.
                    if (mTeamFolderList != null && mTeamFolderList.size() > position && position > -1) {
                        final qbox_team_folder.TeamFolderItem teamFolderItem = mTeamFolderList.get(position);
                        final String oldName = teamFolderItem.getName();
                        // Starts with the current name so the user can edit it.
                        final EditText editText = new EditText(mActivity);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);

                        final int finalPosition = position;
                        DialogUtil.showEditTextDialog2(mActivity, getString(R.string.rename), getString(R.string.team_folder_name_exists, oldName), editText, oldName, null, getString(R.string.ok), getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String newName = editText.getText().toString();
                                        qbox_team_folder.TeamFolderItem item = teamFolderItem;
                                        // Mutates the cached row itself, so the new display name
                                        // stays on it and is sent by the retried accept.
                                        item.setDisplayName(newName);
                                        doAcceptOperation(item, finalPosition);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling the rename reports the original accept as
                                        // failed.
                                        showErrorMessage(actionCode, mTeamFolderList.get(finalPosition));
                                    }
                                });
                        // The finally block still sends the message 2 before this return takes
                        // effect.
                        return;
                    }
                }

                // Page fetches replace or extend the list; every other action code updates a
                // single row.
                if (actionCode == ActionCode.GET_TEAM_FOLDER_LIST) {
                    if (result.getActionResult() == 0) {

                        TeamFolderInfo teamFolderInfo = result.getTeamFolderInfo();
                        if (teamFolderInfo != null) {
                            int totalCount = teamFolderInfo.getTotalCounts();
                            if (totalCount > 0) {
                                // Advances the page only when the server reports items, so an
                                // empty result does not skip a page on the next request.
                                mCurrentPage++;
                            }
                            // A failed or empty fetch below passes false, so it clears the list
                            // instead of appending to it.
                            setFileList(teamFolderInfo.getTeamFolderList(), totalCount, mGetMoreData);
                        } else {
                            setFileList(null, 0, false);
                        }

                    } else {
                        setFileList(null, 0, false);
                    }
                } else {
                    if (result.getTeamFolderInfo() != null) {
                        position = result.getTeamFolderInfo().getPosition();
                    }

                    if (result.getActionResult() == 0) {

                        // On success the cached row is updated or removed and the adapter is
                        // refreshed; on failure a toast names the folder.
                        updateTeamFolderListEventStatus(position, actionCode);
                        updateListLayout();

                    } else {

                        if (mTeamFolderList != null && mTeamFolderList.size() > position && position > -1) {
                            showErrorMessage(actionCode, mTeamFolderList.get(position));
                        }

                    }
                }
            } finally {
                // Sent in finally so the same message goes out on every exit, including the
                // rename-dialog return and any thrown exception.
                mLoadingHandler.sendEmptyMessage(2);
            }
        }

        @Override
        public void onCancelled() {
            // A cancelled task hides the list and shows the empty notice.
            initCancelledNoticeView();
            mLoadingHandler.sendEmptyMessage(2);
        }
    };

    /**
     * Reloads from page 1 and scrolls to the top; the -1 position makes setAdapterViewSelection
     * select row 0.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doGetTeamFolderListOperation(mEventType, false);
            setAdapterViewSelection(-1, -1);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    protected String getFragmentUniqueID() {
        // SHARE and SHARED get different IDs, so two instances of this fragment with those types
        // report different values; any other type returns an empty string.
        String TEAM_FOLDER_FRAGMENT_ID = "";
        if (mEventType == EventType.SHARE) {
            TEAM_FOLDER_FRAGMENT_ID = "ShareToFragment";
        } else if (mEventType == EventType.SHARED) {
            TEAM_FOLDER_FRAGMENT_ID = "ShareWithYouFragment";
        }
        return TEAM_FOLDER_FRAGMENT_ID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must implement IServer or the cast throws; onAttach runs first and has
        // already checked OnEditBtnSelectedListener.
        mActivity = getActivity();
        mServer = ((IServer) mActivity).getServer();
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        // The loading handler is created once per fragment instance and reused for every task.
        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, mActivity.getResources().getString(R.string.loading), false, new LoadingHandlerKeyBackListener());

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_team_folder_manager_tab_item, container, false);
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.team_folder_manager_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops pending loading messages so none are delivered after the view is gone.
        mLoadingHandler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_refresh) {
            enterRefreshEvent.onClick(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart has already run initUI, so mStickyList is set here. A stale position that is
        // past the row count falls back to row 0.
        setAdapterViewSelection(mResumePosition, mStickyList.getCount());
    }

    @Override
    public void onStart() {
        super.onStart();

        // A recreated view is inflated again in onCreateView, so later starts must look up the
        // views again, reapply the cached list and reattach the existing adapter.
        if (!mInit) {
            init();
        } else {
            initUI();
            setFileList(mTeamFolderList, mTotalCount, false);
            refreshListAdapter();
        }

        // Every start fetches page 1 again, replacing whatever was cached.
        doGetTeamFolderListOperation(mEventType, false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mEditBtnListener = (OnEditBtnSelectedListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the interface the activity failed to implement.
            throw new ClassCastException(activity.toString() + " must implement OnEditBtnSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Below API level P, clears the support Fragment's private child fragment manager field by
        // reflection; a missing or inaccessible field becomes a RuntimeException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void OnEditBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
        // Edits are handled by the host activity, not by this fragment.
        mEditBtnListener.onEditBtnSelected(item, position);
    }

    @Override
    public void OnUnshareBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
        if (item != null) {
            // Unshare sends only the share ID and the row position, with no event ID.
            doUnshareOperation(item.getShare_id(), position);
        }
    }

    @Override
    public void OnAcceptBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
        if (item != null) {
            doAcceptOperation(item, position);
        }
    }

    @Override
    public void OnDenyBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
        if (item != null) {
            // Rejecting asks for confirmation first; the deny request runs only on yes, and no
            // does nothing.
            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.team_folder_manager), getString(R.string.reject_team_folder_message, item.getDisplayName()), false, "", null,
                    R.string.str_yes, R.string.str_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doDenyOperation(item, position);
                        }
                    },
                    null);
        }
    }

    @Override
    public void OnLeaveBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
        if (item != null) {
            // Leaving is confirmed the same way and runs only on yes.
            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.team_folder_manager), getString(R.string.leave_team_folder_message, item.getDisplayName()), false, "", null,
                    R.string.str_yes, R.string.str_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doLeaveOperation(item, position);
                        }
                    },
                    null);
        }
    }

    @Override
    public void OnRemoveShareEventBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
        if (item != null) {
            doRemoveOperation(item, position);
        }
    }

    //UI initial============================================================================
    public void onRefreshUi() {
        initUI();

        setFileList(mTeamFolderList, mTotalCount, false);
        refreshListAdapter();
    }

    private void init() {
        mInit = true;
        initUI();
    }

    private void initUI() {
        // Finds the three views that setListViewShow, updateListLayout and setNumberOfFilesText
        // use.
        mStickyList = (StickyListHeadersListView) mRootView.findViewById(R.id.listView_stickyListHeaders);
        mEmptyNotice = (ViewGroup) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        mNumberOfItems = (TextView) mRootView.findViewById(R.id.textView_itemNumbers);
    }

    /**
     * Returns false so key presses on the loading dialog are not consumed here.
     */
    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return false;
        }
    }

    /**
     * Switches between the list and the empty notice on the UI thread, skipping the switch once
     * the activity is destroyed; the scroll listener is detached while the list is hidden.
     */
    private void setListViewShow(final boolean show) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null && !mActivity.isDestroyed()) {
                        if (show) {
                            if (mStickyList != null) {
                                mStickyList.setVisibility(View.VISIBLE);
                            }
                            if (mEmptyNotice != null) {
                                mEmptyNotice.setVisibility(View.GONE);
                            }
                            mStickyList.setOnScrollListener(scrollEvent);
                        } else {
                            if (mStickyList != null) {
                                mStickyList.setVisibility(View.GONE);
                            }
                            if (mEmptyNotice != null) {
                                mEmptyNotice.setVisibility(View.VISIBLE);
                            }
                            mStickyList.setOnScrollListener(null);
                        }
                    }
                }
            });
        }
    }

    private void initCancelledNoticeView() {
        setListViewShow(false);
    }

    /**
     * Replaces the cached list, or appends to it when getNextData is true, then recomputes
     * mTotalCount and redraws. Any exception is logged and swallowed, leaving whatever fields were
     * already set.
     */
    private void setFileList(ArrayList<qbox_team_folder.TeamFolderItem> list, int totalCount, boolean getNextData) {
        try {

            if (getNextData) {
                mTeamFolderList.addAll(list);
            } else {
                mTeamFolderList = list;
            }

            if (mTeamFolderList != null && mTeamFolderList.size() > 0) {
                // Example: the server reports 5 but 7 rows are cached, so 7 is shown; an empty or
                // null list gives 0.
                if (totalCount < mTeamFolderList.size()) {
                    mTotalCount = mTeamFolderList.size();
                } else {
                    mTotalCount = totalCount;
                }
            } else {
                mTotalCount = 0;
            }

            setListViewShow((mTotalCount > 0));

            updateListLayout();

        } catch (Exception e) {
            DebugLog.log(e);
        }

    }

    /**
     * Runs only on the main thread and does nothing when called from any other thread. The first
     * call creates the adapter and registers this fragment as its button listener; later calls
     * hand the same list to the existing adapter.
     */
    private void updateListLayout() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mStickyList == null) {
                return;
            }

            if (mTeamFolderList == null) {
                // A null list detaches the adapter and shows 0/0.
                mStickyList.setAdapter(null);
                setNumberOfFilesText(0, 0, false);
                return;
            }

            if (mAdapter == null) {
                mAdapter = new TeamFolderAdapter(mActivity, mServer, mTeamFolderList);
                mAdapter.setTeamFolderItemBtnClickListener(this);
                mStickyList.setDrawingListUnderStickyHeader(false);
                mStickyList.setAreHeadersSticky(false);
                mStickyList.setAdapter(mAdapter);
            } else {
                mAdapter.setData(mTeamFolderList);
                mAdapter.notifyDataSetChanged();

                if (mTeamFolderList != null) {
                    // Redoing visibility here covers rows removed by actions, such as the last row
                    // being removed.
                    setListViewShow((mTeamFolderList.size() > 0));
                }
            }
            setNumberOfFilesText(mTeamFolderList.size(), mTotalCount, false);
        }
    }

    /**
     * Only positions within the list are touched. Unshare, leave, deny and remove drop the row;
     * accept marks the first receiver; any other code sets the row's own status from
     * actionCodeToEventStatus.
     */
    protected void updateTeamFolderListEventStatus(int position, ActionCode actionCode) {
        if (mTeamFolderList != null && mTeamFolderList.size() > position && position > -1) {
            if (actionCode == ActionCode.REMOVE_LOG
                    || actionCode == ActionCode.UNSHARE_TEAM_FOLDER
                    || actionCode == ActionCode.LEAVE_TEAM_FOLDER
                    || actionCode == ActionCode.DENY_TEAM_FOLDER) {
                if (mTeamFolderList.get(position) != null) {
                    mTeamFolderList.remove(position);
                }
            } else if (actionCode == ActionCode.ACCEPT_TEAM_FOLDER) {
                List<qbox_team_folder.Receiver> receiverList = mTeamFolderList.get(position).getreceiver();
                if (receiverList != null && receiverList.size() > 0) {
                    receiverList.get(0).setStatus(actionCodeToEventStatus(actionCode));
                }
            } else {
                mTeamFolderList.get(position).setStatus(actionCodeToEventStatus(actionCode));
            }

        }
    }

    /**
     * Maps an action to the status value stored on a row; codes outside the three listed give 0.
     */
    private int actionCodeToEventStatus(ActionCode actionCode) {
        int status = 0;
        switch (actionCode) {
            case ACCEPT_TEAM_FOLDER:
                status = 32;
                break;
            case DENY_TEAM_FOLDER:
                status = 16;
                break;
            case LEAVE_TEAM_FOLDER:
                status = 128;
                break;
            default:
                status = 0;
                break;
        }

        return status;
    }

    /**
     * Uses the folder's name rather than its display name. Remove and other unlisted codes build
     * an empty message, so no toast appears.
     */
    private void showErrorMessage(ActionCode actionCode, qbox_team_folder.TeamFolderItem teamFolderItem) {
        if (teamFolderItem == null) {
            return;
        }
        String teamFolderName = teamFolderItem.getName();
        String msg = "";
        switch (actionCode) {
            case ACCEPT_TEAM_FOLDER:
                msg = String.format(mActivity.getString(R.string.accepting_team_folder_failed), teamFolderName);
                break;
            case DENY_TEAM_FOLDER:
                msg = String.format(mActivity.getString(R.string.rejecting_team_folder_failed), teamFolderName);
                break;
            case LEAVE_TEAM_FOLDER:
                msg = String.format(mActivity.getString(R.string.leaving_team_folder_failed), teamFolderName);
                break;
            case UNSHARE_TEAM_FOLDER:
                msg = String.format(mActivity.getString(R.string.failed_to_unshare_the_folder), teamFolderName);
                break;
            default:
                msg = "";
                break;
        }

        if (msg.length() > 0) {
            QCL_HelperUtil.toastMessage(mActivity, msg, Toast.LENGTH_SHORT);
        }
    }

    //===============================Operations===================================
    private void doGetTeamFolderListOperation(EventType eventType, boolean getNextData) {

        // One task at a time: a request made while the previous task is still RUNNING is dropped
        // without notice.
        if (mOperationTask != null
                && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        int page;
        mGetMoreData = getNextData;
        if (getNextData) {
            // Example: after a fresh load succeeds mCurrentPage is 1, so the next-page request
            // asks for page 2.
            page = mCurrentPage + 1;
        } else {
            page = 1;
            // Reset to 0 so that a successful fetch moves it to 1.
            mCurrentPage = 0;
        }

        // The returned pair is passed to the task as its lower and upper item bounds for this
        // page.
        int[] limit = TeamFolderDefineValue.getListItemBound(page, TeamFolderDefineValue.TEAM_FOLDER_LIST_ITEMS_PER_PAGE);

        TeamFolderOperationTaskParam taskParam = new TeamFolderOperationTaskParam.Builder()
                .setEventType(eventType)
                .setLower(limit[0])
                .setUpper(limit[1])
                .build();


        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ActionCode.GET_TEAM_FOLDER_LIST);

    }

    /**
     * Sends the display name along with the event and share IDs; the rename dialog in onCompleted
     * sets that name before it retries.
     */
    private void doAcceptOperation(qbox_team_folder.TeamFolderItem teamFolderItem, int position) {
        if (mOperationTask != null
                && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        TeamFolderOperationTaskParam taskParam = new TeamFolderOperationTaskParam.Builder()
                .setEventId(String.valueOf(teamFolderItem.event_id))
                .setShareId(teamFolderItem.getShare_id())
                .setDisplayName(teamFolderItem.getDisplayName())
                .setPosition(position)
                .build();


        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ActionCode.ACCEPT_TEAM_FOLDER);
    }

    /**
     * Deny, leave and remove send the same parameters and differ only in the action code passed to
     * the task.
     */
    private void doDenyOperation(qbox_team_folder.TeamFolderItem teamFolderItem, int position) {
        if (mOperationTask != null
                && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        TeamFolderOperationTaskParam taskParam = new TeamFolderOperationTaskParam.Builder()
                .setEventId(String.valueOf(teamFolderItem.event_id))
                .setShareId(teamFolderItem.getShare_id())
                .setPosition(position)
                .build();


        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ActionCode.DENY_TEAM_FOLDER);
    }


    private void doLeaveOperation(qbox_team_folder.TeamFolderItem teamFolderItem, int position) {
        if (mOperationTask != null
                && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        TeamFolderOperationTaskParam taskParam = new TeamFolderOperationTaskParam.Builder()
                .setEventId(String.valueOf(teamFolderItem.event_id))
                .setShareId(teamFolderItem.getShare_id())
                .setPosition(position)
                .build();


        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ActionCode.LEAVE_TEAM_FOLDER);
    }

    private void doRemoveOperation(qbox_team_folder.TeamFolderItem teamFolderItem, int position) {
        if (mOperationTask != null
                && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        TeamFolderOperationTaskParam taskParam = new TeamFolderOperationTaskParam.Builder()
                .setEventId(String.valueOf(teamFolderItem.event_id))
                .setShareId(teamFolderItem.getShare_id())
                .setPosition(position)
                .build();


        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ActionCode.REMOVE_LOG);
    }

    /**
     * Keyed only by share ID; the position lets onCompleted find the row to remove.
     */
    private void doUnshareOperation(String shareId, int position) {
        if (mOperationTask != null
                && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        TeamFolderOperationTaskParam taskParam = new TeamFolderOperationTaskParam.Builder()
                .setShareId(shareId)
                .setPosition(position)
                .build();


        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ActionCode.UNSHARE_TEAM_FOLDER);
    }

    //===============================UI===================================
    private void setNumberOfFilesText(int currentCount, int totalCount, boolean isLoadmore) {
        String currentNumberOfItems = currentCount + "/" + totalCount + " " + mActivity.getResources().getString(R.string.items);
        if (isLoadmore) {
            currentNumberOfItems = currentNumberOfItems + " " + mActivity.getResources().getString(R.string.str_loading);
        }
        mNumberOfItems.setText(currentNumberOfItems);
    }

    /**
     * -1 or a position at or past totalCount scrolls to the top.
     */
    private void setAdapterViewSelection(int position, int totalCount) {
        if (position == -1 || position >= totalCount) {
            mStickyList.setSelection(0);
        } else {
            mStickyList.setSelection(position);
        }
    }

    /**
     * Reattaches the existing adapter to a newly found list view after the view was recreated.
     */
    private void refreshListAdapter() {
        mStickyList.setAdapter(mAdapter);
    }

    public void onViewPageSwitch() {

        if (mEventType == EventType.SHARE) {

        } else if (mEventType == EventType.SHARED) {

        }
    }
}
