/*
 * Picks the first screen at launch from the acceptance flag read in onCreate. Accepting stores the
 * flag and moves on, while declining stores nothing, so the terms show again on the next launch.
 * Splash finishes right after starting the next page, so back never returns to it.
 */
package com.zendavel.qsyncpro.commonModule;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AppCompatActivity;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.serverlogin.WelcomeLoginServer;
import com.lanmetro.common.library.startupwizard.QCL_ChinaPrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_NewPrivacyUtil;
import com.lanmetro.debugtools.DebugLog;

/**
 * The launcher. Until the user has accepted the privacy terms (QCL_NewPrivacyUtil) it shows them
 * with the permissions the app uses; declining closes the app. Once they are accepted it opens
 * WelcomeLoginServer, telling it (extra "launch_main_page_from" = Splash.class) that the app was
 * just started, and closes.
 */
public class Splash extends AppCompatActivity {
    private static final String TAG = "Splash - ";

    /**
     * Held so onDestroy can dismiss it; a dialog still showing when the activity is destroyed
     * would leak its window.
     */
    private AlertDialog mPrivacyDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (QCL_NewPrivacyUtil.isUserAccepted(this)) {
            startMainPage();
        } else {
            showPrivacyTerms();
        }
    }

    @Override
    protected void onDestroy() {
        if (mPrivacyDialog != null) {
            mPrivacyDialog.dismiss();
            mPrivacyDialog = null;
        }
        super.onDestroy();
    }

    private void showPrivacyTerms() {
        String message = getString(R.string.privacy_terms_message, getString(R.string.app_name))
                + QCL_ChinaPrivacyUtil.getPermissionStrings(this);
        mPrivacyDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.privacy_terms_title)
                .setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton(R.string.privacy_terms_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DebugLog.log(TAG + "privacy terms accepted");
                        // Stored before moving on so the next launch skips the dialog.
                        QCL_NewPrivacyUtil.setUserAccepted(Splash.this, true);
                        startMainPage();
                    }
                })
                .setNegativeButton(R.string.privacy_terms_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        mPrivacyDialog.show();
    }

    private void startMainPage() {
        Intent intent = new Intent(this, WelcomeLoginServer.class);
        // The Class object itself is passed as a Serializable extra.
        intent.putExtra("launch_main_page_from", Splash.class);
        startActivity(intent);
        finish();
    }
}
