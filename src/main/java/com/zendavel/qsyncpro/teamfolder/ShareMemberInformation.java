package com.zendavel.qsyncpro.teamfolder;

import com.zendavel.qsyncpro.filestation.ShareMemberInfo;

/**
 * A user of the member list of a shared folder (ModifyShareMemberSettingFragment): the NAS's
 * entry (name, description, the user's event and its status: 8 waiting, 16 declined, 32
 * accepted, 128 left, 0 never invited), the label of the user type it was listed under, and the
 * user's choice: -1 unchanged (the NAS's state stands), 1 member, 0 not a member.
 */
public class ShareMemberInformation {

    private String mUserType = "";
    private ShareMemberInfo mShareMemberUserInfo = null;
    private int mSelected = -1;

    public void setUserType(String userType) {
        mUserType = userType;
    }

    public ShareMemberInfo getShareMemberUserInfo() {
        return mShareMemberUserInfo;
    }

    public void setShareMemberUserInfo(ShareMemberInfo shareMemberUserInfo) {
        mShareMemberUserInfo = shareMemberUserInfo;
    }

    public int getSelected() {
        return mSelected;
    }

    public void setSelected(int selected) {
        mSelected = selected;
    }

    /**
     * Whether the user is a member once the choice is applied: the choice when made, else the
     * NAS's status (waiting or accepted).
     */
    public boolean isMember() {
        if (mSelected != -1) {
            return mSelected == 1;
        }
        return isMemberOnNas();
    }

    /** Whether the NAS lists the user as invited (8) or accepted (32). */
    public boolean isMemberOnNas() {
        if (mShareMemberUserInfo == null) {
            return false;
        }
        int status = mShareMemberUserInfo.getEvent_status();
        return status == 8 || status == 32;
    }
}
