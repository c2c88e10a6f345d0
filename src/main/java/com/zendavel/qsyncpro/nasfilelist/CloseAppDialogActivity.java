package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.transferstatus.TransferService;

/**
 * Opened by the service notification's "close app completely" action: asks to confirm, then
 * stops the transfer service and closes the app's task. A translucent screen that shows only
 * the dialog.
 */
public class CloseAppDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.appName)
                .setMessage(R.string.close_app_completely_confirm)
                .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeApp();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /** Stops the background transfers and the app's screens. */
    private void closeApp() {
        startService(new Intent(getApplicationContext(), TransferService.class).setAction(TransferService.ACTION_SHUTDOWN_SERVICE));
        stopService(new Intent(getApplicationContext(), TransferService.class));
        finishAndRemoveTask();
    }
}
