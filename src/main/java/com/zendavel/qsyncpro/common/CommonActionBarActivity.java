package com.zendavel.qsyncpro.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.multizone.MultiZoneManager;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.zendavel.qsyncpro.Interface.IServer;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

/**
 * Base of the app's screens that have an action bar (the library's toolbar frame). It keeps the
 * screen itself (mActivity) and the NAS it works on (SelServer, from the "server" extra), both set
 * before the frame is built, so initMainFrameControl can use them. It also holds the transfer
 * manager, the players and cast managers its screens share, and one waiting dialog.
 */
public class CommonActionBarActivity extends QBU_Toolbar implements IServer {

    private static final String TAG = "CommonActionBarActivity - ";

    protected CommonActionBarActivity mActivity = null;
    /** The NAS the screen works on: the launching intent's "server" extra, or null. */
    protected QCL_Server SelServer = null;

    protected MediaPlayerManager mVideoPlayerManager = null;
    protected MediaPlayerManager mPhotoPlayerManager = null;
    protected MediaPlayerManager mAudioPlayerManager = null;
    protected ChromeCastManager mCastManager = null;
    protected MultiZoneManager mMultiZoneManager = null;
    /** The app's transfer manager as it stands when the screen opens (null before it exists). */
    protected TransferManager mTransferManager = null;

    private Dialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = this;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("server")) {
            SelServer = intent.getParcelableExtra("server");
        }
        mTransferManager = TransferManager.getInstance();
        super.onCreate(savedInstanceState);
    }

    /**
     * The subclasses set their screen up here and call this first; nothing more to do at this
     * level.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        return true;
    }

    /** The NAS the screen works on (SelServer). */
    public QCL_Server getServer() {
        return SelServer;
    }

    public void setServer(QCL_Server server) {
        SelServer = server;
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
                        mProgressDialog = QBU_DialogManagerV2.showTransparentDialog(CommonActionBarActivity.this,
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
