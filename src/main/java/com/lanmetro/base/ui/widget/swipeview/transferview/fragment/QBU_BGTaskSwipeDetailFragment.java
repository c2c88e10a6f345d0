/*
 * Supplies the holders that the base page's adapter builds by reflection for transfer-style pages:
 * a group header and a task row's content. The adapter creates each through its public View
 * constructor, then on every bind calls bindGroup for headers, or setParentSwipeView,
 * setOnImageLoadingListener and extraDataBind, in that order, for task rows. The content holder
 * wires its click listeners once at creation. Those listeners read the parent swipe view only when
 * a click arrives, so a holder recycled into another row acts on its current container.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.base.ui.widget.swipeview.R;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferGroupData;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferTaskData;

/**
 * A background-task detail page with transfer-style rows: the group header and the row content
 * holders that such pages configure (with QBU_TransferItemRightHolder as the row menu).
 */
public abstract class QBU_BGTaskSwipeDetailFragment extends QBU_BaseBGTask_SwipeDetailFragment {

    /**
     * A group header (layout qbu_widget_bg_task_header): the title and an expand/collapse mark.
     */
    public static class QBU_TransferListGroupHeaderHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final ImageView mExpandIcon;

        /**
         * The base adapter's createHolder finds this public constructor taking a View; without it,
         * creating a header throws IllegalStateException.
         */
        public QBU_TransferListGroupHeaderHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.qbu_bg_task_header_title);
            mExpandIcon = itemView.findViewById(R.id.qbu_bg_task_header_expand_icon);
        }

        /**
         * Called by the base adapter on each header bind; a null data gives an empty title rather
         * than a crash.
         */
        void bindGroup(QBU_TransferGroupData data, boolean expanded) {
            if (mTitle != null) {
                mTitle.setText(data != null ? data.title : "");
            }
            if (mExpandIcon != null) {
                // The mark shows what a tap does: close an expanded group, open a collapsed one.
                mExpandIcon.setImageResource(expanded ? R.drawable.qbu_ic_close : R.drawable.qbu_ic_open);
            }
        }
    }

    /**
     * The content of a transfer-style task row (layout qbu_transfer_list_item_main). The more
     * icon opens and closes the row's menu; a tap on an open row closes it. Views missing from the
     * layout are skipped.
     */
    public static class QBU_SwipeMainHolderWrapper extends RecyclerView.ViewHolder {
        public ImageView iconMain;
        protected TextView mFileName;
        protected TextView mPath;
        protected TextView mNasName;
        protected TextView mStartTime;
        protected TextView mStatus;
        protected ProgressBar mProgressBar;
        protected View mTransferSummary;
        protected View mIconMore;
        protected QBU_SwipeView mParentSwipeView = null;
        private OnImageLoadingListener mImageLoadingListener = null;

        /**
         * Any id missing from the layout leaves its field null, and every setter below skips null
         * fields.
         */
        public QBU_SwipeMainHolderWrapper(View itemView) {
            super(itemView);
            iconMain = itemView.findViewById(R.id.qbu_transfer_item_icon);
            mFileName = itemView.findViewById(R.id.qbu_transfer_slave_info);
            mPath = itemView.findViewById(R.id.qbu_transfer_main_info);
            mNasName = itemView.findViewById(R.id.qbu_transfer_nas_name);
            mStartTime = itemView.findViewById(R.id.qbu_transfer_start_time);
            mStatus = itemView.findViewById(R.id.qbu_transfer_status);
            mProgressBar = itemView.findViewById(R.id.qbu_transfer_progress_bar);
            mTransferSummary = itemView.findViewById(R.id.qbu_transfer_size_layout);
            mIconMore = itemView.findViewById(R.id.qbu_transfer_more_icon_layout);
            if (mIconMore != null) {
                mIconMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Before the first bind no container is set, so a tap on the more icon
                        // does nothing.
                        if (mParentSwipeView == null) {
                            return;
                        }
                        // isSwipeViewOpened is also true while an opening animation runs toward
                        // the menu width, so a second quick tap reverses it and closes the row.
                        if (mParentSwipeView.isSwipeViewOpened()) {
                            mParentSwipeView.smoothCloseSwipeView();
                        } else {
                            mParentSwipeView.smoothOpenSwipeView(QBU_SwipeView.SWIPE_MENU_RIGHT);
                        }
                    }
                });
            }
            // The row itself takes clicks so that a tap on an open row is consumed here; on a
            // closed row this listener does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParentSwipeView != null && mParentSwipeView.isSwipeViewOpened()) {
                        mParentSwipeView.smoothCloseSwipeView();
                    }
                }
            });
        }

        /**
         * Set again on every bind, because a recycled holder may now sit in a different
         * QBU_SwipeView.
         */
        void setParentSwipeView(QBU_SwipeView parentSwipeView) {
            mParentSwipeView = parentSwipeView;
        }

        public void setOnImageLoadingListener(OnImageLoadingListener imageLoadingListener) {
            mImageLoadingListener = imageLoadingListener;
        }

        /**
         * Shows a QBU_TransferTaskData: name, path, NAS, start time, and the icon through the
         * image-loading listener; other data leaves the row as it is.
         */
        public void extraDataBind(Object data) {
            // Any other data type keeps the texts of the row's earlier use, since nothing is
            // cleared.
            if (!(data instanceof QBU_TransferTaskData)) {
                return;
            }
            QBU_TransferTaskData taskData = (QBU_TransferTaskData) data;
            setFileName(taskData.tittle);
            setPath(taskData.path);
            setNasName(taskData.targetNas);
            setTextStartTime(taskData.startDate);
            // When the listener, the icon view or the image source is missing, the icon keeps
            // whatever it last showed.
            if (mImageLoadingListener != null && iconMain != null && taskData.imageSource != null) {
                mImageLoadingListener.onImageLoadingRequest(iconMain, taskData.imageSource);
            }
        }

        public void setFileName(String fileName) {
            setText(mFileName, fileName);
        }

        public void setPath(String path) {
            setText(mPath, path);
        }

        public void setNasName(String nasName) {
            setText(mNasName, nasName);
        }

        public void setTextStartTime(String startTime) {
            setText(mStartTime, startTime);
        }

        public void setTextStatus(String status) {
            setText(mStatus, status);
        }

        /**
         * The transferred / total size line.
         */
        public void showTransferSummary(boolean show) {
            setShown(mTransferSummary, show);
        }

        public void showProgress(boolean show) {
            setShown(mProgressBar, show);
        }

        public void showIconMore(boolean show) {
            setShown(mIconMore, show);
        }

        /**
         * Shared by the text setters so that a layout without a given text view still binds.
         */
        private static void setText(TextView textView, String text) {
            if (textView != null) {
                textView.setText(text);
            }
        }

        private static void setShown(View view, boolean show) {
            if (view != null) {
                // GONE rather than INVISIBLE, so a hidden progress bar or summary frees its space
                // and the row's other views close the gap.
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
}
