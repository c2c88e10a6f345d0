/*
 * Task contract: poll status, cancel, and supply a drawer that renders the task.
 */
package com.zendavel.qsyncpro.common.backgroundtask;

public interface BackgroundTask {

    BackgroundTaskItemDrawer getItemDrawer();

    public void queryStatus();

    public void cancel();
}
