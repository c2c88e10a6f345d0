/*
 * Runs a repeated login test against one server and shows live statistics for it. The user enters
 * a run count and disconnect and reconnect waits in seconds, and the action button checks them and
 * starts a worker thread. That thread clears the session, then for each run times a login, waits,
 * removes the session and waits again before the next run. Counts and login times live in fields
 * the worker writes and the UI thread reads, and each change is redrawn through a posted updateUI
 * call. Subclasses supply login, cancel and session removal; screen, CPU and Wi-Fi stay awake from
 * setup until the fragment is destroyed.
 */
package com.lanmetro.base.ui.activity.debuglog.autotest;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopBaseFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Subclasses provide the three server operations at the end; everything else (input checks, the
 * test loop, statistics and the wake locks) is handled here.
 */
public abstract class QBU_AutoTestLoginFragment extends QBU_DevelopBaseFragment {
    /**
     * Prefix for every DebugLog line and for the wake and Wi-Fi lock tags, so all log output from
     * this test can be filtered together.
     */
    private String TAG = "AT-Login ";
    /**
     * current test status values
     */
    private int STATUS_PREPARE = 0, STATUS_CONNECTING = 1, STATUS_WATI_DISCONNECT = 2, STATUS_DISCONNECTING = 3, STATUS_WATI_RECONNECT = 4, STATUS_Finish = 5;
    /**
     * Inputs: number of runs, seconds to stay connected before disconnecting, and seconds to wait
     * before reconnecting; canDoStart parses them into the three int fields below.
     */
    private EditText mTestRunCount = null;
    private EditText mTestDisconnetTime = null;
    private EditText mTestReconnetTime = null;
    private Button mActionBtn = null;
    /**
     * test result info views
     */
    private LinearLayout mResultInfo = null;
    private TextView mRunServerNickName = null;
    private ProgressBar mRunProgressBar = null;
    private TextView mRunStatusFinished = null;
    private TextView mCurrentLoginStatusInfo = null;
    private TextView mRunCountInfo = null;
    private TextView mRunTotalCountInfo = null;
    private TextView mSuccessRunCountInfo = null;
    private TextView mSuccessRunTotalCountInfo = null;
    private TextView mFailedRunCountInfo = null;
    private TextView mFailedRunTotalCountInfo = null;
    private TextView mStartTimeInfo = null;
    private TextView mEndTimeInfo = null;
    private TextView mAverageTimeInfo = null;
    private TextView mMinTimeInfo = null;
    private TextView mMinStartTimeInfo = null;
    private TextView mMaxTimeInfo = null;
    private TextView mMaxStartTimeInfo = null;
    /**
     * Localized start and stop labels; the click listener compares the button's current text with
     * mStart to decide whether a click starts or stops the test.
     */
    private String mStart = "";
    private String mStop = "";
    /**
     * Parsed run count and wait times in seconds, set only by canDoStart and read by the worker
     * thread for the rest of the test.
     */
    private int mRunCountInt = 0;
    private int mDisconnetTimeInt = 0;
    private int mReconnetTimeInt = 0;
    /**
     * Current run index, successful logins and failed logins; the worker updates them and updateUI
     * shows each against mRunCountInt as the total.
     */
    private int mCurrentCountInt = 0;
    private int mSuccessCountInt = 0;
    private int mFailedCountInt = 0;
    /**
     * Wall-clock millis of the first timed login and of the test end; 0 means not yet set and is
     * shown as "----".
     */
    private long mStartTime = 0;
    private long mEndTime = 0;
    /**
     * Sum of the durations in millis of successful logins only, divided by mSuccessCountInt in
     * updateUI to get the average.
     */
    private float mTotalSuccessTime = 0f;
    /**
     * Shortest and longest successful login durations in millis and when each began; 0 marks "no
     * value yet" for updateMinMaxTime and updateUI.
     */
    private long mMinRunTime = 0;
    private long mMinStartTime = 0;
    private long mMaxRunTime = 0;
    private long mMaxStartTime = 0;

