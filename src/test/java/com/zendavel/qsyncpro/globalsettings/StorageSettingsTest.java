/*
 * Checks the device storage quota and the download folder chosen on the settings screen. setUp
 * starts the NAS, logs in with the transfer service and opens settings through
 * GlobalSettingsTest.openSettings; tearDown stops the service before the journey. The quota test
 * compares the saved size and its label with the option list QsyncStorageInfo builds; the folder
 * test picks a subfolder in ChooseSDCardSubFolderDialog and reads SystemConfig.getDownloadPath.
 */
package com.zendavel.qsyncpro.globalsettings;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.commonType.QsyncStorageInfo;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job: the device storage quota and the download folder, chosen on the settings screen and read by the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class StorageSettingsTest {
    private AppJourney journey;
    private FolderSyncActivity home;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        home = journey.loginWithTransferService("admin", "admin123");
        GlobalSettingsTest.openSettings(home);
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void theDeviceQuotaChosenIsKeptAndShown() {
        // The option list is built the same way as the dialog's, so position 0 of the dialog
        // matches sizes[0].
        long[] sizes = QsyncStorageInfo.createAvailableSizeOption(home, true);

        AppJourney.tap(home, R.id.device_space);
        GlobalSettingsTest.choose(0);

        assertEquals(sizes[0], SettingsManager.getInstance().getQsyncStorageInfo().internalSDSelectSize);
        // The row shows the chosen size as QCL_FileSizeConvert.bytesToHuman formats it.
        assertEquals(QCL_FileSizeConvert.bytesToHuman(home, sizes[0]), ((TextView) home.findViewById(R.id.device_space_size)).getText().toString());
    }

    @Test
    public void theDownloadFolderChosenIsWhereDownloadsGo() {
        // A Reports subfolder under the current download path, so the folder dialog lists it.
        File reports = new File(SystemConfig.getDownloadPath(home), "Reports");
        reports.mkdirs();

        AppJourney.tap(home, R.id.folder_path);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView folders = dialog.findViewById(R.id.IDLV_FOLDERS);
        // Finds the row whose FolderItem name is Reports and taps it by position, using the
        // position as the id.
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if ("Reports".equals(((ChooseSDCardSubFolderDialog.FolderItem) folders.getAdapter().getItem(i)).name)) {
                folders.performItemClick(null, i, i);
                break;
            }
        }
        AppJourney.tapDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

        // The saved path ends with "/", as getDownloadPath returns it.
        assertEquals(reports.getPath() + "/", SystemConfig.getDownloadPath(home));
    }
}
