package com.zendavel.qsyncpro.nasfilelist;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class OfflineFolderFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
    private MimeTypes mMimeTypes;
    private boolean refreshFlag = false;

    private ActionMode mActionMode = null;
    private int mSelectCount = 0;

    private Handler mCastProgressHandler;
    private FileItem currentFile;
    public static int totalItem;
    public static int cacheCount;

    private ChromeCastManager mCastManager = null;
    private boolean mCancelClickItemCastProcess = false;

    private String mSelectItemType = "";

    private void selectCountChanged(int count){
        // Outside action mode this is a no-op and the count is not stored.
        if(null == mActionMode){
            return;
        }
        mSelectCount = count;
        // A zero count clears the title. invalidate() makes the action mode re-run
        // onPrepareActionMode so menu items can follow the new count.
        String title = count > 0 ? String.valueOf(count) : null;
        mActionMode.setTitle(title);
        mActionMode.invalidate();
    }

    /**
     * Shows at most the last four path segments in the four TextViews. Longer paths drop their
     * leading segments and hide the root button. Example: "/a/b/c/d/e" splits into 6 parts, so the
     * views show parts 2 to 5: b, c, d, e.
     */
    private void setPath() {
        int pathId[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        String currPath = SyncUtils.ReplaceQsync(CommonResource.getCurrentFolderDisplayPath());
        // The team folder's hidden directory name is swapped for its localized label before
        // splitting, so that segment shows the translated name.
        if(currPath.contains("/.Qtf_TeamFolder")){
            currPath = currPath.replace("/.Qtf_TeamFolder", "/".concat(getString(R.string.accepted_team_folder)));
        }

        if(null == currPath || currPath.length() <= 0){
            currPath = "/";
        }

        String[] paths = currPath.split("/");
        for(int i = 0 ; i < pathId.length ; i++){
            TextView path = (TextView) mRootView.findViewById(pathId[i]);
            // "/" splits into an empty array, so the i == 0 test keeps the first view in play and
            // lets the root button be shown below.
            if(i == 0 || (paths.length > 0 && i < paths.length)){
                path.setVisibility(View.VISIBLE);
                // Only ancestor segments take focus; the last segment is the folder already on
                // screen.
                if(i < paths.length - 1){
                    path.setFocusable(true);
                } else{
                    path.setFocusable(false);
                }
            }else{
                path.setVisibility(View.INVISIBLE);
                path.setFocusable(false);
                continue;
            }

            // There are more segments than views, so the tail is shown; index paths.length - 4 + i
            // picks the last four.
            if(pathId.length < paths.length){
                path.setText(paths[paths.length - pathId.length + i]);

                if(i == 0){
                    path.setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
                    mRootView.findViewById(R.id.RootPath).setFocusable(false);
                }

                if(i < pathId.length - 1){
                    path.setFocusable(true);
                }else{
                    path.setFocusable(false);
                }
            }else{
                // The path fits, so part 0 (the empty string before the leading "/") is replaced
                // by the root button.
                if(i == 0){
                    path.setText("/");
                    path.setVisibility(View.GONE);
                    path.setFocusable(false);
                    mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.RootPath).setFocusable(true);
                    mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                }else {
                    path.setText(paths[i]);
                }
            }

            path.setOnClickListener(pathEvent);
        }
    }

    /**
     * Any key on the waiting dialog, Back included, marks the cast attempt as cancelled and drops
     * the current file. Returning false still lets the dialog handle the key itself.
     */
    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener{

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }
    }

    private void gotoPhotoPlayer() {
        if (currentFile == null) {
            return;
        }
        // The photo list is handed over through a static setter before the activity starts; the
        // intent carries no list extras.
        ArrayList<FileItem> photoList = ListController.getPhotoList(mFileList);
        PhotoPlayerActivity.setPhotoList(photoList, currentFile);
        String serverUniqueId = currentFile.getServerUniqueId();
        if (mPhotoPlayerManager != null) {
            mPhotoPlayerManager.playbackSongList(photoList, currentFile, mCastManager.isApplicationConnected(), serverUniqueId, 1);
        }
        Intent intent = new Intent();
        intent.setClass(mActivity, PhotoPlayerActivity.class);
        startActivity(intent);
    }

    private void gotoAudioPlayer() {
        if (currentFile == null) {
            return;
        }
        Intent intent = new Intent();
        // When the same audio is already loaded, the existing player is brought to the front and
        // the playback list is left untouched.
        if (mAudioPlayerManager != null && mAudioPlayerManager.iSamesAudio(currentFile)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("issameaudio", true);
        } else {
            ArrayList<FileItem> audioList = ListController.getAudioList(mFileList);
            AudioPlayerActivity.setAudioList(audioList, currentFile);
            String serverUniqueId = currentFile.getServerUniqueId();
            if (mAudioPlayerManager != null) {
                mAudioPlayerManager.playbackSongList(audioList, currentFile, mCastManager.isApplicationConnected(), serverUniqueId, 3);
            }
            intent.putExtra("issameaudio", false);
        }
        intent.setClass(mActivity, AudioPlayerActivity.class);
        startActivity(intent);
    }

    private void streamingAudioWithOtherApps(){
        if(currentFile != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Rewrites the download link to the get_viewer form and stores it as the http path; a
            // path without "func=download" passes through unchanged.
            String httpLink = currentFile.getPath().replace("func=download","func=get_viewer");
            currentFile.setHttpPath(httpLink);
            Uri httpUri = QCL_Uri.parse(currentFile.getHttpPath(),getContext(), intent);

            ConfigDebugToast.show(mActivity, "http Link: " + currentFile.getHttpPath(), Toast.LENGTH_LONG);
            DebugLog.log("currentFile.getPath(): " + currentFile.getPath());
            DebugLog.log("currentFile.getHttpPath(): " + currentFile.getHttpPath());

            intent.setDataAndType(httpUri, mMimeTypes.getMimeType(currentFile.getName()));
            startActivity(intent);
        }
    }

    /**
     * Stores the item type and clears the cancel flag before each attempt, so a cancel from an
     * earlier dialog does not abort this one.
     */
    private void showWaitCastProcessDlg(String type) {
        mSelectItemType = type;
        mCancelClickItemCastProcess = false;
        String message = mActivity.getResources().getString(R.string.connecting);
        mCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), message, false, new ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(1);

    }

    /**
     * Returns false, after showing a toast, when the download location is missing or the item
     * would not fit.
     */
    private boolean validateFileSize(FileItem item) {
        QCL_File file = new QCL_File(mActivity, SystemConfig.getDownloadPath(mActivity));
        long availableSize = 0;

        // The cap comes from the limit_value array, indexed by the saved "folder_size" preference
        // (index 0 when unset). A cap of 0 means only free space applies.
        long limit_size = Long.parseLong(getResources().getStringArray(R.array.limit_value)[mActivity.getSharedPreferences("qsync_preferences", mActivity.MODE_PRIVATE).getInt("folder_size", 0)]);

        if (file.exists()) {
            StatFs stat = new StatFs(file.getPath());
            // Both factors are widened to long so the product cannot overflow int on large
            // volumes.
            availableSize = ((long) stat.getBlockSize()) * ((long) stat.getAvailableBlocks());

            if (limit_size != 0) {
                // Example: cap 1000 and 5000 free gives 1000 available.
                availableSize = (limit_size < availableSize) ? limit_size : availableSize;
            }

            long qsyncProUsedSize = 0L;

            try {
                // If the used size cannot be measured, it counts as 0 and the error is only
                // logged.
                qsyncProUsedSize = QCL_FileSizeConvert.getFileSize(file);
            }catch (Exception err){
                DebugLog.log(err);
            }
            // The item plus what is already stored must fit. Example: 800 used + 300 item = 1100 >
            // 1000, so it is rejected. When available size is 0 the check passes. getSize must be
            // a decimal string or parseLong throws.
            if (Long.parseLong(item.getSize()) + qsyncProUsedSize > availableSize && availableSize != 0) {
                Toast.makeText(mActivity, item.getName() + " " + getString(R.string.str_out_of_space), Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(mActivity, getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * These counters are static, so every instance shares them and the last call wins.
     */
    public static void setTotal(int total) {
        totalItem = total;
    }

    public static void setCacheCount(int count) {
        cacheCount = count;
    }

    public static int getCacheCount() {
        return cacheCount;
    }

    /**************************************************************
     * util methods
     *************************************************************/

    private void getMimeTypes() {
        // Must run before openFile or streamingAudioWithOtherApps, which read mMimeTypes. Parse
        // errors are rethrown unchecked.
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

    private void openFile(File file, FileItem item) {
        if (!file.exists()) {
            Toast.makeText(mActivity, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        String mimetype = mMimeTypes.getMimeType(file.getName());
        Uri fileUri = QCL_Uri.fromFile(file, getContext(), myIntent);

        myIntent.setDataAndType(fileUri, mimetype);
        try {
            if (item != null) {
                item.getTargetPath();
            }
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show the delete file dialog
     */
    private void showDeleteFileDialog(final String delDir, final FileItem file) {
        QBU_DialogManagerV2.showMessageDialog(
            mActivity,
            getString(R.string.confrimDelete),
            getString(R.string.really_delete, file.getName()),
            false, "", null,
            R.string.str_yes, R.string.str_no,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A single delete reuses the multi-delete operation with one-element lists.
                    // The path, name and type lists must stay index-aligned.
                    refreshFlag = true;
                    ArrayList<String> fileNames = new ArrayList<>();
                    fileNames.add(file.getName());
                    ArrayList<String> delDirs = new ArrayList<>();
                    delDirs.add(delDir);
                    ArrayList<String> fileTypes = new ArrayList<>();
                    fileTypes.add(file.getType());
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("multiDeletePaths", delDirs);
                    bundle.putStringArrayList("multiDeleteNames", fileNames);
                    bundle.putStringArrayList("itemTypes", fileTypes);
                    bundle.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                    BackgroundOperationTask task = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle, 0, true);
                    task.execute("doMultipleDeletion");
                }
            },
            null);
    }

    @Deprecated
    private void deleteFileOrFolder(File toBeDeleted) {
        RecursiveDeleteTask task = new RecursiveDeleteTask();
        task.execute(toBeDeleted);
    }

    /**
     * Show the rename file dialog
     */
    private void showRenameFileDialog(final String renamePath, final FileItem file) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        LayoutInflater factory = LayoutInflater.from(mActivity);
        final View textEntryView;
        textEntryView = factory.inflate(R.layout.dialog_new_folder, null);

        TextView folderNameText = (TextView) textEntryView.findViewById(R.id.foldernametext);
        if (folderNameText != null) {
            if (CommonResource.isFolderType(file.getType())) {
                folderNameText.setText(R.string.file_name);
            }
        }

        final EditText et = (EditText) textEntryView.findViewById(R.id.foldername);
        et.setText(file.getName());

        alert.setTitle(R.string.menu_rename).setView(textEntryView).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    try {
                        // An invalid name shows a warning and returns before the cache is cleared
                        // or the rename is queued.
                        if (!CommonFunctions.validateFileName(et.getText().toString())) {
                            QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                            return;
                        }

                        // The cached listing is keyed by the URL-encoded path under the app cache
                        // dir and is deleted so stale entries are not shown. UTF-8 is always
                        // supported by the JVM, so the catch does not fire in practice.
                        String cacheDirectory = mActivity.getCacheDir()+"/" + URLEncoder.encode(renamePath, "UTF-8");
                        CacheParse.deleteCache(cacheDirectory);

                    } catch (UnsupportedEncodingException e) {
                        DebugLog.log(e);
                    }
                    refreshFlag = true;

                    Bundle bundle = new Bundle();
                    bundle.putString("renamePath", renamePath);
                    bundle.putString("renameOldFile", file.getName());
                    // Validation ran on the raw text, while the refined name is what gets sent.
                    bundle.putString("renameNewFile", CommonFunctions.getRefinedFileName(et.getText().toString()));
                    bundle.putString("itemTypes", file.getType());

                    BackgroundOperationTask task = new BackgroundOperationTask(getCurrentFolderPath(), bundle, 0, true);
                    task.execute("doRenamePath");

                }
            }).setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Do nothing.
                }
            }).create().show();
    }

    private void doCopyFile(QCL_Server server, String oldpath, FileItem item) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);

        intent.putExtra("server", server);
        // function is 1 here and 2 in doMoveFile; the other extras are identical.
        intent.putExtra("function", 1);
        intent.putExtra("filename", item.getName());
        intent.putExtra("filepath", oldpath);
        intent.putExtra("fileType", item.getType());

        startActivity(intent);
    }

    private void doMoveFile(QCL_Server server, String oldpath, FileItem item) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);

        intent.putExtra("server", server);
        intent.putExtra("function", 2);
        intent.putExtra("filename", item.getName());
        intent.putExtra("filepath", oldpath);
        intent.putExtra("fileType", item.getType());

        startActivity(intent);
    }

    private void renameFileOrFolder(File source, String newFilename) {

        // A new name with no dot gets the old file's extension from FileUtils.getExtension
        // appended. An empty or null name is left as is.
        if (newFilename != null && newFilename.length() > 0 && newFilename.lastIndexOf('.') < 0) {
            newFilename += FileUtils.getExtension(source.getName());
        }
        String absolutePath = source.getAbsolutePath();
        // An absolute path always contains '/', so the substring bounds are valid.
        String parentPath = absolutePath.substring(0, absolutePath.lastIndexOf('/'));
        File target = FileUtils.getFile(parentPath, newFilename);

        rename(source, target);
    }

    /**
     * Renames source to target and shows the result.
     */
    private void rename(final File source, final File target) {
        int msg = 0;

        // Refresh list if it was successful.
        if (source.renameTo(target)) {
            msg = R.string.renameSuccessful;
            // The list is refreshed only when renameTo succeeds.
            enterRefreshEvent.onClick(null);
        } else {
            msg = (target.isDirectory()) ? R.string.error_renaming_folder : R.string.error_renaming_file;
        }
        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
    }


    private void deleteMultiFile(Map<Integer, Boolean> checkList, MultiSelectAdapter adapter) {
        if (checkList != null && checkList.size() > 0) {
            if (adapter != null && adapter.getCount() > 0) {
                LinkedList<File> removeFiles = new LinkedList<File>();
                // checkList keys are read as adapter positions 0 to size-1. Checked entries are
                // collected and deleted in one background task; nothing starts when none are
                // checked.
                for (int i = 0; i < checkList.size(); i++) {
                    if (checkList.get(i)) {
                        FileItem f = (FileItem) adapter.getItem(i);
                        removeFiles.add(FileUtils.getFile(f.getPath(), f.getName()));
                    }
                }
                if (removeFiles.size() <= 0) {
                    return;
                }

                RecursiveDeleteTask removeTask = new RecursiveDeleteTask();
                removeTask.execute(removeFiles);
            }
        }
    }
}
