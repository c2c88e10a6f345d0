/*
 * Callback that receives the task whose status or list membership just changed in the manager.
 */
package com.zendavel.qsyncpro.common.backgroundtask;

public interface StatusUpdateListener {
    public void onUpdate(BackgroundTask task);
}
