/*
 * Binds a file row in a list: it formats the file size and time, shows a transfer-status badge
 * chosen from the item's transfer status, and switches between a progress bar and the secondary
 * info line. extraDataBind reads a FileItem and writes the chosen badge id back into it. It also
 * records in mIsShowSlaveInfo whether the secondary info line is shown, which subclasses read
 * after calling it. Each view is looked up once in the constructor and may be null when the layout
 * lacks it, so each section is skipped on its own.
 */
package com.zendavel.qsyncpro.common.viewholder;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import org.talraren.util.FileSizeConvert;

public class ViewHolderListFile extends QBU_FolderView.FileHolder {
    private TextView mDuration = null;
    private TextView mSize = null;
    private ImageView mListSubImage = null;
    private ProgressBar mItemProgress = null;

    private LinearLayout mLinearLayoutSlaveInfo = null;
    /**
     * Set to true after a bind that showed the secondary info row; it keeps its previous value
     * when the progress bar or that row is missing from the layout.
     */
    protected boolean mIsShowSlaveInfo = false;


    public ViewHolderListFile(View v){
        super(v);
        mSize = v.findViewById(R.id.qbu_base_item_media_size_info);
        mDuration = v.findViewById(R.id.qbu_base_item_media_time_info);
        mListSubImage = v.findViewById(R.id.qbu_base_item_sub_icon);
        mItemProgress = v.findViewById(R.id.item_progress);

        mLinearLayoutSlaveInfo = v.findViewById(R.id.slave_info);
    }

    @Override
    public void extraDataBind(Object data){
        if (data == null)
            return;

        FileItem fileItem = (FileItem) data;
        if (fileItem == null)
            return;

        if(mSize != null) {
            try {
                // A null or empty size counts as 0 bytes; a non-numeric string makes parseLong
                // throw, which falls to the catch below.
                long itemSize = SyncUtils.isStringNotEmpty(fileItem.getSize()) ? Long.parseLong(fileItem.getSize()) : 0;
                mSize.setText(FileSizeConvert.convertToStringRepresentation(itemSize));
            } catch (Exception e) {
                DebugLog.log(e);
                // Any failure in parsing or formatting shows a fixed 0KB label instead of leaving
                // the text unchanged.
                mSize.setText("0KB");
            }
        }

        if(mDuration != null){
            mDuration.setText(QCL_HelperUtil.transferTimeFormat(fileItem.getTime()) + "\n");
        }

        if(mListSubImage != null) {
            // The badge id is stored on the item itself, so later code reading getSubthumbnail
            // sees the one chosen here; a value of 0 or less means no badge.
            fileItem.setSubthumbnail(CommonResource.showSubThumbnail(fileItem.getTransferStatus()));
            if (fileItem.getSubthumbnail() > 0) {
                if (mListSubImage != null) {
                    mListSubImage.setImageResource(fileItem.getSubthumbnail());
                    mListSubImage.setVisibility(View.VISIBLE);

                    Drawable drawable = mListSubImage.getDrawable();
                    if (drawable != null && drawable instanceof AnimationDrawable) {
                        AnimationDrawable mAnimationDrawable = (AnimationDrawable) mListSubImage.getDrawable();
                        if (mAnimationDrawable != null && !mAnimationDrawable.isRunning()) {
                            // Restarting only when the animation is not already running keeps one
                            // in progress from jumping back to its first frame on a rebind, and
                            // turning one-shot off makes it loop.
                            mAnimationDrawable.setOneShot(false);
                            mAnimationDrawable.stop();
                            mAnimationDrawable.start();
                        }
                    }
                }
            } else {
                mListSubImage.setImageDrawable(null);
                mListSubImage.setVisibility(View.GONE);
            }
        }

        if (mItemProgress != null) {
            // A negative progress means no transfer is shown: the bar is hidden, the secondary
            // info row appears and the title marquee follows SystemConfig. Any progress of 0 or
            // more shows the bar and turns the marquee off.
            if (fileItem.getProgress() < 0) {
                mItemProgress.setVisibility(View.GONE);
                if (SystemConfig.titleTextEllipsizeMarqueeEnable == 1) {
                    mTittle.setSelected(true);
                }else{
                    mTittle.setSelected(false);
                }
                if (mLinearLayoutSlaveInfo != null) {
                    mLinearLayoutSlaveInfo.setVisibility(View.VISIBLE);
                    mIsShowSlaveInfo = true;
                }
            } else {
                mItemProgress.setVisibility(View.VISIBLE);
                mItemProgress.setProgress(fileItem.getProgress());
                mTittle.setSelected(false);
                if (mLinearLayoutSlaveInfo != null) {
                    mLinearLayoutSlaveInfo.setVisibility(View.GONE);
                    mIsShowSlaveInfo = false;
                }
            }
        }
    }


}
