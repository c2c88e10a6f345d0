/*
 * Hosts the pair-folder setup screen under a settings title, choosing PairFolderAddFragmentInit
 * when launched with the initial-setup intent flag set and PairFolderAddFragment otherwise.
 * Activity results are passed on to that fragment. A return from the manage-external-storage
 * permission screen either shows a note that the permission is needed or tells the fragment the
 * permission was granted.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zendavel.qsyncpro.InitialSetup.PairFolderAddFragmentInit;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.IFDEF;
import com.zendavel.qsyncpro.common.IntentDef;
import com.zendavel.qsyncpro.globalsettings.ChooseSDCardSubFolderDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

public final class PairFolderAddActivity extends CommonActionBarActivity {

    private PairFolderAddFragment fragment = null;
    /**
     * Stays false unless the intent carries IntentDef.InitialSetup set to true.
     */
    private boolean isInitialSetup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_pair_folder_add;
    }

    @Override
    protected int getIdMainContainerView() {
        return R.id.fragment_container;
    }

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        Intent intent = getIntent();
        if (null != intent && intent.hasExtra(IntentDef.InitialSetup)) {
            isInitialSetup = intent.getBooleanExtra(IntentDef.InitialSetup, false);
        }

        if(isInitialSetup) {
            // PairFolderAddFragmentInit is assigned to a PairFolderAddFragment field, so it is a
            // subclass and the result forwarding below reaches either choice.
            fragment = new PairFolderAddFragmentInit();
        }else {
            fragment = new PairFolderAddFragment();
        }

        replaceFragmentToMainContainer(fragment);
        setActionBarDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.settings);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the fragment first, whatever its request code, before the
        // storage-permission case is checked.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        // Handled only when the request was the manage-external-storage one, the IFDEF switch is
        // on and the device runs a release above Android 10 (Q).
        if(requestCode == DynamicPermissionManager.REQUEST_CODE_MANAGE_EXTERNAL_STORAGE
                && IFDEF.ENABLE_MANAGE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Still missing: a note naming the app is shown, and pressing OK closes
            // ChooseSDCardSubFolderDialog.
            if(DynamicPermissionManager.isGetManageExternalStoragePermission() == false){
                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.str_note),
                        getString(R.string.need_manage_external_storage_permission, getString(R.string.appName)),
                        R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChooseSDCardSubFolderDialog.close();
                            }
                        });
            }else{
                // Granted: the fragment's callback is told through onPermission_MAAFA_Granted.
                fragment.getFragmentCallback().onPermission_MAAFA_Granted();
            }
        }
    }
}
