package com.zendavel.qsyncpro.teamfolder;

/**
 * The team-folder operations a TeamFolderOperationAsyncTask runs, one per execute(...).
 */
public class TeamFolderOperationTaskDefineValue {

    public enum ActionCode {
        /** One page of the user's team folders of an event type (shared by me / with me). */
        GET_TEAM_FOLDER_LIST,
        /** Accepts a folder shared with the user, under the display name of the parameter. */
        ACCEPT_TEAM_FOLDER,
        /** Declines a folder shared with the user. */
        DENY_TEAM_FOLDER,
        /** Leaves an accepted folder. */
        LEAVE_TEAM_FOLDER,
        /** Removes the user's event of a folder shared with the user from the list. */
        REMOVE_LOG,
        /** Stops sharing the user's folder (by share id). */
        UNSHARE_TEAM_FOLDER,
        /** Stops sharing the folder at the parameter's path, if it is shared. */
        UNSHARE_TEAM_FOLDER_BY_DIR,
        /** The share id and kind of the folder at the parameter's path. */
        GET_SHARE_FOLDER_INFO,
        /** Whether the folder at the parameter's path may be shared (no shared parent or child). */
        IS_SHARE_FOLDER_CAN_SHARE,
        /** The domains the NAS joined. */
        GET_AD_INFO,
        /** One page of the users of a type (local or a domain) that a folder can be shared with. */
        GET_USER_LIST,
        /** Shares the folder at the parameter's path with the parameter's users. */
        SHARE_TO,
        /** One page of the users of a type with their membership of the shared folder. */
        GET_SHARE_MEMBER_LIST,
        /** Invites and removes members of the shared folder. */
        SET_SHARE_MEMBER_LIST
    }
}
