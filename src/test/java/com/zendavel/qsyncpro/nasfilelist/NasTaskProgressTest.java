/*
 * Follows one compress task from a file's details to the background task list while the NAS holds
 * it running, then cancels it from the list. holdTasks(true) is set before the zip is confirmed,
 * so the task waits on the NAS until the test moves it with advanceTask. The row must then show a
 * visible bar at 40 along with the compressing text. After the user removes the row, the NAS
 * task's status must reach 5 and the list must be empty. releaseTask must also return false and no
 * a.zip may exist.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.zipsettings.ZipSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.nas.NasFiles;

/**
 * Job: the background task list follows a task the NAS still runs (its percent on the row) and
 * the user's removal of it cancels it on the NAS. Its own class: the task manager is a singleton.
 */
@RunWith(RobolectricTestRunner.class)
public class NasTaskProgressTest {
    private AppJourney journey;
    private Path pub;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        // The Public folder, where the zip output would appear.
        pub = journey.nasRoot.resolve("Public");
        Files.write(pub.resolve("a.txt"), "a".getBytes());
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void aRunningZipShowsItsProgressAndTheUsersCancelStopsItOnTheNas() {
        NasFiles files = journey.nas.getState().getFiles();
        // Set before the list opens and the zip starts, so the task cannot finish before its
        // progress is checked.
        files.holdTasks(true);
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.details("a.txt");
        list.detailButton(R.id.file_zipButton);
        // Confirming the zip settings screen sends the compress request; the task list activity is
        // then found among the started ones.
        AppJourney.tap(AppJourney.launch(AppJourney.waitForStarted(ZipSettingsActivity.class)), R.id.ConfirmButton);
        BackgroundTaskListActivity tasks = AppJourney.launch(AppJourney.waitForStarted(BackgroundTaskListActivity.class));
        // A pid appears only once the NAS has received the request. The first pid is used because
        // the zip is the only task started here.
        AppJourney.waitFor("the zip task on the NAS", () -> !files.taskPids().isEmpty());
        int pid = files.taskPids().get(0);
        // 40 is the percent that the row's bar must then show.
        files.advanceTask(pid, 40);

        ListView rows = tasks.findViewById(R.id.background_task_list);
        String compressing = tasks.getString(R.string.str_compressing);
        AppJourney.waitFor("the progress shown", () -> {
            // The first row may not exist yet, so a missing row or bar counts as not shown.
            View row = rows.getChildAt(0);
            ProgressBar bar = row == null ? null : row.findViewById(R.id.background_task_progress);
            return bar != null && bar.getVisibility() == View.VISIBLE && bar.getProgress() == 40
                    && AppJourney.findText(row, compressing) != null;
        });
        // Long-clicking the running row and confirming is the user's removal that must reach the
        // NAS.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        AppJourney.tapDialogButton(AppJourney.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The task is looked up by its pid as a string under the compress type.
        AppJourney.waitFor("the task cancelled on the NAS", () -> files.getTask(String.valueOf(pid), "compress").status == 5);
        assertEquals(0, rows.getAdapter().getCount());
        // No held task is left for this pid to release, and no a.zip was written to Public.
        assertFalse(files.releaseTask(pid));
        assertFalse(Files.exists(pub.resolve("a.zip")));
    }
}
