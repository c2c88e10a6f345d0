package com.zendavel.qsyncpro.common.FolderSelector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Stack;

/**
 * A page of the folder picker (FolderSelectorActivity): it starts at the root entries of the
 * subclass (getRootList), opens a folder when tapped (onClickSubFolder) and goes back up through
 * the ".." row or Back (onCLickParentFolder); OK hands the folder shown to the ISelectFolder.
 *
 * The folders entered are kept on a stack, the one shown on top; the root is the empty stack.
 * The subclasses list a level into mFolderList and show it with updateFolderView: entering
 * (true) pushes the folder, going up (false) pops back to it, a null folder is the root.
 */
public abstract class FolderSelectorFragmentAbs extends Fragment {

    private static final String TAG = "FolderSelectorFragmentAbs - ";

    /** Hears the folder the user picked. */
    public interface ISelectFolder {
        void notifySelectFolder(FolderInfo selectFolder);
    }

    /** The navigation state of the picker. */
    public interface IFolderFileListInterface {
        /** The folders entered, the one shown on top; empty at the root. */
        Stack<FolderInfo> getFolderInfoStack();
    }

    protected Activity mActivity = null;
    protected QBU_FolderView mFileListView = null;
    protected final ArrayList<FolderInfo> mFolderList = new ArrayList<>();
    protected String mServerUniqueId = "";

    private final Stack<FolderInfo> mFolderInfoStack = new Stack<>();
    private final IFolderFileListInterface mFolderFileListInterface = new IFolderFileListInterface() {
        @Override
        public Stack<FolderInfo> getFolderInfoStack() {
            return mFolderInfoStack;
        }
    };
    private ISelectFolder mSelectFolder = null;
    private TextView mPathView = null;
    private View mOkButton = null;
    private Dialog mProgressDialog = null;

    // The pages' hooks.

    abstract void OnNotifyDataEndReached(int pos);

    /** The path shown at the root. */
    abstract String getBreadCrumbRootDisplayText();

    /** The page's layout: R.layout.folder_selector_layout or one with the same views. */
    abstract int getLayoutId();

    abstract boolean isShowAddFolderIcon();

    abstract void onAddFolder();

    abstract void onLongClickListItem();

    /**
     * The parent of the folder shown, made from its ".." row (a copy of it), when the page finds
     * it its own way; null takes the folder below on the stack.
     */
    abstract FolderInfo getCustomProcessFolderUpLayer(FolderInfo selectFolderInfo);

    /** Called once the list view exists, e.g. to register the row type. */
    abstract void init();

    abstract String getDialogTitle();

    /** Lists the root entries into mFolderList (appending) and shows them. */
    abstract boolean getRootList(String serverUniqueId);

    abstract boolean onClickSubFolder(FolderInfo selectFolderInfo);

    /** Lists the parent (null or anything when the parent is the root, i.e. the stack holds one). */
    abstract boolean onCLickParentFolder(FolderInfo selectFolderInfo);

