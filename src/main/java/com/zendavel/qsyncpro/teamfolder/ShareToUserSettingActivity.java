/*
 * Hosts the fragment for sharing a folder with users. During frame setup it reads only the folder
 * path from the launching intent and builds the fragment from it. It then shows the fragment in
 * the container, titles the action bar and enables up navigation when an action bar exists.
 */
package com.zendavel.qsyncpro.teamfolder;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;

public class ShareToUserSettingActivity extends CommonActionBarActivity {
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
    }

    @Override
    public boolean initMainFrameControl(Bundle savedInstanceData) {
        super.initMainFrameControl(savedInstanceData);
        //Get the Passed sharePath
        Bundle data = getIntent().getExtras();
        String sharePath = data.getString("share_folder_path");
        ShareToUserSettingFragment mShareToUserSettingFragment = ShareToUserSettingFragment.newInstance(sharePath, -1, null);
        // Display the fragment as the main content
        getSupportFragmentManager().beginTransaction().replace(R.id.share_to_user_setting_container, mShareToUserSettingFragment).commit();

        // Set up the action bar
        String title;
        title = mActivity.getString(R.string.share_with_users);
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
    protected int getIdMainContentLayout() {
        return R.layout.activity_share_to_user_setting;
    }
}
