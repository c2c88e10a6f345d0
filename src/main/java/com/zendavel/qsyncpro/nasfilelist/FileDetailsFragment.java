package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.datastruct.FileItem;

/**
 * The right-drawer detail panel of a file or folder: its layout is filled by a
 * FileDetailsController built for the item last clicked. The host may call notifyFileInfoClick
 * before the view exists (the fragment is added asynchronously): the item is then shown once the
 * view is made.
 */
public class FileDetailsFragment extends QBU_BaseFragment {

    private View mRootView = null;
    private FileDetailsController mController = null;

    private Context mContext = null;
    private String mIntentFilter = null;
    private boolean mIsFolder = false;
    private int mPosition = 0;
    private FileItem mFileItem = null;
    private Drawable mIcon = null;
    private QCL_Server mServer = null;
    private QCL_Session mSession = null;
    private int mType = FileDetailsController.TYPE_UNKNOWN;

    /**
     * Shows the item: intentFilter is the id of the list fragment the detail commands go back
     * to, position its index there, type a FileDetailsController.TYPE_*.
     */
    public void notifyFileInfoClick(Context context, String intentFilter, boolean isFolder, int position, FileItem fileItem, Drawable icon, QCL_Server server, QCL_Session session, int type) {
        mContext = context;
        mIntentFilter = intentFilter;
        mIsFolder = isFolder;
        mPosition = position;
        mFileItem = fileItem;
        mIcon = icon;
        mServer = server;
        mSession = session;
        mType = type;
        showDetails();
    }

    /** Builds a controller for the stored item over the view, replacing the one before. */
    private void showDetails() {
        if (mRootView == null || mFileItem == null) {
            return;
        }
        if (mController != null) {
            mController.release();
        }
        mController = FileDetailsController.getInstance().build(mContext, mIntentFilter, mRootView, mIsFolder, mPosition, mFileItem, mIcon, mServer, mSession, mType);
        if (mController != null && isResumed()) {
            mController.onResume();
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_file_details;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        showDetails();
        return true;
    }

    @Override
    protected void deinit() {
        if (mController != null) {
            mController.release();
            mController = null;
        }
        mRootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mController != null) {
            mController.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mController != null) {
            mController.onPause();
        }
        super.onPause();
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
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
        return false;
    }
}
