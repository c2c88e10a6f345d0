package com.zendavel.qsyncpro.common.uicomponent;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.zendavel.qsyncpro.controller.AuthController;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app video view. A stream from a NAS reached through the cloud tunnel (a 127.0.0.1
 * address) carries the device's public address (X-Forwarded-For) that the NAS expects, as the
 * app's other requests do.
 */
public class VideoViewCustom extends VideoView {

    public VideoViewCustom(Context context) {
        super(context);
    }

    public VideoViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Plays the URI of the server with that unique id (null or "" for a local file). */
    public void setVideoURI(Uri uri, String serverUniqueId) {
        Map<String, String> headers = new HashMap<>();
        if (serverUniqueId != null && !serverUniqueId.isEmpty() && uri != null) {
            String forwardIp = AuthController.getXForwardIpByServerUniqueId(serverUniqueId, uri.toString());
            if (forwardIp != null && !forwardIp.isEmpty()) {
                headers.put("X-Forwarded-For", forwardIp);
            }
        }
        setVideoURI(uri, headers.isEmpty() ? null : headers);
    }
}
