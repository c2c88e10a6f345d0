/*
 * Loads the MIME table from the app's mimetypes XML resource before each test and checks
 * getMimeType. The type follows the last extension of a name or path in any case. An unknown
 * extension gives null, and so does a name without one, even when a folder in the path contains a
 * dot.
 */
package org.talraren.filemanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendavel.qsyncpro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MIME table the file lists and players load from R.xml.mimetypes to open or cast a file. */
@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {

    private MimeTypes mMimeTypes;

    @Before
    public void loadTable() throws Exception {
        mMimeTypes = new MimeTypeParser().fromXmlResource(
                RuntimeEnvironment.getApplication().getResources().getXml(R.xml.mimetypes));
    }

    @Test
    public void typeComesFromTheExtensionOfTheNameWhateverItsCase() {
        assertEquals("image/jpeg", mMimeTypes.getMimeType("IMG_0001.JPG"));
        assertEquals("video/mp4", mMimeTypes.getMimeType("/sdcard/Qsync/trip.2024.mp4"));
    }

    @Test
    public void unknownOrMissingExtensionGivesNoType() {
        assertNull(mMimeTypes.getMimeType("notes.unknownext"));
        assertNull(mMimeTypes.getMimeType("/sdcard/my.folder/README"));
    }
}
