package com.zendavel.qsyncpro.teamfolder;

import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_user_list;

/**
 * A user a folder can be shared with (ShareToUserSettingFragment): the NAS's user entry, the
 * label of the user type it was listed under, and whether the user is chosen (1) or not (0).
 */
public class UserInformation {

    private String mUserType = "";
    private qbox_get_user_list.ShareUserInfo mUserInfo = null;
    private int mSelected = 0;

    public void setUserType(String userType) {
        mUserType = userType;
    }

    public qbox_get_user_list.ShareUserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(qbox_get_user_list.ShareUserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public int getSelected() {
        return mSelected;
    }

    public void setSelected(int selected) {
        mSelected = selected;
    }
}
