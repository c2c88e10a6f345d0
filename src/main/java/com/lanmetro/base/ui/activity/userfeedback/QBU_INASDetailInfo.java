package com.lanmetro.base.ui.activity.userfeedback;

/**
 * What a host tells the feedback pages about the NAS it is connected to. Each value is "" when
 * there is no NAS.
 */
public interface QBU_INASDetailInfo {

    String getFirmwareVersion();

    /** The NAS's internal model name. */
    String getNASModel();

    /** The model name shown to the user. */
    String getNASDisplay();

    /** The name of the NAS app (station) the app talks to. */
    String getStationName();

    String getStationVersion();
}
