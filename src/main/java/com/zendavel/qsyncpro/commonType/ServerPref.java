package com.zendavel.qsyncpro.commonType;

import java.util.HashMap;

/**
 * The per-server preferences, keyed by server unique id, as SettingsManager stores them in JSON.
 */
public final class ServerPref {
    public HashMap<String, PrefItem> items = new HashMap<>();

    /**
     * The preferences of one server.
     */
    public static final class PrefItem {
        /** Paired NAS folder the capacity screen shows; empty for the first one. */
        public String selectiveRemotePath = "";
    }
}
