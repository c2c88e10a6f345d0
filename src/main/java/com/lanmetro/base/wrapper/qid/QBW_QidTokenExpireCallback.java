package com.lanmetro.base.wrapper.qid;

/**
 * Told by QBW_QidHelper when the cloud devices of a QID could not be refreshed.
 */
public interface QBW_QidTokenExpireCallback {

    /** The QID has to be signed in again before its cloud devices can be used. */
    void onQidSignIn(String qid);

    /** Cloud devices were removed, so a shown device list is out of date. */
    void onRemoveQid();
}
