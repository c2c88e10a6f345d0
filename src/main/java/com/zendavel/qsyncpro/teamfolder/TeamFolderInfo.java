package com.zendavel.qsyncpro.teamfolder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.zendavel.qsyncpro.filestation.AdInfoResponse;
import com.zendavel.qsyncpro.filestation.ShareMemberInfo;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_user_list;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_team_folder;

import java.util.ArrayList;

/**
 * What a TeamFolderOperationAsyncTask fetched, by action: the team-folder list (and the NAS's
 * total), the domains, a user or member list page, the reply to an accept, the share of a
 * folder, the NAS's status of a share check. Always carries the parameter's folder path and list
 * position; what an action did not fetch stays at its default (null lists, empty share).
 */
public class TeamFolderInfo {

    /** The NAS's reply to an accept: status 1 accepted, -3 / -6 the name is taken, else failed. */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class AcceptReturnInfo {
        private int status = 0;

        public int getStatus() {
            return status;
        }
    }

    /**
     * The share of a folder: its id ("" or "---" when the folder is not shared) and its kind
     * (qbox_type 4: a folder the user shares).
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class ShareFolderInfo {
        private String share_id = "";
        private int qbox_type = 0;

        public String getShare_id() {
            return share_id;
        }

        public int getQbox_type() {
            return qbox_type;
        }
    }

    private int mTotalCounts = 0;
    private ArrayList<qbox_team_folder.TeamFolderItem> mTeamFolderList = null;
    private AdInfoResponse mAdInfo = null;
    private qbox_get_user_list mUserListInfo = null;
    private ArrayList<ShareMemberInfo> mShareMemberList = null;
    private AcceptReturnInfo mAcceptReturnInfo = new AcceptReturnInfo();
    private ShareFolderInfo mShareFolderInfo = new ShareFolderInfo();
    private int mResponseStatus = 0;
    private String mFolderPath = "";
    private int mPosition = -1;

    /** The NAS's count of every item of the list asked for, not only of this page. */
    public int getTotalCounts() {
        return mTotalCounts;
    }

    void setTotalCounts(int totalCounts) {
        mTotalCounts = totalCounts;
    }

    public ArrayList<qbox_team_folder.TeamFolderItem> getTeamFolderList() {
        return mTeamFolderList;
    }

    void setTeamFolderList(ArrayList<qbox_team_folder.TeamFolderItem> teamFolderList) {
        mTeamFolderList = teamFolderList;
    }

    public AdInfoResponse getAdInfo() {
        return mAdInfo;
    }

    void setAdInfo(AdInfoResponse adInfo) {
        mAdInfo = adInfo;
    }

    public qbox_get_user_list getUserListInfo() {
        return mUserListInfo;
    }

    void setUserListInfo(qbox_get_user_list userListInfo) {
        mUserListInfo = userListInfo;
    }

    public ArrayList<ShareMemberInfo> getShareMemberList() {
        return mShareMemberList;
    }

    void setShareMemberList(ArrayList<ShareMemberInfo> shareMemberList) {
        mShareMemberList = shareMemberList;
    }

    public AcceptReturnInfo getAcceptReturnInfo() {
        return mAcceptReturnInfo;
    }

    void setAcceptReturnInfo(AcceptReturnInfo acceptReturnInfo) {
        if (acceptReturnInfo != null) {
            mAcceptReturnInfo = acceptReturnInfo;
        }
    }

    public ShareFolderInfo getShareFolderInfo() {
        return mShareFolderInfo;
    }

    void setShareFolderInfo(ShareFolderInfo shareFolderInfo) {
        if (shareFolderInfo != null) {
            mShareFolderInfo = shareFolderInfo;
        }
    }

    /** The status the NAS answered a share check with: 0 or -6 the folder may be shared. */
    public int getResponseStatus() {
        return mResponseStatus;
    }

    void setResponseStatus(int responseStatus) {
        mResponseStatus = responseStatus;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    void setFolderPath(String folderPath) {
        mFolderPath = folderPath == null ? "" : folderPath;
    }

    public int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
    }
}
