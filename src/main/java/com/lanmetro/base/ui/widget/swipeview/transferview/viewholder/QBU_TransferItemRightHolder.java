package com.lanmetro.base.ui.widget.swipeview.transferview.viewholder;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.base.ui.widget.swipeview.R;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListenerV2;

/**
 * The swipe menu of a background-task row: retry, pause, resume, delete and info buttons. A tap
 * closes the row and reports the button's command with the row data to the list's
 * QBU_TransferActionNotifyListenerV2. Buttons missing from the layout are skipped.
 */
public class QBU_TransferItemRightHolder extends RecyclerView.ViewHolder {

    public static final int COMMAND_RETRY = 1;
    public static final int COMMAND_PAUSE = 2;
    public static final int COMMAND_PLAY = 3;
    public static final int COMMAND_INFO = 4;
    public static final int COMMAND_REMOVE = 5;

    /**
     * Taps closer together than this report actionDelayExecuted once, for the last tap.
     */
    private static final long COMMAND_DELAY_MS = 125;

    protected QBU_SwipeView mParentSwipeView = null;
    protected QBU_TransferActionNotifyListenerV2 transferActionNotifyListener = null;
    protected Object data = null;
    protected Handler nofityActionCommandDelay = null;

    private final View mRetryButton;
    private final View mPauseButton;
    private final View mPlayButton;
    private final View mRemoveButton;
    private final View mInfoButton;

    public QBU_TransferItemRightHolder(View itemView) {
        super(itemView);
        mRetryButton = bindButton(itemView, R.id.qbu_transfer_right_retry_button, COMMAND_RETRY);
        mPauseButton = bindButton(itemView, R.id.qbu_transfer_right_pause_button, COMMAND_PAUSE);
        mPlayButton = bindButton(itemView, R.id.qbu_transfer_right_resume_button, COMMAND_PLAY);
        mRemoveButton = bindButton(itemView, R.id.qbu_transfer_right_delete_button, COMMAND_REMOVE);
        mInfoButton = bindButton(itemView, R.id.qbu_transfer_right_info_button, COMMAND_INFO);
    }

    private View bindButton(View itemView, int id, final int command) {
        View button = itemView.findViewById(id);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParentSwipeView != null && mParentSwipeView.isSwipeViewOpened()) {
                        mParentSwipeView.smoothCloseSwipeView();
                    }
                    notifyCommand(command);
                }
            });
        }
        return button;
    }

    /**
     * The row that holds this menu; set by the list when it binds the row.
     */
    public void setParentSwipeView(QBU_SwipeView parentSwipeView) {
        mParentSwipeView = parentSwipeView;
    }

    public void setTransferActionNotifyListener(QBU_TransferActionNotifyListenerV2 listener) {
        transferActionNotifyListener = listener;
    }

    /**
     * Keeps the row data that the commands report.
     */
    public void extraDataBind(Object data) {
        this.data = data;
    }

    /**
     * Reports the command at once through actionExecuted, and through actionDelayExecuted after
     * COMMAND_DELAY_MS unless another command follows first.
     */
    protected void notifyCommand(final int command) {
        if (transferActionNotifyListener == null) {
            return;
        }
        final Object src = data;
        transferActionNotifyListener.actionExecuted(command, src);
        if (nofityActionCommandDelay == null) {
            nofityActionCommandDelay = new Handler(Looper.getMainLooper());
        } else {
            nofityActionCommandDelay.removeCallbacksAndMessages(null);
        }
        nofityActionCommandDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (transferActionNotifyListener != null) {
                    transferActionNotifyListener.actionDelayExecuted(command, src);
                }
            }
        }, COMMAND_DELAY_MS);
    }

    protected void showRetryButton(boolean show) {
        setShown(mRetryButton, show);
    }

    protected void showPauseButton(boolean show) {
        setShown(mPauseButton, show);
    }

    protected void showPlayButton(boolean show) {
        setShown(mPlayButton, show);
    }

    protected void showRemoveButton(boolean show) {
        setShown(mRemoveButton, show);
    }

    protected void showInfoButton(boolean show) {
        setShown(mInfoButton, show);
    }

    private static void setShown(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
