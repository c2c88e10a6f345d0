/*
 * Lets the user check several local folders at once and hands their absolute paths back as
 * FolderItems. show builds the dialog and, when the context is an Activity, opens it only after
 * the storage permission is granted. openFolder refills mEntries for the folder on screen, and
 * FolderAdapter draws one row per entry. Tapping a row only navigates and a row's box only checks.
 * Checks live in mCheckedPaths, keyed by absolute path, so they survive moving between folders. OK
 * turns that set into items and Cancel calls onCancel.
 */
package com.zendavel.qsyncpro.globalsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * A local folder picker that lets several folders be checked: a tap on a folder opens it, its
 * box checks it, and the checks stay while the user moves between folders. OK hands the checked
 * folders over as ChooseSDCardSubFolderDialog.FolderItem (name and path); cancel says so.
 */
public class ChooseSDCardLiteDialog {
    /** The top of the picker: the list of the device's storages. */
    public static final String DEFAULT_ROOT = "/";
    /**
     * This entry comes first in every listed folder except the root and the storage list; tapping
     * it opens parentOf(mCurrentFolder) instead of a path.
     */
    private static final String UP_ONE_LEVEL = "..";

    /** Told the checked folders, or that the user cancelled. */
    public interface OnChooseMultiFolderDialogListener {
        void onChooseFolder(ArrayList<ChooseSDCardSubFolderDialog.FolderItem> checkedItems);

        void onCancel();
    }

    private final Context mContext;
    private final String mRootFolder;
    private final int mType;
    private final OnChooseMultiFolderDialogListener mListener;
    /**
     * Absolute paths of the checked folders, in the order they were first checked, which is also
     * the order of the items OK hands over. Checking the same path twice adds nothing.
     */
    private final LinkedHashSet<String> mCheckedPaths = new LinkedHashSet<String>();
    /**
     * What the list shows now: storage paths, or ".." followed by absolute child paths. The
     * adapter reads this list directly, so each change must be followed by notifyDataSetChanged.
     */
    private final ArrayList<String> mEntries = new ArrayList<String>();
    private String mCurrentFolder;
    private TextView mCurrentFolderText;
    private FolderAdapter mAdapter;

