/*
 * Shows a two-choice region radio group below the toolbar, checks the choice that
 * QCL_RegionUtil.isInChina gives, and writes every later change as a boolean to a private
 * preferences file.
 */
package com.lanmetro.base.ui.activity.startupwizard.region;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.debugtools.DebugLog;

/**
 * The region choice: global or mainland China. It opens on the choice saved before, or on the
 * region the device is found in (QCL_RegionUtil), and saves each choice at once.
 */
public class QBU_RegionSettingActivity extends QBU_Toolbar {
    private static final String TAG = "QBU_RegionSettingActivity - ";
    private static final String PREFERENCES_NAME = "qbu_region_setting";
    private static final String KEY_IN_CHINA = "in_china";

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_activity_region_setting;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        setActionBarTitle(R.string.qbu_region);
        // The Up arrow leaves the screen, since QBU_Toolbar.onSupportNavigateUp treats it as a
        // back press.
        setActionBarDisplayHomeAsUpEnabled(true);
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean inChina = QCL_RegionUtil.isInChina(this);
        RadioGroup regionGroup = findViewById(R.id.qbu_region_group);
        // The check is set before the listener is attached, so opening the screen does not write
        // the choice to the preferences.
        regionGroup.check(inChina ? R.id.qbu_region_china : R.id.qbu_region_global);
        regionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the China button counts as global and is stored as false.
                boolean china = checkedId == R.id.qbu_region_china;
                DebugLog.log(TAG + "region china: " + china);
                // apply updates the preferences in memory at once and writes them to disk in the
                // background, without blocking the UI thread.
                preferences.edit().putBoolean(KEY_IN_CHINA, china).apply();
            }
        });
        return true;
    }
}
