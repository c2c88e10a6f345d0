package com.zendavel.qsyncpro.database;

import com.zendavel.qsyncpro.database.base.AbsQsyncDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton access to SyncedViewInfoTable (schema in SyncedViewDatabase): the files shown as
 * synced, keyed like the other file tables by NAS dir (from_path) and name. Deleting, renaming and
 * updating rows are the shared operations of AbsQsyncDatabase.
 */
public class SyncedViewDatabaseManager extends AbsQsyncDatabase {

    private static final SyncedViewDatabaseManager ourInstance = new SyncedViewDatabaseManager();

    public static SyncedViewDatabaseManager getInstance() {
        return ourInstance;
    }

    private SyncedViewDatabaseManager() {
        super(new SyncedViewDatabase());
    }

    /**
     * The row of the file remoteDir/name of the server and NAS user.
     */
    public int delete(String serverUniqueId, String nasUid, String nasUserId, String remoteDir, String name) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        appendEquals(selection, args, SyncedViewDatabase.COLUMNNAME_SERVER_UNIQUEID, serverUniqueId);
        appendNasUser(selection, args, nasUid, nasUserId);
        appendItem(selection, args, false, remoteDir, name);
        return delete(selection.toString(), toArray(args));
    }
}
