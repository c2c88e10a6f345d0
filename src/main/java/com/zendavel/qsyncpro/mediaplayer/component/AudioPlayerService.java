package com.zendavel.qsyncpro.mediaplayer.component;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.lanmetro.debugtools.DebugLog;

/**
 * The service behind the music player's notification: its buttons send the actions below here,
 * and the service has the "audio" player carry them out (previous, play or pause, next, stop; stop
 * also takes the notification away). Screens may bind to it (ServiceBinder).
 */
public class AudioPlayerService extends Service {

    private static final String TAG = "AudioPlayerService - ";
    public static final String ACTION_PLAY_PREVIOUS = "com.zendavel.qsync.mediaplayer.audioplayer.play_previous";
    public static final String ACTION_PLAY_PAUSE = "com.zendavel.qsync.mediaplayer.audioplayer.play_pause";
    public static final String ACTION_PLAY_NEXT = "com.zendavel.qsync.mediaplayer.audioplayer.play_next";
    public static final String ACTION_STOP = "com.zendavel.qsync.mediaplayer.audioplayer.stop";

    private final IBinder mBinder = new ServiceBinder();

    /** Hands the bound service to the screen. */
    public class ServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        MediaPlayerManager player = MediaPlayerManager.getInstance(MediaPlayerManager.TYPE_AUDIO);
        DebugLog.log(TAG + "action " + action);
        if (action != null && player != null) {
            if (ACTION_PLAY_PREVIOUS.equals(action)) {
                player.previous();
            } else if (ACTION_PLAY_NEXT.equals(action)) {
                player.next();
            } else if (ACTION_PLAY_PAUSE.equals(action)) {
                if (player.getPlayerStatus() == 1) {
                    player.pause();
                } else {
                    player.play();
                }
            } else if (ACTION_STOP.equals(action)) {
                player.stopMediaPlay();
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }
}
