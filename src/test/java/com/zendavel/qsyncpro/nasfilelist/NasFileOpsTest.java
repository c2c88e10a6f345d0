/*
 * setUp gives Public a docs folder plus a.txt and b.txt. Each test opens the list as admin and
 * works through menus, the detail drawer, action mode and dialogs, then checks the list and the
 * files under journey.nasRoot. Refusals are set up on the NAS state: a read-only share and a
 * quota. The tests wait for the notice the app shows, a toast or a new dialog, and check that
 * nothing was made.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

/** Jobs: new folder, rename, delete one and many, in the NAS list of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NasFileOpsTest {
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
    public void aNewFolderIsMadeInTheCurrentFolder() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("docs");
        // Entering docs first makes the current folder docs, so the new folder must appear at
        // docs/plans, not at Public's top.
        list.tap("docs");
        AppJourney.tapMenuItem(list.home, R.id.action_add_folder);
        AlertDialog dialog = (AlertDialog) AppJourney.latestDialog();
        NasList.editText(dialog).setText("plans");
        AppJourney.tapDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

        list.waitShows("plans");
        assertTrue(Files.isDirectory(pub.resolve("docs/plans")));
    }

    @Test
    public void aFolderNameThatExistsIsReported() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("docs");
        AppJourney.tapMenuItem(list.home, R.id.action_add_folder);
        AlertDialog dialog = (AlertDialog) AppJourney.latestDialog();
        // docs already exists at Public's top, where the dialog was opened.
        NasList.editText(dialog).setText("docs");
        AppJourney.tapDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

        String exists = list.home.getString(R.string.str_file_exists);
        // The notice is a toast, compared with the app's own string.
        AppJourney.waitFor("the notice", () -> exists.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFileIsRenamedFromItsDetails() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.details("a.txt");
        list.detailButton(R.id.file_renameButton);
        AlertDialog dialog = (AlertDialog) AppJourney.latestDialog();
        NasList.editText(dialog).setText("c.txt");
        AppJourney.tapDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

        list.waitShows("c.txt");
        assertFalse(list.names().contains("a.txt"));
        // The content follows the new name.
        assertEquals("a", new String(readAll(pub.resolve("c.txt"))));
    }

    @Test
    public void aFileIsDeletedFromItsDetailsAsATaskOfTheNas() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.details("a.txt");
        list.detailButton(R.id.file_deleteButton);
        AppJourney.tapDialogButton(AppJourney.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The delete runs as a background task, so the task list starting shows it took that path;
        // b.txt is checked as untouched.
        AppJourney.waitForStarted(BackgroundTaskListActivity.class);
        list.waitGone("a.txt");
        assertFalse(Files.exists(pub.resolve("a.txt")));
        assertTrue(Files.exists(pub.resolve("b.txt")));
    }

    @Test
    public void checkedItemsAreDeletedTogether() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.longPress("a.txt");
        // The tap after a long press adds the empty docs folder, so one request deletes a file and
        // a folder together.
        list.tap("docs");
        AppJourney.tapActionModeItem(list.fragment(), R.id.action_delete);
        AppJourney.tapDialogButton(AppJourney.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        AppJourney.waitFor("both deleted", () -> !Files.exists(pub.resolve("a.txt")) && !Files.exists(pub.resolve("docs")));
        list.waitGone("docs");
        // The item that was not selected stays.
        assertTrue(list.names().contains("b.txt"));
    }

    private static byte[] readAll(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (java.io.IOException e) {
            // An IOException becomes an AssertionError, so the test fails with the cause attached.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aNewFolderInAShareTheUserMayNotChangeIsRefused() {
        // Only admin's access to Public is made read-only; the share keeps its files.
        journey.nas.getState().setReadOnly("admin", "Public");
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("docs");
        AppJourney.tapMenuItem(list.home, R.id.action_add_folder);
        AlertDialog dialog = (AlertDialog) AppJourney.latestDialog();
        NasList.editText(dialog).setText("plans");
        AppJourney.tapDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

        String denied = list.home.getString(R.string.str_permission_denied);
        // The refusal is a new dialog, so it must differ from the name dialog and contain the
        // denied text.
        AppJourney.waitFor("the notice", () -> AppJourney.latestDialog() != dialog
                && AppJourney.findText(AppJourney.latestDialog().getWindow().getDecorView(), denied) != null);
        assertFalse(Files.exists(pub.resolve("plans")));
    }

    @Test
    public void aNewFolderOverTheUsersQuotaIsRefused() throws Exception {
        // 100 bytes in admin's home against a quota of 100 leaves no room, so a new folder is
        // refused.
        Files.write(journey.nasRoot.resolve("homes/admin/big.bin"), new byte[100]);
        journey.nas.getState().setQuota("admin", 100);
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("docs");
        AppJourney.tapMenuItem(list.home, R.id.action_add_folder);
        AlertDialog dialog = (AlertDialog) AppJourney.latestDialog();
        NasList.editText(dialog).setText("plans");
        AppJourney.tapDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

        String quota = list.home.getString(R.string.quota_limit_exceeded);
        AppJourney.waitFor("the notice", () -> quota.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Files.exists(pub.resolve("plans")));
    }

    @Test
    public void aFoldersDetailsShowItsNameAndTheSizeTheNasCounts() throws Exception {
        // 1000 plus 2000 bytes, so the NAS should count 3000 for docs.
        Files.write(pub.resolve("docs/one.bin"), new byte[1000]);
        Files.write(pub.resolve("docs/two.bin"), new byte[2000]);
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.details("docs");

        assertEquals("docs", ((android.widget.TextView) list.home.findViewById(R.id.file_name_text)).getText().toString());
        // The expected text comes from the app's own size formatter, so the test does not
        // hard-code units.
        String size = com.lanmetro.common.library.util.QCL_FileSizeConvert.convertToStringRepresentation(list.home, 3000).toString();
        android.widget.TextView sizeText = list.home.findViewById(R.id.file_size_text);
        // The size is polled because the NAS's count arrives after the drawer opens.
        AppJourney.waitFor("the size", () -> size.equals(sizeText.getText().toString()));
    }
}
