package com.zendavel.qsyncpro.teamfolder;

import com.zendavel.qsyncpro.filestation.QtsFileStationDefineValue;
import com.zendavel.qsyncpro.filestation.ShareMemberInfo;

import java.util.ArrayList;

/**
 * The input of a TeamFolderOperationAsyncTask beside its action code, made with the Builder; each
 * action reads the values it needs (see TeamFolderOperationAsyncTask). Unset texts are "", unset
 * lists empty, the position -1.
 */
public class TeamFolderOperationTaskParam {

    private final int mLower;
    private final int mUpper;
    private final QtsFileStationDefineValue.UserType mUserType;
    private final String mNetbios;
    private final String mDomain;
    private final String mFilter;
    private final int mUserNumber;
    private final ArrayList<String> mUserList;
    private final ArrayList<ShareMemberInfo> mMemberList;
    private final String mFolderPath;
    private final QtsFileStationDefineValue.EventType mEventType;
    private final String mEventId;
    private final String mShareId;
    private final String mDisplayName;
    private final int mPosition;

    private TeamFolderOperationTaskParam(Builder builder) {
        mLower = builder.lower;
        mUpper = builder.upper;
        mUserType = builder.userType;
        mNetbios = builder.netbios;
        mDomain = builder.domain;
        mFilter = builder.filter;
        mUserNumber = builder.userNumber;
        mUserList = builder.userList;
        mMemberList = builder.memberList;
        mFolderPath = builder.folderPath;
        mEventType = builder.eventType;
        mEventId = builder.eventId;
        mShareId = builder.shareId;
        mDisplayName = builder.displayName;
        mPosition = builder.position;
    }

    public int getLower() {
        return mLower;
    }

    public int getUpper() {
        return mUpper;
    }

    public QtsFileStationDefineValue.UserType getUserType() {
        return mUserType;
    }

    public String getNetbios() {
        return mNetbios;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getFilter() {
        return mFilter;
    }

    public int getUserNumber() {
        return mUserNumber;
    }

    public ArrayList<String> getUserList() {
        return mUserList;
    }

    public ArrayList<ShareMemberInfo> getMemberList() {
        return mMemberList;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public QtsFileStationDefineValue.EventType getEventType() {
        return mEventType;
    }

    public String getEventId() {
        return mEventId;
    }

    public String getShareId() {
        return mShareId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getPosition() {
        return mPosition;
    }

    public static class Builder {
        private int lower = 0;
        private int upper = 0;
        private QtsFileStationDefineValue.UserType userType = QtsFileStationDefineValue.UserType.LOCAL_USER;
        private String netbios = "";
        private String domain = "";
        private String filter = "";
        private int userNumber = 0;
        private ArrayList<String> userList = new ArrayList<>();
        private ArrayList<ShareMemberInfo> memberList = new ArrayList<>();
        private String folderPath = "";
        private QtsFileStationDefineValue.EventType eventType = QtsFileStationDefineValue.EventType.ALL;
        private String eventId = "";
        private String shareId = "";
        private String displayName = "";
        private int position = -1;

        /** First item of a page (from 0). */
        public Builder setLower(int lower) {
            this.lower = lower;
            return this;
        }

        /** End of a page, as the request takes it. */
        public Builder setUpper(int upper) {
            this.upper = upper;
            return this;
        }

        public Builder setUserType(QtsFileStationDefineValue.UserType userType) {
            if (userType != null) {
                this.userType = userType;
            }
            return this;
        }

        /** The NetBIOS name of the domain whose users are listed ("" for local users). */
        public Builder setNetbios(String netbios) {
            this.netbios = netbios == null ? "" : netbios;
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = domain == null ? "" : domain;
            return this;
        }

        /** Part of the user names to list; "" lists all. */
        public Builder setFilter(String filter) {
            this.filter = filter == null ? "" : filter;
            return this;
        }

        /** How many users a share goes to. */
        public Builder setUserNumber(int userNumber) {
            this.userNumber = userNumber;
            return this;
        }

        /** The names of the users a folder is shared with. */
        public Builder setUserList(ArrayList<String> userList) {
            this.userList = userList == null ? new ArrayList<String>() : new ArrayList<>(userList);
            return this;
        }

        /** The member changes of a shared folder: who is invited, who is removed. */
        public Builder setMemberList(ArrayList<ShareMemberInfo> memberList) {
            this.memberList = memberList == null ? new ArrayList<ShareMemberInfo>() : new ArrayList<>(memberList);
            return this;
        }

        /** The NAS path of the folder. */
        public Builder setFolderPath(String folderPath) {
            this.folderPath = folderPath == null ? "" : folderPath;
            return this;
        }

        public Builder setEventType(QtsFileStationDefineValue.EventType eventType) {
            if (eventType != null) {
                this.eventType = eventType;
            }
            return this;
        }

        public Builder setEventId(String eventId) {
            this.eventId = eventId == null ? "" : eventId;
            return this;
        }

        public Builder setShareId(String shareId) {
            this.shareId = shareId == null ? "" : shareId;
            return this;
        }

        /** The name the user gives a folder shared with them when accepting it. */
        public Builder setDisplayName(String displayName) {
            this.displayName = displayName == null ? "" : displayName;
            return this;
        }

        /** The list row the operation is about; it comes back in the result's info. */
        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public TeamFolderOperationTaskParam build() {
            return new TeamFolderOperationTaskParam(this);
        }
    }
}
