/*
 * Shows and edits one server's policy for file-name conflicts during sync. It combines a local
 * choice kept in the server profile database with the NAS's central-control state, which is
 * fetched on background threads. On start, initUI shows the stored local policy and wires its row.
 * On resume, loadConflictPolicySetting first paints the cached NAS state; a worker thread then
 * queries the NAS and passes a code from 1 to 4 to setConflictPolicySetting, which stores it and
 * repaints through updateUI on the UI thread. The two central-control buttons call
 * setClientPolicyInCentralControl, which may go through a password dialog whose OK handler checks
 * the password and reloads. mPolicyItem, mConflictPolicyNAS, mEditText and
 * mIsSetClientPolicyInCentralControl are shared between those threads and callbacks.
 */
package com.zendavel.qsyncpro.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.transferstatus.SyncFileConflictPolicy;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

/**
 * Fragment whose content comes from fragment_preference; the host activity must implement IServer,
 * because init casts it to get the server.
 */
public class PreferenceFragment extends QBU_BaseFragment {
    /**
     * Message id that mHandler turns into a call to loadConflictPolicySetting.
     */
    private static final int MESSAGE_LOAD_CONFLICT = 1;
    private int mConflictPolicy = 5;
    private SharedPreferences mPreferences = null;
    private Activity mActivity = null;
    private QCL_Server mServer = null;
    private View mRootView = null;
    private Thread mThreadGet = null;
    private Thread mThreadSet = null;
    /**
     * Last NAS state code (1 to 4, meanings as in updateUI) written by setConflictPolicySetting;
     * listItemClickEvent reads it to decide whether the local policy row may open its dialog.
     */
    private int mConflictPolicyNAS = 1;
    /**
     * Password field of the most recently built password dialog; the OK handler reads its text on
     * a worker thread.
     */
    private EditText mEditText = null;
    /**
     * Mode requested when the password dialog was opened, kept so the OK handler can resend the
     * same request once the password checks out.
     */
    private boolean mIsSetClientPolicyInCentralControl = false;
    /**
     * NAS settings from the last successful fetch; stays null until then, and updateUI and
     * getNasConflictPolicySetting treat null as no data.
     */
    private SyncFileConflictPolicy.ConflictPolicyItem mPolicyItem = null;
    /**
     * The transparent waiting dialog; it is only read or replaced inside the runnable that
     * showProgressDialog posts to the UI thread.
     */
    private Dialog mDialog = null;
    /**
     * Limits the password hint in state 4 to one showing per fragment instance, even when the user
     * has not ticked the option to stop reminders.
     */
    private boolean mHasShowHitDialogOnce = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * delayed reloads run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_LOAD_CONFLICT) {
                loadConflictPolicySetting();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_preference;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mActivity = getActivity();
        mServer = ((IServer) mActivity).getServer();
        // In this class the preferences file holds only the hint_need_set_passwd flag.
        mPreferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        return false;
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
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected void deinit() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the local policy text is re-read from the database each time the
        // fragment becomes visible.
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume repaints the cached NAS state and starts a fresh NAS query, unless one is
        // still running.
        loadConflictPolicySetting();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the waiting dialog when the fragment stops, so it is not left over the next
        // screen.
        hideWaitingDialog();
    }

    /**
     * Reads the stored local policy value and shows its label. mOptionOrder maps list positions to
     * stored values. For example, if the stored value equals mOptionOrder[2], the text shows
     * options[2]; a value that matches no entry falls back to position 0.
     */
    private void initUI() {
        QCL_ServerProfileListDatabaseManager mQSyncServerProfileDBManager = new QCL_ServerProfileListDatabaseManager(mActivity);
        ContentValues profileValues = mQSyncServerProfileDBManager.query(mServer.getUniqueID(), "conflict_policy");
        int conflictPolicy = 5;
        if (profileValues != null) {
            conflictPolicy = profileValues.getAsInteger("conflict_policy");
        } else {
            // Seeds the default value 5 when the profile has no value yet, so the row exists
            // before conflictPolicyEvent later changes it with update().
            ContentValues values = new ContentValues();
            values.put("conflict_policy", 5);
            mQSyncServerProfileDBManager.insertOrUpdate(values, mServer.getUniqueID());
        }
        int previousSelect = 0;
        for (int i = 0; i < PreferenceDefineValue.mOptionOrder.length; ++i) {
            if (conflictPolicy == PreferenceDefineValue.mOptionOrder[i]) {
                previousSelect = i;
                break;
            }
        }
        setConflictPolicy((TextView) mRootView.findViewById(R.id.Local_conflict_policies_text), previousSelect);

        // Rows that get the shared click listener; the null check skips any that are absent from
        // the layout.
        int[] settingItems = {R.id.conflict_policies};

        for (int index = 0; index < settingItems.length; ++index) {
            View item = mRootView.findViewById(settingItems[index]);
            if (item != null) {
                item.setOnClickListener(listItemClickEvent);
            }
        }
    }

    /**
     * Works in two phases. The value stored from the previous NAS reply is posted to updateUI at
     * once, then a worker thread asks the NAS and overwrites it. A first run with no stored value
     * seeds 1 and shows the not-in-central-control layout.
     */
    private void loadConflictPolicySetting() {
        QCL_ServerProfileListDatabaseManager mQSyncServerProfileDBManager = new QCL_ServerProfileListDatabaseManager(mActivity);
        ContentValues profileValues = mQSyncServerProfileDBManager.query(mServer.getUniqueID(), "conflict_policy_nas");
        int nasConflictPref = 1;
        if (profileValues != null) {
            nasConflictPref = profileValues.getAsInteger("conflict_policy_nas");
        } else {
            ContentValues values = new ContentValues();
            values.put("conflict_policy_nas", nasConflictPref);
            mQSyncServerProfileDBManager.insertOrUpdate(values, mServer.getUniqueID());
        }
        final int finalPrefValue = nasConflictPref;
        // Painted before the network reply, so the screen reflects the last known state while the
        // query runs; the isDestroyed check skips the update once the activity is gone.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null && !mActivity.isDestroyed()) {
                    updateUI(finalPrefValue);
                }
            }
        });
        // Only one query thread at a time. A resume while the query is running still repaints from
        // the cache but starts no second query.
        if (mThreadGet == null || !mThreadGet.isAlive()) {
            mThreadGet = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mServer == null) {
                        setConflictPolicySetting(1);
                        return;
                    }
                    // Acquiring a session and querying the NAS block, which is why this work runs
                    // off the UI thread.
                    QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, false, new QBW_CommandResultController());
                    mPolicyItem = SyncFileConflictPolicy.getInstance(mActivity).getNASSetting(session);
                    // A failed fetch leaves the stored code and the screen unchanged.
                    if (mPolicyItem == null) {
                        return;
                    }

                    DebugLog.log("isPrivilege = " + mPolicyItem.isPrivilege);

                    // Maps NAS flags to a state code. Central control that uses its own policy
                    // gives 3. Central control without that gives 2 if a central-control password
                    // is set, otherwise 4. No central control gives 1. For example,
                    // isCentralControlMode true and isUseCentralControlConflictPolicy false with a
                    // password set leads to setConflictPolicySetting(2).
                    if (mPolicyItem.isCentralControlMode) {
                        if (mPolicyItem.isUseCentralControlConflictPolicy) {
                            setConflictPolicySetting(3);
                        } else {
                            if (SyncFileConflictPolicy.getInstance(mActivity).getIsSetCentralControlPasswd(session)) {
                                setConflictPolicySetting(2);
                            } else {
                                setConflictPolicySetting(4);
                            }
                        }
                    } else {
                        setConflictPolicySetting(1);
                    }
                }
            });
            mThreadGet.start();
        }
    }

    /**
     * Called from worker threads as well as from setClientPolicyInCentralControl. It updates the
     * field and the database on the calling thread, then posts updateUI so all view work happens
     * on the UI thread.
     */
    private void setConflictPolicySetting(int setting) {
        mConflictPolicyNAS = setting;
        QCL_ServerProfileListDatabaseManager mQSyncServerProfileDBManager = new QCL_ServerProfileListDatabaseManager(mActivity);
        ContentValues values = new ContentValues();
        values.put("conflict_policy_nas", setting);
        mQSyncServerProfileDBManager.insertOrUpdate(values, mServer.getUniqueID());

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null && !mActivity.isDestroyed()) {
                    updateUI(setting);
                }
            }
        });
    }

    /**
     * Must run on the UI thread. It looks up all views again on each call and configures them for
     * one state code; if the central-control layout is missing, it logs and changes nothing.
     */
    private void updateUI(int setting) {
        LinearLayout useClientInCentralControlLayout = (LinearLayout) mRootView.findViewById(R.id.use_client_in_central_control);
        if (useClientInCentralControlLayout == null) {
            DebugLog.log("PreferenceFragment updateUI error");
            return;
        }
        TextView local_conflict_policies_title = (TextView) mRootView.findViewById(R.id.Local_conflict_policies_title);
        TextView local_conflict_policies_text = (TextView) mRootView.findViewById(R.id.Local_conflict_policies_text);
        TextView central_control_mode_text = (TextView) mRootView.findViewById(R.id.central_control_mode_text);
        TextView central_control_setting_text = (TextView) mRootView.findViewById(R.id.central_control_setting_text);
        TextView central_control_conflict_policies = (TextView) mRootView.findViewById(R.id.central_control_conflict_policies);
        TextView nas_control_mode = (TextView) mRootView.findViewById(R.id.nas_control_mode);
        LinearLayout conflict_policies = (LinearLayout) mRootView.findViewById(R.id.conflict_policies);

        Button btn_use_client_in_central_control = (Button) mRootView.findViewById(R.id.btn_use_client_in_central_control);
        // Both buttons get their listeners again on every repaint; each call replaces the previous
        // listener.
        btn_use_client_in_central_control.setOnClickListener(mUseClientInCCModeButtonOnClickListener);
        Button btn_use_central_control = (Button) mRootView.findViewById(R.id.btn_use_central_control);
        btn_use_central_control.setOnClickListener(mUseCCModeButtonOnClickListener);

        // Colors come from color state lists, so the setEnabled calls below decide whether each
        // view shows its enabled or disabled shade.
        local_conflict_policies_title.setTextColor(getResources().getColorStateList(R.color.color_text_primary));
        local_conflict_policies_text.setTextColor(getResources().getColorStateList(R.color.color_text_secondary));
        central_control_mode_text.setTextColor(getResources().getColorStateList(R.color.color_text_primary));
        central_control_setting_text.setTextColor(getResources().getColorStateList(R.color.color_text_primary));
        central_control_conflict_policies.setTextColor(getResources().getColorStateList(R.color.color_text_primary));
        btn_use_client_in_central_control.setTextColor(getResources().getColorStateList(R.color.color_text_secondary));
        btn_use_central_control.setTextColor(getResources().getColorStateList(R.color.color_text_secondary));

        // 1: not in central control mode, 2: central control with a password set,
        // 3: central control policy in use, 4: central control without a password
        switch (setting) {
            // State 1: only the local policy is active, and the central-control views are disabled
            // and blanked.
            case 1:
                local_conflict_policies_title.setEnabled(true);
                local_conflict_policies_text.setEnabled(true);
                central_control_setting_text.setEnabled(false);
                central_control_mode_text.setEnabled(false);
                central_control_mode_text.setText(R.string.pref_use_client_conflict_policy_in_central_control_mode_text);
                central_control_conflict_policies.setEnabled(false);
                central_control_conflict_policies.setText("");
                nas_control_mode.setText(R.string.nas_control_mode_user);
                conflict_policies.setEnabled(true);
                useClientInCentralControlLayout.setEnabled(false);

                btn_use_client_in_central_control.setVisibility(View.VISIBLE);
                btn_use_client_in_central_control.setEnabled(false);

                btn_use_central_control.setVisibility(View.GONE);
                btn_use_central_control.setEnabled(false);
                break;
            // State 2: the NAS controls the policy, the local row is disabled, and the button that
            // switches to the client policy is enabled because a password can authorise the
            // change.
            case 2:
                local_conflict_policies_title.setEnabled(false);
                local_conflict_policies_text.setEnabled(false);
                central_control_setting_text.setEnabled(true);
                central_control_mode_text.setEnabled(true);
                central_control_mode_text.setText(R.string.pref_use_client_conflict_policy_in_central_control_mode_text);
                central_control_conflict_policies.setEnabled(true);
                central_control_conflict_policies.setText(getNasConflictPolicySetting());
                nas_control_mode.setText(R.string.nas_control_mode_central);
                conflict_policies.setEnabled(false);
                useClientInCentralControlLayout.setEnabled(true);

                btn_use_client_in_central_control.setVisibility(View.VISIBLE);
                btn_use_client_in_central_control.setEnabled(true);

                btn_use_central_control.setVisibility(View.GONE);
                btn_use_central_control.setEnabled(false);
                break;

            case 4:
                // The hint appears only if the user has not asked to stop reminders and it has not
                // yet been shown by this fragment instance. It uses the application context
                // instead of the activity.
                if (mPreferences.getBoolean("hint_need_set_passwd", false) == false && mHasShowHitDialogOnce == false) {
                    mHasShowHitDialogOnce = true;
                    Context currentContext = mActivity.getApplicationContext();

                    // A one-element array lets the checkbox listener record a value that the
                    // confirm listener reads later, since captured locals must be effectively
                    // final.
                    final boolean[] isRememberSelect = new boolean[1];

                    QBU_DialogManagerV2.showMultiItemDialogByHandler(
                            currentContext,
                            "[" + currentContext.getString(R.string.appName) + "] ",
                            currentContext.getString(R.string.should_enable_password_on_nas),
                            currentContext.getString(R.string.should_enable_password_on_nas_path),
                            null,
                            null,
                            true,
                            false,
                            currentContext.getString(R.string.qbu_next_time_not_to_remind),
                            new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        isRememberSelect[0] = true;
                                    } else {
                                        isRememberSelect[0] = false;
                                    }
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    QBU_DialogMgr.getInstance().closeDialog();
                                    // Stores the checkbox state as it is at confirm; if left
                                    // unticked, false is written and the hint shows again for a
                                    // new fragment instance.
                                    mPreferences.edit().putBoolean("hint_need_set_passwd", isRememberSelect[0]).commit();
                                }
                            },
                            true,
                            currentContext.getString(R.string.confirm),
                            null,
                            3
                    );
                }

                // Same as state 2 except that the mode text and the client-policy button stay
                // disabled.
                local_conflict_policies_title.setEnabled(false);
                local_conflict_policies_text.setEnabled(false);
                central_control_setting_text.setEnabled(true);
                central_control_mode_text.setEnabled(false);
                central_control_mode_text.setText(R.string.pref_use_client_conflict_policy_in_central_control_mode_text);
                central_control_conflict_policies.setEnabled(true);
                central_control_conflict_policies.setText(getNasConflictPolicySetting());
                nas_control_mode.setText(R.string.nas_control_mode_central);
                conflict_policies.setEnabled(false);
                useClientInCentralControlLayout.setEnabled(true);

                btn_use_client_in_central_control.setVisibility(View.VISIBLE);
                btn_use_client_in_central_control.setEnabled(false);

                btn_use_central_control.setVisibility(View.GONE);
                btn_use_central_control.setEnabled(false);

                break;
            // State 3: the NAS is in central control but the local policy is in use, so the local
            // row is enabled and the button to return to the central policy is shown instead.
            case 3:
                local_conflict_policies_title.setEnabled(true);
                local_conflict_policies_text.setEnabled(true);
                central_control_setting_text.setEnabled(true);
                central_control_mode_text.setEnabled(true);
                central_control_mode_text.setText(R.string.pref_use_central_control_mode_conflict_policy_text);
                central_control_conflict_policies.setEnabled(true);
                central_control_conflict_policies.setText(getNasConflictPolicySetting());
                nas_control_mode.setText(R.string.nas_control_mode_user);
                conflict_policies.setEnabled(true);
                useClientInCentralControlLayout.setEnabled(true);

                btn_use_client_in_central_control.setVisibility(View.GONE);
                btn_use_client_in_central_control.setEnabled(false);

                btn_use_central_control.setVisibility(View.VISIBLE);
                btn_use_central_control.setEnabled(true);
                break;
            // Any other code leaves the widgets as they are; only the colors and listeners above
            // were reset.
            default:
                break;
        }

        try {
            // The whole conflict-policy section shows only when the NAS reports isPrivilege as
            // "1"; before the first successful fetch it is hidden. Any exception here is logged
            // and leaves the visibility as it was.
            if (mPolicyItem != null && mPolicyItem.isPrivilege.equals("1")) {
                ((LinearLayout) mRootView.findViewById(R.id.linearlayout_conflict_policy)).setVisibility(View.VISIBLE);

            } else {
                ((LinearLayout) mRootView.findViewById(R.id.linearlayout_conflict_policy)).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Ignores an out-of-range index or a null view, so a stale position from the database cannot
     * throw here.
     */
    private void setConflictPolicy(TextView target, int index) {
        String[] options = getResources().getStringArray(R.array.set_up_policies_to_handle_name_conflicts_during_file_synchronization);
        if (index >= 0 && index < options.length && target != null) {
            target.setText(options[index]);
        }
    }

    /**
     * Returns the label of the NAS's own policy. The NAS value is a string, parsed to an int for
     * each comparison with mOptionOrder. It falls back to options[0] when there is no fetched
     * item, the value is null, or no entry matches.
     */
    private String getNasConflictPolicySetting() {
        String[] options = getResources().getStringArray(R.array.set_up_policies_to_handle_name_conflicts_during_file_synchronization);
        int index = 0;
        if (mPolicyItem != null && mPolicyItem.nasConflicPolicy != null) {
            for (int i = 0; i < PreferenceDefineValue.mOptionOrder.length; ++i) {
                if (PreferenceDefineValue.mOptionOrder[i] == Integer.valueOf(mPolicyItem.nasConflicPolicy)) {
                    index = i;
                    break;
                }
            }
        }
        // Assumes the string array and mOptionOrder are in the same order, since a position in one
        // is used as an index into the other.
        return options[index];
    }

    /**
     * Re-reads the stored local value instead of trusting the label, preselects its position, and
     * lets the user pick a new one. A missing row counts as 5, the same default that initUI seeds.
     */
    private View.OnClickListener conflictPolicyEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QCL_ServerProfileListDatabaseManager mQSyncServerProfileDBManager = new QCL_ServerProfileListDatabaseManager(mActivity);
            ContentValues profileValues = mQSyncServerProfileDBManager.query(mServer.getUniqueID(), "conflict_policy");
            int nasConflictPref = 5;
            if (profileValues != null) {
                nasConflictPref = profileValues.getAsInteger("conflict_policy");
            } else {
                nasConflictPref = 5;
            }
            int previousSelect = 0;
            for (int i = 0; i < PreferenceDefineValue.mOptionOrder.length; ++i) {
                if (nasConflictPref == PreferenceDefineValue.mOptionOrder[i]) {
                    previousSelect = i;
                    break;
                }
            }
            final int finalPrevSelected = previousSelect;
            QBU_DialogManagerV2.showSingleChoiceDialog(

                    mActivity,
                    mActivity.getResources().getString(R.string.set_up_policies_to_handle_name_conflicts_during_file_synchronization),
                    "",
                    mActivity.getResources().getStringArray(R.array.set_up_policies_to_handle_name_conflicts_during_file_synchronization),
                    previousSelect,
                    android.R.string.cancel,
                    0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tapping the item that is already selected does nothing and leaves
                            // the dialog open. Another item updates the label, stores
                            // mOptionOrder[which] and closes the dialog.
                            if (finalPrevSelected != which) {
                                TextView text = (TextView) mRootView.findViewById(R.id.Local_conflict_policies_text);
                                setConflictPolicy(text, which);

                                ContentValues values = new ContentValues();
                                values.put("conflict_policy", PreferenceDefineValue.mOptionOrder[which]);
                                QCL_ServerProfileListDatabaseManager mQSyncServerProfileDBManager = new QCL_ServerProfileListDatabaseManager(mActivity);
                                mQSyncServerProfileDBManager.update(values, mServer.getUniqueID());
                                dialog.dismiss();
                            }
                        }
                    },
                    null,
                    null,
                    true,
                    false

            );
        }
    };

    /**
     * Requests the client policy while in central control (enable true).
     */
    private View.OnClickListener mUseClientInCCModeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setClientPolicyInCentralControl(true);
        }
    };

    /**
     * Requests a return to the central-control policy (enable false).
     */
    private View.OnClickListener mUseCCModeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setClientPolicyInCentralControl(false);
        }
    };

    /**
     * OK in the password dialog. If a set thread is still running the tap is ignored; otherwise a
     * new thread checks the password on the NAS and, if it matches, applies the mode saved in
     * mIsSetClientPolicyInCentralControl.
     */
    private DialogInterface.OnClickListener mPassWdPositiveBtnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mThreadSet == null || mThreadSet.isAlive() == false) {
                mThreadSet = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncFileConflictPolicy centralControl = SyncFileConflictPolicy.getInstance(mActivity);
                        if (mServer == null) {
                            setConflictPolicySetting(1);
                            return;
                        }
                        showWaitingDialog();
                        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, false, new QBW_CommandResultController());
                        // Reads the EditText from the worker thread; it is the one created by the
                        // latest showInputPassWdDialog call.
                        if (centralControl.getIsInputedCentralPasswdValid(session, mEditText.getText().toString())) {
                            if (centralControl.setClientPolicyInCentralControl(session, mIsSetClientPolicyInCentralControl)) {
                                showToast(getString(R.string.success));
                                // Reloads straight from this worker thread; the database read
                                // happens here and the repaint is posted to the UI thread.
                                loadConflictPolicySetting();
                            }
                        } else {
                            showToast(getString(R.string.password_illegal));
                            // A wrong password shows a toast and reopens the dialog for the same
                            // mode, so the user can retry until correct or until they cancel.
                            showInputPassWdDialog(mIsSetClientPolicyInCentralControl);
                        }
                        // Reached after every branch, so the waiting dialog never outlives the
                        // request.
                        hideWaitingDialog();
                    }
                });
                mThreadSet.start();
            }
        }
    };

    private View.OnClickListener listItemClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the conflict-policy row is handled, and it is blocked in state 2, where the NAS
            // policy is enforced with a password.
            if (v.getId() == R.id.conflict_policies) {
                if (mConflictPolicyNAS != 2) {
                    // Passes null because conflictPolicyEvent never reads its view argument.
                    conflictPolicyEvent.onClick(null);
                }
            }
        }
    };

    /**
     * Can be called from worker threads and posts to the UI thread. A new EditText is made on each
     * call, so mEditText and the saved mode always belong to the dialog on screen.
     */
    private void showInputPassWdDialog(final boolean enable) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null && !mActivity.isDestroyed()) {
                    mEditText = new EditText(mActivity);
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mIsSetClientPolicyInCentralControl = enable;
                    QBU_DialogManagerV2.showEditTextDialog(
                            mActivity,
                            getString(R.string.pref_dialog_management_password_title),
                            getString(R.string.pref_dialog_management_password_text),
                            mEditText,
                            "",
                            getString(R.string.ok),
                            getString(R.string.cancel),
                            mPassWdPositiveBtnClickListener,
                            null
                    );
                }
            }
        });

    }

    private void showWaitingDialog() {
        // The waiting dialog cannot be dismissed by touching outside it or pressing back.
        showProgressDialog(true, false, false, null);
    }

    private void hideWaitingDialog() {
        // When hiding, only isShow matters; the other arguments are not used.
        showProgressDialog(false, false, true, null);
    }

    /**
     * Posts all dialog work to the UI thread, so it can be called from any thread; it returns at
     * once if the fragment has no activity yet.
     */
    private void showProgressDialog(final boolean isShow, final boolean cancelableByTouchOutside, final boolean cancelableByKeyBack, final DialogInterface.OnDismissListener listener) {
        if (mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null && !mActivity.isDestroyed()) {
                    if (isShow) {
                        // Dismisses any waiting dialog already showing before creating a new one,
                        // so there is never more than one.
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        if (mDialog == null) {
                            mDialog = QBU_DialogManagerV2.showTransparentDialog(mActivity, cancelableByTouchOutside, cancelableByKeyBack, "");
                            mDialog.setOnDismissListener(listener);
                        }
                    } else {
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the NAS to switch central-control mode (true: use the client policy, false: use the
     * central one). If a central-control password is set, the change waits for the password
     * dialog; otherwise it is sent directly, and success schedules a reload.
     */
    private void setClientPolicyInCentralControl(final boolean enable) {
        if (mServer == null) {
            setConflictPolicySetting(1);
            return;
        }
        // A second button press while a request is running is ignored.
        if (mThreadSet == null || mThreadSet.isAlive() == false) {
            mThreadSet = new Thread(new Runnable() {
                @Override
                public void run() {
                    showWaitingDialog();
                    SyncFileConflictPolicy centralControl = SyncFileConflictPolicy.getInstance(mActivity);
                    QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, false, new QBW_CommandResultController());
                    if (centralControl.getIsSetCentralControlPasswd(session)) {
                        // Only opens the dialog; the waiting dialog is hidden right after so the
                        // user can type, and the actual change happens in
                        // mPassWdPositiveBtnClickListener.
                        showInputPassWdDialog(enable);
                    } else {
                        if (centralControl.setClientPolicyInCentralControl(session, enable)) {
                            Message msg = Message.obtain(mHandler, MESSAGE_LOAD_CONFLICT);
                            // The reload is sent through mHandler with a 1000 ms delay instead of
                            // being called at once.
                            mHandler.sendMessageDelayed(msg, 1000);
                        } else {
                            showToast(getString(R.string.error_occurred));
                        }
                    }
                    hideWaitingDialog();
                }
            });
            mThreadSet.start();
        }
    }

    /**
     * Callable from worker threads: the toast is posted to the UI thread and skipped once the
     * activity is destroyed.
     */
    private void showToast(final String toastMsg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null && !mActivity.isDestroyed()) {
                    Toast.makeText(mActivity, toastMsg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
