package com.lanmetro.common.library.util;

import android.os.Message;

import com.lanmetro.common.library.datastruct.QCL_Server;

import de.greenrobot.event.EventBus;

/**
 * An event posted on the default EventBus; subscribers read message.what and, where given, the
 * server in message.obj.
 */
public class QCL_MessageEvent {

    public final Message message;

    private QCL_MessageEvent(Message message) {
        this.message = message;
    }

    /**
     * Posts an event whose message has the code and the server.
     */
    public static void send(int what, QCL_Server server) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = server;
        EventBus.getDefault().post(new QCL_MessageEvent(message));
    }
}
