/*
 * Picks a folder pair during initial setup without saving it: the choice is checked against the
 * shared listener in PairFolderManageFragmentInit and then handed back to the calling activity as
 * result extras. When the activity was opened with SERVER_UNIQUE_ID and REMOTE_DIR extras for an
 * existing pair, that old entry is removed from the listener's list before the new choice is
 * returned.
 */
package com.zendavel.qsyncpro.InitialSetup;

import android.content.Intent;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.nasfilelist.PairFolderAddFragment;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;

import java.util.ArrayList;
import java.util.Collections;

public final class PairFolderAddFragmentInit extends PairFolderAddFragment
{
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    /**
     * Rejects an empty local folder at once, then asks the listener whether this privilege and
     * local folder are allowed; any result other than RESULT_OK shows an error dialog and returns
     * false.
     */
    @Override
    protected boolean onPairFolderSelected(String hostUniqueId, boolean privilege, String localFolder, String serverFolder)
    {
        if(SyncUtils.isStringNotEmpty(localFolder) == false)
        {
            return false;
        }
        
        long pairFolderID[] = new long[1];
        
        PairFolderManageFragmentInit.PairFolderInfoListener mPairFolderInfoListener = PairFolderManageFragmentInit.mPairFolderInfoListener;
        
        EnumUtil.ResultSelectPairFolder result = mPairFolderInfoListener.isPairFolderValid(privilege, localFolder);
        
        if(result != EnumUtil.ResultSelectPairFolder.RESULT_OK)
        {
            showErrorDialog(getString(R.string.error), privilege, result, pairFolderID[0], serverFolder);
            return false;
        }
        
        return true;
    }
    
    /**
     * Sends back RESULT_CODE_PAIR_FOLDER_SELECTED with the choice as extras; SYNC_METHOD is the
     * enum ordinal, so the receiver must map it back through the same enum order.
     */
    @Override
    protected void doPairFolderAddTask(String hostUniqueId, String serverName, String serverFolder, 
                                        String localFolder, String serverFullPath, EnumUtil.SyncMethod syncType, Boolean privilege)
    {
        Intent oldIntent = getActivity().getIntent();
        
        if(oldIntent != null && oldIntent.hasExtra("SERVER_UNIQUE_ID") && oldIntent.hasExtra("REMOTE_DIR"))
        {
            deletePairFolderInfo(oldIntent.getStringExtra("SERVER_UNIQUE_ID"), oldIntent.getStringExtra("REMOTE_DIR"));
        }
        
        Intent returnInetnt = new Intent();
        returnInetnt.putExtra("SERVER_UNIQUE_ID", hostUniqueId);
        returnInetnt.putExtra("REMOTE_DIR", serverFolder);
        returnInetnt.putExtra("LOCAL_DIR", localFolder);
        returnInetnt.putExtra("NAS_REAL_PATH", serverFullPath);
        returnInetnt.putExtra("SYNC_METHOD", syncType.ordinal());
        returnInetnt.putExtra("ENABLED", privilege);

        mActivity.setResult(PairFolderManageFragmentInit.RESULT_CODE_PAIR_FOLDER_SELECTED, returnInetnt);
        mActivity.finish();
    }
    
    /**
     * Entries matching both server id and remote path are nulled in place and then removed
     * together, which keeps indexes stable during the forward loop. Example: [A(s1,/x), B(s1,/y),
     * C(s1,/x)] with s1 and /x becomes [null, B, null], then [B].
     */
    private void deletePairFolderInfo(String hostUniqueId, String serverFolder)
    {
        PairFolderManageFragmentInit.PairFolderInfoListener mPairFolderInfoListener = PairFolderManageFragmentInit.mPairFolderInfoListener;
        ArrayList<PairFolderInfo> pairFolderList =  mPairFolderInfoListener.getPairFolderList();

        for(int index = 0; index < pairFolderList.size(); index++)
        {
            PairFolderInfo pairFolderInfoItem = pairFolderList.get(index);

            if(pairFolderInfoItem.serverUniqueId.equals(hostUniqueId) && pairFolderInfoItem.remotePath.equals(serverFolder))
            {
                pairFolderList.set(index, null);
            }
        }
        
        pairFolderList.removeAll(Collections.singleton(null));
    }
    
    @Override
    protected boolean isInitSetup()
    {
        return true;
    }

}
