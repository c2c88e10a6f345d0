package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Test helper of the sync screens: the main screen with its folder pairs, made as a user makes them. */
final class SyncScreens {

    private SyncScreens() {
    }

    /**
     * The main screen after logging in as the stand-in's administrator, with the app's transfer
     * service running, on a device where the user let the app skip battery optimization (the pair
     * screens ask for it).
     */
    static FolderSyncActivity mainScreen(AppJourney journey) {
        FolderSyncActivity home = journey.loginWithTransferService("admin", "admin123");
        PowerManager power = home.getSystemService(PowerManager.class);
        Shadows.shadowOf(power).setIgnoringBatteryOptimizations(home.getPackageName(), true);
        return home;
    }

    /** A folder of the device's shared storage, made with a file in it. */
    static File localFolder(String name, String fileName, String text) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        folder.mkdirs();
        if (fileName != null) {
            Files.write(new File(folder, fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    /**
     * Pairs a NAS shared folder (as its row reads, "/Public/") with a folder of the device's
     * storage, from the drawer's "Manage paired folders" and its add screen.
     */
    static PairFolderInfo addPair(FolderSyncActivity home, String nasRow, File local) {
        openDrawerItem(home, home.getString(R.string.manage_paired_folders));
        AppJourney.tapMenuItem(home, R.id.action_add_new_pair_folder);
        PairFolderAddActivity add = AppJourney.launch(AppJourney.started(PairFolderAddActivity.class));
        cover(home);
        AppJourney.tap(add, R.id.pair_folder_add_remote);
        waitForDialog(nasRow);
        chooseInDialog(nasRow);
        waitForDialog("..");
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.tap(add, R.id.pair_folder_add_local);
        chooseInDialog(add.getString(R.string.internal_storage));
        chooseInDialog(local.getName());
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.tapMenuItem(add, R.id.action_save);
        AppJourney.waitFor("the pair added", add::isFinishing);
        uncover(home);
        PairFolderInfo pair = FolderSyncPairManager.getInstance(home).getPairFolderInfoByLocal(home.getServer().getUniqueID(),
                local.getPath() + "/");
        assertNotNull("no pair of " + local, pair);
        return pair;
    }

    /** The activity goes to the background as another one comes over it (paused, stopped). */
    private static void cover(android.app.Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        AppJourney.idle();
    }

    /**
     * The activity comes back to the front as the one over it finished (restarted, resumed, post-
     * resumed: as Android does, for FragmentActivity resumes its fragments only in onPostResume; a
     * page opened later would otherwise never reach onResume).
     */
    private static void uncover(android.app.Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "onPostResume");
        AppJourney.idle();
    }

    /** Opens the main screen's drawer and taps its row with this title; the frame shows the page. */
    static void openDrawerItem(FolderSyncActivity home, String title) {
        AppJourney.openDrawerMenu(home);
        AppJourney.tapText(home.findViewById(R.id.qbu_left_drawer), title);
        AppJourney.closeDrawerMenu(home);
    }

    /** Waits for a dialog on top that shows this text (in its views or its list rows). */
    static Dialog waitForDialog(String text) {
        AppJourney.waitFor("a dialog showing " + text, () -> {
            Dialog dialog = AppJourney.latestDialog();
            if (dialog == null || !dialog.isShowing()) {
                return false;
            }
            View root = dialog.getWindow().getDecorView();
            ListView list = findList(root);
            if (list != null && list.getAdapter() != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (shows(list.getAdapter().getView(i, null, list), text)) {
                        return true;
                    }
                }
            }
            return shows(root, text);
        });
        return AppJourney.latestDialog();
    }

    /** Taps the row with this text in the list of the dialog on top (a single-choice or folder list). */
    static void chooseInDialog(String text) {
        Dialog dialog = AppJourney.latestDialog();
        assertNotNull("no dialog", dialog);
        ListView list = findList(dialog.getWindow().getDecorView());
        assertNotNull("no list in the dialog", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                AppJourney.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in the dialog");
    }

    /** True when the view or one of its children is a text showing exactly this. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps a button (R.id.qbu_transfer_right_*) of the row of "Manage paired folders" that shows
     * this NAS folder, opening the group of pairs first; the command runs as the tap settles.
     */
    static void tapPairButton(FolderSyncActivity home, String remotePath, int buttonId) {
        View[] row = new View[1];
        AppJourney.waitFor("the pair row " + remotePath, () -> {
            TextView text = AppJourney.findText(home.findViewById(R.id.qbu_background_task_detail_recyclerview), remotePath);
            if (text == null) {
                AppJourney.tapText(home.findViewById(R.id.qbu_background_task_detail_recyclerview), "incomplete");
                return false;
            }
            View view = text;
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            row[0] = view;
            return true;
        });
        row[0].findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * A document of another app's provider, as a file picker hands it back (content://picker.documents/...):
     * the provider is set up with the document's name and text.
     */
    static android.net.Uri pickedDocument(String name, String text) throws IOException {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "picker/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        org.robolectric.Robolectric.setupContentProvider(PickerDocuments.class, PickerDocuments.AUTHORITY);
        return android.net.Uri.parse("content://" + PickerDocuments.AUTHORITY + "/document/" + name);
    }

    /** The documents of a file picker's app: each one a file of the picker's folder, read only. */
    public static class PickerDocuments extends android.content.ContentProvider {
        static final String AUTHORITY = "picker.documents";

        private File file(android.net.Uri uri) {
            return new File(getContext().getCacheDir(), "picker/" + uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(android.net.Uri uri) {
            return "text/plain";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Waits for the app to start a viewer (ACTION_VIEW) and returns its intent; other starts are passed over. */
    static android.content.Intent waitForViewer() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.Intent[] found = new android.content.Intent[1];
        AppJourney.waitFor("a viewer started", () -> {
            for (android.content.Intent intent; (intent = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                if (android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The row of the file update center's list that shows this file name, waiting for it. */
    static View updateCenterRow(FolderSyncActivity home, String name) {
        View[] row = new View[1];
        AppJourney.waitFor("the update center row " + name, () -> {
            TextView text = AppJourney.findText(home.findViewById(R.id.qbu_flgv_recyclerview), name);
            if (text == null || !text.isShown()) {
                return false;
            }
            View view = text;
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            row[0] = view;
            return true;
        });
        return row[0];
    }
}
