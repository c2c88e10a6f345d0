/*
 * Lets the user walk down from the app's download folder and either hand a chosen file back to the
 * activity that started this one or open it in a viewer app. onCreate binds an adapter to mNames,
 * then showFolder refills the parallel lists mEntries and mNames for one folder and notifies the
 * adapter. A row click maps its position back into mEntries, so both lists must keep the same
 * order. Back and the ".." row both go up one level, but never above mRoot.
 */
package org.talraren.filemanager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.SystemConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A plain browser of a local folder, opened on the download folder: folders
 * open in place, ".." goes up, a file is returned to a caller that asked for one (RESULT_OK with
 * its Uri as data) or else opened with an app that shows it.
 */
public class FileManagerActivity extends AppCompatActivity {
    private static final String UP_ONE_LEVEL = "..";

    /**
     * Entries in display order; entry i is row i of the list and matches mNames entry i, which the
     * click listener relies on.
     */
    private final ArrayList<IconifiedText> mEntries = new ArrayList<IconifiedText>();
    /**
     * Row texts the adapter holds by reference, so showFolder must change this list in place and
     * then notify, not replace it.
     */
    private final ArrayList<String> mNames = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter = null;
    private TextView mPathText = null;
    /**
     * Start folder; neither back nor ".." goes above it.
     */
    private File mRoot = null;
    private File mCurrentFolder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager);
        mPathText = (TextView) findViewById(R.id.file_manager_path);
        ListView listView = (ListView) findViewById(R.id.file_manager_list);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNames);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.file_manager_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mEntries directly, which holds because showFolder builds
                // mNames from mEntries in the same order.
                onEntryClick(mEntries.get(position));
            }
        });

        mRoot = new File(SystemConfig.getDownloadPath(this));
        // The result of mkdirs is not checked; if the folder still does not exist, listFiles
        // returns null and showFolder shows an empty list.
        if (!mRoot.isDirectory()) {
            mRoot.mkdirs();
        }
        showFolder(mRoot);
    }

    @Override
    public void onBackPressed() {
        // Example: with mRoot /sdcard/Download and current folder /sdcard/Download/a, back shows
        // /sdcard/Download; at mRoot or at a filesystem root the activity closes as usual.
        if (mCurrentFolder != null && !mCurrentFolder.equals(mRoot) && mCurrentFolder.getParentFile() != null) {
            showFolder(mCurrentFolder.getParentFile());
            return;
        }
        super.onBackPressed();
    }

    private void onEntryClick(IconifiedText entry) {
        File file = new File(entry.getPath());
        if (entry.isDirectory()) {
            showFolder(file);
            return;
        }
        // getCallingActivity is non-null only when this activity was started for a result; the
        // file then goes back as a file Uri and the activity ends.
        if (getCallingActivity() != null) {
            Intent data = new Intent();
            data.setData(Uri.fromFile(file));
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        // The viewer gets a content Uri from this package's FileProvider authority, and the flag
        // below grants it read access to that Uri.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".qcl.fileprovider", file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        view.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // When no app can handle the intent, ActivityNotFoundException is caught and a toast
            // is shown instead of crashing.
            startActivity(view);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app_to_open_the_file, Toast.LENGTH_LONG).show();
        }
    }

    /** Lists the folder: ".." (below the start folder), then folders, then files, by name. */
    private void showFolder(File folder) {
        mCurrentFolder = folder;
        mEntries.clear();
        mNames.clear();
        // ".." is added only below mRoot, with the parent's path, so clicking it simply calls
        // showFolder on the parent.
        if (!folder.equals(mRoot) && folder.getParentFile() != null) {
            mEntries.add(new IconifiedText(UP_ONE_LEVEL, "", "", true, folder.getParent()));
        }
        ArrayList<IconifiedText> children = new ArrayList<IconifiedText>();
        // listFiles returns null for a missing or unreadable folder; the list then holds only the
        // ".." row, if any.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isHidden()) {
                    continue;
                }
                // Size text stays empty for folders; the time is the raw millisecond value as
                // text.
                children.add(new IconifiedText(file.getName(), file.isDirectory() ? "" : String.valueOf(file.length()),
                        String.valueOf(file.lastModified()), file.isDirectory(), file.getAbsolutePath()));
            }
        }
        // Folders sort before files, then by name ignoring case: folder "b", then "A.txt", then
        // "c.txt".
        Collections.sort(children, new Comparator<IconifiedText>() {
            @Override
            public int compare(IconifiedText a, IconifiedText b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getText().compareToIgnoreCase(b.getText());
            }
        });
        // ".." was added before the sorted children, so it stays the first row.
        mEntries.addAll(children);
        for (IconifiedText entry : mEntries) {
            // Folders get a trailing "/" for display, except "..".
            mNames.add(entry.isDirectory() && !UP_ONE_LEVEL.equals(entry.getText()) ? entry.getText() + "/" : entry.getText());
        }
        mPathText.setText(folder.getAbsolutePath());
        // Needed after every change to mNames, or the ListView keeps showing stale rows.
        mAdapter.notifyDataSetChanged();
    }
}
