/*
 * Lists the users of one user type with their membership of the shared folder and keeps the user's
 * ticks in mMemberMaps, one map per type label, so the choices outlive the list shown. Every NAS
 * call runs through a single TeamFolderOperationAsyncTask with an action code, any new call is
 * dropped while one is running, and results come back to mOperationTaskCallback. Refresh first
 * asks for the AD domains, whose reply rebuilds the user types and spinner and then loads page 1;
 * scrolling to the end asks for the next page, and a search or type change reloads page 1. Apply
 * turns the ticks into invite and removal changes through collectChanges, and both Apply and
 * Unshare leave the screen on success.
 */
package com.zendavel.qsyncpro.teamfolder;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.filestation.AdInfoDatasResult;
import com.zendavel.qsyncpro.filestation.AdInfoResponse;
import com.zendavel.qsyncpro.filestation.QtsFileStationDefineValue;
import com.zendavel.qsyncpro.filestation.ShareMemberInfo;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Edits who a shared team folder is shared with. The user types are listed as on
 * ShareToUserSettingFragment (local users, then one entry per AD domain or one generic domain
 * entry); for the chosen type the NAS lists its users, 100 a page, each with its membership
 * (invited, accepted, declined, left, or none). Ticking a row invites the user, unticking an
 * invited or accepted member removes them; the choices are kept per type, so they survive paging,
 * switching type and searching. Apply sends only the changes; Unshare stops sharing the folder.
 */
public class ModifyShareMemberSettingFragment extends Fragment implements SearchView.OnQueryTextListener {
    private static final String TAG = "ModifyShareMemberSettingFragment - ";
    /**
     * Spinner index of local users; every higher index is a domain type.
     */
    private static final int USER_TYPE_IDX_LOCAL = 0;
    /**
     * Users asked for per page; page n covers (n-1)*100 to n*100.
     */
    private static final int PAGE_SIZE = 100;

    public static final String BUNDLE_PARAM_SHARE_ID = "share_id";
    public static final String BUNDLE_PARAM_SHARE_FOLDER_PATH = "share_folder_path";
    public static final String BUNDLE_PARAM_POSITION = "position";

    private Activity mActivity = null;
    private View mRootView = null;
    private QCL_Server mServer = null;
    /**
     * The fragment that opened this one, set in newInstance rather than in the arguments; when it
     * is a TeamFolderFragment, a successful unshare updates its list row.
     */
    private Fragment mFragment = null;
    private OperationTaskInitInfo mTaskInitInfo = null;
    /**
     * The one task the screen runs at a time; isTaskRunning reads its status before any new call
     * starts.
     */
    private TeamFolderOperationAsyncTask mOperationTask = null;
    /**
     * Drives the waiting dialog from the task callback; its pending messages are dropped in
     * onDestroyView.
     */
    private Handler mLoadingHandler = null;
    /**
     * Runs the first page load after the domains reply, once that task's callback has returned.
     */
    private final Handler mHandler = new Handler();

    private ListView mMemberListView = null;
    private ViewGroup mEmptyNotice = null;
    private TextView mNumberOfItems = null;
    private SearchView mSearchView = null;
    private TextView mApplyBtn = null;
    private ModifyShareMemberSettingAdapter mAdapter = null;

    private String mShareId = "";
    private String mShareFolderPath = "";
    private String mShareFolderName = "";
    /**
     * Row of the folder in the opening list, passed along when unsharing; -1 when not given.
     */
    private int mTeamFolderListPosition = -1;

    private AdInfoResponse mAdListInfo = null;
    /** Spinner labels and the domain each stands for (null for local and generic domain users). */
    private final ArrayList<String> mUserTypeLabels = new ArrayList<>();
    /**
     * Parallel to mUserTypeLabels: the same index stands for the same user type.
     */
    private final ArrayList<AdInfoDatasResult> mUserTypeDomains = new ArrayList<>();
    /**
     * Index into both lists; reset to local when the list of types shrinks below it.
     */
    private int mCurrentUserTypeIdx = USER_TYPE_IDX_LOCAL;
    /** Per user-type label, the users listed so far by name, with the user's choice. */
    private final HashMap<String, LinkedHashMap<String, ShareMemberInformation>> mMemberMaps = new HashMap<>();
    /**
     * Members shown now, in the order the NAS listed them; the objects are the same ones held in
     * mMemberMaps, so a tick changes both.
     */
    private ArrayList<ShareMemberInformation> mCurrentMemberList = null;

