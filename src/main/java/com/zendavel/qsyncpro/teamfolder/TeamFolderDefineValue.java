package com.zendavel.qsyncpro.teamfolder;

/**
 * Values of the team-folder manager screens.
 */
public class TeamFolderDefineValue {

    /** Rows a page of the team-folder list holds. */
    public static final int TEAM_FOLDER_LIST_ITEMS_PER_PAGE = 100;

    /** What a button of a team-folder row does (TeamFolderAdapter). */
    public enum ShareBtnAction {
        SHARE_BTN_ACTION_NONE,
        SHARE_BTN_ACTION_MODIFY,
        SHARE_BTN_ACTION_ACCEPT,
        SHARE_BTN_ACTION_DENY,
        SHARE_BTN_ACTION_UNSHARE,
        SHARE_BTN_ACTION_LEAVE,
        SHARE_BTN_ACTION_REMOVE
    }

    /**
     * The item range of a page (from 1): {lower, upper}, upper not included, as the team-folder list
     * request takes them. Page 1 of 100 is {0, 100}, page 2 {100, 200}; a page below 1 counts as 1.
     */
    public static int[] getListItemBound(int page, int itemsPerPage) {
        int validPage = Math.max(page, 1);
        int lower = (validPage - 1) * itemsPerPage;
        return new int[]{lower, lower + itemsPerPage};
    }
}