    void setParam(String serverUniqueId, ISelectFolder selectFolder) {
        mServerUniqueId = serverUniqueId != null ? serverUniqueId : "";
        mSelectFolder = selectFolder;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        mFileListView = root.findViewById(R.id.folder_selector_list);
        mPathView = root.findViewById(R.id.folder_selector_path);
        mOkButton = root.findViewById(R.id.folder_selector_ok);
        View cancelButton = root.findViewById(R.id.folder_selector_cancel);
        View addFolderButton = root.findViewById(R.id.folder_selector_add_folder);
        if (addFolderButton != null) {
            addFolderButton.setVisibility(isShowAddFolderIcon() ? View.VISIBLE : View.GONE);
            addFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddFolder();
                }
            });
        }
        if (mOkButton != null) {
            mOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCurrentFolder();
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                }
            });
        }
        if (mFileListView != null) {
            mFileListView.setDisPlayMode(1);
            mFileListView.setOnItemClickListener(new QBU_FolderViewListener.OnItemClickListener() {
                @Override
                public int onItemClick(int position, Object objectInfo) {
                    if (objectInfo instanceof FolderInfo) {
                        FolderInfo folderInfo = (FolderInfo) objectInfo;
                        if (folderInfo.isFolderToUpperLayer()) {
                            goUp(folderInfo);
                        } else {
                            onClickSubFolder(folderInfo);
                        }
                    }
                    return 0;
                }
            });
            mFileListView.setOnItemLongClickListener(new QBU_FolderViewListener.OnItemLongClickListener() {
                @Override
                public void onItemLongClick(int position, Object objectInfo) {
                    onLongClickListItem();
                }
            });
            mFileListView.setOnDataEndReachedListener(new QBU_FolderViewListener.OnDataEndReachedListener() {
                @Override
                public void OnDataEndReached(int signalType) {
                    OnNotifyDataEndReached(signalType);
                }
            });
        }
        init();
        mFolderInfoStack.clear();
        mFolderList.clear();
        getRootList(mServerUniqueId);
        return root;
    }

    @Override
    public void onDestroyView() {
        showProgressDialog(false, false, true, null);
        super.onDestroyView();
    }

    public IFolderFileListInterface getFolderFileListInterface() {
        return mFolderFileListInterface;
    }

    /** True when a folder was left (Back goes up); false at the root. */
    boolean processBackPressed() {
        if (mFolderInfoStack.isEmpty()) {
            return false;
        }
        goUp(null);
        return true;
    }

    /** Goes to the parent of the folder shown; upEntry is its ".." row, or null. */
    private void goUp(FolderInfo upEntry) {
        if (mFolderInfoStack.isEmpty()) {
            return;
        }
        FolderInfo entry = upEntry != null ? upEntry : newUpEntry(mFolderInfoStack.peek());
        FolderInfo parent = getCustomProcessFolderUpLayer(entry);
        if (parent == null && mFolderInfoStack.size() >= 2) {
            parent = mFolderInfoStack.get(mFolderInfoStack.size() - 2);
        }
        onCLickParentFolder(parent);
    }

    private static FolderInfo newUpEntry(FolderInfo current) {
        FolderInfo up = new FolderInfo(current.getDisplayDir(), "..", current.getDisplayName(), current.getRealPath(), "Folder");
        up.setFolderToUpperLayer(true);
        return up;
    }

    /**
     * Shows a level: folderInfo is the folder listed (null for the root), entered (isEnterSub
     * true) or gone back up to (false); folderList its sub-folders.
     */
    protected void updateFolderView(boolean isEnterSub, FolderInfo folderInfo, ArrayList<FolderInfo> folderList) {
        if (folderInfo == null) {
            mFolderInfoStack.clear();
        } else if (isEnterSub) {
            mFolderInfoStack.push(folderInfo);
        } else {
            if (!mFolderInfoStack.isEmpty()) {
                mFolderInfoStack.pop();
            }
            if (!mFolderInfoStack.isEmpty()) {
                mFolderInfoStack.set(mFolderInfoStack.size() - 1, folderInfo);
            }
        }
        if (mFileListView != null) {
            mFileListView.dropItemList();
            if (!mFolderInfoStack.isEmpty()) {
                FolderInfo up = newUpEntry(mFolderInfoStack.peek());
                mFileListView.addItem(0, up.getDisplayName(), false, false, up, false);
            }
            if (folderList != null) {
                for (FolderInfo info : new ArrayList<>(folderList)) {
                    mFileListView.addItem(0, info.getDisplayName(), false, false, info, false);
                }
            }
            mFileListView.notifyDataSetChanged();
        }
        if (mPathView != null) {
            mPathView.setText(mFolderInfoStack.isEmpty() ? getBreadCrumbRootDisplayText() : mFolderInfoStack.peek().getDisplayDir());
        }
        if (mOkButton != null) {
            mOkButton.setEnabled(!mFolderInfoStack.isEmpty());
        }
    }

    private void selectCurrentFolder() {
        if (mFolderInfoStack.isEmpty()) {
            return;
        }
        FolderInfo selected = mFolderInfoStack.peek();
        DebugLog.log(TAG + "selected " + selected.getRealPath());
        if (mSelectFolder != null) {
            mSelectFolder.notifySelectFolder(selected);
        }
        if (mActivity != null) {
            mActivity.finish();
        }
    }

    /** The parent directory of a path, as a directory: "/a/b/" and "/a/b" give "/a/". */
    protected String getParentFolderDir(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        return slash >= 0 ? trimmed.substring(0, slash + 1) : "/";
    }

    protected void runOnUiThread(final IRunOnUiThreadCallback callback) {
        Activity activity = mActivity;
        if (activity == null || callback == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && mActivity != null && !mActivity.isDestroyed()) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Shows (show true) or closes the page's waiting dialog, on the UI thread whatever thread
     * calls; the listener hears when the shown one closes.
     */
    protected void showProgressDialog(final boolean show, final boolean canceledOnTouchOutside, final boolean cancelable,
                                      final DialogInterface.OnDismissListener onDismissListener) {
        final Activity activity = mActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                if (show && !activity.isFinishing() && !activity.isDestroyed()) {
                    mProgressDialog = QBU_DialogManagerV2.showTransparentDialog(activity, canceledOnTouchOutside, cancelable, "");
                    mProgressDialog.setOnDismissListener(onDismissListener);
                }
            }
        });
    }
}
