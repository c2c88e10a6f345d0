package com.zendavel.qsyncpro.Interface;

import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * A host activity that knows the NAS it works on. Fragments take their server from it.
 */
public interface IServer {

    QCL_Server getServer();

    void setServer(QCL_Server server);
}
