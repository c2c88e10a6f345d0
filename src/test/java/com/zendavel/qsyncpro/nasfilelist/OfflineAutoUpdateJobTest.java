package com.zendavel.qsyncpro.nasfilelist;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.transferstatus.TransferManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/**
 * With an auto-sync interval set, the alarm that goes off while the
 * device charges brings an offline file changed on the NAS down again. From the app's start
 * against the NAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OfflineAutoUpdateJobTest {
    private AppJourney journey;
    private Path q1;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        q1 = journey.nasRoot.resolve("Public/reports/q1.txt");
        Files.createDirectories(q1.getParent());
        Files.write(q1, "first quarter".getBytes());
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void theChargingAlarmUpdatesAnOfflineFileChangedOnTheNas() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the device on the charger, as the battery's sticky broadcast tells it
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        FolderSyncActivity home = journey.loginWithTransferService("admin", "admin123");
        // the interval chosen in the settings (row "5 min"), as the settings screen sets it
        TransferManager.getInstance().setAutoUpdateOnCharging(5 * 60 * 1000);
        TransferManager.getInstance().startAutoUpdateOnCharging(true, 5 * 60 * 1000);
        OfflineList.keepOfflineAndBrowse(home, "q1.txt");
        AppJourney.runStartedServices();
        AppJourney.waitFor("the offline copy", () -> "first quarter".equals(localText()));
        Files.write(q1, "first quarter, revised".getBytes());
        Files.setLastModifiedTime(q1, FileTime.fromMillis(System.currentTimeMillis() + 60000));

        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        AppJourney.idle();
        AppJourney.runStartedServices();

        AppJourney.waitFor("the new content", () -> "first quarter, revised".equals(localText()));
    }

    private static String localText() {
        try {
            return new String(Files.readAllBytes(OfflineList.localCopy("/Public/reports/q1.txt").toPath()));
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }
}
