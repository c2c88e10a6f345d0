package com.zendavel.qsyncpro.teamfolder;

/**
 * The outcome of a TeamFolderOperationAsyncTask: the action it ran, its result (0 on success,
 * else the NAS's error status or -1) and what it fetched. The info is never null: it carries at
 * least the parameter's folder path and list position.
 */
public class TeamFolderOperationTaskResult {

    private final TeamFolderOperationTaskDefineValue.ActionCode mActionCode;
    private final int mActionResult;
    private final TeamFolderInfo mTeamFolderInfo;

    public TeamFolderOperationTaskResult(TeamFolderOperationTaskDefineValue.ActionCode actionCode, int actionResult, TeamFolderInfo teamFolderInfo) {
        mActionCode = actionCode;
        mActionResult = actionResult;
        mTeamFolderInfo = teamFolderInfo;
    }

    public TeamFolderOperationTaskDefineValue.ActionCode getActionCode() {
        return mActionCode;
    }

    public int getActionResult() {
        return mActionResult;
    }

    public TeamFolderInfo getTeamFolderInfo() {
        return mTeamFolderInfo;
    }
}
