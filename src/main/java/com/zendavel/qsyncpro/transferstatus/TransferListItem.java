/*
 * Swipeable transfer-list row that finds its child views once the layout is inflated, routes taps,
 * and switches between status presets. Each preset sets which right-menu buttons show, whether the
 * progress bar and size block show, and the status text colour. Every menu button carries an
 * action code; a tap closes the menu and passes that code, the position stored by setData and the
 * row itself to the listener registered for the code. The text setters need onFinishInflate to
 * have run on a layout that holds these ids.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferSwipeView;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

/**
 * Swipeable row of the transfer lists (layout hd_widget_listitem_transfer): the row of the
 * library's QBU_TransferSwipeView, with its views, buttons, action codes and state colours, for
 * the app's FileItem. It cannot extend QBU_TransferSwipeView, whose getData returns the library's
 * QCL_FileItem. The state presets take a flag: sync rows (false) hide the pause, resume and retry
 * buttons, because the sync engine starts and stops their tasks.
 */
public class TransferListItem extends QBU_SwipeView {

    /**
     * One listener per action code, chosen at tap time by getActionListener; a null listener makes
     * that button's tap do nothing beyond closing the menu.
     */
    private TransferItemActionNotifyListener removeItemActionNotifyListener;
    private TransferItemActionNotifyListener retryItemActionNotifyListener;
    private TransferItemActionNotifyListener openItemActionNotifyListener;
    private TransferItemActionNotifyListener pauseItemActionNotifyListener;
    private TransferItemActionNotifyListener playItemActionNotifyListener;
    private SelectedListener selectedListener;

    /**
     * Reported with every action; it stays 0 until setData is called.
     */
    private int position;
    private ImageView itemImage;
    private TextView textViewNASName;
    private TextView textViewFolderPathInfo;
    private TextView textViewFileNameInfo;
    private TextView textViewAverageSpeed;
    private TextView textViewTransferSize;
    private TextView textViewTotalSize;
    private View layoutTransferSize;
    private TextView textViewStartTime;
    private TextView textViewItemStatus;
    private ProgressBar progressBar;

    /**
     * Null until setData is called.
     */
    private FileItem data;

    public TransferListItem(Context context) {
        super(context);
    }

    public TransferListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransferListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Open and close animations use the platform's long animation duration.
        setSwipeAnimationTime(getResources().getInteger(android.R.integer.config_longAnimTime));
        // A lookup returns null when the layout lacks the id; any later setter that uses that
        // field then throws NullPointerException.
        itemImage = findViewById(R.id.qbu_transfer_item_icon);
        textViewNASName = findViewById(R.id.qbu_transfer_nas_name);
        textViewAverageSpeed = findViewById(R.id.qbu_transfer_average_speed);
        textViewFolderPathInfo = findViewById(R.id.qbu_transfer_main_info);
        textViewFileNameInfo = findViewById(R.id.qbu_transfer_slave_info);
        textViewTransferSize = findViewById(R.id.qbu_transfer_size);
        textViewTotalSize = findViewById(R.id.qbu_transfer_total_size);
        textViewStartTime = findViewById(R.id.qbu_transfer_start_time);
        textViewItemStatus = findViewById(R.id.qbu_transfer_status);
        progressBar = findViewById(R.id.qbu_transfer_progress_bar);
        layoutTransferSize = findViewById(R.id.qbu_transfer_size_layout);
        // Both sizes start as the converted text of 0 bytes, so the row shows a size before the
        // first progress update.
        setTextTransferedSize(0L);
        setTextTotalSize(0L);

