/*
 * Renders a task as a list row or as a detail view, using a context and a row view that are set
 * beforehand.
 */
package com.zendavel.qsyncpro.common.backgroundtask;

import android.content.Context;
import android.view.View;

public interface BackgroundTaskItemDrawer {

    public void setContext(Context context);

    public void setView(View v);

    public View draw();

    public View drawDetail();
}
