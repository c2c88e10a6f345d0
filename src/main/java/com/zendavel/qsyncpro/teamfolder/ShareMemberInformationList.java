/*
 * Holds the share member list together with the AD info response that came with it. It is a plain
 * holder whose two fields start as null until a caller sets them.
 */
package com.zendavel.qsyncpro.teamfolder;

import com.zendavel.qsyncpro.filestation.AdInfoResponse;

import java.util.ArrayList;

public class ShareMemberInformationList {
    private  ArrayList<ShareMemberInformation> informationList = null;
    private  AdInfoResponse adInfo = null;

    public ArrayList<ShareMemberInformation> getInformationList() {
        return informationList;
    }

    public void setInformationList(ArrayList<ShareMemberInformation> informationList) {
        this.informationList = informationList;
    }

    public AdInfoResponse getAdInfo() {
        return adInfo;
    }

    public void setAdInfo(AdInfoResponse adInfo) {
        this.adInfo = adInfo;
    }
}
