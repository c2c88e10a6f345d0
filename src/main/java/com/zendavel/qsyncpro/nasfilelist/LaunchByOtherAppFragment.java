package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.lanmetro.base.ui.activity.fragment.QBU_ParentFragment;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.datastruct.FileItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * What LaunchByOtherAppActivity shows when another app hands files to this one (ACTION_SEND with
 * EXTRA_STREAM, ACTION_SEND_MULTIPLE, or ACTION_VIEW with the file as data): the user picks one
 * of the local folder-sync folders (LaunchByOtherAppFragment2, a child page), the files are copied
 * there, and folder sync takes them to the NAS. Cancel, or no file, closes the screen.
 */
public class LaunchByOtherAppFragment extends QBU_ParentFragment {
    private static final String TAG = "LaunchByOtherAppFragment - ";

    /** What the folder picker page reports. */
    public interface ISelectFolderCallback {
        /** The user saved in this local folder. */
        void onSelectFolder(String path);

        /** The user picked this file (in pick-file mode). */
        void onSelectFile(FileItem fileItem);
    }

    private final ArrayList<Uri> mUris = new ArrayList<>();
    private boolean mFolderChosen = false;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_launch_by_other_app;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        final Activity activity = getActivity();
        mUris.clear();
        mUris.addAll(readUris(activity.getIntent()));
        if (mUris.isEmpty()) {
            Toast.makeText(activity, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
            activity.finish();
            return true;
        }
        ((TextView) rootView.findViewById(R.id.launch_by_other_app_files)).setText(
                getResources().getQuantityString(R.plurals.launch_by_other_app_file_count, mUris.size(), mUris.size()));

        FragmentManager childManager = getChildFragmentManager();
        if (childManager.findFragmentById(R.id.launch_by_other_app_container) == null) {
            String serverUniqueId = activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                    .getString("folder_sync_server_uniqueid", "");
            LaunchByOtherAppFragment2 picker = new LaunchByOtherAppFragment2();
            picker.setParam(serverUniqueId, false, mSelectFolderCallback);
            childManager.beginTransaction().add(R.id.launch_by_other_app_container, picker).addToBackStack(null).commit();
            // The picker pops itself on Save or Cancel; an empty stack then ends this screen
            // unless a folder was chosen, in which case the copy ends it.
            childManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (isAdded() && getChildFragmentManager().getBackStackEntryCount() == 0 && !mFolderChosen) {
                        activity.finish();
                    }
                }
            });
        }
        return true;
    }

    /** The files of a SEND, SEND_MULTIPLE or VIEW intent. */
    static ArrayList<Uri> readUris(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (intent == null || intent.getAction() == null) {
            return uris;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_SEND: {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    uris.add(uri);
                }
                break;
            }
            case Intent.ACTION_SEND_MULTIPLE: {
                ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) {
                    uris.addAll(list);
                }
                break;
            }
            case Intent.ACTION_VIEW:
                if (intent.getData() != null) {
                    uris.add(intent.getData());
                }
                break;
            default:
                break;
        }
        return uris;
    }

    private final ISelectFolderCallback mSelectFolderCallback = new ISelectFolderCallback() {
        @Override
        public void onSelectFolder(String path) {
            mFolderChosen = true;
            copyToFolder(path);
        }

        @Override
        public void onSelectFile(FileItem fileItem) {
            // Files are not picked here: the picker runs in folder mode.
        }
    };

    /** Copies the files into the folder off the UI thread, then reports and closes. */
    private void copyToFolder(final String folderPath) {
        final Activity activity = getActivity();
        final ContentResolver resolver = activity.getContentResolver();
        final ArrayList<Uri> uris = new ArrayList<>(mUris);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int copied = copyUris(resolver, uris, new File(folderPath));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, copied == uris.size() ? R.string.launch_by_other_app_saved : R.string.str_message_failed,
                                Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                });
            }
        }, "LaunchByOtherAppCopy").start();
    }

    /** Copies each content into the folder under its own name; the count copied. */
    static int copyUris(ContentResolver resolver, ArrayList<Uri> uris, File folder) {
        int copied = 0;
        for (Uri uri : uris) {
            String name = CommonResource.getFileNameByUri(uri, resolver);
            if (name == null || name.isEmpty()) {
                name = uri.getLastPathSegment();
            }
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && isInDataDirectory(uri)) {
                DebugLog.log(TAG + "copy skipped: " + uri);
                continue;
            }
            File target = uniqueTarget(folder, new File(name == null ? "file" : name).getName());
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
                if (in == null) {
                    continue;
                }
                IOUtils.copy(in, out);
                copied++;
            } catch (Exception e) {
                DebugLog.log(TAG + "copy failed: " + uri + " " + e);
            }
        }
        return copied;
    }

    /** Whether a file URI resolves into the device's data directory (app-private storage). */
    private static boolean isInDataDirectory(Uri uri) {
        try {
            String path = new File(uri.getPath()).getCanonicalPath();
            String data = Environment.getDataDirectory().getCanonicalPath();
            return path.startsWith(data + File.separator);
        } catch (Exception e) {
            return true;
        }
    }

    /** A file in the folder with this name, numbered if the name is already taken. */
    private static File uniqueTarget(File folder, String name) {
        File target = new File(folder, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; target.exists(); i++) {
            target = new File(folder, base + " (" + i + ")" + ext);
        }
        return target;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.appName);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected void deinit() {
    }
}
