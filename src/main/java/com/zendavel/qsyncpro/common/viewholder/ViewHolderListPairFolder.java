/*
 * Binds one pair-folder row: a local folder name, a formatted remote folder name, a status icon
 * and upload/download arrows. The status icon is first chosen from the pair's status and then
 * overridden when the pair is disabled. An animated icon is restarted only for the syncing status.
 * The arrows show the sync direction by hiding the one the sync method does not use, and in debug
 * mode tapping the local icon group opens the local path in a file manager.
 */
package com.zendavel.qsyncpro.common.viewholder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;

public class ViewHolderListPairFolder extends QBU_FolderView.FileHolder {
    private TextView mLocalFolderName = null;
    private TextView mRemoteFolderName = null;
    private ImageView mPairFolderStatus = null;
    private Context mContext;
    private View mArrowUpload = null;
    private View mArrowDownload = null;
    private View mlocalPairFolderIconGroup = null;

    public ViewHolderListPairFolder(View v) {
        super(v);
        mContext = v.getContext();
        mLocalFolderName = v.findViewById(R.id.pair_folder_local_dir);
        mRemoteFolderName = v.findViewById(R.id.pair_folder_remote_dir);
        mPairFolderStatus = v.findViewById(R.id.pair_folder_status);
        mArrowUpload = v.findViewById(R.id.pair_folder_upload);
        mArrowDownload = v.findViewById(R.id.pair_folder_download);
        mlocalPairFolderIconGroup = v.findViewById(R.id.local_pair_folder_icon_group);

    }

    @Override
    public void extraDataBind(Object o) {

        if(o==null)
            return;

        final PairFolderInfo pairFolderInfo = (PairFolderInfo)o;
        if(pairFolderInfo == null)
            return;

        // At the root the whole local path is used; otherwise the parent folder name from
        // SyncUtils is used.
        String localFolderPath = SyncUtils.isAtRootFolder(pairFolderInfo.localPath) ? pairFolderInfo.localPath : SyncUtils.getParentFolderName(pairFolderInfo.localPath);

        if ((mlocalPairFolderIconGroup != null)) {
            // Outside debug mode no click listener is attached and the group's background is
            // removed.
            if(SystemConfig.SYSTEM_DEBUG_MODE) {
                mlocalPairFolderIconGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i1 = new Intent(android.content.Intent.ACTION_VIEW);
                        // The resource/folder MIME type asks for an app that can browse a folder.
                        // If resolveActivityInfo returns null, no such app is installed, and a
                        // toast is shown instead of calling startActivity.
                        i1.setDataAndType(Uri.parse(pairFolderInfo.localPath), "resource/folder");
                        ActivityInfo activityInfo = i1.resolveActivityInfo(mContext.getPackageManager(), 0);
                        if (activityInfo != null) {
                            mContext.startActivity(i1);
                        } else //found no matched activity
                        {
                            Toast.makeText(mContext, R.string.please_install_a_file_manager, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }else{
                mlocalPairFolderIconGroup.setBackground(null);
            }
        }

        // Every slash is removed, not only leading and trailing ones, so docs/ becomes docs and
        // a/b becomes ab.
        String localFolderName = SyncUtils.ReplaceQsync(localFolderPath).replace("/","");
        mLocalFolderName.setText(localFolderName);

        String remoteFolderName = SyncUtils.getFormattedFoldrName(mContext, pairFolderInfo.serverUniqueId, pairFolderInfo.remotePath);
        mRemoteFolderName.setText(remoteFolderName);

        // Any status not listed in the switch falls to default and shows the OK icon.
        int iconResId = R.drawable.list_status_disconnected;
        EnumUtil.PAIR_FOLDER_STATUS tempStatus = pairFolderInfo.getStatus();
        switch(tempStatus){
            case SYNCING:
                iconResId = R.drawable.list_status_syncing;
                break;
            case CONNECTING:
                iconResId = R.drawable.overview_ic_status_connecting;
                break;
            case PAUSE:
                iconResId = R.drawable.list_status_pause;
                break;
            case DISCONNECT:
            case MIGRATING:
                iconResId = R.drawable.list_status_disconnected;
                break;
            case ERROR:
            case ERROR_ACCESS_DENY:
            case ERROR_PAUSED:
            case ERROR_GLOBAL:
                iconResId = R.drawable.list_status_error;
                break;
            case WARING:
                iconResId = R.drawable.list_status_warning;
                break;
            case INFO:
                iconResId = R.drawable.list_status_info;
                break;
            case UNKNOWN:
                iconResId = R.drawable.list_ic_sync_mid_dot_n;
                break;
            default:
                iconResId = R.drawable.list_status_ok;
                break;
        }
        // A disabled pair always overrides the status icon: error-paused pairs show the error icon
        // and all others the pause icon, so a disabled SYNCING pair shows pause.
        if (!pairFolderInfo.enabled) {
            if (pairFolderInfo.isErrorPaused()) {
                iconResId = R.drawable.list_status_error;
            } else {
                iconResId = R.drawable.list_status_pause;
            }
        }
        mPairFolderStatus.setImageResource(iconResId);

        if (mPairFolderStatus != null) {
            // The check goes by the status rather than the chosen icon. The restart happens only
            // when the drawable actually shown is an AnimationDrawable that is not already
            // running, so an animation in progress keeps its frame.
            if (tempStatus == EnumUtil.PAIR_FOLDER_STATUS.SYNCING) {
                Drawable drawable = mPairFolderStatus.getDrawable();
                if (drawable != null && drawable instanceof AnimationDrawable) {
                    AnimationDrawable mAnimationDrawable = (AnimationDrawable)mPairFolderStatus.getDrawable();
                    if (mAnimationDrawable != null && !mAnimationDrawable.isRunning()) {
                        mAnimationDrawable.setOneShot(false);
                        mAnimationDrawable.stop();
                        mAnimationDrawable.start();
                    }
                }
            }
        }

        if (pairFolderInfo != null) {
            // Both arrows are reset to visible first so a row bound earlier with a one-way method
            // does not keep a hidden arrow; INVISIBLE then hides one while keeping its space in
            // the layout.
            mArrowUpload.setVisibility(View.VISIBLE);
            mArrowDownload.setVisibility(View.VISIBLE);

            // Any method other than UploadOnly or DownloadOnly leaves both arrows visible.
            if (pairFolderInfo.syncMethod == EnumUtil.SyncMethod.UploadOnly) {
                mArrowDownload.setVisibility(View.INVISIBLE);
            } else if (pairFolderInfo.syncMethod == EnumUtil.SyncMethod.DownloadOnly) {
                mArrowUpload.setVisibility(View.INVISIBLE);
            }
        }
    }
}
