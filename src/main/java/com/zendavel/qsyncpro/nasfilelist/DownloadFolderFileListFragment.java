/*
 * Lists one folder of the host's download area on the device at a time and lets the user move
 * through it. init works out the root path once and refreshes the list, and the same list is
 * reloaded after a swipe, a folder open, Back, rename and delete. mCurrentPath is the state these
 * steps share, and openItem and processBackPressed move it down and up. The rows of mFileList and
 * of the list view are added together in one order, so a row's position finds its FileItem in
 * every click and detail command.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.datastruct.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

/**
 * The download folder: the files downloaded from the host's NAS (its folder below the app's
 * download path). Folders open in place and Back goes up; a file opens in the app the system
 * picks. The detail panel offers open, share, rename and delete.
 */
public class DownloadFolderFileListFragment extends BaseFileListFragment {
    private static final String TAG = "DownloadFolderFileListFragment - ";

    /**
     * The device folder of the host's server, or the general download path when the activity gives
     * no server. Back never goes above it.
     */
    private String mRootPath = null;
    /**
     * The folder now shown. It always ends in "/" after a folder is opened or Back is pressed.
     */
    private String mCurrentPath = null;
    private TextView mPathText = null;
    private TextView mEmptyNotice = null;
    private SwipeRefreshLayout mRefreshLayout = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_download_folder_file_list;
    }

    @Override
    protected String getFragmentUniqueID() {
        return "DownloadFolderFileListFragment";
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_download_folder);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        if (mActivity instanceof IServer) {
            mServer = ((IServer) mActivity).getServer();
        }
        mRootPath = mServer != null
                ? CommonResource.getDownloadDestFolderPath(mActivity, "", mServer.getUniqueID(), false)
                : SystemConfig.getDownloadPath(mActivity);
        // mCurrentPath is only set when it is still null, so a later init on the same instance
        // keeps the folder the user had opened instead of going back to the root.
        if (mCurrentPath == null) {
            mCurrentPath = mRootPath;
        }
        mPathText = rootView.findViewById(R.id.download_folder_path);
        mEmptyNotice = rootView.findViewById(R.id.download_folder_empty_notice);
        mRefreshLayout = rootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The listing reads the disk at once on the UI thread, so the spinner is stopped
                // straight away and the list is then rebuilt.
                mRefreshLayout.setRefreshing(false);
                listCurrentFolder();
            }
        });
        // The folder view has to exist before the first listing, because listCurrentFolder does
        // nothing while mFileListView is null.
        initFolderView(rootView);
        setDetailInfoType(FileDetailsController.TYPE_DOWNLOAD_FOLDER);
        setOnItemClickCallbackListener(mOnItemClick);
        listCurrentFolder();
        return true;
    }

    @Override
    protected void deinit() {
        deinitFolderView();
    }

    /** Shows the current folder: folders first, then files, each by name. */
    private void listCurrentFolder() {
        // With no list view there is nothing to fill, so the call is skipped.
        if (mFileListView == null) {
            return;
        }
        File folder = new File(mCurrentPath);
        File[] children = folder.listFiles();
        // listFiles returns null when the folder is missing or can't be read, and that case shows
        // an empty list with its notice instead of failing.
        ArrayList<File> files = children == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(children));
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        mFileListView.dropItemList();
        mFileList.clear();
        for (File file : files) {
            FileItem item = FileItem.valueOf(file);
            // Hidden files and entries that give no FileItem are dropped from both lists together,
            // so positions in mFileList still match the rows shown.
            if (item == null || file.isHidden()) {
                continue;
            }
            if (mServer != null) {
                item.setServerUniqueId(mServer.getUniqueID());
            }
            mFileList.add(item);
            // The first argument is 0 for a folder and 1 for a file, matching the folders-first
            // sort above.
            mFileListView.addItem(file.isDirectory() ? 0 : 1, item.getName(), false, true, item, false, SystemConfig.getNasFileHashCode(item));
        }
        mFileListView.notifyDataSetChanged();
        displayFilesByViewType();
        // The path bar shows "/" followed by whatever of mCurrentPath lies past the root's length,
        // or just "/" at the root itself.
        mPathText.setText("/" + (mCurrentPath.length() > mRootPath.length() ? mCurrentPath.substring(mRootPath.length()) : ""));
        mEmptyNotice.setVisibility(mFileList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private final AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openItem(position);
        }
    };

    private FileItem getItem(int position) {
        // An out-of-range position, or a list that was never made, gives null, and each caller
        // then does nothing.
        return (mFileList != null && position >= 0 && position < mFileList.size()) ? mFileList.get(position) : null;
    }

    private File getFile(FileItem item) {
        // The path is built from the item's download destination and its name, so rename and
        // delete act on that path and not on a File kept from the listing.
        return new File(item.getDownloadDestPath(), item.getName());
    }

    /** A folder opens in place; a file in the app the system picks for its type. */
    private void openItem(int position) {
        FileItem item = getItem(position);
        if (item == null) {
            return;
        }
        File file = getFile(item);
        if (file.isDirectory()) {
            // The trailing "/" keeps the paths in the same form processBackPressed expects when it
            // compares their lengths with the root.
            mCurrentPath = file.getAbsolutePath() + "/";
            listCurrentFolder();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(QCL_Uri.fromFile(file, mActivity, intent), FileOperateManager.getMimeType(file.getName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the file's type, the user gets a message instead of a
            // crash.
            Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void doFileDetailCommand(boolean isFolder, int position, int command) {
        // The base class handles the command first. This method then only acts when the position
        // still names a listed item.
        super.doFileDetailCommand(isFolder, position, command);
        FileItem item = getItem(position);
        if (item == null) {
            return;
        }
        switch (command) {
            case FILE_DETAIL_CMD_OPEN:
                openItem(position);
                break;
            case FILE_DETAIL_CMD_SHARE_FILE:
                FileOperateManager.getInstance(mActivity).LocalShareFile(mActivity, getFile(item));
                break;
            case FILE_DETAIL_CMD_RENAME:
                showRenameDialog(item);
                break;
            case FILE_DETAIL_CMD_DELETE:
                showDeleteDialog(item);
                break;
            default:
                break;
        }
    }

    private void showRenameDialog(final FileItem item) {
        final EditText editText = new EditText(mActivity);
        editText.setText(item.getName());
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.rename)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString().trim();
                        // The name is trimmed before it is checked. When the check fails nothing
                        // is renamed and the list is not reloaded.
                        if (!CommonFunctions.validateFileName(newName)) {
                            Toast.makeText(mActivity, R.string.str_folder_name_is_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        File target = new File(item.getDownloadDestPath(), newName);
                        // An existing target counts as a failure before renameTo is tried, so a
                        // rename never replaces another file. The list is reloaded whether the
                        // rename worked or not.
                        if (target.exists() || !getFile(item).renameTo(target)) {
                            Toast.makeText(mActivity, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
                        }
                        listCurrentFolder();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showDeleteDialog(final FileItem item) {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.delete)
                .setMessage(item.getName())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deleteQuietly also removes folders with what they hold, and it reports a
                        // failure by returning false instead of throwing.
                        if (!FileUtils.deleteQuietly(getFile(item))) {
                            DebugLog.log(TAG + "delete failed: " + getFile(item));
                            Toast.makeText(mActivity, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
                        }
                        listCurrentFolder();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Back goes up one folder until the download folder's top. */
    @Override
    public boolean processBackPressed() {
        // Returning false at the root leaves Back to the host activity.
        if (mCurrentPath == null || mRootPath == null || mCurrentPath.length() <= mRootPath.length()) {
            return false;
        }
        File parent = new File(mCurrentPath).getParentFile();
        // With a root such as "/d/srv/" (length 7), "/d/srv/a/b/" goes to "/d/srv/a/", then to
        // "/d/srv/". At that point the length equals the root's, so the next Back returns false.
        mCurrentPath = parent == null ? mRootPath : parent.getAbsolutePath() + "/";
        // A parent shorter than the root is pulled back to the root, so the listing never leaves
        // the download area.
        if (mCurrentPath.length() < mRootPath.length()) {
            mCurrentPath = mRootPath;
        }
        listCurrentFolder();
        return true;
    }

    @Override
    protected void onListNotifyChanged(boolean isRefreshOnly) {
        if (mFileListView != null) {
            mFileListView.notifyDataSetChanged();
        }
    }

    @Override
    protected void onListNotifyDataSetChanged() {
        listCurrentFolder();
    }
}
