/*
 * On destruction this region-settings screen opens EndOfLifeActivity, so leaving it always leads
 * to the end-of-life screen.
 */
package com.zendavel.qsyncpro.common;

import android.content.Intent;

import com.zendavel.qsyncpro.common.eos.EndOfLifeActivity;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;

public class RegionSettingActivity extends QBU_RegionSettingActivity {
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent(RegionSettingActivity.this,EndOfLifeActivity.class);
        startActivity(intent);
    }
}