        // The "more" icon toggles the right-hand menu, so it can be opened without swiping.
        findViewById(R.id.qbu_transfer_more_icon_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSwipeViewOpened()) {
                    smoothCloseSwipeView();
                } else {
                    smoothOpenSwipeView(SWIPE_MENU_RIGHT);
                }
            }
        });
        // The pause button reports ACTION_CANCEL and the resume button reports ACTION_PLAY;
        // getActionListener maps these to the pause and play listeners.
        bindAction(R.id.qbu_transfer_right_retry_button, QBU_TransferSwipeView.ACTION_RETRY);
        bindAction(R.id.qbu_transfer_right_pause_button, QBU_TransferSwipeView.ACTION_CANCEL);
        bindAction(R.id.qbu_transfer_right_resume_button, QBU_TransferSwipeView.ACTION_PLAY);
        bindAction(R.id.qbu_transfer_right_delete_button, QBU_TransferSwipeView.ACTION_REMOVE);
        // The info button of the shared menu layout has no use in the transfer lists.
        showButton(R.id.qbu_transfer_right_info_button, false);

        // A tap on an open row closes it; on a closed row it selects the row.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSwipeViewOpened()) {
                    smoothCloseSwipeView();
                } else if (selectedListener != null) {
                    selectedListener.notifyItemSelected(TransferListItem.this);
                }
            }
        });
    }

    /**
     * An action button closes the menu at once, then tells the listener set for that action.
     */
    private void bindAction(int buttonId, final int action) {
        // A layout without this button is skipped, so bindAction never fails on a missing id.
        View button = findViewById(buttonId);
        if (button == null) {
            return;
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu closes without animation before the listener runs, so whatever the
                // listener does to the row starts from a closed row.
                if (isSwipeViewOpened()) {
                    closeSwipeView();
                }
                // The listener is read on each tap, so a setter called after inflation still takes
                // effect.
                TransferItemActionNotifyListener listener = getActionListener(action);
                if (listener != null) {
                    listener.actionExecuted(action, position, TransferListItem.this);
                }
            }
        });
    }

    /**
     * Maps an action code to its listener; an unknown code gives null, and the tap is then
     * ignored.
     */
    private TransferItemActionNotifyListener getActionListener(int action) {
        switch (action) {
            case QBU_TransferSwipeView.ACTION_RETRY:
                return retryItemActionNotifyListener;
            case QBU_TransferSwipeView.ACTION_CANCEL:
                return pauseItemActionNotifyListener;
            case QBU_TransferSwipeView.ACTION_PLAY:
                return playItemActionNotifyListener;
            case QBU_TransferSwipeView.ACTION_REMOVE:
                return removeItemActionNotifyListener;
            case QBU_TransferSwipeView.ACTION_OPEN:
                return openItemActionNotifyListener;
            default:
                return null;
        }
    }

    public void setNasName(String nasName) {
        textViewNASName.setText(nasName);
    }

    /**
     * Bytes per second, shown as "(size/s)".
     */
    public void setAverageSpeed(float size) {
        // The float is cut to whole bytes before formatting: for example, 1536.9 becomes 1536, and
        // QCL_FileSizeConvert's text is wrapped as "(…/s)".
        textViewAverageSpeed.setText("(" + QCL_FileSizeConvert.convertToStringRepresentation(getContext(), (long) size) + "/s)");
    }

    public void setImage(Drawable drawable) {
        itemImage.setImageDrawable(drawable);
    }

    /**
     * The icon view, for loading a thumbnail into it.
     */
    public ImageView getThumbnailView() {
        return itemImage;
    }

    public void setFileName(String fileName) {
        textViewFileNameInfo.setText(fileName);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setTextTransferedSize(long size) {
        textViewTransferSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), size));
    }

    public void setTextTotalSize(long size) {
        textViewTotalSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), size));
    }

    public void setTextStartTime(String startTime) {
        textViewStartTime.setText(startTime);
    }

    /**
     * The time a finished task ended, shown where a running task shows its start.
     */
    public void setTextCompletedTime(String completedTime) {
        textViewStartTime.setText(completedTime);
    }

    public void setTextTargetPath(String path) {
        textViewFolderPathInfo.setText(path);
    }

    /**
     * A string resource id.
     */
    public void setTextStatus(int status) {
        // setText(int) looks the id up as a string resource, so a plain number that is not a
        // resource id throws Resources.NotFoundException.
        textViewItemStatus.setText(status);
    }

    private void setTextStatusColor(int colorResId) {
        // The argument is a colour resource id, which is resolved through the row's resources.
        textViewItemStatus.setTextColor(getResources().getColor(colorResId));
    }

    /**
     * Waiting offers pause (when showControl is true) plus remove. The progress bar is hidden but
     * keeps its space, and the size block is removed.
     */
    public void showWaitingStatus(boolean showControl) {
        showButtons(false, showControl, false);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_waitting);
    }

    /**
     * Only the transferring preset shows both the progress bar and the transferred and total
     * sizes.
     */
    public void showTransferringStatus(boolean showControl) {
        showButtons(false, showControl, false);
        showProgress(true);
        showTransferSize(true);
        setTextStatusColor(R.color.qbu_color_transfer_status_transfering);
    }

    /**
     * isWarning: done, but with a note in the failure colour (e.g. the file was gone).
     */
    public void showUploadSuccessStatus(boolean isWarning) {
        showDoneStatus(isWarning);
    }

    public void showDownloadSuccessStatus(boolean isWarning) {
        showDoneStatus(isWarning);
    }

    /**
     * Upload and download success share this preset, which leaves only remove. For example,
     * isWarning true keeps the done layout but uses the failed colour.
     */
    private void showDoneStatus(boolean isWarning) {
        showButtons(false, false, false);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(isWarning ? R.color.qbu_color_transfer_status_failed : R.color.qbu_color_transfer_status_completed);
    }

    /**
     * Stopped offers resume when showControl is true, and it uses the stopped colour.
     */
    public void showTransferStoppedStatus(boolean showControl) {
        showButtons(showControl, false, false);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_stopped);
    }

    /**
     * Skipped is laid out exactly like stopped, including the stopped colour.
     */
    public void showTransferSkippedStatus(boolean showControl) {
        showButtons(showControl, false, false);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_stopped);
    }

    /**
     * A failed row offers retry and pause (each when its flag is set) and remove.
     */
    public void showTransferFailedStatus(boolean showRetry, boolean showPause) {
        // showButtons takes play, pause, retry, so showPause fills the second slot. A failed row
        // never offers resume.
        showButtons(false, showPause, showRetry);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_failed);
    }

    /**
     * Unlike the other failures, a row held for Wi-Fi offers resume when showControl is true,
     * while keeping the failed colour.
     */
    public void showTransferFailedWifiOnlyStatus(boolean showControl) {
        showButtons(showControl, false, false);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_failed);
    }

    /**
     * Remove is always offered; the other buttons as given.
     */
    private void showButtons(boolean play, boolean pause, boolean retry) {
        // Remove is shown on every call, so each preset leaves at least one button in the menu.
        showButton(R.id.qbu_transfer_right_resume_button, play);
        showButton(R.id.qbu_transfer_right_pause_button, pause);
        showButton(R.id.qbu_transfer_right_retry_button, retry);
        showButton(R.id.qbu_transfer_right_delete_button, true);
    }

    /**
     * GONE frees the button's space so the visible buttons close up; an id that is not in the
     * layout is ignored.
     */
    private void showButton(int buttonId, boolean show) {
        View button = findViewById(buttonId);
        if (button != null) {
            button.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void showProgress(boolean show) {
        // INVISIBLE keeps the bar's room, so rows keep their height.
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void showTransferSize(boolean show) {
        // Unlike the progress bar, the size block gives up its space when hidden.
        layoutTransferSize.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The item the row shows and its list position, which every action reports back; type is the
     * list's status mode, which the row does not need.
     */
    public void setData(FileItem data, int position, int type) {
        // The type argument is not stored.
        this.data = data;
        this.position = position;
    }

    public FileItem getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    public void setTransferItemRemoveActionNotifyListener(TransferItemActionNotifyListener listener) {
        this.removeItemActionNotifyListener = listener;
    }

    public void setTransferItemRetryActionNotifyListener(TransferItemActionNotifyListener listener) {
        this.retryItemActionNotifyListener = listener;
    }

    public void setTransferItemOpenActionNotifyListener(TransferItemActionNotifyListener listener) {
        this.openItemActionNotifyListener = listener;
    }

    public void setTransferItemPauseActionNotifyListener(TransferItemActionNotifyListener listener) {
        this.pauseItemActionNotifyListener = listener;
    }

    public void setTransferItemPlayActionNotifyListener(TransferItemActionNotifyListener listener) {
        this.playItemActionNotifyListener = listener;
    }

    /**
     * With no listener, a tap on a closed row does nothing.
     */
    public void setSelectedListener(SelectedListener listener) {
        this.selectedListener = listener;
    }
}
