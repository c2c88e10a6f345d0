/*
 * Lets the user browse the folders of the selected NAS and choose one, then acts on that choice
 * according to the int extra "function". The folder list loads on a worker thread: first the share
 * folders (path ""), then, on each tap, the sub-folders of the item tapped. Each successful load
 * updates mCurrentPath and the back stack on the UI thread. The select button hands mCurrentPath
 * to onFolderChosen. It can return the path, store it as the server's upload folder, queue shared
 * files for upload, or issue file manager copy or move requests grouped by source folder on a
 * background thread. The activity closes with RESULT_OK once its action has succeeded.
 */
package com.zendavel.qsyncpro.uploadfile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundCopyTask;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundMoveTask;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferStatusCenterActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Picks a folder on the NAS of extra "server" (share folders first, then their sub-folders) and
 * does with it what extra "function" says:
 * 1 copy / 2 move the file "filename" of folder "filepath" there; 4 copy / 5 move the files of
 * the lists "filename" and "filepath" (each file's folder); 3 return the folder (RESULT_OK, extras
 * "path" and "display_path"); 6 make it the upload folder of the server (shared from other apps
 * with "openin", else the photo auto upload); 7 / 9 the same for shared files, then upload the
 * shared file(s) there now. Copies and moves run on the NAS (the file manager's copy and move);
 * one that goes on in the background is followed in the background task list.
 */
public class UploadFolderSelectorActivity extends CommonActionBarActivity {
    private static final String TAG = "UploadFolderSelectorActivity - ";

    /**
     * Values of the "function" extra; getSelectLabel and onFolderChosen branch on them.
     */
    private static final int FUNCTION_COPY = 1;
    private static final int FUNCTION_MOVE = 2;
    private static final int FUNCTION_CHOOSE_FOLDER = 3;
    private static final int FUNCTION_MOVE_MULTI = 5;
    private static final int FUNCTION_COPY_MULTI = 4;
    /** Makes the chosen folder the server's upload folder. */
    public static final int FUNCTION_SET_UPLOAD_FOLDER = 6;
    private static final int FUNCTION_UPLOAD_SHARED_FILE = 7;
    private static final int FUNCTION_UPLOAD_SHARED_FILES = 9;
    /**
     * Timeout in milliseconds for each copy or move request.
     */
    private static final int REQUEST_TIMEOUT = 30 * 1000;

    /**
     * Folder choice is the default when the extra is missing.
     */
    private int mFunction = FUNCTION_CHOOSE_FOLDER;
    /**
     * Decides which of the server's two upload paths saveUploadFolder writes.
     */
    private boolean mOpenIn = false;
    /**
     * Filled from the "filename" extra; with the same index in mFilePaths, each name gives the
     * folder that file is in.
     */
    private final ArrayList<String> mFileNames = new ArrayList<String>();
    private final ArrayList<String> mFilePaths = new ArrayList<String>();

    /**
     * Shared by the listing threads, the copy and move requests and the shared-file upload;
     * acquireSession refreshes it when it is missing or has an empty sid.
     */
    private QCL_Session mSession = null;
    /** The folder shown; "" for the list of share folders. */
    private String mCurrentPath = "";
    /** The folders opened, the one shown last. */
    private final ArrayList<String> mPathStack = new ArrayList<String>();
    /**
     * Kept index-aligned with mFolderNames, which backs the adapter, so a list position maps
     * straight to its FileItem.
     */
    private final ArrayList<FileItem> mFolders = new ArrayList<FileItem>();
    private final ArrayList<String> mFolderNames = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter = null;
    private TextView mPathText = null;
    private TextView mEmptyText = null;
    private Button mSelectButton = null;
    /**
     * The thread of the last folder listing; loadFolder checks it so that two listings never run
     * at once.
     */
    private Thread mWorker = null;

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_upload_folder_selector;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        // Without a selected server there is nothing to browse, so the screen closes before any
        // view is set up.
        if (SelServer == null) {
            finish();
            return false;
        }
        Intent intent = getIntent();
        mFunction = intent.getIntExtra("function", FUNCTION_CHOOSE_FOLDER);
        mOpenIn = intent.getBooleanExtra("openin", false);
        // Each extra may be a single String or an ArrayList, so the copy and move functions read
        // both the same way.
        readStringOrList(intent, "filename", mFileNames);
        readStringOrList(intent, "filepath", mFilePaths);

        setActionBarTitle(R.string.selectFolder);
        setActionBarDisplayHomeAsUpEnabled(true);
        mPathText = (TextView) findViewById(R.id.upload_folder_path);
        mEmptyText = (TextView) findViewById(R.id.upload_folder_empty);
        ListView listView = (ListView) findViewById(R.id.upload_folder_list);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mFolderNames);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped folder's path is normalised by SyncUtils.formatDir before it is
                // listed and pushed on the back stack.
                loadFolder(SyncUtils.formatDir(mFolders.get(position).getPath()));
            }
        });
        mSelectButton = (Button) findViewById(R.id.upload_folder_select);
        mSelectButton.setText(getSelectLabel());
        // Stays disabled until a non-root folder is shown; showFolders enables it.
        mSelectButton.setEnabled(false);
        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFolderChosen(mCurrentPath);
            }
        });
        findViewById(R.id.upload_folder_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The first listing is the share-folder list.
        loadFolder("");
        return true;
    }

    /** The extra as a list: one String, or an ArrayList of them. */
    private static void readStringOrList(Intent intent, String key, ArrayList<String> target) {
        // A missing extras bundle or key leaves the target list unchanged.
        Object value = intent.getExtras() != null ? intent.getExtras().get(key) : null;
        if (value instanceof String) {
            target.add((String) value);
        } else if (value instanceof ArrayList) {
            // Each element is turned into text with String.valueOf, so non-String elements are
            // kept as their text form.
            for (Object item : (ArrayList<?>) value) {
                target.add(String.valueOf(item));
            }
        }
    }

    private int getSelectLabel() {
        switch (mFunction) {
            case FUNCTION_COPY:
            case FUNCTION_COPY_MULTI:
                return R.string.copy_here;
            case FUNCTION_MOVE:
            case FUNCTION_MOVE_MULTI:
                return R.string.move_here;
            default:
                return R.string.select_this_folder;
        }
    }

    /** Back goes to the folder shown before, up to the list of share folders. */
    @Override
    protected boolean processBackPressed() {
        // The stack's last entry is the folder shown now, so the entry below it is the one to go
        // back to. With a single entry, false leaves the back press to the base class.
        if (mPathStack.size() > 1) {
            loadFolder(mPathStack.get(mPathStack.size() - 2));
            return true;
        }
        return false;
    }

    /** Lists the folders of path ("" the share folders) on a worker thread. */
    private void loadFolder(final String path) {
        // A tap or back press while a listing is still running is ignored, not queued.
        if (mWorker != null && mWorker.isAlive()) {
            return;
        }
        showProgressDialog(true, false, false, null);
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                QBW_CommandResultController ctrl = new QBW_CommandResultController();
                ArrayList<FileItem> folders = null;
                // If no session can be acquired, folders stays null and the UI side reports a
                // connection failure.
                if (acquireSession(ctrl)) {
                    // The empty path asks for the share folders; any other path asks for that
                    // folder's sub-folders.
                    folders = path.isEmpty()
                            ? ListController.getSyncingFolderList(mSession, UploadFolderSelectorActivity.this, null, true, ctrl)
                            : ListController.getFolderList(UploadFolderSelectorActivity.this, mSession, path, null, false, ctrl);
                }
                final ArrayList<FileItem> result = folders;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(false, false, true, null);
                        // On failure the previous listing, path and back stack stay as they were.
                        if (result == null) {
                            Toast.makeText(UploadFolderSelectorActivity.this, R.string.str_connection_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        showFolders(path, result);
                    }
                });
            }
        });
        mWorker.start();
    }

    private boolean acquireSession(QBW_CommandResultController ctrl) {
        // A session is reused while it has a sid, so only the first call, or one after the session
        // is lost, goes to the SessionManager.
        if (mSession == null || mSession.getSid().isEmpty()) {
            mSession = SessionManager.getSingletonObject().acquireSession(SelServer, ctrl);
        }
        return mSession != null && !mSession.getSid().isEmpty();
    }

    private void showFolders(String path, ArrayList<FileItem> folders) {
        mCurrentPath = path;
        // A folder shown before (going back) drops the ones opened after it.
        int shownBefore = mPathStack.lastIndexOf(path);
        // Going back from stack ["", "/A/", "/A/B/"] to "/A/" finds index 1 and removes entries
        // until the size is 1, leaving [""]; adding "/A/" below gives ["", "/A/"]. A path not on
        // the stack has index -1 and is simply appended.
        while (shownBefore >= 0 && mPathStack.size() > shownBefore) {
            mPathStack.remove(mPathStack.size() - 1);
        }
        mPathStack.add(path);
        mFolders.clear();
        mFolderNames.clear();
        mFolders.addAll(folders);
        for (FileItem folder : folders) {
            mFolderNames.add(folder.getName());
        }
        mAdapter.notifyDataSetChanged();
        mPathText.setText(path.isEmpty() ? "/" : path);
        // The empty-folder text shows only when the listing returned no folders.
        mEmptyText.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
        // A share folder list is no place to copy to or upload to.
        mSelectButton.setEnabled(!path.isEmpty());
    }

    private void onFolderChosen(final String folder) {
        switch (mFunction) {
            // The caller receives the raw path and the text shown in the path label.
            case FUNCTION_CHOOSE_FOLDER: {
                Intent data = new Intent();
                data.putExtra("path", folder);
                data.putExtra("display_path", mPathText.getText().toString());
                setResult(RESULT_OK, data);
                finish();
                break;
            }
            case FUNCTION_SET_UPLOAD_FOLDER:
                saveUploadFolder(folder);
                Toast.makeText(this, R.string.setup_is_complete, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;
            case FUNCTION_UPLOAD_SHARED_FILE:
            case FUNCTION_UPLOAD_SHARED_FILES:
                // The folder is saved as the upload folder before the shared files are queued to
                // it.
                saveUploadFolder(folder);
                uploadSharedFiles(folder);
                break;
            case FUNCTION_COPY:
            case FUNCTION_MOVE:
            case FUNCTION_COPY_MULTI:
            case FUNCTION_MOVE_MULTI:
                // The four copy and move functions share one path; only the move flag differs.
                copyOrMove(folder, mFunction == FUNCTION_MOVE || mFunction == FUNCTION_MOVE_MULTI);
                break;
            default:
                break;
        }
    }

    private void saveUploadFolder(String folder) {
        // Shared-from-other-apps uploads and photo auto upload keep separate folders on the server
        // record; the change is then written to the database.
        if (mOpenIn) {
            SelServer.setOpeninUploadPath(folder);
        } else {
            SelServer.setDisplayPhotoAutoUploadPath(folder);
        }
        new QBW_ServerController(this).updateServerNoChangeOrderToDB(SelServer.getUniqueID(), SelServer);
    }

    /** Queues the shared file(s) for upload to the folder and opens the transfer status. */
    private void uploadSharedFiles(final String folder) {
        showProgressDialog(true, false, false, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Function 7 saves the single shared URI; function 9 saves the list of shared
                // URIs.
                if (mFunction == FUNCTION_UPLOAD_SHARED_FILE) {
                    CommonResource.saveFileToNas(folder, CommonResource.getSharingUri(), getContentResolver(), mSession);
                } else {
                    CommonResource.saveFilesToNas(folder, CommonResource.getSharingUris(), getContentResolver(), mSession);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(false, false, true, null);
                        Intent intent = new Intent(UploadFolderSelectorActivity.this, TransferStatusCenterActivity.class);
                        // Clears any activities above an existing transfer status screen, so it
                        // comes to the front with the upload list.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("server", SelServer);
                        intent.putExtra(TransferStatusCenterActivity.INTENT_CENTER_TYPE, TransferStatusCenterActivity.CENTER_TYPE_UPLOAD);
                        startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Copies or moves the files to the folder, one NAS request a source folder. Requests that go
     * on in the background are followed as background tasks.
     */
    private void copyOrMove(final String destination, final boolean isMove) {
        // With no file names there is nothing to send, so the click does nothing.
        if (mFileNames.isEmpty()) {
            return;
        }
        showProgressDialog(true, false, false, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A LinkedHashMap groups the names by source folder while keeping the order in
                // which each folder first appears, so requests go out in the order the files were
                // given.
                LinkedHashMap<String, ArrayList<String>> bySource = new LinkedHashMap<String, ArrayList<String>>();
                for (int i = 0; i < mFileNames.size(); i++) {
                    // A name without a matching path uses the last path given. One "filepath"
                    // string with three names therefore puts all three files under that one folder
                    // and sends a single request.
                    String source = SyncUtils.formatDir(i < mFilePaths.size() ? mFilePaths.get(i) : mFilePaths.get(mFilePaths.size() - 1));
                    ArrayList<String> names = bySource.get(source);
                    if (names == null) {
                        names = new ArrayList<String>();
                        bySource.put(source, names);
                    }
                    names.add(mFileNames.get(i));
                }
                // Starts as false if no session can be acquired, so no request is sent.
                boolean done = acquireSession(new QBW_CommandResultController());
                for (Map.Entry<String, ArrayList<String>> entry : bySource.entrySet()) {
                    // Stops at the first failed request; folders already copied or moved by
                    // earlier requests stay that way.
                    if (!done) {
                        break;
                    }
                    done = requestCopyOrMove(entry.getKey(), entry.getValue(), destination, isMove);
                }
                final boolean success = done;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(false, false, true, null);
                        if (!success) {
                            Toast.makeText(UploadFolderSelectorActivity.this, R.string.str_connection_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Toast.makeText(UploadFolderSelectorActivity.this, isMove ? R.string.move_done : R.string.copy_done, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * One copy or move request of the file manager:
     * func=copy|move&source_file=..(each)&source_total=&source_path=&dest_path=&mode=, mode being
     * the user's rule for existing files (SystemConfig.MOVE_WRITE_RULE: 0 replace, 1 skip).
     * Status 1 is accepted; a pid names the task, which the background task list follows.
     */
    private boolean requestCopyOrMove(String sourcePath, ArrayList<String> names, String destination, boolean isMove) {
        StringBuilder url = new StringBuilder();
        // The request goes straight to the NAS host and port of the session, over HTTPS when the
        // server is set for SSL.
        url.append(SelServer.isSSL() ? "https://" : "http://")
                .append(mSession.getServerHost()).append(':').append(mSession.getPortInt())
                .append("/cgi-bin/filemanager/utilRequest.cgi?func=").append(isMove ? "move" : "copy")
                .append("&sid=").append(mSession.getSid());
        // The source_file parameter is repeated once per file, and source_total gives their count.
        for (String name : names) {
            url.append("&source_file=").append(QCL_EncodeStringHelper.urlEncode(name));
        }
        url.append("&source_total=").append(names.size())
                .append("&source_path=").append(QCL_EncodeStringHelper.urlEncode(sourcePath))
                .append("&dest_path=").append(QCL_EncodeStringHelper.urlEncode(destination))
                .append("&mode=").append(SystemConfig.MOVE_WRITE_RULE);
        // A null or empty response counts as a failure.
        String response = HttpRequestUtil.get(this, url.toString(), REQUEST_TIMEOUT, SelServer, new QBW_CommandResultController());
        if (response == null || response.isEmpty()) {
            return false;
        }
        QCL_JsonParser parser = new QCL_JsonParser(response);
        int status = parser.getTagIntegerValue("status");
        DebugLog.log(TAG + (isMove ? "move" : "copy") + " " + sourcePath + " -> " + destination + ", status " + status);
        // Any status other than 1 is treated as a failure, and the caller stops its remaining
        // requests.
        if (status != 1) {
            return false;
        }
        // A pid means the NAS is still working in the background, so a copy or move task with the
        // same source, destination and file list is added to the background task list to follow
        // it.
        if (parser.hasTagValue("pid")) {
            int pid = parser.getTagIntegerValue("pid");
            String startTime = QCL_HelperUtil.getDateTimeNow();
            if (isMove) {
                BackgroundTaskManager.getInstance().add(new BackgroundMoveTask.Builder().setContext(this).setSession(mSession)
                        .setPid(pid).setSource(sourcePath).setDestination(destination).setStartTime(startTime)
                        .setFileList(names).build());
            } else {
                BackgroundTaskManager.getInstance().add(new BackgroundCopyTask.Builder().setContext(this).setSession(mSession)
                        .setPid(pid).setSource(sourcePath).setDestination(destination).setStartTime(startTime)
                        .setFileList(names).build());
            }
        }
        // Status 1 is success whether or not a pid came back.
        return true;
    }
}
