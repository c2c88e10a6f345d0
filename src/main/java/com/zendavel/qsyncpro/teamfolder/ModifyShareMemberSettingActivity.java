/*
 * Hosts the fragment that edits the member settings of one shared team folder. During frame setup
 * it reads the share id and folder path from the launching intent, builds the fragment from them
 * and puts it in the container view. It then titles the action bar and turns on up navigation when
 * an action bar exists.
 */
package com.zendavel.qsyncpro.teamfolder;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;

public class ModifyShareMemberSettingActivity extends CommonActionBarActivity {
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
    }
    @Override
    public boolean initMainFrameControl(Bundle savedInstanceData) {
        super.initMainFrameControl(savedInstanceData);
        //Get the Passed Intent and Pathname
        Bundle data = getIntent().getExtras();
        String mShareId = data.getString("share_id");
        String mSharePath = data.getString("share_folder_path");
        ModifyShareMemberSettingFragment mModifyShareMemberSettingFragment = ModifyShareMemberSettingFragment.newInstance(mShareId, mSharePath, -1, null);
        // Display the fragment as the main content
        getSupportFragmentManager().beginTransaction().replace(R.id.modify_share_member_setting_container, mModifyShareMemberSettingFragment).commit();

        // Set up the action bar
        String title;
        title = mActivity.getString(R.string.modify_the_team_folder);
        if(mActionBar!=null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(title);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getIdMainContentLayout(){
        return R.layout.activity_modify_share_member_setting;
    }
}
