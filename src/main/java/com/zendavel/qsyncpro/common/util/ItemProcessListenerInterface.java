package com.zendavel.qsyncpro.common.util;

/**
 * Follows a process run over transfer items: it starts, then ends exactly one way.
 */
public interface ItemProcessListenerInterface {

    void onProcessingStarted();

    void onProcessingComplete();

    void onProcessingCancelled();

    void onProcessingFailed(FailedReason reason);
}