    /**
     * Formats epoch millis with the device's default locale and time zone, e.g. a start time shown
     * as "yyyy-MM-dd HH:mm:ss"; a new SimpleDateFormat is built per call, so callers on any thread
     * get their own instance.
     */
    public static String getDateTime(long time) {
        String DateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(DateTimeFormat);
        Date newDate = new Date(time);
        return format.format(newDate);
    }

    //close hibernation mode
    private PowerManager.WakeLock mWakeLock = null;
    private WifiManager.WifiLock mWifiLock = null;

    /**
     * check if auto test is running
     */
    private boolean isAutoTestRunning = false;
    /**
     * server used for the login test
     */
    private QCL_Server mServer = null;
    /**
     * Worker running the test. Being volatile, a stop on the UI thread that sets it to null is
     * seen by the worker, which compares it with itself after each long step and returns once it
     * has been replaced.
     */
    private volatile Thread mStartTestThread = null;
    /**
     * Holds one of the STATUS_ values; the worker sets it before each phase and
     * getConnectStatusStringId turns it into the label shown.
     */
    private int mCurrentStatus = 0;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_layout_auto_test_login_fragment;
    }

    /**
     * Wires up views, reads the server and acquires the awake locks; it returns true even when a
     * step fails, because each failure is caught and only printed.
     */
    @Override
    protected boolean init(ViewGroup container) {
        try {
            mActivity = getActivity();
            updateCallback();
            // The server arrives as the "server" extra of an Intent stored under the "Intent"
            // argument key; with no arguments or no Intent mServer stays null and a later start is
            // refused with a toast.
            Bundle bundle = (getArguments());
            Intent pIntent = null;
            if (bundle == null) {
                pIntent = null;
            } else {
                pIntent = bundle.getParcelable("Intent");
            }
            if (pIntent != null) {
                mServer = (QCL_Server) pIntent.getParcelableExtra("server");
            }
            if (mServer == null) {
                DebugLog.log(TAG + "mServer == null");
            } else {
                DebugLog.log(TAG + "mServer :" + mServer.getName());
            }
            // View lookups are skipped with a null container, leaving the fields null; later calls
            // such as updateUI then throw and the exception is caught and printed.
            if (container != null) {
                mTestRunCount = (EditText) container.findViewById(R.id.test_run_edit);
                mTestDisconnetTime = (EditText) container.findViewById(R.id.auto_disconnect_edit);
                mTestReconnetTime = (EditText) container.findViewById(R.id.auto_reconnect_edit);
                mActionBtn = (Button) container.findViewById(R.id.actionButton);
                mResultInfo = (LinearLayout) container.findViewById(R.id.autotest_run_info);
                mRunServerNickName = (TextView) container.findViewById(R.id.auto_status_title);
                mRunProgressBar = (ProgressBar) container.findViewById(R.id.progressBar_LoadingIcon);
                mRunStatusFinished = (TextView) container.findViewById(R.id.auto_status_info);
                mCurrentLoginStatusInfo = (TextView) container.findViewById(R.id.auto_current_status_title);
                mRunCountInfo = (TextView) container.findViewById(R.id.auto_count_info);
                mRunTotalCountInfo = (TextView) container.findViewById(R.id.auto_total_count_info);
                mSuccessRunCountInfo = (TextView) container.findViewById(R.id.auto_count_success_info);
                mSuccessRunTotalCountInfo = (TextView) container.findViewById(R.id.auto_total_count_success_info);
                mFailedRunCountInfo = (TextView) container.findViewById(R.id.auto_count_failed_info);
                mFailedRunTotalCountInfo = (TextView) container.findViewById(R.id.auto_total_count_failed_info);
                mStartTimeInfo = (TextView) container.findViewById(R.id.auto_test_start_time_info);
                mEndTimeInfo = (TextView) container.findViewById(R.id.auto_test_end_time_info);
                mAverageTimeInfo = (TextView) container.findViewById(R.id.auto_test_average_time_info);
                mMinTimeInfo = (TextView) container.findViewById(R.id.auto_test_min_time_info);
                mMinStartTimeInfo = (TextView) container.findViewById(R.id.auto_test_min_start_time_info);
                mMaxTimeInfo = (TextView) container.findViewById(R.id.auto_test_max_time_info);
                mMaxStartTimeInfo = (TextView) container.findViewById(R.id.auto_test_max_start_time_info);
            }
            // Lock creation has its own try so a failure here does not skip loading the button
            // labels and attaching the click listener below.
            try {
                PowerManager pm = (PowerManager) mActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + " Wake lock for auto test");
                WifiManager wifiMgr = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                this.mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG + " Wifi lock for auto test");
                // Locks are taken as soon as the page opens, not only while a test runs, and are
                // released only in onDestroy.
                switchHibernationMode(true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // Both labels are loaded before the listener is set, since onClick compares the button
            // text against mStart.
            mStart = mActivity.getString(com.lanmetro.base.ui.R.string.qbu_autotest_start);
            mStop = mActivity.getString(com.lanmetro.base.ui.R.string.qbu_autotest_stop);
            if (mResultInfo != null) {
                mResultInfo.setVisibility(View.GONE);
            }
            if (mActionBtn != null) {
                mActionBtn.setOnClickListener(mActionClickListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_autotest_at_login);
    }

    @Override
    public String getActionBarSubtitleString() {
        return getString(R.string.qbu_autotest_disable_hibernation);
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    protected void deinit() {
    }

    /**
     * Stops a test still in progress before releasing the locks, so the worker does not keep
     * logging in after the page is gone.
     */
    @Override
    public void onDestroy() {
        if (mStartTestThread != null) {
            // Clearing the flag makes the worker's wait loops return at their next one-second
            // check, and doStop also nulls the thread reference for the identity checks.
            isAutoTestRunning = false;
            doStop();
        }
        switchHibernationMode(false);
        super.onDestroy();
    }

    /**
     * Adds or clears the window's keep-screen-on flag; it does nothing when the fragment is no
     * longer attached to an activity.
     */
    private void setKeepScreenOn(boolean isOn) {
        try {
            if (getActivity() != null) {
                if (isOn) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard using the run-count field's window token, which belongs to the same
     * window as the other two inputs.
     */
    private void hideSoftInput() {
        try {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(mTestRunCount.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * starts or stops the auto test depending on the button text
     */
    private View.OnClickListener mActionClickListener = new View.OnClickListener() {
        // Decides start or stop from the label on the button, which updateUI switches between the
        // start and stop strings as the running flag changes.
        public void onClick(View v) {
            try {
                hideSoftInput();
                String buttonString = mActionBtn.getText().toString();
                //do start or stop
                if (mStart.equals(buttonString)) {
                    // Settings are checked before the server so that empty or zero inputs get
                    // their own message; canDoStart also fills the three int fields the worker
                    // reads.
                    if (!canDoStart()) {
                        Toast.makeText(mActivity, getString(R.string.qbu_autotest_fill_in_all_the_setting), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (mServer == null) {
                        Toast.makeText(mActivity, getString(R.string.qbu_autotest_no_server_can_test), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The flag is set before updateUI so the button turns into Stop and the
                    // progress bar shows before the worker starts.
                    isAutoTestRunning = true;
                    updateUI();
                    doStart();
                } else {//do stop
                    // Stop path: status becomes finished and the end time is stamped here on the
                    // UI thread, since the worker returns early without reaching its own finishing
                    // lines.
                    isAutoTestRunning = false;
                    mCurrentStatus = STATUS_Finish;
                    mEndTime = System.currentTimeMillis();
                    updateUI();
                    doStop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Maps the current status to a label; STATUS_CONNECTING and any other value not listed fall
     * through to the connecting text.
     */
    private int getConnectStatusStringId() {
        if (mCurrentStatus == STATUS_WATI_DISCONNECT) {
            return R.string.qbu_autotest_connected_waiting_to_disconnect;
        } else if (mCurrentStatus == STATUS_WATI_RECONNECT) {
            return R.string.qbu_autotest_disconnected_wait_to_reconnect;
        } else if (mCurrentStatus == STATUS_DISCONNECTING) {
            return R.string.qbu_autotest_disconnecting;
        } else {
            return R.string.qbu_autotest_connecting;
        }
    }

    /**
     * Redraws the whole result panel from the fields; it must run on the UI thread, so the worker
     * reaches it only through updateUIWithUIthrad. Any exception, for example from a null view, is
     * caught and printed.
     */
    private void updateUI() {
        try {
            if (mRunServerNickName != null) {
                mRunServerNickName.setText(String.format(getResources().getString(R.string.qbu_autotest_test_nickname), (mServer.getName())));
            }
            // The button text set here is what the click listener later compares with mStart, so
            // this line decides whether the next click starts or stops.
            mActionBtn.setText((this.isAutoTestRunning) ? (R.string.qbu_autotest_stop) : (R.string.qbu_autotest_start));
            mResultInfo.setVisibility(View.VISIBLE);
            mRunProgressBar.setVisibility((this.isAutoTestRunning) ? View.VISIBLE : View.GONE);
            mRunStatusFinished.setVisibility((this.isAutoTestRunning) ? View.GONE : View.VISIBLE);
            // The per-phase status line is hidden before the first run and after the end, and
            // shown with its phase text during the test.
            if (mCurrentStatus == STATUS_Finish || mCurrentStatus == STATUS_PREPARE) {
                mCurrentLoginStatusInfo.setVisibility(View.GONE);
            } else {
                mCurrentLoginStatusInfo.setVisibility(View.VISIBLE);
                //update connect status
                mCurrentLoginStatusInfo.setText(getConnectStatusStringId());
            }
            //RUN Count
            if (mCurrentCountInt == 0) {
                // Each counter is shown red once it is above zero and in the secondary text colour
                // otherwise.
                mRunCountInfo.setText("0");
            } else {
                mRunCountInfo.setText(String.valueOf(mCurrentCountInt));
            }
            updateTextViewColor(mRunCountInfo, mCurrentCountInt > 0);
            // The planned run count is the denominator for all three counters, e.g. 2 successes
            // and 1 failure of 5 runs show as 2/5 and 1/5.
            mRunTotalCountInfo.setText(String.valueOf(mRunCountInt));
            //SUCCESS COUNT
            if (mSuccessCountInt > 0) {
                mSuccessRunCountInfo.setText(String.valueOf(mSuccessCountInt));
            } else {
                mSuccessRunCountInfo.setText("0");
            }
            updateTextViewColor(mSuccessRunCountInfo, mSuccessCountInt > 0);
            mSuccessRunTotalCountInfo.setText(String.valueOf(mRunCountInt));
            //FAILED COUNT
            if (mFailedCountInt > 0) {
                mFailedRunCountInfo.setText(String.valueOf(mFailedCountInt));
            } else {
                mFailedRunCountInfo.setText("0");
            }
            updateTextViewColor(mFailedRunCountInfo, mFailedCountInt > 0);
            mFailedRunTotalCountInfo.setText(String.valueOf(mRunCountInt));
            String speedText = "";
            // A zero time means the stage has not been reached, so "----" is shown instead of a
            // 1970 date.
            mStartTimeInfo.setText((mStartTime == 0) ? "----" : getDateTime(mStartTime));
            mEndTimeInfo.setText((mEndTime == 0) ? "----" : getDateTime(mEndTime));
            if (mTotalSuccessTime > 0) {
                // Average in seconds over successful runs only, e.g. 4500 ms total over 3
                // successes gives 1500 / 1000 = 1.5 s. It is only computed when the total is
                // positive, so the success count is then at least one.
                float averageTime = (mTotalSuccessTime / mSuccessCountInt) / 1000;
                speedText = averageTime + " s";
                mAverageTimeInfo.setText(speedText);
            } else {
                mAverageTimeInfo.setText("----");
            }
            updateTextViewColor(mAverageTimeInfo, mTotalSuccessTime > 0);
            if (mMinRunTime > 0) {
                // Converts millis to seconds as a float, e.g. 830 ms shows "0.83 s"; the start
                // time of that run is shown next to it.
                float speedTime = (float) (mMinRunTime / 1) / 1000;
                speedText = speedTime + " s";
                mMinTimeInfo.setText(speedText);
                speedText = getDateTime(mMinStartTime);
                mMinStartTimeInfo.setText(speedText);
            } else {
                mMinTimeInfo.setText("----");
                mMinStartTimeInfo.setText("----");
            }
            updateTextViewColor(mMinTimeInfo, mMinRunTime > 0);
            if (mMaxRunTime > 0) {
                float speedTime = (float) (mMaxRunTime / 1) / 1000;
                speedText = speedTime + " s";
                mMaxTimeInfo.setText(speedText);
                speedText = getDateTime(mMaxStartTime);
                mMaxStartTimeInfo.setText(speedText);
            } else {
                mMaxTimeInfo.setText("----");
                mMaxStartTimeInfo.setText("----");
            }
            updateTextViewColor(mMaxTimeInfo, mMaxRunTime > 0);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Red highlights a value that has been recorded; otherwise the colour comes from the
     * color_text_secondary_effect resource.
     */
    private void updateTextViewColor(TextView pTextView, boolean isShowRedColor) {
        if (pTextView != null) {
            pTextView.setTextColor((isShowRedColor) ? (Color.RED) : (getResources().getColor(R.color.color_text_secondary_effect)));
        }
    }

    /**
     * Acquires or releases the partial wake lock, checking isHeld first so repeated calls neither
     * acquire twice nor release a lock that is not held.
     */
    private void switchWakeLock(boolean isOn) {
        try {
            if (mWakeLock == null) {
                DebugLog.log(TAG + "WifiLock is null!!!");
                return;
            }
            if (isOn) {
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                    DebugLog.log(TAG + " - WakeLock on");
                }
            } else if (mWakeLock.isHeld()) {
                mWakeLock.release();
                DebugLog.log(TAG + " - WakeLock off");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same held-state guard as the wake lock, applied to the full-mode Wi-Fi lock so the radio
     * stays up while the screen is off.
     */
    private void switchWifiLock(boolean isOn) {
        try {
            if (mWifiLock == null) {
                DebugLog.log(TAG + "WifiLock is null!!!");
                return;
            }
            if ((isOn) && !mWifiLock.isHeld()) {
                mWifiLock.acquire();
                DebugLog.log(TAG + " - WifiLock on");
            } else if ((!isOn) && mWifiLock.isHeld()) {
                mWifiLock.release();
                DebugLog.log(TAG + " - WifiLock off");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * keeps screen, CPU and Wi-Fi awake while the test page is open
     */
    private void switchHibernationMode(boolean isOn) {
        // Called with true from init and with false from onDestroy, so all three are held for the
        // whole time the page exists.
        DebugLog.log(TAG + "switchHibernationMode : " + isOn);
        setKeepScreenOn(isOn);
        switchWakeLock(isOn);
        switchWifiLock(isOn);
    }

    /**
     * Starts a new worker for the whole test; a null server returns at once, though the click
     * listener has already ruled that out.
     */
    private void doStart() {
        if (mServer == null) {
            return;
        }
        mStartTestThread = new Thread() {
            public void run() {
                try {
                    DebugLog.log(TAG + "doStart test mRunCountInt : " + mRunCountInt);
                    // Zeros all statistics on the worker before the first redraw, so figures from
                    // an earlier test are not shown with the new one.
                    resetAll();
                    mCurrentStatus = STATUS_DISCONNECTING;
                    updateUIWithUIthrad();
                    DebugLog.log(TAG + "doStart removeSession first before test");
                    // A session left over from before is removed first, so the first timed login
                    // starts from a logged-out state.
                    removeSession(mServer);
                    // Identity check used after every blocking call: if doStop ran meanwhile, the
                    // field is null or another thread, and this worker returns without touching
                    // the results further.
                    if (mStartTestThread != this) {
                        return;
                    }
                    // Test start is stamped after the initial session removal, so that step is not
                    // counted in the test's time span.
                    mStartTime = System.currentTimeMillis();
                    // Runs are numbered from 1, so on the last pass mCurrentCountInt equals
                    // mRunCountInt, which the reconnect wait below relies on.
                    for (int i = 1; i <= mRunCountInt; i++) {
                        mCurrentCountInt = i;
                        mCurrentStatus = STATUS_CONNECTING;
                        updateUIWithUIthrad();
                        DebugLog.log(TAG + "doStart test idx : " + i);
                        long startTime;
                        long endTime;
                        long runTime = 0;
                        startTime = System.currentTimeMillis();
                        DebugLog.log(TAG + "doStart startTime : " + startTime);
                        // Blocks this worker until the subclass reports the outcome; the time
                        // measured around it is the login duration for this run.
                        boolean isSuccess = startLogin(mServer);
                        endTime = System.currentTimeMillis();
                        DebugLog.log(TAG + "doStart endTime : " + endTime);
                        if (mStartTestThread != this) {
                            return;
                        }
                        // Only successful runs add to the total time and the min/max; a failed run
                        // only increases the failure count and still goes through the waits and
                        // session removal.
                        if (isSuccess) {
                            runTime = endTime - startTime;
                            mTotalSuccessTime += runTime;
                            mSuccessCountInt++;
                            updateMinMaxTime(runTime, startTime, i);
                        } else {
                            mFailedCountInt++;        //fail
                            DebugLog.log(TAG + "doStart login result fail ! index: " + i);
                        }
                        DebugLog.log(TAG + "doStart runTime : " + runTime);
                        DebugLog.log(TAG + "doStart mTotalTime : " + mTotalSuccessTime);
                        //Connected, wait to disconnect
                        mCurrentStatus = STATUS_WATI_DISCONNECT;
                        updateUIWithUIthrad();
                        //sleep mDisconnetTimeInt to disconnect
                        int disconnectMT = mDisconnetTimeInt * 1000;
                        DebugLog.log(TAG + "doStart disconnectMT : " + disconnectMT);
                        // Waits the disconnect time as one-second sleeps, checking the stop flags
                        // before each one, e.g. 5 seconds means up to 5 checks. A stop interrupts
                        // the sleep; the exception is only printed and the next check returns.
                        for (int j = 0; j < mDisconnetTimeInt; j++) {
                            if (!isAutoTestRunning || mStartTestThread != this) {
                                return;
                            }
                            try {
                                sleep(1000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        DebugLog.log(TAG + "doStart removeSession start ");
                        mCurrentStatus = STATUS_DISCONNECTING;
                        updateUIWithUIthrad();
                        // The session is removed after every run, successful or not, so the next
                        // run logs in from scratch.
                        removeSession(mServer);
                        DebugLog.log(TAG + "doStart removeSession end ");
                        if (mStartTestThread != this) {
                            return;
                        }
                        // The reconnect wait is skipped after the last run, so a test of 3 runs
                        // has three disconnect waits but only two reconnect waits.
                        if (mCurrentCountInt != mRunCountInt) {
                            mCurrentStatus = STATUS_WATI_RECONNECT;
                            updateUIWithUIthrad();
                            //sleep mReconnetTimeInt to reconnect
                            int reconnectMT = mReconnetTimeInt * 1000;
                            DebugLog.log(TAG + "doStart reconnectMT : " + reconnectMT);
                            for (int k = 0; k < mReconnetTimeInt; k++) {
                                if (!isAutoTestRunning || mStartTestThread != this) {
                                    return;
                                }
                                try {
                                    sleep(1000);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                    // Reached only when all runs completed; a stop returns earlier and the click
                    // listener sets these values itself.
                    isAutoTestRunning = false;
                    mCurrentStatus = STATUS_Finish;
                    mEndTime = System.currentTimeMillis();
                    updateUIWithUIthrad();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mStartTestThread.start();
    }

    /**
     * Updates the shortest and longest successful runs; the first success sets both, e.g. runs of
     * 1200 then 800 then 1500 ms end with min 800 and max 1500, each with its own start time.
     */
    private void updateMinMaxTime(long pRunTime, long pStartTime, int index) {
        // Zero stands for "no run recorded yet", which works because resetAll clears these fields
        // before every test.
        if (mMinRunTime == 0) {
            //init
            mMinRunTime = pRunTime;
            mMinStartTime = pStartTime;
        }
        if (mMaxRunTime == 0) {
            //init
            mMaxRunTime = pRunTime;
            mMaxStartTime = pStartTime;
        }
        // Strict comparisons keep the first run when durations tie, so its start time is the one
        // shown.
        if (pRunTime < mMinRunTime) {
            //The min run time is less than update to min run time(mMinRunTime)
            mMinRunTime = pRunTime;
            mMinStartTime = pStartTime;
        }
        if (pRunTime > mMaxRunTime) {
            //The max run time is bigger than mMaxRunTime, update to mMaxRunTime
            mMaxRunTime = pRunTime;
            mMaxStartTime = pStartTime;
        }
    }

    /**
     * Posts updateUI to the UI thread for calls from the worker; when the fragment has no activity
     * the update is dropped.
     */
    private void updateUIWithUIthrad() {
        try {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the login in progress through the subclass, then interrupts and drops the worker;
     * nulling the field is what makes the worker's identity checks return.
     */
    private void doStop() {
        try {
            cancelLogin();
            if (mStartTestThread != null) {
                // The interrupt wakes the worker from a one-second sleep so it reaches its next
                // stop check without waiting out the sleep.
                mStartTestThread.interrupt();
                mStartTestThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false if any input is empty or any value is 0 after parsing, and stores the parsed
     * values in the run and wait fields for the worker.
     */
    private boolean canDoStart() {
        String pRunCount = "";
        String pDisconnectCount = "";
        String pReconnectCount = "";
        try {
            pRunCount = (mTestRunCount != null) ? (mTestRunCount.getText().toString()) : ("");
            pDisconnectCount = (mTestDisconnetTime != null) ? (mTestDisconnetTime.getText().toString()) : ("");
            pReconnectCount = (mTestReconnetTime != null) ? (mTestReconnetTime.getText().toString()) : ("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(pRunCount) || TextUtils.isEmpty(pDisconnectCount) || TextUtils.isEmpty(pReconnectCount)) {
            return false;
        } else {
            int runCount = 0;
            int disconnectCount = 0;
            int reconnectCount = 0;
            // All three fields are zeroed first, so if a parse fails partway the fields left
            // unparsed stay 0 and the check below returns false.
            mRunCountInt = runCount;
            mDisconnetTimeInt = disconnectCount;
            mReconnetTimeInt = reconnectCount;
            try {
                // Text that is not a number throws NumberFormatException, which is printed and
                // leaves this field and the later ones at 0.
                mRunCountInt = Integer.parseInt(pRunCount);
                mDisconnetTimeInt = Integer.parseInt(pDisconnectCount);
                mReconnetTimeInt = Integer.parseInt(pReconnectCount);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mRunCountInt == 0 || mDisconnetTimeInt == 0 || mReconnetTimeInt == 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Clears the results of an earlier test; it runs on the worker before the first redraw, while
     * the run and wait settings stay as canDoStart set them.
     */
    private void resetAll() {
        mSuccessCountInt = 0;
        mFailedCountInt = 0;
        // Set to 1 so the first redraw shows run 1; the loop sets it again on each pass.
        mCurrentCountInt = 1;
        mStartTime = 0;
        mEndTime = 0;
        mTotalSuccessTime = 0f;
        mMinRunTime = 0;
        mMinStartTime = 0;
        mMaxRunTime = 0;
        mMaxStartTime = 0;
    }

    /**
     * Logs in to the given server and returns whether it succeeded; it runs on the worker thread
     * and the call is timed as one run.
     */
    protected abstract boolean startLogin(QCL_Server pServer);

    /**
     * Called from doStop on the UI thread to stop a login in progress while the worker may be
     * blocked inside startLogin.
     */
    protected abstract boolean cancelLogin();

    /**
     * Ends the server session; the worker calls it once before the first run and again after each
     * run's disconnect wait.
     */
    protected abstract boolean removeSession(QCL_Server pServer);
}