    /**
     * Shows the picker opened on defaultFolder (or rootFolder when that is no folder), once the
     * storage permission is granted. type is ChooseSDCardSubFolderDialog.TYPE_GENERAL or
     * TYPE_FOLDER_SYNC; with the latter a storage itself cannot be checked.
     */
    public static ChooseSDCardLiteDialog show(Context context, String rootFolder, String defaultFolder,
                                              OnChooseMultiFolderDialogListener listener, int type) {
        // Without a context or a listener nothing is shown and null is returned.
        if (context == null || listener == null) {
            return null;
        }
        final ChooseSDCardLiteDialog dialog = new ChooseSDCardLiteDialog(context, rootFolder, defaultFolder, listener, type);
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // On an Activity the dialog is built at once but shown only from the grant callback.
            // When the permission is denied, the returned object is never shown and the listener
            // is never called.
            DynamicPermissionManager.getInstance().checkAllStoragePermission(activity, 200, new QBU_DynamicPermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    dialog.showDialog();
                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
                    Toast.makeText(activity, activity.getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // checkAllStoragePermission takes an Activity, so with any other context the dialog is
            // shown straight away.
            dialog.showDialog();
        }
        return dialog;
    }

    private ChooseSDCardLiteDialog(Context context, String rootFolder, String defaultFolder,
                                   OnChooseMultiFolderDialogListener listener, int type) {
        mContext = context;
        // An empty or missing root becomes the storage list "/". Trimming keeps the root
        // comparable with the paths built later, which have no trailing slash.
        mRootFolder = rootFolder == null || rootFolder.isEmpty() ? DEFAULT_ROOT : trim(rootFolder);
        mListener = listener;
        mType = type;
        String start = trim(defaultFolder);
        // A start folder that is missing or not a directory falls back to the root. For example,
        // "/storage/emulated/0/Music/" trims to "/storage/emulated/0/Music" and opens there if
        // that folder exists.
        mCurrentFolder = start != null && new File(start).isDirectory() ? start : mRootFolder;
    }

    /**
     * Strips trailing slashes but never shortens below one character, so "/a/b//" gives "/a/b" and
     * "/" stays "/"; null stays null.
     */
    private static String trim(String path) {
        if (path == null) {
            return null;
        }
        String result = path;
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private void showDialog() {
        // Runs before the first openFolder, which reads the storage paths from
        // QCL_StorageHelper.getPaths.
        QCL_StorageHelper.determineStorageOptions(mContext);
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.hd_content_choose_folder, null);
        mCurrentFolderText = (TextView) contentView.findViewById(R.id.IDTV_CURRENT_FOLDER);
        // This picker offers no way to create a folder.
        contentView.findViewById(R.id.imageView_AddFolderButton).setVisibility(View.GONE);
        ListView listView = (ListView) contentView.findViewById(R.id.IDLV_FOLDERS);
        mAdapter = new FolderAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entry = mEntries.get(position);
                // Entries hold absolute paths, so a tap opens the entry itself; only ".." needs
                // its parent worked out.
                openFolder(UP_ONE_LEVEL.equals(entry) ? parentOf(mCurrentFolder) : entry);
            }
        });
        // mCurrentFolderText and mAdapter are set above this first call, and openFolder writes to
        // both, so this call must not move earlier.
        openFolder(mCurrentFolder);
        // Because the dialog is not cancelable, back presses and outside taps do not close it; it
        // ends through OK, which reports the checked folders, or through Cancel.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.selectFolder)
                .setView(contentView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onChooseFolder(getCheckedItems());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCancel();
                    }
                })
                .show();
    }

    private boolean isStorageList(String folder) {
        // "/" stands for the list of storages, not the file system root, so a root of "/" opens on
        // the storages.
        return DEFAULT_ROOT.equals(folder);
    }

    /** The folder above, or the storage list above a storage. */
    private String parentOf(String folder) {
        // A storage's own path goes up to the storage list. This is checked first, so when
        // "/storage/emulated/0" is a storage, it leads to "/" rather than to "/storage/emulated".
        String[] storages = QCL_StorageHelper.getPaths();
        if (storages != null) {
            for (String storage : storages) {
                if (trim(storage).equals(folder)) {
                    return DEFAULT_ROOT;
                }
            }
        }
        // The root has no ".." entry, so here it only maps to itself.
        if (folder.equals(mRootFolder)) {
            return folder;
        }
        File parent = new File(folder).getParentFile();
        // A path with no parent goes back to the storage list.
        return parent == null ? DEFAULT_ROOT : parent.getAbsolutePath();
    }

    private void openFolder(String folder) {
        mCurrentFolder = folder;
        mEntries.clear();
        if (isStorageList(folder)) {
            String[] storages = QCL_StorageHelper.getPaths();
            if (storages != null) {
                for (String storage : storages) {
                    // Storage paths are trimmed so that their checks match the trimmed paths used
                    // everywhere else.
                    mEntries.add(trim(storage));
                }
            }
        } else {
            if (!folder.equals(mRootFolder)) {
                mEntries.add(UP_ONE_LEVEL);
            }
            ArrayList<String> children = new ArrayList<String>();
            // listFiles gives null for a folder that cannot be read; such a folder then lists only
            // "..", or nothing at the root.
            File[] files = new File(folder).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only visible subfolders become entries; files and hidden folders are left
                    // out.
                    if (file.isDirectory() && !file.isHidden()) {
                        children.add(file.getAbsolutePath());
                    }
                }
            }
            // Sorted without regard to case, so "apps" comes before "Backup".
            Collections.sort(children, String.CASE_INSENSITIVE_ORDER);
            mEntries.addAll(children);
        }
        mCurrentFolderText.setText(folder);
        mAdapter.notifyDataSetChanged();
    }

    private ArrayList<ChooseSDCardSubFolderDialog.FolderItem> getCheckedItems() {
        ArrayList<ChooseSDCardSubFolderDialog.FolderItem> items = new ArrayList<ChooseSDCardSubFolderDialog.FolderItem>();
        // FolderItem is an inner class of ChooseSDCardSubFolderDialog, so each item needs an
        // enclosing instance; a fresh one serves all items here.
        ChooseSDCardSubFolderDialog owner = new ChooseSDCardSubFolderDialog();
        for (String path : mCheckedPaths) {
            // The name is the last path part, so "/storage/emulated/0/DCIM" gives "DCIM". The full
            // path is set on the item separately.
            ChooseSDCardSubFolderDialog.FolderItem item = owner.new FolderItem(new File(path).getName(), true);
            item.path = path;
            items.add(item);
        }
        return items;
    }

    private class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view state below is set on each call from mEntries and
            // mCheckedPaths rather than left over from an earlier row.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(mContext).inflate(R.layout.hd_choose_multi_folder_item, parent, false);
            final String entry = mEntries.get(position);
            boolean isUp = UP_ONE_LEVEL.equals(entry);
            TextView name = (TextView) row.findViewById(R.id.multi_folder_name);
            // In the storage list each storage shows its full path; inside a folder each entry
            // shows only its name.
            name.setText(isUp || isStorageList(mCurrentFolder) ? entry : new File(entry).getName());
            CheckBox checkBox = (CheckBox) row.findViewById(R.id.multi_folder_check);
            // ".." can never be checked, and with TYPE_FOLDER_SYNC neither can a storage.
            // INVISIBLE keeps the box's space in the row.
            boolean checkable = !isUp && !(isStorageList(mCurrentFolder) && mType == ChooseSDCardSubFolderDialog.TYPE_FOLDER_SYNC);
            checkBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
            // The user's check is recorded by a click listener, not a checked-change listener, so
            // this setChecked on a recycled row does not change mCheckedPaths.
            checkBox.setChecked(mCheckedPaths.contains(entry));
            // The listener is set anew on each bind, so the box acts on this row's entry and not
            // on the entry the recycled view showed before.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        mCheckedPaths.add(entry);
                    } else {
                        mCheckedPaths.remove(entry);
                    }
                }
            });
            return row;
        }
    }
}
