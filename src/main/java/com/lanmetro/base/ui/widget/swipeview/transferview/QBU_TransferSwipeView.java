/*
 * A swipeable list row that shows one file transfer: its name, paths, sizes, speed, progress and
 * status, plus action buttons behind a swipe panel. Child views are looked up lazily: each setter
 * checks its own view field and calls init on first use, which also sets the swipe timing and
 * binds the button listeners. The show*Status presets combine button visibility, progress bar,
 * size block and status colour for one transfer state. Button taps close an open panel and then
 * report an ACTION_* code with the stored position to their own listener; tapping the row itself
 * either closes the panel or reports a selection.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.base.ui.widget.swipeview.R;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

/**
 * Callers must call setData before using getData or getPosition, because the row keeps the item
 * and the list position that every action report carries.
 */
public class QBU_TransferSwipeView extends QBU_SwipeView {

    /**
     * Codes passed as the first argument of actionExecuted; the pause button reports ACTION_CANCEL
     * and the resume button reports ACTION_PLAY.
     */
    public static final int ACTION_CANCEL = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_RETRY = 3;
    public static final int ACTION_OPEN = 4;
    public static final int ACTION_PLAY = 5;

    private final int ANIMATION_DELAY = 100;

    private QBU_TransferActionNotifyListener actionNotifyListener;
    private QBU_TransferActionNotifyListener removeItemActionNotifyListener;
    private QBU_TransferActionNotifyListener retryItemActionNotifyListener;
    private QBU_TransferActionNotifyListener openItemActionNotifyListener;
    private QBU_TransferActionNotifyListener pauseItemActionNotifyListener;
    private QBU_TransferActionNotifyListener playItemActionNotifyListener;
    private QBU_TransferItemSelectedListener selectedListener;

    private View previousTouchItemView;

    /**
     * Stays 0 until setData is called, and this is the position every action listener receives.
     */
    private int position;
    public ImageView itemImage;
    private TextView textViewNASName;
    private TextView textViewFolderPathInfo;
    private TextView textViewFileNameInfo;
    private TextView textViewAverageSpeed;
    private TextView textViewTransferSize;
    private TextView textViewTotalSize;
    private View layoutTransferSize;
    private TextView textViewSlash;
    private TextView textViewStartTime;
    private TextView textViewItemStatus;
    private ProgressBar progressBar;

    private QCL_FileItem data;
    /**
     * Mirrors the last argument given to showTransferSize, so it is true only after a preset that
     * shows the size block.
     */
    private boolean isTransfering = false;

    public QBU_TransferSwipeView(Context context) {
        super(context);
    }

