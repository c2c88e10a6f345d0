package com.zendavel.qsyncpro.mediaplayer;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;

import org.robolectric.Shadows;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * Test helper for the media jobs: from the main screen to the NAS file list (NasFileListHD, as the
 * app starts it with the stored server), into a folder, and a file tapped there.
 */
final class MediaJourney {

    private MediaJourney() {
    }

    /** Logs in from the app's start and opens the NAS file list at the folder (a share, e.g. "Public"). */
    static NasFileListHD openNasFolder(AppJourney journey, String share) {
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        Intent intent = new Intent(home, NasFileListHD.class);
        intent.putExtra("server", new QBW_ServerController(home).getServerList().get(0));
        NasFileListHD list = AppJourney.launch(intent);
        tapRow(list, share);
        return list;
    }

    /**
     * What the app does when it closes (its players dropped, output back on the phone), so that
     * the next test starts as a fresh app does.
     */
    static void closeMedia() {
        for (String type : new String[]{MediaPlayerManager.TYPE_PHOTO, MediaPlayerManager.TYPE_VIDEO, MediaPlayerManager.TYPE_AUDIO}) {
            MediaPlayerManager.deInitialize(type);
        }
        com.zendavel.qsyncpro.common.CommonResource.setRenderDeviceOutputMode(MediaPlayerManager.OUTPUT_LOCAL);
        com.zendavel.qsyncpro.common.CommonResource.setOutputDeviceInfo(null);
    }

    /** Taps the row of the NAS list that shows the name, once the list shows it. */
    static void tapRow(Activity list, String name) {
        RecyclerView view = list.findViewById(R.id.qbu_flgv_recyclerview);
        View[] row = new View[1];
        AppJourney.waitFor("a row " + name, () -> (row[0] = row(view, name)) != null);
        row[0].performClick();
        settle();
    }

    /** Taps the info icon of the NAS list's row that shows the name: its details open in the right drawer. */
    static void tapRowInfo(Activity list, String name) {
        RecyclerView view = list.findViewById(R.id.qbu_flgv_recyclerview);
        View[] row = new View[1];
        AppJourney.waitFor("a row " + name, () -> (row[0] = row(view, name)) != null);
        row[0].findViewById(R.id.qbu_base_item_info).performClick();
        settle();
    }

    /**
     * From the NAS list's details of the file, "stream to" and the first renderer that the NAS
     * lists chosen; the renderer, once it plays.
     */
    static standin.nas.DmcRenderer streamTo(AppJourney journey, NasFileListHD list, String name) {
        tapRowInfo(list, name);
        AppJourney.tap(list, R.id.file_streamingToButton);
        AppJourney.waitFor("the renderer list", () -> AppJourney.latestDialog() instanceof android.app.AlertDialog
                && ((android.app.AlertDialog) AppJourney.latestDialog()).getListView() != null);
        ((android.app.AlertDialog) AppJourney.latestDialog()).getListView().performItemClick(null, 0, 0);
        settle();
        standin.nas.DmcRenderer renderer = journey.nas.getState().getRenderers().get(0);
        AppJourney.waitFor("the renderer playing", () -> "PLAY".equals(renderer.getPlayerState(System.currentTimeMillis())));
        return renderer;
    }

    /** Runs the main looper on for a second of delayed work, letting the app's threads work meanwhile. */
    static void settle() {
        SystemClock.sleep(50);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A picture file of that size written into the NAS stand-in's tree. */
    static void writePicture(Path file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, Color.RED.getRGB());
        assertNotNull(file.getParent());
        ImageIO.write(image, "jpg", file.toFile());
    }

    /** Taps the row of the app's list dialog (QBU_DialogManagerV2) that shows the label, once the dialog shows it. */
    static void chooseListItem(String label) {
        android.widget.ListView[] list = new android.widget.ListView[1];
        int[] index = {-1};
        AppJourney.waitFor("a list dialog with " + label, () -> {
            android.app.Dialog dialog = AppJourney.latestDialog();
            list[0] = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.qbu_dialog_list);
            for (int i = 0; list[0] != null && i < list[0].getAdapter().getCount(); i++) {
                if (String.valueOf(list[0].getAdapter().getItem(i)).contains(label)) {
                    index[0] = i;
                }
            }
            return index[0] >= 0;
        });
        View row = list[0].getAdapter().getView(index[0], null, list[0]);
        list[0].performItemClick(row, index[0], list[0].getAdapter().getItemId(index[0]));
        settle();
    }

    private static View row(RecyclerView list, String name) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        AppJourney.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
