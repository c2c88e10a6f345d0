/*
 * Each test arranges files under journey.nasRoot, opens the Public share as admin through
 * NasList.open, and then drives the list the way a user would. Results are checked through the
 * names shown, their exact order, or the state of the views. No transfer service runs here, so
 * tearDown only stops the NAS.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Jobs: browsing the NAS's folders in the NAS file list of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NasBrowseTest {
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
    public void foldersOpenByTapAndCloseByBreadcrumbAndBackKeyUpToTheShareRoots() throws Exception {
        Path docs = Files.createDirectories(journey.nasRoot.resolve("Public/docs/deep"));
        Files.write(docs.resolve("b.txt"), "b".getBytes());
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("docs", "hello.txt");

        list.tap("docs");
        list.waitShows("deep");
        list.tap("deep");
        list.waitShows("b.txt");
        // Two levels down, the CurrentPath2 breadcrumb still reads the share's name; tapping it
        // below goes back to the share's top.
        assertEquals("Public", ((android.widget.TextView) list.home.findViewById(R.id.CurrentPath2)).getText().toString());

        list.home.findViewById(R.id.CurrentPath2).performClick();
        list.waitShows("docs", "hello.txt");

        list.tap("docs");
        list.waitShows("deep");
        // Back from docs goes up one level, to Public's top.
        list.home.onBackPressed();
        list.waitShows("docs", "hello.txt");

        // RootPath lists the shares, where Public is a row to tap.
        list.home.findViewById(R.id.RootPath).performClick();
        list.waitShows("Public");
        list.tap("Public");
        list.waitShows("docs", "hello.txt");
    }

    @Test
    public void pullToRefreshShowsNewItemsAndScrollingToTheEndLoadsThePageAfter500() throws Exception {
        Path many = Files.createDirectories(journey.nasRoot.resolve("Public/many"));
        // 520 empty files, f000.txt to f519.txt; %03d keeps the names in number order.
        for (int i = 0; i < 520; i++) {
            Files.write(many.resolve(String.format("f%03d.txt", i)), new byte[0]);
        }
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("many", "hello.txt");
        // Written after the list loaded, so only the refresh can make new.txt appear.
        Files.write(journey.nasRoot.resolve("Public/new.txt"), "n".getBytes());
        list.pullToRefresh();
        list.waitShows("new.txt");

        list.tap("many");
        list.waitShows("f000.txt");
        // many holds only the 520 files, so 500 shows the first page's size; scrolling to the end
        // loads the other 20.
        assertEquals(500, list.names().size());
        list.scrollToEnd();
        list.waitShows("f519.txt");
        assertEquals(520, list.names().size());
    }

    @Test
    public void theSortDialogOrdersBySizeAndDateBothWays() throws Exception {
        Path pub = journey.nasRoot.resolve("Public");
        // hello.txt is removed because waitOrder needs the exact list of three names.
        Files.delete(pub.resolve("hello.txt"));
        // The sizes and dates give three different orders: by size big 30, mid 20, small 10; by
        // date mid 2023, small 2022, big 2021; by name big, mid, small.
        file(pub.resolve("big.txt"), 30, "2021-01-01");
        file(pub.resolve("mid.txt"), 20, "2023-01-01");
        file(pub.resolve("small.txt"), 10, "2022-01-01");
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("big.txt", "mid.txt", "small.txt");

        // Size descending gives big, mid, small; ascending reverses it; date descending gives mid,
        // small, big; name ascending gives big, mid, small.
        list.sort(2, R.id.descending);
        list.waitOrder("big.txt", "mid.txt", "small.txt");
        list.sort(2, R.id.ascending);
        list.waitOrder("small.txt", "mid.txt", "big.txt");
        list.sort(1, R.id.descending);
        list.waitOrder("mid.txt", "small.txt", "big.txt");
        list.sort(0, R.id.ascending);
        list.waitOrder("big.txt", "mid.txt", "small.txt");
    }

    @Test
    public void theViewOptionSwitchesListAndGrid() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("hello.txt");
        // The list starts with a linear layout, and each tap of action_view flips between list and
        // grid.
        assertFalse(list.view().getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager);
        AppJourney.tapMenuItem(list.home, R.id.action_view);
        assertTrue(list.view().getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager);
        AppJourney.tapMenuItem(list.home, R.id.action_view);
        assertFalse(list.view().getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager);
    }

    @Test
    public void hiddenFilesShowOnlyWithTheSetting() throws Exception {
        Files.write(journey.nasRoot.resolve("Public/.secret"), "s".getBytes());
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("hello.txt");
        // A dot-named file is left out of the list while the setting is off.
        assertFalse(list.names().contains(".secret"));

        list.drawerItem(list.home.getString(R.string.qbu_settings));
        AppJourney.tap(list.home, R.id.show_hidden_files);
        AppJourney.openDrawerMenu(list.home);
        // After the setting is switched, Public is opened again from the drawer before the names
        // are checked.
        AppJourney.tapDrawerRow(list.home, "NAS-STANDIN", "Public");
        list.waitShows(".secret", "hello.txt");
    }

    @Test
    public void photoRowsShowTheirThumbnailOnlyWithTheSetting() throws Exception {
        // A real 64 by 48 JPEG is written so that the app has a picture it can decode as a
        // thumbnail.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg",
                journey.nasRoot.resolve("Public/photo.jpg").toFile());
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        // Thumbnails show while the setting is left as it starts.
        AppJourney.waitFor("the thumbnail", () -> iconOf(list, "photo.jpg") == -1);

        list.drawerItem(list.home.getString(R.string.qbu_settings));
        AppJourney.tap(list.home, R.id.photo_display_with_thumbnail_lists);
        AppJourney.openDrawerMenu(list.home);
        AppJourney.tapDrawerRow(list.home, "NAS-STANDIN", "Public");
        // the rows shown before the list reloads still show the picture: wait for the reloaded row
        AppJourney.waitFor("the type icon", () -> iconOf(list, "photo.jpg") == R.drawable.qbu_ic_filetype_image);
    }

    /** The drawable resource the row's image shows (-1 for a loaded picture). */
    private static int iconOf(NasList list, String name) {
        // Pending work runs first so that the image has been set; 0 means the row has no drawable
        // yet, and otherwise Robolectric gives the resource the drawable came from.
        NasList.settle();
        android.widget.ImageView image = list.row(name).findViewById(com.lanmetro.base.ui.R.id.qbu_base_item_graph);
        return image.getDrawable() == null ? 0 : org.robolectric.Shadows.shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theSearchBoxAndTheFilterListMatchingNames() throws Exception {
        Path pub = journey.nasRoot.resolve("Public");
        Files.createDirectories(pub.resolve("docs"));
        Files.write(pub.resolve("docs/report-1.txt"), new byte[1]);
        Files.write(pub.resolve("report-2.txt"), new byte[1]);
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("docs", "hello.txt");

        // The search also reaches docs, so report-1.txt in the sub-folder and report-2.txt at the
        // top both match, in that order.
        list.search("report");
        list.waitOrder("report-1.txt", "report-2.txt");

        // Back leaves the search results for the folder list.
        list.home.onBackPressed();
        list.waitShows("docs", "hello.txt");
        ((android.widget.EditText) list.home.findViewById(R.id.filter_edit)).setText("hello");
        // The filter only narrows the current folder's rows: of docs and hello.txt, just hello.txt
        // matches "hello".
        AppJourney.tap(list.home, R.id.filter_button);
        list.waitOrder("hello.txt");
    }

    /**
     * Writes size zero bytes and sets the modified time to noon UTC of the given day.
     */
    private static void file(Path file, int size, String day) throws Exception {
        Files.write(file, new byte[size]);
        Files.setLastModifiedTime(file, java.nio.file.attribute.FileTime.from(java.time.Instant.parse(day + "T12:00:00Z")));
    }
}
