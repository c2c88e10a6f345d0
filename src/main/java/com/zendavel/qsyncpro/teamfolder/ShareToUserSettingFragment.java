/*
 * Lets the user choose which local or domain users a team folder is shared with, using paged,
 * searchable lists loaded from the server. On the first onStart, init builds the views and fires
 * the refresh event, which runs a GET_AD_INFO task. That result rebuilds the user-type spinner,
 * one entry per AD record, and posts a page-1 GET_USER_LIST request for the selected type. Each
 * user-list result is merged into maps keyed by user name: one for local users, one for the
 * generic domain entry, and one per AD domain. Because of these maps, a row's selected flag
 * survives paging, searching and switching types. Apply collects every entry flagged 1 across the
 * maps and runs a SHARE_TO task. Every server call uses the single mOperationTask slot, and a new
 * request is dropped while the previous task is still RUNNING.
 */
package com.zendavel.qsyncpro.teamfolder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.filestation.AdInfoDatasResult;
import com.zendavel.qsyncpro.filestation.AdInfoResponse;
import com.zendavel.qsyncpro.filestation.QtsFileStationDefineValue;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_user_list;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnQueryTextListener so the search view's submit and text-change events come straight
 * to this fragment.
 */
public class ShareToUserSettingFragment extends Fragment
        implements SearchView.OnQueryTextListener{
    private Activity mActivity = null;
    /**
     * Spinner position 0 is always the local users entry. Every position at or above
     * USER_TYPE_IDX_DOMAIN is a domain entry: either one per AD record or a single generic domain
     * entry.
     */
    private static final int USER_TYPE_IDX_LOCAL = 0;
    private static final int USER_TYPE_IDX_DOMAIN = 1;
    /**
     * Serves as the page size for each GET_USER_LIST request and as the cap on how many users one
     * apply may send.
     */
    private static final int QSYNC_MAX_SHARETO_USER_NUM = 100;

    private View mRootView = null;
    /**
     * Taken from the host activity, which must implement IServer. Its username marks the owner
     * row, which cannot be toggled, and its unique ID keys the saved spinner choice.
     */
    private QCL_Server mServer = null;
    /**
     * The one task slot shared by all four operations. The do*Operation methods return early while
     * it is RUNNING.
     */
    private TeamFolderOperationAsyncTask mOperationTask = null;
    private OperationTaskInitInfo mTaskInitInfo = null;
    /**
     * Waiting-dialog handler. Message 1 is sent when a task starts preparing and message 2 when a
     * result or cancellation is handled.
     */
    private Handler mLoadingHandler = null;
    private ShareToUserSettingAdapter mAdapter = null;
    private AdInfoResponse mAdListInfo = null;
    private SearchView mSearchView = null;
    private TextView mUnshareBtn = null;
    private TextView mApplyBtn = null;
    /**
     * Snapshot of the unfiltered list, taken when the first search starts, so that clearing the
     * query can restore it.
     */
    private SavedInfo mSavedInfo = null;
    private Handler mHandler = new Handler();
    /**
     * The fragment that opened this screen. It is told about a successful unshare only when it is
     * a TeamFolderFragment.
     */
    private Fragment mFragment = null;
    /**
     * The rows currently shown, replaced or extended by setFileList. They are the same objects
     * held in the user maps, so setting a row's flag also changes the map entry.
     */
    private ArrayList<UserInformation> mCurrentUserInfoList = null;
    /**
     * One entry per spinner position. The list object is kept and its contents are replaced by
     * prepareUserTypeInfoList.
     */
    private ArrayList<UserTypeInfo> mUserTypeInfoList = new ArrayList<UserTypeInfo>();
    private ViewGroup mEmptyNotice = null;
    private TextView mNumberOfItems = null;
    private ListView mUserListView = null;

    //Data
    private HashMap<String, UserInformation> mLocalUserListMap = null;
    /**
     * Users loaded under the generic domain entry, which is used when the server returns no AD
     * records. It is created lazily on the first result and kept across refreshes.
     */
    private HashMap<String, UserInformation> mDomainUserListMap = null;
    /**
     * Outer key is the AD record's domain name; inner maps are keyed by user name, so selections
     * for different domains stay apart.
     */
    private HashMap<String, HashMap<String, UserInformation>> mAdUserListMap = null;

    //Paging information
    private int mResumePosition = -1;
    /**
     * Server-reported total for the current type and filter, raised to the loaded count if the
     * server reports less.
     */
    private int mTotalCount = 0;
    /**
     * 1-based page number. Page n covers items from (n-1)*mPageSize up to n*mPageSize.
     */
    private int mCurrentPage = 1;
    private int mPageSize = QSYNC_MAX_SHARETO_USER_NUM;
    private int mFirstVisibleItem = 0;
    private int mVisibleItemCount = 0;
    private int mListViewTotalItemCount = 0;
    /**
     * Current spinner position, which picks both the request's user type and the map that results
     * and selections go to.
     */
    private int mCurrentUserTypeIdx = 0;
    /**
     * Position of this folder in the caller's team folder list, passed back after a successful
     * unshare.
     */
    private int mModifyTeamFolderListPosition = -1;

    /**
     * Argument keys read in onCreate.
     */
    public static final String BUNDLE_PARAM_SHARE_FOLDER_PATH = "share_folder_path";
    public static final String BUNDLE_PARAM_SHARE_ID = "share_id";
    public static final String BUNDLE_PARAM_POSITION = "position";
    //Status
    private boolean mInit = false;
    /**
     * Remembers whether the pending GET_USER_LIST was a next-page request, so the result is
     * appended rather than replacing the list.
     */
    private boolean mGetMoreData = false;
    /**
     * While true, the next GET_AD_INFO result rebuilds the spinner and starts a page-1 user load.
     * It is cleared when that happens.
     */
    private boolean mRefresh = true;

    //Current path information.
    private String mShareFolderName = "";
    /**
     * Empty means no search is active. A non-empty value is sent as the request filter.
     */
    private String mFilterName = "";
    private String mShareFolderPath = "";

    /**
     * Folder path and list position go into the arguments bundle, while the calling fragment is
     * stored directly in a field.
     */
    public static ShareToUserSettingFragment newInstance(String teamFolderPath, int position, Fragment f) {

        ShareToUserSettingFragment fragment = new ShareToUserSettingFragment();
        fragment.setShareToUserSettingFragment(f);
        Bundle args = new Bundle();
        args.putString(BUNDLE_PARAM_SHARE_FOLDER_PATH, teamFolderPath);
        args.putInt(BUNDLE_PARAM_POSITION, position);

        fragment.setArguments(args);
        return fragment;
    }

    private void setShareToUserSettingFragment(Fragment f) {
        mFragment = f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Throws ClassCastException if the host activity does not implement IServer.
        mServer = ((IServer) mActivity).getServer();
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        // The dialog is built with a back-key listener that never consumes the key.
        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, mActivity.getResources().getString(R.string.loading), false, new LoadingHandlerKeyBackListener());
        mShareFolderPath = getArguments().getString(BUNDLE_PARAM_SHARE_FOLDER_PATH);
        // Keeps only the last path segment, for example "/Team/Docs/" gives "Docs".
        mShareFolderName = getShareFolderName(getArguments().getString(BUNDLE_PARAM_SHARE_FOLDER_PATH));
        // getInt returns 0 when the position argument is absent.
        mModifyTeamFolderListPosition = getArguments().getInt(BUNDLE_PARAM_POSITION);
        // Needed so onCreateOptionsMenu runs and the refresh item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_team_folder_modify_share_member, container, false);
        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_to_user_setting_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops queued dialog messages so they are not handled after the view is gone.
        mLoadingHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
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
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start loads everything from the server. Later starts rebind the view
        // references to the new root view and show the cached list again.
        if(!mInit){
            init();
        } else {
            initUI();
            // Passing getMore false reuses the same list. refreshListAdapter then attaches the
            // existing adapter to the new ListView, because updateListLayout only calls setAdapter
            // when mAdapter is null.
            setFileList(mCurrentUserInfoList, mTotalCount, false);
            refreshListAdapter();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // The refresh menu item reuses the refresh click handler, which does not read its view
            // argument.
            enterRefreshEvent.onClick(null);
        }
        return super.onOptionsItemSelected(item);
    }


    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // Loads the next page when scrolling stops with the last visible row at or
                    // past the second-to-last item and the server holds more. Example: rows 90 to
                    // 99 of 100 are visible and the total is 250, so 90+10 >= 99 and 250 > 100
                    // trigger moreEvent.
                    if((mFirstVisibleItem + mVisibleItemCount >= (mListViewTotalItemCount-1))) {
                        if(mTotalCount > 0) {
                            if(mTotalCount > mListViewTotalItemCount)
                                moreEvent.onClick(null);          //for list view.
                        }
                    }
                    // On idle the resume position becomes the first visible row, replacing the
                    // value onScroll set.
                    mResumePosition = mFirstVisibleItem;
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // At the very top, -1 means there is no position to restore, and
            // setAdapterViewSelection treats it as row 0.
            if(firstVisibleItem > 0) {
                // Resume on the record after the first visible one.
                mResumePosition = firstVisibleItem + 1;
            } else {
                mResumePosition = -1;
            }
            // Stored for the end-of-list check in onScrollStateChanged.
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
            mListViewTotalItemCount = totalItemCount;
        }
    };

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The snapshot is taken only when no search is already active, so a chain of searches
        // still rolls back to the unfiltered list.
        if (query != null && query.length() != 0) {
            if (mFilterName.length() == 0) {
                if(mSavedInfo == null){
                    mSavedInfo = new SavedInfo();
                }
                mSavedInfo.userInfoList = mCurrentUserInfoList;
                mSavedInfo.currentPage = mCurrentPage;
                mSavedInfo.resumePosition = mResumePosition;
                mSavedInfo.total = mTotalCount;
            }

            // A search always reloads page 1 with the new filter for the current user type.
            mFilterName = query;
            doGetUserListInfoOperation(false);
        } else {
            searchEmptyStringProcess();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false for non-empty text leaves it to SearchView's default handling. Only
        // clearing the text restores the list, without needing a submit.
        if (newText != null && newText.length() != 0){
            return false;
        } else {
            searchEmptyStringProcess();
        }
        return true;
    }

    /**
     * Restores the list, total, scroll position and page number from the snapshot. Without a
     * snapshot it only clears the filter. The snapshot is kept, and the next search overwrites it
     * because the filter is empty again.
     */
    private void searchEmptyStringProcess() {
        mFilterName = "";
        //user roll-back pre condition.
        if(mSavedInfo != null){
            setFileList(mSavedInfo.userInfoList, mSavedInfo.total, false);
            setAdapterViewSelection(mSavedInfo.resumePosition, mUserListView.getCount());
            // Set after setFileList so that paging continues from the restored page.
            mCurrentPage = mSavedInfo.currentPage;
            clearSearchViewFocus();
        }
    }

    private void init() {
        // Set before anything else so that later onStart calls take the rebind path instead of
        // reloading.
        mInit = true;
        initUI();
        enterRefreshEvent.onClick(null);
    }

    /**
     * Looks up every view again from mRootView, since onStart can follow a fresh onCreateView. The
     * spinner is built from the current mAdListInfo, which is null on the first run and gives only
     * the local and generic domain entries.
     */
    private void initUI(){
        ((TextView)mRootView.findViewById(R.id.textView_folder_info)).setText(mShareFolderName);
        mUserListView = (ListView) mRootView.findViewById(R.id.list_view);
        mEmptyNotice = (ViewGroup) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        mNumberOfItems = (TextView) mRootView.findViewById(R.id.textView_itemNumbers);
        mSearchView = (SearchView) mRootView.findViewById(R.id.search_view);
        mUnshareBtn = (TextView) mRootView.findViewById(R.id.view_unshareBtn);
        mApplyBtn = (TextView) mRootView.findViewById(R.id.view_applyBtn);
        mUnshareBtn.setOnClickListener(btnClickEvent);
        ((TextView) mRootView.findViewById(R.id.view_cancelBtn)).setOnClickListener(btnClickEvent);
        mApplyBtn.setOnClickListener(btnClickEvent);

        prepareUserTypeInfoList(mAdListInfo);
        setupSearchView();
        // Apply stays disabled until a shown row has a non-zero selected flag.
        setApplyBtnEnabled();
        mUnshareBtn.setVisibility(View.GONE);
    }

    /**
     * Acts only on the main thread and does nothing elsewhere. The scroll listener is detached
     * while the list is hidden so the empty state cannot trigger paging.
     */
    private void setListViewShow(boolean isShow){
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if(isShow) {
                if (mUserListView != null) {
                    mUserListView.setVisibility(View.VISIBLE);
                }
                if (mEmptyNotice != null) {
                    mEmptyNotice.setVisibility(View.GONE);
                }
                mUserListView.setOnScrollListener(scrollEvent);
            } else {
                if (mUserListView != null) {
                    mUserListView.setVisibility(View.GONE);
                }
                if (mEmptyNotice != null) {
                    mEmptyNotice.setVisibility(View.VISIBLE);
                }
                mUserListView.setOnScrollListener(null);
            }
        }
    }

    /**
     * A cancelled task leaves the empty notice showing instead of a stale list.
     */
    private void initCancelledNoticeView() {
        setListViewShow(false);
    }

    private void setupSearchView() {
        // Kept expanded with no submit button, so searches are submitted from the keyboard's
        // search action.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("");
        mSearchView.clearFocus();
    }

    /**
     * A next-page result is appended to the shown list; anything else replaces the list reference.
     * Exceptions are logged and not rethrown.
     */
    private void setFileList(ArrayList<UserInformation> userInfoList, int totalCount, boolean getMore){
        try {
            if (getMore){
                mCurrentUserInfoList.addAll(userInfoList);
            } else {
                mCurrentUserInfoList = userInfoList;
            }

            if(mCurrentUserInfoList != null && mCurrentUserInfoList.size() > 0) {
                // The total is never below the loaded count. Example: the server reports 3 but 5
                // rows are loaded, so 5 is shown.
                if(totalCount < mCurrentUserInfoList.size()){
                    mTotalCount = mCurrentUserInfoList.size();
                } else {
                    mTotalCount = totalCount;
                }
            } else {
                mTotalCount = 0;
            }
            // A total of zero hides the list and shows the empty notice.
            setListViewShow(mTotalCount <= 0 ? false : true);
            updateListLayout();
        } catch (Exception ex){
            DebugLog.log(ex);
        }
    }

    /**
     * Runs only on the main thread. The adapter is created and wired once, with multi-choice mode
     * and item clicks. Later lists are handed to it through setData.
     */
    private void updateListLayout() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if(mUserListView == null)
                return;

            // A null list detaches the adapter and shows "0/0".
            if(mCurrentUserInfoList == null){
                mUserListView.setAdapter(null);
                setNumberOfFilesText(0, 0, false);
                return;
            }

            if (mAdapter == null) {
                mAdapter = new ShareToUserSettingAdapter(mActivity, mServer, mCurrentUserInfoList);
                mUserListView.setAdapter(mAdapter);
                mUserListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                mUserListView.setLongClickable(false);
                mUserListView.setOnItemClickListener(itemClickEvent);
            } else {
                mAdapter.setData(mCurrentUserInfoList);
                mAdapter.notifyDataSetChanged();
            }
            setNumberOfFilesText(mCurrentUserInfoList.size(), mTotalCount, false);
        }
    }

    /**
     * Position 0 is always local users. Next comes one "<netbios> users" entry per AD record, in
     * the server's order, so spinner position n maps to AD record n-1. With no AD records a single
     * generic domain entry is added, with adInfo left null. The list therefore always has at least
     * two entries.
     */
    private void prepareUserTypeInfoList(AdInfoResponse adListInfo){
        ArrayList<UserTypeInfo> userTypeInfoList = new ArrayList<UserTypeInfo>();
        UserTypeInfo localUserTypeInfo = new UserTypeInfo();
        localUserTypeInfo.userType = mActivity.getString(R.string.local_users);
        userTypeInfoList.add(localUserTypeInfo);
        // getAdInfoDatasResult must not return null when adListInfo is present.
        if(adListInfo != null && adListInfo.getAdInfoDatasResult().size() > 0) {
            for (AdInfoDatasResult dx : adListInfo.getAdInfoDatasResult()) {
                UserTypeInfo ix = new UserTypeInfo();
                ix.userType = dx.getNetbios()+" "+mActivity.getString(R.string.users);
                ix.adInfo = dx;
                userTypeInfoList.add(ix);
            }
        } else {//No AD records: fall back to a generic domain users entry.
            UserTypeInfo localAdInfo = new UserTypeInfo();
            localAdInfo.userType = mActivity.getString(R.string.domain_users);
            userTypeInfoList.add(localAdInfo);
        }
        // Clears and refills the same list instead of replacing it.
        mUserTypeInfoList.clear();
        mUserTypeInfoList.addAll(userTypeInfoList);
        prepareUserTypeSpinner();
    }

    /**
     * Fills the spinner with the type labels and restores the choice saved for this server in the
     * server profile database, keyed by the server's unique ID. Each selection is written back as
     * both its index and its label, so a later restore can spot a reordered AD list.
     */
    private void prepareUserTypeSpinner(){
        List<String> strList = new ArrayList<String>();
        for (UserTypeInfo info : mUserTypeInfoList) {
            String userType = info.userType;
            if (userType != null){
                strList.add(userType);
            }
        }

        final QCL_ServerProfileListDatabaseManager databaseManager =
                new QCL_ServerProfileListDatabaseManager(mActivity);
        final List<String> userTypeStringList = strList ;

        final Spinner spinner = (Spinner) mRootView.findViewById(R.id.spinner_user_type);

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, strList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        // Any selection, whether by the user or by setSelection below, stores the index and loads
        // page 1 for that type.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCurrentUserTypeIdx = position;
                doGetUserListInfoOperation(false);

                // The choice is persisted only when the server has a non-empty unique ID.
                if(null!= mServer && SyncUtils.isStringNotEmpty(mServer.getUniqueID())){
                    String uniqueId = mServer.getUniqueID();
                    String userTypeString = userTypeStringList.get(position);
                    ContentValues cv = new ContentValues();
                    cv.put("unique_id", uniqueId);
                    cv.put("share_to_user_type", position);
                    cv.put("share_to_user_value", userTypeString.toString());
                    databaseManager.insertOrUpdate(cv, uniqueId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The saved choice is applied only when one exists, fits the current spinner and differs
        // from the current selection. On the first run the spinner has only two entries, so a
        // saved AD index of 2 or more is skipped. It is retried when the GET_AD_INFO result
        // rebuilds the spinner.
        if(null!= mServer && SyncUtils.isStringNotEmpty(mServer.getUniqueID())) {
            String uniqueId = mServer.getUniqueID();
            Cursor cursor = null;
            String userTypeString = "";
            int userType = -1;
            int activitySelectedIndex = spinner.getSelectedItemPosition();
            int spinnerNumItems = spinner.getCount();
            try {
                cursor = databaseManager.query(uniqueId);
                if (cursor != null && cursor.moveToFirst()) {
                    userType = cursor.getInt(cursor.getColumnIndex("share_to_user_type"));
                    userTypeString = cursor.getString(cursor.getColumnIndex("share_to_user_value"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (userType != -1 && userType < spinnerNumItems && userType != activitySelectedIndex) {

                // Index 0 is accepted without a label check. Other indexes must match the saved
                // label at the same position, or the label is searched for elsewhere. Example:
                // saved 2 "X users", but X's record is now first, so position 1 is selected.
                if (userType == 0 || userTypeString.equals(userTypeStringList.get(userType))) {
                    spinner.setSelection(userType);
                } else {
                    int index = 0;
                    boolean isSet = false;
                    for (String type : userTypeStringList) {
                        if (userTypeString.equals(type)) {
                            spinner.setSelection(index);
                            isSet = true;
                            break;
                        }
                        index++;
                    }
                    if (!isSet) {
                        //No matching saved user type found.
                        spinner.setSelection(1);
                    }
                }
            }
        }
    }

    /**
     * Shows loaded/total, for example "100/250 items", with the loading text added while a next
     * page is pending.
     */
    private void setNumberOfFilesText(int size, int total, boolean isLoading) {
        String text = "";

        if(isLoading){
            text = ""+size+"/"+total+" "+mActivity.getResources().getString(R.string.items);
            text += " "+mActivity.getResources().getString(R.string.str_loading);
        }else{
            text = ""+size+"/"+total+" "+mActivity.getResources().getString(R.string.items);
        }

        mNumberOfItems.setText(text);
    }

    /**
     * -1 or an out-of-range position scrolls to the top. The refresh event passes (-1, -1) for
     * exactly that.
     */
    private void setAdapterViewSelection(int resumePosition, int totalItemCount) {
        if (resumePosition != -1 && resumePosition < totalItemCount) {
            mUserListView.setSelection(resumePosition);
        } else {
            mUserListView.setSelection(0);
        }
    }

    private void refreshListAdapter(){

        // Reattaches the kept adapter to the ListView found by the latest initUI.
        mUserListView.setAdapter(mAdapter);
    }

    private void clearSearchViewFocus() {
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        // Hides the keyboard using the search view's window token, so mSearchView must already be
        // set here.
        QCL_ScreenUtil.hideSoftInput(mActivity, mSearchView.getWindowToken());
    }

    /**
     * Counts only the rows currently shown. Any non-zero flag counts, so selections made under
     * another user type do not enable Apply by themselves.
     */
    private void setApplyBtnEnabled() {
        boolean enabled = false;
        int selectedCount = 0;
        if(mCurrentUserInfoList != null){
            for(UserInformation info : mCurrentUserInfoList){
                if(info.getSelected() != 0){
                    selectedCount++;
                }
            }
        }
        if(selectedCount > 0){
            enabled = true;
        }
        if(mApplyBtn != null){
            mApplyBtn.setEnabled(enabled);
        }
    }

    /********************************Event*********************************/
    private AdapterView.OnItemClickListener itemClickEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes mCurrentUserInfoList directly. The signed-in owner's own row is
            // ignored.
            UserInformation curUserInfo = mCurrentUserInfoList.get(position);
            String userName = curUserInfo.getUserInfo().getName();
            if(isOwnerUser(userName))
                return;
            // The checkbox in the row's view holder is flipped directly, and the row's flag
            // becomes 1 or 0 to match.
            ShareToUserSettingAdapter.ViewHolder holder = (ShareToUserSettingAdapter.ViewHolder) view.getTag();
            boolean isSelected = !holder.cBox.isChecked();
            holder.cBox.toggle();
            curUserInfo.setSelected(isSelected?1:0);

            AdInfoDatasResult domainInfo = null;
            // Spinner index n maps to AD record n-1, for example index 2 to record 1. Under the
            // generic domain entry the AD list is null or empty, so domainInfo stays null and the
            // generic domain map is updated.
            if(mCurrentUserTypeIdx >= USER_TYPE_IDX_DOMAIN && mAdListInfo != null) {
                int domainIdx = mCurrentUserTypeIdx - 1 ;
                if(domainIdx > -1 && mAdListInfo.getAdInfoDatasResult().size() > domainIdx )
                    domainInfo = mAdListInfo.getAdInfoDatasResult().get(domainIdx);
            }
            // Applies the same flag to the map entry, which normally is the very object shown in
            // the row.
            changeUserListMapSelectedInfo(userName,isSelected,mCurrentUserTypeIdx,domainInfo);
            setApplyBtnEnabled();
        }
    };

    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If a task is already running, GET_AD_INFO is dropped but mRefresh stays true, so the
            // next GET_AD_INFO result still rebuilds the spinner.
            mRefresh = true;
            doGetAdInfoOperation();
            setAdapterViewSelection(-1, -1);
        }
    };

    private View.OnClickListener moreEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the count with the loading text before requesting the next page. The count is
            // replaced when the result arrives.
            int currentSize = 0;
            if(mCurrentUserInfoList != null) {
                currentSize = mCurrentUserInfoList.size();
            }

            setNumberOfFilesText(currentSize, mTotalCount, true);
            doGetUserListInfoOperation(true);
        }
    };

    private View.OnClickListener btnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Apply sends the selections; cancel goes back without sending anything.
            switch (id){
                case R.id.view_applyBtn:
                    applyBtnProcess();
                    break;
                case R.id.view_cancelBtn:
                    mActivity.onBackPressed();
                    break;
            }
        }
    };

    private TeamFolderOperationTaskCallback mOperationTaskCallback = new TeamFolderOperationTaskCallback() {
        @Override
        public void onPreparing() {
            // Paired with message 2, which is sent once a result or cancellation has been handled.
            mLoadingHandler.sendEmptyMessage(1);
        }

        @Override
        public void onCompleted(TeamFolderOperationTaskResult result) {
            // For the write actions, success shows a toast and leaves the screen. Failure shows an
            // error and stays, and in both cases the code falls through to the shared steps at the
            // end.
            if(result.getActionCode() == TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER){
                if(result.getActionResult() == 0){
                    // Passes back the list position taken from the arguments, so the caller can
                    // update that row.
                    if (mFragment != null && mFragment instanceof TeamFolderFragment) {
                        ((TeamFolderFragment) mFragment).updateTeamFolderListEventStatus(mModifyTeamFolderListPosition, TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER);
                    }

                    Toast.makeText(mActivity, getString(R.string.success), Toast.LENGTH_LONG).show();
                    mActivity.onBackPressed();
                } else {
                    showErrorMessage(TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER);
                }
            } else if(result.getActionCode() == TeamFolderOperationTaskDefineValue.ActionCode.SET_SHARE_MEMBER_LIST){
                if(result.getActionResult() == 0){
                    Toast.makeText(mActivity, getString(R.string.success), Toast.LENGTH_LONG).show();
                    mActivity.onBackPressed();
                } else {
                    showErrorMessage(TeamFolderOperationTaskDefineValue.ActionCode.SET_SHARE_MEMBER_LIST);
                }
            } else if (result.getActionCode() == TeamFolderOperationTaskDefineValue.ActionCode.SHARE_TO){
                if(result.getActionResult() == 0){
                    Toast.makeText(mActivity, getString(R.string.success), Toast.LENGTH_LONG).show();
                    mActivity.onBackPressed();
                } else {
                    showErrorMessage(TeamFolderOperationTaskDefineValue.ActionCode.SHARE_TO);
                }
            } else if(result.getActionResult() == 0){
                TeamFolderInfo teamFolderInfo = result.getTeamFolderInfo();
                if(teamFolderInfo != null){
                    // GET_AD_INFO always stores the AD list. On a refresh it also rebuilds the
                    // spinner and returns early, so message 2 is left to the user-list task that
                    // follows.
                    if(result.getActionCode() == TeamFolderOperationTaskDefineValue.ActionCode.GET_AD_INFO){
                        mAdListInfo = teamFolderInfo.getAdInfo();

                        if(mRefresh){
                            mRefresh = false;
                            prepareUserTypeInfoList(mAdListInfo);
                            // Posted rather than called directly, so the page-1 load runs on the
                            // main thread after this callback returns.
                            mHandler.postDelayed(getUserListInfoRunnable,100);
                            return;
                        }
                    } else if(result.getActionCode() == TeamFolderOperationTaskDefineValue.ActionCode.GET_USER_LIST){
                        // User-list results are merged into the maps, and the merge then updates
                        // the shown list.
                        qbox_get_user_list userListInfo = teamFolderInfo.getUserListInfo();
                        putUserListInfoToUserListMap(userListInfo);
                    }
                } else {

                    // A successful code without team folder info clears the list and shows the
                    // empty notice.
                    setFileList(null, 0, false);
                }
            } else {

                // Any failed read result also clears the list.
                setFileList(null, 0, false);
            }
            // Shared steps for every result except the refresh path: drop search focus, recheck
            // Apply, and send message 2.
            clearSearchViewFocus();
            setApplyBtnEnabled();
            mLoadingHandler.sendEmptyMessage(2);
        }

        @Override
        public void onCancelled() {
            // Cancellation shows the empty notice and sends message 2.
            initCancelledNoticeView();
            mLoadingHandler.sendEmptyMessage(2);
        }
    };

    private Runnable getUserListInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // Always a page-1 load for the type selected at the moment it runs.
            doGetUserListInfoOperation(false);
        }
    };

    /*******************************TaskAncCallback*********************************************************/
    private void doGetAdInfoOperation(){
        // Only one task may run at a time, so a second request is dropped rather than queued.
        if(mOperationTask != null){
            if (mOperationTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                return;
            }
        }
        // Fetching AD info takes no parameters.
        TeamFolderOperationTaskParam taskParam = new TeamFolderOperationTaskParam.Builder().build();
        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.GET_AD_INFO);
    }

    private void doGetUserListInfoOperation(boolean getMore) {
        // A dropped request leaves the page number and mGetMoreData unchanged.
        if(mOperationTask != null){
            if (mOperationTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                return;
            }
        }
        mGetMoreData = getMore;
        // A fresh load, whether from a type change, a search or a refresh, restarts at page 1 and
        // forgets the scroll position. Otherwise the next page is requested.
        if(getMore == false){
            mCurrentPage = 1;
            mResumePosition = -1;
        } else {
            mCurrentPage++;
        }

        // Example: page 3 with a page size of 100 gives lower 200 and upper 300.
        int lower = (mCurrentPage-1) * mPageSize;
        int upper = mCurrentPage * mPageSize;
        // Index 0 requests local users and every other index requests domain users. For the
        // generic domain entry, the netbios and domain values stay empty.
        QtsFileStationDefineValue.UserType userType = getCurrentUserType();
        AdInfoDatasResult domain = getCurrentAdInfo();
        String netbios = "";
        String domainName = "";
        if(domain != null){
            netbios = getCurrentAdInfo().getNetbios();
            domainName = getCurrentAdInfo().getDomain();
        }

        TeamFolderOperationTaskParam taskParam = new TeamFolderOperationTaskParam.Builder()
                .setLower(lower)
                .setUpper(upper)
                .setUserType(userType)
                .setNetbios(netbios)
                .setDomain(domainName)
                .setFilter(mFilterName)
                .build();

        // The result is handled in mOperationTaskCallback, which merges it through
        // putUserListInfoToUserListMap.
        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.GET_USER_LIST);
    }

    private void doShareToOperation(ArrayList<String> selectedList) {
        if(mOperationTask != null){
            if (mOperationTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                return;
            }
        }
        // A null or empty list starts no task.
        if(selectedList == null) {
            return;
        }

        int userNumber = selectedList.size();
        if(userNumber <1) {
            return;
        }

        // Only user names, their count and the folder path are sent, with no user type per name.
        TeamFolderOperationTaskParam taskParam = new TeamFolderOperationTaskParam.Builder()
                .setUserNumber(userNumber)
                .setUserList(selectedList)
                .setFolderPath(mShareFolderPath)
                .build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, taskParam, mOperationTaskCallback);
        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.SHARE_TO);
    }

    private void applyBtnProcess() {
        // Message 1 is sent up front. Every return path below either sends message 2 or starts the
        // share task, whose completion sends it.
        mLoadingHandler.sendEmptyMessage(1);
        //To check if any changes here
        ArrayList<String> selectedList = new ArrayList<>();
        HashMap<String, UserInformation> finalUserListMap = new HashMap<>();

        // Merges every loaded user from all pages and types into one map keyed by name. The local
        // map goes in first, so a domain user with the same name replaces the local entry.
        if(mLocalUserListMap != null && mLocalUserListMap.size() > 0){
            finalUserListMap.putAll(mLocalUserListMap);
        }

        // Per-domain AD maps are used only while AD records exist. Otherwise the generic domain
        // map is used instead.
        if(mAdListInfo != null && mAdListInfo.getAdInfoDatasResult().size() > 0){
            if(mAdUserListMap != null && mAdUserListMap.size() > 0) {
                for (Map.Entry<String, HashMap<String, UserInformation>> data : mAdUserListMap.entrySet()) {
                    HashMap<String, UserInformation> datax = data.getValue();
                    if (datax != null && datax.size() > 0) {
                        finalUserListMap.putAll(datax);
                    }
                }
            }
        } else {
            if(mDomainUserListMap != null && mDomainUserListMap.size() > 0){
                finalUserListMap.putAll(mDomainUserListMap);
            }
        }

        for (HashMap.Entry<String,UserInformation> pair : finalUserListMap.entrySet()) {
            UserInformation value = pair.getValue();
            // Only flag 1 is sent. Entries flagged -1 are skipped and entries flagged 0 are simply
            // not added.
            if(value.getSelected() == -1){
                continue;
            }
            String name = value.getUserInfo().getName();
            if(value.getSelected() == 1){
                selectedList.add(name);
            }
        }

        if(selectedList.size() > 0) {
            // Example: 101 selected names shows the limit toast and sends nothing.
            if(selectedList.size() > QSYNC_MAX_SHARETO_USER_NUM) {
                String msg = mActivity.getString(R.string.the_maximum_nubmer_of_the_users_you_can_select_here_is_100);
                QCL_HelperUtil.toastMessage(mActivity, msg, Toast.LENGTH_SHORT);
                mLoadingHandler.sendEmptyMessage(2);
                return;
            }
            doShareToOperation(selectedList);
        } else {
            mLoadingHandler.sendEmptyMessage(2);
            mActivity.onBackPressed();
        }

    }
    /**********************************data process***********************************************/
    private QtsFileStationDefineValue.UserType getCurrentUserType(){
        // Only position 0 is local. Both AD entries and the generic domain entry count as domain
        // users.
        QtsFileStationDefineValue.UserType userType = QtsFileStationDefineValue.UserType.LOCAL_USER;
        if(mCurrentUserTypeIdx >USER_TYPE_IDX_LOCAL){
            userType = QtsFileStationDefineValue.UserType.DOMAIN_USER;
        }
        return userType;
    }

    /**
     * Label stored on each UserInformation. It falls back to the local label when the index is out
     * of range.
     */
    private String getUserTypeString() {
        String string = mActivity.getString(R.string.local_users);
        if(mCurrentUserTypeIdx< mUserTypeInfoList.size()){
            string = mUserTypeInfoList.get(mCurrentUserTypeIdx).userType;
        }
        return string;
    }

    /**
     * Returns null for the local entry, for the generic domain entry (recognised by its label) and
     * for out-of-range indexes.
     */
    private AdInfoDatasResult getCurrentAdInfo() {
        AdInfoDatasResult result = null;
        if(mCurrentUserTypeIdx > USER_TYPE_IDX_LOCAL && mCurrentUserTypeIdx < mUserTypeInfoList.size()){
            UserTypeInfo typeInfo = mUserTypeInfoList.get(mCurrentUserTypeIdx);
            if(!typeInfo.userType.equals(mActivity.getString(R.string.domain_users))){
                result = typeInfo.adInfo;
            }
        }
        return result;
    }

    /**
     * Picks the target map from the current spinner position: the local map, the AD domain's inner
     * map, or the generic domain map. Users already in the map keep their selected flag and get
     * fresh info and type. New users start at 0. The returned page lists these same objects in
     * server order, so a user selected earlier reappears still flagged 1 after paging or
     * searching.
     */
    private void putUserListInfoToUserListMap(qbox_get_user_list userListInfo) {
        ArrayList<UserInformation> currentUserList = new ArrayList<>();
        if(mCurrentUserTypeIdx == USER_TYPE_IDX_LOCAL){
            if(mLocalUserListMap == null){
                mLocalUserListMap = new HashMap<>();
                for(qbox_get_user_list.ShareUserInfo info : userListInfo.getUser()){
                    String userName = info.getName();
                    UserInformation user = new UserInformation();
                    user.setUserType(getUserTypeString());
                    user.setUserInfo(info);
                    user.setSelected(0);
                    mLocalUserListMap.put(userName,user);//Preparing the saving data
                    currentUserList.add(user);
                }
            } else {
                for(qbox_get_user_list.ShareUserInfo info : userListInfo.getUser()){
                    String userName = info.getName();
                    UserInformation user = mLocalUserListMap.get(userName);
                    if(user == null) {

                        user = new UserInformation();
                        user.setUserType(getUserTypeString());
                        user.setUserInfo(info);
                        user.setSelected(0);
                        mLocalUserListMap.put(userName, user);//Preparing the saving data
                    } else {
                        user.setUserType(getUserTypeString());
                        user.setUserInfo(info);
                    }
                    currentUserList.add(user);
                }
            }
        } else {
            // mCurrentUserTypeIdx must be within mUserTypeInfoList here.
            if(mUserTypeInfoList.get(mCurrentUserTypeIdx).adInfo != null){
                String domainName = mUserTypeInfoList.get(mCurrentUserTypeIdx).adInfo.getDomain();
                // The first AD result creates both the outer map and this domain's inner map.
                if(mAdUserListMap == null){
                    mAdUserListMap = new HashMap<>();
                    HashMap<String, UserInformation> adUserList = new HashMap<>();
                    for(qbox_get_user_list.ShareUserInfo info : userListInfo.getUser()){
                        String userName = info.getName();
                        UserInformation user = new UserInformation();
                        user.setUserType(getUserTypeString());
                        user.setUserInfo(info);
                        user.setSelected(0);
                        adUserList.put(userName,user);

                        currentUserList.add(user);
                    }
                    mAdUserListMap.put(domainName, adUserList);//Preparing the saving data
                } else {
                    // The first result for another AD domain gets its own new inner map.
                    HashMap<String, UserInformation> adUserList = mAdUserListMap.get(domainName);
                    if(adUserList == null){
                        adUserList = new HashMap<>();
                        for(qbox_get_user_list.ShareUserInfo info : userListInfo.getUser()){
                            String userName = info.getName();
                            UserInformation user = new UserInformation();
                            user.setUserType(getUserTypeString());
                            user.setUserInfo(info);
                            user.setSelected(0);
                            adUserList.put(userName,user);

                            currentUserList.add(user);
                        }
                        mAdUserListMap.put(domainName, adUserList);//Preparing the saving data
                    } else {
                        for(qbox_get_user_list.ShareUserInfo info : userListInfo.getUser()){
                            String userName = info.getName();
                            UserInformation user = adUserList.get(userName);
                            if(user == null) {
                                user = new UserInformation();
                                user.setUserType(getUserTypeString());
                                user.setUserInfo(info);
                                user.setSelected(0);
                                adUserList.put(userName,user);
                            } else {
                                user.setUserType(getUserTypeString());
                                user.setUserInfo(info);
                            }
                            currentUserList.add(user);
                        }
                    }
                }
            } else {
                if (mDomainUserListMap == null) {
                    mDomainUserListMap = new HashMap<>();
                    for (qbox_get_user_list.ShareUserInfo info : userListInfo.getUser()) {
                        String userName = info.getName();
                        UserInformation user = new UserInformation();
                        user.setUserType(getUserTypeString());
                        user.setUserInfo(info);
                        user.setSelected(0);
                        mDomainUserListMap.put(userName, user);//Preparing the saving data
                        currentUserList.add(user);
                    }
                } else {
                    for(qbox_get_user_list.ShareUserInfo info : userListInfo.getUser()){
                        String userName = info.getName();
                        UserInformation user = mDomainUserListMap.get(userName);
                        if(user == null) {

                            user = new UserInformation();
                            user.setUserType(getUserTypeString());
                            user.setUserInfo(info);
                            user.setSelected(0);
                            mDomainUserListMap.put(userName, user);//Preparing the saving data
                        } else {
                            user.setUserType(getUserTypeString());
                            user.setUserInfo(info);
                        }
                        currentUserList.add(user);
                    }
                }
            }
        }

        boolean getMore = false;
        // A result is appended only when it answers a next-page request and contains users.
        if(mGetMoreData == true && userListInfo.getUser().size() > 0 ){
            getMore = true;
        }

        // The server's total goes to setFileList, which raises it to the loaded count if needed.
        setFileList(currentUserList, userListInfo.getTotal(), getMore);
    }

    /**
     * Case-sensitive match against the server profile username. A null or empty name is never
     * treated as the owner.
     */
    private boolean isOwnerUser(String userName){
        if(mServer == null || userName == null || userName.equals("")){
            return false;
        }
        return mServer.getUsername().equals(userName);
    }

    /**
     * Finds the map entry the same way putUserListInfoToUserListMap stored it. AD lookups happen
     * only when the record's netbios name is non-empty. A user not found in the map is ignored.
     */
    private void changeUserListMapSelectedInfo(String userName, boolean isSelected, int userTypeIdx, AdInfoDatasResult domainInfo) {
        if(userName == null || userName.equals("") || userTypeIdx < 0){
            return;
        }
        UserInformation user = null;
        if(userTypeIdx == USER_TYPE_IDX_LOCAL){
            user = mLocalUserListMap.get(userName);
        } else {
            if (domainInfo != null) {
                if(!domainInfo.getNetbios().equals("")){
                    String domainName = domainInfo.getDomain();
                    HashMap<String, UserInformation> adUserList = mAdUserListMap.get(domainName);
                    if(adUserList != null) {
                        user = adUserList.get(userName);
                    }
                }
            } else {
                user = mDomainUserListMap.get(userName);
            }
        }

        if(user != null){
            user.setSelected(isSelected ? 1 : 0);
        }
    }

    private String getShareFolderName(String currentPath){
        String shareFolderName = "";
        if(currentPath == null) return shareFolderName;
        // One trailing slash is removed first, so "/Team/Docs/" splits to "", "Team", "Docs" and
        // returns "Docs". For "/", the result is "" because the last segment is empty.
        if(currentPath.endsWith("/")) currentPath = currentPath.substring(0, currentPath.length()-1);
        String []splitPath = currentPath.split("/");
        if(splitPath != null && splitPath.length >0 && !splitPath[splitPath.length-1].equals("")) {
            shareFolderName = splitPath[splitPath.length - 1];
        }
        return shareFolderName;
    }

    /**
     * SET_SHARE_MEMBER_LIST and SHARE_TO share the same message. Any other code shows nothing.
     */
    private void showErrorMessage(TeamFolderOperationTaskDefineValue.ActionCode actionCode) {
        String message;
        switch (actionCode) {
            case UNSHARE_TEAM_FOLDER:
                message = String.format(mActivity.getString(R.string.failed_to_unshare_the_folder), mShareFolderName);
                break;
            case SET_SHARE_MEMBER_LIST:
                message = String.format(mActivity.getString(R.string.updating_team_folder_failed), mShareFolderName);
                break;
            case SHARE_TO:
                message = String.format(mActivity.getString(R.string.updating_team_folder_failed), mShareFolderName);
                break;
            default:
                message = "";
                break;
        }
        if (message.length() > 0) {
            QCL_HelperUtil.toastMessage(mActivity, message, Toast.LENGTH_SHORT);
        }
    }
    /******************************Internal Class***************************************************/

    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {
        /**
         * Returning false leaves the key event unconsumed by this listener.
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // back key is implemented here but do nothing.
            return false;
        }
    }

    /**
     * A spinner label plus its AD record. The record is null for the local entry and for the
     * generic domain entry.
     */
    class UserTypeInfo{
        String userType;
        AdInfoDatasResult adInfo;
    }

    /**
     * Snapshot of the unfiltered list, taken when a search starts. Every field is set from the
     * live values before it is read.
     */
    class SavedInfo {
        ArrayList<UserInformation> userInfoList = null;
        int total = 0;
        int resumePosition = 0;
        int currentPage = 0;
    }

}
