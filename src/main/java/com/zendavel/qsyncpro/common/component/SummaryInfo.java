package com.zendavel.qsyncpro.common.component;

import android.content.Context;

/**
 * Counts and rate of one transfer queue at a moment, as text, in the order the transfer status
 * listeners receive them.
 */
public class SummaryInfo {
    public final String completeCount;
    public final String totalCount;
    public final String incompleteCount;
    public final String totalIncompleteCount;
    public final String transferRate;

    public SummaryInfo(Context context, String completeCount, String totalCount, String incompleteCount,
                       String totalIncompleteCount, String transferRate) {
        this.completeCount = completeCount;
        this.totalCount = totalCount;
        this.incompleteCount = incompleteCount;
        this.totalIncompleteCount = totalIncompleteCount;
        this.transferRate = transferRate;
    }
}
