package com.lanmetro.base.ui.widget.dialog;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_Cancel;
import com.lanmetro.debugtools.DebugLog;

/**
 * Progress dialog of a long task, driven from the task's thread: setDialogParam, show, then
 * setDialogProgress / setDialogMessage as the work goes, and setDialogTerminated at the end. All
 * methods may be called from any thread.
 * <p>
 * The dialog goes on the context's activity, or on QBU_DialogMgr's top activity. The "hide"
 * button (and the back key) puts the dialog away and shows the progress as an ongoing
 * notification instead; the task goes on. The cancel button calls QCL_Cancel.cancel(); the task
 * sees it and ends with setDialogTerminated.
 */
public class QBU_ProgressDialog {
    private static final String TAG = "QBU_ProgressDialog - ";
    private static final int MAX_PROGRESS = 100;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private String mTitle = "";
    private String mMessage = "";
    private boolean mCancelable = true;
    private boolean mIndeterminate = true;
    private boolean mShowNotification = false;
    private int mNotificationChannelId = 0;
    private String mNotificationChannelName = null;
    private int mNotificationId = 0;
    private int mIconResId = 0;
    private int mHideBtnResId = 0;
    private DialogInterface.OnClickListener mHideBtnListener = null;
    private int mCancelBtnResId = 0;
    private DialogInterface.OnClickListener mCancelBtnListener = null;
    private int mNeutralBtnResId = 0;
    private DialogInterface.OnClickListener mNeutralBtnListener = null;
    private QCL_Cancel mCancel = null;

    private int mProgress = 0;
    /** The dialog is hidden: progress goes to the notification. */
    private boolean mHidden = false;
    private boolean mTerminated = false;
    private AlertDialog mDialog = null;
    private ProgressBar mProgressBar = null;
    private TextView mMessageView = null;
    private TextView mPercentView = null;

    public QBU_ProgressDialog(Context context) {
        mContext = context;
    }

    /**
     * @param title                   dialog and notification title
     * @param message                 first message
     * @param cancelable              the back key puts the dialog away (as hide does)
     * @param indeterminate           the bar spins until the first setDialogProgress
     * @param showNotification        the notification shows while the dialog does, not only once hidden
     * @param notificationChannelId   channel of the notification (its id as text)
     * @param notificationChannelName name of that channel
     * @param notificationId          id of the notification
     * @param iconResId               small icon of the notification
     * @param hideBtnResId            label of the hide button; 0 for no hide button
     * @param hideBtnListener         also called on hide; may be null
     * @param cancelBtnResId          label of the cancel button (0 for Cancel); the button shows
     *                                when cancel or cancelBtnListener is given
     * @param cancelBtnListener       also called on cancel; may be null
     * @param neutralBtnResId         label of an extra button; 0 for none
     * @param neutralBtnListener      its listener
     * @param cancel                  cancelled by the cancel button; may be null
     */
    public void setDialogParam(String title, String message, boolean cancelable, boolean indeterminate, boolean showNotification,
                               int notificationChannelId, String notificationChannelName, int notificationId, int iconResId,
                               int hideBtnResId, DialogInterface.OnClickListener hideBtnListener,
                               int cancelBtnResId, DialogInterface.OnClickListener cancelBtnListener,
                               int neutralBtnResId, DialogInterface.OnClickListener neutralBtnListener,
                               QCL_Cancel cancel) {
        mTitle = title;
        mMessage = message;
        mCancelable = cancelable;
        mIndeterminate = indeterminate;
        mShowNotification = showNotification;
        mNotificationChannelId = notificationChannelId;
        mNotificationChannelName = notificationChannelName;
        mNotificationId = notificationId;
        mIconResId = iconResId;
        mHideBtnResId = hideBtnResId;
        mHideBtnListener = hideBtnListener;
        mCancelBtnResId = cancelBtnResId;
        mCancelBtnListener = cancelBtnListener;
        mNeutralBtnResId = neutralBtnResId;
        mNeutralBtnListener = neutralBtnListener;
        mCancel = cancel;
    }

    public void show() {
        post(new Runnable() {
            @Override
            public void run() {
                mHidden = false;
                showDialog();
                updateNotification();
            }
        });
    }

