/*
 * Lifecycle callbacks for a background job: start, completion with parameter, job id and result,
 * UI-side completion, and cancellation.
 */
package com.zendavel.qsyncpro.nasfilelist;

public interface IThreadCallback
{
    void onThreadStart();
    void onThreadCompleted(Object param, int jobId, int result);
    void onThreadCompletedUI();
    void onCancelled();
}
