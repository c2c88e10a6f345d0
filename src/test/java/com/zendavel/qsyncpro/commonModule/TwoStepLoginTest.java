/*
 * Drives the add-NAS page through logins that end in a dialog: a security question, a code that
 * can be mailed, a wrong code asked for again, and a wrong password. Each test fills the search
 * page with a user and password, taps login, and waits with nextDialog for each dialog in turn. It
 * passes the dialog already answered so that the same one is not taken twice. answer types into
 * the dialog's text field and presses its positive button. assertLoggedIn waits until the page
 * finishes and checks that it returned RESULT_OK.
 */
package com.zendavel.qsyncpro.commonModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: adding a NAS whose account has two-step verification: the login asks for the answer or
 * the code (which the NAS can also mail), and logs in with it; a wrong password shows its message.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoStepLoginTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    /** Waits for the login's next dialog other than its progress. */
    private static AlertDialog nextDialog(AlertDialog after) {
        // A dialog counts only when it is an AlertDialog, is not the one passed in, is showing and
        // is not a ProgressDialog. ProgressDialog extends AlertDialog, so without the last check
        // the login's progress would be taken for its prompt. With null passed in, the second
        // check always holds.
        AppJourney.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != after && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(AlertDialog dialog, String text) {
        // The dialog's view is the text field itself, so it is cast directly.
        EditText input = (EditText) Shadows.shadowOf(dialog).getView();
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void assertLoggedIn(Activity search) {
        // The page finishes on success, and the result code tells success from other ways of
        // closing.
        AppJourney.waitFor("login", search::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(search).getResultCode());
    }

    @Test
    public void theAnswerToTheSecurityQuestionLogsIn() {
        SearchNasActivity search = journey.searchPage("bob", "bob-pw");
        AppJourney.tap(search, R.id.search_nas_login);

        AlertDialog question = nextDialog(null);
        // bob's account answers with a security question, shown as the dialog's message.
        assertEquals("What is the name of your first pet?", Shadows.shadowOf(question).getMessage().toString());
        answer(question, "rex");

        assertLoggedIn(search);
    }

    @Test
    public void aCodeMailedByTheNasLogsIn() {
        SearchNasActivity search = journey.searchPage("carol", "carol-pw");
        AppJourney.tap(search, R.id.search_nas_login);

        AlertDialog code = nextDialog(null);
        // The neutral button asks the NAS to mail a code. The test waits until the NAS has
        // recorded one for carol, then answers the next dialog, which must differ from the first,
        // with it.
        code.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppJourney.waitFor("mail", () -> journey.nas.getState().getMailedCode("carol") != null);
        answer(nextDialog(code), journey.nas.getState().getMailedCode("carol"));

        assertLoggedIn(search);
    }

    @Test
    public void aWrongCodeIsAskedForAgainAndTheRightOneLogsIn() {
        SearchNasActivity search = journey.searchPage("carol", "carol-pw");
        AppJourney.tap(search, R.id.search_nas_login);

        AlertDialog code = nextDialog(null);
        // A wrong code brings a new dialog rather than the same one, titled with the two-step
        // title; the code given after it logs in.
        answer(code, "654321");
        AlertDialog again = nextDialog(code);
        assertEquals(search.getString(R.string.qbw_two_step_title), Shadows.shadowOf(again).getTitle().toString());
        answer(again, "123456");

        assertLoggedIn(search);
    }

    @Test
    public void aWrongPasswordShowsItsMessage() {
        SearchNasActivity search = journey.searchPage("alice", "not-her-password");
        AppJourney.tap(search, R.id.search_nas_login);

        AlertDialog error = nextDialog(null);
        // The message is the app's own wrong-username-or-password string.
        assertEquals(search.getString(R.string.wrongUsernameorPassword), Shadows.shadowOf(error).getMessage().toString());
    }
}
