package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** Job: upload files of the device into the NAS folder the list shows (the Upload option). */
@RunWith(RobolectricTestRunner.class)
public class NasUploadTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        Files.createDirectories(journey.nasRoot.resolve("Public/docs"));
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void aDeviceFileIsUploadedIntoTheCurrentFolder() throws Exception {
        NasList list = NasList.open(journey.loginWithTransferService("admin", "admin123"), "Public");
        list.tap("docs");
        list.waitIdle();
        Files.write(new File(Environment.getExternalStorageDirectory(), "report.txt").toPath(), "quarterly".getBytes());

        AppJourney.tapMenuItem(list.home, R.id.action_upload);
        ListView choices = ((AlertDialog) AppJourney.latestDialog()).getListView();
        choices.performItemClick(null, 3, 3);   // from the SD card
        AppJourney.idle();
        UploadFilesActivity upload = AppJourney.launch(AppJourney.waitForStarted(UploadFilesActivity.class));
        ListView files = upload.findViewById(R.id.upload_files_list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            files.setItemChecked(i, "report.txt".equals(files.getAdapter().getItem(i)));
        }
        AppJourney.tap(upload, R.id.upload_files_button);

        Path uploaded = journey.nasRoot.resolve("Public/docs/report.txt");
        AppJourney.waitFor("the upload", () -> {
            AppJourney.runStartedServices();
            return Files.exists(uploaded) && uploaded.toFile().length() == 9;
        });
        assertEquals("quarterly", new String(Files.readAllBytes(uploaded)));
    }
}
