/*
 * Drives the advanced search from the main screen. setUp writes five files under homes with set
 * sizes and modification times. openForm logs in, opens the share from the drawer and opens the
 * form; type and choose fill in its fields; search presses the button, launches
 * AdvancedSearchActivity and waits for a non-empty result list; names reads that list in order.
 * The tests then filter, enter a result folder, delete checked results, toggle offline copies and
 * rename, checking the NAS root and the offline database.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import android.widget.EditText;
import android.widget.Spinner;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.datastruct.FileItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Job: the advanced search, from the NAS list of the main screen: the form's filters sent to the
 * NAS, the results listed in the advanced search screen, a result folder entered.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchTest {
    /**
     * The NAS session for the current test; its nasRoot holds the files that setUp writes and the
     * tests check.
     */
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        Path alice = journey.nasRoot.resolve("homes/alice");
        // Each fixture differs from q1-report.pdf in one attribute only (an older date, a 10-byte
        // size, a jpg type, or the admin home), so each filter drops exactly one file.
        file(alice.resolve("reports/q1-report.pdf"), 2048, "2024-05-10");
        file(alice.resolve("reports/old-report.pdf"), 2048, "2020-01-10");
        file(alice.resolve("tiny-report.pdf"), 10, "2024-05-10");
        file(alice.resolve("report.jpg"), 2048, "2024-05-10");
        file(journey.nasRoot.resolve("homes/admin/admin-report.pdf"), 2048, "2024-05-10");
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void everyFilterOfTheFormNarrowsTheResults() {
        AdvancedSearchFragment form = openForm("homes");
        type(form, R.id.advanced_search_keyword, "report");
        choose(form, R.id.advanced_search_file_type, 4);          // Document
        choose(form, R.id.advanced_search_file_size_type, 1);     // Greater than
        type(form, R.id.advanced_search_file_size, "1");
        choose(form, R.id.advanced_search_file_size_unit, 0);     // KB
        choose(form, R.id.advanced_search_modify_date_type, 2);   // After
        type(form, R.id.advanced_search_modify_date1, "2024/01/01");
        choose(form, R.id.advanced_search_owner_type, 2);         // User
        type(form, R.id.advanced_search_owner, "alice");

        AdvancedSearchFileListFragment results = search(form);

        // Traced: the keyword matches all five files; Document drops report.jpg; greater than 1 KB
        // drops the 10-byte file; the after-date drops old-report.pdf; the alice owner drops
        // admin-report.pdf. One file is left.
        assertEquals(List.of("q1-report.pdf"), names(results));
    }

    @Test
    public void aTwentyDigitSizeStillSearches() {
        AdvancedSearchFragment form = openForm("homes");
        type(form, R.id.advanced_search_keyword, "q1-report");
        type(form, R.id.advanced_search_file_size, "99999999999999999999");   // 20 digits, any size kept

        AdvancedSearchFileListFragment results = search(form);

        assertEquals(List.of("q1-report.pdf"), names(results));
    }

    @Test
    public void aResultFolderOpensOnItsFiles() {
        AdvancedSearchFragment form = openForm("homes");
        // Only the folder name contains "reports"; every file name has just "report", so the
        // single result is the folder.
        type(form, R.id.advanced_search_keyword, "reports");
        AdvancedSearchFileListFragment results = search(form);
        assertEquals(List.of("reports"), names(results));

        // Tapping a folder row lists its contents in the same results fragment rather than opening
        // a file.
        AppJourney.tapListRow(results.getActivity(), "reports");

        AppJourney.waitFor("the folder's files", () -> names(results).contains("old-report.pdf"));
        // Both files are listed, in name order.
        assertEquals(List.of("old-report.pdf", "q1-report.pdf"), names(results));

        // Back leaves the folder for the one above; the screen stays open.
        results.getActivity().onBackPressed();
        AppJourney.waitFor("the folder above", () -> names(results).contains("reports"));
        assertFalse(results.getActivity().isFinishing());
    }

    @Test
    public void checkedResultsAreDeletedOnTheNas() {
        AdvancedSearchFragment form = openForm("homes");
        type(form, R.id.advanced_search_keyword, "report");
        choose(form, R.id.advanced_search_file_type, 4);          // Document
        AdvancedSearchFileListFragment results = search(form);
        // Four results: the Document type drops report.jpg, and the rest come in name order.
        assertEquals(List.of("admin-report.pdf", "old-report.pdf", "q1-report.pdf", "tiny-report.pdf"), names(results));

        // The long press starts action mode with that row checked; the tap that follows adds the
        // second row.
        AppJourney.longPressListRow(results.getActivity(), "old-report.pdf");
        AppJourney.tapListRow(results.getActivity(), "tiny-report.pdf");
        AppJourney.tapActionModeItem(results, R.id.action_delete);
        AppJourney.waitFor("the confirmation", () -> AppJourney.latestDialog() instanceof AlertDialog && AppJourney.latestDialog().isShowing());
        ((AlertDialog) AppJourney.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Path alice = journey.nasRoot.resolve("homes/alice");
        AppJourney.waitFor("the files deleted", () -> !Files.exists(alice.resolve("reports/old-report.pdf"))
                && !Files.exists(alice.resolve("tiny-report.pdf")));
        // The unchecked q1-report.pdf must survive the delete.
        assertTrue(Files.exists(alice.resolve("reports/q1-report.pdf")));
        // After the delete, the results are searched again and only the two surviving pdfs remain.
        AppJourney.waitFor("the results listed again", () -> names(results).equals(List.of("admin-report.pdf", "q1-report.pdf")));
    }

    @Test
    public void aCheckedResultIsKeptOfflineThenNoLonger() {
        AdvancedSearchFragment form = openForm("homes");
        type(form, R.id.advanced_search_keyword, "q1-report");
        AdvancedSearchFileListFragment results = search(form);
        // The activity serves as IServer; the server's ids together with the folder path and name
        // make up the offline database key.
        QCL_Server server = ((IServer) results.getActivity()).getServer();
        OfflineFileInfoDatabaseManager offline = OfflineFileInfoDatabaseManager.getInstance();

        AppJourney.longPressListRow(results.getActivity(), "q1-report.pdf");
        AppJourney.tapActionModeItem(results, R.id.action_offline);
        // The folder path is written with leading and trailing slashes.
        AppJourney.waitFor("the offline copy", () -> offline.queryFileExist(server.getUniqueID(), server.getNASUid(),
                server.getNasUserId(), "/homes/alice/reports/", "q1-report.pdf"));

        // A second long press is needed because the first action mode ended after Offline.
        AppJourney.longPressListRow(results.getActivity(), "q1-report.pdf");
        AppJourney.tapActionModeItem(results, R.id.action_cancel_offline);
        // the question, not the loading dialog of a list refresh shown over it
        Dialog[] question = new Dialog[1];
        // The one-element array lets the lambda keep the dialog it found; the assignment happens
        // inside the condition.
        AppJourney.waitFor("the question", () -> (question[0] = showingAlert()) != null);
        AppJourney.tapDialogButton(question[0], DialogInterface.BUTTON_POSITIVE);
        AppJourney.waitFor("the offline copy dropped", () -> !offline.queryFileExist(server.getUniqueID(), server.getNASUid(),
                server.getNasUserId(), "/homes/alice/reports/", "q1-report.pdf"));
    }

    @Test
    public void aResultIsRenamedFromItsDetails() {
        AdvancedSearchFragment form = openForm("homes");
        type(form, R.id.advanced_search_keyword, "q1-report");
        AdvancedSearchFileListFragment results = search(form);

        // The info tap opens the file's details, which hold the rename button.
        AppJourney.tapListRowInfo(results.getActivity(), "q1-report.pdf");
        AppJourney.tap(results.getActivity(), R.id.file_renameButton);
        AppJourney.waitFor("the rename dialog", () -> AppJourney.latestDialog() instanceof AlertDialog && AppJourney.latestDialog().isShowing());
        AlertDialog rename = (AlertDialog) AppJourney.latestDialog();
        firstEditText(rename.getWindow().getDecorView()).setText("q1-final.pdf");
        AppJourney.tapDialogButton(rename, DialogInterface.BUTTON_POSITIVE);

        Path reports = journey.nasRoot.resolve("homes/alice/reports");
        AppJourney.waitFor("the file renamed", () -> Files.exists(reports.resolve("q1-final.pdf")));
        assertTrue(!Files.exists(reports.resolve("q1-report.pdf")));
    }

    /** From the start: logged in as admin, the NAS's share opened in the main screen, the form opened over it. */
    private AdvancedSearchFragment openForm(String share) {
        return openForm(journey, share);
    }

    /**
     * Package-visible static form of openForm, taking the journey explicitly so that other tests
     * can call it.
     */
    static AdvancedSearchFragment openForm(AppJourney journey, String share) {
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        AppJourney.openDrawerMenu(home);
        AppJourney.tapDrawerRow(home, "NAS-STANDIN", share);
        // the list shows the share, or the top of the NAS, from where the share is entered
        AppJourney.waitFor("the share listed", () -> {
            // The current folder path has the form /share/, for example /homes/.
            if (("/" + share + "/").equals(CommonResource.getCurrentFolderPath())) {
                return true;
            }
            // Each poll taps the share's row if the NAS top level is showing, then returns false
            // so polling continues until the path matches.
            if (AppJourney.fileListRow(home, share) != null) {
                AppJourney.tapListRow(home, share);
            }
            return false;
        });
        AppJourney.tapMenuItem(home, R.id.action_advance_search);
        return fragment(home, AdvancedSearchFragment.class);
    }

    static AdvancedSearchFileListFragment search(AdvancedSearchFragment form) {
        // Pressing search starts AdvancedSearchActivity; idling lets that start be recorded before
        // it is launched.
        form.getView().findViewById(R.id.advanced_search_button).performClick();
        AppJourney.idle();
        AdvancedSearchActivity screen = AppJourney.launch(AppJourney.started(AdvancedSearchActivity.class));
        AdvancedSearchFileListFragment results = fragment(screen, AdvancedSearchFileListFragment.class);
        // Only a non-empty list ends the wait, so a search that finds nothing times out here
        // instead of returning.
        AppJourney.waitFor("the results", () -> results.mFileList != null && !results.mFileList.isEmpty());
        return results;
    }

    static void dump(android.view.View v, String ind) {
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " " + (v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() : "") + " vis=" + v.isShown() + " h=" + v.getHeight());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    /** The latest alert dialog (of either kind) still showing, null when none is. */
    private static Dialog showingAlert() {
        // Scans the shown dialogs newest first, accepting both the framework and the AndroidX
        // AlertDialog.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && (dialog instanceof AlertDialog || dialog instanceof androidx.appcompat.app.AlertDialog)) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search for the first EditText in a view tree, or null when there is
     * none.
     */
    static EditText firstEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> names(BaseFileListFragment list) {
        List<String> names = new ArrayList<>();
        // Iterates over a copy of mFileList, so the loop never walks the fragment's own list while
        // that list is being refilled during polling.
        for (FileItem item : new ArrayList<>(list.mFileList)) {
            names.add(item.getName());
        }
        return names;
    }

    /**
     * Sets the text of the form's EditText with the given id.
     */
    static void type(AdvancedSearchFragment form, int id, String text) {
        ((EditText) form.getView().findViewById(id)).setText(text);
    }

    /**
     * Selects the spinner row by index; the row numbers follow the order of the form's spinner
     * entries.
     */
    private static void choose(AdvancedSearchFragment form, int id, int row) {
        ((Spinner) form.getView().findViewById(id)).setSelection(row);
    }

    /**
     * Returns the first support fragment of the given type, or fails the test with an
     * AssertionError naming the type.
     */
    static <T extends androidx.fragment.app.Fragment> T fragment(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Creates the parent folders, writes size zero bytes and sets the modification time to noon
     * UTC on the given day.
     */
    private static void file(Path file, int size, String day) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[size]);
        Files.setLastModifiedTime(file, FileTime.from(Instant.parse(day + "T12:00:00Z")));
    }
}
