/*
 * setUp gives Public a docs folder and two one-byte files, a.txt and b.txt. Each test opens the
 * list as admin, starts an operation from a row's detail drawer or from action mode, and completes
 * the screen the app starts: the folder picker, or the zip or unzip settings. It then waits for
 * the result under journey.nasRoot. The zip and unzip tests also open the background task list and
 * wait for the newest task to complete before reading the archive or the extracted file.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsyncpro.zipsettings.ZipSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs: copy and move to another NAS folder, zip and unzip, each followed by the background tasks. */
@RunWith(RobolectricTestRunner.class)
public class NasCopyZipTest {
    private AppJourney journey;
    private Path pub;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        pub = journey.nasRoot.resolve("Public");
        Files.createDirectories(pub.resolve("docs"));
        Files.write(pub.resolve("a.txt"), "a".getBytes());
        Files.write(pub.resolve("b.txt"), "b".getBytes());
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void aFileIsCopiedFromItsDetailsToAnotherFolder() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.details("a.txt");
        list.detailButton(R.id.file_copyButton);
        // Under Robolectric a started activity is not created by itself, so the picker the app
        // asked for is launched here from the started intent.
        Activity picker = AppJourney.launch(AppJourney.waitForStarted(UploadFolderSelectorActivity.class));
        chooseFolder(picker, "Public", "docs");

        // the picker closes once the copy is done
        AppJourney.waitFor("the copy", () -> Files.exists(pub.resolve("docs/a.txt")) && picker.isFinishing());
        // A copy leaves the source in place.
        assertTrue(Files.exists(pub.resolve("a.txt")));
    }

    @Test
    public void checkedFilesAreMovedToAnotherFolder() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        // The long press starts the selection with a.txt, and the tap adds b.txt to it.
        list.longPress("a.txt");
        list.tap("b.txt");
        AppJourney.tapActionModeItem(list.fragment(), R.id.action_move);
        Activity picker = AppJourney.launch(AppJourney.waitForStarted(UploadFolderSelectorActivity.class));
        chooseFolder(picker, "Public", "docs");

        AppJourney.waitFor("the move", () -> Files.exists(pub.resolve("docs/a.txt")) && Files.exists(pub.resolve("docs/b.txt")) && picker.isFinishing());
        // A move takes the source away.
        assertFalse(Files.exists(pub.resolve("a.txt")));
    }

    @Test
    public void aFileIsZippedBesideItself() throws Exception {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.details("a.txt");
        list.detailButton(R.id.file_zipButton);
        Activity settings = AppJourney.launch(AppJourney.waitForStarted(ZipSettingsActivity.class));
        // Confirmed with the settings as they open; the archive is named after the file, a.zip, in
        // the same folder.
        AppJourney.tap(settings, R.id.ConfirmButton);

        AppJourney.waitFor("the archive", () -> Files.exists(pub.resolve("a.zip")));
        // The archive is opened only after its task completes, since a.zip can appear before the
        // task ends.
        waitTasksDone();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(pub.resolve("a.zip").toFile())) {
            assertTrue(zip.getEntry("a.txt") != null);
        }
    }

    @Test
    public void aSearchResultIsUnzippedInItsOwnFolder() throws Exception {
        // A one-entry archive inside docs: inner.txt holding "inner".
        try (OutputStream out = Files.newOutputStream(pub.resolve("docs/pack.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("inner.txt"));
            zip.write("inner".getBytes());
            zip.closeEntry();
        }
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        // Searching from Public's top finds pack.zip inside docs; the unzip must write next to the
        // archive, into docs.
        list.search("pack");
        list.waitShows("pack.zip");
        list.details("pack.zip");
        list.detailButton(R.id.file_unzipButton);
        Activity settings = AppJourney.launch(AppJourney.waitForStarted(UnzipSettingsActivity.class));
        AppJourney.tap(settings, R.id.UnzipConfirmButton);

        AppJourney.waitFor("the files unzipped", () -> Files.exists(pub.resolve("docs/inner.txt")));
        waitTasksDone();
        assertEquals("inner", new String(Files.readAllBytes(pub.resolve("docs/inner.txt"))));
    }

    /** Opens the folders one by one in the folder picker and chooses the last. */
    private static void chooseFolder(Activity picker, String... folders) {
        // For each name in turn, this polls the adapter until a row with that name exists, clicks
        // it, and waits for the path label to end with the name and a slash. The next name is
        // therefore looked up inside the folder just opened: "Public", "docs" waits for a path
        // ending "Public/", then "docs/", then taps select.
        ListView folderList = picker.findViewById(R.id.upload_folder_list);
        for (String folder : folders) {
            AppJourney.waitFor("folder " + folder, () -> {
                for (int i = 0; i < folderList.getAdapter().getCount(); i++) {
                    if (folder.equals(folderList.getAdapter().getItem(i))) {
                        // The click passes no view and uses the position as the id.
                        folderList.performItemClick(null, i, i);
                        return true;
                    }
                }
                return false;
            });
            AppJourney.waitFor("folder " + folder + " opened", () ->
                    ((android.widget.TextView) picker.findViewById(R.id.upload_folder_path)).getText().toString().endsWith(folder + "/"));
        }
        AppJourney.tap(picker, R.id.upload_folder_select);
    }

    /** The task list the app opened follows the NAS's task until it is done. */
    private static void waitTasksDone() {
        // The task list the app started is launched by hand, as with the picker.
        AppJourney.launch(AppJourney.waitForStarted(com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity.class));
        BackgroundTaskManager tasks = BackgroundTaskManager.getInstance();
        AppJourney.waitFor("a task listed", () -> tasks.getTotalTaskCount() > 0);
        // the task this test started is the last one (the singleton keeps earlier tests' tasks)
        com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundTaskBase task =
                (com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundTaskBase) tasks.getTaskList().get(tasks.getTotalTaskCount() - 1);
        // Polls the task's own state, not the files, to know the work has ended.
        AppJourney.waitFor("the task done", () -> task.getState().hasCompleted());
    }
}
