/*
 * Uploads into Public/docs through three of the choices offered by the list's Upload menu: a file
 * from external storage, a camera photo and a gallery photo. Each test logs in with the transfer
 * service and opens Public. It taps docs and waits for idle so that docs is the current folder,
 * then picks a row in the upload choice dialog by its position. The chosen screen, or the capture
 * result, hands the file to the transfer service. Each wait runs the started services until the
 * file is on the NAS at the expected byte count. Gallery serves the media authority with a single
 * photo row.
 */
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
        // Only the target folder is made here; each test writes its own device file.
        Files.createDirectories(journey.nasRoot.resolve("Public/docs"));
    }

    @After
    public void tearDown() {
        // Every test here logs in with the transfer service, so it is stopped before the journey.
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void aDeviceFileIsUploadedIntoTheCurrentFolder() throws Exception {
        NasList list = NasList.open(journey.loginWithTransferService("admin", "admin123"), "Public");
        list.tap("docs");
        // Waiting for idle after entering docs makes docs the folder that Upload targets.
        list.waitIdle();
        // report.txt goes at the external storage root, where the file picker is expected to list
        // it.
        Files.write(new File(Environment.getExternalStorageDirectory(), "report.txt").toPath(), "quarterly".getBytes());

        AppJourney.tapMenuItem(list.home, R.id.action_upload);
        ListView choices = ((AlertDialog) AppJourney.latestDialog()).getListView();
        // The choice is picked by row position, so the dialog's row order must stay as these tests
        // assume.
        choices.performItemClick(null, 3, 3);   // from the SD card
        AppJourney.idle();
        UploadFilesActivity upload = AppJourney.launch(AppJourney.waitForStarted(UploadFilesActivity.class));
        ListView files = upload.findViewById(R.id.upload_files_list);
        // Checks only the row whose adapter item equals "report.txt" and unchecks every other row.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            files.setItemChecked(i, "report.txt".equals(files.getAdapter().getItem(i)));
        }
        AppJourney.tap(upload, R.id.upload_files_button);

        Path uploaded = journey.nasRoot.resolve("Public/docs/report.txt");
        // "quarterly" is 9 bytes, so the wait passes only when the whole file is on the NAS.
        AppJourney.waitFor("the upload", () -> {
            AppJourney.runStartedServices();
            return Files.exists(uploaded) && uploaded.toFile().length() == 9;
        });
        assertEquals("quarterly", new String(Files.readAllBytes(uploaded)));
    }

    @Test
    public void aCameraPhotoIsUploadedIntoTheCurrentFolder() throws Exception {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 and grants camera and storage permissions
        // before the camera choice is made.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NasList list = NasList.open(journey.loginWithTransferService("admin", "admin123"), "Public");
        list.tap("docs");
        list.waitIdle();

        AppJourney.tapMenuItem(list.home, R.id.action_upload);
        ((AlertDialog) AppJourney.latestDialog()).getListView().performItemClick(null, 1, 1);   // take a photo
        AppJourney.idle();
        android.content.Intent capture = null;
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Drains started activity intents and keeps the last ACTION_IMAGE_CAPTURE one.
        for (android.content.Intent intent; (intent = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                capture = intent;
            }
        }
        org.junit.Assert.assertNotNull("no camera asked for", capture);
        // the camera writes the photo where the app asked, and returns
        android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output URI is turned into a file path with QCL_Uri.getPath, and the next line writes
        // 10 bytes there as the photo.
        File photo = new File(com.lanmetro.common.library.sdcard.QCL_Uri.getPath(output));
        Files.write(photo.toPath(), "jpeg bytes".getBytes());
        // Returns RESULT_OK with no data intent to the home activity for the capture request,
        // which is what leads to the upload.
        org.robolectric.Shadows.shadowOf(list.home).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        AppJourney.idle();

        // The expected name is whatever file name the app chose for the output path.
        Path uploaded = journey.nasRoot.resolve("Public/docs/" + photo.getName());
        AppJourney.waitFor("the upload", () -> {
            AppJourney.runStartedServices();
            return Files.exists(uploaded) && uploaded.toFile().length() == 10;
        });
    }

    @Test
    public void aGalleryPhotoIsUploadedIntoTheCurrentFolder() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "jpeg".getBytes());
        // Registered under the media authority before login, so the gallery screen's queries reach
        // this provider.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", new Gallery(photo));
        NasList list = NasList.open(journey.loginWithTransferService("admin", "admin123"), "Public");
        list.tap("docs");
        list.waitIdle();

        AppJourney.tapMenuItem(list.home, R.id.action_upload);
        ((AlertDialog) AppJourney.latestDialog()).getListView().performItemClick(null, 0, 0);   // photos
        AppJourney.idle();
        UploadPhotoGalleryActivity gallery = AppJourney.launch(AppJourney.waitForStarted(UploadPhotoGalleryActivity.class));
        ListView photos = gallery.findViewById(R.id.upload_files_list);
        // One row, matching the single row Gallery's cursor returns.
        assertEquals(1, photos.getAdapter().getCount());
        photos.setItemChecked(0, true);
        AppJourney.tap(gallery, R.id.upload_files_button);

        Path uploaded = journey.nasRoot.resolve("Public/docs/beach.jpg");
        AppJourney.waitFor("the upload", () -> {
            AppJourney.runStartedServices();
            // "jpeg" is 4 bytes.
            return Files.exists(uploaded) && uploaded.toFile().length() == 4;
        });
    }

    /** The device's media store holding one photo. */
    public static final class Gallery extends android.content.ContentProvider {
        /**
         * The file path that every query reports.
         */
        private final File photo;

        Gallery(File photo) {
            this.photo = photo;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, but each row holds one value, so addRow
            // throws unless exactly one column is asked for.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            cursor.addRow(new Object[]{photo.getPath()});
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Every URI is reported as JPEG.
            return "image/jpeg";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // The provider cannot be written to: insert returns null, and delete and update report
            // zero rows.
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
