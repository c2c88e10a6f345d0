/*
 * Checks what a restart does once a NAS is stored. setUp logs in and then clears the record of
 * started activities. restart relaunches Splash and then the WelcomeLoginServer intent it started,
 * and collects what was started after that. The test reads that list in start order, opens the
 * end-of-life notice, ticks its don't-show-again box and closes it. It then restarts and expects
 * the notice to be finishing as soon as it opens.
 */
package com.zendavel.qsyncpro.commonModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.eos.EndOfLifeActivity;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.serverlogin.WelcomeLoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Job: a restart with a stored NAS goes to the main screen, with the end-of-life notice on top until it is not wanted. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        journey.loginToMainScreen("admin", "admin123");
        // Clearing after the login keeps the activities the login started out of what restart
        // later reads, so the first restart sees only its own starts.
        AppJourney.clearStarted();
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    /** Starts the app again from its launcher; returns the activities the welcome screen started, oldest first. */
    private static List<Intent> restart() {
        AppJourney.launch(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        AppJourney.launch(AppJourney.started(WelcomeLoginServer.class));
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity hands back the newest start first, so inserting each at index 0
        // leaves the list oldest first; the loop stops when it returns null.
        for (Intent intent; (intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        return started;
    }

    @Test
    public void theNoticeShowsOverTheMainScreenUntilItIsNotWantedAgain() {
        List<Intent> started = restart();
        // Exactly two starts: the main screen first, then the notice opened on top of it.
        assertEquals(2, started.size());
        assertEquals(FolderSyncActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(EndOfLifeActivity.class.getName(), started.get(1).getComponent().getClassName());

        EndOfLifeActivity notice = AppJourney.launch(started.get(1));
        assertFalse(notice.isFinishing());
        ((CheckBox) notice.findViewById(R.id.qbu_eol_dont_show_again)).setChecked(true);
        AppJourney.tap(notice, R.id.iv_close);
        assertTrue(notice.isFinishing());

        // The second restart reuses the same journey, and its list is read without a size check.
        started = restart();
        assertEquals(FolderSyncActivity.class.getName(), started.get(0).getComponent().getClassName());
        // With the box ticked earlier, the notice launched again is already finishing, which is
        // how "not wanted again" shows.
        assertTrue(AppJourney.<EndOfLifeActivity>launch(started.get(1)).isFinishing());
    }
}
