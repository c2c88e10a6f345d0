package com.zendavel.qdk.qtshttp;

/**
 * @file QtsHttpStationType.java
 * @class QtsHttpStationType
 * @brief To distinguish station is from System server or File Station
 */
public enum QtsHttpStationType
{
    QTS_HTTP_STATION_TYPE_SYSTEM,   //!< It will be login at server side
    QTS_HTTP_STATION_TYPE_FILE_STATION,  //!< It will be login at File Station
    QTS_HTTP_STATION_TYPE_VIDEO_STATION,  //!< It will be login at Video Station
    QTS_HTTP_STATION_TYPE_PHOTO_STATION,  //!< It will be login at Photo Station
    QTS_HTTP_STATION_TYPE_QAIRPLAY,       //!< It will be login at QAirplay
    QTS_HTTP_STATION_TYPE_DOWNLOAD_STATION,   //!< It will be login at Download Station
    QTS_HTTP_STATION_TYPE_MAIL_STATION,   //!< It will be login at Mail Station
    QTS_HTTP_STATION_TYPE_QVRPRO_STATION, //!< It will be login at QVR Pro Station
    QTS_HTTP_STATION_TYPE_AUTHENTICATOR, //!< It will be login at QNAP Authenticator
    QTS_HTTP_STATION_TYPE_QNE, //!< It will be login at QNE

}