    /**
     * Shows only the notification, as after a click on hide.
     */
    public void showNotificationAndHideDialog() {
        post(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        });
    }

    /**
     * Percent done, 0 to 100; the bar stops spinning.
     */
    public void setDialogProgress(final int progress) {
        post(new Runnable() {
            @Override
            public void run() {
                mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
                mIndeterminate = false;
                updateViews();
                updateNotification();
            }
        });
    }

    public void setDialogMessage(final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                mMessage = message;
                updateViews();
                updateNotification();
            }
        });
    }

    /**
     * The task has ended: closes the dialog and removes the notification. Nothing shows again
     * afterwards.
     */
    public void setDialogTerminated() {
        post(new Runnable() {
            @Override
            public void run() {
                mTerminated = true;
                dismissDialog();
                NotificationManager manager = getNotificationManager();
                if (manager != null && mNotificationId != 0) {
                    manager.cancel(mNotificationId);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    private void showDialog() {
        if (mTerminated || (mDialog != null && mDialog.isShowing())) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            DebugLog.log(TAG + "no activity to show " + mTitle + " on");
            return;
        }
        View content = LayoutInflater.from(activity).inflate(R.layout.qbu_dialog_progress, null);
        mMessageView = content.findViewById(R.id.qbu_dialog_message);
        mProgressBar = content.findViewById(R.id.qbu_dialog_progress_bar);
        mPercentView = content.findViewById(R.id.qbu_dialog_progress_percent);
        mProgressBar.setMax(MAX_PROGRESS);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(content);
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        if (mHideBtnResId != 0) {
            builder.setPositiveButton(mHideBtnResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hide();
                    if (mHideBtnListener != null) {
                        mHideBtnListener.onClick(dialog, which);
                    }
                }
            });
        }
        if (mCancel != null || mCancelBtnListener != null) {
            builder.setNegativeButton(mCancelBtnResId != 0 ? mCancelBtnResId : android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mCancel != null) {
                        mCancel.cancel();
                    }
                    if (mCancelBtnListener != null) {
                        mCancelBtnListener.onClick(dialog, which);
                    }
                }
            });
        }
        if (mNeutralBtnResId != 0) {
            builder.setNeutralButton(mNeutralBtnResId, mNeutralBtnListener);
        }
        mDialog = builder.create();
        mDialog.setCancelable(mCancelable);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hide();
            }
        });
        updateViews();
        try {
            mDialog.show();
        } catch (Exception e) {
            DebugLog.log(TAG + e);
            mDialog = null;
        }
    }

    private void hide() {
        if (mTerminated) {
            return;
        }
        mHidden = true;
        dismissDialog();
        updateNotification();
    }

    private void dismissDialog() {
        if (mDialog != null) {
            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            } catch (Exception e) {
                DebugLog.log(TAG + e);
            }
            mDialog = null;
        }
    }

    private void updateViews() {
        if (mDialog == null) {
            return;
        }
        mMessageView.setText(mMessage);
        mProgressBar.setIndeterminate(mIndeterminate);
        mProgressBar.setProgress(mProgress);
        mPercentView.setText(mIndeterminate ? "" : mProgress + "%");
    }

    /**
     * Posts (or updates) the ongoing notification when the dialog is hidden, or while it shows if
     * showNotification was asked. Without a channel and an id there is no notification.
     */
    private void updateNotification() {
        if (mTerminated || (!mHidden && !mShowNotification) || mNotificationId == 0 || mNotificationChannelId == 0) {
            return;
        }
        NotificationManager manager = getNotificationManager();
        if (manager == null) {
            return;
        }
        String channelId = String.valueOf(mNotificationChannelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = mNotificationChannelName != null ? mNotificationChannelName : channelId;
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(mIconResId != 0 ? mIconResId : android.R.drawable.stat_sys_download)
                .setContentTitle(mTitle)
                .setContentText(mMessage)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(MAX_PROGRESS, mProgress, mIndeterminate);
        try {
            manager.notify(mNotificationId, builder.build());
        } catch (SecurityException e) {
            DebugLog.log(TAG + e);
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Activity getActivity() {
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            return (Activity) mContext;
        }
        return QBU_DialogMgr.getInstance().getTopActivity();
    }
}
