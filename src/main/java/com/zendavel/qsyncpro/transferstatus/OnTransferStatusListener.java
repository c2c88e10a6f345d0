package com.zendavel.qsyncpro.transferstatus;

import com.zendavel.qsyncpro.datastruct.FileItem;

/**
 * Events of a transfer queue (TransferProcess), registered through
 * TransferManager.setOnTransferStatusListener. Called on the queue's threads.
 */
public interface OnTransferStatusListener {

    /**
     * Counts of the queue of the type after a change: done tasks, all tasks, tasks waiting or
     * running, tasks not done, and the current rate in bytes per second.
     */
    void onTransferStatus(TransferStatusDefineValue.TypeCode typeCode, int completeCount, int totalCount,
                          int incompleteCount, int totalIncompleteCount, float transferRate);

    /**
     * Progress of a running task; returns true when the listener shows the item.
     */
    boolean onItemProgressChanged(TransferStatusDefineValue.TypeCode typeCode, FileItem fileItem, String serverName,
                                  int progress, float speed, long transferredSize, long totalSize);

    void onItemInserted(TransferStatusDefineValue.TypeCode typeCode);

    void onItemStart(TransferStatusDefineValue.TypeCode typeCode, FileItem fileItem);

    void onItemStatusChanged(TransferStatusDefineValue.TypeCode typeCode, FileItem fileItem, int transferStatus);
}
