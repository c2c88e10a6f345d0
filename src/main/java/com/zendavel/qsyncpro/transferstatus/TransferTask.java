/*
 * Base for transfer jobs: each job is a Callable that returns a TaskResult and an Observable that
 * subclasses use to report results. It also holds per-task options such as SSL certificate
 * acceptance, the conflict rename policy, the action to perform, and a flag string.
 */
package com.zendavel.qsyncpro.transferstatus;

import java.util.Observable;
import java.util.concurrent.Callable;

/**
 * Because it extends Observable, subclasses can publish results with setChanged and
 * notifyObservers, as TransferMultiPart does at the end of call().
 */
public abstract class TransferTask extends Observable implements Callable<TaskResult>
{
    protected boolean mGetCloudLinkInfo;
    protected boolean mForce3GTransfer;
    protected boolean mIsSSLCertificatePass;
    protected boolean mConflictPolicyRename;
    protected TransferStatusDefineValue.ActionTodo mActionTodo;
    protected float mAverageTransferSpeedInBytesPerSecond;
    protected String flagAddAt;
    /**
     * Every option starts off, the speed starts at zero, the action is NONE and the flag is null;
     * subclasses override what they need.
     */
    public TransferTask(){
        mGetCloudLinkInfo=false;
        mForce3GTransfer=false;
        mIsSSLCertificatePass =false;
        mConflictPolicyRename = false;
        mAverageTransferSpeedInBytesPerSecond= 0.0f;
        mActionTodo = TransferStatusDefineValue.ActionTodo.NONE;
        flagAddAt = null;
    }

    /**
     * Each subclass reports which kind of transfer it performs.
     */
    protected abstract TransferStatusDefineValue.TypeCode getActionType();

    public boolean isSSLCertificatePass() {
        return mIsSSLCertificatePass;
    }

    public void setSSLCertificatePass(boolean SSLCertificatePass) {
        mIsSSLCertificatePass = SSLCertificatePass;
    }

    public TransferStatusDefineValue.ActionTodo getActionTodo() {
        return mActionTodo;
    }

    public void setActionTodo(TransferStatusDefineValue.ActionTodo actionTodo) {
        mActionTodo = actionTodo;
    }

    public boolean isConflictPolicyRename() {
        return mConflictPolicyRename;
    }

    public void setConflictPolicyRename(boolean conflictPolicyRename) {
        mConflictPolicyRename = conflictPolicyRename;
    }

    public void setFlagAddAt(String flag)
    {
        flagAddAt = flag;
    }

    public String getFlagAddAt()
    {
        return flagAddAt;
    }

    @Override
    public TaskResult call() throws Exception {
        return null;
    }
}
