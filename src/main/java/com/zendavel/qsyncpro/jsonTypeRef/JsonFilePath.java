package com.zendavel.qsyncpro.jsonTypeRef;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps NAS replies it reads again later, per server, under the app's files folder
 * "json".
 */
public class JsonFilePath {

    private static final String FOLDER = "json";

    /**
     * The share folder list of the server as the NAS last sent it (func=qbox_get_syncing_folder_list,
     * see ListController.getShareFolderList). The folder is created if needed.
     */
    public static String getRemoteFolderList(Context context, String serverUniqueId) {
        File folder = new File(context.getFilesDir(), FOLDER);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return new File(folder, "remoteFolderList_" + serverUniqueId + ".json").getAbsolutePath();
    }
}
