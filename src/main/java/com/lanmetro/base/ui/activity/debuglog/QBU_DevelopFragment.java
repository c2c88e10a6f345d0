/*
 * Shows the developer page: init reads the current debug-log and log-report states into two
 * switches, and each switch writes its new state back through the application context. The
 * customer portal button is shown only when a listener was given before init, since its visibility
 * is decided once there. init also stores the host and refreshes the action bar, whose title comes
 * from a string resource with no subtitle. The menu, configuration and back-press hooks do nothing
 * or return false.
 */
package com.lanmetro.base.ui.activity.debuglog;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lanmetro.base.ui.R;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

/**
 * The developer page: switches for the debug log (DebugLog) and for recording logs for a report
 * (LogReporter), and, when the host enabled it, a button to the customer portal.
 */
public class QBU_DevelopFragment extends QBU_DevelopBaseFragment {
    private static final String TAG = "QBU_DevelopFragment - ";

    /** Opens the customer portal; given by the host. */
    public interface OnCustomerPortal {
        void onStart();
    }

    /**
     * Null until enableCustomerPortal is called; read both when init sets the button's visibility
     * and again on each click.
     */
    private OnCustomerPortal mOnCustomerPortal = null;

    /** Shows the customer portal button, which calls listener.onStart(). */
    public void enableCustomerPortal(OnCustomerPortal listener) {
        // Call before init: a listener given later does not make an already hidden button visible.
        mOnCustomerPortal = listener;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_develop;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // The host is stored before updateCallback, as the base class expects.
        mActivity = getActivity();
        updateCallback();
        CompoundButton debugLogSwitch = rootView.findViewById(R.id.qbu_develop_debug_log);
        // The stored state is applied before the listener is attached, so it does not count as a
        // user toggle and is neither written back nor logged.
        debugLogSwitch.setChecked(DebugLog.getEnable());
        debugLogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugLog.setEnable(buttonView.getContext().getApplicationContext(), isChecked);
                DebugLog.log(TAG + "debug log: " + isChecked);
            }
        });
        CompoundButton logReportSwitch = rootView.findViewById(R.id.qbu_develop_log_report);
        // Likewise the recording state is loaded before a listener exists.
        logReportSwitch.setChecked(LogReporter.getLogReorterEnabled(rootView.getContext()));
        logReportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogReporter.setLogReorter(buttonView.getContext().getApplicationContext(), isChecked, null);
            }
        });
        View customerPortal = rootView.findViewById(R.id.qbu_develop_customer_portal);
        // GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
        customerPortal.setVisibility(mOnCustomerPortal != null ? View.VISIBLE : View.GONE);
        customerPortal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on each click because the field can be replaced, including with
                // null, after init.
                if (mOnCustomerPortal != null) {
                    mOnCustomerPortal.onStart();
                }
            }
        });
        return true;
    }

    @Override
    protected void deinit() {
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_develop_title);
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
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }
}
