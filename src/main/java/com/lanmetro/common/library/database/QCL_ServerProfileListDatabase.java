package com.lanmetro.common.library.database;

/**
 * Schema of the per-server profile: settings the user chose for one saved NAS, keyed by the
 * server's unique id. conflict_policy is the local name-conflict policy (1 to 5), conflict_policy_nas
 * the cached central-control state of the NAS (1 to 4), share_to_user_type/value the user type last
 * chosen when sharing. The view lists the profile of each server still in serverlist, with its
 * name. Both statements can run again on a database that has them.
 */
public class QCL_ServerProfileListDatabase {

    public static final String TABLENAME = "serverprofilelist";
    public static final String VIEWNAME = "serverprofilelist_view";
    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_UNIQUE_ID = "unique_id";
    public static final String COLUMNNAME_CONFLICT_POLICY = "conflict_policy";
    public static final String COLUMNNAME_CONFLICT_POLICY_NAS = "conflict_policy_nas";
    public static final String COLUMNNAME_SHARE_TO_USER_TYPE = "share_to_user_type";
    public static final String COLUMNNAME_SHARE_TO_USER_VALUE = "share_to_user_value";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME + " ("
            + COLUMNNAME_ID + " INTEGER primary key autoincrement, "
            + COLUMNNAME_UNIQUE_ID + " text not null UNIQUE, "
            + COLUMNNAME_CONFLICT_POLICY + " INTEGER, "
            + COLUMNNAME_CONFLICT_POLICY_NAS + " INTEGER, "
            + COLUMNNAME_SHARE_TO_USER_TYPE + " INTEGER, "
            + COLUMNNAME_SHARE_TO_USER_VALUE + " text);";

    public static final String CREATE_VIEW_SQL = "CREATE VIEW if not exists " + VIEWNAME + " AS SELECT "
            + "serverlist.unique_id AS " + COLUMNNAME_UNIQUE_ID + ", serverlist.name AS name, "
            + COLUMNNAME_CONFLICT_POLICY + ", " + COLUMNNAME_CONFLICT_POLICY_NAS + ", "
            + COLUMNNAME_SHARE_TO_USER_TYPE + ", " + COLUMNNAME_SHARE_TO_USER_VALUE
            + " FROM serverlist INNER JOIN " + TABLENAME
            + " ON serverlist.unique_id = " + TABLENAME + "." + COLUMNNAME_UNIQUE_ID + ";";
}
