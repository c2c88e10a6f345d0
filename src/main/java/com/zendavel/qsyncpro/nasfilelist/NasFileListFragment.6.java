package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.component.SearchViewExt;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.globalsettings.ChooseFolderWithPermission;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusCenterActivity;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.io.IOException;
import java.util.ArrayList;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * NAS file list with single and multi pick modes, search within a folder subtree, a breadcrumb
 * path and upload of captured files.
 */
public class NasFileListFragment extends BaseFileListFragment
        implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
    private ChromeCastManager mCastManager = null;
    private int showUpperMenu = View.GONE;
    private boolean FilterList;
    private String filter_key = "";
    InputMethodManager imm;
    private TransferManager mTransferManager = null;

    private boolean mInSearchMode = false;
    private String mSearchKey = "";
    private String mCurrentPathStartInSearchMode = "";
    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    private boolean mNeedRefresh = false;
    private SwipeRefreshLayout mRefreshListLayout = null;

    private int mFileCount = 0;
    private ActionMode mActionMode = null;
    private int mSelectCount = 0;
    private String mChooseFolder;

    /**
     * Capture target read back for request codes 1 and 2. It is static, so it is shared by all
     * instances.
     */
    public static Uri outputFileUri;

    /**
     * Falls back to getActivity() and returns if the fragment is detached. The activity must
     * implement IServer.
     */
    private void checkInitialPage() {
        if (mActivity == null)
            mActivity = getActivity();

        if (mActivity == null)
            return;

        QCL_Server server = ((IServer)mActivity).getServer();
        if(server != null && server != null) {
            if(server.isQGenie()) {
                server.isGuestLogin();
            }
        }
    }

    public void ShowHideUpperMene(int status)
    {
        showUpperMenu = status;
    }

    /**
     * Pull-to-refresh and the filter bar are disabled while items are being selected.
     */
    private void showMultiSelectMode(boolean isLongPress) {
        mRefreshListLayout.setEnabled(false);
        if(mFileListView != null){
            mFileListView.setActionMode(true);
        }
        setFilterLayoutEnable(false);
        RelativeLayout filterLayout = (RelativeLayout)mRootView.findViewById(R.id.filterLayout);
        filterLayout.setVisibility(View.GONE);
        ShowHideUpperMene(View.GONE);

        mActionMode = ((QBU_Toolbar)mActivity).startSupportActionMode(mActionModeCallback);
        selectCountChanged(isLongPress? 1 : 0);
    }

    /**
     * The action mode title and select-all state are reset before finish, then the selection and
     * offline marks are cleared.
     */
    private void showSingleSelectMode() {
        mRefreshListLayout.setEnabled(true);
        if (mActionMode != null) {
            mIsSelectAll = false;
            mActionMode.invalidate();
            mActionMode.setTitle(null);
            mFileListView.setActionMode(false);
            mActionMode.finish();
        }
        cleanSelectItemPosition();
        cleanItemAsOfflinePosition();
        try{
            ShowHideUpperMene(View.GONE);
        }catch (Exception e){
           DebugLog.log(e);
        }
    }

    /**
     * Toggles between single and multi pick. An empty list leaves the mode unchanged. Thumbnail
     * loading is paused during multi-select and resumed on leaving it, and the soft keyboard is
     * hidden either way.
     */
    private void pickModeClickProcess(boolean isLongPress, boolean isSelected) {
        if (mFileList == null || mFileList.size() < 1)
            return;

        switch (currentPickMode) {
            case MODE_SINGLE_PICK:
                currentPickMode = PickMode.MODE_MULTI_PICK;
                // isSelected becomes the long-press flag, so the selection starts at 1 when an
                // item was pressed and 0 otherwise.
                showMultiSelectMode(isSelected);
                stopLoadingThumbnail();
                break;
            case MODE_MULTI_PICK:
                currentPickMode = PickMode.MODE_SINGLE_PICK;
                showSingleSelectMode();
                startLoadingThumbnail();
                break;
            default:
                break;
        }
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
        }
    }

    /**
     * Does nothing on an empty list, so the pick mode is left as it was.
     */
    private void resetToSinglePickMode() {
        if (mFileList == null || mFileList.size() < 1)
            return;
        currentPickMode = PickMode.MODE_SINGLE_PICK;
        showSingleSelectMode();
    }

    /**
     * Disabling also hides the keyboard. Enabling only requests it implicitly, and only if the
     * input method is active.
     */
    private void setFilterLayoutEnable(boolean isEnable) {
        if(isEnable == false){
            RelativeLayout filterLayout = (RelativeLayout)mRootView.findViewById(R.id.filterLayout);
            filterLayout.setVisibility(View.GONE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
            }
        }else{
            RelativeLayout filterLayout = (RelativeLayout)mRootView.findViewById(R.id.filterLayout);
            filterLayout.setVisibility(View.VISIBLE);

            if (imm.isActive()) {
                imm.showSoftInput((EditText)mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    private void ShowSimpleDialog(Context context, String mTitle, String mContent)
    {
        QBU_DialogManagerV2.showMessageDialog(context, mTitle, mContent, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Flips between VISIBLE and GONE; any value other than VISIBLE becomes VISIBLE.
     */
    private void updateUpperMenuStatus(){
        if(showUpperMenu == View.VISIBLE){
            showUpperMenu = View.GONE;
        }
        else{
            showUpperMenu = View.VISIBLE;
        }
        ShowHideUpperMene(showUpperMenu);
    }

    /**
     * The open dialog and thread start only after storage permission is granted. A Thread can be
     * started only once, so each open needs a fresh openThread. If openThread is null, the dialog
     * still shows but nothing runs.
     */
    private void startOpenThread(){
        SyncUtils.checkStoragePermission(mActivity, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
                fileName.setText(currentFile.getName());
                progress.setProgress(0);
                dialog.show();
                downloadFlag = true;
                ListController.isloading = true;
                if(openThread != null) {
                    openThread.start();
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> permissions) {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });
    }

    int temp;
    private Thread openThread;
    private Dialog dialog;
    private ImageView fileIcon;
    private TextView fileName;
    private ProgressBar progress;
    private Handler progressHandler;
    private Runnable update_progress;
    /**
     * Polls the controller's progress and reschedules itself every 300 ms while downloadFlag is
     * true. Clearing downloadFlag is the only thing that stops the loop.
     */
    private void updateProgress(){
        temp = ListController.getProgress();
        progress.setProgress(temp);
        if(downloadFlag){
            progressHandler.postDelayed(update_progress,300);
        }
    }
    private FileItem currentFile;
    private MimeTypes mMimeTypes;
    /**
     * A parse failure of the mimetypes resource is rethrown unchecked, so the fragment fails
     * instead of running without MIME types.
     */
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

    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    public static int totalItem;
    public static void setTotal(int total){
        totalItem = total;
    }
    public static int cacheCount;
    public static void setCacheCount(int count){
        cacheCount = count;
    }
    public static int getCacheCount(){
        return cacheCount;
    }
    /**
     * Fills four breadcrumb slots from the display path, showing at most the last four segments.
     * The team folder prefix is replaced by its localized name first. For "/a/b": the split gives
     * ["", "a", "b"], so slot 0 is hidden in favour of RootPath, slots 1 and 2 show "a" and "b",
     * and slot 3 is invisible. "/" splits to an empty array, which leaves only RootPath shown.
     */
    private void setPath() {
        int[] pathIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        String path = SyncUtils.ReplaceQsync(CommonResource.getCurrentFolderDisplayPath());
        if (path.contains("/.Qtf_TeamFolder"))
            path = path.replace("/.Qtf_TeamFolder", "/" + getString(R.string.accepted_team_folder));
        if (path == null || path.length() <= 0)
            path = "/";
        String[] list = path.split("/");

        for (int i = 0; i < pathIds.length; ++i) {
            TextView pathText = (TextView) mRootView.findViewById(pathIds[i]);
            if ((i == 0 || (list.length > 0 && i < list.length))) {
                pathText.setVisibility(View.VISIBLE);

                // Only ancestor segments are focusable; the last segment is the folder being
                // shown.
                if (i < (list.length -1))
                    pathText.setFocusable(true);
                else
                    pathText.setFocusable(false);

                // More segments than slots, so slot i shows list[length - 4 + i]. With six
                // segments, the slots show list[2] to list[5], and RootPath is hidden because the
                // root is no longer shown.
                if (pathIds.length < list.length) {
                    pathText.setText(list[list.length - pathIds.length + i]);
                    if (i == 0) {
                        pathText.setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
                        mRootView.findViewById(R.id.RootPath).setFocusable(false);
                    }

                    // In the overflow layout the last slot is the current folder, so only the
                    // first three slots stay focusable.
                    if (i < (pathIds.length-1))
                        pathText.setFocusable(true);
                    else
                        pathText.setFocusable(false);
                } else if (i == 0) {
                    pathText.setText("/");
                    pathText.setVisibility(View.GONE);
                    pathText.setFocusable(false);
                    mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.RootPath).setFocusable(true);
                    mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                } else {
                    pathText.setText(list[i]);
                }
                pathText.setOnClickListener(pathEvent);
            } else {
                pathText.setVisibility(View.INVISIBLE);
                pathText.setFocusable(false);
            }
        }
    }

    private QCL_File contactsImportFile;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChooseFolderWithPermission.shouldSetDocumentFolderPermission(mActivity, requestCode, resultCode, data);
        // Folder permission handling above runs for every request code before the per-code
        // handling.
        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Request codes 1 and 2 upload the captured file at outputFileUri. This
                    // happens only if the file exists and a transfer manager is set.
                    if (new QCL_File(mActivity, QCL_Uri.getPath(outputFileUri)).exists() && mTransferManager != null) {
                        IServer iserver = (IServer) mActivity;
                        QCL_Server server = iserver.getServer();
                        // take picture one by one(single)
                        String dstPath = CommonResource.getCurrentFolderDisplayPath();
                        FileItem fileItem = SyncUtils
                                .genBasicFileItem(mActivity, null, false, CommonResource.getCurrentFolderPath(), QCL_Uri.getPath(outputFileUri), dstPath);
                        TransferStatusDefineValue.TypeCode typeCode = SyncFileManager.getInstance(
                                mActivity).uploadFileToRemoteFolderSyncDirectory("REQ_TAKE_VIDEO", mTransferManager, server,
                                fileItem.getPath(), fileItem, TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD);
                        mNeedRefresh = true;
                        // Sync uploads open the transfer center on type 3; plain uploads and any
                        // other type code open it on type 1.
                        int centerType;
                        if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_UPLOAD) {
                            centerType = 1;
                        } else if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD) {
                            centerType = 3;
                        } else {
                            centerType = 1;
                        }

                        Intent intent = new Intent();
                        intent.setClass(mActivity, TransferStatusCenterActivity.class);
                        intent.putExtra("intent_center_type", centerType);
                        intent.putExtra("server", server);
                        startActivity(intent);
                    } else {
                        Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode != 0) {
                    Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK)
                    mNeedRefresh = true;
                break;
            // Refreshes whatever the result, unlike code 3, which refreshes only on RESULT_OK.
            case 4:
                mNeedRefresh = true;
                break;
            case 100:
                ChooseFolderWithPermission.doRequestCodeChooseDocumentFolder(mActivity, mChooseFolder, mServer, requestCode, resultCode, data);
                break;
            // The temporary import file is deleted whatever the result code.
            case 200:
                if(contactsImportFile != null){
                    if(contactsImportFile.exists()){
                        contactsImportFile.delete();
                    }
                }
                break;
            case 20501:
                gotoAudioPlayer();
                break;
            default:
                break;
        }
    }


    /**
     * Rewrites the download URL to the viewer function so another app can stream the file.
     * mMimeTypes must already be loaded.
     */
    private void streamingAudioWithOtherApps() {
        if(currentFile != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            String replace_text = currentFile.getPath().replace("func=download","func=get_viewer");
            currentFile.setHttpPath(replace_text);
            Uri uri = QCL_Uri.parse(currentFile.getHttpPath(),getContext(), intent);
            ConfigDebugToast.show(mActivity, "http Link: " + currentFile.getHttpPath(), Toast.LENGTH_LONG);
            intent.setDataAndType(uri, mMimeTypes.getMimeType(currentFile.getName()) );

            startActivity(intent);
        }
    }

    /**
     * Battery is queried only for ToGo Box servers that are not charging.
     */
    private void checkFunctionEnable() {
        if(session!=null && session.isToGoBox())
        {
            QCL_Server server = session.getServer();
            if(server!=null && !server.isCharging()) {
                server.getBattery();
            }
        }
    }


    private void prepareSearchViewMenuItem(Menu searchMenu) {
        if (mCastManager != null)
            mCastManager.addMediaRouterButton(searchMenu, R.id.action_media_route);

        SearchViewExt searchViewExt = new SearchViewExt(mActivity, searchMenu, mRootView, new SearchViewExt.ISearchViewCallback() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Without network, any pending notice is dropped and one is posted after 1000 ms,
                // so rapid repeated submits yield a single notice.
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    noNetworkHandler.removeMessages(0);
                    noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                    return false;
                } else {
                    if (CommonFunctions.validateFileName(query) == false)
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                    else {
                        FilterList = true;
                        filter_key = query;

                        enterSearchMode(query);
                        // The key is stored per server, under a preferences file named by the
                        // server's unique ID.
                        setStoredSearchKey(query, mServer.getUniqueID());
                        getFileListThread(0);
                    }
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public void OnExitSearchMode() {
                exitSearchMode();
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            // Collapsing the search view reloads the list.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getFileListThread(0);
                return true;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        searchViewExt.initActionView();
    }

    private void enterSearchMode(String searchKey) {
        mSearchKey = searchKey;
        mInSearchMode = true;
        TextView searchKeywordTextView = (TextView)mRootView.findViewById(R.id.SearchKeyword);
        searchKeywordTextView.setVisibility(View.VISIBLE);
        if (mSearchKey != null) {
            String searchMsg = getString(R.string.search) + " : " + mSearchKey;
            if (searchKeywordTextView != null)
                searchKeywordTextView.setText(searchMsg);
            // Records where the search started, for isKeepInSearchMode.
            mCurrentPathStartInSearchMode = CommonResource.getCurrentFolderPath();
        }
    }

    private void exitSearchMode() {
        mSearchKey = "";
        mInSearchMode = false;
        TextView searchKeywordTextView = (TextView)mRootView.findViewById(R.id.SearchKeyword);
        searchKeywordTextView.setVisibility(View.GONE);
    }

    private boolean isInSearchMode() {
        return mInSearchMode;
    }

    /**
     * True only in a folder strictly below the folder where the search began. For example,
     * starting in "/Public", "/Public/a" keeps search mode but "/Public" itself does not.
     */
    private boolean isKeepInSearchMode() {
        String CurrentPath = CommonResource.getCurrentFolderPath();
        return !mCurrentPathStartInSearchMode.isEmpty() && !CurrentPath.equals(mCurrentPathStartInSearchMode)
                && CurrentPath.startsWith(mCurrentPathStartInSearchMode);
    }

    private String getStoredSearchKey(String uniqueID) {
        SharedPreferences history_folders = mActivity.getSharedPreferences(uniqueID, 0);
        return history_folders.getString("offline_folder_searchkey", "");
    }

    private void setStoredSearchKey(String searchkey, String uniqueID) {
        SharedPreferences history_folders = mActivity.getSharedPreferences(uniqueID, 0);
        // commit() writes synchronously, so the key is on disk before the search thread starts.
        history_folders.edit().putString("offline_folder_searchkey", searchkey).commit();
    }

    /**
     * A count of zero or less clears the title. Select-all tracks whether the count equals
     * mFileCount.
     */
    private void selectCountChanged(int count) {
        if (mActionMode == null)
            return;
        mSelectCount = count;
        mActionMode.setTitle(count <= 0 ? null : String.valueOf(count));
        mActionMode.invalidate();
        mIsSelectAll = (mSelectCount == mFileCount) ? true : false;
    }

    private ActionMode.Callback mActionModeCallback;
    boolean downloadFlag;
    public Handler noNetworkHandler;

    private View.OnClickListener pathEvent;
}
