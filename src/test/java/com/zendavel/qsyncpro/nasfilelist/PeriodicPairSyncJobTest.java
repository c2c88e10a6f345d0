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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Periodic sync: the auto-sync alarm going off while the device charges brings a NAS change into the paired folder. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicPairSyncJobTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private File local;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        // the device on the charger, as the battery's sticky broadcast tells it
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        home = journey.loginWithTransferService("admin", "admin123");
        local = new File(PairJourney.sharedStorage(), "Sync");
        local.mkdirs();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void theChargingAlarmBringsANasChangeIntoThePair() throws Exception {
        // the interval chosen in the settings (row "15 min"), as the settings screen sets it
        TransferManager.getInstance().setAutoUpdateOnCharging(15 * 60 * 1000);
        TransferManager.getInstance().startAutoUpdateOnCharging(true, 15 * 60 * 1000);
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());

        PairJourney.writeOnNas(journey, "alice", "Public/fresh.txt", "from the NAS");
        shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        AppJourney.idle();

        PairJourney.waitForSyncIdle("the NAS change", () -> "from the NAS".equals(read(new File(local, "fresh.txt").toPath())));
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
