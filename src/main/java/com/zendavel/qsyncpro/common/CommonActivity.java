package com.zendavel.qsyncpro.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.debugtools.DebugLog;

/**
 * Base of the app's plain screens (no toolbar frame): they set their own content view. It keeps
 * the screen itself in mActivity for the listeners and threads of the subclasses, and one waiting
 * dialog.
 */
public class CommonActivity extends AppCompatActivity {

    private static final String TAG = "CommonActivity - ";

    protected CommonActivity mActivity = null;

    private Dialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = this;
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows (show true) or closes the screen's waiting dialog, on the UI thread whatever thread
     * calls. A dialog still showing is replaced; the listener hears when the shown one closes.
     */
    public void showProgressDialog(final boolean show, final boolean canceledOnTouchOutside, final boolean cancelable,
                                   final DialogInterface.OnDismissListener onDismissListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    if (show) {
                        mProgressDialog = QBU_DialogManagerV2.showTransparentDialog(CommonActivity.this,
                                canceledOnTouchOutside, cancelable, "");
                        mProgressDialog.setOnDismissListener(onDismissListener);
                    }
                } catch (Exception e) {
                    DebugLog.log(TAG + "progress dialog: " + e);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDestroy();
    }
}
