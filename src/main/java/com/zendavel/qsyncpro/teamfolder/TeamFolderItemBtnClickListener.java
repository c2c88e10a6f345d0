package com.zendavel.qsyncpro.teamfolder;

import android.view.View;

import com.zendavel.qsyncpro.jsonTypeRef.qbox_team_folder;

/**
 * Hears the buttons of a team-folder row (TeamFolderAdapter): the button, the row's position and
 * its item.
 */
public interface TeamFolderItemBtnClickListener {

    void OnEditBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item);

    void OnUnshareBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item);

    void OnAcceptBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item);

    void OnDenyBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item);

    void OnLeaveBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item);

    void OnRemoveShareEventBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item);
}
