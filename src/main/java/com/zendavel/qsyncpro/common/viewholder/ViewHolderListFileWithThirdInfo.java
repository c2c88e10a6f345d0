/*
 * Extends the file row with a third info line that shows the item's path. It calls the parent bind
 * first because the parent sets mIsShowSlaveInfo. The path line is shown only when that secondary
 * row is shown, so both lines appear or hide together while progress is displayed.
 */
package com.zendavel.qsyncpro.common.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;

public class ViewHolderListFileWithThirdInfo extends ViewHolderListFile {
    private LinearLayout mLinearLayoutThirdInfo = null;
    private TextView mThirdInfoItemPathView = null;

    public ViewHolderListFileWithThirdInfo(View v){
        super(v);
        mLinearLayoutThirdInfo = v.findViewById(R.id.third_info);
        mThirdInfoItemPathView = v.findViewById(R.id.qbu_base_item_media_path);
    }

    @Override
    public void extraDataBind(Object data){
        super.extraDataBind(data);

        // Null data already returned early in the parent; the cast yields null and this check
        // stops here too.
        FileItem fileItem = (FileItem) data;
        if (fileItem == null)
            return;

        String itemPathString = fileItem.getDisplayPath();
        // An empty display path falls back to the target path before ReplaceQsync rewrites it.
        if(!SyncUtils.isStringNotEmpty(itemPathString)){
            itemPathString = fileItem.getTargetPath();
        }
        itemPathString = SyncUtils.ReplaceQsync(itemPathString);
        controlThirdInfo(mIsShowSlaveInfo, itemPathString);
    }

    private void controlThirdInfo(boolean bIsShowThirdInfo, String path) {
        if (mLinearLayoutThirdInfo != null) {
            if ((mThirdInfoItemPathView != null)) {
                if (bIsShowThirdInfo == true) {
                    mThirdInfoItemPathView.setText(path);
                    mLinearLayoutThirdInfo.setVisibility(View.VISIBLE);
                } else {
                    mLinearLayoutThirdInfo.setVisibility(View.GONE);
                }
            }
        }
    }

}
