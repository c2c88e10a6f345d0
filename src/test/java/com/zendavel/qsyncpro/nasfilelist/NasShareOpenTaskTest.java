/*
 * Walks four user jobs end to end against a NAS whose Public folder holds a.txt and b.txt. The
 * jobs are making a share link, opening a tapped file, and reading the background task list after
 * a deletion that succeeds or one that fails. Each test opens the Public list through NasList and
 * acts on its details panel, action mode or rows. It then finds the activity the app started with
 * AppJourney.waitForStarted and launches it by hand before working with it. Results are checked
 * through visible text, adapter counts or the fields of started intents.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.sharelinklist.ShareLinkListFragment;
import com.zendavel.qsyncpro.sharelinksetting.ShareLinkSettingExActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Path;

/** Jobs: share links and their list, opening a file in a viewer, the background task list. */
@RunWith(RobolectricTestRunner.class)
public class NasShareOpenTaskTest {
    private AppJourney journey;
    /**
     * The NAS's Public folder; the failure test deletes a file from it directly.
     */
    private Path pub;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        pub = journey.nasRoot.resolve("Public");
        // a.txt is the file each test acts on. b.txt exists only to be the second selected file
        // whose deletion fails.
        Files.write(pub.resolve("a.txt"), "open me".getBytes());
        Files.write(pub.resolve("b.txt"), "b".getBytes());
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void aShareLinkIsMadeFromTheDetailsAndListedInTheDrawersLinkList() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.details("a.txt");
        list.detailButton(R.id.file_sharelinkButton);
        // The share link button only starts the settings activity; that activity is found among
        // the started ones and launched before its create button is tapped.
        Activity settings = AppJourney.launch(AppJourney.waitForStarted(ShareLinkSettingExActivity.class));
        AppJourney.tap(settings, R.id.ShareLinkCreateButton);
        android.widget.TextView link = settings.findViewById(R.id.ShareLinkResultText);
        // The link text is read again at each check and counts as made once it begins with http.
        AppJourney.waitFor("the link", () -> link.getText().toString().startsWith("http"));

        // Choosing the drawer item replaces the main container's fragment, which the next line
        // casts to ShareLinkListFragment.
        list.drawerItem(list.home.getString(R.string.manage_shared_link));
        ShareLinkListFragment links = (ShareLinkListFragment) list.home.getVisibleFragmentFromMainContainer();
        // The list must show the very URL the settings screen produced and, below, the shared
        // file's name.
        AppJourney.waitFor("the link listed", () -> AppJourney.findText(links.getView(), link.getText().toString()) != null);
        assertNotNull(AppJourney.findText(links.getView(), "a.txt"));
    }

    @Test
    public void aTappedFileIsDownloadedAndHandedToAViewer() throws Exception {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.tap("a.txt");

        // A one-element array lets the lambda store the intent it finds, since a lambda cannot
        // assign a local variable.
        Intent[] view = new Intent[1];
        android.app.Application app = RuntimeEnvironment.getApplication();
        AppJourney.waitFor("a viewer asked for", () -> {
            // Drains every started activity intent on each check and keeps the last ACTION_VIEW
            // one, ignoring other starts.
            for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    view[0] = intent;
                }
            }
            return view[0] != null;
        });
        // The viewer must receive a URI whose last segment is the file name, and text/plain as the
        // type for a .txt file.
        assertEquals("a.txt", view[0].getData().getLastPathSegment());
        assertEquals("text/plain", view[0].getType());
    }

    @Test
    public void theTaskListShowsADeletionDoneAndRemovesItOnRequest() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.details("a.txt");
        list.detailButton(R.id.file_deleteButton);
        // Confirms the delete question that the details button raised.
        AppJourney.tapDialogButton(AppJourney.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        BackgroundTaskListActivity tasks = AppJourney.launch(AppJourney.waitForStarted(BackgroundTaskListActivity.class));

        String done = tasks.getString(R.string.str_message_succeeded);
        AppJourney.waitFor("the task done", () -> AppJourney.findText(tasks.getWindow().getDecorView(), done) != null);
        ListView rows = tasks.findViewById(R.id.background_task_list);
        // Calls the list's long-click listener directly on the first row; this raises the removal
        // question confirmed next.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        AppJourney.tapDialogButton(AppJourney.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Zero rows means confirming removed the finished task from the adapter.
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void aTaskTheNasFailsIsShownAsFailed() throws Exception {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.longPress("a.txt");
        // With action mode on after the long press, tapping b.txt adds it to the selection, so
        // both files go into one delete request.
        list.tap("b.txt");
        // Removing b.txt on the NAS before confirming leaves the request naming a file the NAS no
        // longer has.
        Files.delete(pub.resolve("b.txt"));
        AppJourney.tapActionModeItem(list.fragment(), R.id.action_delete);
        AppJourney.tapDialogButton(AppJourney.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        BackgroundTaskListActivity tasks = AppJourney.launch(AppJourney.waitForStarted(BackgroundTaskListActivity.class));

        String failed = tasks.getString(R.string.str_message_failed);
        AppJourney.waitFor("the task failed", () -> AppJourney.findText(tasks.getWindow().getDecorView(), failed) != null);
    }
}
