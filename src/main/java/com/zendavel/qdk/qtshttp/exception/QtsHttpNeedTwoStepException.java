package com.zendavel.qdk.qtshttp.exception;

/**
 * @file QtsHttpNeedTwoStepException.java
 * @class QtsHttpNeedTwoStepException
 * @brief The password was right, but the user has two-step verification: the login needs a
 *        security answer or code. Carries what the NAS reported with it.
 */
public class QtsHttpNeedTwoStepException extends Exception
{
    private final int lostPhone;
    private final int emergencyTryCount;
    private final int emergencyTryLimit;

    /**
     * @param lostPhone the NAS's lost_phone flag (1 when the user reported the verifying phone
     *                  lost)
     * @param emergencyTryCount security codes mailed so far
     * @param emergencyTryLimit security codes that may be mailed
     */
    public QtsHttpNeedTwoStepException(String message, int lostPhone, int emergencyTryCount, int emergencyTryLimit) {
        super(message);
        this.lostPhone = lostPhone;
        this.emergencyTryCount = emergencyTryCount;
        this.emergencyTryLimit = emergencyTryLimit;
    }

    public int getLostPhone() {
        return lostPhone;
    }

    public int getEmergencyTryCount() {
        return emergencyTryCount;
    }

    public int getEmergencyTryLimit() {
        return emergencyTryLimit;
    }
}
