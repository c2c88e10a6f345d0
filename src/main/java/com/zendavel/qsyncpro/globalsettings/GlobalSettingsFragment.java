package com.zendavel.qsyncpro.globalsettings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.IFDEF;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.broadcastreceiver.ExternalStorageReceiver;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.common.util.FailedReason;
import com.zendavel.qsyncpro.common.util.ItemProcessListenerInterface;
import com.zendavel.qsyncpro.commonModule.CommonDrawerActivity;
import com.zendavel.qsyncpro.commonType.QsyncStorageInfo;
import com.zendavel.qsyncpro.controller.FileController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.editserver.EditServerActivity;
import com.zendavel.qsyncpro.nasfilelist.BaseFileListFragment;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.preference.PreferenceActivity;
import com.zendavel.qsyncpro.serverlogin.ChoosePhotoAutoUploadServer;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailActivity2;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin2;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_ABI_Helper;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import com.lanmetro.debugtools.LogReporter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GlobalSettingsFragment extends BaseFileListFragment {
    /**
     * View tags that tell the shared click listeners which section a button belongs to. startInit
     * tags the three auto-upload "change" buttons with EVENT_QNAP, EVENT_QGENIE and EVENT_OPENIN
     * for changePhotoAutoUploadEvent, and buttonFolderSyncEvent switches on the two folder-sync
     * values.
     */
    private static final int EVENT_QNAP = 0;
    private static final int EVENT_QGENIE = 1;
    private static final int EVENT_OPENIN = 2;
    private static final int EVENT_FOLDERSYNC_CHANGE = 3;
    private static final int EVENT_FOLDERSYNC_RESET = 4;

    /**
     * Main settings store, opened as "qsync_preferences" in startInit. Most handlers in this class
     * read or write it, so none of them can run before startInit has set this field.
     */
    SharedPreferences preferences;
    /**
     * Separate "qgenie_initial_setting" store. Only its two don't-show-again flags are used here:
     * init() reads them to decide whether the reset-warnings row is shown, and the reset-warnings
     * row sets them back to 0.
     */
    SharedPreferences mPreferencesForQGenie;
    SwitchCompat SwitchCompatSmartDelete;
    SwitchCompat switchCompatShowHiddenFiles;
    SwitchCompat switchCompatViewer360Upload;
    CheckBox checkBoxAutoLogin;
    CheckBox checkBoxDisplayPhotoThumbOnListing;
    CheckBox checkBoxShowTransferStatusNotification;
    CheckBox checkBoxUseOriginalFilename;
    CheckBox checkBoxUseOriginalFilenameQGenie;
    CheckBox checkBoxWebDav;
    CheckBox checkBoxEnableDebugMessage;
    CheckBox checkBoxTextMarquee;
    CheckBox mCheckBoxPinTheLeftPanel;
    TextView cache_size;
    Button changeButton;
    Button changeButtonQGenie;
    Button changeButtonOpenin;
    @Deprecated
    TextView shareFromOtherAppserverTextView;
    @Deprecated
    TextView shareFromOtherAppfolderTextView;
    View mSetupNowFrameLayout;
    View setupnowFrameLayoutQGenie;
    View mSetupNowFrameLayoutOpenin;
    View mShareFromOtherAppContainer;
    View mShareFromOtherAppInfoContainer;
    View mAutoUploadPhotosInfoContainer;
    View mAutoUploadPhotosInfoContainerQGenie;
    View mAutoUploadPhotosFromPhotoGalleryContainer;
    Button pauseresumeButton;
    Button pauseResumeButtonQGenie;
    Button  foldersyncchangeButton;
    Button  foldersyncResetButton;
    Button  foldersyncRescanButton;
    TextView photoautouploadserverTextView;
    TextView photoautouploadfolderTextView;
    TextView photoautouploadselectalbumTextView;
    TextView photoautouploadserverTextViewQGenie;
    TextView photoautouploadselectalbumTextViewQGenie;
    TextView photoautouploadfolderTextViewQGenie;
    TextView local_folder_size_text;

    ConstraintLayout mLinearLayoutViewer360Enable;
    LinearLayout mLinearLayoutResetAllWarningMessages;
    LinearLayout linearLayoutWebDav;

    boolean mPaused = false;
    /**
     * Set by updatePhotoAutoUploadLayout from "pause_qgenie_photo_auto_upload" (1 means paused),
     * and chooses whether the pause/resume button shows "resume" or "pause".
     */
    boolean mQGenieAutoUploadPaused = false;
    /**
     * Set to true at the end of startInit, even when the try block there caught an exception, so
     * it marks that startInit has run, not that it finished without errors.
     */
    private boolean mInitFinish = false;
    /**
     * Album-source choices made in showSelectAlbum: 1 is all photo-library content, 2 camera roll
     * only, 3 a custom folder. onResume writes them to "auto_upload_select_folder" or
     * "auto_upload_select_folder_qgenie". They stay 0 until a choice is made, and
     * getSelectAlbumString shows 0 as the all-content label.
     */
    private int mServerAutoUploadSelectAlbumpolicy = 0;
    private int mQgenieAutoUploadSelectAlbumpolicy = 0;

    /**
     * Static, so it is shared by every instance of this fragment. It is true between onStart and
     * onStop, and the folder-sync stop callback checks it before touching views from a background
     * completion.
     */
    private static boolean mIsRunning = false;

    /**
     * Set to UPDATE_OVERWRITE_POLICY_DOWNLOAD by changeForDownloads when the download rule changes
     * while incomplete downloads exist.
     */
    private int mOverwritePolicyUpdateMode = 0;
    private static final int UPDATE_OVERWRITE_POLICY_UPLOAD = 0;
    private static final int UPDATE_OVERWRITE_POLICY_DOWNLOAD = 1;

    private String mPrevoiusDownloadFolderPath = "";
    /**
     * Display texts built by initVideoPlaybackResolution and initVideoPlaybackPlayer.
     * mChooseFolder holds the local path picked in the folder-sync chooser until onActivityResult
     * passes it on for request code 100.
     */
    private String mVideoResolutionString = "";
    private String mVideoPlayerString = "";
    private String mChooseFolder = "";

    /**
     * Container for the QID account rows. It stays null until startInit finds it, and
     * updateQidAccountUI returns at once while it is null.
     */
    private LinearLayout manageQIDUI = null;
    /**
     * Sign-in row, inflated once and reused. updateQidAccountUI removes it on every refresh and
     * adds it back only when no account rows were added.
     */
    private View signinQID = null;
    /**
     * One entry per account row that updateQidAccountUI has added to manageQIDUI, so the next
     * refresh can remove exactly those views before adding new ones.
     */
    private ArrayList<QID_AccountViewInfo> mQIDAccountListMap = new ArrayList<QID_AccountViewInfo>();
    private AlertDialog mQidSignoutDialog = null;
    private Thread mSignoutQidThread = null;
    /**
     * Created lazily, in startInit or in the sign-out thread, and used for QID sign-out in
     * signOutQidAccount.
     */
    private VlinkController1_1 mVlinkController = null;
    /**
     * Waiting-dialog handler from QBU_DialogManagerV2. In this class, message 1 shows the dialog
     * and message 2 hides it around a QID sign-out.
     */
    private Handler mProgressHandler = null;

    /**
     * Only read and written through isBackToFinish and setBackToFinish.
     */
    private boolean mIsBackToFinish = true;
    /**
     * One-shot scroll requests, set by callers through the setters before the fragment resumes.
     * onResume clears each flag before scrolling, so a request is carried out once.
     */
    private boolean mIsScrollToFileSizeLimit = false;
    private boolean mIsScrollToQuota = false;
    private boolean mIsScrollToSmartDelete = false;
    /**
     * Static and public, so other code can set them before this screen resumes. onResume acts only
     * when mShowUploadAllPhotoConfirm is true: mUploadFromNAS chooses between the server
     * auto-upload keys (true) and the "qgenie" keys (false), and both flags then go back to their
     * defaults.
     */
    public static boolean mUploadFromNAS = true;
    public static boolean mShowUploadAllPhotoConfirm = false;

    /**
     * A Handler built with no Looper argument is bound to the looper of the thread that creates
     * the fragment. getQidIconThread sends message 0 here after its downloads, so
     * updateQidAccountUI, which changes views, runs on that looper and not on the worker. An
     * exception is printed and the refresh ends without crashing.
     */
    public Handler updateQIDUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try{
                updateQidAccountUI();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Pairs a QID with the row view inflated for it, so that updateQidAccountUI can remove the
     * rows of the previous refresh from manageQIDUI before rebuilding the list.
     */
    private static final class QID_AccountViewInfo {
        private String accountId = "";
        private View accountView = null;

        public QID_AccountViewInfo(String accountId, View accountView) {
            this.accountId = accountId;
            this.accountView = accountView;
        }

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public View getAccountView() {
            return accountView;
        }

        public void setAccountView(View accountView) {
            this.accountView = accountView;
        }
    }

    /**
     * Account rows are tagged with their QID in updateQidAccountUI. The detail screen is opened
     * with that QID, no delete button and a modify button, under request code 10202, and
     * onActivityResult treats a result for 10202 as a sign-out request. A null view sends an empty
     * account.
     */
    private View.OnClickListener qidDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String account = "";
            if (v != null) {
                account = (String) v.getTag();
            }

            Intent intent = new Intent();
            intent.putExtra("ACCOUNT_INFO", account);
            intent.putExtra("SHOW_BTN_DELETE", false);
            intent.putExtra("SHOW_BTN_MODIFY", true);
            intent.setClass(mActivity, QBW_QidDetailActivity2.class);
            mActivity.startActivityForResult(intent, 10202);
        }
    };

    /**
     * Opens the QID login screen with both login flags set to false, under request code 10200.
     * onActivityResult only shows a debug toast for that result.
     */
    private View.OnClickListener manageQIDEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent customerIntent = new Intent();
            customerIntent.setClass(mActivity, QBW_QidLogin2.class);
            customerIntent.putExtra("LOGIN_ANOTHER_QID", false);
            customerIntent.putExtra("IS_INIT_LOGIN_QID", false);
            mActivity.startActivityForResult(customerIntent, 10200);
        }
    };

    /**
     * Saves the auto-login box as an int, 1 for checked and 0 for unchecked, because init()
     * compares the stored value with 1. The auto_login row flips the box before calling this, so
     * the value read here is the new state.
     */
    private View.OnClickListener autoLoginCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxAutoLogin.isChecked())
                editor.putInt("auto_login", 1).commit();
            else
                editor.putInt("auto_login", 0).commit();
        }
    };

    /**
     * Saves 1 or 0 under "show_transfer_status_notification". init() reads it with a default of 1,
     * so notifications are on until this is first unchecked.
     */
    private View.OnClickListener showTransferStatusNotificationCheckBoxEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxShowTransferStatusNotification.isChecked()) {
                editor.putInt("show_transfer_status_notification", 1).commit();
            } else {
                editor.putInt("show_transfer_status_notification", 0).commit();
                //Also clear notification UI
                CommonResource.updateNotification(mActivity);
            }
        }
    };

    /**
     * Saves the thumbnail choice and also sets SystemConfig.DISPLAY_PHOTO_THUMB, so code that
     * reads the static field sees the change without reading preferences again. init() reloads the
     * field with a default of 1.
     */
    private View.OnClickListener displayPhotoThumbOnListingCheckBoxEvent = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor =preferences.edit();
            if(checkBoxDisplayPhotoThumbOnListing.isChecked()){
                editor.putInt("display_photo_thumb_on_listing",1).commit();
                SystemConfig.DISPLAY_PHOTO_THUMB = 1;
            }else{
                editor.putInt("display_photo_thumb_on_listing",0).commit();
                SystemConfig.DISPLAY_PHOTO_THUMB = 0;
            }
        }
    };
    /**
     * Saves a boolean, not an int, under "show_hidden_files". It is reached through the switch's
     * checked listener set in initSwitchCompat, which also restores the switch from this key with
     * a default of false.
     */
    private View.OnClickListener showHiddenFilesCheckBoxEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (switchCompatShowHiddenFiles.isChecked())
                editor.putBoolean("show_hidden_files", true).commit();
            else
                editor.putBoolean("show_hidden_files", false).commit();
        }
    };
    /**
     * Saves the WebDAV flag as an int and sets SystemConfig.WEBDAV_TURNON. init() and
     * checkInvisibleUi both hide R.id.linearLayout_Webdav, so this runs only if that row is made
     * visible.
     */
    private View.OnClickListener webDavCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxWebDav.isChecked()) {
                editor.putInt("webdav_enable", 1).commit();
                SystemConfig.WEBDAV_TURNON = 1;
            } else {
                editor.putInt("webdav_enable", 0).commit();
                SystemConfig.WEBDAV_TURNON = 0;
            }
        }
    };
    /**
     * Saves "debug_toast" and sets SystemConfig.ENABLE_DEBUG_TOAST. init() hides the row that
     * toggles this box.
     */
    private View.OnClickListener enableDebugMessageCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxEnableDebugMessage.isChecked()) {
                editor.putInt("debug_toast", 1).commit();
                SystemConfig.ENABLE_DEBUG_TOAST = 1;
            } else {
                editor.putInt("debug_toast", 0).commit();
                SystemConfig.ENABLE_DEBUG_TOAST = 0;
            }
        }
    };

    /**
     * Found in startInit. listItemClickEvent checks them for null before calling the wifi-only and
     * charging-only handlers, which read them directly.
     */
    private SwitchCompat switchCompatWifiOnly;
    private SwitchCompat switchCompatChargingOnly;

    /**
     * Saves the wifi-only switch as a boolean, then calls showDialogRuleChange, which applies the
     * transfer rules at once and tells the user. It runs on every change of the switch, including
     * a change made by tapping its row.
     */
    private View.OnClickListener wifiOnlySwitchCompactEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("wifi_only", switchCompatWifiOnly.isChecked()).commit();
            showDialogRuleChange(true, false);
        }
    };

    /**
     * Same flow as the wifi-only handler, for "charging_only", passing (false, true) to
     * showDialogRuleChange so that the charging-only position is set.
     */
    private View.OnClickListener chargingOnlySwitchCompactEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("charging_only", switchCompatChargingOnly.isChecked()).commit();
            showDialogRuleChange(false, true);
        }
    };

    /**
     * Builds the internal-storage quota dialog: one human-readable entry per size from
     * QsyncStorageInfo.createAvailableSizeOption, then a "no limit" entry at the end. With three
     * sizes, positions 0 to 2 are sizes and position 3 is "no limit". Position 1 is highlighted
     * when no QsyncStorageInfo exists; otherwise the last saved position is highlighted.
     */
    private View.OnClickListener deviceSpaceEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final long availableTotalSize = QCL_StorageHelper.getTotalSize(mActivity, true);
            final long[] availableTotalSizeArray = QsyncStorageInfo.createAvailableSizeOption(mActivity, true);
            final List<String> optionTotalSizeList = new ArrayList<String>();
            String bytesToHuman = "";

            for (int i = 0; i < availableTotalSizeArray.length; i++) {
                bytesToHuman = QCL_FileSizeConvert.bytesToHuman(getActivity(), availableTotalSizeArray[i]);
                optionTotalSizeList.add(bytesToHuman);
            }

            optionTotalSizeList.add(getString(R.string.no_limited));

            final QsyncStorageInfo qsyncStorageInfo = SettingsManager.getInstance().getQsyncStorageInfo();
            int selected = 1;
            if (qsyncStorageInfo != null) {
                selected = qsyncStorageInfo.internalSDDialogSelectIndex;
            }

            QBU_DialogManagerV2.showSingleChoiceDialog(mActivity,
                    getString(R.string.sd_setting_space),
                    "",
                    optionTotalSizeList.toArray(new String[0]),
                    selected,
                    null,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (qsyncStorageInfo != null) {
                                qsyncStorageInfo.internalSDDialogSelectIndex = which;

                                // The appended "no limit" entry is the only position equal to the
                                // array length. It stores the full available size as the
                                // selection, and init() shows "no limit" whenever the selected
                                // size equals the total size.
                                if (which < availableTotalSizeArray.length) {
                                    qsyncStorageInfo.internalSDSelectSize = availableTotalSizeArray[which];
                                } else {
                                    qsyncStorageInfo.internalSDSelectSize = availableTotalSize;
                                }
                                qsyncStorageInfo.internalSDTotalSize = availableTotalSize;
                                SettingsManager.getInstance().writeJsonQsyncStorageInfo();
                            }

                            // The label takes the chosen entry's text directly. It changes even
                            // when QsyncStorageInfo is null and nothing was saved.
                            // updateExternalAndTotalSelectSizeDisplay then recomputes the combined
                            // total shown below it.
                            String selectSize = optionTotalSizeList.get(which);
                            TextView device_space_size = (TextView) getActivity().findViewById(R.id.device_space_size);
                            if (device_space_size != null) {
                                device_space_size.setText(selectSize);
                            }
                            updateExternalAndTotalSelectSizeDisplay();
                        }
                    },
                    null,
                    true,
                    true);
        }
    };

    /**
     * Same dialog as deviceSpaceEvent, for the external card and the external* fields of
     * QsyncStorageInfo.
     */
    private View.OnClickListener externalSDSpaceEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final long availableTotalSize = QCL_StorageHelper.getTotalSize(mActivity, false);
            // A total size of -1 is treated here as "card removed": a toast is shown and no dialog
            // opens.
            if(availableTotalSize == -1){
                Toast.makeText(mActivity,
                        getString(R.string.external_sd_was_removed), Toast.LENGTH_LONG).show();
                return;
            }
            final long[] availableTotalSizeArray = QsyncStorageInfo.createAvailableSizeOption(mActivity, false);
            final List<String> optionTotalSizeList = new ArrayList<String>();
            String bytesToHuman = "";

            for (int i = 0; i < availableTotalSizeArray.length; i++) {
                bytesToHuman = QCL_FileSizeConvert.bytesToHuman(getActivity(), availableTotalSizeArray[i]);
                optionTotalSizeList.add(bytesToHuman);
            }

            optionTotalSizeList.add(getString(R.string.no_limited));

            final QsyncStorageInfo qsyncStorageInfo = SettingsManager.getInstance().getQsyncStorageInfo();
            int selected = 1;
            if (qsyncStorageInfo != null) {
                selected = qsyncStorageInfo.externalSDDialogSelectIndex;
            }

            QBU_DialogManagerV2.showSingleChoiceDialog(mActivity,
                    getString(R.string.sd_setting_space),
                    "",
                    optionTotalSizeList.toArray(new String[0]),
                    selected,
                    null,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (qsyncStorageInfo != null) {
                                qsyncStorageInfo.externalSDDialogSelectIndex = which;

                                if (which < availableTotalSizeArray.length) {
                                    qsyncStorageInfo.externalSDSelectSize = availableTotalSizeArray[which];
                                } else {
                                    qsyncStorageInfo.externalSDSelectSize = availableTotalSize;
                                }
                                qsyncStorageInfo.externalSDTotalSize = availableTotalSize;
                                SettingsManager.getInstance().writeJsonQsyncStorageInfo();
                            }

                            // Unlike the internal dialog, the label here is set only by
                            // updateExternalAndTotalSelectSizeDisplay, which shows "no limit" when
                            // the selected size equals the total.
                            updateExternalAndTotalSelectSizeDisplay();
                        }
                    },
                    null,
                    true,
                    true);
        }
    };

    /**
     * Large-file transfer limit. The sizes are computed in int arithmetic before widening to long:
     * 1024 * 1024 * 100 = 104,857,600 bytes, and the largest, 1024 * 1024 * 800 = 838,860,800, is
     * still below Integer.MAX_VALUE, so nothing overflows. Long.MAX_VALUE at position 4 stands for
     * "no limit", and init() shows the no_limited text only when the stored position is 4.
     */
    private View.OnClickListener limitTransferFileSizeEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final long[] limitTransferArray = {
                    1024 * 1024 * 100,// 100 MB
                    1024 * 1024 * 200,// 200 MB
                    1024 * 1024 * 400,// 400 MB
                    1024 * 1024 * 800,// 800 MB
                    Long.MAX_VALUE    // No limited
            };

            final String[] limitTransferDisplayArray = {
                    QCL_FileSizeConvert.bytesToHuman(getContext(), limitTransferArray[0]),
                    QCL_FileSizeConvert.bytesToHuman(getContext(), limitTransferArray[1]),
                    QCL_FileSizeConvert.bytesToHuman(getContext(), limitTransferArray[2]),
                    QCL_FileSizeConvert.bytesToHuman(getContext(), limitTransferArray[3]),
                    getString(R.string.no_limited)
            };

            // Position 1 (200 MB) is the default. init() seeds the same pair on first run, so the
            // highlight matches the label.
            int selectPos = preferences.getInt("limit_transfer_size_pos", 1);

            QBU_DialogManagerV2.showSingleChoiceDialog(mActivity,
                    getString(R.string.set_large_file_limit),
                    "",
                    limitTransferDisplayArray,
                    selectPos,
                    null,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the byte size and the list position are saved. The position
                            // drives the label and the dialog highlight; the size is the value
                            // stored under "limit_transfer_size".
                            long limitSize = limitTransferArray[which];

                            preferences.edit().putLong("limit_transfer_size", limitSize).
                                    putInt("limit_transfer_size_pos", which).commit();

                            String selectSize = limitTransferDisplayArray[which];
                            TextView limitTransferRateText = (TextView) getActivity().findViewById(R.id.limitTransferRateText);
                            if (limitTransferRateText != null) {
                                limitTransferRateText.setText(selectSize);
                            }

                            // After a change, every server that has paired sync folders gets its
                            // own worker thread. The thread loads the sync items that the size
                            // limit held back from the transfer database and starts each one
                            // again. The stored action type is an ordinal, turned back into a
                            // TypeCode through values(). A null id set starts nothing.
                            QBW_ServerController serverController = new QBW_ServerController(mActivity);
                            FolderSyncPairManager syncPairMgr = FolderSyncPairManager.getInstance(mActivity);
                            Set<String> serverUniqueIdSet = syncPairMgr.getPairFolderServerUniqueIdSet();
                            if (serverUniqueIdSet != null) {
                                for (final String item : serverUniqueIdSet) {
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            QCL_Server server = serverController.getServer(item);
                                            ArrayList<FileItem> fileList = TransferManager.getInstance().getDBTransferLimitTransferSizeList(server, TransferStatusDefineValue.TypeCode.TYPE_SYNC);
                                            if (fileList != null) {
                                                for (FileItem fileItem : fileList) {
                                                    int ordinal = fileItem.getActionType();
                                                    TransferManager.getInstance().getTransferService().startItem(TransferStatusDefineValue.TypeCode.values()[ordinal], fileItem);
                                                }
                                            }
                                        }
                                    });
                                    thread.start();
                                }
                            }

                        }
                    },
                    null,
                    true,
                    true);
        }
    };

    /**
     * Saves the switch state when the switch exists, then reads the stored value back to choose
     * the toast, so the message always matches what is saved, with false as the default.
     */
    private View.OnClickListener smartDeleteEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(SwitchCompatSmartDelete !=null){
                SharedPreferences.Editor editor = preferences.edit();
                if (SwitchCompatSmartDelete.isChecked())
                    editor.putBoolean("pref_global_setting_smart_delete", true).commit();
                else
                    editor.putBoolean("pref_global_setting_smart_delete", false).commit();
            }

            String toastMessange = "";
            if(preferences.getBoolean("pref_global_setting_smart_delete", false)){
                toastMessange = getString(R.string.enabled_smart_delete);
            }else{
                toastMessange = getString(R.string.disable_smart_delete);
            }
            Toast.makeText(mActivity, toastMessange, Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Photo auto-upload keeps the original file name when "photo_upload_use_original_filename" is
     * 1. The "qgenie" variant below uses its own key, and onResume binds the same keys to a check
     * box when it sets up a new upload.
     */
    private View.OnClickListener useOriginalFilenameCheckBoxEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxUseOriginalFilename.isChecked())
                editor.putInt("photo_upload_use_original_filename", 1).commit();
            else
                editor.putInt("photo_upload_use_original_filename", 0).commit();
        }
    };

    private View.OnClickListener useQGenieOriginalFilenameCheckBoxEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxUseOriginalFilenameQGenie.isChecked())
                editor.putInt("qgenie_photo_upload_use_original_filename", 1).commit();
            else
                editor.putInt("qgenie_photo_upload_use_original_filename", 0).commit();
        }
    };

    /**
     * The view tag set in startInit chooses the section. Nothing happens when no server is stored.
     * The EVENT_QNAP and EVENT_QGENIE tags, and any other value, open showSelectAlbum for the
     * matching policy. EVENT_OPENIN opens ChoosePhotoAutoUploadServer with chooseFrom "OpenIn",
     * the current server and FLAG_ACTIVITY_CLEAR_TOP. Only that last case uses the Intent created
     * here.
     */
    private View.OnClickListener changePhotoAutoUploadEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QBW_ServerController serverController = new QBW_ServerController(getContext());
            int deviceType = (Integer) v.getTag();
            ArrayList<QCL_Server> storedServerList = serverController.getServerList();
            if (storedServerList != null && storedServerList.size() > 0) {
                Intent intent = new Intent();
               switch (deviceType){
                   case EVENT_QNAP:
                       showSelectAlbum(EVENT_QNAP);
                       break;
                   case EVENT_QGENIE:
                       showSelectAlbum(EVENT_QGENIE);
                       break;
                   case EVENT_OPENIN:
                       intent.putExtra("chooseFrom", "OpenIn");
                       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       intent.putExtra("server", mServer);
                       intent.setClass(mActivity, ChoosePhotoAutoUploadServer.class);
                       startActivity(intent);
                       break;
                   default:
                       showSelectAlbum(EVENT_QNAP);
                       break;
               }
            }
        }

    };

    /**
     * Saves the marquee flag and sets SystemConfig.titleTextEllipsizeMarqueeEnable. The row calls
     * this with a null view, which is fine because only the check box state is read.
     */
    private View.OnClickListener textMarqueeCheckBoxEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxTextMarquee.isChecked()) {
                editor.putInt("filelist_text_marquee", 1).commit();
                SystemConfig.titleTextEllipsizeMarqueeEnable = 1;
            } else {
                editor.putInt("filelist_text_marquee", 0).commit();
                SystemConfig.titleTextEllipsizeMarqueeEnable = 0;
            }
        }
    };

    /**
     * Saves "show_viewer360", which initSwitchCompat restores with a default of true. init() hides
     * the row on devices that report x86_64 support.
     */
    private View.OnClickListener viewer360CheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (switchCompatViewer360Upload.isChecked())
                editor.putBoolean("show_viewer360", true).commit();
            else
                editor.putBoolean("show_viewer360", false).commit();
        }
    };
    /**
     * The tag chooses the action. EVENT_FOLDERSYNC_CHANGE opens the folder-sync directory chooser
     * and keeps the chosen path in mChooseFolder for the request-100 result.
     * EVENT_FOLDERSYNC_RESET asks for confirmation with a check box for also deleting the remote
     * folder.
     */
    private View.OnClickListener buttonFolderSyncEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int deviceType = (Integer) v.getTag();
            switch (deviceType) {
                case EVENT_FOLDERSYNC_CHANGE:
                    ChooseFolderWithPermission.gotoChooseFolderSyncDirectory(false, mActivity, mServer, preferences, new ChooseFolderWithPermission.IChooseFolderCallback() {
                        @Override
                        public void onChooseFolderResult(String localPath, View.OnClickListener listener) {
                            mChooseFolder = localPath;
                        }
                    });
                    break;
                case EVENT_FOLDERSYNC_RESET:
                    // A one-element array, because the anonymous checked listener can only capture
                    // an effectively final local but still has to record the check box state for
                    // the "yes" handler.
                    final boolean[] isCheckRemoveRemoteFolderSyncFolder = {false};
                    QBU_DialogManagerV2.showMessageDialog(mActivity,
                            getResources().getString(R.string.warning),
                            getResources().getString(R.string.notify_disable_sync_folder),
                            true,
                            getString(R.string.notify_disable_sync_folder_with_delete_remote_folder, "Qsync/Mobile"),
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    isCheckRemoveRemoteFolderSyncFolder[0] = isChecked;
                                }
                            },
                            android.R.string.yes,
                            android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    StopFolderSyncAndUpdateUI(isCheckRemoveRemoteFolderSyncFolder[0]);
                                }
                            },
                            null);
                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the root view and host activity, and takes the current server from the host when it
     * implements IServer. The view lookups and preference reads happen later, in startInit, which
     * onStart calls.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mActivity = getActivity();

        if (mActivity instanceof IServer) {
            mServer = ((IServer) mActivity).getServer();
        }

        setHasOptionsMenu(true);

        return true;
    }

    /**
     * Removes the ExternalStorageReceiver callback that init() registers under the same
     * getFragmentUniqueID key, so the receiver no longer calls back into this fragment.
     */
    @Override
    protected void deinit() {
        ExternalStorageReceiver.getInstance().removeExternalStorageListenerCallback(getFragmentUniqueID());
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_global_settings;
    }

    /**
     * Also used as the ExternalStorageReceiver callback key in init() and deinit().
     */
    @Override
    protected String getFragmentUniqueID() {
        return "GlobalSettingsFragment";
    }

    /**
     * Returns false, so this screen does not consume a back press.
     */
    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected void onListNotifyChanged(boolean loading) {

    }

    @Override
    protected void onListNotifyDataSetChanged() {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.setting);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    /**
     * msg.what selects the edit type passed to EditServerActivity.createIntentByType. The server
     * is read again from the stored list by the current unique id, so the edit screen gets the
     * stored copy. The result comes back under 10203.
     */
    private Handler gotoEditNasHandlerByType = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            QBW_ServerController serverController = new QBW_ServerController(mActivity);
            QCL_Server server = serverController.getServer(mServer.getUniqueID());
            Intent intent = EditServerActivity.createIntentByType(getContext(), server, false, msg.what);
            startActivityForResult(intent, 10203);
        }
    };

    private View.OnClickListener regionByEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
            Intent intent = new Intent(activity, QBU_RegionSettingActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener filterSettingsEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The host is cast to QBU_Toolbar to push the filter fragment, so this only works from
            // a host of that type.
            FilterSettingsFragment fragment = new FilterSettingsFragment();
            ((QBU_Toolbar) mActivity).addFragmentToMainContainer(fragment, true);
        }
    };

    private View.OnClickListener clearEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cache is deleted first, and then a worker thread measures what is left and
            // updates the "used" label.
            CacheParse.deleteCache(mActivity);
            startGetCacheSizeThread();
        }
    };

    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.finish();
        }
    };

    private RadioGroup.OnCheckedChangeListener checkEvent = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        }
    };

    /**
     * Looks the button up by its own id. While the finger is down or moving, the button takes the
     * pressed text color; on any other action, a button whose text contains the welcome-page label
     * goes back to black and any other button to the normal color. Returning false lets the normal
     * click handling run as well.
     */
    private View.OnTouchListener touchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Button btn = (Button) v.findViewById(v.getId());
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
                btn.setTextColor(getResources().getColor(R.color.btnPublicTextColor_Press));
            else {
                if (btn.getText().toString().contains(getResources().getString(R.string.btn_welcomepage)))
                    btn.setTextColor(Color.BLACK);
                else
                    btn.setTextColor(getResources().getColor(R.color.btnPublicTextColor));
            }
            return false;
        }
    };

    /**
     * Shows the progress dialog when processing starts and hides it on failure, completion or
     * cancel.
     */
    private ItemProcessListenerInterface processListener = new ItemProcessListenerInterface() {
        @Override
        public void onProcessingStarted() {
            showProgressDialog(true, false, true, null);
        }

        @Override
        public void onProcessingFailed(FailedReason reason) {
            showProgressDialog(false, false, true, null);
        }

        @Override
        public void onProcessingComplete() {
            showProgressDialog(false, false, true, null);
        }

        @Override
        public void onProcessingCancelled() {
            showProgressDialog(false, false, true, null);
        }

    };

    /**
     * Lists R.array.limit_droplist with the stored "folder_size" position (default 0) checked.
     * Tapping the current position does nothing and leaves the dialog open; another position is
     * saved by checkDownloadFolderSelectedSize, which also rewrites the label, and then the dialog
     * closes.
     */
    private View.OnClickListener folderSizeEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int type = preferences.getInt("folder_size", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.folder_size);
            builder.setSingleChoiceItems(R.array.limit_droplist, type, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (type != item) {
                        checkDownloadFolderSelectedSize(item);
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Builds the interval labels as "value unit" from two parallel string arrays matched by index,
     * with the debug arrays appended when IFDEF.DEBUG_ONLY.ENABLE_AUTOSYNC_DEBUG_OPTION is set.
     * checkSelectPosValid replaces a stored position that falls outside the release list.
     */
    private View.OnClickListener mAutoSyncIntervalOnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int storedType = preferences.getInt("auto_sync_interval_pos", 0);

            List<String> globalValueStringList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist)));
            List<String> globalValueUnitStringList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist_unit)));

            if (IFDEF.DEBUG_ONLY.ENABLE_AUTOSYNC_DEBUG_OPTION) {
                globalValueStringList.addAll(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist_debug)));
                globalValueUnitStringList.addAll(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist_unit_debug)));
            }
            final int type = checkSelectPosValid(storedType);

            List<String> displayValueList = new ArrayList<String>();
            for (int i = 0; i < globalValueStringList.size(); i++)
                displayValueList.add(globalValueStringList.get(i) + " " + globalValueUnitStringList.get(i));

            String[] displayValueArray = displayValueList.toArray(new String[0]);
            // From Android 12 (API 31), exact alarms need user permission. When it is missing, the
            // system's permission page for this package is opened instead of the dialog, and this
            // click ends, so the user taps the row again after granting. The Settings field is
            // read by reflection, and the finally block logs on every path through this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                if (!alarmManager.canScheduleExactAlarms()){
                    try {
                        Field fieldIntent = Settings.class.getField("ACTION_REQUEST_SCHEDULE_EXACT_ALARM");
                        if (fieldIntent != null) {
                            Uri packageUri = Uri.parse("package:com.zendavel.qsyncpro");
                            String actionName = (String) fieldIntent.get(null);
                            Intent intent = new Intent(actionName, packageUri);
                            startActivity(intent);
                        }
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                    }finally {
                        DebugLog.log("android.permission.SCHEDULE_EXACT_ALARM not granted");
                    }
                    return;
                }
            }

            // Picking the current position does nothing; any other position goes to
            // checkAutoSyncIntervalSelected, which saves it and schedules or cancels auto sync.
            QBU_DialogManagerV2.showSingleChoiceDialog(mActivity,
                    getString(R.string.sett_auto_sync_interval_title),
                    "",
                    displayValueArray,
                    type,
                    null,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (type != item) {
                                checkAutoSyncIntervalSelected(item);
                            }
                        }
                    },
                    null,
                    true,
                    true);
            }

    };

    /**
     * Sorting type index into R.array.sorting_type_name_lists, default 0. The label is updated
     * before the index is saved under "file_list_sorting_type", and reselecting the current item
     * keeps the dialog open.
     */
    private View.OnClickListener fileSortByEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int type = preferences.getInt("file_list_sorting_type", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.file_sort_by);
            builder.setSingleChoiceItems(R.array.sorting_type_name_lists, type, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (type != item) {
                        setFileSortByString((TextView) mRootView.findViewById(R.id.file_sort_by_text), item);

                        preferences.edit().putInt("file_list_sorting_type", item).commit();

                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Same pattern as the sort-type dialog, for "file_list_sorting_direction" and
     * R.array.sorting_direction_name_lists.
     */
    private View.OnClickListener sortOrderEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int type = preferences.getInt("file_list_sorting_direction", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.sort_order);
            builder.setSingleChoiceItems(R.array.sorting_direction_name_lists, type, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (type != item) {
                        setSortOrderString((TextView) mRootView.findViewById(R.id.sort_order_text), item);

                        preferences.edit().putInt("file_list_sorting_direction", item).commit();

                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Same pattern for "upload_after_edit", whose default position is 2, both here and in
     * startInit.
     */
    private View.OnClickListener uploadPolicyAfterEditEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int type = preferences.getInt("upload_after_edit", 2);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.always_upload_the_modified_file_to_nas);
            builder.setSingleChoiceItems(R.array.upload_after_edit_lists, type, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (type != item) {
                        setUploadAfterEditString((TextView) mRootView.findViewById(R.id.upload_after_edit_text), item);

                        preferences.edit().putInt("upload_after_edit", item).commit();

                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Same pattern for "video_quality_rule" with default 2. setVideoQualityString also copies a
     * valid index into SystemConfig.VIDEO_QUALITY_RULE.
     */
    private View.OnClickListener videoQualityEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int type = preferences.getInt("video_quality_rule", 2);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.str_rule_video_quality);
            builder.setSingleChoiceItems(R.array.video_quality_name_lists, type, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (type != item) {
                        setVideoQualityString((TextView) mRootView.findViewById(R.id.video_quality_text), item);

                        preferences.edit().putInt("video_quality_rule", item).commit();

                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

        }
    };

    /**
     * Flips the static SystemConfig.PIN_THE_LEFT_PANEL rather than reading the check box, saves
     * it, and then brings the check box and, when the host implements IDrawerSetInfo, the
     * landscape drawer mode in line with it.
     */
    private View.OnClickListener pinTheLeftPanelEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (SystemConfig.PIN_THE_LEFT_PANEL) {
                SystemConfig.PIN_THE_LEFT_PANEL = false;
                preferences.edit().putBoolean("pin_the_left_panel", false).commit();
            } else {
                SystemConfig.PIN_THE_LEFT_PANEL = true;
                preferences.edit().putBoolean("pin_the_left_panel", true).commit();
            }

            if (mCheckBoxPinTheLeftPanel != null) {
                mCheckBoxPinTheLeftPanel.setChecked(SystemConfig.PIN_THE_LEFT_PANEL);
            }

            if (mActivity instanceof IDrawerSetInfo) {
                ((IDrawerSetInfo) mActivity).setDisplayFixSlideMenuOnLandscapeMode(SystemConfig.PIN_THE_LEFT_PANEL);
            }
        }
    };

    /**
     * Passed to SyncFileManager.WaitForDeleteFolderSyncFolder. Messages are handled only when this
     * handler runs on the main looper, because showProgressDialog changes views; exceptions are
     * printed and dropped.
     */
    private Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try{
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    return;
                }

                switch (msg.what) {
                    case 1: // show progress dialog
                        showProgressDialog(true, false, false, null);
                        break;

                    case 2: // cancel progress dialog
                        showProgressDialog(false, false, true, null);
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Called on every onStart, so views, labels and listeners are found and set again each time
     * the screen becomes visible. Both preference stores are opened first, because everything that
     * follows reads them.
     */
    private void startInit() {
        try {
            preferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
            mPreferencesForQGenie = mActivity.getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE);

            cache_size = (TextView) mRootView.findViewById(R.id.cache_size);
            checkBoxAutoLogin = (CheckBox) mRootView.findViewById(R.id.checkBoxAutoLogin);
            switchCompatShowHiddenFiles = (SwitchCompat) mRootView.findViewById(R.id.switchCompatShowHiddenFiles);
            checkBoxDisplayPhotoThumbOnListing = (CheckBox) mRootView.findViewById(R.id.checkBox_DisplayPhotoThumbOnListing);
            checkBoxShowTransferStatusNotification = (CheckBox) mRootView.findViewById(R.id.checkBoxShowTransferStatusNotification);
            checkBoxWebDav = (CheckBox) mRootView.findViewById(R.id.checkBoxWebDav);
            checkBoxEnableDebugMessage = (CheckBox) mRootView.findViewById(R.id.checkBoxEnableDebugMessage);

            // Each label shows the stored list position through a setter that checks the range, so
            // an out-of-range stored value leaves the label as it is instead of throwing.
            TextView file_sort_by_text = (TextView) mRootView.findViewById(R.id.file_sort_by_text);
            if (file_sort_by_text != null) {
                int pos = preferences.getInt("file_list_sorting_type", 0);
                setFileSortByString(file_sort_by_text, pos);
            }

            TextView sort_order_text = (TextView) mRootView.findViewById(R.id.sort_order_text);
            if (sort_order_text != null) {
                int pos = preferences.getInt("file_list_sorting_direction", 0);
                setSortOrderString(sort_order_text, pos);
            }

            TextView upload_after_edit_text = (TextView) mRootView.findViewById(R.id.upload_after_edit_text);
            if (upload_after_edit_text != null) {
                int pos = preferences.getInt("upload_after_edit", 2);
                setUploadAfterEditString(upload_after_edit_text, pos);
            }

            mCheckBoxPinTheLeftPanel = (CheckBox) mRootView.findViewById(R.id.checkBox_pinTheLeftPanel);
            if (mCheckBoxPinTheLeftPanel != null) {
                // The check box follows the static SystemConfig flag, not the stored preference,
                // matching pinTheLeftPanelEvent.
                mCheckBoxPinTheLeftPanel.setChecked(SystemConfig.PIN_THE_LEFT_PANEL);
            }

            switchCompatWifiOnly = (SwitchCompat) mRootView.findViewById(R.id.switchCompatWifiOnly);
            switchCompatChargingOnly = (SwitchCompat) mRootView.findViewById(R.id.switchCompatChargingOnly);

            checkBoxUseOriginalFilename = (CheckBox) mRootView.findViewById(R.id.checkBoxUseOriginalFilename);
            // QNAP auto upload frame layout
            mAutoUploadPhotosFromPhotoGalleryContainer = mRootView.findViewById(R.id.auto_upload_photos_from_photo_gallery_container);
            mAutoUploadPhotosInfoContainer = mRootView.findViewById(R.id.auto_upload_photos_info_container);
            photoautouploadserverTextView = (TextView) mRootView.findViewById(R.id.photoautouploadserverTextView);
            photoautouploadfolderTextView = (TextView) mRootView.findViewById(R.id.photoautouploadfolderTextView);
            photoautouploadselectalbumTextView = (TextView) mRootView.findViewById(R.id.photoautouploadselectalbumTextView);
            // QGenie auto upload frame layout
            mAutoUploadPhotosInfoContainerQGenie = mRootView.findViewById(R.id.auto_upload_photos_info_container_qgenie);
            photoautouploadfolderTextViewQGenie = (TextView) mRootView.findViewById(R.id.photoautouploadfolderTextView_qgenie);
            photoautouploadserverTextViewQGenie = (TextView) mRootView.findViewById(R.id.photoautouploadserverTextView_qgenie);
            checkBoxUseOriginalFilenameQGenie  = (CheckBox) mRootView.findViewById(R.id.checkBoxUseOriginalFilename_qgenie);
            photoautouploadselectalbumTextViewQGenie = (TextView) mRootView.findViewById(R.id.photoautouploadselectalbumTextView_qgenie);

            changeButton = (Button) mRootView.findViewById(R.id.changeButton);

            checkBoxTextMarquee = (CheckBox) mRootView.findViewById(R.id.checkBox_TextMarquee);
            switchCompatViewer360Upload = (SwitchCompat) mRootView.findViewById(R.id.switchCompatViewer360);
            mLinearLayoutViewer360Enable = (ConstraintLayout) mRootView.findViewById(R.id.viewer360_setting);
            SwitchCompatSmartDelete = (SwitchCompat) mRootView.findViewById(R.id.switchCompatSmartDelete);
            // Share from other app frame layout
            mShareFromOtherAppContainer = mRootView.findViewById(R.id.share_from_other_app_container);
            mShareFromOtherAppInfoContainer = mRootView.findViewById(R.id.share_from_other_app_info_container);
            shareFromOtherAppserverTextView = (TextView) mRootView.findViewById(R.id.photoautouploadserverTextView_openin);
            shareFromOtherAppfolderTextView = (TextView) mRootView.findViewById(R.id.photoautouploadfolderTextView_openin);

            changeButtonOpenin = (Button) mRootView.findViewById(R.id.changeButton_openin);
            if (changeButtonOpenin != null) {
                // The EVENT_* tags let one listener serve all three "change" buttons;
                // changePhotoAutoUploadEvent reads them back as Integer.
                changeButtonOpenin.setTag(EVENT_OPENIN);
                changeButtonOpenin.setOnClickListener(changePhotoAutoUploadEvent);
            }
            mSetupNowFrameLayoutOpenin = mRootView.findViewById(R.id.setupnowFrameLayout_openin);

            if (changeButton != null) {
                changeButton.setTag(EVENT_QNAP);
                changeButton.setOnClickListener(changePhotoAutoUploadEvent);
            }

            changeButtonQGenie = (Button) mRootView.findViewById(R.id.changeButton_qgenie);
            if (changeButtonQGenie != null) {
                changeButtonQGenie.setTag(EVENT_QGENIE);
                changeButtonQGenie.setOnClickListener(changePhotoAutoUploadEvent);
            }

            mSetupNowFrameLayout = mRootView.findViewById(R.id.setupnowFrameLayout);
            setupnowFrameLayoutQGenie = mRootView.findViewById(R.id.setupnowFrameLayout_qgenie);
            local_folder_size_text = (TextView) mRootView.findViewById(R.id.Local_folder_size_text);

            // The stored interval position is checked with checkSelectPosValid before indexing the
            // label lists. For example, a stored 11 in a release build with fewer entries becomes
            // 1 and is saved again.
            int type = preferences.getInt("auto_sync_interval_pos", 0);
            List<String> intervalValueStringList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist)));
            List<String> intervalValueUnitStringList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist_unit)));

            if (IFDEF.DEBUG_ONLY.ENABLE_AUTOSYNC_DEBUG_OPTION) {
                intervalValueStringList.addAll(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist_debug)));
                intervalValueUnitStringList.addAll(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist_unit_debug)));
            }

            type = checkSelectPosValid(type);

            TextView limitTransferRateIntervalText = (TextView) mRootView.findViewById(R.id.auto_sync_interval_text);
            if (limitTransferRateIntervalText != null) {
                limitTransferRateIntervalText.setText(getString(R.string.sett_auto_sync_interval_time) + " : "
                        + intervalValueStringList.get(type)
                        + " "
                        + intervalValueUnitStringList.get(type));
            }

            initVideoPlaybackResolution();
            initVideoPlaybackPlayer();

            // Created once per fragment instance; startInit can run several times, and these lazy
            // checks keep the first controller and waiting-dialog handler.
            if (mVlinkController == null) {
                mVlinkController = new VlinkController1_1(mActivity);
            }

            if (mProgressHandler == null) {
                mProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, "", false, null);
            }
            manageQIDUI = (LinearLayout) mRootView.findViewById(R.id.manage_qid);

            // Avatar downloads start on a worker thread, while updateQidAccountUI at once shows
            // the rows with whatever icons are already cached; the worker asks for a second
            // refresh when it is done.
            getQidIconThread();
            updateQidAccountUI();

            View llMigrateNas = mRootView.findViewById(R.id.migrate_nas);
            if(llMigrateNas!=null){
                llMigrateNas.setVisibility(View.GONE);
            }

            // init() restores the remaining preference-backed views and registers the storage and
            // folder-sync callbacks. It needs the fields found above, so it must run after them.
            init();

            // TransferManager is initialized here only when no instance exists yet, with the host
            // activity and current server.
            if(TransferManager.getInstance() == null)
            {
                TransferManager.initialize(mActivity, mServer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log(e);
        }catch (Error e) {
            DebugLog.log(e);
        }

        mInitFinish = true;

        preferences.edit();
		int folderSizeValue = preferences.getInt("folder_size", 0);
        // Rows that dispatch through listItemClickEvent. Ids missing from the current layout are
        // skipped by the null check. This loop runs after init(), so for R.id.viewer360_setting it
        // replaces the row listener that linkSwitchCompatToOuterLayout set.
        int[] needOnClickLayoutId = {
                R.id.folder_size,
                R.id.auto_sync_interval,
                R.id.setupnowFrameLayout_foldersync,
                R.id.folder_path,
                R.id.clear_cache,
                R.id.region_setting,
                R.id.filter_ext_file_name_setting,
                R.id.auto_login,
                R.id.browsing_photo_size,
                R.id.TextMarquee_setting,
                R.id.viewer360_setting,
                R.id.photo_display_with_thumbnail_lists,
                R.id.file_sort_by,
                R.id.sort_order,
                R.id.upload_after_edit,
                R.id.linearLayout_Webdav,
                R.id.video_quality,
                R.id.linearLayout_VideoPlaybackResolution,
                R.id.linearLayout_ShowDebugMessage,
                R.id.for_uploads,
                R.id.for_downloads,
                R.id.display_tansfer_notification_bar,
                R.id.playback_resolution,
                R.id.playback_player,
                R.id.setupnowbtn,
                R.id.setupnowbtn_qgenie,
                R.id.setupnowbtn_openin,
                R.id.auto_upload_photos_use_original_filename,
                R.id.auto_upload_photos_use_original_filename_qgenie,
                R.id.linearLayout_ResetAllWarningMessages,
                R.id.pinLeftPanel,
                R.id.preference_setting,
                R.id.share_from_other_app_container,
                R.id.setupnowFrameLayout_foldersync,
                R.id.device_space,
                R.id.external_sd_space,
                R.id.limit_transfer_file_size,
                R.id.migrate_nas
        };

        for (int i = 0; i < needOnClickLayoutId.length; ++i) {
            View needOnClickView = mRootView.findViewById(needOnClickLayoutId[i]);
            if (needOnClickView != null) {
                needOnClickView.setOnClickListener(listItemClickEvent);
            }
        }

        // Hidden after the listeners are bound, so these rows keep a listener but cannot be tapped
        // while gone.
        int[] needInvisibleUIIdArray = {
                R.id.folder_path,
                R.id.linearLayout_Webdav,
                R.id.setup_qgenie
        };

        for (int i = 0; i < needInvisibleUIIdArray.length; ++i) {
            checkInvisibleUi(needInvisibleUIIdArray[i]);
        }
    }

    /**
     * Runs only when the debug interval options are off. A stored position outside the release
     * list is replaced by 1 and saved through checkAutoSyncIntervalSelected, which also
     * reschedules auto sync; the valid position is returned.
     */
    private int checkSelectPosValid(int type) {
        final String[] globalValueString = getResources().getStringArray(R.array.limit_intrvallist);
        if(!IFDEF.DEBUG_ONLY.ENABLE_AUTOSYNC_DEBUG_OPTION){
            if(type>=globalValueString.length){
                type = 1;
                checkAutoSyncIntervalSelected(type);
            }
        }
        return type;
    }

    private View.OnClickListener listItemClickEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The first switch handles the switch views themselves, which arrive here from the
            // checked listeners set in initSwitchCompat with the switch passed as the view.
            switch (v.getId()) {
                case R.id.switchCompatChargingOnly:
                    if (switchCompatChargingOnly != null) {
                        chargingOnlySwitchCompactEvent.onClick(v);
                    }
                    break;
                case R.id.switchCompatShowHiddenFiles:
                    showHiddenFilesCheckBoxEvent.onClick(v);
                    break;
                case R.id.switchCompatSmartDelete:
                    smartDeleteEvent.onClick(v);
                    break;
                case R.id.switchCompatViewer360:
                    viewer360CheckBoxEvent.onClick(v);
                    break;
                case R.id.switchCompatWifiOnly:
                    if (switchCompatWifiOnly != null) {
                        wifiOnlySwitchCompactEvent.onClick(v);
                    }
                    break;
            }
            // The second switch handles the row ids bound in startInit. Rows that carry a check
            // box flip the box first and then call its handler, which reads isChecked and so saves
            // the new state.
            switch (v.getId()) {
                case R.id.folder_size:
                    folderSizeEvent.onClick(null);
                    break;
                case R.id.auto_sync_interval:
                    mAutoSyncIntervalOnClickEvent.onClick(null);
                    break;
                case R.id.clear_cache:
                    clearEvent.onClick(null);
                    break;
                case R.id.filter_ext_file_name_setting:
                    filterSettingsEvent.onClick(null);
                    break;
                case R.id.auto_login:
                    if (checkBoxAutoLogin != null) {
                        checkBoxAutoLogin.setChecked(!checkBoxAutoLogin.isChecked());
                        autoLoginCheckBoxEvent.onClick(checkBoxAutoLogin);
                    }
                    break;
                case R.id.display_tansfer_notification_bar:
                    if (checkBoxShowTransferStatusNotification != null) {
                        checkBoxShowTransferStatusNotification.setChecked(!checkBoxShowTransferStatusNotification.isChecked());
                        showTransferStatusNotificationCheckBoxEvent.onClick(checkBoxShowTransferStatusNotification);
                    }
                    break;
                case R.id.upload_after_edit:
                    uploadPolicyAfterEditEvent.onClick(null);
                    break;
                case R.id.auto_upload_photos_use_original_filename:
                    if (checkBoxUseOriginalFilename != null) {
                        checkBoxUseOriginalFilename.setTag(0);
                        checkBoxUseOriginalFilename.setChecked(!checkBoxUseOriginalFilename.isChecked());
                        useOriginalFilenameCheckBoxEvent.onClick(checkBoxUseOriginalFilename);
                    }
                    break;
                case R.id.auto_upload_photos_use_original_filename_qgenie:
                    if (checkBoxUseOriginalFilenameQGenie != null) {
                        checkBoxUseOriginalFilenameQGenie.setTag(1);
                        checkBoxUseOriginalFilenameQGenie.setChecked(!checkBoxUseOriginalFilenameQGenie.isChecked());
                        useQGenieOriginalFilenameCheckBoxEvent.onClick(checkBoxUseOriginalFilenameQGenie);
                    }
                    break;
                case R.id.pinLeftPanel:
                    pinTheLeftPanelEvent.onClick(null);
                    break;
                // Puts the four flags back to the values that init() treats as "show the message"
                // (1 for the two main-store keys, 0 for the two "qgenie" keys), so init() keeps
                // the row hidden until one of them is turned off again.
                case R.id.linearLayout_ResetAllWarningMessages:
                    if (mLinearLayoutResetAllWarningMessages != null) {
                        mLinearLayoutResetAllWarningMessages.setVisibility(View.GONE);
                    }
                    preferences.edit().putInt("show_realtime_transcode_warning_message", 1).commit();
                    preferences.edit().putInt("show_open_video_message", 1).commit();
                    mPreferencesForQGenie.edit().putInt("qgenie_dont_show_again_wifi", 0).commit();
                    mPreferencesForQGenie.edit().putInt("qgenie_dont_show_again_admin", 0).commit();

                    QBU_DialogManagerV2.showMessageDialog(mActivity, "", getString(R.string.setup_is_complete));

                    break;
                case R.id.region_setting:
                    regionByEvent.onClick(null);
                    break;
                case R.id.for_uploads:
                    chooseForUploads();
                    break;
                case R.id.for_downloads:
                    chooseForDownloads();
                    break;
                case R.id.folder_path:
                    changeFolderPath();
                    break;
                case R.id.browsing_photo_size:
                    chooseBrowsingPhotoSize();
                    break;
                case R.id.device_space:
                    deviceSpaceEvent.onClick(v);
                    break;
                case R.id.external_sd_space:
                    externalSDSpaceEvent.onClick(v);
                    break;
                case R.id.limit_transfer_file_size:
                    limitTransferFileSizeEvent.onClick(v);
                    break;
                case R.id.TextMarquee_setting:
                    if (checkBoxTextMarquee != null) {
                        checkBoxTextMarquee.setChecked(!checkBoxTextMarquee.isChecked());
                        textMarqueeCheckBoxEvent.onClick(null);
                    }
                    break;
                case R.id.viewer360_setting:
                    if (switchCompatViewer360Upload != null) {
                        switchCompatViewer360Upload.setChecked(!switchCompatViewer360Upload.isChecked());
                        viewer360CheckBoxEvent.onClick(null);
                    }
                    break;
                case R.id.linearLayout_Webdav:
                    if (checkBoxWebDav != null) {
                        checkBoxWebDav.setChecked(!checkBoxWebDav.isChecked());
                        webDavCheckBoxEvent.onClick(checkBoxWebDav);
                    }
                    break;
                case R.id.linearLayout_ShowDebugMessage:
                    if (checkBoxEnableDebugMessage != null) {
                        checkBoxEnableDebugMessage.setChecked(!checkBoxEnableDebugMessage.isChecked());
                        enableDebugMessageCheckBoxEvent.onClick(checkBoxEnableDebugMessage);
                    }
                    break;
                case R.id.file_sort_by:
                    fileSortByEvent.onClick(null);
                    break;
                case R.id.sort_order:
                    sortOrderEvent.onClick(null);
                    break;
                case R.id.video_quality:
                    videoQualityEvent.onClick(null);
                    break;
                case R.id.playback_resolution:
                    videoResolutionByEvent.onClick(null);
                    break;
                case R.id.playback_player:
                    videoPlayerByEvent.onClick(null);
                    break;
                case R.id.setupnowbtn:
                    setupPhotoAutoUploadEvent.onClick(null);
                    break;
                case R.id.setupnowbtn_openin:
                    setupShareFromOtherAppEvent.onClick(null);
                    break;
                // Opens PreferenceActivity with the current server and FLAG_ACTIVITY_CLEAR_TOP.
                case R.id.preference_setting:
                    Intent intent = new Intent();
                    intent.putExtra("server", mServer);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(mActivity, PreferenceActivity.class);
                    mActivity.startActivity(intent);
                    break;
                case R.id.photo_display_with_thumbnail_lists:
                    if (checkBoxDisplayPhotoThumbOnListing != null) {
                        checkBoxDisplayPhotoThumbOnListing.setChecked(!checkBoxDisplayPhotoThumbOnListing.isChecked());
                        displayPhotoThumbOnListingCheckBoxEvent.onClick(checkBoxDisplayPhotoThumbOnListing);
                    }
                    break;
                // startInit hides this row. The dialog's positive handler is empty.
                case R.id.migrate_nas:

                    QBU_DialogManagerV2.showAlertDialog(mActivity, getString(R.string.migrate_to_another_nas), 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, null);

                    break;
            }
        }
    };

    public static boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Asks SyncFileManager to stop every folder sync, with mOnSetFolderSync as the completion
     * callback. Only when the request is accepted does it record "folder_sync_stopping" as true,
     * which makes updateFolderSyncLayout disable the change and reset buttons, and clear
     * "folder_sync_problem_dialog_show".
     */
    @Deprecated
    private void StopFolderSyncAndUpdateUI(boolean isRemoveRemoteFolderSyncFolder) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
        if (syncFileManager.StopAllFolderSync(null, mOnSetFolderSync, isRemoveRemoteFolderSyncFolder)) {
            preferences.edit()
                    .putBoolean("folder_sync_stopping", true)
                    .putBoolean("folder_sync_problem_dialog_show", false)
                    .commit();

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null && !mActivity.isDestroyed()) {
                        updateFolderSyncLayout();
                    }
                }
            });
        }
    }

    /**
     * Called by SyncFileManager when the stop has finished, on a thread that may not be the main
     * one. It looks up the folder-sync monitor server for the QID. When remote deletion was asked
     * for and that server exists, it takes a session and waits for the remote folder to be
     * deleted, driving progressDialogHandler meanwhile.
     */
    private SyncFileManager.OnSetFolderSync mOnSetFolderSync = new SyncFileManager.OnSetFolderSync() {
        @Override
        public void onStopFinish(String qid, boolean isRemoveLocalFolderSyncFolder, boolean isRemoveRemoteFolderSyncFolder) {
            QBW_ServerController serverController = new QBW_ServerController(getContext());
            QCL_Server server = serverController.getMonitorServer(qid, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
            if (server == null) {
                DebugLog.log("Error @GlobalSettingFragment, server is null");
            }

            if (isRemoveRemoteFolderSyncFolder && server != null) {
                QBW_CommandResultController commandResultController = new QBW_CommandResultController();
                QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, commandResultController);
                SyncFileManager syncFileManager = SyncFileManager.getInstance(getContext());
                syncFileManager.WaitForDeleteFolderSyncFolder(session, progressDialogHandler, 10);
            }

            Activity activity = getActivity();
            // mIsRunning is checked again inside the runnable, because the fragment can stop
            // between posting and running.
            if (activity != null && mIsRunning) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isDestroyed() && mIsRunning) {
                            updateFolderSyncLayout();
                            Toast.makeText(mActivity, getString(R.string.setup_is_complete), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    };

    /**
     * Registered with SyncFileManager in init() and cleared in onDestroy. When a folder sync
     * finishes starting, it refreshes the folder-sync buttons and shows "setup is complete" if the
     * activity is still alive.
     */
    public SyncFileManager.OnSetFolderSync mOnSetStartFolderSync = new SyncFileManager.OnSetFolderSync() {
        @Override
        public void onStopFinish(String qid, boolean isRemoveLocalFolderSyncFolder, boolean isRemoveRemoteFolderSyncFolder) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isDestroyed()) {
                            updateFolderSyncLayout();
                            Toast.makeText(mActivity, getString(R.string.setup_is_complete), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    };

    /**
     * Setting up auto upload only records the album-source choice for the server policy; onResume
     * applies it.
     */
    private View.OnClickListener setupPhotoAutoUploadEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSelectAlbum(EVENT_QNAP);
        }
    };

    /**
     * Opens the server chooser for sharing from other apps, with chooseFrom "OpenIn", and only
     * when at least one server is stored.
     */
    private View.OnClickListener setupShareFromOtherAppEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            QBW_ServerController serverController = new QBW_ServerController(getContext());
            ArrayList<QCL_Server> storedServerList = serverController.getServerList();
            if (storedServerList != null && storedServerList.size() > 0) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("server", mServer);
                intent.putExtra("chooseFrom", "OpenIn");
                intent.setClass(mActivity, ChoosePhotoAutoUploadServer.class);
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener doneEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Twelve labels: positions 0 to 4 are plain resolutions, 5 to 9 the same resolutions with
     * on-the-fly transcoding, 10 the original and 11 "always ask". The checked position comes from
     * the stored code through convertResolutionToIndex only when
     * "remember_video_playback_resolution" is 1; otherwise it is 11.
     */
    private View.OnClickListener videoResolutionByEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String[] videoResolutionArray = new String[]{
                    getString(R.string.rule_video_quality_240p),
                    getString(R.string.str_rule_video_quality_360p),
                    getString(R.string.rule_video_quality_480p),
                    getString(R.string.str_rule_video_quality_720p),
                    getString(R.string.rule_video_quality_1080p),
                    getString(R.string.rule_video_quality_240p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                    getString(R.string.str_rule_video_quality_360p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                    getString(R.string.rule_video_quality_480p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                    getString(R.string.str_rule_video_quality_720p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                    getString(R.string.rule_video_quality_1080p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                    getString(R.string.str_rule_video_quality_original),
                    getString(R.string.always_ask_me)
            };

            int rememberVideoPlaybackResolution = preferences.getInt("remember_video_playback_resolution", 0);
            int position = 11; // Always ask me
            if (rememberVideoPlaybackResolution == 1) {
                position = convertResolutionToIndex(preferences.getInt("video_playback_resolution", 0));
            }
            final int oldSelected = position;

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.video_playback_resolution);
            builder.setSingleChoiceItems(videoResolutionArray, position, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (oldSelected != item) {
                        setVideoResolutionByString((TextView) mRootView.findViewById(R.id.video_resolution_text), item);

                        // The position is turned back into a stored code; position 7, for example,
                        // gives 4099. Position 11 gives -1, which turns the remember flag off and
                        // keeps the old code, so "always ask" wins without losing the previous
                        // choice.
                        int resolution = convertIndexToResolution(item);
                        if (resolution >= 0) {
                            preferences.edit().putInt("video_playback_resolution", resolution).commit();
                            preferences.edit().putInt("remember_video_playback_resolution", 1).commit();
                        } else {
                            preferences.edit().putInt("remember_video_playback_resolution", 0).commit();
                        }

                        dialog.dismiss();
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Player choice index into R.array.video_player_lists, default 3, which
     * initVideoPlaybackPlayer shows as "always ask".
     */
    private View.OnClickListener videoPlayerByEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int type = preferences.getInt("video_playback_player", 3);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.video_playback_player);
            builder.setSingleChoiceItems(R.array.video_player_lists, type, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (type != item) {
                        setVideoPlayerByString((TextView) mRootView.findViewById(R.id.video_playback_player_text), item);

                        preferences.edit().putInt("video_playback_player", item).commit();

                        dialog.dismiss();
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Picks a download-folder limit that fits the free space. If the previous position does not
     * fit, the positions above it are tried in order and the first that fits is saved; when none
     * fits, the last position is saved. For example, with a previous position of 1 and five
     * values, positions 2, 3 and 4 are tried, and 4 is stored if none fits. A previous position
     * that fits is stored unchanged.
     */
    class OutOfSpaceClickPositiveButtonListener implements QBU_MessageDialog.onClickPositiveButtonListener {
        int mPreviousSelection = 0;

        public OutOfSpaceClickPositiveButtonListener(int previousSelection) {
            mPreviousSelection = previousSelection;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            int selectedValue = 0;

            if (!CommonResource.checkDownloadFolderAvailableSizeFromIndex(mActivity, 0, mPreviousSelection)) {
                selectedValue = getResources().getStringArray(R.array.limit_value).length - 1;
                for (int index = mPreviousSelection + 1; index < getResources().getStringArray(R.array.limit_value).length; index++) {
                    if (CommonResource.checkDownloadFolderAvailableSizeFromIndex(mActivity, 0, index)) {
                        selectedValue = index;
                        break;
                    }
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("folder_size", selectedValue);
                editor.commit();
            } else {
                selectedValue = mPreviousSelection;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("folder_size", selectedValue);
                editor.commit();
            }
        }
    }

    /**
     * Reads all stored QIDs and, on a worker thread, downloads each avatar that has no cached icon
     * file yet. The loop stops early when the activity is finishing or the network is down. The
     * worker owns the cursor and closes it, and in every case it then sends message 0 so that
     * updateQidAccountUI runs on the handler's looper.
     */
    public void getQidIconThread() {
        try {
            QCL_QidInfoDatabaseManager db = new QCL_QidInfoDatabaseManager(getActivity(), "qsync_db", null, 4);
            Cursor cursor = db.query();
            if (cursor != null) {
                cursor.moveToFirst();
                final int count = cursor.getCount();
                if (count > 0) {
                    Thread getQidIconThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (count > 0) {
                                    do {
                                        if (getActivity().isFinishing()) {
                                            break;
                                        }
                                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                                            break;
                                        }

                                        // Download the avatar if it is not cached yet
                                        String qid = cursor.getString(cursor.getColumnIndex("qid"));
                                        String qidAvatarLink = QCL_CloudUtil.getQIDAvatarLink(getActivity(), qid);
                                        File iconFile = QCL_CloudUtil.getQIDIconPath(getActivity(), qid);
                                        if (iconFile != null) {
                                            if (!iconFile.exists()) {
                                                QCL_HelperUtil.getFileFromServer(iconFile, qidAvatarLink, false);
                                            }
                                        }
                                        cursor.moveToNext();
                                    } while (!cursor.isAfterLast());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }

                            updateQIDUIHandler.sendEmptyMessage(0);
                        }
                    });
                    getQidIconThread.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the account list from the QID database. It removes the sign-in row and every row
     * recorded in mQIDAccountListMap, inflates one row per stored QID, and adds the sign-in row
     * back only when no account row was added, so calling it again does not duplicate rows.
     */
    private void updateQidAccountUI() {
        if (manageQIDUI == null) {
            return;
        }

        Cursor cursor = null;
        if (mQIDAccountListMap == null) {
            mQIDAccountListMap = new ArrayList<QID_AccountViewInfo>();
        }

        QCL_QidInfoDatabaseManager db = new QCL_QidInfoDatabaseManager(getActivity(), "qsync_db", null, 4);

        try {
            if (signinQID == null) {
                signinQID = View.inflate(mActivity, R.layout.qbu_custom_setting_signin_qid_item, null);
            }
            if (manageQIDUI != null) {
                manageQIDUI.removeView(signinQID);
            }

            if (mQIDAccountListMap == null) {
                mQIDAccountListMap = new ArrayList<QID_AccountViewInfo>();
            }

            cursor = db.query();

            if (cursor != null) {
                cursor.moveToFirst();
                final int count = cursor.getCount();

                if (mQIDAccountListMap != null && mQIDAccountListMap.size() > 0) {
                    for (int i = 0; i < mQIDAccountListMap.size(); i++) {
                        View accountView = mQIDAccountListMap.get(i).getAccountView();
                        if (accountView != null) {
                            if (manageQIDUI != null) {
                                manageQIDUI.removeView(accountView);
                            }
                        }
                    }

                    mQIDAccountListMap.clear();
                    mQIDAccountListMap = null;
                    mQIDAccountListMap = new ArrayList<QID_AccountViewInfo>();
                }

                if (count > 0) {
                    do {
                        String qidId = cursor.getString(cursor.getColumnIndex("qid"));
                        View accountLayout = View.inflate(mActivity, R.layout.qbu_custom_setting_qid_account_item, null);
                        QID_AccountViewInfo accountItem = new QID_AccountViewInfo(qidId, accountLayout);

                        mQIDAccountListMap.add(accountItem);

                        TextView accountTextView = (TextView) accountLayout.findViewById(R.id.qid_account_info);
                        String qidUserName = QCL_CloudUtil.getNickInfo(getActivity(), qidId);
                        // Falls back to the QID itself when no nickname is stored; the first
                        // character of the result becomes the letter shown in place of an avatar.
                        if (qidUserName == null || qidUserName.isEmpty()) {
                            qidUserName = qidId;
                        }
                        if (accountTextView != null) {
                            accountTextView.setText(qidUserName);
                        }

                        // Display user icon with short name
                        StringBuffer qidNickNameWordBuffer = new StringBuffer(qidUserName);
                        TextView shortNicknameTextView = (TextView) accountLayout.findViewById(R.id.short_nickname);
                        if (shortNicknameTextView != null) {
                            String firstNameWord = String.valueOf(qidNickNameWordBuffer.charAt(0));
                            shortNicknameTextView.setText(firstNameWord);
                        }

                        ImageView accountIcon = (ImageView) accountLayout.findViewById(R.id.accout_img);
                        ImageView accountTransparentIcon = (ImageView) accountLayout.findViewById(R.id.accout_img_transparent);
                        if (accountIcon != null) {
                            File fileIcon = QCL_CloudUtil.getQIDIconPath(getActivity(), qidId);

                            // A cached icon file replaces the letter and shows the transparent
                            // overlay; without one, the overlay is hidden and the letter stays.
                            if (fileIcon != null && fileIcon.exists()) {
                                String filePath = fileIcon.getAbsolutePath();
                                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                accountIcon.setImageBitmap(bitmap);

                                if (shortNicknameTextView != null) {
                                    shortNicknameTextView.setVisibility(View.GONE);
                                }
                                if (accountTransparentIcon != null) {
                                    accountTransparentIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (accountTransparentIcon != null) {
                                    accountTransparentIcon.setVisibility(View.GONE);
                                }
                            }
                        }

                        LinearLayout linearLayoutQIDInfo = (LinearLayout) accountLayout.findViewById(R.id.qid_account_area);
                        if (linearLayoutQIDInfo != null) {
                            // The QID tag is what qidDetailClickListener passes to the detail
                            // screen.
                            linearLayoutQIDInfo.setTag(qidId);
                            linearLayoutQIDInfo.setOnClickListener(qidDetailClickListener);
                        }

                        if (manageQIDUI != null) {
                            manageQIDUI.addView(accountLayout);
                        }

                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                }
            }

            if (manageQIDUI != null) {  // Add sign in QID
                signinQID.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        manageQIDEvent.onClick(null);
                    }
                });

                if (mQIDAccountListMap == null ||  mQIDAccountListMap.size() == 0) {
                    TextView signInTextView = (TextView)signinQID.findViewById(R.id.qid_signin);
                    signInTextView.setText(getString(R.string.qid_add));
                    manageQIDUI.addView(signinQID);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        db.close();
        db = null;
    }

    /**
     * An empty or null QID, or no network, ends the sign-out at once, the second case with a
     * toast. Nothing happens while mProgressHandler is null.
     */
    private void signOutQidAccount(String qid, boolean keepDevice) {
        if (qid == null || qid.equals("")) {
            return;
        }

        if (!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            return;
        }

        if(mProgressHandler != null)
        {
            mProgressHandler.sendEmptyMessage(1);
            // Runs on a worker thread. When devices are not kept, a message dialog explains that
            // they cannot be deleted; otherwise clearCloudDeviceBelongType resets their QID data.
            // The QID is then signed out, its servers' cloud link info and cloud device list are
            // cleared, and the account list is refreshed and the progress dialog hidden back on
            // the UI thread.
            mSignoutQidThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (mVlinkController == null) {
                        mVlinkController = new VlinkController1_1(mActivity);
                    }
                    Context context = getContext();
                    QBW_ServerController serverController = new QBW_ServerController(context);
                    ArrayList < QCL_Server > storedServerList = serverController.getServerList(qid);
                    if (!keepDevice) {
                        QBU_DialogManagerV2.showMessageDialog(mActivity,
                                getString(R.string.str_note),
                                getString(R.string.message_qid_can_not_delete_device));
                    } else {
                        clearCloudDeviceBelongType(qid);
                    }
                    if (qid != null && !qid.isEmpty()) {
                        QCL_CloudInfo vCloudKeyInfo = new QCL_CloudInfo("", qid, "");
                        mVlinkController.signOutQid(vCloudKeyInfo, true);
                        QBW_CloudLinkInfoManager.getInstance().clearServerCloudLinkInfoByQid(storedServerList);
                    }
                    QCL_CloudUtil.deleteCloudDeviceListFromDB(getActivity(), qid);
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity != null && !mActivity.isDestroyed()) {
                                    updateQidAccountUI();
                                    if (mProgressHandler != null) {
                                        mProgressHandler.sendEmptyMessage(2);
                                    }
                                }
                            }
                        });
                    }
                }
            };
            mSignoutQidThread.start();
        }
    }

    /**
     * Resets the QID data of each server tied to the QID and writes each one back with
     * updateServerNoChangeOrderToDB, which keeps the stored server order.
     */
    private void clearCloudDeviceBelongType(String qid) {
        Context context = getContext();
        QBW_ServerController serverController = new QBW_ServerController(context);
        ArrayList<QCL_Server> list = serverController.getServerList(qid);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).resetQIDInfo();
            serverController.updateServerNoChangeOrderToDB(list.get(i).getUniqueID(), list.get(i));
        }
    }

    /**
     * The field is cleared only when the dialog was showing.
     */
    private void closeQidSignoutDialog() {
        if (mQidSignoutDialog != null && mQidSignoutDialog.isShowing()) {
            mQidSignoutDialog.dismiss();
            mQidSignoutDialog = null;
        }
    }

    /**
     * Both buttons only close the dialog; setCancelable(false) keeps it open until one of them is
     * pressed.
     */
    private void showDialogTransferRuleChange() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.str_transfer_tasks_rule_change_message).setCancelable(false).setPositiveButton(R.string.str_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.str_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Applies the wifi-only and charging-only rules at once with the current network state, then
     * shows a note that the rule has changed.
     */
    private void showDialogRuleChange(boolean isWifiOnly, boolean isChargingOnly) {
        boolean networkIsWifi = QCL_NetworkCheck.isNetworkAvailable(getContext());
        TransferManager.getInstance().transferRuleBySettings(networkIsWifi, false, isWifiOnly, isChargingOnly);
        QBU_DialogManagerV2.showMessageDialog(mActivity, "", getString(R.string.str_wifi_only_rule_change_message));
    }

    /**
     * Shows the external quota and the combined total. Without an inserted card, or without
     * storage info, the external label shows zero bytes; a selection equal to the card's total
     * shows "no limit". The total comes from SettingsManager.getTotalQsyncAvailableSize.
     */
    private void updateExternalAndTotalSelectSizeDisplay() {
        boolean isInsertExternalSD = ExternalStorageReceiver.getInstance().isInsertExternalSD(getContext());
        long totalQsyncAvailableSize = 0;
        QsyncStorageInfo qsyncStorageInfo = SettingsManager.getInstance().getQsyncStorageInfo();
        totalQsyncAvailableSize = SettingsManager.getInstance().getTotalQsyncAvailableSize(getContext());

        String selectDisplaySize = "";
        TextView externalSdSpaceSizeTextView = (TextView) getActivity().findViewById(R.id.external_sd_space_size);
        if (externalSdSpaceSizeTextView != null) {
            if (isInsertExternalSD == true && qsyncStorageInfo != null) {
                if (qsyncStorageInfo.externalSDTotalSize == qsyncStorageInfo.externalSDSelectSize) {
                    selectDisplaySize = getString(R.string.no_limited);
                } else {
                    selectDisplaySize = QCL_FileSizeConvert.bytesToHuman(mActivity, qsyncStorageInfo.externalSDSelectSize);
                }
            } else {
                selectDisplaySize = QCL_FileSizeConvert.bytesToHuman(mActivity, 0L);
            }

            externalSdSpaceSizeTextView.setText(selectDisplaySize);
        }

        TextView syncUseSpaceSize_total = (TextView) getActivity().findViewById(R.id.sync_use_quota_total);
        if (syncUseSpaceSize_total != null) {
            String total = QCL_FileSizeConvert.bytesToHuman(mActivity, totalQsyncAvailableSize);
            syncUseSpaceSize_total.setText(total);
        }
    }

    /**
     * Shows the stored values in the remaining views and registers the listeners, starting with
     * the preference row, which is shown only when SyncFileManager has a login server.
     */
    private void init() {
        LinearLayout preferenceLayout = (LinearLayout) mActivity.findViewById(R.id.preference);
        if (preferenceLayout != null) {
            if (mActivity == null || SyncFileManager.getInstance(mActivity).getLoginServer() == null) {
                preferenceLayout.setVisibility(View.GONE);
            } else {
                preferenceLayout.setVisibility(View.VISIBLE);
            }
        }

        int type = preferences.getInt("folder_size", 0);

        // Called with false, these only show the stored rule and copy it into SystemConfig; true
        // is used only when the user changes the rule.
        changeForUploads(false);
        changeForDownloads(false);
        changeBrowsingPhotoSize(false);

        TextView videoQualityTextView = (TextView) mRootView.findViewById(R.id.video_quality_text);
        setVideoQualityString(videoQualityTextView, preferences.getInt("video_quality_rule", 2));

        if (preferences.getInt("auto_login", 0) == 1) {
            if (checkBoxAutoLogin != null) {
                checkBoxAutoLogin.setChecked(true);
            }
        } else {
            if (checkBoxAutoLogin != null) {
                checkBoxAutoLogin.setChecked(false);
            }
        }

        // Uses a default of 1, so the notification box starts checked when the key was never
        // written.
        if (preferences.getInt("show_transfer_status_notification", 1) == 1) {
            if (checkBoxShowTransferStatusNotification != null) {
                checkBoxShowTransferStatusNotification.setChecked(true);
            }
        } else {
            if (checkBoxShowTransferStatusNotification != null) {
                checkBoxShowTransferStatusNotification.setChecked(false);
            }
        }
        // initSwitchCompat must run before linkSwitchCompatToOuterLayout: the outer rows only flip
        // their switches, and the checked listeners added first are what save the change.
        initSwitchCompat();
        linkSwitchCompatToOuterLayout();

        if(QCL_ABI_Helper.isSupported("x86_64")){
            if(mLinearLayoutViewer360Enable!=null){
                mLinearLayoutViewer360Enable.setVisibility(View.GONE);
            }
        } else {
            if(mLinearLayoutViewer360Enable!=null){
                mLinearLayoutViewer360Enable.setVisibility(View.VISIBLE);
            }
        }

        // Same "no limit" rule as the external label: a selected size equal to the total is shown
        // as no_limited. Nothing is shown when no storage info exists.
        QsyncStorageInfo qsyncStorageInfo = SettingsManager.getInstance().getQsyncStorageInfo();
        if (qsyncStorageInfo != null) {
            String selectDisplaySize = "";
            if (qsyncStorageInfo.internalSDTotalSize == qsyncStorageInfo.internalSDSelectSize) {
                selectDisplaySize = getString(R.string.no_limited);
            } else {
                selectDisplaySize = QCL_FileSizeConvert.bytesToHuman(mActivity, qsyncStorageInfo.internalSDSelectSize);
            }

            TextView device_space_size = (TextView) getActivity().findViewById(R.id.device_space_size);
            if (device_space_size != null) {
                device_space_size.setText(selectDisplaySize);
            }

            updateExternalAndTotalSelectSizeDisplay();
        }

        // Registered under getFragmentUniqueID and removed in deinit. Both events can arrive off
        // the UI thread, so they refresh the labels through runOnUiThread. A mount first updates
        // the card's available size in SettingsManager so the labels use the new total.
        ExternalStorageReceiver.getInstance().setExternalStorageListenerCallback(getFragmentUniqueID(), new ExternalStorageReceiver.ExternalStorageListener() {
            @Override
            public void onSDCardEject(String internalDCardPath) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isDestroyed()) {
                                updateExternalAndTotalSelectSizeDisplay();
                            }
                        }
                    });
                }
            }

            @Override
            public void onSDCardMounted(final String externalRootPath, String externalPermissionSharePrefKey, boolean isFirstInsertSDCardStatusChanged) {

                SettingsManager.getInstance().updateExternalSDAvailableSize(getContext());
                BaseFileListFragment.IRunOnUiThreadCallback callback = new BaseFileListFragment.IRunOnUiThreadCallback() {
                    @Override
                    public void run() {
                        updateExternalAndTotalSelectSizeDisplay();
                    }
                };

                GlobalSettingsFragment.this.runOnUiThread(callback);
            }
        });

        // On first run, the limit is seeded as 200 MB at position 1 (1024 * 1024 * 200 =
        // 209,715,200 bytes), matching the highlight that limitTransferFileSizeEvent uses.
        if (!preferences.contains("limit_transfer_size")) {
            preferences.edit().putLong("limit_transfer_size", 1024 * 1024 * 200).putInt("limit_transfer_size_pos", 1).commit();
        }
        long limitTransferSize = preferences.getLong("limit_transfer_size", 1024 * 1024 * 200); // default:200M
        int limitTransferSizePos = preferences.getInt("limit_transfer_size_pos", 1); //default: pos=1
        String selectSize = "";
        if (limitTransferSizePos == 4) {
            selectSize = getString(R.string.no_limited);
        } else {
            selectSize = QCL_FileSizeConvert.bytesToHuman(getActivity(), limitTransferSize);
        }

        TextView limitTransferRateText = (TextView) getActivity().findViewById(R.id.limitTransferRateText);
        if (limitTransferRateText != null) {
            limitTransferRateText.setText(selectSize);
        }

        if (preferences.getInt("photo_upload_use_original_filename", 0) == 1) {
            if (checkBoxUseOriginalFilename != null) {
                checkBoxUseOriginalFilename.setChecked(true);
            }
        } else {
            if (checkBoxUseOriginalFilename != null) {
                checkBoxUseOriginalFilename.setChecked(false);
            }
        }

        if (preferences.getInt("qgenie_photo_upload_use_original_filename", 0) == 1) {
            if (checkBoxUseOriginalFilenameQGenie != null) {
                checkBoxUseOriginalFilenameQGenie.setChecked(true);
            }
        } else {
            if (checkBoxUseOriginalFilenameQGenie != null){
                checkBoxUseOriginalFilenameQGenie.setChecked(false);
            }
        }

        // Defaults to 1 and is copied into SystemConfig before the check box is set, so the static
        // field and the box agree.
        SystemConfig.DISPLAY_PHOTO_THUMB = preferences.getInt("display_photo_thumb_on_listing", 1);
        if(SystemConfig.DISPLAY_PHOTO_THUMB == 1){
            if (checkBoxDisplayPhotoThumbOnListing != null){
                checkBoxDisplayPhotoThumbOnListing.setChecked(true);
            }
        }else {
            if (checkBoxDisplayPhotoThumbOnListing != null){
                checkBoxDisplayPhotoThumbOnListing.setChecked(false);
            }
        }

        if (preferences.getInt("filelist_text_marquee", 1) == 1) {
            if (checkBoxTextMarquee != null) {
                checkBoxTextMarquee.setChecked(true);
            }
        } else {
            if (checkBoxTextMarquee != null) {
                checkBoxTextMarquee.setChecked(false);
            }
        }

        linearLayoutWebDav = (LinearLayout) mRootView.findViewById(R.id.linearLayout_Webdav);
        if (linearLayoutWebDav != null) {
            linearLayoutWebDav.setVisibility(View.GONE);
            if (linearLayoutWebDav.getVisibility() != View.GONE) {
                SystemConfig.WEBDAV_TURNON = preferences.getInt("webdav_enable", 0);
                if (SystemConfig.WEBDAV_TURNON == 1) {
                    if (checkBoxWebDav != null) {
                        checkBoxWebDav.setChecked(true);
                    }
                } else {
                    if (checkBoxWebDav != null) {
                        checkBoxWebDav.setChecked(false);
                    }
                }
            }
        }

        LinearLayout ll_debug = (LinearLayout) mRootView.findViewById(R.id.linearLayout_ShowDebugMessage);
        if (ll_debug != null) {
            ll_debug.setVisibility(View.GONE);
        }

        int showRealSpaceWarningMessage = preferences.getInt("show_realtime_transcode_warning_message", 1);
        int showOpenVideoWarningMessage = preferences.getInt("show_open_video_message", 1);
        int showDontShowAgainWifi = mPreferencesForQGenie.getInt("qgenie_dont_show_again_wifi", 0);
        int showDontShowAgainAdmin = mPreferencesForQGenie.getInt("qgenie_dont_show_again_admin", 0);

        // The reset row is shown when at least one of the four messages has been turned off:
        // either main-store flag is 0 or either "qgenie" flag is 1.
        mLinearLayoutResetAllWarningMessages = (LinearLayout) mRootView.findViewById(R.id.linearLayout_ResetAllWarningMessages);

        if (showRealSpaceWarningMessage == 0
                || showOpenVideoWarningMessage == 0
                || showDontShowAgainWifi == 1
                || showDontShowAgainAdmin == 1) {

            if (mLinearLayoutResetAllWarningMessages != null) {
                mLinearLayoutResetAllWarningMessages.setVisibility(View.VISIBLE);
            }
        } else {
            if (mLinearLayoutResetAllWarningMessages != null) {
                mLinearLayoutResetAllWarningMessages.setVisibility(View.GONE);
            }
        }

        // hard code gone
        LinearLayout downloadsLinear = (LinearLayout) mRootView.findViewById(R.id.for_downloads);
        if (downloadsLinear != null) {
            downloadsLinear.setVisibility(View.GONE);
        }

        LinearLayout developLinear = (LinearLayout) mRootView.findViewById(R.id.DevelopLayout);
        // The developer section is shown only when LogReporter allows the log-report UI; onResume
        // checks this again.
        boolean isShowLogReportUI = LogReporter.isShowLogReportUI(getContext());
        if (developLinear != null) {
            developLinear.setVisibility(isShowLogReportUI ? View.VISIBLE : View.GONE);
        }

        TextView customerPortalTextView = (TextView)mRootView.findViewById(R.id.tv_DEVELOPER_SECTION);
        if(customerPortalTextView !=null){
            // Opens QBU_DevelopFragment with a customer-portal callback that calls
            // SyncUtils.openCustomerPortal with the current server, pushed through whichever base
            // activity type hosts this fragment. Other hosts get nothing.
            customerPortalTextView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    QBU_DevelopFragment.OnCustomerPortal customerPortalLis = new QBU_DevelopFragment.OnCustomerPortal() {
                        @Override
                        public void onStart() {
                            SyncUtils.openCustomerPortal(mServer, mActivity);
                        }
                    };
                    if (activity instanceof CommonDrawerActivity) {
                        QBU_DevelopFragment fragment = new QBU_DevelopFragment();
                        fragment.enableCustomerPortal(customerPortalLis);
                        ((CommonDrawerActivity) activity).addFragmentToMainContainer(fragment, true);
                    } else if (activity instanceof CommonActionBarActivity) {
                        QBU_DevelopFragment fragment = new QBU_DevelopFragment();
                        fragment.enableCustomerPortal(customerPortalLis);
                        ((CommonActionBarActivity) activity).addFragmentToMainContainer(fragment, true);
                    }
                }
            });
        }

        // Lets SyncFileManager report a finished folder-sync start back to this screen; onDestroy
        // clears it.
        SyncFileManager.getInstance(mActivity).setSetStartFolderSync(mOnSetStartFolderSync);
    }

    /**
     * The array is read in triples of switch id, preference key and default value. The saved state
     * is applied before the checked listener is attached, so restoring a switch does not save it
     * again or open the wifi or charging rule dialog.
     */
    private void initSwitchCompat(){
        // Triples of switch id, preference key and default value
        Object[] switchCompatObjectArray = {R.id.switchCompatWifiOnly, "wifi_only", false,
                R.id.switchCompatChargingOnly, "charging_only", false,
                R.id.switchCompatShowHiddenFiles, "show_hidden_files", false,
                R.id.switchCompatSmartDelete, "pref_global_setting_smart_delete", false,
                R.id.switchCompatViewer360, "show_viewer360", true

        };
        int linkInnerSwitchCompatId = -1;
        String prefValueString = "";
        boolean defaultValue = false;
        for(int i =0; i< switchCompatObjectArray.length; i++){
            // i % 3 gives the field of the current triple: 0 stores the id and skips to the next
            // element, 1 stores the key, and 2 reads the default and binds the switch.
            switch(i%3){
                case 0:
                    linkInnerSwitchCompatId = (int)switchCompatObjectArray[i];
                    continue;
                case 1:
                    prefValueString = (String) switchCompatObjectArray[i];
                    break;
                case 2:
                    defaultValue = (Boolean) switchCompatObjectArray[i];
                    int savedValue =  preferences.getBoolean(prefValueString,defaultValue)? 1: 0 ;
                    SwitchCompat compat = (SwitchCompat) mRootView.findViewById(linkInnerSwitchCompatId);
                    // A missing switch ends the whole method, so triples after it are not bound.
                    if (compat == null || linkInnerSwitchCompatId == -1) {
                        return;
                    }
                    compat.setChecked(savedValue==1);
                    compat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Every change, whether a tap on the switch or a row flipping it, goes
                            // to listItemClickEvent with the switch as the view, where the first
                            // switch statement dispatches by switch id.
                            listItemClickEvent.onClick(buttonView);
                        }
                    });
                    break;
            }

        }
    }

    /**
     * The array holds pairs of switch id and outer row id. Odd indices are rows, and index i - 1
     * is that row's switch, so tapping the row flips the switch and its checked listener saves the
     * change.
     */
    private void linkSwitchCompatToOuterLayout(){
            int[] viewArray ={
                    R.id.switchCompatWifiOnly,R.id.item_network_transfer_status,
                    R.id.switchCompatChargingOnly, R.id.item_device_charging_status,
                    R.id.switchCompatShowHiddenFiles, R.id.show_hidden_files,
                    R.id.switchCompatSmartDelete, R.id.item_smart_delete,
                    R.id.switchCompatViewer360, R.id.viewer360_setting
            };
        for(int i = 0; i<10; i++){
            if(i%2 == 1){
                ViewGroup outsideLayout = (ViewGroup) mRootView.findViewById(viewArray[i]);
                if(outsideLayout!=null){
                    SwitchCompat switchCompact = (SwitchCompat) mRootView.findViewById(viewArray[i-1]);

                    outsideLayout.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            switchCompact.setChecked(!switchCompact.isChecked());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Carries out a pending auto-upload setup once. It sets the reset flag, turns off
            // uploading existing photos, clears pause, and saves the album policy chosen in
            // showSelectAlbum, under the server keys or the "qgenie" keys depending on
            // mUploadFromNAS.
            if (mShowUploadAllPhotoConfirm) {
                if (mShowUploadAllPhotoConfirm) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (!mUploadFromNAS) {
                        editor.putInt("reset_qgenie_photo_auto_upload", 1).commit();
                        editor.putInt("qgenie_photo_auto_upload_existing_photos", 0).commit();
                        editor.putInt("pause_qgenie_photo_auto_upload", 0).commit();
                        editor.putInt("auto_upload_select_folder_qgenie", mQgenieAutoUploadSelectAlbumpolicy).commit();


                        View rootView = View.inflate(mActivity, R.layout.checkbox_framelayout, null);

                        // The inflated check box is bound to the original-filename key of the same
                        // target, so ticking it saves that key at once.
                        CheckBox resetBox = (CheckBox) rootView.findViewById(R.id.checkbox);
                        if (resetBox != null) {
                            resetBox.setText(R.string.str_use_original_filename);
                            if (preferences.getInt("qgenie_photo_upload_use_original_filename", 0) == 1) {
                                resetBox.setChecked(true);
                            } else {
                                resetBox.setChecked(false);
                            }

                            resetBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    DebugLog.log("isChecked: " + isChecked);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    if (isChecked) {
                                        editor.putInt("qgenie_photo_upload_use_original_filename", 1).commit();
                                    } else {
                                        editor.putInt("qgenie_photo_upload_use_original_filename", 0).commit();
                                    }

                                }
                            });
                        }
                    } else {
                        editor.putInt("reset_photo_auto_upload", 1).commit();
                        editor.putInt("photo_auto_upload_existing_photos", 0).commit();
                        editor.putInt("pause_photo_auto_upload", 0).commit();
                        editor.putInt("auto_upload_select_folder", mServerAutoUploadSelectAlbumpolicy).commit();

                        View rootView = View.inflate(mActivity, R.layout.checkbox_framelayout, null);

                        CheckBox resetBox = (CheckBox) rootView.findViewById(R.id.checkbox);
                        if (resetBox != null) {
                            resetBox.setText(R.string.str_use_original_filename);
                            if (preferences.getInt("photo_upload_use_original_filename", 0) == 1) {
                                resetBox.setChecked(true);
                            } else {
                                resetBox.setChecked(false);
                            }

                            resetBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    DebugLog.log("isChecked: " + isChecked);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    if (isChecked) {
                                        editor.putInt("photo_upload_use_original_filename", 1).commit();
                                    } else {
                                        editor.putInt("photo_upload_use_original_filename", 0).commit();
                                    }

                                }
                            });

                        }
                    }

                }

                // Both static flags go back to their defaults, so the setup above runs only once
                // per request.
                mShowUploadAllPhotoConfirm = false;
                mUploadFromNAS = true;
            }

            // Runs on every resume so that changes made on other screens, such as the upload
            // server, folder size or region, show up here.
            updateDownloadFolderPathLayout();
            startGetCacheSizeThread();
            updatePhotoAutoUploadLayout();
            updateFolderSyncLayout();

            LinearLayout developLinear = (LinearLayout) mRootView.findViewById(R.id.DevelopLayout);
            boolean isShowLogReportUI = LogReporter.isShowLogReportUI(getContext());
            if (developLinear != null) {
                developLinear.setVisibility(isShowLogReportUI ? View.VISIBLE : View.GONE);
            }

            updateRegionUI();
        } catch (Exception e) {
            DebugLog.log(e);
        }catch (Error e) {
            DebugLog.log(e);
        }

        try {

            // The scroll is posted so that it runs after layout, when getTop returns the row's
            // final position; the flag is cleared first so the request is carried out once.
            if (mIsScrollToFileSizeLimit) {
                mIsScrollToFileSizeLimit = false;
                final View currentView = mRootView.findViewById(R.id.limit_transfer_file_size);
                final ScrollView currentScrollView = (ScrollView) mRootView;
                currentScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        currentScrollView.smoothScrollTo(0, currentView.getTop());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            if (mIsScrollToQuota) {
                mIsScrollToQuota = false;
                final View currentView = mRootView.findViewById(R.id.sync_use_quota);
                final ScrollView currentScrollView = (ScrollView) mRootView;
                currentScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        currentScrollView.smoothScrollTo(0, currentView.getTop());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mIsScrollToSmartDelete) {
                mIsScrollToSmartDelete = false;
                // getTop is measured from the view's parent, so the top of
                // R.id.global_setting_init_bottom_bolder is added to place the smart-delete row
                // within the ScrollView.
                final View globalSettingBolder = mRootView.findViewById(R.id.global_setting_init_bottom_bolder);
                final View currentView = mRootView.findViewById(R.id.item_smart_delete);
                if (currentView != null) {
                    final ScrollView currentScrollView = (ScrollView) mRootView;
                    currentScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            currentScrollView.smoothScrollTo(0, globalSettingBolder.getTop() + currentView.getTop());
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        DebugLog.log("onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Once this is false, the folder-sync stop callback stops touching views.
        mIsRunning = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set before startInit so that callbacks registered during init already see the screen as
        // running.
        mIsRunning = true;
        startInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the start-folder-sync callback that init() registered.
        SyncFileManager.getInstance(mActivity).setSetStartFolderSync(null);
    }

    /**
     * showOfflineFolderSize writes "limit / used size" using the offline-folder limit, and
     * checkDownloadFolderSelectedSize then replaces the part before "/" with the download-folder
     * limit.
     */
    private void updateDownloadFolderPathLayout() {
        showOfflineFolderSize();
        int pos = preferences.getInt("folder_size", 0);
        checkDownloadFolderSelectedSize(pos);
    }

    /**
     * With at least one stored server, the share-from-other-apps section is shown and the gallery
     * section hidden. The "qgenie" auto-upload block then shows either the server's pause state,
     * original-name setting, album source, name and destination, or the set-up-now row when no
     * such server exists. With no stored servers, both sections are hidden.
     */
    private void updatePhotoAutoUploadLayout() {
        QBW_ServerController serverController = new QBW_ServerController(getContext());
        ArrayList<QCL_Server> storedServerList = serverController.getServerList();
        if (storedServerList != null && storedServerList.size() > 0) {
            if (mShareFromOtherAppContainer != null) {
                mShareFromOtherAppContainer.setVisibility(View.VISIBLE);
            }

            if (mAutoUploadPhotosFromPhotoGalleryContainer != null) {
                mAutoUploadPhotosFromPhotoGalleryContainer.setVisibility(View.GONE);
            }


            QCL_Server serverAutoUploadServer = serverController.getQGenieAutoUploadServer();
            if (serverAutoUploadServer != null) {
                int pause_qgenie_photo_auto_upload = preferences.getInt("pause_qgenie_photo_auto_upload", 0);
                if (pause_qgenie_photo_auto_upload == 1) {
                    mQGenieAutoUploadPaused = true;
                    if (pauseResumeButtonQGenie != null) {
                        pauseResumeButtonQGenie.setText(getString(R.string.str_resume));
                    }
                } else {
                    mQGenieAutoUploadPaused = false;
                    if (pauseResumeButtonQGenie != null) {
                        pauseResumeButtonQGenie.setText(getString(R.string.str_pause));
                    }
                }

                if (preferences.getInt("qgenie_photo_upload_use_original_filename", 0) == 1) {
                    checkBoxUseOriginalFilenameQGenie.setChecked(true);
                } else {
                    checkBoxUseOriginalFilenameQGenie.setChecked(false);
                }

                if (mAutoUploadPhotosInfoContainerQGenie != null) {
                    mAutoUploadPhotosInfoContainerQGenie.setVisibility(View.VISIBLE);
                }

                // Starts from 1 (all content) when no album source was saved for the "qgenie"
                // upload.
                int uploadSelectFolderIndex = 1;
                uploadSelectFolderIndex = preferences.getInt("auto_upload_select_folder_qgenie", uploadSelectFolderIndex);
                String selectfolderString = getSelectAlbumString(uploadSelectFolderIndex);
                if (photoautouploadselectalbumTextViewQGenie != null) {
                    photoautouploadselectalbumTextViewQGenie.setText(getString(R.string.auto_upload_source) + ": " + selectfolderString);
                }

                if (photoautouploadserverTextViewQGenie != null) {
                    photoautouploadserverTextViewQGenie.setText(getString(R.string.togobox) + ": " + serverAutoUploadServer.getName());
                }

                if (photoautouploadfolderTextViewQGenie != null) {
                    photoautouploadfolderTextViewQGenie.setText(getString(R.string.str_destination_folder) + " " + serverAutoUploadServer.getDisplayPhotoAutoUploadPath());
                }

                if (setupnowFrameLayoutQGenie != null) {
                    setupnowFrameLayoutQGenie.setVisibility(View.GONE);
                }
            } else {
                if (mAutoUploadPhotosInfoContainerQGenie != null) {
                    mAutoUploadPhotosInfoContainerQGenie.setVisibility(View.GONE);
                }

                if (setupnowFrameLayoutQGenie != null) {
                    setupnowFrameLayoutQGenie.setVisibility(View.VISIBLE);
                }
            }

            if (mShareFromOtherAppInfoContainer != null) {
                mShareFromOtherAppInfoContainer.setVisibility(View.GONE);
            }

            if (mSetupNowFrameLayoutOpenin != null) {
                mSetupNowFrameLayoutOpenin.setVisibility(View.GONE);
            }
        } else {
            if (mAutoUploadPhotosFromPhotoGalleryContainer != null) {
                mAutoUploadPhotosFromPhotoGalleryContainer.setVisibility(View.GONE);
            }
            if (mShareFromOtherAppContainer != null) {
                mShareFromOtherAppContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While "folder_sync_stopping" is true, the change and reset buttons are disabled so that no
     * second change starts during a stop.
     */
    private void updateFolderSyncLayout() {
        boolean isFolderSyncStopping = preferences.getBoolean("folder_sync_stopping", false);

        if(foldersyncchangeButton != null){
            foldersyncchangeButton.setEnabled(!isFolderSyncStopping);
        }

        if(foldersyncResetButton != null){
            foldersyncResetButton.setEnabled(!isFolderSyncStopping);
        }
    }

    /**
     * On OK, the download path goes back to SystemConfig.getDefaultDownloadPath and the folder
     * label is refreshed; Cancel changes nothing. setCancelable(false) makes the user pick one of
     * the two.
     */
    private void showResetToDefaultDownloadFolderPathDialog() {
        new AlertDialog.Builder(mActivity)
                .setCancelable(false)
                .setTitle(R.string.localFolder)
                .setMessage(mActivity.getResources().getString(R.string.str_are_you_sure_to_remove_this_setting))
                .setPositiveButton(mActivity.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("download_folder_path", SystemConfig.getDefaultDownloadPath(mActivity));
                        editor.commit();
                        updateDownloadFolderPathLayout();

                        int folderSizeValue = preferences.getInt("folder_size", 0);
                        checkDownloadFolderSelectedSize(folderSizeValue);
                    }
                })
                .setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Queries device images by bucket and counts the rows, logging the count.
     */
    private void getAlbumListFromDevice(int chooseFromScene) {
        int imageSizeForCustom = 0;

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        String[] filePathColumn = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };

        Cursor customImageCursor = null;

        try {
            // The selection string closes the WHERE parenthesis and adds a GROUP BY on the bucket
            // display name, so the resolver returns one row per album name.
            customImageCursor = mActivity.getContentResolver().query(uri, filePathColumn, " 1=1) group by (" + MediaStore.Images.Media.BUCKET_DISPLAY_NAME, null, null);
            if (customImageCursor != null) {
                while (customImageCursor.moveToNext()) {
                    int bucketIdIndex = customImageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    int bucketNameIndex = customImageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int bucketImageIdIndex = customImageCursor.getColumnIndex(MediaStore.Images.Media._ID);

                    QCL_DeviceAlbumItem item = new QCL_DeviceAlbumItem();
                    item.setBucketId(customImageCursor.getString(bucketIdIndex));
                    item.setAlbumName(customImageCursor.getString(bucketNameIndex));
                    item.setAlbumId(String.valueOf(customImageCursor.getLong(bucketImageIdIndex)));

                    imageSizeForCustom++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (customImageCursor != null) {
                customImageCursor.close();
            }
        }

        DebugLog.log(" getAlbumListFromDevice custom image size : " + imageSizeForCustom);
    }

    /**
     * 2 and 3 map to camera roll and custom folder; 1 and any other value give the all-content
     * label.
     */
    private String getSelectAlbumString(int item) {
        String selectString = getResources().getString(R.string.all_content_in_the_photo_library);
        switch (item) {
            case 1:
                // Default option
                break;
            case 2:
                selectString = getResources().getString(R.string.only_camera_roll);
                break;
            case 3:
                selectString = getResources().getString(R.string.custom_folder);
                break;
        }

        return selectString;
    }

    /**
     * Offers three sources whose list positions 0, 1 and 2 map to policy values 1, 2 and 3 through
     * folderChoiseList. The choice goes to the server or the "qgenie" policy field depending on
     * deviceType, and onResume saves it when a setup is pending. With no view holder, position 0
     * is used.
     */
    private void showSelectAlbum(final int deviceType) {
        final ArrayList<Integer> folderChoiseList = new ArrayList<Integer>();
        final ArrayList<HashMap<String, Object>> objList = new ArrayList<HashMap<String, Object>>();

        String select_items = getResources().getString(R.string.all_content_in_the_photo_library);
        HashMap<String, Object> albumItem = new HashMap<String, Object>();
        albumItem.put("item_master_info", select_items);
        objList.add(albumItem);

        folderChoiseList.add(1);

        select_items = getResources().getString(R.string.only_camera_roll);
        albumItem = new HashMap<String, Object>();
        albumItem.put("item_master_info", select_items);
        objList.add(albumItem);

        folderChoiseList.add(2);

        select_items = getResources().getString(R.string.custom_folder);
        albumItem = new HashMap<String, Object>();
        albumItem.put("item_master_info", select_items);
        objList.add(albumItem);

        folderChoiseList.add(3);


        QBU_DialogManagerV2.showMultiItemDialog(mActivity,
                getResources().getString(R.string.select_source),
                objList,
                false,
                false,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QBU_DialogMgr.getInstance().closeDialog();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QBU_UtilViewHolder viewHolder = (QBU_UtilViewHolder) v.getTag();
                        int select = 0;

                        if (viewHolder != null) {
                            select = viewHolder.position;
                        }

                        if (deviceType == EVENT_QNAP) {
                            mServerAutoUploadSelectAlbumpolicy = folderChoiseList.get(select).intValue();
                        } else {
                            mQgenieAutoUploadSelectAlbumpolicy = folderChoiseList.get(select).intValue();
                        }

                        QBU_DialogMgr.getInstance().closeDialog();
                    }
                }
        );
    }

    /**
     * Opens the upload server chooser with chooseFrom "QNAP", and only when at least one server is
     * stored.
     */
    private void gotoChoosePhotoAutoUploadServer() {
        QBW_ServerController serverController = new QBW_ServerController(getContext());
        ArrayList<QCL_Server> storedServerList = serverController.getServerList();
        if (storedServerList != null && storedServerList.size() > 0) {
            Intent intent = new Intent();
            intent.putExtra("chooseFrom", "QNAP");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("server", mServer);
            intent.setClass(mActivity, ChoosePhotoAutoUploadServer.class);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Create persistable read/write permission for the given Document Tree
        ChooseFolderWithPermission.shouldSetDocumentFolderPermission(mActivity, requestCode, resultCode, data);

        // 10200 is the QID login, 10202 a sign-out request from the detail screen
        // (KEEP_LOGOUT_DEVICE defaults to true), 10203 the edit-server screen, and 100 the
        // folder-sync directory chooser.
        switch (requestCode) {
            case 10200:
                if (resultCode == Activity.RESULT_OK) {
                    DebugToast.show(mActivity, "QID Login Success!", Toast.LENGTH_LONG);

                } else {
                    DebugToast.show(mActivity, "QID Login Failed!", Toast.LENGTH_LONG);
                }
                break;
            case 10202:
                if (data != null) {
                    try {
                        boolean isKeepDevice = true;
                        isKeepDevice = data.getBooleanExtra("KEEP_LOGOUT_DEVICE", true);
                        String qid = data.getStringExtra("ACCOUNT_INFO");
                        signOutQidAccount(qid, isKeepDevice);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 10203:
                // After editing, the host gets the stored server for the returned id through
                // IDrawerSetInfo, and the settings screen closes with onBackPressed. The cast
                // assumes the host implements IDrawerSetInfo.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String uniqueId = data.getStringExtra("srcServerUniqueId");
                    if (uniqueId != null) {
                        QBW_ServerController serverController = new QBW_ServerController(mActivity);
                        QCL_Server server = serverController.getServer(uniqueId);
                        IDrawerSetInfo setter = (IDrawerSetInfo) mActivity;
                        setter.setServer(server);
                        mActivity.onBackPressed();
                    }
                }
                break;
            case 100:// For choose sync directory
                ChooseFolderWithPermission.doRequestCodeChooseDocumentFolder(mActivity, mChooseFolder, mServer, requestCode, resultCode, data);
                break;
            default:
                break;

        }

    }

    /**
     * Opens the sub-folder chooser from the current download path. The chosen path is saved with a
     * trailing "/", so "/sdcard/Download" becomes "/sdcard/Download/", and the folder label is
     * then refreshed.
     */
    private void changeFolderPath() {
        String currentDownloadPath = SystemConfig.getDefaultDownloadPath(mActivity);
        String customPath = SystemConfig.getDownloadPath(mActivity);
        ChooseSDCardSubFolderDialog.show(mActivity,
                customPath,
                currentDownloadPath,
                new ChooseSDCardSubFolderDialog.OnChooseFolderDialogListener() {
                    @Override
                    public void onChooseFolder(String chooseFolderPath, View.OnClickListener clickListener) {
                        if (chooseFolderPath.charAt(chooseFolderPath.length() - 1) != '/') {
                            chooseFolderPath += '/';
                        }

                        preferences.edit().putString("download_folder_path", chooseFolderPath).commit();
                        updateDownloadFolderPathLayout();

                        int folderSizeValue = preferences.getInt("folder_size", 0);
                        checkDownloadFolderSelectedSize(folderSizeValue);
                    }
                },
                2
        );
    }

    /**
     * With true, the stored 0/1 value is flipped and saved; either way the label is set and the
     * value copied into SystemConfig.VIEW_PHOTO_RULE.
     */
    private void changeBrowsingPhotoSize(boolean isUpdate) {
        int pos = preferences.getInt("view_photo_rule", 0);
        if (isUpdate) {
            pos = pos == 0 ? 1 : 0; // thumbnail / original toggle
            preferences.edit().putInt("view_photo_rule", pos).commit();
        }

        TextView tv = (TextView) mRootView.findViewById(R.id.browsing_photo_size_text);
        if(tv != null) {
            tv.setText(pos == 0 ? R.string.thumbnail : R.string.original);
        }

        SystemConfig.VIEW_PHOTO_RULE = pos;
    }

    private void chooseBrowsingPhotoSize() {
        final String[] browsingPhotoSizeString = {
                getString(R.string.thumbnail),
                getString(R.string.original)
        };

        final int oldPos = preferences.getInt("view_photo_rule", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.browsing_photo_size);
        builder.setSingleChoiceItems(browsingPhotoSizeString, oldPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With only two options, any choice other than the current one is the other value,
                // so the handler just flips the stored value instead of saving which.
                if (oldPos != which) {
                    changeBrowsingPhotoSize(true);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    private void setVideoResolutionByString(TextView videoResolutionTextView, int index) {
        String[] videoResolutionArray = new String[]{
                getString(R.string.rule_video_quality_240p),        // 240p
                getString(R.string.str_rule_video_quality_360p),    // 360p
                getString(R.string.rule_video_quality_480p),        // 480p
                getString(R.string.str_rule_video_quality_720p),    // 720p
                getString(R.string.rule_video_quality_1080p),       // 1080p
                getString(R.string.rule_video_quality_240p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",          // 240p (on-the-fly transcoding)
                getString(R.string.str_rule_video_quality_360p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",      // 360p (on-the-fly transcoding)
                getString(R.string.rule_video_quality_480p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",          // 480p (on-the-fly transcoding)
                getString(R.string.str_rule_video_quality_720p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",      // 720p (on-the-fly transcoding)
                getString(R.string.rule_video_quality_1080p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",         // 1080p (on-the-fly transcoding)
                getString(R.string.str_rule_video_quality_original),                                            // Original
                getString(R.string.always_ask_me)                                                               // Always ask me
        };

        // Out-of-range indices and a null view leave the label unchanged.
        if (index >= 0 && index < videoResolutionArray.length && videoResolutionTextView != null) {
            videoResolutionTextView.setText(videoResolutionArray[index]);
        }
    }

    /**
     * When the remember flag is 1, the stored code carries bit 0x1000 (4096) for on-the-fly
     * transcoding, and the remaining bits hold the base resolution. For example, 4099 has the bit
     * set and a base of 3, shown as "480P" plus the transcoding suffix. A base outside 1 to 5,
     * including 0, shows "original" without the suffix.
     */
    private void initVideoPlaybackResolution() {
        int rememberVideoPlaybackResolution = preferences.getInt("remember_video_playback_resolution", 0);
        // Remember mode
        if (rememberVideoPlaybackResolution == 1) {
            // Bit 0x1000 marks on-the-fly transcoding
            int isOnTheFlyTranscoding = preferences.getInt("video_playback_resolution", 0) & 0x00001000;

            // OR-ing in 0x1000 and then subtracting it clears that bit whether it was set or not:
            // 4099 | 4096 - 4096 = 3, and 3 | 4096 - 4096 = 3.
            switch ((preferences.getInt("video_playback_resolution", 0) | 0x00001000) - 0x00001000) {
                case 1:
                    mVideoResolutionString = "240P";
                    break;
                case 2:
                    mVideoResolutionString = "360P";
                    break;
                case 3:
                    mVideoResolutionString = "480P";
                    break;
                case 4:
                    mVideoResolutionString = "720P";
                    break;
                case 5:
                    mVideoResolutionString = "1080P";
                    break;
                default:
                    mVideoResolutionString = getResources().getString(R.string.str_rule_video_quality_original);
                    break;
            }

            if(!mVideoResolutionString.equals(getResources().getString(R.string.str_rule_video_quality_original))
                    && isOnTheFlyTranscoding > 0) {
                mVideoResolutionString = mVideoResolutionString + " (" + getString(R.string.on_the_fly_transcoding) + ")";
            }

            TextView videoResolutionTextView = (TextView) mRootView.findViewById(R.id.video_resolution_text);
            if (videoResolutionTextView != null) {
                videoResolutionTextView.setText(mVideoResolutionString);
            }
        } else {
            TextView videoResolutionTextView = (TextView) mRootView.findViewById(R.id.video_resolution_text);
            if (videoResolutionTextView != null) {
                videoResolutionTextView.setText(getString(R.string.always_ask_me));
            }
        }
    }

    private void setVideoPlayerByString(TextView videoPlaybackPlayerTextView, int index) {
        String[] videoPlaybackPlayerArray = getResources().getStringArray(R.array.video_player_lists);

        if (index >= 0 && index < videoPlaybackPlayerArray.length && videoPlaybackPlayerTextView != null) {
            videoPlaybackPlayerTextView.setText(videoPlaybackPlayerArray[index]);
        }
    }

    private void initVideoPlaybackPlayer() {
        int videoPlaybackPlayer = preferences.getInt("video_playback_player", 3);
        TextView pbPlayerTextView = (TextView) mRootView.findViewById(R.id.video_playback_player_text);

        // Values 0, 1 and 2 have their own labels; 3 (the default) and any other value show
        // "always ask".
        if (videoPlaybackPlayer == 0) {
            mVideoPlayerString = getResources().getString(R.string.appName);
        } else if (videoPlaybackPlayer == 1) {
            mVideoPlayerString = getResources().getString(R.string.android_system_native_player);
        } else if (videoPlaybackPlayer == 2) {
            mVideoPlayerString = getResources().getString(R.string.other_video_player);
        } else {
            mVideoPlayerString = getResources().getString(R.string.always_ask_me);
        }

        if (pbPlayerTextView != null) {
            pbPlayerTextView.setText(mVideoPlayerString);
        }
    }

    /**
     * Position 0 is overwrite and 1 is skip. The two SystemConfig rules use opposite encodings:
     * overwrite sets MOVE_WRITE_RULE 0 and UPLOAD_WRITE_RULE 1, and skip sets them to 1 and 0.
     */
    private void changeForUploads(boolean isUpdate) {
        int pos = preferences.getInt("upload_rule", 0);
        if (isUpdate) {
            pos = pos == 0 ? 1 : 0; // overwrite / skip toggle
            preferences.edit().putInt("upload_rule", pos).commit();
        }

        TextView tv = (TextView) mRootView.findViewById(R.id.for_uploads_text);

        if(tv!=null) {
            tv.setText(pos == 0 ? R.string.rule_overwirte : R.string.rule_skip);
        }

        SystemConfig.MOVE_WRITE_RULE = pos == 0 ? 0 : 1;
        SystemConfig.UPLOAD_WRITE_RULE = pos == 0 ? 1 : 0;
    }

    private void chooseForUploads() {
        final String[] globalValueStringUploads = {
                getString(R.string.rule_overwirte),
                getString(R.string.rule_skip)
        };

        final int oldPos = preferences.getInt("upload_rule", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.for_uploads);
        // With two options, any new choice is the other value, so changeForUploads(true) flips the
        // stored position.
        builder.setSingleChoiceItems(globalValueStringUploads, oldPos, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (oldPos != item) {
                    changeForUploads(true);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    /**
     * Sets DOWNLOAD_WRITE_RULE to 1 for skip. When the user changes the rule and the
     * incomplete-download count, kept as a string, parses to more than 0, a notice explains that
     * the rule applies to those tasks.
     */
    private void changeForDownloads(boolean isUpdate) {
        int pos = preferences.getInt("download_rule", 0);
        if (isUpdate) {
            pos = pos == 0 ? 1 : 0; // overwrite / skip toggle
            preferences.edit().putInt("download_rule", pos).commit();
        }

        TextView tv = (TextView) mRootView.findViewById(R.id.for_downloads_text);
        if(tv!=null) {
            tv.setText(pos == 0 ? R.string.rule_overwirte : R.string.rule_skip);
        }

        SystemConfig.DOWNLOAD_WRITE_RULE = pos != 0 ? 1 : 0;
        if (isUpdate) {
            if (CommonResource.getDownloadIncompleteCount() != null && Integer.valueOf(CommonResource.getDownloadIncompleteCount()) > 0) {
                mOverwritePolicyUpdateMode = UPDATE_OVERWRITE_POLICY_DOWNLOAD;
                showDialogTransferRuleChange();
            }
        }
    }

    private void chooseForDownloads() {
        final String[] globalValueStringDownloads = {
                getString(R.string.rule_overwirte),
                getString(R.string.rule_skip)
        };

        final int oldPos = preferences.getInt("download_rule", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.for_downloads);
        builder.setSingleChoiceItems(globalValueStringDownloads, oldPos, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (oldPos != item) {
                    changeForDownloads(true);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Shows the China or global region label from QCL_RegionUtil.isInChina; errors are printed and
     * the label stays as it was.
     */
    private void updateRegionUI() {
        try{
            TextView region_text = (TextView)mRootView.findViewById(R.id.region_text);
            if(region_text!=null){
                region_text.setText(QCL_RegionUtil.isInChina(getActivity())?R.string.qbu_region_china:R.string.qbu_region_global);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Index 0 reads the download limit "folder_size" and index 1 the offline limit "sync_size";
     * any other index uses position 0. The stored position is used directly as an index into
     * R.array.limit_droplist.
     */
    public static String getFolderSize(Context context, int index) {
        SharedPreferences pref = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        int fold_value = 0;
        if (index == 0) {
            // Download folder size limit setting
            fold_value = pref.getInt("folder_size", 0);
        } else if (index == 1) {
            // Offline Folder size limit setting
            fold_value = pref.getInt("sync_size", 0);
        }


        String value = "";
        String[] folderValueMap = context.getResources().getStringArray(R.array.limit_droplist);
        value = folderValueMap[fold_value];

        return value;
    }

    /**
     * The size is measured on a worker thread because it lists directories. The label is set on
     * the UI thread only while the activity still exists.
     */
    private void startGetCacheSizeThread() {
        Thread getCacheSizeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                final long cacheSize = getCacheSize();

                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivity != null && !mActivity.isDestroyed() && cache_size != null) {
                                cache_size.setText(mActivity.getString(R.string.used) + " " + QCL_FileSizeConvert.convertToStringRepresentation(getContext(), cacheSize));
                            }
                        }
                    });
                }
            }
        });

        getCacheSizeThread.start();
    }

    /**
     * Adds up three locations: the internal cache, the external cache and the temp directory from
     * FileController. Each has its own try, so a failure in one still counts the others. Only the
     * top-level entries are added, using File.length(), which for a subdirectory does not include
     * the files inside it.
     */
    private long getCacheSize() {
        long size = 0;

        try {
            File internalCacheFile = mActivity.getCacheDir();

            if (internalCacheFile != null && internalCacheFile.exists() && internalCacheFile.isDirectory() && internalCacheFile.listFiles() != null) {
                for (File f : internalCacheFile.listFiles()) {
                    if (f != null && f.exists()) {
                        size += f.length();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } catch (Error e) {
            DebugLog.log(e);
        }
        try {
            File externalCacheFile = mActivity.getApplicationContext().getExternalCacheDir();

            if (externalCacheFile != null && externalCacheFile.exists() && externalCacheFile.isDirectory() && externalCacheFile.listFiles() != null) {
                for (File f : externalCacheFile.listFiles()) {
                    if (f != null && f.exists()) {
                        size += f.length();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } catch (Error e) {
            DebugLog.log(e);
        }

        try {
            File folderFile = FileController.getTempDirectoryFile("");
            if (folderFile != null && folderFile.exists() && folderFile.isDirectory() && folderFile.listFiles() != null) {
                for (File f : folderFile.listFiles()) {
                    if (f != null && f.exists()) {
                        size += f.length();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } catch (Error e) {
            DebugLog.log(e);
        }
        return size;
    }

    private void resetAutoPhotoUploadInfo(){
        CommonResource.resetAutoPhotoUploadInfo();
    }

    private void setFileSortByString(TextView fileSortByTextView, int index) {
        String[] sortingTypeArray = getResources().getStringArray(R.array.sorting_type_name_lists);

        if (index >= 0 && index < sortingTypeArray.length && fileSortByTextView != null) {
            fileSortByTextView.setText(sortingTypeArray[index]);
        }
    }

    private void setSortOrderString(TextView sortOrderTextView, int index) {
        String[] sortingDirectionArray = getResources().getStringArray(R.array.sorting_direction_name_lists);

        if (index >= 0 && index < sortingDirectionArray.length && sortOrderTextView != null) {
            sortOrderTextView.setText(sortingDirectionArray[index]);
        }
    }

    private void setUploadAfterEditString(TextView uploadAfterEditTextView, int index) {
        String[] uploadAfterEditArray = getResources().getStringArray(R.array.upload_after_edit_lists);

        if (index >= 0 && index < uploadAfterEditArray.length && uploadAfterEditTextView != null) {
            uploadAfterEditTextView.setText(uploadAfterEditArray[index]);
        }
    }

    /**
     * A valid index sets the label, when the view exists, and SystemConfig.VIDEO_QUALITY_RULE; an
     * invalid index changes neither.
     */
    private void setVideoQualityString(TextView videoQualityTextView, int index) {
        String[] videoQualityArray = getResources().getStringArray(R.array.video_quality_name_lists);

        if (index >= 0 && index < videoQualityArray.length) {
            if (videoQualityTextView != null) {
                videoQualityTextView.setText(videoQualityArray[index]);
            }

            SystemConfig.VIDEO_QUALITY_RULE = index;
        }
    }

    @Deprecated
    private void showDownloadFolderSize() {
        String downloadFolderPath = SystemConfig.getDownloadPath(mActivity);
        File downloadFile = new File(downloadFolderPath);

        try {
            String folderName = getFolderSize(mActivity, 0);
            String quota_size = QCL_FileSizeConvert.convertToStringRepresentation(getContext(), QCL_FileSizeConvert.getFileListSize(downloadFile));

            String display = folderName + " / " + getString(R.string.used) + " " + quota_size;

            if (local_folder_size_text != null) {
                local_folder_size_text.setText(display);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void showOfflineFolderSize() {
        String offlineFolderPath = SystemConfig.getOfflineFileDestPath(mActivity);
        File offlineFile = new File(offlineFolderPath);

        try {
            String folderName = getFolderSize(mActivity, 1);
            String quota_size = QCL_FileSizeConvert.convertToStringRepresentation(getContext(), QCL_FileSizeConvert.getFileListSize(offlineFile));

            String display = folderName + " / " + getString(R.string.used) + " " + quota_size;
            if (local_folder_size_text != null) {
                local_folder_size_text.setText(display);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Saves the position as "folder_size" and rewrites the label prefix. With a label like "<old
     * limit> / Used <size>", the text from "/" onward is kept and the current download limit from
     * getFolderSize(…, 0) is put in front of it. A label with no "/" after its first character is
     * left as it is.
     */
    private void checkDownloadFolderSelectedSize(int pos) {
        SharedPreferences.Editor editor = preferences.edit();

        int selectedPos = pos;

        editor.putInt("folder_size", selectedPos);
        editor.commit();

        if (local_folder_size_text != null) {
            String folderSizeString = local_folder_size_text.getText().toString();

            int startPos = folderSizeString.indexOf("/");

            if (startPos > 0) {
                String substr = folderSizeString.substring(startPos, folderSizeString.length());
                String display = getFolderSize(mActivity, 0) + " " + substr;
                local_folder_size_text.setText(display);
            }
        }
    }

    /**
     * Maps a list position to an interval in milliseconds: 1 gives 5 * 60 * 1000 = 300,000 and 8
     * gives 1440 * 60 * 1000 = 86,400,000, which still fits in an int. Positions 10 and 11 give 10
     * and 20 seconds. Position 0 or any unlisted position gives -1, which cancels auto sync.
     */
    private void checkAutoSyncIntervalSelected(int selectedPos) {
        int interval = -1;

        switch (selectedPos) {
            case 1: // 5min
                interval = 5 * 60 * 1000;
                break;
            case 2: // 15min
                interval = 15 * 60 * 1000;
                break;
            case 3: // 30min
                interval = 30 * 60 * 1000;
                break;
            case 4: // 1hr
                interval = 60 * 60 * 1000;
                break;
            case 5: // 2hr
                interval = 120 * 60 * 1000;
                break;
            case 6: // 6hr
                interval = 360 * 60 * 1000;
                break;
            case 7: // 12hr
                interval = 720 * 60 * 1000;
                break;
            case 8: // 24hr
                interval = 1440 * 60 * 1000;
                break;
            // Position 9 first calls startAutoUpdateOnCharging(false, …) and keeps an interval of
            // 0, so the last step below still calls startAutoUpdateOnCharging(true, 0).
            case 9:
                interval = 0;
                TransferManager.getInstance().startAutoUpdateOnCharging(false, 65244L);
                break;
            case 10:
                interval = 10 * 1000;
                break;
            case 11:
                interval = 20 * 1000;
                break;
            default:
                interval = -1;
        }

        String stringForChargingLog = String.format("[SYNC] - Set Auto sync when charging, interval:%s(s)", interval);
        DebugLog.log(stringForChargingLog);

		// The position is saved and handed to TransferManager before the label is rebuilt; the
		// label uses the same parallel value and unit arrays as the dialog, with the debug entries
		// when they are enabled.
		preferences.edit().putInt("auto_sync_interval_pos", selectedPos).commit();
		TransferManager.getInstance().setAutoUpdateOnCharging(interval);
		TextView limitTransferRateIntervalText = (TextView) mRootView.findViewById(R.id.auto_sync_interval_text);
        List<String> intervalValueStringList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist)));
        List<String> intervalValueUnitStringList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist_unit)));

        if (IFDEF.DEBUG_ONLY.ENABLE_AUTOSYNC_DEBUG_OPTION) {
            intervalValueStringList.addAll(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist_debug)));
            intervalValueUnitStringList.addAll(Arrays.asList(getResources().getStringArray(R.array.limit_intrvallist_unit_debug)));
        }

        if (limitTransferRateIntervalText != null) {
            limitTransferRateIntervalText.setText(getString(R.string.sett_auto_sync_interval_time) + " : "
                    + intervalValueStringList.get(selectedPos)
                    + " "
                    + intervalValueUnitStringList.get(selectedPos));
        }

        TransferManager transferManager = TransferManager.getInstance();
        if(interval != -1) {
            transferManager.startAutoUpdateOnCharging(true, interval);
        } else {
            transferManager.cancelAutoUpdateOnCharging();
        }
    }

	public boolean isBackToFinish() {
		return mIsBackToFinish;
	}

	public void setBackToFinish(boolean isBackToFinish) {
		this.mIsBackToFinish = isBackToFinish;
	}

    public void setIsScrollToFileSizeLimit(boolean isScrollToFileSizeLimit) {
        this.mIsScrollToFileSizeLimit = isScrollToFileSizeLimit;
    }

    public void setIsScrollToQuota(boolean isScrollToQuota) {
        this.mIsScrollToQuota = isScrollToQuota;
    }

    public void setIsScrollToSmartDelete(boolean isScrollToSmartDelete){
        this.mIsScrollToSmartDelete = isScrollToSmartDelete;
    }

    /**
     * Hides only the four ids listed in the switch; other ids are ignored.
     */
    private void checkInvisibleUi(int uiId) {
        switch (uiId) {
            case R.id.folder_path:   // Download Folder
            case R.id.linearLayout_Webdav: // WebDav
            case R.id.upload_after_edit: // Upload policy after edit
            case R.id.setup_qgenie:
                View view = mRootView.findViewById(uiId);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inverse of convertResolutionToIndex. Positions 0 to 4 map to base codes 1 to 5, and
     * positions 5 to 9 add the 0x1000 transcoding bit, so position 5 gives 4096 + 1 = 4097.
     * Position 10 gives 0 (original), and 11 or any other position gives -1 ("always ask").
     */
    private int convertIndexToResolution(int index) {
        int resolution = -1;

        switch (index) {
            case 0: resolution = 1; break;
            case 1: resolution = 2; break;
            case 2: resolution = 3; break;
            case 3: resolution = 4; break;
            case 4: resolution = 5; break;
            case 5: resolution = 4097; break;
            case 6: resolution = 4098; break;
            case 7: resolution = 4099; break;
            case 8: resolution = 4100; break;
            case 9: resolution = 4101; break;
            case 10: resolution = 0; break;
            default: break;
        }

        return resolution;
    }

    /**
     * Unknown codes, including -1, map to position 11, "always ask".
     */
    private int convertResolutionToIndex(int resolution) {
        int index = 11; // Always ask me
        switch (resolution) {
            case 0: index = 10; break;
            case 1: index = 0; break;
            case 2: index = 1; break;
            case 3: index = 2; break;
            case 4: index = 3; break;
            case 5: index = 4; break;
            case 4097: index = 5; break;
            case 4098: index = 6; break;
            case 4099: index = 7; break;
            case 4100: index = 8; break;
            case 4101: index = 9; break;
            default: break;
        }

        return index;
    }
}
