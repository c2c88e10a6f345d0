package com.zendavel.qsyncpro.common.FolderSelector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A folder picker shown as a dialog: the sync pairs' folders of the device (TYPE_LOCAL) or of the
 * NAS (TYPE_REMOTE) of one server, browsed down from the pair roots. The folder picked goes to the
 * ISelectFolder given to openDialog.
 */
public class FolderSelectorActivity extends AppCompatActivity {

    public enum SELECTOR_TYPE {
        TYPE_LOCAL,
        TYPE_REMOTE
    }

    private static final String EXTRA_SELECTOR_TYPE = "selector_type";
    private static final String EXTRA_SERVER_UNIQUE_ID = "server_unique_id";

    /** The listener of the picker opened last (one picker shows at a time). */
    private static FolderSelectorFragmentAbs.ISelectFolder sSelectFolder = null;

    private FolderSelectorFragmentAbs mFragment = null;

    /** Opens the picker of the server's pair folders of that side. */
    public static void openDialog(Activity activity, SELECTOR_TYPE type, String serverUniqueId,
                                  FolderSelectorFragmentAbs.ISelectFolder selectFolder) {
        sSelectFolder = selectFolder;
        Intent intent = new Intent(activity, FolderSelectorActivity.class);
        intent.putExtra(EXTRA_SELECTOR_TYPE, type.ordinal());
        intent.putExtra(EXTRA_SERVER_UNIQUE_ID, serverUniqueId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int type = intent.getIntExtra(EXTRA_SELECTOR_TYPE, SELECTOR_TYPE.TYPE_LOCAL.ordinal());
        mFragment = (type == SELECTOR_TYPE.TYPE_REMOTE.ordinal())
                ? new FolderSelectorFragmentRemote() : new FolderSelectorFragmentLocal();
        mFragment.setParam(intent.getStringExtra(EXTRA_SERVER_UNIQUE_ID), sSelectFolder);
        // A fresh page each time: the folder listing is not kept across a re-creation.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commitNow();
        setTitle(mFragment.getDialogTitle());
    }

    @Override
    public void onBackPressed() {
        if (mFragment != null && mFragment.processBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            sSelectFolder = null;
        }
        super.onDestroy();
    }
}
