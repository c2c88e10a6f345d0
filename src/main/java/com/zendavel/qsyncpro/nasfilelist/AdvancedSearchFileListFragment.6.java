package com.zendavel.qsyncpro.nasfilelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class AdvancedSearchFileListFragment extends BaseFileListFragment
        implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    /**
     * These are static, so the values are shared by every instance of this fragment.
     */
    public static int totalItem;
    public static int cacheCount;

    private int showUpperMenu = View.GONE;
    private enum PickMode {MODE_SINGLE_PICK, MODE_MULTI_PICK}

    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private ActionMode mActionMode = null;

    private FileItem currentFile;
    private InputMethodManager imm;
    private MimeTypes mMimeTypes;
    private int mSelectCount = 0;

    private ChromeCastManager mCastManager = null;
    private boolean mCancelClickItemCastProcess = false;
    private Handler mCastProgressHandler;
    private String mSelectItemType = "";

    /**
     * Any key event on the waiting dialog, both down and up, flags the cast step as cancelled and
     * drops the selected file. Returning false lets the dialog still handle the key itself.
     */
    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }
    }

    /**
     * The keyboard is shown or hidden only when the input method is active. The layout's
     * visibility changes regardless.
     */
    private void setFilterLayoutEnable(boolean is_visible) {
        if (!is_visible) {
            ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
            }
        } else {
            ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
            if (imm.isActive()) {
                imm.showSoftInput((EditText) mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Toggles between single and multi pick. It does nothing when the list is null or empty, and
     * hides the keyboard after switching.
     */
    private void pickModeClickProcess(boolean toolBarLayoutVisibility, boolean usefavoriteToolBarLayoutVisibility) {
        if ((mFileList == null) || (mFileList.size() < 1))
            return;

        switch (currentPickMode) {
            case MODE_MULTI_PICK:
                currentPickMode = PickMode.MODE_SINGLE_PICK;
                showSingleSelectMode();
                break;
            case MODE_SINGLE_PICK:
                currentPickMode = PickMode.MODE_MULTI_PICK;
                showMultiSelectMode(usefavoriteToolBarLayoutVisibility);
                break;
        }

        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
        }
    }

    /**
     * Unlike the toggle, this always forces single pick. It is also a no-op on an empty list.
     */
    private void resetToSinglePickMode() {
        if ((mFileList == null) || (mFileList.size() < 1))
            return;

        currentPickMode = PickMode.MODE_SINGLE_PICK;
        showSingleSelectMode();
    }


    private void ShowSimpleDialog(Context context, String title, String message) {
        QBU_DialogManagerV2.showMessageDialog(context,
                title,
                message,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    /**
     * Flips the upper menu between VISIBLE and GONE on each call.
     */
    private void updateUpperMenuStatus() {
        if (showUpperMenu == View.VISIBLE) {
            showUpperMenu = View.GONE;
        } else {
            showUpperMenu = View.VISIBLE;
        }
        ShowHideUpperMene(showUpperMenu);
    }

    private Dialog dialog;
    private TextView fileName;
    private Thread openThread;
    private ProgressBar progress;
    private ImageView fileIcon;
    int temp;

    /**
     * Runs only after storage permission is granted. It needs currentFile, dialog, fileIcon,
     * fileName and progress to be set first. A Thread can be started only once, so openThread must
     * be a new, unstarted instance each time.
     */
    private void startOpenThread() {
        SyncUtils.checkStoragePermission(mActivity, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
                fileName.setText(currentFile.getName());
                progress.setProgress(0);
                dialog.show();
                downloadFlag = true;
                ListController.isloading = true;
                if (openThread != null) {
                    openThread.start();
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> blockedPermissionsList) {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });
    }

    boolean downloadFlag = false;

    /**
     * Reschedules itself every 300 ms for as long as downloadFlag stays true. Clearing the flag is
     * the only way the polling stops.
     */
    private void updateProgress() {
        temp = ListController.getProgress();
        progress.setProgress(temp);
        if (downloadFlag) {
            progressHandler.postDelayed(update_progress, 300);
        }
    }

    private Runnable update_progress = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    private Handler progressHandler = new Handler();

    private void gotoPhotoPlayer() {
        if (currentFile == null)
            return;

        Intent i = new Intent();
        i.putExtra("server", ((IServer) mActivity).getServer());
        i.putExtra("session", session);
        i.setClass(mActivity, PhotoPlayerActivity.class);
        startActivity(i);
    }

    private void gotoAudioPlayer() {
        if (currentFile == null)
            return;

        // If the same track is already loaded, the running player is just brought to the front
        // without restarting playback.
        if (null != mAudioPlayerManager && mAudioPlayerManager.iSamesAudio(currentFile)) {
            Intent intent = new Intent(mActivity, AudioPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else {
            ArrayList<FileItem> fileList = ListController.getAudioList(mFileList);
            AudioPlayerActivity.setAudioList(fileList, currentFile);
            QCL_Server server = ((IServer) mActivity).getServer();
            // The serial comes from the activity's server first, then from the session's server.
            // It stays empty if neither is available.
            String Serialnumber = "";

            if (null != server) {
                Serialnumber = server.getUniqueID();
            } else if (null != session && null != session.getServer()) {
                Serialnumber = session.getServer().getUniqueID();
            }

            if (null != mAudioPlayerManager) {
                // mCastManager is dereferenced here, so it must be non-null whenever
                // mAudioPlayerManager is.
                mAudioPlayerManager.playbackSongList(fileList, currentFile, mCastManager.isApplicationConnected(), Serialnumber, 3);
            }
            Intent intent = new Intent();
            intent.setClass(mActivity, AudioPlayerActivity.class);
            intent.putExtra("server", server);
            intent.putExtra("session", session);
            startActivity(intent);
        }
    }

    /**
     * Assumes currentFile is non-null; unlike the other player launchers, this one has no guard.
     * The local path is built as path + "/" + name.
     */
    private void gotoVideoPlayer() {
        VideoInfo videoInfo = new VideoInfo(0, false);
        videoInfo.setMediaURL(currentFile.getPath() + "/" + currentFile.getName());
        currentFile.setDuration(String.valueOf(FileUtils.getLocalFileDuration(currentFile.getPath() + "/" + currentFile.getName())));
        CommonResource.showVideoPlayerSelectDlg(getActivity(), null, currentFile, videoInfo);
    }

    private void showWaitCastProcessDlg(String type) {
        mSelectItemType = type;
        // Resets the cancel flag before each new cast attempt, so an earlier cancel does not abort
        // this one.
        mCancelClickItemCastProcess = false;
        String waitCastTitle = mActivity.getResources().getString(R.string.connecting);
        mCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), waitCastTitle, false, new ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(1);
    }


    //init MineTypes
    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    public static void setTotal(int total) {
        totalItem = total;
    }

    public static void setCacheCount(int count) {
        cacheCount = count;
    }

    public static int getCacheCount() {
        return cacheCount;
    }


    /**
     * Shows at most the last four path segments across the four path views, and a separate root
     * view when the path is short. Only segments before the last are focusable, so the current
     * folder itself cannot be tapped.
     */
    private void setPath() {
        int textId[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        String currentFolder = SyncUtils.ReplaceQsync(CommonResource.getCurrentSearchFolderDisplayPath());
        if (currentFolder.contains("/.Qtf_TeamFolder")) {
            currentFolder = currentFolder.replace("/.Qtf_TeamFolder", "/" + getString(R.string.accepted_team_folder));
        }
        // A null or empty folder falls back to "/". Note that "/".split("/") yields an empty
        // array, which leaves only slot 0 showing (as the root) and hides the rest.
        final byte[] bytes = (currentFolder == null || (currentFolder.length() <= 0)) ? "/".getBytes() : currentFolder.getBytes();
        String path = new String(bytes);
        String pathList[] = path.split("/");

        for (int i = 0; i < 4; i++) {
            TextView pathTv = (TextView) mRootView.findViewById(textId[i]);
            if ((i == 0) || ((pathList.length > 0) && (i < pathList.length))) {
                // 0, 8 and 4 are View.VISIBLE, View.GONE and View.INVISIBLE.
                pathTv.setVisibility(0);
                if (i < pathList.length - 1) {
                    pathTv.setFocusable(true);
                } else {
                    pathTv.setFocusable(false);
                }

                // With more than four elements, the window slides to the last four. "/a/b/c/d/e"
                // splits to ["", "a", "b", "c", "d", "e"] (length 6), so slots 0..3 show
                // pathList[2..5] = b, c, d, e and the root view is hidden.
                if (4 < pathList.length) {
                    pathTv.setText(pathList[pathList.length - 4 + i]);

                    if (i == 0) {
                        pathTv.setVisibility(0);
                        mRootView.findViewById(R.id.RootPath).setVisibility(8);
                        mRootView.findViewById(R.id.RootPath).setFocusable(false);

                    }
                    if (i < 3) {
                        pathTv.setFocusable(true);
                    } else {
                        pathTv.setFocusable(false);
                    }
                } else {
                    // With four or fewer elements, element 0 is the empty string before the
                    // leading "/". It is hidden and the root view shown instead. For example,
                    // "/a/b" gives slot 1 = a, slot 2 = b, and slot 3 invisible.
                    if (i == 0) {
                        pathTv.setText("/");
                        pathTv.setVisibility(8);
                        pathTv.setFocusable(false);
                        mRootView.findViewById(R.id.RootPath).setVisibility(0);
                        mRootView.findViewById(R.id.RootPath).setFocusable(true);
                    } else {
                        pathTv.setText(pathList[i]);
                    }
                }
            } else {
                pathTv.setVisibility(4);
                pathTv.setFocusable(false);
            }
        }
    }

    //streaming audio with other app
    private void streamingAudioWithOtherApps() {
        if (currentFile != null) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Rewrites the download URL into a viewer URL so an external app can stream it. The
            // rewritten URL is stored back on currentFile.
            String newpath = currentFile.getPath().replace("func=download", "func=get_viewer");
            currentFile.setHttpPath(newpath);
            Uri tmpurl = QCL_Uri.parse(currentFile.getHttpPath(), getContext(), intent);

            ConfigDebugToast.show(mActivity, "http Link: " + currentFile.getHttpPath(), Toast.LENGTH_LONG);
            DebugLog.log("currentFile.getPath(): " + currentFile.getPath());
            DebugLog.log("currentFile.getHttpPath(): " + currentFile.getHttpPath());
            intent.setDataAndType(tmpurl, mMimeTypes.getMimeType(currentFile.getName()));
            startActivity(intent);
        }

    }


    /**
     * A count of zero or less clears the title. Invalidating makes the action mode re-evaluate its
     * menu for the new count.
     */
    private void selectCountChanged(int count) {
        if (null == mActionMode)
            return;

        mSelectCount = count;
        mActionMode.setTitle(count <= 0 ? null : String.valueOf(count));
        mActionMode.invalidate();
    }

    private void openFile(File file) {
        if (file.exists()) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(QCL_Uri.fromFile(file, getContext(), intent), mMimeTypes.getMimeType(file.getName()));
            // A missing handler app gets a toast; any other failure is only logged.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        } else {
            Toast.makeText(mActivity, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendFile(File file) {
        // The limit is 20,000,000 bytes (decimal). Larger files are refused with a toast instead
        // of being shared.
        if (file.length() > 20000000) {
            Toast.makeText(mActivity, R.string.over20m, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(mMimeTypes.getMimeType(file.getName()));
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_Title) + " - " + file.getName());
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_Title) + " - " + file.getName());
        intent.putExtra(Intent.EXTRA_STREAM, QCL_Uri.fromFile(file, getContext(), intent));
        Intent chooser = Intent.createChooser(intent, getString(R.string.menu_send));
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.send_not_available, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void deleteFileOrFolder(final File file) {
        new RecursiveDeleteTask().execute(file);
    }

    private void renameFileOrFolder(File file, String name) {
        // A name with no dot anywhere gets the old file's extension appended. A name containing a
        // dot is used exactly as typed.
        if (name != null && name.length() > 0 && name.lastIndexOf('.') < 0) {//keep the original extension
            name += FileUtils.getExtension(file.getName());
        }
        String oldPath = file.getAbsolutePath();
        // The parent directory is everything before the last '/', so the renamed file stays in the
        // same folder.
        String newPath = oldPath.substring(0, oldPath.lastIndexOf('/'));
        rename(file, FileUtils.getFile(newPath, name));
    }

    private void rename(File sourceFile, File destFile) {

        int errorMsgId = 0;
        // A successful rename triggers a list refresh. Either way, a single toast reports the
        // outcome.
        if (sourceFile.renameTo(destFile)) {
            enterRefreshEvent.onClick(null);
            errorMsgId = R.string.renameSuccessful;
        } else {
            if (destFile.isDirectory()) {
                errorMsgId = R.string.error_renaming_folder;
            } else {
                errorMsgId = R.string.error_renaming_file;
            }
        }
        Toast.makeText(mActivity, errorMsgId, Toast.LENGTH_SHORT).show();
    }

    @Deprecated
    private void showDeleteMultiFileDialog() {
        // The keys are positions into mFileList, so the table must match the list as currently
        // shown. Only entries mapped to true count as selected.
        final Hashtable<Integer, Boolean> checkedItems = getSelectItemPosition();
        int count = 0;
        for (Integer position : checkedItems.keySet()) {
            if (checkedItems.get(position)) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        String title = null;

        // A single selection names the file in the prompt; several selections show only the count.
        if (count == 1) {
            for (Integer position : checkedItems.keySet()) {
                if (checkedItems.get(position)) {
                    title = getString(R.string.really_delete, (mFileList.get(position)).getName());
                    break;
                }
            }
        } else {
            title = getString(R.string.really_delete_multiselect, String.valueOf(count));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The action mode is finished after deleting, which leaves
                                // multi-select mode.
                                deleteMultiFile(checkedItems);
                                if (mActionMode != null) {
                                    mActionMode.finish();
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }
                ).create().show();
    }

    private void deleteMultiFile(final Hashtable<Integer, Boolean> checkedItems) {
        if (null == checkedItems || checkedItems.size() <= 0)
            return;

        LinkedList<File> deleteFiles = new LinkedList<>();

        // Entries mapped to false are skipped. If none are true, no delete task is started.
        for (Integer position : checkedItems.keySet()) {
            if (!checkedItems.get(position))
                continue;
            FileItem item = (FileItem) mFileList.get(position);
            deleteFiles.add(FileUtils.getFile(item.getPath(), item.getName()));
        }

        if (deleteFiles.size() <= 0)
            return;

        new RecursiveDeleteTask().execute(deleteFiles);
    }
}
