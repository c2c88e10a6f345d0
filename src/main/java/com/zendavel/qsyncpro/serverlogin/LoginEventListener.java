/*
 * Callback contract for a login flow: one method reports the finished login with its result code,
 * session and command result controller, and the other says whether two-step verification is
 * needed.
 */
package com.zendavel.qsyncpro.serverlogin;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;

public interface LoginEventListener {
	public void loginFinished(int ariResultExceptionCode,QCL_Session loginSessionID,QBW_CommandResultController commandResultController);
	public void notifyTwoStepVerification(boolean needTwoStepVerification);
}
