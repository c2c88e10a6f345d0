/*
 * Covers the two ways into the app with no NAS stored. The first is a first start that accepts the
 * privacy terms, reaches the NAS search page and picks a region there. The second is a full login
 * through the shared journey that leaves the NAS stored and the main screen open. Each test gets a
 * fresh journey from setUp, and tearDown stops it.
 */
package com.zendavel.qsyncpro.commonModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.LinkStatusFragment;
import com.zendavel.qsyncpro.serverlogin.WelcomeLoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs: the first start with no NAS, and adding a NAS and logging in from there. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void firstStartAsksThePrivacyTermsThenSearchesForANasWithTheRegion() {
        Splash splash = AppJourney.launch(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        ((AlertDialog) AppJourney.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJourney.idle();
        AppJourney.launch(AppJourney.started(WelcomeLoginServer.class));
        // The search page is built with a controller rather than launched, so the test can pause,
        // stop and restart it by hand around the region choice.
        ActivityController<SearchNasActivity> page = Robolectric.buildActivity(SearchNasActivity.class,
                AppJourney.started(SearchNasActivity.class)).setup();
        SearchNasActivity search = page.get();
        // With no NAS stored yet, the region row is visible on the search page.
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_nas_region_layout).getVisibility());

        // The region row opens the region choice; the page shows the region chosen there.
        AppJourney.tap(search, R.id.search_nas_region_layout);
        // Pausing and stopping the page stands for it going behind the region screen; restarting
        // it below is what lets it show the region again.
        page.pause().stop();
        QBU_RegionSettingActivity region = AppJourney.launch(AppJourney.started(QBU_RegionSettingActivity.class));
        ((RadioGroup) region.findViewById(com.lanmetro.base.ui.R.id.qbu_region_group)).check(com.lanmetro.base.ui.R.id.qbu_region_china);
        page.restart().start().resume();
        assertEquals(search.getString(R.string.qbu_region_china),
                ((TextView) search.findViewById(R.id.search_nas_region_text)).getText().toString());
    }

    @Test
    public void addingANasLogsInStoresItAndOpensTheMainScreenOnLinkStatus() {
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        // Index 0 is read because this test adds just one NAS.
        QCL_Server stored = new QBW_ServerController(home).getServerList().get(0);
        assertEquals("admin", stored.getUsername());
        // The main screen opens on the link-status page, found among the fragments the activity
        // holds.
        assertNotNull(home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LinkStatusFragment).findFirst().orElse(null));
        // The drawer layout being found shows the main screen's layout was set.
        assertTrue(home.findViewById(R.id.qbu_drawer_layout) != null);
    }
}
