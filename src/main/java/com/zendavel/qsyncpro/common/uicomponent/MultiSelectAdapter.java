package com.zendavel.qsyncpro.common.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.viewholder.ViewHolder;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;

import org.talraren.util.FileSizeConvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter of files and folders (FileItem) whose rows can be selected, for the folder
 * pickers. The row layout's views are named by the keys "ItemImage" (thumbnail), "ItemTitle"
 * (name), "ItemText" (time), "ItemSize" (size) and "listImage" (the info button) with their ids;
 * its check box is R.id.cBox, shown in multi-pick mode. The row's tag is its ViewHolder.
 */
public class MultiSelectAdapter extends BaseAdapter {

    /** The info button of a row was tapped. */
    public interface OnFileInfoClickListener {
        void onFileInfoClick(boolean isChecked, int position, FileItem fileInfo, Drawable myDrawable, QCL_Server qclServer, QCL_Session qclSession);
    }

    /** A row of a file list was tapped. */
    public interface OnFileItemClickListener {
        void onFileItemClick(AdapterView<?> parent, View view, int position, long id);

        boolean onFileItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }

    /** Pick modes, as the ordinal the screens pass: one row, or several. */
    private static final int MODE_MULTI_PICK = 1;

    private final Context mContext;
    private final QCL_Server mServer;
    private final QCL_Session mSession;
    private final List<FileItem> mItems = new ArrayList<>();
    private final int mLayoutId;
    private final Map<String, Integer> mViewIds = new HashMap<>();
    private final int mPickMode;
    private final AbsListView mListView;
    /** Position to selection of every row whose selection was set. */
    public final Map<Integer, Boolean> isSelected = new HashMap<>();
    private final RequestManager mGlideLoader;
    private OnFileInfoClickListener mOnFileInfoClickListener = null;
    private boolean mIsListView = true;

    public MultiSelectAdapter(Context context, QCL_Server server, QCL_Session session, List<FileItem> items, int layoutId,
                              String[] from, int[] to, int pickMode, AbsListView listView) {
        mContext = context;
        mServer = server;
        mSession = session;
        if (items != null) {
            mItems.addAll(items);
        }
        mLayoutId = layoutId;
        for (int i = 0; from != null && to != null && i < from.length && i < to.length; i++) {
            mViewIds.put(from[i], to[i]);
        }
        mPickMode = pickMode;
        mListView = listView;
        mGlideLoader = Glide.with(context);
    }

    /** The image loader of the rows, e.g. to pause it while the list flings. */
    public RequestManager getGlideLoader() {
        return mGlideLoader;
    }

    /** A thumbnail URL of the file (its NAS thumbnail, or its local file). */
    public static String generateUrl(QCL_Session session, FileItem fileItem) {
        return CommonResource.generateThumbUrl(session, fileItem);
    }

    public void setOnFileInfoClickListener(OnFileInfoClickListener listener) {
        mOnFileInfoClickListener = listener;
    }

    /** True for list rows, false for a grid: the time and size show only in a list. */
    public void setListViewType(boolean isListView) {
        mIsListView = isListView;
    }

    /** Replaces the rows; the selection is kept by position. */
    public void setData(List<FileItem> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
    }

    public void setSelected(int position, boolean selected) {
        isSelected.put(position, selected);
        if (mListView != null && mPickMode == MODE_MULTI_PICK) {
            mListView.setItemChecked(position, selected);
        }
    }

    public boolean isSelected(int position) {
        Boolean selected = isSelected.get(position);
        return selected != null && selected;
    }

    /** The selection map (isSelected). */
    public Map<Integer, Boolean> getSelected() {
        return isSelected;
    }

    /** The thumbnail the row at the position shows now, or null (row not shown, no bitmap yet). */
    public Bitmap getBitmapAt(int position) {
        if (mListView == null) {
            return null;
        }
        View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        if (row == null || !(row.getTag() instanceof ViewHolder)) {
            return null;
        }
        View image = ((ViewHolder) row.getTag()).image;
        if (image instanceof ImageView && ((ImageView) image).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        }
        return null;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return (position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View row = convertView;
        if (row == null || !(row.getTag() instanceof ViewHolder)) {
            row = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
            holder = new ViewHolder();
            holder.cBox = row.findViewById(R.id.cBox);
            holder.image = findView(row, "ItemImage");
            holder.title = findView(row, "ItemTitle");
            holder.text = findView(row, "ItemText");
            holder.size = findView(row, "ItemSize");
            holder.info = findView(row, "listImage");
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        final FileItem item = mItems.get(position);
        if (holder.title instanceof TextView) {
            ((TextView) holder.title).setText(item.getName());
        }
        if (holder.text instanceof TextView) {
            ((TextView) holder.text).setText(QCL_HelperUtil.transferTimeFormat(item.getTime()));
            holder.text.setVisibility(mIsListView ? View.VISIBLE : View.GONE);
        }
        if (holder.size instanceof TextView) {
            boolean showSize = mIsListView && !item.isFolderType();
            holder.size.setVisibility(showSize ? View.VISIBLE : View.GONE);
            if (showSize) {
                ((TextView) holder.size).setText(FileSizeConvert.convertToStringRepresentation(parseSize(item.getSize())));
            }
        }
        if (holder.image instanceof ImageView) {
            CommonResource.showThumbnailByImageLoader(mContext, mSession, item, (ImageView) holder.image);
        }
        if (holder.cBox instanceof CheckBox) {
            holder.cBox.setVisibility(mPickMode == MODE_MULTI_PICK ? View.VISIBLE : View.GONE);
            holder.cBox.setChecked(isSelected(position));
        }
        if (holder.info != null) {
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnFileInfoClickListener != null) {
                        Drawable drawable = (holder.image instanceof ImageView) ? ((ImageView) holder.image).getDrawable() : null;
                        mOnFileInfoClickListener.onFileInfoClick(isSelected(position), position, item, drawable, mServer, mSession);
                    }
                }
            });
        }
        return row;
    }

    private View findView(View row, String key) {
        Integer id = mViewIds.get(key);
        return id != null ? row.findViewById(id) : null;
    }

    private static long parseSize(String size) {
        try {
            return (size == null || size.isEmpty()) ? 0 : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
