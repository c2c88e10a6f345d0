/*
 * Exercises the photo player opened from the NAS list: zoom by double tap, the menu's share, copy,
 * move and compress actions, and the view-photo setting. setUp writes two small photos and an
 * empty docs folder into Public. Each test logs in and opens a photo through openPhoto or the list
 * directly, then checks the result on the NAS tree or in started intents. Menu items are first
 * checked as visible after onPrepareOptionsMenu and only then tapped.
 */
package com.zendavel.qsyncpro.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.common.imagezoom.ImageViewMatrix;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;
import com.zendavel.qsyncpro.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsyncpro.zipsettings.ZipSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Path;

/** Jobs of the photo player beyond showing photos: zoom, its menu's file actions, thumbnail or original by setting. */
@RunWith(RobolectricTestRunner.class)
public class PhotoMenuTest {
    private AppJourney journey;
    private Path pub;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        pub = journey.nasRoot.resolve("Public");
        MediaJourney.writePicture(pub.resolve("a.jpg"), 64, 48);
        MediaJourney.writePicture(pub.resolve("b.jpg"), 64, 48);
        // An empty folder, the target of the copy and move tests.
        Files.createDirectories(pub.resolve("docs"));
    }

    @After
    public void tearDown() {
        MediaJourney.closeMedia();
        journey.stop();
    }

    @Test
    public void doubleTapZoomsThePhotoAndASwipeThenPansInsteadOfChangingPhotos() {
        PhotoPlayerActivity player = openPhoto("a.jpg");
        ImageViewMatrix image = player.findViewById(R.id.CurrentPhoto);
        AppJourney.waitFor("the photo", () -> image.getDrawable() != null);
        // Two taps of 50 ms each, 100 ms apart at one point, form a double tap, which must raise
        // the scale above 1.
        long t = SystemClock.uptimeMillis();
        touch(image, t, MotionEvent.ACTION_DOWN, 100);
        touch(image, t + 50, MotionEvent.ACTION_UP, 100);
        touch(image, t + 150, MotionEvent.ACTION_DOWN, 100);
        touch(image, t + 200, MotionEvent.ACTION_UP, 100);
        assertTrue("scale " + image.getScale(), image.getScale() > 1f);
        // A horizontal drag from x 400 to 100. The title staying a.jpg shows the zoomed photo
        // panned instead of changing.
        touch(image, t + 1000, MotionEvent.ACTION_DOWN, 400);
        touch(image, t + 1020, MotionEvent.ACTION_MOVE, 250);
        touch(image, t + 1040, MotionEvent.ACTION_UP, 100);
        assertEquals("a.jpg", ((TextView) player.findViewById(R.id.CurrentPhotoTitle)).getText().toString());
    }

    @Test
    public void shareLinkOpensTheLinkSettingsOfThePhoto() {
        PhotoPlayerActivity player = openPhoto("b.jpg");
        assertTrue(visibleMenu(player).findItem(R.id.action_share_link).isVisible());
        AppJourney.tapMenuItem(player, R.id.action_share_link);
        Intent intent = AppJourney.started(ShareLinkSettingExActivity.class);
        AppJourney.launch(intent);
        // Opening the link settings finishes the photo player.
        assertTrue(player.isFinishing());
    }

    @Test
    public void shareNowDownloadsThePhotoAndOffersItToOtherApps() throws Exception {
        PhotoPlayerActivity player = openPhoto("b.jpg");
        assertTrue(visibleMenu(player).findItem(R.id.action_share_now).isVisible());
        AppJourney.tapMenuItem(player, R.id.action_share_now);
        Intent[] chooser = new Intent[1];
        // Started activities are peeked, not consumed, until a chooser shows up. The assignment in
        // the condition only stores it, and is non-null whenever reached.
        AppJourney.waitFor("the share chooser", () -> {
            Intent next = Shadows.shadowOf(player).peekNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) && (chooser[0] = next) != null;
        });
        // The chooser wraps the SEND intent, whose stream URI must resolve to a file with the NAS
        // photo's name and size.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/*", send.getType());
        try (android.database.Cursor file = RuntimeEnvironment.getApplication().getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("b.jpg", file.getString(file.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(Files.size(pub.resolve("b.jpg")), file.getLong(file.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
    }

    @Test
    public void copyFromTheMenuCopiesThePhotoToTheChosenFolder() {
        PhotoPlayerActivity player = openPhoto("b.jpg");
        assertTrue(visibleMenu(player).findItem(R.id.action_copy).isVisible());
        AppJourney.tapMenuItem(player, R.id.action_copy);
        // The folder picker is walked from Public into docs, and docs is chosen.
        chooseFolder(AppJourney.launch(AppJourney.waitForStarted(UploadFolderSelectorActivity.class)), "Public", "docs");
        AppJourney.waitFor("the copy", () -> Files.exists(pub.resolve("docs/b.jpg")));
        // A copy leaves the original in place, unlike the move below.
        assertTrue(Files.exists(pub.resolve("b.jpg")));
    }

    @Test
    public void moveFromTheMenuMovesThePhotoToTheChosenFolder() {
        PhotoPlayerActivity player = openPhoto("b.jpg");
        assertTrue(visibleMenu(player).findItem(R.id.action_move).isVisible());
        AppJourney.tapMenuItem(player, R.id.action_move);
        chooseFolder(AppJourney.launch(AppJourney.waitForStarted(UploadFolderSelectorActivity.class)), "Public", "docs");
        AppJourney.waitFor("the move", () -> Files.exists(pub.resolve("docs/b.jpg")) && !Files.exists(pub.resolve("b.jpg")));
    }

    @Test
    public void compressFromTheMenuZipsThePhotoBesideIt() throws Exception {
        PhotoPlayerActivity player = openPhoto("b.jpg");
        assertTrue(visibleMenu(player).findItem(R.id.action_compress).isVisible());
        AppJourney.tapMenuItem(player, R.id.action_compress);
        ZipSettingsActivity settings = AppJourney.launch(AppJourney.waitForStarted(ZipSettingsActivity.class));
        AppJourney.tap(settings, R.id.ConfirmButton);
        // the settings close once the NAS has taken the task
        AppJourney.waitFor("the archive", () -> Files.exists(pub.resolve("b.zip")) && settings.isFinishing());
        // The zip can exist before its entries are written. Opening an incomplete archive throws,
        // which counts as not yet.
        AppJourney.waitFor("the archive written", () -> {
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(pub.resolve("b.zip").toFile())) {
                return zip.getEntry("b.jpg") != null;
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    public void theOriginalSettingShowsTheFullPictureTheDefaultAThumbnail() throws Exception {
        // Replaces setUp's 64 by 48 a.jpg with 1600 by 1200, so a thumbnail and the original
        // differ in width.
        MediaJourney.writePicture(pub.resolve("a.jpg"), 1600, 1200);
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        MediaJourney.tapRow(list, "a.jpg");
        PhotoPlayerActivity player = AppJourney.launch(AppJourney.started(PhotoPlayerActivity.class));
        ImageView image = player.findViewById(R.id.CurrentPhoto);
        AppJourney.waitFor("the thumbnail", () -> image.getDrawable() != null);
        int thumbnail = image.getDrawable().getIntrinsicWidth();
        player.finish();
        // commit writes synchronously, so the second opening reads rule 1, which the test expects
        // to show the original.
        RuntimeEnvironment.getApplication().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                .edit().putInt("view_photo_rule", 1).commit();
        MediaJourney.tapRow(list, "a.jpg");
        PhotoPlayerActivity original = AppJourney.launch(AppJourney.started(PhotoPlayerActivity.class));
        ImageView full = original.findViewById(R.id.CurrentPhoto);
        AppJourney.waitFor("the original", () -> full.getDrawable() != null);
        assertTrue(thumbnail + " / " + full.getDrawable().getIntrinsicWidth(), full.getDrawable().getIntrinsicWidth() > thumbnail);
    }

    private static void touch(android.view.View view, long time, int action, float x) {
        // The arguments are down time, event time, action, x, y and meta state. y stays at 100 so
        // only x varies, and recycle returns the event to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Menu visibleMenu(PhotoPlayerActivity player) {
        // The shadow's menu is prepared by hand, so items changed in onPrepareOptionsMenu show
        // their final visibility.
        Menu menu = Shadows.shadowOf(player).getOptionsMenu();
        player.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the folders one by one in the folder picker and chooses the last. */
    private static void chooseFolder(android.app.Activity picker, String... folders) {
        android.widget.ListView folderList = picker.findViewById(R.id.upload_folder_list);
        for (String folder : folders) {
            AppJourney.waitFor("folder " + folder, () -> {
                for (int i = 0; i < folderList.getAdapter().getCount(); i++) {
                    // Entries are compared with equals against the name, and the click happens
                    // inside the poll as soon as the entry is listed.
                    if (folder.equals(folderList.getAdapter().getItem(i))) {
                        folderList.performItemClick(null, i, i);
                        return true;
                    }
                }
                return false;
            });
            // A path label ending in the folder and a slash confirms it opened before the next
            // name is sought.
            AppJourney.waitFor("folder " + folder + " opened", () ->
                    ((TextView) picker.findViewById(R.id.upload_folder_path)).getText().toString().endsWith(folder + "/"));
        }
        AppJourney.tap(picker, R.id.upload_folder_select);
    }

    private PhotoPlayerActivity openPhoto(String name) {
        // Every call logs in and opens Public again, then taps the photo and launches the player
        // that tap starts.
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        MediaJourney.tapRow(list, name);
        return AppJourney.launch(AppJourney.started(PhotoPlayerActivity.class));
    }
}
