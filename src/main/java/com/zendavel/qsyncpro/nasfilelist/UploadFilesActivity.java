/*
 * Lets the user pick local files and queue them for upload. onCreate wires the list and the Upload
 * button, then opens the storage root. showFolder replaces mEntries and the list adapter together,
 * so list row i always names mEntries.get(i); both the tap handler and uploadCheckedFiles rely on
 * that. Subclasses change the title and the source of entries by overriding getTitleResId and
 * loadEntries, while showing, going back and uploading stay shared. Back walks up parent folders
 * until it reaches the root.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Uploads files of the device's storage to the NAS folder the file list shows
 * (CommonResource's current folder) on the server of the extra "server". The user browses the
 * storage (a folder opens on tap, Back goes up), checks files and taps Upload; each is queued
 * as an upload and the result is RESULT_OK when one was.
 */
public class UploadFilesActivity extends AppCompatActivity {

    protected QCL_Server mServer = null;
    /**
     * Kept index-aligned with the list rows and refilled only in showFolder.
     */
    protected final ArrayList<File> mEntries = new ArrayList<>();
    /**
     * The top folder that Back can reach; it is set once in onCreate.
     */
    private File mRootFolder = null;
    private File mCurrentFolder = null;
    private ListView mListView = null;
    private TextView mPathText = null;
    private TextView mEmptyText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_files);
        mServer = getIntent().getParcelableExtra("server");
        mListView = findViewById(R.id.upload_files_list);
        mPathText = findViewById(R.id.upload_files_path);
        mEmptyText = findViewById(R.id.upload_files_empty);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode a tap on a file only toggles its check mark, while a tap
                // on a folder drops its check and opens it.
                File entry = mEntries.get(position);
                if (entry.isDirectory()) {
                    mListView.setItemChecked(position, false);
                    showFolder(entry);
                }
            }
        });
        findViewById(R.id.upload_files_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadCheckedFiles();
            }
        });
        // The title comes through the overridable method, so a subclass shows its own title before
        // the first load.
        setTitle(getTitleResId());
        mRootFolder = Environment.getExternalStorageDirectory();
        showFolder(mRootFolder);
    }

    protected int getTitleResId() {
        return R.string.str_from_the_sd_card;
    }

    /** The entries to offer in a folder: its visible folders, then its files, by name. */
    protected ArrayList<File> loadEntries(File folder) {
        // listFiles gives null for a folder it cannot list, and a null folder is treated the same
        // way: both give an empty list, and the screen then shows its empty text.
        File[] children = folder == null ? null : folder.listFiles();
        ArrayList<File> entries = children == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(children));
        // Removing from the end keeps the indices of the entries not yet checked valid.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).isHidden()) {
                entries.remove(i);
            }
        }
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Folders sort before files, and within each group names compare ignoring case:
                // "Music", "a.txt", "B.txt" stay in that order.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return entries;
    }

    protected void showFolder(File folder) {
        mCurrentFolder = folder;
        // The entries are replaced before the adapter is built, so row positions match mEntries.
        mEntries.clear();
        mEntries.addAll(loadEntries(folder));
        ArrayList<String> titles = new ArrayList<>();
        for (File entry : mEntries) {
            // The trailing slash marks folders in the row text only; the Files in mEntries are not
            // changed.
            titles.add(entry.isDirectory() ? entry.getName() + "/" : entry.getName());
        }
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        // Clears the checks so no check is left over at a row position of the new list.
        mListView.clearChoices();
        mPathText.setText(folder == null ? "" : folder.getAbsolutePath());
        // The empty text shows for an empty folder, a folder that cannot be listed, or a null
        // folder.
        mEmptyText.setVisibility(mEntries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Goes up one level unless the screen is at the root or at a folder with no parent;
        // otherwise the default Back closes the screen. From root/DCIM/Camera, Back shows
        // root/DCIM, then root, then closes.
        if (mCurrentFolder != null && mRootFolder != null && !mCurrentFolder.equals(mRootFolder) && mCurrentFolder.getParentFile() != null) {
            showFolder(mCurrentFolder.getParentFile());
            return;
        }
        super.onBackPressed();
    }

    /** Queues each checked file as an upload into the current NAS folder. */
    private void uploadCheckedFiles() {
        int queued = 0;
        for (int i = 0; i < mEntries.size(); i++) {
            File file = mEntries.get(i);
            // Only checked rows that are still regular files are queued, so folders and files
            // deleted since the listing are skipped.
            if (!mListView.isItemChecked(i) || !file.isFile()) {
                continue;
            }
            // The destination is the NAS folder the file list shows right now, read from
            // CommonResource at upload time.
            FileItem item = SyncUtils.genBasicFileItem(this, null, false, CommonResource.getCurrentFolderPath(),
                    file.getAbsolutePath(), CommonResource.getCurrentFolderDisplayPath());
            // The file's modification time, in milliseconds since the epoch, as text.
            item.setTime(String.valueOf(file.lastModified()));
            SyncFileManager.getInstance(this).uploadFileToRemoteFolderSyncDirectory("UploadFilesActivity", TransferManager.getInstance(),
                    mServer, file.getAbsolutePath(), item, TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD);
            queued++;
        }
        // With nothing queued the screen stays open, so the user can still check files.
        if (queued == 0) {
            Toast.makeText(this, R.string.upload_files_none_checked, Toast.LENGTH_SHORT).show();
            return;
        }
        // The caller learns how many files were queued through the extra "count"; for example, two
        // checked files give 2.
        setResult(RESULT_OK, new Intent().putExtra("count", queued));
        finish();
    }
}