    public QBU_TransferSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_TransferSwipeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Needs the row's children to be inflated already, since every field comes from findViewById;
     * the setters call it lazily when the field they need is still null.
     */
    private void init() {
        // Uses the platform's long animation duration for opening and closing the swipe panel.
        int animTime = getResources().getInteger(android.R.integer.config_longAnimTime);
        setSwipeAnimationTime(animTime);

        itemImage = findViewById(R.id.qbu_transfer_item_icon);
        textViewNASName = findViewById(R.id.qbu_transfer_nas_name);
        textViewAverageSpeed = findViewById(R.id.qbu_transfer_average_speed);
        textViewFolderPathInfo = findViewById(R.id.qbu_transfer_main_info);
        textViewFileNameInfo = findViewById(R.id.qbu_transfer_slave_info);
        textViewTransferSize = findViewById(R.id.qbu_transfer_size);
        // Both size labels start as the formatted zero size until setTextTransferedSize and
        // setTextTotalSize are called.
        textViewTransferSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), 0L));
        textViewTotalSize = findViewById(R.id.qbu_transfer_total_size);
        textViewTotalSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), 0L));
        textViewStartTime = findViewById(R.id.qbu_transfer_start_time);
        textViewItemStatus = findViewById(R.id.qbu_transfer_status);
        textViewSlash = findViewById(R.id.qbu_transfer_slash);
        progressBar = findViewById(R.id.qbu_transfer_progress_bar);
        layoutTransferSize = findViewById(R.id.qbu_transfer_size_layout);

        // The more icon toggles the swipe panel open or shut.
        findViewById(R.id.qbu_transfer_more_icon_layout).setOnClickListener(new ButtonMoreOnClickListener());

        findViewById(R.id.qbu_transfer_right_retry_button).setOnClickListener(new ButtonRetryOnClickListener());

        findViewById(R.id.qbu_transfer_right_retry_button).setOnClickListener(new ButtonRetryOnClickListener());

        findViewById(R.id.qbu_transfer_right_pause_button).setOnClickListener(new ButtonPauseOnClickListener());

        findViewById(R.id.qbu_transfer_right_resume_button).setOnClickListener(new ButtonPlayOnClickListener());

        findViewById(R.id.qbu_transfer_right_delete_button).setOnClickListener(new ButtonRemoveOnClickListener());

        // A tap on the row body goes to the public onClick(View) below, which returns a value the
        // listener ignores.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                QBU_TransferSwipeView.this.onClick(view);
            }
        });
    }

    class ItemOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (QBU_TransferSwipeView.this.selectedListener != null) {
                QBU_TransferSwipeView.this.selectedListener.notifyItemSelected(QBU_TransferSwipeView.this);
            }
        }
    }

    /**
     * Always returns true; a tap while the panel is open only closes it, and otherwise the row
     * reports itself as selected, which expects setSelectedListener to have been called.
     */
    public boolean onClick(View v) {
        if (isSwipeViewOpened()) {
            smoothCloseSwipeView();
        }else{
            this.selectedListener.notifyItemSelected(QBU_TransferSwipeView.this);
        }
        return true;
    }

    class ButtonMoreOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if (isSwipeViewOpened()) {
                smoothCloseSwipeView();
            } else {
                smoothOpenSwipeView(2);
            }
        }
    }

    class ButtonRetryOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Closes without animation before notifying, so the row is already shut when the retry
            // listener runs; the pause, play and remove handlers follow the same order.
            if (isSwipeViewOpened()){
                closeSwipeView();
            }
            if (QBU_TransferSwipeView.this.retryItemActionNotifyListener != null) {
                QBU_TransferSwipeView.this.retryItemActionNotifyListener.actionExecuted(ACTION_RETRY, position, QBU_TransferSwipeView.this);
            }
        }
    }

    class ButtonPauseOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if (isSwipeViewOpened()){
                closeSwipeView();
            }
            if (QBU_TransferSwipeView.this.pauseItemActionNotifyListener != null) {
                // Pause is reported as ACTION_CANCEL, the same code a listener would see for a
                // cancel.
                QBU_TransferSwipeView.this.pauseItemActionNotifyListener.actionExecuted(ACTION_CANCEL, position, QBU_TransferSwipeView.this);
            }
        }
    }

    class ButtonPlayOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if (isSwipeViewOpened()){
                closeSwipeView();
            }
            if (QBU_TransferSwipeView.this.playItemActionNotifyListener != null) {
                QBU_TransferSwipeView.this.playItemActionNotifyListener.actionExecuted(ACTION_PLAY, position, QBU_TransferSwipeView.this);
            }
        }
    }

    class ButtonRemoveOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if (isSwipeViewOpened()){
                closeSwipeView();
            }
            if (QBU_TransferSwipeView.this.removeItemActionNotifyListener != null) {
                QBU_TransferSwipeView.this.removeItemActionNotifyListener.actionExecuted(ACTION_REMOVE, position, QBU_TransferSwipeView.this);
            }
        }
    }

    class ButtonOpenOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if (QBU_TransferSwipeView.this.openItemActionNotifyListener != null) {
                QBU_TransferSwipeView.this.openItemActionNotifyListener.actionExecuted(ACTION_OPEN, position, QBU_TransferSwipeView.this);
            }
        }
    }

    /**
     * Each setter follows the same pattern: if its view is still unresolved, it runs init first
     * and then updates the view.
     */
    public void setNasName(String nasName){
        if (textViewNASName == null){
            init();
        }
        textViewNASName.setText(nasName);
    }

    public void setAverageSpeed(float size){
        if (textViewAverageSpeed == null){
            init();
        }
        // The float speed is cast to long before formatting, so 1536.9 becomes 1536, and the
        // formatted size is wrapped as "(size/s)".
        textViewAverageSpeed.setText("(" + QCL_FileSizeConvert.convertToStringRepresentation(getContext(), (long) size) + "/s)");
    }

    public void setImage(Drawable drawable){
        if (itemImage == null){
            init();
        }
        itemImage.setImageDrawable(drawable);
    }

    public void setFileName(String fileName){
        if (textViewFileNameInfo == null){
            init();
        }
        textViewFileNameInfo.setText(fileName);
    }

    public void showProgress(boolean show){
        if (progressBar == null){
            init();
        }
        if (show){
            progressBar.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE keeps the bar's space in the layout, unlike the buttons, which use GONE
            // and collapse.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void setProgress(int progress){
        if (progressBar == null){
            init();
        }
        progressBar.setProgress(progress);
    }

    public void setTextTransferedSize(long size){
        if (textViewTransferSize == null){
            init();
        }
        textViewTransferSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), size));
    }

    public void setTextTotalSize(long size){
        if (textViewTotalSize == null){
            init();
        }
        textViewTotalSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), size));
    }

    public void setTextStartTime(String startTime){
        if (textViewStartTime == null){
            init();
        }
        textViewStartTime.setText(startTime);
    }

    public void setTextTargetPath(String path){
        if (textViewFolderPathInfo == null){
            init();
        }
        textViewFolderPathInfo.setText(path);
    }

    public void setTextStatus(int status){
        if (textViewItemStatus == null){
            init();
        }
        // The int overload treats status as a string resource id, not as text.
        textViewItemStatus.setText(status);
    }

    public void setTextStatus(CharSequence status){
        if (textViewItemStatus == null){
            init();
        }
        textViewItemStatus.setText(status);
    }

    public void setTextStatusColor(int color){
        if (textViewItemStatus == null){
            init();
        }
        // color is a colour resource id resolved through the resources, not a packed ARGB value.
        textViewItemStatus.setTextColor(getResources().getColor(color));
    }

    public void setTextTransferColor(int color){
        // The slash and both size labels are recoloured together; if any of the three is
        // unresolved, init runs first.
        if (textViewTransferSize == null || textViewSlash == null || textViewTotalSize == null){
            init();
        }
        textViewTransferSize.setTextColor(getResources().getColor(color));
        textViewSlash.setTextColor(getResources().getColor(color));
        textViewTotalSize.setTextColor(getResources().getColor(color));
    }

    public void setTextAverageSpeedColor(int color){
        if (textViewAverageSpeed == null){
            init();
        }
        textViewAverageSpeed.setTextColor(getResources().getColor(color));
    }

    /**
     * Hides every button and the progress bar and shows the slash, speed and size block, but
     * leaves the status colour as it was.
     */
    public void showDefaultButtonStatus(){
        showPlayButton(false);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(false);
        showProgress(false);
        showSlashText(true);
        showAverageSpeed(true);
        showTransferSize(true);
    }

    /**
     * Waiting differs from transferring only in the hidden progress bar, the hidden size block and
     * the waiting colour.
     */
    public void showWaitingStatus(){
        showPlayButton(false);
        showPauseButton(true);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_waitting);
    }

    public void showTransferringStatus(){
        showPlayButton(false);
        showPauseButton(true);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(true);
        showTransferSize(true);
        setTextStatusColor(R.color.qbu_color_transfer_status_transfering);
    }

    public void showUploadSuccessStatus(){
        showPlayButton(false);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_completed);
    }

    public void showDownloadSuccessStatus(){
        showPlayButton(false);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_completed);
    }

    /**
     * Unlike stopped and skipped, this preset does not set a status colour, so the previous colour
     * stays.
     */
    public void showTransferPausedStatus(){
        showPlayButton(true);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
    }

    public void showTransferStoppedStatus(){
        showPlayButton(true);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_stopped);
    }

    public void showTransferSkippedStatus(){
        showPlayButton(true);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_stopped);
    }

    /**
     * Failed shows pause, retry and remove together and hides play.
     */
    public void showTransferFailedStatus(){
        showPlayButton(false);
        showPauseButton(true);
        showOpenButton(false);
        showRetryButton(true);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_failed);
    }

    public void showTransferFailedWifiOnlyStatus(){
        showPlayButton(true);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_failed);
    }

    /**
     * The button helpers look the button up each time and do nothing if the layout lacks it;
     * hidden buttons use GONE.
     */
    public void showPauseButton(boolean show) {
        View pauseButton = findViewById(R.id.qbu_transfer_right_pause_button);
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showPlayButton(boolean show) {
        View playButton = findViewById(R.id.qbu_transfer_right_resume_button);
        if (playButton != null) {
            playButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showOpenButton(boolean show) {
    }

    public void showRetryButton(boolean show) {
        View retryButton = findViewById(R.id.qbu_transfer_right_retry_button);
        if (retryButton != null) {
            retryButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showRemoveButton(boolean show) {
        View removeButton = findViewById(R.id.qbu_transfer_right_delete_button);
        if (removeButton != null) {
            removeButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showSlashText(boolean show){
        if (textViewSlash == null){
            init();
        }
        textViewSlash.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showAverageSpeed(boolean show){
        if (textViewAverageSpeed == null){
            init();
        }
        textViewAverageSpeed.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showTransferSize(boolean show){
        if (layoutTransferSize == null){
            init();
        }
        // The status presets drive this flag: only showTransferringStatus and
        // showDefaultButtonStatus leave it true.
        isTransfering = show;
        layoutTransferSize.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Resolves the views if needed, then stores the item and the position that the action handlers
     * report.
     */
    public void setData(QCL_FileItem data, int position, int type) {
        if (textViewFolderPathInfo == null){
            init();
        }
        this.data = data;
        this.position = position;
    }

    public QCL_FileItem getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    public void setTransferItemActionNotifyListener(QBU_TransferActionNotifyListener listener){
        this.actionNotifyListener = listener;
    }

    public void setTransferItemRemoveActionNotifyListener(QBU_TransferActionNotifyListener listener){
        this.removeItemActionNotifyListener = listener;
    }

    public void setTransferItemRetryActionNotifyListener(QBU_TransferActionNotifyListener listener){
        this.retryItemActionNotifyListener = listener;
    }

    public void setTransferItemOpenActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        this.openItemActionNotifyListener = listener;
    }

    public void setTransferItemPauseActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        this.pauseItemActionNotifyListener = listener;
    }

    public void setTransferItemPlayActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        this.playItemActionNotifyListener = listener;
    }

    public void setSelectedListener(QBU_TransferItemSelectedListener listener) {
        this.selectedListener = listener;
    }

    /**
     * Reports whether the size block was last shown, as set by showTransferSize.
     */
    public boolean isTransfering(){
        return isTransfering;
    }
}
