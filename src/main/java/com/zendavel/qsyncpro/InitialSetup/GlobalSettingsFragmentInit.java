/*
 * Runs the last page of the initial setup: the done menu action shows a battery notice, then, if
 * notification permission or either channel 5664788 or 5664789 is off, offers a dialog that opens
 * the system settings. Each return from a settings screen lands in onActivityResult, which opens
 * the next channel that is still disabled and not yet shown, or falls through to onActionDone.
 * onActionDone commits the folder pairs gathered by the static listener in
 * PairFolderManageFragmentInit, adds default filters for the stored server, clears the
 * initializing flag and restarts at WelcomeLoginServer before finishing. The two asked flags are
 * the state shared between the click listener and onActivityResult.
 */
package com.zendavel.qsyncpro.InitialSetup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsyncpro.nasfilelist.FilterDirManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.serverlogin.WelcomeLoginServer;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public final class GlobalSettingsFragmentInit extends GlobalSettingsFragment
{

    /**
     * Set once the settings screen for channel 5664788 has returned, so onActivityResult does not
     * reopen it; nothing in this class resets it.
     */
    private boolean isAskedNotificationChannelQsync;
    /**
     * Same role as the flag above, for channel 5664789.
     */
    private boolean isAskedNotificationChannelImport;
    /**
     * Dialog id given to both listener factories; their onClick acts only when built with this id.
     */
    private static final int DIALOG_ID_QSYNC_NOTIFICATION_SETTING = 4079250;
    /**
     * Request code for the app-level notification screen; its result skips the channel checks and
     * goes straight to onActionDone.
     */
    private static final int RESULT_CODE_LAUNCH_NOFI_SETTING = 1392;
    /**
     * Request codes for the two channel screens; each result sets the matching asked flag before
     * the remaining channel is checked.
     */
    private static final int RESULT_CODE_LAUNCH_NOFI_QSYNC = 1393;
    private static final int RESULT_CODE_LAUNCH_NOFI_IMPORT = 1394;

    /**
     * Result code set on the hosting activity in onActionDone, just before it finishes.
     */
    public static final int RESULT_CODE_DESTORY_ACTIVITY = 768;


    @Override
    protected String getFragmentUniqueID()
    {
        return "GlobalSettingsFragmentInit";
    }

    @Override
    protected boolean hasFragmentOptionsMenu()
    {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.setting_done, menu);
    }

    /**
     * Returns true for every item, but only action_done does work: after OK on the battery notice,
     * either the notification dialog or onActionDone runs.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem relatedItem)
    {
        if(relatedItem.getItemId() == R.id.action_done)
        {
            QBU_DialogManagerV2.showMessageDialog(getContext(), mActivity.getString(R.string.information), mActivity.getString(R.string.syncing_consumes_battery_power), android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    QBU_DialogMgr.getInstance().closeDialog();
                    if(isQsyncNotificationOff()){
                        showQsyncNotificationSetting();
                    }else {
                        onActionDone();
                    }
                }
            });
        }
        return true;
    }

    // 5664788 is the Qsync notification channel, 5664789 the import channel
    private boolean isQsyncNotificationOff(){
        return !QCL_NotificationHelper.isNotificationPermissionEnable(getContext()) || !QCL_NotificationHelper.isNotificationChannelEnabled(getContext(), String.valueOf(5664788)) || !QCL_NotificationHelper.isNotificationChannelEnabled(getContext(), String.valueOf(5664789));
    }

    private void showQsyncNotificationSetting(){
        String title = getString(R.string.allow_send_notification, getString(R.string.app_name));
        String message = getString(R.string.allow_synchronize_notification_explanation, getString(R.string.app_name), getString(R.string.synchronization), getString(R.string.subtitle_import));
        // The positive button opens settings for the first item that is off; the negative button
        // goes straight to onActionDone, so setup completes whichever button is pressed.
        QBU_DialogManagerV2.showMessageDialog(mActivity, title, message,false, "", null, R.string.str_go_to_settings_qsync, R.string.cancel, getDialogPositiveOnClickListener(DIALOG_ID_QSYNC_NOTIFICATION_SETTING), getDialogNegativeOnClickListener(DIALOG_ID_QSYNC_NOTIFICATION_SETTING));
    }

    /**
     * Serves both the dialog button and onActivityResult: a which of 5664788 or 5664789 opens that
     * channel's settings directly, while any other value, such as the button index the dialog
     * passes, opens the first disabled item in the order permission, then 5664788, then 5664789. A
     * listener built with any other dialog id does nothing.
     */
    public DialogInterface.OnClickListener getDialogPositiveOnClickListener(final int dialogId) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialogId == DIALOG_ID_QSYNC_NOTIFICATION_SETTING) {
                    switch (which) {
                        case 5664788:
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, QsyncApplication.mAppContext.getPackageName());
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, String.valueOf(5664788));
                            startActivityForResult(intent, RESULT_CODE_LAUNCH_NOFI_QSYNC);
                            break;
                        case 5664789:
                            Intent intentImport = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            intentImport.putExtra(Settings.EXTRA_APP_PACKAGE, QsyncApplication.mAppContext.getPackageName());
                            intentImport.putExtra(Settings.EXTRA_CHANNEL_ID, String.valueOf(5664789));
                            startActivityForResult(intentImport, RESULT_CODE_LAUNCH_NOFI_IMPORT);
                            break;
                        default:
                            if(!QCL_NotificationHelper.isNotificationPermissionEnable(getContext())){
                                // The app-level screen is started with
                                // RESULT_CODE_LAUNCH_NOFI_SETTING, whose result finishes setup
                                // without looking at the channels again.
                                Intent intent2Setting = getNotificationSettingIntent(QsyncApplication.mAppContext);
                                startActivityForResult(intent2Setting, RESULT_CODE_LAUNCH_NOFI_SETTING);
                            }else if(!QCL_NotificationHelper.isNotificationChannelEnabled(getContext(), String.valueOf(5664788))){
                                Intent intentChannelSetting = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                                intentChannelSetting.putExtra(Settings.EXTRA_APP_PACKAGE, QsyncApplication.mAppContext.getPackageName());
                                intentChannelSetting.putExtra(Settings.EXTRA_CHANNEL_ID, String.valueOf(5664788));
                                startActivityForResult(intentChannelSetting, RESULT_CODE_LAUNCH_NOFI_QSYNC);
                            }else if(!QCL_NotificationHelper.isNotificationChannelEnabled(getContext(), String.valueOf(5664789))){
                                Intent intentChannelSetting = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                                intentChannelSetting.putExtra(Settings.EXTRA_APP_PACKAGE, QsyncApplication.mAppContext.getPackageName());
                                intentChannelSetting.putExtra(Settings.EXTRA_CHANNEL_ID, String.valueOf(5664789));
                                startActivityForResult(intentChannelSetting, RESULT_CODE_LAUNCH_NOFI_IMPORT);
                            }
                            break;
                    }

                }
            }
        };
    }

    /**
     * Builds an intent for this app's notification settings; API 26 and above name the package
     * with EXTRA_APP_PACKAGE, older releases with the app_package and app_uid extras. Any
     * exception while building yields null.
     */
    public static Intent getNotificationSettingIntent(Context context){
        Intent intent = null;
        try {
            intent = new Intent();
            if (Build.VERSION.SDK_INT >= 26) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE,  context.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
        }catch (Exception e){
            e.printStackTrace();
            intent = null;
        }
        return intent;
    }

    /**
     * Cancel path: finishes setup without opening any settings, and only for the notification
     * dialog id.
     */
    public DialogInterface.OnClickListener getDialogNegativeOnClickListener(final int dialogId) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialogId == DIALOG_ID_QSYNC_NOTIFICATION_SETTING) {
                    onActionDone();
                }
            }
        };
    }

    /**
     * A channel screen sets its asked flag, then, if permission is on, the other channel is opened
     * if it is unasked and disabled, so this chain shows each channel at most once. The app-level
     * screen and request code 20501 finish setup directly; other codes are ignored. Example:
     * permission on, both channels off: the dialog opens 5664788 with code 1393; on return that
     * channel is marked and 5664789 opens with 1394; on that return onActionDone runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == RESULT_CODE_LAUNCH_NOFI_QSYNC || requestCode == RESULT_CODE_LAUNCH_NOFI_IMPORT){
            if(requestCode == RESULT_CODE_LAUNCH_NOFI_QSYNC){
                isAskedNotificationChannelQsync = true;
            }
            if(requestCode == RESULT_CODE_LAUNCH_NOFI_IMPORT){
                isAskedNotificationChannelImport = true;
            }
        }else if(requestCode == RESULT_CODE_LAUNCH_NOFI_SETTING || requestCode == 20501){
            onActionDone();
            return;
        }else{
            return;
        }
        // With permission still off, the channel screens are not retried and setup finishes.
        if(QCL_NotificationHelper.isNotificationPermissionEnable(getContext())){
            if(!isAskedNotificationChannelQsync && !QCL_NotificationHelper.isNotificationChannelEnabled(getContext(), String.valueOf(5664788))){
                getDialogPositiveOnClickListener(DIALOG_ID_QSYNC_NOTIFICATION_SETTING).onClick(null, 5664788);
                return;
            }else if(!isAskedNotificationChannelImport && !QCL_NotificationHelper.isNotificationChannelEnabled(getContext(), String.valueOf(5664789))){
                getDialogPositiveOnClickListener(DIALOG_ID_QSYNC_NOTIFICATION_SETTING).onClick(null, 5664789);
                return;
            }
        }
        // Reached when each channel is enabled or has already been shown once.
        onActionDone();
    }

    /**
     * Order of steps: default filters for the stored server, then pending pair folders, then the
     * result code and initializing flag, then WelcomeLoginServer is started with CLEAR_TOP and
     * this activity finishes.
     */
    private void onActionDone()
    {
        DebugLog.log("231125 - exec onActionDone");
        SharedPreferences sharedPrefs = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        String serverUniqueId = sharedPrefs.getString("folder_sync_server_uniqueid", null);
        
        // A null or empty server id skips the default filters, but the rest of the completion
        // still runs.
        if(serverUniqueId != null && !serverUniqueId.isEmpty())
        {
            FilterDirManager.getInstance(getContext()).addDefaultFilterStrings(serverUniqueId);
        }
        
        doPairFolderAddTask();
        getActivity().setResult(RESULT_CODE_DESTORY_ACTIVITY);
        setPreferenceInitializing(false);

        Intent i = new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra carries this class so the started screen can tell which page launched it.
        i.putExtra("launch_main_page_from", GlobalSettingsFragmentInit.class);
        i.setClass(getActivity(), WelcomeLoginServer.class);
        startActivity(i);

        getActivity().finish();
    }

    @Override
    protected int getIdFragmentContentLayout()
    {
        return R.layout.hd_widget_global_settings_init;
    }

    /**
     * mActivity is set before super.init runs, since the dialogs and onActionDone use it; the
     * bottom bar is shown only if the layout contains it.
     */
    @Override
    protected boolean init(ViewGroup layoutView)
    {
        mActivity = getActivity();
        View globalSettingInitBottomView=layoutView.findViewById(R.id.global_setting_init_bottom);
            if(globalSettingInitBottomView!=null){
                globalSettingInitBottomView.setVisibility(View.VISIBLE);
            }
        return super.init(layoutView);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public boolean processBackPressed()
    {
        return false;
    }
    
    @Override
    protected void onListNotifyDataSetChanged()
    {

    }

    @Override
    protected void onListNotifyChanged(boolean needRepaint)
    {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu)
    {}

    /**
     * Moves the folder pairs held by the static listener in PairFolderManageFragmentInit into
     * FolderSyncPairManager, and does nothing if that listener is null. The list is copied before
     * clearAllPairFolder so the items survive even if clearing empties the list getPairFolderList
     * returned. When the copy is empty nothing is added, yet the listener is still cleared.
     */
    protected void doPairFolderAddTask()
    {
        PairFolderManageFragmentInit.PairFolderInfoListener mPairFolderInfoListener = PairFolderManageFragmentInit.mPairFolderInfoListener;
        if(mPairFolderInfoListener == null)
        {
            return;
        }
        
        ArrayList<PairFolderInfo> pairFolderList = new ArrayList<PairFolderInfo>();
        pairFolderList.addAll(mPairFolderInfoListener.getPairFolderList());
        mPairFolderInfoListener.clearAllPairFolder();
         
        if(pairFolderList.size() > 0)
        {
            FolderSyncPairManager.getInstance(getContext()).PairFolderAdd(pairFolderList, null);
        }
    }
}
