/*
 * Adds a text button to the top end of the platform media controls. The button is made on the
 * first setAnchorView call and is added again whenever anchoring leaves it without a parent.
 * updateQualityButton refreshes its visibility and label whenever the listener, list or index
 * changes. Tapping the button opens a single-choice dialog. Picking a different entry updates the
 * index and label before the listener hears of it; picking the current one only closes the dialog.
 */
package com.zendavel.qsyncpro.common.uicomponent;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qsyncpro.R;

/**
 * The in-app player's controls with a quality button (top right) when the video has several
 * qualities: it shows the chosen one and opens the list to pick another.
 */
public class MediaControllerCustom extends MediaController {

    /** Hears the quality picked, by its position in the list given. */
    public interface VideoQualitySelectListener {
        void onSelectQualityItem(int position);
    }

    private VideoQualitySelectListener mQualitySelectListener = null;
    private String[] mQualityList = null;
    private int mQualityIndex = 0;
    private TextView mQualityButton = null;

    public MediaControllerCustom(Context context) {
        super(context);
    }

    /** With a null listener or list the quality button is hidden. */
    public void setVideoQualitySelectListener(VideoQualitySelectListener listener, String[] qualityList) {
        mQualitySelectListener = listener;
        mQualityList = qualityList;
        // May run before anchoring: updateQualityButton returns early while the button is null,
        // and setAnchorView applies the state later.
        updateQualityButton();
    }

    public void setQualityIndex(int index) {
        // The index is not range-checked here; an out-of-range index leaves the last label shown.
        mQualityIndex = index;
        updateQualityButton();
    }

    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);
        if (mQualityButton == null) {
            mQualityButton = new TextView(getContext());
            // 8 dp in pixels, e.g. a density of 2.0 gives 16 px of padding on each side.
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            mQualityButton.setPadding(padding, padding, padding, padding);
            mQualityButton.setTextColor(0xFFFFFFFF);
            mQualityButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQualityDialog();
                }
            });
        }
        // Anchoring rebuilds the controls, dropping the button added before.
        if (mQualityButton.getParent() == null) {
            // MediaController is a FrameLayout, so TOP | END puts the button in the top corner at
            // the end side.
            addView(mQualityButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        updateQualityButton();
    }

    private void updateQualityButton() {
        if (mQualityButton == null) {
            return;
        }
        // The button shows only when both a listener and a non-empty list are set.
        boolean show = mQualitySelectListener != null && mQualityList != null && mQualityList.length > 0;
        mQualityButton.setVisibility(show ? VISIBLE : GONE);
        if (show && mQualityIndex >= 0 && mQualityIndex < mQualityList.length) {
            mQualityButton.setText(mQualityList[mQualityIndex]);
        }
    }

    private void showQualityDialog() {
        if (mQualitySelectListener == null || mQualityList == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.please_select_the_video_quality)
                .setSingleChoiceItems(mQualityList, mQualityIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking the quality already chosen only closes the dialog; the listener
                        // is not called.
                        if (which != mQualityIndex) {
                            mQualityIndex = which;
                            // The label is updated before the listener is told, so it already
                            // shows the new choice when the listener runs.
                            updateQualityButton();
                            mQualitySelectListener.onSelectQualityItem(which);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
