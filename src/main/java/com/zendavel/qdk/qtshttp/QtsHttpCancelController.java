/*
 * Records whether a request has been cancelled, whether it runs as a Future, through a command
 * result controller, or both. Callers attach either object with setObject. setCancel then stops a
 * still-running Future and tells the controller to cancel. isCancelled checks the Future first,
 * then the controller, then the local flag. reset clears the Future and flag and resets the
 * controller so the object can be reused.
 */
package com.zendavel.qdk.qtshttp;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;

import java.util.concurrent.Future;

/**
 * @file QtsHttpCancelController.java
 * @class QtsHttpCancelController
 * @brief Tracks and triggers cancellation of a running request.
 */


public class QtsHttpCancelController
{

    private QBW_CommandResultController commandResultController = new QBW_CommandResultController();
    private boolean mCancel = false;
    private Future mFuture = null;

    public void reset()
    {
        mCancel = false;
        mFuture = null;
        commandResultController.reset();
    }

    /**
     * Any other type, including null, is ignored, so the Future or controller already attached
     * stays in place.
     */
    public void setObject(Object object)
    {
        if(object instanceof Future)
        {
            mFuture = (Future)object;
        }
        else if(object instanceof QBW_CommandResultController)
        {
            commandResultController = (QBW_CommandResultController)object;
        }
    }


    public QBW_CommandResultController getCommandResultController()
    {
        return commandResultController;
    }


    /**
     * A Future that has already finished is neither cancelled nor flagged, but the controller is
     * still told to cancel.
     */
    public void setCancel()
    {
        if(mFuture != null)
        {
            if(mFuture.isDone() == false) {
                mFuture.cancel(true);
                mCancel = true;
            }
        }
        else
        {
            mCancel = true;
        }

        if(commandResultController != null) {
            commandResultController.cancel();
        }
    }

    /**
     * With a Future attached, only its own state counts, so a Future that finished before
     * setCancel still reports false.
     */
    public boolean isCancelled()
    {
        if(mFuture != null)
        {
            return  mFuture.isCancelled();
        }
        else if(commandResultController != null)
        {
            return  commandResultController.isCancelled();
        }
        return mCancel;
    }

    /**
     * Only an attached Future makes the request cancellable here; the command controller alone
     * does not count.
     */
    public boolean isCanCancel()
    {
        if(mFuture != null)
            return true;
        else
            return false;
    }
}
