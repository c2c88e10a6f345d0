/*
 * Hosts the paired-folder chooser screen. After base setup, initMainFrameControl places a new
 * ChooseSyncFolderFragment into the container whose id getIdMainContainerView returns, inside the
 * layout from getIdMainContentLayout. It then makes the action bar an up-navigating bar titled
 * with the paired-folders string. The fragment does the folder loading, selection and saving.
 */
package com.zendavel.qsyncpro.serverlogin;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.operation.OperationAsyncTask;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

public class ChooseSyncFolderActivity extends CommonActionBarActivity
{
    private enum PickMode
    {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }
    ;

    //origin variable
    private OperationTaskInitInfo mTaskInitInfo = null;
    private OperationAsyncTask mOperationTask = null;
    private ArrayList<FileItem> mFolderList = new ArrayList<FileItem>();
    private Handler mLoadingHandler = null;
    private QCL_Session mSession = null;

    private int m_folderCount = 0;
    private int m_iFirstVisibleItem = 0;
    private int m_iVisibleItemCount = 0;
    private int mResumePosition = -1;
    private int mListViewTotalItemCount = 0;

    private TextView m_fileQuantity = null;
    private ListView m_listView = null;

    private LinearLayout mListViewLayout = null;
    private RelativeLayout mNoticeTextViewLayout = null;

    private MultiSelectAdapter mListAdapter = null;
    private PickMode mCurrentPickMode = PickMode.MODE_MULTI_PICK;
    private Activity mActivity = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        // Base setup runs before the fragment swap and the action bar check.
        super.initMainFrameControl(savedInstanceState);
        this.replaceFragmentToMainContainer(new ChooseSyncFolderFragment());
        // When mActionBar is null the fragment is still shown and the bar is left as it is.
        if(mActionBar != null){
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.manage_paired_folders);
        }
        // Reports success in every case, including when no action bar is present.
        return true;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.fragment_container;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_choose_sync_folder;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }
}
