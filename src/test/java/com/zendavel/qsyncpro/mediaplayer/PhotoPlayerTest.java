/*
 * Robolectric tests for the photo player. Each test starts a NAS journey holding three 64×48
 * pictures in Public, opens that folder through NasFileListHD and taps a row, then launches the
 * PhotoPlayerActivity that the tap requested. The tests check the title as Next, Previous and the
 * slideshow move it, and check that the menu's delete and rename change the files under the NAS
 * root. tearDown closes the media before it stops the journey.
 */
package com.zendavel.qsyncpro.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.time.Duration;

/** Job: a photo tapped in the NAS list is shown from the NAS, and the player moves through the folder's photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPlayerTest {
    /**
     * The NAS session, created again for every test; its nasRoot is the directory the tests write
     * into and read from to check what happened on the NAS.
     */
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        // The names sort as a, b, c, which gives the folder order that the next and previous steps
        // walk through.
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            MediaJourney.writePicture(journey.nasRoot.resolve("Public").resolve(name), 64, 48);
        }
    }

    @After
    public void tearDown() {
        MediaJourney.closeMedia();
        journey.stop();
    }

    @Test
    public void tappedPhotoShowsFromTheNasAndNextPreviousMoveThroughTheFolder() {
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        // The row tap only records the start request; the next line fetches that intent and
        // launches the player from it.
        MediaJourney.tapRow(list, "b.jpg");
        PhotoPlayerActivity player = AppJourney.launch(AppJourney.started(PhotoPlayerActivity.class));
        TextView title = player.findViewById(R.id.CurrentPhotoTitle);
        assertEquals("b.jpg", title.getText().toString());
        ImageView image = player.findViewById(R.id.CurrentPhoto);
        // The picture is loaded from the NAS after launch, so the test waits for a drawable rather
        // than asserting at once.
        AppJourney.waitFor("the photo from the NAS", () -> image.getDrawable() != null);
        AppJourney.tap(player, R.id.imageButton_Next);
        // Starting from b.jpg, Next gives c.jpg; the two Previous taps that follow go back through
        // b.jpg to a.jpg.
        assertEquals("c.jpg", title.getText().toString());
        AppJourney.tap(player, R.id.imageButton_Previous);
        AppJourney.tap(player, R.id.imageButton_Previous);
        assertEquals("a.jpg", title.getText().toString());
    }

    @Test
    public void slideshowAdvancesEveryFiveSeconds() {
        PhotoPlayerActivity player = openPhoto("a.jpg");
        AppJourney.tap(player, R.id.imageButton_Play);
        // Idling the main looper for exactly five seconds runs the slideshow's delayed step once,
        // so a.jpg becomes b.jpg.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("b.jpg", ((TextView) player.findViewById(R.id.CurrentPhotoTitle)).getText().toString());
    }

    @Test
    public void deleteFromTheMenuDeletesThePhotoOnceOnTheNas() {
        PhotoPlayerActivity player = openPhoto("b.jpg");
        // The task count before the delete serves as the baseline; the last assertion needs
        // exactly one more task.
        int tasks = BackgroundTaskManager.getInstance().getTotalTaskCount();
        Shadows.shadowOf(player).clickMenuItem(R.id.action_delete);
        ((AlertDialog) AppJourney.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The player finishes once the delete is done, so waiting for isFinishing comes before the
        // file check.
        AppJourney.waitFor("the delete", player::isFinishing);
        assertFalse(Files.exists(journey.nasRoot.resolve("Public/b.jpg")));
        assertEquals(tasks + 1, BackgroundTaskManager.getInstance().getTotalTaskCount());
    }

    @Test
    public void renameFromTheMenuRenamesThePhotoOnTheNas() {
        PhotoPlayerActivity player = openPhoto("c.jpg");
        Shadows.shadowOf(player).clickMenuItem(R.id.action_rename);
        AlertDialog dialog = (AlertDialog) AppJourney.latestDialog();
        // The rename field is found by walking the dialog's whole decor view for its first
        // EditText.
        android.widget.EditText name = findEditText(dialog.getWindow().getDecorView());
        assertEquals("c.jpg", name.getText().toString());
        name.setText("summer.jpg");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the new name to appear before it checks that the old one is gone, so
        // both checks see the finished rename.
        AppJourney.waitFor("the rename", () -> Files.exists(journey.nasRoot.resolve("Public/summer.jpg")));
        assertFalse(Files.exists(journey.nasRoot.resolve("Public/c.jpg")));
        assertTrue(player.isFinishing());
    }

    /**
     * Depth-first, pre-order search that returns the first EditText met, or null when the tree
     * holds none.
     */
    private static android.widget.EditText findEditText(android.view.View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the same open-and-launch steps as the first test, for any photo name in Public.
     */
    private PhotoPlayerActivity openPhoto(String name) {
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        MediaJourney.tapRow(list, name);
        return AppJourney.launch(AppJourney.started(PhotoPlayerActivity.class));
    }
}
