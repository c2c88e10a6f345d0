/*
 * Checks that ChooseFolderWithPermission.identifyUserSelectFolderPermission keeps the read and
 * write grant of a picked document tree only when that tree is the chosen folder or holds it. Each
 * test builds the picker's reply with picked and passes request code 100 and RESULT_OK, then reads
 * the content resolver's persisted URI permissions to see whether the grant was taken.
 */
package com.zendavel.qsyncpro.globalsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rule of a document-tree folder's grant: the tree the user picks must be the chosen folder or hold it. */
@RunWith(RobolectricTestRunner.class)
public class ChooseFolderWithPermissionTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Under the primary external storage root, so a document ID "primary:Sync" names this folder's
     * parent.
     */
    private final String chosen = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Sync/Photos";

    private static Intent picked(String documentId) {
        // The tree URI uses the system external-storage documents authority, and the reply carries
        // both read and write grant flags.
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    public void aTreeHoldingTheFolderIsKept() {
        Intent data = picked("primary:Sync");

        assertTrue(ChooseFolderWithPermission.identifyUserSelectFolderPermission(activity, chosen, 100, Activity.RESULT_OK, data));

        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        assertEquals(data.getData(), activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void aTreeBesideTheFolderIsRefused() {
        // "primary:Sync2" starts with the same letters as the chosen folder's parent but is a
        // sibling folder, so only a match on whole folder names refuses it; a refusal must also
        // leave no grant persisted.
        assertFalse(ChooseFolderWithPermission.identifyUserSelectFolderPermission(activity, chosen, 100, Activity.RESULT_OK, picked("primary:Sync2")));

        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    }
}