    /**
     * Total users the NAS reports for the current type and filter, never below the count shown.
     */
    private int mTotalCount = 0;
    /**
     * 1-based page last asked for; goes up by one per scroll load and back to 1 on a fresh load.
     */
    private int mCurrentPage = 1;
    /**
     * Last scroll position, read when scrolling stops to see whether the end of the list is
     * reached.
     */
    private int mFirstVisibleItem = 0;
    private int mVisibleItemCount = 0;
    private int mListViewTotalItemCount = 0;
    /**
     * Set on the first onStart so only that start loads; later starts rebuild the views from what
     * is held.
     */
    private boolean mInit = false;
    /**
     * Whether the request in flight adds a page rather than replacing the list.
     */
    private boolean mGetMoreData = false;
    /**
     * True from refresh until the GET_AD_INFO reply is handled; only then does that reply load the
     * first page.
     */
    private boolean mRefresh = true;
    /**
     * Filter sent with each page request; set on submit and cleared when the search field is
     * emptied.
     */
    private String mFilterName = "";

    public static ModifyShareMemberSettingFragment newInstance(String shareId, String teamFolderPath, int position, Fragment f) {
        ModifyShareMemberSettingFragment fragment = new ModifyShareMemberSettingFragment();
        // Not part of the arguments, so a fragment the system recreates has no opener.
        fragment.mFragment = f;
        Bundle args = new Bundle();
        args.putString(BUNDLE_PARAM_SHARE_ID, shareId);
        args.putString(BUNDLE_PARAM_SHARE_FOLDER_PATH, teamFolderPath);
        args.putInt(BUNDLE_PARAM_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The host activity must implement IServer; the cast throws otherwise.
        mServer = ((IServer) mActivity).getServer();
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);
        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, mActivity.getString(R.string.loading), false, new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves key events to the dialog's own handling.
                return false;
            }
        });
        Bundle args = getArguments();
        if (args != null) {
            mShareId = args.getString(BUNDLE_PARAM_SHARE_ID, "");
            mShareFolderPath = args.getString(BUNDLE_PARAM_SHARE_FOLDER_PATH, "");
            mTeamFolderListPosition = args.getInt(BUNDLE_PARAM_POSITION, -1);
        }
        // The name is worked out once from the path, for the header and the messages.
        mShareFolderName = getShareFolderName(mShareFolderPath);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start loads from the NAS; later starts show what was loaded on the new views.
        initUI();
        if (!mInit) {
            mInit = true;
            refresh();
        } else {
            prepareUserTypeSpinner();
            setMemberList(mCurrentMemberList, mTotalCount, false);
        }
    }

    @Override
    public void onDestroyView() {
        // Pending dialog messages and the posted page load are dropped so neither runs against
        // views that are gone.
        mLoadingHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    // ------------------------------------------------------------------ UI

    private void initUI() {
        ((TextView) mRootView.findViewById(R.id.textView_folder_info)).setText(mShareFolderName);
        // Views are looked up again on every start, since onDestroyView drops the old ones while
        // the fragment lives on.
        mMemberListView = (ListView) mRootView.findViewById(R.id.list_view);
        mEmptyNotice = (ViewGroup) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        mNumberOfItems = (TextView) mRootView.findViewById(R.id.textView_itemNumbers);
        mSearchView = (SearchView) mRootView.findViewById(R.id.search_view);
        mApplyBtn = (TextView) mRootView.findViewById(R.id.view_applyBtn);
        TextView unshareBtn = (TextView) mRootView.findViewById(R.id.view_unshareBtn);
        unshareBtn.setVisibility(View.VISIBLE);
        unshareBtn.setOnClickListener(mBtnClickEvent);
        mRootView.findViewById(R.id.view_cancelBtn).setOnClickListener(mBtnClickEvent);
        mApplyBtn.setOnClickListener(mBtnClickEvent);
        mMemberListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mMemberListView.setOnItemClickListener(mItemClickEvent);
        mMemberListView.setOnScrollListener(mScrollEvent);
        // The adapter starts from the list already held, null on the first start, and gets its
        // data through setMemberList later.
        mAdapter = new ModifyShareMemberSettingAdapter(mActivity, mServer, mCurrentMemberList);
        mMemberListView.setAdapter(mAdapter);

        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("");
        mSearchView.clearFocus();
        // Apply reflects ticks kept from earlier starts right away.
        setApplyBtnEnabled();
    }

    /** Index 0 local users, then one entry per domain of the NAS, or one generic domain entry. */
    private void prepareUserTypeList(AdInfoResponse adInfo) {
        mUserTypeLabels.clear();
        mUserTypeDomains.clear();
        mUserTypeLabels.add(mActivity.getString(R.string.local_users));
        mUserTypeDomains.add(null);
        // Example: a NAS with two domains gives three types, local plus one per domain; no domain
        // info, or a failed request, gives two, local plus a generic domain entry with no domain.
        if (adInfo != null && adInfo.getAdInfoDatasResult().size() > 0) {
            for (AdInfoDatasResult domain : adInfo.getAdInfoDatasResult()) {
                mUserTypeLabels.add(domain.getNetbios() + " " + mActivity.getString(R.string.users));
                mUserTypeDomains.add(domain);
            }
        } else {
            mUserTypeLabels.add(mActivity.getString(R.string.domain_users));
            mUserTypeDomains.add(null);
        }
        // Keeps the index valid when a refresh finds fewer domains than before.
        if (mCurrentUserTypeIdx >= mUserTypeLabels.size()) {
            mCurrentUserTypeIdx = USER_TYPE_IDX_LOCAL;
        }
        prepareUserTypeSpinner();
    }

    private void prepareUserTypeSpinner() {
        Spinner spinner = (Spinner) mRootView.findViewById(R.id.spinner_user_type);
        // The adapter gets a copy of the labels, so a later change to mUserTypeLabels shows only
        // after another call here.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, new ArrayList<>(mUserTypeLabels));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The listener is set after the selection, so restoring it loads nothing by itself.
        spinner.setOnItemSelectedListener(null);
        spinner.setAdapter(adapter);
        if (mCurrentUserTypeIdx < mUserTypeLabels.size()) {
            // Passing false restores the selection without the spinner's animation.
            spinner.setSelection(mCurrentUserTypeIdx, false);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the type already shown loads nothing; a new type loads its page 1 with
                // the current filter.
                if (position != mCurrentUserTypeIdx) {
                    mCurrentUserTypeIdx = position;
                    doGetMemberListOperation(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * With getMore the page is added to the list shown, else it replaces it. The total never drops
     * below the count shown; an empty list shows the empty notice.
     */
    private void setMemberList(ArrayList<ShareMemberInformation> list, int totalCount, boolean getMore) {
        // A page is added only when more was asked for and a list is already shown; anything else,
        // a null list included, replaces it.
        if (getMore && mCurrentMemberList != null && list != null) {
            mCurrentMemberList.addAll(list);
        } else {
            mCurrentMemberList = list;
        }
        int size = mCurrentMemberList == null ? 0 : mCurrentMemberList.size();
        // Example: 100 rows shown and the NAS reporting 250 keeps 250; reporting 80 while 100 are
        // shown gives 100; no rows gives 0.
        mTotalCount = size == 0 ? 0 : Math.max(totalCount, size);
        // Before the views exist only the state is stored; onStart shows it later.
        if (mMemberListView == null) {
            return;
        }
        mMemberListView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        mEmptyNotice.setVisibility(size > 0 ? View.GONE : View.VISIBLE);
        if (mCurrentMemberList != null) {
            mAdapter.setData(mCurrentMemberList);
        } else {
            mAdapter.setData(new ArrayList<ShareMemberInformation>());
        }
        mAdapter.notifyDataSetChanged();
        setNumberOfItemsText(size, mTotalCount, false);
        setApplyBtnEnabled();
    }

    /** "100/250 items", with the loading text while the next page is asked for. */
    private void setNumberOfItemsText(int size, int total, boolean isLoading) {
        String text = size + "/" + total + " " + mActivity.getString(R.string.items);
        if (isLoading) {
            text += " " + mActivity.getString(R.string.str_loading);
        }
        mNumberOfItems.setText(text);
    }

    /** Apply is enabled while a choice differs from what the NAS has. */
    private void setApplyBtnEnabled() {
        if (mApplyBtn != null) {
            // collectChanges walks every listed user of every type, so each call is one pass over
            // all loaded users.
            mApplyBtn.setEnabled(!collectChanges().isEmpty());
        }
    }

    private void clearSearchViewFocus() {
        if (mSearchView != null) {
            mSearchView.clearFocus();
            // Also hides the keyboard the search field opened.
            QCL_ScreenUtil.hideSoftInput(mActivity, mSearchView.getWindowToken());
        }
    }

    // ------------------------------------------------------------------ search

    @Override
    public boolean onQueryTextSubmit(String query) {
        mFilterName = query == null ? "" : query;
        // A submitted search restarts at page 1 of the current type; returning true keeps the
        // SearchView from handling the submit itself.
        doGetMemberListOperation(false);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typed text filters on submit only; clearing the field lists all users again.
        if (newText == null || newText.length() == 0) {
            if (mFilterName.length() > 0) {
                mFilterName = "";
                doGetMemberListOperation(false);
            }
            return true;
        }
        // Non-empty changes are left to the SearchView's default behaviour.
        return false;
    }

    // ------------------------------------------------------------------ data

    private String getCurrentUserTypeLabel() {
        // Until the domains reply builds the labels, the local users label is used as the map key.
        return mCurrentUserTypeIdx < mUserTypeLabels.size() ? mUserTypeLabels.get(mCurrentUserTypeIdx)
                : mActivity.getString(R.string.local_users);
    }

    private AdInfoDatasResult getCurrentDomain() {
        return mCurrentUserTypeIdx < mUserTypeDomains.size() ? mUserTypeDomains.get(mCurrentUserTypeIdx) : null;
    }

    /**
     * Merges a page into the map of the current type: a user listed before keeps the choice made
     * and takes the NAS's new state; a new one starts unchanged (-1).
     */
    private void putMemberListToMap(ArrayList<ShareMemberInfo> page, int total) {
        String label = getCurrentUserTypeLabel();
        // Maps are keyed by the type's label, so the same user name under local and under a domain
        // is kept apart.
        LinkedHashMap<String, ShareMemberInformation> map = mMemberMaps.get(label);
        if (map == null) {
            map = new LinkedHashMap<>();
            mMemberMaps.put(label, map);
        }
        ArrayList<ShareMemberInformation> current = new ArrayList<>();
        for (ShareMemberInfo info : page) {
            ShareMemberInformation member = map.get(info.getName());
            if (member == null) {
                member = new ShareMemberInformation();
                // -1 means no choice made; collectChanges skips such members.
                member.setSelected(-1);
                map.put(info.getName(), member);
            }
            member.setUserType(label);
            member.setShareMemberUserInfo(info);
            current.add(member);
        }
        // Only a non-empty page of a get-more request is appended; page 1, a search or a type
        // change replaces the list.
        setMemberList(current, total, mGetMoreData && page.size() > 0);
    }

    /**
     * The changes to send, over every type listed: users chosen and not invited yet (invite), and
     * invited or accepted users unticked (removal, with their event).
     */
    private ArrayList<ShareMemberInfo> collectChanges() {
        ArrayList<ShareMemberInfo> changes = new ArrayList<>();
        for (Map<String, ShareMemberInformation> map : mMemberMaps.values()) {
            for (ShareMemberInformation member : map.values()) {
                ShareMemberInfo info = member.getShareMemberUserInfo();
                // Unchanged members, rows without NAS info and the signed-in user never produce a
                // change.
                if (member.getSelected() == -1 || info == null || isOwnerUser(info.getName())) {
                    continue;
                }
                boolean memberOnNas = member.isMemberOnNas();
                if (member.getSelected() == 1 && !memberOnNas) {
                    // Example: a user ticked (1) who is not a member on the NAS is invited, with
                    // the event ID from that user's NAS info.
                    changes.add(new ShareMemberInfo(info.getName(), ShareMemberInfo.EventAction.INVITE, info.getEventId()));
                } else if (member.getSelected() == 0 && memberOnNas) {
                    changes.add(new ShareMemberInfo(info.getName(), ShareMemberInfo.EventAction.KICK_OUT, info.getEventId()));
                }
            }
        }
        return changes;
    }

    private boolean isOwnerUser(String userName) {
        // Compares with the account the server was signed in with; null or empty names never
        // match.
        return mServer != null && userName != null && !userName.isEmpty() && userName.equals(mServer.getUsername());
    }

    /** The last segment of the path: "/Team/Docs/" gives "Docs". */
    private static String getShareFolderName(String path) {
        if (path == null) {
            return "";
        }
        String trimmed = path;
        // All trailing slashes are removed first, so "/Team/Docs//" also gives "Docs".
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        // Trace: "/Team/Docs" has its last slash at index 5, giving "Docs"; a path with no slash
        // is returned whole, and "/" gives "".
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    private void showErrorMessage(TeamFolderOperationTaskDefineValue.ActionCode actionCode) {
        String message = "";
        if (actionCode == TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER) {
            message = String.format(mActivity.getString(R.string.failed_to_unshare_the_folder), mShareFolderName);
        } else if (actionCode == TeamFolderOperationTaskDefineValue.ActionCode.SET_SHARE_MEMBER_LIST) {
            message = String.format(mActivity.getString(R.string.updating_team_folder_failed), mShareFolderName);
        }
        // Other action codes show no message.
        if (message.length() > 0) {
            QCL_HelperUtil.toastMessage(mActivity, message, Toast.LENGTH_SHORT);
        }
    }

    // ------------------------------------------------------------------ events

    private void refresh() {
        // The domains come first; their reply rebuilds the user types and loads the first page.
        mRefresh = true;
        // Dropped by doOperation while another task runs; mRefresh then stays true for the next
        // GET_AD_INFO reply.
        doOperation(TeamFolderOperationTaskDefineValue.ActionCode.GET_AD_INFO, new TeamFolderOperationTaskParam.Builder().build());
    }

    private final AdapterView.OnItemClickListener mItemClickEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks beyond the held list are ignored.
            if (mCurrentMemberList == null || position >= mCurrentMemberList.size()) {
                return;
            }
            ShareMemberInformation member = mCurrentMemberList.get(position);
            // Rows without NAS info and the signed-in user's own row cannot be changed.
            if (member.getShareMemberUserInfo() == null || isOwnerUser(member.getShareMemberUserInfo().getName())) {
                return;
            }
            // The new choice is the opposite of isMember, so each tap flips the row between 1 and
            // 0; a tapped row never returns to -1.
            member.setSelected(member.isMember() ? 0 : 1);
            mAdapter.notifyDataSetChanged();
            setApplyBtnEnabled();
        }
    };

    private final AbsListView.OnScrollListener mScrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // At the end of a list that the NAS has more users for, the next page is asked for.
            if (scrollState == SCROLL_STATE_IDLE && mFirstVisibleItem + mVisibleItemCount >= mListViewTotalItemCount - 1
                    && mCurrentMemberList != null && mTotalCount > mCurrentMemberList.size()) {
                // Example: with 100 rows loaded, 90 as the first visible and 10 visible gives 100
                // ≥ 99, so page 2 is asked for when the NAS reported more than 100.
                setNumberOfItemsText(mCurrentMemberList.size(), mTotalCount, true);
                doGetMemberListOperation(true);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Only stored here; the decision to load waits until scrolling stops.
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
            mListViewTotalItemCount = totalItemCount;
        }
    };

    private final View.OnClickListener mBtnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.view_applyBtn) {
                ArrayList<ShareMemberInfo> changes = collectChanges();
                if (changes.isEmpty()) {
                    // With no changes, Apply just leaves the screen, as Cancel does.
                    mActivity.onBackPressed();
                } else {
                    doOperation(TeamFolderOperationTaskDefineValue.ActionCode.SET_SHARE_MEMBER_LIST,
                            new TeamFolderOperationTaskParam.Builder().setShareId(mShareId).setMemberList(changes).build());
                }
            } else if (id == R.id.view_cancelBtn) {
                mActivity.onBackPressed();
            } else if (id == R.id.view_unshareBtn) {
                QBU_DialogManagerV2.showMessageDialog(mActivity, mActivity.getString(R.string.team_folder_manager),
                        mActivity.getString(R.string.team_folder_unshare_folder, mShareFolderName), false, "", null,
                        R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position goes along so a success can update that row of the
                                // opening list.
                                doOperation(TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER,
                                        new TeamFolderOperationTaskParam.Builder().setShareId(mShareId)
                                                .setPosition(mTeamFolderListPosition).build());
                            }
                        }, null);
            }
        }
    };

    private final TeamFolderOperationTaskCallback mOperationTaskCallback = new TeamFolderOperationTaskCallback() {
        @Override
        public void onPreparing() {
            mLoadingHandler.sendEmptyMessage(1);
        }

        @Override
        public void onCompleted(TeamFolderOperationTaskResult result) {
            TeamFolderOperationTaskDefineValue.ActionCode actionCode = result.getActionCode();
            TeamFolderInfo info = result.getTeamFolderInfo();
            // Apply and Unshare leave the screen on success, and on failure stay on it after the
            // error message.
            if (actionCode == TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER
                    || actionCode == TeamFolderOperationTaskDefineValue.ActionCode.SET_SHARE_MEMBER_LIST) {
                mLoadingHandler.sendEmptyMessage(2);
                if (result.getActionResult() == 0) {
                    if (actionCode == TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER && mFragment instanceof TeamFolderFragment) {
                        ((TeamFolderFragment) mFragment).updateTeamFolderListEventStatus(mTeamFolderListPosition, actionCode);
                    }
                    Toast.makeText(mActivity, getString(R.string.success), Toast.LENGTH_LONG).show();
                    mActivity.onBackPressed();
                } else {
                    showErrorMessage(actionCode);
                }
                return;
            }
            if (actionCode == TeamFolderOperationTaskDefineValue.ActionCode.GET_AD_INFO) {
                // A failed domain request counts as no domains, leaving local users plus the
                // generic domain entry.
                mAdListInfo = result.getActionResult() == 0 ? info.getAdInfo() : null;
                if (mRefresh) {
                    mRefresh = false;
                    prepareUserTypeList(mAdListInfo);
                    // Posted: this task still counts as running inside its own callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doGetMemberListOperation(false);
                        }
                    });
                    // Returns before the focus and dialog steps below, which run when the page
                    // load's reply arrives.
                    return;
                }
            } else if (actionCode == TeamFolderOperationTaskDefineValue.ActionCode.GET_SHARE_MEMBER_LIST) {
                // A failed page clears the list shown; the choices in mMemberMaps stay.
                if (result.getActionResult() == 0 && info.getShareMemberList() != null) {
                    putMemberListToMap(info.getShareMemberList(), info.getTotalCounts());
                } else {
                    setMemberList(null, 0, false);
                }
            }
            clearSearchViewFocus();
            mLoadingHandler.sendEmptyMessage(2);
        }

        @Override
        public void onCancelled() {
            // A cancelled task leaves an empty list shown.
            setMemberList(null, 0, false);
            mLoadingHandler.sendEmptyMessage(2);
        }
    };

    // ------------------------------------------------------------------ tasks

    /**
     * One page of the current type's users with their membership: page 1, or the next one. The
     * upper end of the range is not included: page 1 is 0 to 100.
     */
    private void doGetMemberListOperation(boolean getMore) {
        // Checked before mCurrentPage moves, so a dropped request does not skip a page.
        if (isTaskRunning()) {
            return;
        }
        mGetMoreData = getMore;
        // Example: the third scroll load after page 1 asks for page 4, users 300 to 400; any other
        // load goes back to page 1.
        mCurrentPage = getMore ? mCurrentPage + 1 : 1;
        AdInfoDatasResult domain = getCurrentDomain();
        // Every index above local is a domain type; the generic entry has no domain, so it sends
        // an empty netbios and domain.
        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
                .setShareId(mShareId)
                .setLower((mCurrentPage - 1) * PAGE_SIZE)
                .setUpper(mCurrentPage * PAGE_SIZE)
                .setUserType(mCurrentUserTypeIdx > USER_TYPE_IDX_LOCAL ? QtsFileStationDefineValue.UserType.DOMAIN_USER
                        : QtsFileStationDefineValue.UserType.LOCAL_USER)
                .setNetbios(domain != null ? domain.getNetbios() : "")
                .setDomain(domain != null ? domain.getDomain() : "")
                .setFilter(mFilterName)
                .build();
        startTask(TeamFolderOperationTaskDefineValue.ActionCode.GET_SHARE_MEMBER_LIST, param);
    }

    /** Starts the action unless a task of this screen is running (then the request is dropped). */
    private void doOperation(TeamFolderOperationTaskDefineValue.ActionCode actionCode, TeamFolderOperationTaskParam param) {
        if (isTaskRunning()) {
            return;
        }
        startTask(actionCode, param);
    }

    private boolean isTaskRunning() {
        // Only RUNNING counts: a task is RUNNING from execute until after its onPostExecute or
        // onCancelled returns, hence the post in the GET_AD_INFO reply.
        return mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void startTask(TeamFolderOperationTaskDefineValue.ActionCode actionCode, TeamFolderOperationTaskParam param) {
        DebugLog.log(TAG + actionCode + " share " + mShareId);
        // Each call makes a new task, since an AsyncTask runs only once; the action code is its
        // execute argument.
        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(actionCode);
    }
}
