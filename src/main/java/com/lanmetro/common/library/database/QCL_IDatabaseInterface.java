package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The two steps of a schema upgrade of one database class. beforeUpgradeVersion runs first; its
 * result says whether afterUpgradeVersion runs. columnData is the same list in both calls, so the
 * first step can keep data there for the second.
 */
public interface QCL_IDatabaseInterface {

    boolean beforeUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> columnData,
            int currentSchemeCode, int newSchemeCode);

    boolean afterUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> columnData,
            int currentSchemeCode, int newSchemeCode);
}
