/*
 * Binds a folder row: it swaps in a special folder icon for two kinds of root folder and shows a
 * transfer-status badge taken from the item's transfer status. The badge id is written back into
 * the FileItem, so other code reading getSubthumbnail sees the same choice. Views are looked up
 * once, and the badge section is skipped when its view is absent.
 */
package com.zendavel.qsyncpro.common.viewholder;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;

public class ViewHolderListFolder extends QBU_FolderView.FolderHolder {
    /**
     * Public, so other classes can read or set the title view directly.
     */
    public TextView mTitle = null;
    private ImageView mListSubImage = null;
    private ImageView mIconImage = null;


    public ViewHolderListFolder(View v){
        super(v);
        mTitle = v.findViewById(R.id.qbu_base_item_tittle);
        mListSubImage = v.findViewById(R.id.qbu_base_item_sub_icon);
        mIconImage = v.findViewById(R.id.qbu_base_item_graph);
    }

    @Override
    public void extraDataBind(Object data){
        if (data == null)
            return;

        FileItem fileItem = (FileItem) data;
        if (fileItem == null)
            return;

        String dstPath = fileItem.getTargetPath();

        if (dstPath != null) {
            Drawable drawable = null;
            boolean isFolder = false;
            // The Qsync home root is recognised by this exact path with its trailing slash plus an
            // empty name; any other path, such as one without the slash, gets no special icon
            // here.
            if (dstPath.equals("/home/.Qsync/") && fileItem.getName().isEmpty()) {
                drawable = mIconImage.getResources().getDrawable(MultiIconUtil.ICON_FOLDER_QSYNC);
                isFolder = true;
            } else if (TeamFolderManager.isTeamFolderQTFRoot(dstPath)) {
                drawable = mIconImage.getResources().getDrawable(MultiIconUtil.ICON_FOLDER_QSYNC_TEAM_FOLDER);
                isFolder = true;
            }
            // For any other folder the icon view is left as it already was.
            if (isFolder == true)
                mIconImage.setImageDrawable(drawable);
        }

        if(mListSubImage != null) {
            fileItem.setSubthumbnail(CommonResource.showSubThumbnail(fileItem.getTransferStatus()));
            if (fileItem.getSubthumbnail() > 0) {
                if (mListSubImage != null) {
                    mListSubImage.setImageResource(fileItem.getSubthumbnail());
                    mListSubImage.setVisibility(View.VISIBLE);

                    Drawable drawable = mListSubImage.getDrawable();
                    if (drawable != null && drawable instanceof AnimationDrawable) {
                        AnimationDrawable mAnimationDrawable = (AnimationDrawable) mListSubImage.getDrawable();
                        // An animation that is already running is left alone so rebinding does not
                        // restart it from the first frame; otherwise it is set to loop and
                        // restarted.
                        if (mAnimationDrawable != null && !mAnimationDrawable.isRunning()) {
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
    }
}
