package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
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
        assertEquals("Public", ((android.widget.TextView) list.home.findViewById(R.id.CurrentPath2)).getText().toString());

        list.home.findViewById(R.id.CurrentPath2).performClick();
        list.waitShows("docs", "hello.txt");

        list.tap("docs");
        list.waitShows("deep");
        list.home.onBackPressed();
        list.waitShows("docs", "hello.txt");

        list.home.findViewById(R.id.RootPath).performClick();
        list.waitShows("Public");
        list.tap("Public");
        list.waitShows("docs", "hello.txt");
    }

    @Test
    public void pullToRefreshShowsNewItemsAndScrollingToTheEndLoadsThePageAfter500() throws Exception {
        Path many = Files.createDirectories(journey.nasRoot.resolve("Public/many"));
        for (int i = 0; i < 520; i++) {
            Files.write(many.resolve(String.format("f%03d.txt", i)), new byte[0]);
        }
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.waitShows("many", "hello.txt");
        Files.write(journey.nasRoot.resolve("Public/new.txt"), "n".getBytes());
        list.pullToRefresh();
        list.waitShows("new.txt");

        list.tap("many");
        list.waitShows("f000.txt");
        assertEquals(500, list.names().size());
        list.scrollToEnd();
        list.waitShows("f519.txt");
        assertEquals(520, list.names().size());
    }
}
