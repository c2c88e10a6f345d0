/*
 * Shows a tree of remote NAS folders, rooted at a path passed in the launching intent, so the user
 * can tick which folders stay in sync. onStart reads the start path, and init builds the tree and
 * submits a job that adds the single root node. Opening a node submits another job that lists its
 * subfolders page by page and adds them as children. The FilterDirManager blacklist is the shared
 * state: it sets each node's initial tick, and pressing OK or Save compares the tree against it.
 * Paths that changed state are then written back to it, and a background thread rescans or
 * disables the affected sync pairs.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.naturalSort.NaturalOrderComparator;
import com.zendavel.qsyncpro.common.treeView.BranchViewBinder;
import com.zendavel.qsyncpro.common.treeView.LeafViewBinder;
import com.zendavel.qsyncpro.common.treeView.RootViewBinder;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.KeepFileDateTimeDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.treeview.QBU_BranchNode;
import com.lanmetro.base.ui.widget.treeview.QBU_RootNode;
import com.lanmetro.base.ui.widget.treeview.QBU_TreeNode;
import com.lanmetro.base.ui.widget.treeview.QBU_TreeView;
import com.lanmetro.base.ui.widget.treeview.QBU_TreeViewBinder;
import com.lanmetro.base.ui.widget.treeview.QBU_TreeViewInterface;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Setup runs in onStart rather than onCreate, but the mIsInit flag means the tree and its jobs are
 * built only on the first start. Background jobs reach the UI through mActivity and guard every UI
 * update with an isDestroyed check.
 */
public final class PairFolderSelectSyncActivity extends CommonActionBarActivity {
    /**
     * Intent extra key for the remote path shown as the tree's root. If it is absent, mStartPath
     * stays as the empty string.
     */
    public static final String INTENT_START_PATH = "PairFolderSelectSyncActivity.start_path";
    /**
     * Name given to every QCL_ThreadPool this activity creates, both in init and when a node is
     * opened.
     */
    private final static String pool_name = "PairFolderSelectSyncActivity";
    private QBU_TreeView mTreeView;
    private RecyclerView recyclerView;
    /**
     * Set at the end of init so that later onStart calls skip rebuilding the tree.
     */
    private boolean mIsInit = false;
    /**
     * Created lazily and created again whenever it is null or has been shut down.
     */
    private QCL_ThreadPool mThreadPool = null;
    private String mStartPath = "";
    private Button mSelectDoneOkButton = null;
    /**
     * Also called from the Save menu item with a null view, so it must not use its View argument.
     */
    private View.OnClickListener mSelectDoneOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Implementation for "OK" button
            final String serverUniqueId = SystemConfig.getCurrentLoginServer(getApplicationContext());

            // newCheckedList holds ticked paths that were still blacklisted, meaning they were
            // switched on. newCheckedRootList holds the remote path of the sync pair found for
            // each of them.
            ArrayList<String> newCheckedList = new ArrayList<>();
            ArrayList<String> newCheckedRootList = new ArrayList<>();

            // The list fetched with true is handled as the ticked folders. The list fetched with
            // false, further down, is handled as the unticked ones.
            List<FileItem> newCheckedPathStrList = mTreeView.getItemDataList(true);
            for (FileItem item : newCheckedPathStrList) {
                String path = getObjectItemPath(item);
                // Only changes of state matter here: a ticked path that is already off the
                // blacklist needs no work.
                if (FilterDirManager.getInstance(mActivity).isPathInBlackList(serverUniqueId, path, false)) {
                    // When no pair folder is found, nothing is added to newCheckedRootList, so it
                    // can be shorter than newCheckedList.
                    PairFolderInfo pFInfo = FolderSyncPairManager.getInstance(mActivity).searchPairFolderInfo(serverUniqueId, path);
                    if (pFInfo != null) {
                        newCheckedRootList.add(pFInfo.remotePath);
                    }
                    newCheckedList.add(path);
                    // The blacklist row is removed at once on the UI thread, before any server
                    // work starts.
                    FilterDirManager.getInstance(mActivity).deleteBlackList(serverUniqueId, path, null);
                }
            }

