/*
 * Shows a folder picker over the device's internal storage and SD card roots and passes the chosen
 * path to a listener. The static show() keeps one shared dialog object and one listener, asks for
 * storage permission, and calls init() only once permission is granted. init() builds the list of
 * storage roots, records a read-only SD card path and its app-data default, wires the buttons and
 * lists the start folder. Every navigation goes through one of FolderAdapter's folderChanged
 * overloads, which rebuild the rows, store the real path as the tag of the current-folder TextView
 * and toggle the OK and add-folder buttons; the click handlers read that tag back.
 */
package com.zendavel.qsyncpro.globalsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.dialogFrag.DialogUtil;
import com.zendavel.qsyncpro.common.naturalSort.NaturalOrderComparator;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ChooseSDCardSubFolderDialog {

    /**
     * Static, so they are shared by every dialog. init() assigns them only when it finds a
     * non-writable storage root, so otherwise they keep their earlier value. Readers test them for
     * emptiness before using them.
     */
    public static String mDefaultExternalStoragePath = "";
    public static String mDefaultExternalStorageLocalFolderPath = "";
    public static String mReadOnlySdcardPath = "";

    /**
     * Dialog type passed to show(). init() treats any value other than TYPE_FOLDER_SYNC like
     * TYPE_GENERAL, which shows the SD card default-path row and lets OK work as soon as a storage
     * root is entered.
     */
    public final static int TYPE_GENERAL = 1;
    public final static int TYPE_FOLDER_SYNC = 2;//no SDCard default path, no folder selection at first layer

    /**
     * The single shared instance that show() creates on first use and reuses afterwards. Its
     * earlier dialog is dismissed before init() runs again.
     */
    private static ChooseSDCardSubFolderDialog mChooseSDCardSubFolderDialog = null;
    /**
     * Replaced on every show(). It is called by the OK button and by the SD card default-path row.
     */
    private static OnChooseFolderDialogListener mOnChooseFolderDialogListener = null;
    
    private Activity mActivity = null;
    protected Context mContext = null;
    protected TextView mTextView = null;
    protected ListView mListView = null;
    protected FolderAdapter mFolderAdapter = null;
    protected AlertDialog mDialog = null;
    protected List<String> mSdCardsPathList = null;
    public int mDialogType = TYPE_GENERAL;
    /**
     * Set from the dialog type in init(). The first decides whether the special listing includes
     * the default-path row; the second decides whether OK is enabled at a storage root's top
     * level.
     */
    private boolean mOptionShowSDCardDefaultPath = true;
    private boolean mOptionSelectFolderAtFirstLayer = true;
    private boolean mShowAndroidFolder = true;
    private boolean mShowAddFolder = false;
    private ImageView mAddFolderView = null;
    /**
     * Parent folder for the add-folder action. folderChanged sets it to the listed path, or to an
     * empty string when the list of storage roots is shown.
     */
    private String mCurrentSelectFolder = "";
    /**
     * Depth of the current listing. The add-folder action increments it when it moves into a newly
     * created folder.
     */
    private int mCurrentLevel = 0;

    /**
     * Returns null without showing anything when context or listener is null. Otherwise it returns
     * the shared instance at once, before the permission result arrives. The dialog appears only
     * if context is an Activity and permission is granted, and the listener is stored even when no
     * dialog follows.
     */
    public static ChooseSDCardSubFolderDialog show(Context context, String rootFolder, String defaultFolder, final OnChooseFolderDialogListener listener, int type, final boolean showAndroidFolder, boolean showAddFolder) {
        if (context == null || listener == null) {
            return null;
        }

        if (mChooseSDCardSubFolderDialog == null) {
            mChooseSDCardSubFolderDialog = new ChooseSDCardSubFolderDialog();
        }

        setOnChooseFolderDialogListener(listener);
        if (context instanceof Activity) {//公用對話框
            final Activity activity = (Activity) context;
            // Read before the permission request, so the callback can tell whether permission was
            // only just granted and the file observer thread still has to be prepared.
            final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(context);
            DynamicPermissionManager.getInstance().checkAllStoragePermission(activity, 200, new QBU_DynamicPermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    if (mChooseSDCardSubFolderDialog != null) {
                        mChooseSDCardSubFolderDialog.dismiss();
                    }
                    // Re-initialises the shared instance in place, so the fields from any earlier
                    // dialog are overwritten rather than kept.
                    mChooseSDCardSubFolderDialog.init(context, rootFolder, defaultFolder, type, showAndroidFolder, showAddFolder);

                    if (!hasStoragePermission) {
                        SyncFileManager.getInstance(context).prepareFileObserverThread("ChooseSDCardSubFolderDialog");
                    }
                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
                    Toast.makeText(activity, activity.getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();

                }
            });
        }

        return mChooseSDCardSubFolderDialog;
    }

    /**
     * Same as the full overload, with the Android folder shown and the add-folder button enabled.
     */
    public static ChooseSDCardSubFolderDialog show(Context context, String rootFolder, String defaultFolder, final OnChooseFolderDialogListener listener, int type) {
        return show(context, rootFolder, defaultFolder, listener, type, true, true);
    }

    public static void close() {
        if (mChooseSDCardSubFolderDialog != null) {
            mChooseSDCardSubFolderDialog.dismiss();
        }
    }

    /**
     * Clearing mDialog also makes the add-folder callback skip its list refresh once the dialog is
     * gone.
     */
    private void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Receives the chosen path together with the add-folder click handler, so the caller can offer
     * folder creation later. The handler is null when the SD card default path is chosen.
     */
    public interface OnChooseFolderDialogListener {
        public void onChooseFolder(String folderPath, View.OnClickListener clickListener);
    }

    private static void setOnChooseFolderDialogListener(OnChooseFolderDialogListener listener) {
        mOnChooseFolderDialogListener = listener;
    }

    /**
     * Returns false without building a dialog when the storage paths, the layout, its views or the
     * internal storage root are unavailable. It returns true only after the dialog exists and the
     * start folder has been listed.
     */
    protected boolean init(Context context, String rootFolder, String defaultFolder, int type, final boolean showAndroidFolder, final boolean showAddFolder) {

        // Must run before getPaths(), which is null-checked here and read again inside the loop
        // below.
        QCL_StorageHelper.determineStorageOptions(context);
        if (QCL_StorageHelper.getPaths() == null) {
            return false;
        }
        this.mContext = context;
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        //set show default path type
        mDialogType = type;
        mShowAndroidFolder = showAndroidFolder;
        mShowAddFolder = showAddFolder;

        switch (type) {
            case TYPE_FOLDER_SYNC:
                mOptionShowSDCardDefaultPath = false;
                mOptionSelectFolderAtFirstLayer = false;
                break;
            case TYPE_GENERAL:
            default:
                mOptionShowSDCardDefaultPath = true;
                mOptionSelectFolderAtFirstLayer = true;
                break;
        }

        final LayoutInflater inflater = LayoutInflater.from(context);

        final View contentView = inflater.inflate(R.layout.hd_content_choose_folder, null);
        if (contentView == null) {
            return false;
        }

        mTextView = (TextView) contentView.findViewById(R.id.IDTV_CURRENT_FOLDER);
        if (mTextView == null) {
            return false;
        }

        mListView = (ListView) contentView.findViewById(R.id.IDLV_FOLDERS);
        if (mListView == null) {
            return false;
        }

        mInternalStorgePath = QCL_SAFFunc.getInternalStorageRoot();
        if (mInternalStorgePath == null) {
            return false;
        }

        mSdCardsPathList = new ArrayList<String>();
        boolean isInternalStorageExist = false;
        //show internal storage and sdcard. Don't show multiple internal storage: ex: /storage/emulated/1
        for (int i = 0; i < QCL_StorageHelper.getPaths().length; i++) {
            String storagePath = QCL_StorageHelper.getPaths()[i];
            if (storagePath.startsWith("/storage/emulated/0")) {
                isInternalStorageExist = true;
                mSdCardsPathList.add(storagePath);
            } else if (isInternalStorageExist && SyncUtils.isMatch("\\/storage\\/emulated\\/[\\d]+", storagePath)) {
                //record log
                DebugLog.log("found multiple internal storage, path:" + storagePath);
            } else {
                mSdCardsPathList.add(storagePath);
            }
        }

        // Drops one trailing slash, so "/storage/emulated/0/Sync/" becomes
        // "/storage/emulated/0/Sync". folderChanged builds child paths by appending "/", and an
        // extra slash would produce "//".
        if (SyncUtils.isStringNotEmpty(rootFolder) && rootFolder.charAt(rootFolder.length() - 1) == '/') {
            rootFolder = rootFolder.substring(0, rootFolder.length() - 1);
        }

        // Only whether defaultFolder is empty matters below: a non-empty value adds the third
        // dialog button.
        if (SyncUtils.isStringNotEmpty(defaultFolder) && defaultFolder.charAt(defaultFolder.length() - 1) == '/') {
            defaultFolder = defaultFolder.substring(0, defaultFolder.length() - 1);
        }

        mAddFolderView = (ImageView) contentView.findViewById(R.id.imageView_AddFolderButton);
        if (mAddFolderView != null) {
            mAddFolderView.setOnClickListener(enterAddFolderEvent);
        }

        //Read external sdcard path which is read-only
        for (int i = 0; i < mSdCardsPathList.size(); i++) {
            if (!isWritablePath(mSdCardsPathList.get(i))) {
                mReadOnlySdcardPath = mSdCardsPathList.get(i);

                if (!mReadOnlySdcardPath.isEmpty()) {
                    //ex./storage/ABCD-1234/Android/data/<package name>/
                    mDefaultExternalStoragePath = mReadOnlySdcardPath + "/Android/data/" + context.getPackageName() + "/";
                    //ex./storage/ABCD-1234/Android/data/<package name>/localfolder/
                    mDefaultExternalStorageLocalFolderPath = mDefaultExternalStoragePath + "localfolder/";
                }
                break;//only get one read-only sdcard
            }
        }

        // The adapter keeps a reference to mSdCardsPathList, so the list must be complete before
        // this point.
        mFolderAdapter = new FolderAdapter(context, mInternalStorgePath, mSdCardsPathList, inflater, mTextView);
        mListView.setAdapter(mFolderAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mDialog = DialogUtil.ShowAlerDialog(context, context.getString(R.string.selectFolder)
                , context.getString(android.R.string.ok)
                , context.getString(android.R.string.cancel)
                , SyncUtils.isStringNotEmpty(defaultFolder) ? context.getString(R.string.default_btn) : null
                , mOnPositiveButtonClickListener
                , mOnNegativeButtonClickListener
                , mOnNeutralButtonClickListener
                , contentView, true);

        // Lists the start folder at level 0 after the dialog exists, so folderChanged can reach
        // its OK button. A rootFolder outside every storage root, empty or null, shows the list of
        // storage roots instead.
        mFolderAdapter.folderChanged(mDialog, rootFolder, 0);
        return true;
    }

    /**
     * Lists the parent of folderPath by cutting at the last slash, so "/storage/emulated/0/DCIM"
     * leads to "/storage/emulated/0". A path with no slash leaves the listing unchanged.
     * "/storage" gives an empty string, which folderChanged treats as "/".
     */
    protected void processUpOneLevel(AlertDialog dialog, FolderAdapter folderAdapter, String folderPath, int level) {
        int slashIntdex = folderPath.lastIndexOf("/");
        if (slashIntdex < 0) {
            return;
        }

        if (slashIntdex == 1) {
            folderAdapter.folderChanged(dialog, "/", level);
        } else {
            folderAdapter.folderChanged(dialog, folderPath.substring(0, slashIntdex), level);
        }
    }
    
    /**
     * Appends a slash so that the default folder itself also matches: ".../Android/data/<pkg>"
     * plus "/" starts with ".../Android/data/<pkg>/". Always returns false while no read-only SD
     * card has been recorded.
     */
    private boolean checkIsDefaultPath(String path) {
        //for SD card default path
        String tmpPath = path + "/"; //add "/" for compare
        if (mDefaultExternalStoragePath.isEmpty() == false && tmpPath.startsWith(mDefaultExternalStoragePath)) { // is SDCard default path?
            return true;
        }
        
        return false;
    }

    private DialogInterface.OnClickListener mOnPositiveButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // The real path that folderChanged stored; the label text is only for display.
            String folderPath = (String) mTextView.getTag();

            //check path is isWritable or in SDCard default path
            if (!isWritablePath(folderPath) && !checkIsDefaultPath(folderPath)) {

                // The note is shown only before Lollipop. The path is still handed to the listener
                // whether or not it is writable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Toast.makeText(mContext, R.string.other_path_note, Toast.LENGTH_LONG).show();
                }
            }

            dialog.dismiss();
            mOnChooseFolderDialogListener.onChooseFolder(folderPath, enterAddFolderEvent);
        }
    };

    /**
     * Closes the dialog without calling the listener.
     */
    private DialogInterface.OnClickListener mOnNegativeButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener mOnNeutralButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Uses mListView, so this only works after init() has created it. It replaces both the stored
     * field and the list's listener.
     */
    protected void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
        mListView.setOnItemClickListener(listener);
    }

    /**
     * Computes the new depth first. ".." lowers it and any other row raises it, but only inside a
     * normal folder listing; in the root list and the special listing the depth stays 0. The
     * branches are then tried in order: the blocked Android/data folder, a storage root, the
     * special listing, and finally normal folder navigation.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            FolderItem clickedFolder = (FolderItem) mFolderAdapter.getItem(position);
            String folderName = clickedFolder.name;
            int level = 0;
            if (folderName.equals(ChooseSDCardSubFolderDialog.UP_ONE_LEVEL)) {//Back to parent folder
                if (!mFolderAdapter.isInRoot() && !mFolderAdapter.isIsSpecialProcess()) {
                    level = clickedFolder.level - 1;
                }
            } else {
                if (!mFolderAdapter.isInRoot() && !mFolderAdapter.isIsSpecialProcess()) {
                    level = clickedFolder.level + 1;
                }
            }
            if (folderName == null) {
                return;
            }

            String currentFolderPath = (String) mTextView.getTag();
            String androidSdcardPerfix = QCL_SAFFunc.getInternalStorageRoot() + "/Android/data";
            // When mShowAndroidFolder is false, opening <internal root>/Android/data is refused
            // with a toast and the listing stays as it is.
            if (!mShowAndroidFolder && clickedFolder != null && (androidSdcardPerfix).equals(currentFolderPath + "/" + folderName)) {
                Toast.makeText(mActivity, mActivity.getString(R.string.cannot_select_folder), Toast.LENGTH_SHORT).show();
            } else if (mFolderAdapter.isInRoot() && !folderName.equals("..")) {
                // The row position indexes mSdCardsPathList directly. This relies on the root
                // listing keeping the list's order, with no ".." row and no sorting.
                String path = mSdCardsPathList.get(position);
                mFolderAdapter.folderChanged(mDialog, path, level);
            } else if (mFolderAdapter.isIsSpecialProcess()) {

                //process SDCard default path
                if (mReadOnlySdcardPath.isEmpty() == false && folderName.endsWith(String.format(mContext.getString(R.string.sdcard_default_path), getSdcardNumber(mReadOnlySdcardPath)))) {

                    if (mDefaultExternalStorageLocalFolderPath.isEmpty() == false) {
                        File folder = new File(mDefaultExternalStorageLocalFolderPath);
                        // mkdir creates only the last segment, so the folder is created only if
                        // the app-data folder above it already exists.
                        folder.mkdir();
                    }

                    mDialog.dismiss();
                    mOnChooseFolderDialogListener.onChooseFolder(mDefaultExternalStorageLocalFolderPath, null);
                } else if (mReadOnlySdcardPath.isEmpty() == false && folderName.endsWith(mContext.getString(R.string.other_path))) {
                    // The "other path" row opens the read-only card's own root as a normal
                    // listing.
                    mFolderAdapter.folderChanged(mDialog, mReadOnlySdcardPath, level);
                } else {
                    processUpOneLevel(mDialog, mFolderAdapter, currentFolderPath, level);
                }
            } else {
                //enable click internal folder choose parent path
                if (currentFolderPath.equals("/")) {
                    clickedFolder.path = currentFolderPath + folderName;
                    mFolderAdapter.folderChanged(mDialog, currentFolderPath + folderName, level);
                } else if (!folderName.equals("..")) {
                    clickedFolder.path = currentFolderPath + "/" + folderName;
                    mFolderAdapter.folderChanged(mDialog, currentFolderPath + "/" + folderName, level);
                } else {
                    // For "..", the row's path is set to the current folder before moving up one
                    // level.
                    clickedFolder.path = currentFolderPath;
                    processUpOneLevel(mDialog, mFolderAdapter, currentFolderPath, level);
                }
            }

        }
    };

    /**
     * Internal storage root taken in init(). The adapter uses it to recognise internal paths and
     * to rename them for display.
     */
    protected String mInternalStorgePath;

    /**
     * Creates a subfolder in mCurrentSelectFolder. If that location needs a document-tree
     * permission and none is recorded, it opens the permission chooser and registers itself to run
     * again afterwards. Otherwise it asks for a name, creates the folder and, while the dialog is
     * open, moves one level down into it.
     */
    private View.OnClickListener enterAddFolderEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QCL_File file = new QCL_File(mContext, mCurrentSelectFolder);
            if (file.exists()) {
                if (file.shouldGetPermission() && file.getPermissionInfo() == null) {
                    ChooseFolderWithPermission.showChooseDocumentFolderForPermission(mActivity, mCurrentSelectFolder, 101);
                    ChooseFolderWithPermission.setAddFolderListener(enterAddFolderEvent);
                } else {
                    final EditText editText = new EditText(mContext);
                    QBU_DialogManagerV2.showEditTextDialog(mContext, mContext.getString(R.string.new_a_folder)
                            , mContext.getString(R.string.folder_name), editText, ""
                            , mContext.getString(android.R.string.ok)
                            , mContext.getString(android.R.string.cancel)
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // A name matching this pattern of the characters * / " : ? | <
                                    // > is rejected with a toast, and no folder is created.
                                    if (SyncUtils.isMatch("\\*|\\/|\\\"|\\:|\\?|\\||\\<|\\>", editText.getText().toString())) {
                                        Toast.makeText(mContext, R.string.path_can_not_contain_special_characters, Toast.LENGTH_LONG).show();
                                    } else {
                                        // Joins the parent and the typed name through SyncUtils'
                                        // formatting helpers, so the separator between them is
                                        // handled there rather than by string concatenation here.
                                        String newFolderPath = SyncUtils.formatPath(true, SyncUtils.formatDir(mCurrentSelectFolder), editText.getText().toString());
                                        QCL_File newFolder = new QCL_File(mContext, newFolderPath);
                                        // An existing folder only gives a notice. mkdirs failing
                                        // gives a failure toast and leaves the listing unchanged.
                                        if (!newFolder.exists()) {
                                            if (newFolder.mkdirs()) {
                                                Toast.makeText(mContext, R.string.create_new_folder_success, Toast.LENGTH_LONG).show();
                                                if (mDialog != null) {
                                                    mCurrentLevel++;
                                                    mFolderAdapter.folderChanged(mDialog, newFolder.getPath(), mCurrentLevel);
                                                }
                                            } else {
                                                Toast.makeText(mContext, R.string.create_new_folder_fail, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(mContext,
                                                    mContext.getString(R.string.folder_exist_notify),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }, null);

                }
            }
        }
    };

    /**
     * Null is not writable. Before KitKat every other path counts as writable. From KitKat on, a
     * path is not writable when the storage helper reports it cannot be written, or when it
     * contains "sdcard" and its digits form a number above zero: "/mnt/sdcard1" gives "1" and is
     * refused, while "/sdcard" gives no digits and passes.
     */
    protected boolean isWritablePath(String path) {
        if (path == null) {
            return false;
        }
        File clickedFile = new File(path);
        DebugLog.log("clickedFile.getAbsolutePath(): " + clickedFile.getAbsolutePath());
        DebugLog.log("clickedFile.getPath(): " + clickedFile.getPath());
        if (QCL_AndroidVersion.isKitKatOrLater()) {
            if (!QCL_StorageHelper.canWrite(clickedFile.getAbsolutePath())) {
                return false;
            } else {
                if (clickedFile.getAbsolutePath().contains("sdcard")) {
                    String number = Pattern.compile("[^0-9]").matcher(clickedFile.getAbsolutePath()).replaceAll("").trim();
                    if (number != null && !number.equals("")) {
                        if (Long.parseLong(number) > 0) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * Label and marker of the parent-folder row. Item clicks compare row names against it, and
     * getView uses it to pick the undo icon.
     */
    protected static final String UP_ONE_LEVEL = "..";

    /**
     * Returns the digits of the first path segment that has any. For "/storage/ABCD-1234" the
     * segments are "", "storage", "ABCD-1234", giving "1234". Null, empty or slash-only paths give
     * "1". A path whose segments have no digits at all, such as "/storage/emulated", gives "",
     * because each pass overwrites number.
     */
    protected static String getSdcardNumber(String path) {
        String number = "1";
        if (path == null || path.equals("")) {
            return number;
        }
        String[] pathTokens = path.split("/");
        Pattern nonDigitPattern = Pattern.compile("[^0-9]");
        if (pathTokens != null && pathTokens.length > 0) {
            // The loop ends either through the return when the segments run out or through the
            // break at the first non-empty digit string.
            for (int i = 0; ; i++) {
                if (i >= pathTokens.length) {
                    return number;
                }
                number = nonDigitPattern.matcher(pathTokens[i]).replaceAll("").trim();
                if (number != null) {
                    if (!number.equals("")) {
                        break;
                    }
                }
            }
        }
        return number;
    }


    /***********************************************************************************/
    public final class FolderItem {
        String name;
        String path;
        boolean isSelected = false;
        int level = 0;

        public FolderItem(String name, int level) {
            super();
            this.name = name;
            this.level = level;
        }

        public FolderItem(String name, boolean isSelected) {
            super();
            this.name = name;
            this.isSelected = isSelected;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public int getLevel() {
            return level;
        }
    }

    /**
     * Holds the rows for one of three listings: the storage roots, a folder's subfolders, or the
     * special SD card listing. mIsInRoot and mIsSpecialProcess record which one is shown, and the
     * item click handler branches on them.
     */
    protected final class FolderAdapter extends BaseAdapter {
        private Context mContext = null;
        private String mInternalStorageRoot = null;
        private List<String> mSDCardsPathList = null;
        private LayoutInflater mLayoutInflater = null;
        private TextView mFolderTextView = null;
        private List<FolderItem> mFoldersList = null;
        private boolean mIsInRoot = false;
        private boolean mIsSpecialProcess = false;
        /**
         * The adapter's own copy of the read-only card path, found by the same scan as in init().
         * It feeds the default-path label and the title of the special listing.
         */
        private String mReadOnlySdcarPath = ""; //holding readonly sdcard path

        private FolderAdapter(Context context, String internalStorageRoot, List<String> sdCardsPathList, LayoutInflater layoutInflater, TextView textView) {
            mContext = context;
            mLayoutInflater = layoutInflater;
            mInternalStorageRoot = internalStorageRoot;
            mSDCardsPathList = sdCardsPathList;
            mFolderTextView = textView;//current folder
            mFoldersList = new ArrayList<FolderItem>();

            //get readonly sdcard path for special process
            for (int i = 0; i < mSDCardsPathList.size(); i++) {
                if (!isWritablePath(mSDCardsPathList.get(i))) {
                    mReadOnlySdcarPath = mSDCardsPathList.get(i);
                    break;
                }
            }
        }

        protected boolean isInRoot() {
            return mIsInRoot;
        }

        protected boolean isIsSpecialProcess() {
            return mIsSpecialProcess;
        }

        /**
         * Builds the special listing: "..", the default-path row when enabled, and the "other
         * path" row, all at the given level. The title becomes the last segment of the read-only
         * card path. The TextView tag is left unchanged, so ".." here moves up from the previously
         * listed folder.
         */
        protected void folderChanged(AlertDialog alertDialog, int level) {
            mFoldersList.clear();
            String sdcardDefaultPathText = String.format(mContext.getString(R.string.sdcard_default_path), getSdcardNumber(mReadOnlySdcarPath));
            //for setup SDcard default path - start
            FolderItem folderItem = new FolderItem(UP_ONE_LEVEL, level);
            mFoldersList.add(folderItem);
            if (mOptionShowSDCardDefaultPath) {
                folderItem = new FolderItem(sdcardDefaultPathText, level);
                mFoldersList.add(folderItem);
            }
            //for setup SDcard default path - end
            String other_path = mContext.getString(R.string.other_path);
            folderItem = new FolderItem(other_path, level);
            mFoldersList.add(folderItem);

            mIsInRoot = false; //for special dirs
            mIsSpecialProcess = true;
            String title = "";
            if (!mReadOnlySdcarPath.isEmpty()) {
                title = mReadOnlySdcarPath.substring(mReadOnlySdcarPath.lastIndexOf("/") + 1, mReadOnlySdcarPath.length());
            }
            if (!title.isEmpty()) {
                mFolderTextView.setText(title);
            }
            notifyDataSetChanged();
        }

        /**
         * Lists a folder. A path outside every storage root shows the roots themselves, labelled
         * as local storage, with an empty mCurrentSelectFolder. Inside a root it shows ".." plus
         * the subfolders, with a display path such as "/storage/emulated/0/DCIM" becoming "<local
         * storage>/<internal storage>/DCIM". Null or empty input is treated as "/".
         */
        protected void folderChanged(AlertDialog alertDialog, String currentFolder, int level) {
            if (currentFolder == null || currentFolder.length() <= 0) {
                currentFolder = "/";
            }

            mFoldersList.clear();
            String displayCurrentFolder;
            File[] localFolderFiles = null;

            int i;
            boolean isInSDcard = false;
            mIsSpecialProcess = false;
            // A plain string-prefix test; the first root in list order that prefixes the path
            // decides the base path.
            for (i = 0; i < mSDCardsPathList.size(); i++) {
                if (currentFolder.startsWith(mSDCardsPathList.get(i))) {
                    isInSDcard = true;
                    break;
                }
            }
            if (!isInSDcard) {
                mIsInRoot = true;
                localFolderFiles = new File[mSDCardsPathList.size()];
                for (int j = 0; j < mSDCardsPathList.size(); j++) {
                    localFolderFiles[j] = new File(mSDCardsPathList.get(j));
                }
                displayCurrentFolder = mContext.getString(R.string.local_storage);
                mCurrentSelectFolder = "";//Root
            } else {
                String basePath = mSDCardsPathList.get(i);
                mIsInRoot = false;
                String[] folderTokens = currentFolder.split("/");
                // Any absolute path below "/" splits into at least two tokens: "/storage" gives
                // ["", "storage"], so the ".." row is added.
                if (folderTokens.length > 1) {
                    FolderItem folderItem = new FolderItem(UP_ONE_LEVEL, level);
                    mFoldersList.add(folderItem);
                }
                if (basePath.startsWith(mInternalStorageRoot)) {
                    displayCurrentFolder = currentFolder.replace(mInternalStorageRoot, mContext.getString(R.string.local_storage) + "/" + mContext.getString(R.string.internal_storage));
                } else {
                    // For other cards only the root's parent is replaced: base
                    // "/storage/ABCD-1234" turns "/storage/ABCD-1234/Music" into "<local
                    // storage>/ABCD-1234/Music".
                    displayCurrentFolder = currentFolder.replace(basePath.subSequence(0, basePath.lastIndexOf("/")), mContext.getString(R.string.local_storage));
                }
                File clickFile = new File(currentFolder);
                // listFiles returns null for unreadable or non-directory paths. The loop below
                // then adds nothing, leaving only "..".
                localFolderFiles = clickFile.listFiles();
                mCurrentSelectFolder = currentFolder;
            }

            mCurrentLevel = level;
            if (mShowAddFolder && mAddFolderView != null) {
                // The add-folder button is hidden in the root list, where mCurrentSelectFolder is
                // empty and there is no parent folder.
                mAddFolderView.setVisibility(mIsInRoot ? View.GONE : View.VISIBLE);
            }

            // set OK button state
            if (alertDialog != null) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // TYPE_GENERAL enables OK anywhere inside a storage root. TYPE_FOLDER_SYNC needs
                // level above 0, and clicking a root in the root list keeps level 0, so OK
                // switches on only after one more folder is opened.
                isInSDcard = mOptionSelectFolderAtFirstLayer ? isInSDcard : (level > 0);

                if (button != null) {
                    button.setEnabled(isInSDcard);
                }
            }

            if (localFolderFiles != null && localFolderFiles.length > 0) {
                for (i = 0; i < localFolderFiles.length; i++) {
                    String itemPath = localFolderFiles[i].getPath();
                    String itemName = itemPath.replace(currentFolder + "/", "");

                    if (localFolderFiles[i].isDirectory()) {
                        //change the folder name with Internal Storage
                        if (level <= 0 && localFolderFiles[i].getPath().equals(mInternalStorageRoot)) {
                            FolderItem folderItem = new FolderItem(mContext.getString(R.string.internal_storage), level);
                            mFoldersList.add(folderItem);
                        } else {
                            FolderItem folderItem = new FolderItem(localFolderFiles[i].getName(), level);
                            mFoldersList.add(folderItem);
                        }
                    }
                }
            }
            // Only folder listings are sorted; the root list keeps its order so item positions
            // still match mSdCardsPathList. Whenever the second item is "..", the comparator
            // returns 1 to move it ahead; every other pair is compared in natural order by name.
            if (!mIsInRoot) {
                Collections.sort(mFoldersList, new Comparator<FolderItem>() {
                    @Override
                    public int compare(FolderItem o1, FolderItem o2) {
                        if (ChooseSDCardSubFolderDialog.UP_ONE_LEVEL.equals(o2.name)) {
                            return 1;
                        }

                        NaturalOrderComparator naturalOrderComparator = new NaturalOrderComparator();
                        return naturalOrderComparator.compare(o1.name, o2.name);
                    }
                });
            }
            mFolderTextView.setText(displayCurrentFolder);
            // The tag keeps the real path for the OK button, the item clicks and the Android/data
            // check, while the text holds only the friendly label.
            mFolderTextView.setTag(currentFolder);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFoldersList == null ? 0 : mFoldersList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list give null instead of throwing.
            if (position >= 0 && position < getCount()) {
                return mFoldersList.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given and inflates the row layout otherwise. The ".." row gets
         * the undo icon and is never highlighted, while other rows are highlighted only when
         * selected. In the special listing the names are centred with no icon, and the ".." row
         * hides both info layouts.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.hd_folder_listview_item, null);
            }

            if (convertView == null) {
                return null;
            }
            FolderItem folderItem = (FolderItem) getItem(position);
            String folderName = folderItem.name;
            boolean isSelected = folderItem.isSelected;

            //set icon
            ImageView listImage = (ImageView) convertView.findViewById(R.id.listImage);
            if (listImage != null) {
                int imageResId = MultiIconUtil.ICON_FOLDER;
                if (folderName.equals(ChooseSDCardSubFolderDialog.UP_ONE_LEVEL)) {
                    imageResId = R.drawable.ico_undo;
                }

                listImage.setImageResource(imageResId);
                listImage.setVisibility(View.VISIBLE);
            }

            //set highlight background
            LinearLayout langSelLinearLayout = (LinearLayout) convertView.findViewById(R.id.ItemOutForm);
            if (folderName.equals(ChooseSDCardSubFolderDialog.UP_ONE_LEVEL) || !isSelected) {
                langSelLinearLayout.setBackgroundResource(R.drawable.tranparent);
            } else {
                langSelLinearLayout.setBackgroundResource(R.drawable.abc_list_focused_holo);
            }

            //title display setting
            LinearLayout mainInfoLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout_MainInfo);
            LinearLayout mainInfoCenterLinearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayout_MainInfoCenter);
            TextView title = (TextView) convertView.findViewById(R.id.ItemTitle);

            if (title != null) {
                title.setText(folderName);
                //for auto set center if only have name - start
                if (mIsSpecialProcess) {
                    if (folderName.equals(ChooseSDCardSubFolderDialog.UP_ONE_LEVEL)) {
                        mainInfoLinearLayout.setVisibility(View.GONE);
                        mainInfoCenterLinearLayout.setVisibility(View.GONE);
                    } else {
                        title.setVisibility(View.VISIBLE);
                        if (listImage != null) {
                            listImage.setVisibility(View.GONE);
                        }

                        TextView titleCenter = (TextView) convertView.findViewById(R.id.ItemTitleCenter);
                        if (titleCenter != null) {
                            titleCenter.setText(folderName);
                        }
                        mainInfoLinearLayout.setVisibility(View.GONE);
                        mainInfoCenterLinearLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    title.setVisibility(View.VISIBLE);
                    mainInfoLinearLayout.setVisibility(View.VISIBLE);
                    mainInfoCenterLinearLayout.setVisibility(View.GONE);
                }
                //for auto set center if only have name - end
            }

            return convertView;
        }
    }
}
