package com.zendavel.qsyncpro.mediaplayer.component;

/**
 * Told when a player output fails: what is the error (-2 for a failed cast load), extra its
 * detail.
 */
public interface AudioErrorListener {

    void onAudioError(int what, int extra);
}