            List<FileItem> withoutListStrList = mTreeView.getItemDataList(false);
            List<String> unCheckedPathList = new ArrayList<>();
            for (FileItem item : withoutListStrList) {
                String path = getObjectItemPath(item);
                if (!FilterDirManager.getInstance(mActivity).isPathInBlackList(serverUniqueId, path, false)) {
                    unCheckedPathList.add(path);
                    FilterDirManager.getInstance(mActivity).insertBlockPathNotDuplicated(serverUniqueId, path,
                            path.startsWith("qtf://"),
                            true, EnumUtil.DbBlackListAddBy.BY_SELECT_SYNC);
                }
            }
            withoutListStrList.clear();
            // The progress dialog is shown even when nothing changed, and finish() below closes
            // the screen either way.
            showProgressDialog(true, false, true, null);
            // The background thread starts only when at least one path changed state.
            if(newCheckedList.size()>0 || unCheckedPathList.size()>0) {
                // Apply the selection changes to the sync pairs in background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        QCL_Server server = new QBW_ServerController(mActivity).getServer(serverUniqueId);
                        // The session is acquired once and shared by the checked and unchecked
                        // branches below.
                        QCL_Session session = SessionManager.getSingletonObject().acquireSession(server,
                                new QBW_CommandResultController());
                        if (newCheckedList.size() > 0) {
                            for (String path : newCheckedList) {
                                // Team-folder paths are accepted first, before the session is
                                // checked for validity.
                                if (path.startsWith("qtf://")) {
                                    TeamFolderManager.getInstance().OnAcceptTeamFolder(session, mActivity, path, null);
                                }
                            }
                            // Returning here also skips the unchecked-path handling further down,
                            // so those pairs are not disabled in this run.
                            if(session == null || session.isValid() != true)
                            {
                                DebugLog.log("mSelectDoneOnclickListener session is null or not valid");
                                return;
                            }

                            // Maps each pair's remote path to its latest sync log index on the
                            // server.
                            HashMap<String, Long> qsyncMaxLogMulti = FolderSyncPairManager.getInstance(mActivity).getQsyncMaxLogMulti(session);
                            ArrayList<Long> logIndex = new ArrayList<Long>();
                            for (String path : newCheckedRootList) {
                                // Each root path must be a key in the map, because the Long value
                                // is auto-unboxed to a long. logIndex stays parallel to
                                // newCheckedRootList, index for index.
                                long index = qsyncMaxLogMulti.get(path);
                                logIndex.add(index);
                            }
                            // The parallel log-index and root lists, plus the re-enabled paths,
                            // drive a rescan of only those folders.
                            SyncFileManager.getInstance(mActivity).ReScanFolderSync(false, null, logIndex, newCheckedRootList, newCheckedList);
                        }
                        if(unCheckedPathList.size()>0) {
                            // Stored date-time data for the unticked paths is cleared and then
                            // written again, before their pairs are disabled.
                            KeepFileDateTimeDatabaseManager keepFileDbManager = KeepFileDateTimeDatabaseManager.getInstance();
                            keepFileDbManager.clearData(mActivity, unCheckedPathList, serverUniqueId);
                            keepFileDbManager.insertFileDateTime(unCheckedPathList);
                            for(String newUnCheckedRemotePath : unCheckedPathList)
                            {
                                boolean isTeamFolderPath = newUnCheckedRemotePath.startsWith("qtf://");
                                FolderSyncPairManager.getInstance(mActivity).disablePairFolder(newUnCheckedRemotePath, server, isTeamFolderPath);
                            }
                        }
                    }
                }).start();
            }
            // Runs without waiting for the worker thread, which keeps running after the activity
            // closes.
            finish();
        }
    };
    // TreeViewHolder Interface
    private QBU_TreeViewInterface treeViewInterface = new QBU_TreeViewInterface() {
        // Loads the children of the node being opened. The job name joins the server id and the
        // node name, so a second click while that listing is still running submits nothing. Nodes
        // with the same name also share a job name.
        @Override
        public void toggleClickOpen(QBU_TreeViewBinder.ViewHolder viewHolder, View clicked, QBU_TreeNode treeNode) {
            // Thread to populate folder list
            if(mThreadPool == null || mThreadPool.isShutdown()) {
                mThreadPool = new QCL_ThreadPool(pool_name, true);
            }
            String currentServerId = SystemConfig.getCurrentLoginServer(getApplicationContext());
            QBW_ServerController serverCtrl = new QBW_ServerController(getApplicationContext());
            QCL_Server s = serverCtrl.getServer(currentServerId);

            String jobName = currentServerId + treeNode.getNodeName();
            if (!mThreadPool.hasThreadByName(jobName)) {
                AddNodeRemoteFolderTask task = new AddNodeRemoteFolderTask(getApplicationContext(), s, treeNode, true);
                mThreadPool.SubmitJob(jobName, 0, task);
            }
        }

        @Override
        public void checked(QBU_TreeViewBinder.ViewHolder viewHolder, View checked, boolean isChecked, QBU_TreeNode treeNode) {
        }

        @Override
        public void itemClick(QBU_TreeViewBinder.ViewHolder viewHolder, View clicked, QBU_TreeNode treeNode) {
        }

        @Override
        public void toggled(final QBU_TreeViewBinder.ViewHolder viewHolder, View toggle, boolean isExpanded, final QBU_TreeNode treeNode) {
        }

        // Tree refreshes can be requested from worker threads, so the adapter update is posted to
        // the UI thread and skipped once the activity is destroyed.
        @Override
        public void onRefresh() {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null && !mActivity.isDestroyed()) {
                            mTreeView.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };

    public PairFolderSelectSyncActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Drops all tree nodes so the tree view releases them when the screen goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTreeView != null) {
            mTreeView.removeAllTreeNode();
        }
    }

    /**
     * The start path is read on every start, but init only uses it the first time.
     */
    @Override
    protected void onStart() 
	{
	    super.onStart();
        // A missing intent or extra leaves mStartPath unchanged.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(INTENT_START_PATH)) {
            mStartPath = intent.getStringExtra(INTENT_START_PATH);
        }
        init();
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState){	
		setActionBarDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(R.string.selective_synchronization);
        return true;
    }

    @Override
    protected int getIdMainContentLayout(){
        return R.layout.activity_pair_folder_select_sync;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_pair_folder_add_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returning true keeps the inflated menu shown, without calling the base class preparation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Home closes the screen without saving, and Save applies the selection through the OK
     * listener. Every item reports itself handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_save) {
            mSelectDoneOnclickListener.onClick(null);
        }
        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    /**
     * The OK and Cancel buttons are wired only if the layout contains them. The tree view is then
     * bound to the RecyclerView with root, branch and leaf binders. The root-loading job is
     * submitted last, after the pool exists.
     */
    private void init() {
        if (!mIsInit) {
            mSelectDoneOkButton = (Button) findViewById(R.id.select_done_positive_button);
            if (mSelectDoneOkButton != null) {
                mSelectDoneOkButton.setOnClickListener(mSelectDoneOnclickListener);
            }

            Button mSelectDoneCancelButton = (Button) findViewById(R.id.select_done_negative_button);
            if (mSelectDoneCancelButton != null) {
                mSelectDoneCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Implementation for "Cancel" button
                        finish();
                    }
                });
            }
            recyclerView = findViewById(R.id.rv);
            mTreeView = new QBU_TreeView(recyclerView, getApplicationContext(), treeViewInterface,
                    new RootViewBinder(), new BranchViewBinder(), new LeafViewBinder());

            // The pool must exist before getNasAssignedDir submits to it.
            if (mThreadPool == null || mThreadPool.isShutdown()) {
                mThreadPool = new QCL_ThreadPool(pool_name, true);
            }

            String currentServerId = SystemConfig.getCurrentLoginServer(getApplicationContext());
            getNasAssignedDir(currentServerId, mStartPath);
            mIsInit = true;
        }
    }

    /**
     * Team folders of type 2 keep their stored path. Every other item's path is rebuilt from its
     * target path and name, which matches how AddNodeRemoteFolderTask sets node paths.
     */
    private String getObjectItemPath(FileItem fileItem){
        String resultPath;
        if(fileItem.getTeamFolderType() == 2){
            resultPath = fileItem.getPath();
        }
        else {
            resultPath = SyncUtils.formatPath(fileItem.isFolderType(), fileItem.getTargetPath(), fileItem.getName());
        }
        return resultPath;
    }

    /**
     * Writes one node's tick to the blacklist off the UI thread. Ticking removes only that node's
     * own entry. Unticking blacklists every loaded descendant and then the node itself, with a
     * progress dialog shown meanwhile.
     */
    private class CheckNodeThread extends Thread implements IThreadCallback{
        private boolean checked;
        private String serverUniqueId;
        private QBU_TreeNode treeNode;

        public CheckNodeThread(boolean checked, String serverUniqueId, QBU_TreeNode treeNode){
            super();
            this.checked = checked;
            this.serverUniqueId = serverUniqueId;
            this.treeNode = treeNode;
        }

        @Override
        public void run() {
            super.run();
            onThreadStart();
            if (checked) {
                FilterDirManager.getInstance(mActivity).deleteBlackList(serverUniqueId, treeNode.getPath(), null);
            } else {
                // Insert black list in DB for removing from sync
                List<QBU_TreeNode> subNodeList = treeNode.getChildNodes();
                // Descendants are inserted with the fourth argument set to false, and the node
                // itself with true, so the two kinds of entry stay distinct.
                insertBlockPathRecursive(subNodeList, serverUniqueId);
                FilterDirManager.getInstance(mActivity).insertBlockPathNotDuplicated(serverUniqueId, treeNode.getPath(),
                        treeNode.getPath().startsWith("qtf://"),
                        true, EnumUtil.DbBlackListAddBy.BY_SELECT_SYNC);
            }
            onThreadCompletedUI();
        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onThreadCompleted(Object result, int what, int arg1) {

        }

        @Override
        public void onThreadStart() {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null && !mActivity.isDestroyed()) {
                            showProgressDialog(true, false, true, null);
                        }
                    }
                });
            }
        }

        @Override
        public void onThreadCompletedUI() {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null && !mActivity.isDestroyed()) {
                            showProgressDialog(false, false, true, null);
                        }
                    }
                });
            }
        }
    }

    // QCL_Job for populating Remote Root Folder
    private class AddNodeRemoteRootTask extends QCL_ThreadPool.QCL_Job {
        /**
         * Context, server and setChecked are fixed at construction. ctx is the command controller
         * passed to session acquisition, and it is the one cancelled by interrupt.
         */
        private Context context = null;
        private QCL_Server server = null;
        private boolean setChecked = true;
        private String assignedRoot = "";
        private QBW_CommandResultController ctx = new QBW_CommandResultController();

        /**
         * Leaves every field at its default: a null server and an empty assignedRoot.
         */
        private AddNodeRemoteRootTask() {
        }

        public AddNodeRemoteRootTask(Context context, QCL_Server s, boolean setChecked) {
            super();
            this.context = context;
            this.server = s;
            this.setChecked = setChecked;
        }

        public AddNodeRemoteRootTask(Context context, QCL_Server s, boolean setChecked, String assignedRoot) {
            super();
            this.context = context;
            this.server = s;
            this.setChecked = setChecked;
            this.assignedRoot = assignedRoot;
        }

        public void onThreadStart(long id, int jobFlags, int subId) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null && !mActivity.isDestroyed()) {
                            showProgressDialog(true, false, true, null);
                        }
                    }
                });
            }
        }

        /**
         * Cancelling ctx is how a running request is aborted, since the session and folder listing
         * both receive it.
         */
        public void interrupt(boolean interruptIfRunning) {
            if (interruptIfRunning) {
                ctx.cancel();
            }
        }

        /**
         * With an empty assignedRoot, one root node is added for each syncing folder the server
         * returns. Otherwise a single root named assignedRoot is added. Root nodes here carry no
         * FileItem, and each gets the constructor's tick state rather than one read from the
         * blacklist.
         */
        @Override
        public Long call() throws Exception {
            QCL_Session session = SessionManager.getSingletonObject().acquireSession(server,
                    ctx);

            if (assignedRoot.isEmpty()) {
                ArrayList<FileItem> itemArrayList = ListController.getSyncingFolderList(session, context, null, true, ctx);
                for (FileItem item : itemArrayList) {
                    QBU_TreeNode<QBU_RootNode> treeNode = mTreeView.createRootNode(item.getName(), null);
                    treeNode.setChecked(setChecked);
                    mTreeView.addTreeNode(treeNode);
                }
            } else {
                QBU_TreeNode<QBU_RootNode> treeNode = mTreeView.createRootNode(assignedRoot, null);
                treeNode.setChecked(setChecked);
                mTreeView.addTreeNode(treeNode);
            }

            mTreeView.notifyDataSetChangedAtThread();

            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null && !mActivity.isDestroyed()) {
                            showProgressDialog(false, false, true, null);
                        }
                    }
                });
            }

            return null;
        }
    }

    // QCL_Job for populating the assigned remote path as root
    private class AddNodeAssignRemotePathTask extends QCL_ThreadPool.QCL_Job {
        /**
         * Same fields as the root task. The path to show as the single root is supplied in
         * assignedRoot.
         */
        private Context context = null;
        private QCL_Server server = null;
        private boolean setChecked = true;
        private String assignedRoot = "";
        private QBW_CommandResultController ctx = new QBW_CommandResultController();

        public AddNodeAssignRemotePathTask(Context context, QCL_Server s, boolean setChecked, String assignedRoot) {
            super();
            this.context = context;
            this.server = s;
            this.setChecked = setChecked;
            this.assignedRoot = assignedRoot;
        }
        /**
         * Shows the progress dialog on the UI thread. call() hides it when it finishes.
         */
        public void onThreadStart(long id, int jobFlags, int subId) 
		{
			if(mActivity != null)
			{
	    		mActivity.runOnUiThread(new Runnable() {
	    			public void run() {
	    				if(mActivity != null && !mActivity.isDestroyed()){
		                	showProgressDialog(true, false, true, null);  	
	                	}
	    			}
	    		});			
			}
        }
        /**
         * Builds a single root node for assignedRoot, wrapping it in a folder FileItem with an
         * empty name. Its tick is the inverse of its blacklist status, checked with the third
         * argument set to true. No children are loaded here; they come when the user opens the
         * node.
         */
        @Override
        public Long call() throws Exception {
            FileItem item = FileItem.newFileItem(true, "", assignedRoot);
            QBU_TreeNode<QBU_RootNode> treeNode = mTreeView.createRootNode(assignedRoot, item);
            String uniqueId = server.getUniqueID();


            boolean checkedFolder = false;
            boolean isPathInBlackList = FilterDirManager.getInstance(mActivity)
                    .isPathInBlackList(uniqueId, treeNode.getPath(), true);
            checkedFolder = !isPathInBlackList;
            treeNode.setChecked(checkedFolder);

            mTreeView.addTreeNode(treeNode);

            mTreeView.notifyDataSetChangedAtThread();

            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null && !mActivity.isDestroyed()) {
                            showProgressDialog(false, false, true, null);
                        }
                    }
                });
            }

            return null;
        }

        /**
         * Lists folders under node.getParentDir(), then creates a ticked-or-unticked, expanded
         * branch for each one and recurses into it. totalCount[0] is never updated, so the
         * do-while runs once per call and the method returns 0.
         */
        private long doParseNasFolderRecursive(QCL_Session session, QBU_TreeNode node, QBW_CommandResultController commandResult) {
            boolean setChecked = true;
            long[] totalCount = {0};
            long offset = 0;
            long addAmount = 500;
            ArrayList<FileItem> fileList = null;
            do {
                // Cancel by commandResult
                if (commandResult != null && commandResult.isCancelled()) {
                    DebugLog.log("commandResult is canceled");
                    return 0;
                }
                fileList = ListController.getFolderList(context, session, node.getParentDir(),
                        null, true, ctx);
                for (FileItem item : fileList) {
                    // Init check state for each sub-folder
                    String uniqueId = server.getUniqueID();
                    boolean checkedFolder = false;
                    boolean isPathInBlackList = FilterDirManager.getInstance(mActivity)
                            .isPathInBlackList(uniqueId, item.getPath(), true);
                    checkedFolder = !isPathInBlackList;
                    setChecked = checkedFolder;
                    QBU_TreeNode<QBU_BranchNode> childTreeNode = mTreeView.createBranchNode(item.getName(), item);
                    childTreeNode.setChecked(setChecked);
                    childTreeNode.setExpanded(true);
                    childTreeNode.setLevel(node.getLevel() + 1);
                    if (node != null) {
                        node.addChild(childTreeNode);
                    }
                    doParseNasFolderRecursive(session, childTreeNode, ctx);
                }
                offset += addAmount;
            } while (offset < totalCount[0]);
            return totalCount[0] + 0;
        }

    }

    // QCL_Job for populating Remote Sub-Folder from QListFile
    private class AddNodeRemoteFolderTask extends QCL_ThreadPool.QCL_Job {
        /**
         * folderName is copied from the node's path at construction and decides which server path
         * is listed.
         */
        private Context context = null;
        private QCL_Server server = null;
        private QBU_TreeNode treeNode = null;
        private String folderName = "";
        private boolean setChecked = true;
        private QBW_CommandResultController ctx = new QBW_CommandResultController();

        private AddNodeRemoteFolderTask() {
        }

        public AddNodeRemoteFolderTask(Context context, QCL_Server server, QBU_TreeNode treeNode, boolean setChecked) {
            super();
            this.context = context;
            this.server = server;
            this.treeNode = treeNode;
            this.folderName = treeNode.getPath();
            this.setChecked = setChecked;
        }

        public void onThreadStart(long id, int jobFlags, int subId) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null && !mActivity.isDestroyed()) {
                            showProgressDialog(true, false, true, null);
                        }
                    }
                });
            }
        }

        /**
         * Cancelling ctx aborts the session acquisition or listing that is in progress.
         */
        public void interrupt(boolean interruptIfRunning) {
            if (interruptIfRunning) {
                ctx.cancel();
            }
        }

        /**
         * Works out the server path to list, pages through its entries, adds accepted team folders
         * at the team-folder top, and sorts everything by name. It then attaches one branch child
         * per folder, ticked from the blacklist and the parent's tick, and refreshes the tree on
         * the UI thread.
         */
        @Override
        public Long call() throws Exception {
            long[] out_requiredTotalCount = {0};
            String includeTeamPath = folderName;
            // Only paths strictly below "/home/.Qsync/" are remapped. For these the path is taken
            // from the node's FileItem: a type-2 team folder lists its formatted target path, and
            // any other item lists its target path plus its name.
            if (folderName.startsWith("/home/.Qsync/") &&
                    folderName.length() > "/home/.Qsync/".length()) {
                FileItem item = (FileItem) treeNode.getValue().getData();
                if (item != null && item.getTeamFolderType() == 2) {
                    includeTeamPath = SyncUtils.formatDir(item.getTargetPath());
                } else {
                    includeTeamPath = SyncUtils.formatPath(true, item.getTargetPath(), item.getName());
                }
            }

            ArrayList<FileItem> all_fileList = new ArrayList<>();
            long offset = 0;
            long addAmount = 500;
            QCL_Session session = SessionManager.getSingletonObject().acquireSession(server,
                    ctx);
            // Each request asks for 500 entries starting at the number already collected.
            // parseFileList reports the server's total in out_requiredTotalCount[0]. For example,
            // a total of 1200 gives requests at offsets 0, 500 and 1000, returning 500, 500 and
            // 200, after which the list holds 1200 and the loop ends.
            do {
                all_fileList.addAll(ListController.JSONParser.parseFileList(ListController.getFileList(context, session,
                        includeTeamPath, offset, (int) addAmount, null, true, 0, 0, true, true, null, null),
                        out_requiredTotalCount, 1, includeTeamPath, "", session, null));
                offset = all_fileList.size();
            } while (all_fileList.size() < out_requiredTotalCount[0]);

            // At the team folder top path, also add the accepted team folders
            Set<String> sharedTeamFolderSet = null;
            // At the team-folder top, both the shared and the accepted team-folder preferences are
            // refreshed. Accepted team folders are appended as extra children, and the shared set
            // is kept to mark entries below.
            if (treeNode.getPath().equals("/home/.Qsync/")) {
                ArrayList<FileItem> sharedTeamFolderList = TeamFolderManager.getInstance().getSharedTeamFolderList(mActivity,
                        session, "/home/.Qsync", new QBW_CommandResultController());
                TeamFolderManager.getInstance().updateSharedTeamFolderPref(mActivity,
                        server.getUniqueID(), sharedTeamFolderList);
                ArrayList<FileItem> acceptTeamFolderList = TeamFolderManager.getInstance().getAcceptTeamFolderList(getApplicationContext(),
                        session, "", ctx);
                TeamFolderManager.getInstance().updateAcceptTeamFolderPref(getApplicationContext(), server.getUniqueID(), acceptTeamFolderList);
                all_fileList.addAll(acceptTeamFolderList);
                sharedTeamFolderSet = TeamFolderManager.getInstance()
                        .getSharedTeamFolderDispSetPref(mActivity, server.getUniqueID(), "/home/.Qsync/");
            }

            //add sort by name
            Collections.sort(all_fileList,
                    new NaturalOrderComparator(FileItem.class, "getName", 0));

            for (FileItem item : all_fileList) {
                // Init check state for each sub-folder
                if (!item.isFolderType()) {
                    continue;
                }
                // Team-folder paths only gain a trailing slash. Other paths are rebuilt from
                // target path and name, the same way getObjectItemPath builds them when OK is
                // pressed.
                if(item.getPath().startsWith("qtf://")) {
                    item.setPath(item.getPath()+ "/");
                }
                else {
                    item.setPath(SyncUtils.formatPath(item.isFolderType(), item.getTargetPath(), item.getName()));
                }
                // An entry is marked as shared team type 1 if its formatted path is in the shared
                // set or its type is the team-shared folder type.
                String itemPath = SyncUtils.formatDir(item.getTargetPath()+item.getName());
                if (sharedTeamFolderSet != null && sharedTeamFolderSet.contains(itemPath)) {
                    item.setTeamFolderType((byte) 1);
                }
                if (item.getType().equals(CommonResource.FOLDER_TYPE_TEAM_SHARED)) {
                    item.setTeamFolderType((byte) 1);
                }

                String uniqueId = server.getUniqueID();
                boolean checkedFolder = false;
                boolean isPathInBlackList = false;
                isPathInBlackList = FilterDirManager.getInstance(mActivity).isPathInBlackList(uniqueId, item.getPath(), false);
                checkedFolder = !isPathInBlackList;
                QBU_TreeNode<QBU_BranchNode> childTreeNode = mTreeView.createBranchNode(item.getName(), item);
                // A child is ticked only if it is not blacklisted and its parent is ticked. For
                // example, under an unticked parent, a folder that is not blacklisted still loads
                // unticked.
                childTreeNode.setChecked(checkedFolder && treeNode.isChecked());
                childTreeNode.setLevel(treeNode.getLevel() + 1);
                if (treeNode != null) {
                    treeNode.addChild(childTreeNode);
                }
            }

            // The count includes files, so a folder that holds only files still counts as having
            // subfolders. Only branch nodes are marked; a root node is never marked this way.
            if (all_fileList.size() == 0 && treeNode != null && treeNode.getValue() instanceof QBU_BranchNode) {
                ((FileItem)treeNode.getValue().getData()).setHasSubFolder(false);
            }

            // Refresh the tree and hide the progress dialog
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null && !mActivity.isDestroyed()) {
                            mTreeView.notifyDataSetChanged();
                            showProgressDialog(false, false, true, null);
                        }
                    }
                });
            }

            return null;
        }
    }

    /**
     * Walks the loaded subtree depth-first, blacklisting each node before its own children. It
     * stops at null or empty child lists, and each entry is tagged with the fourth argument set to
     * false.
     */
    private void insertBlockPathRecursive(List<QBU_TreeNode> subNodeList, String serverId) {
        if (subNodeList == null || subNodeList.size() == 0) {
            return;
        }
        for (QBU_TreeNode subNode : subNodeList) {
            FilterDirManager.getInstance(mActivity).insertBlockPathNotDuplicated(serverId, subNode.getPath(),subNode.getPath().startsWith("qtf://") , false, EnumUtil.DbBlackListAddBy.BY_SELECT_SYNC);
            // Deal with its subNode
            List<QBU_TreeNode> nodeList = subNode.getChildNodes();
            insertBlockPathRecursive(nodeList, serverId);
        }
    }

    /**
     * Submits the job that loads all syncing folders as roots, under the job name "Root".
     */
    private void getNasSharedRootDir(String currentServerId) {
        QBW_ServerController serverCtrl = new QBW_ServerController(getApplicationContext());
        QCL_Server s = serverCtrl.getServer(currentServerId);
        AddNodeRemoteRootTask task = new AddNodeRemoteRootTask(getApplicationContext(), s, true);
        mThreadPool.SubmitJob("Root", 0, task);
    }

    /**
     * Submits the single-root job for the assigned path under the same "Root" job name that
     * getNasSharedRootDir uses.
     */
    private void getNasAssignedDir(String currentServerId, String assignedPath) {
        QBW_ServerController serverCtrl = new QBW_ServerController(getApplicationContext());
        QCL_Server s = serverCtrl.getServer(currentServerId);
        AddNodeAssignRemotePathTask task = new AddNodeAssignRemotePathTask(getApplicationContext(), s, true, assignedPath);
        mThreadPool.SubmitJob("Root", 0, task);
    }
}
