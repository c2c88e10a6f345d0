/*
 * Requests a security code by email on a worker thread and shows the outcome in a dialog on the
 * main thread. setAuthenticationAPI and setCommandResultController must be called first, because
 * the request is skipped while either of them or the server is null. Confirming a success message
 * leaves the screen.
 */
package com.lanmetro.base.wrapper.securitylogin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.lanmetro.base.ui.widget.securitylogin.QBU_VerifyAnotherWayFragment;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.util.QCL_AndroidDevice;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class QBW_VerifyAnotherWayFragment extends QBU_VerifyAnotherWayFragment {

    private QBW_CommandResultController mCommandResultController;
    private QBW_AuthenticationAPI mAuthAPI;

    @Override
    protected void sendCodeByEmail() {
        if (mAuthAPI != null && mServer != null && mCommandResultController != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            // Shown before the blocking call and hidden only in the posted callback, so it stays
            // up for the whole request.
            showProgressDialog(true);
            ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    final int sendResult = mAuthAPI.sendSecurityCodeByMail(mServer, mCommandResultController);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgressDialog(false);
                            showSendEmailResult(sendResult);
                        }
                    });
                }
            });
        }
    }

    public void setAuthenticationAPI(QBW_AuthenticationAPI authAPI) {
        mAuthAPI = authAPI;
    }

    public void setCommandResultController(QBW_CommandResultController controller) {
        mCommandResultController = controller;
    }

    /**
     * Result 1 picks the success text and 0 the failure text; any other value, such as -1, falls
     * back to the disabled-service text. Only a result of 1 makes the confirm button go back.
     */
    private void showSendEmailResult(final int isSuccess) {
        int msg = R.string.the_email_notification_service_is_currently_disabled;
        if (isSuccess == 1) {
            msg = R.string.a_security_code_has_been_emailed_to_you;
        } else if (isSuccess == 0) {
            msg = R.string.failed_to_email_the_security_code;
        }
        // Theme 0 makes the builder use the default dialog theme when rounded corners are not
        // supported.
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity(), QCL_AndroidDevice.isSupportUiRounded() ? R.style.qbu_round_corners_dialog : 0);
        dlg.setTitle("");
        dlg.setMessage(getResources().getString(msg));
        dlg.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isSuccess == 1) {
                    Objects.requireNonNull(getActivity()).onBackPressed();
                }
            }
        });
        dlg.create().show();
    }
}
