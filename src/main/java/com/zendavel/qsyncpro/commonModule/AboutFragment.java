/*
 * Builds the help-and-feedback page in init: it writes the app version, gathers a plain-text
 * details block, and adds the NAS lines to both the page and the block only when the host activity
 * implements QBU_INASDetailInfo. The block is stored in mDetails, which the feedback button later
 * puts into a mail draft. The other overrides turn off menus, back handling and configuration
 * work.
 */
package com.zendavel.qsyncpro.commonModule;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;

/**
 * Help and feedback: the app's version and, when the host knows the NAS (QBU_INASDetailInfo), the
 * NAS's model, firmware and sync station version; "Send feedback" writes a mail that carries them.
 */
public class AboutFragment extends QBU_BaseFragment {

    /**
     * Set at the end of init before the feedback listener is attached, so sendFeedback always sees
     * the finished block.
     */
    private String mDetails = "";

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_about;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        String version = QsyncApplication.getVersion();
        ((TextView) rootView.findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        StringBuilder details = new StringBuilder();
        // For example, app name "App", version 1.0, Android 13 on model X1 gives "App 1.0" then a
        // line "Android 13 (X1)".
        details.append(getString(R.string.app_name)).append(' ').append(version)
                .append("\nAndroid ").append(Build.VERSION.RELEASE).append(" (").append(Build.MODEL).append(')');

        View nasLayout = rootView.findViewById(R.id.about_nas_layout);
        FragmentActivity activity = getActivity();
        String model = "";
        if (activity instanceof QBU_INASDetailInfo) {
            QBU_INASDetailInfo nasInfo = (QBU_INASDetailInfo) activity;
            model = nasInfo.getNASDisplay();
            // The display name wins; a null or empty one falls back to the raw model name.
            if (model == null || model.isEmpty()) {
                model = nasInfo.getNASModel();
            }
            String firmware = nasInfo.getFirmwareVersion();
            // String concatenation turns a null name or version into the text "null" instead of
            // failing.
            String station = nasInfo.getStationName() + " " + nasInfo.getStationVersion();
            ((TextView) rootView.findViewById(R.id.about_nas_model)).setText(getString(R.string.about_nas_model, model));
            ((TextView) rootView.findViewById(R.id.about_nas_firmware)).setText(getString(R.string.about_nas_firmware, firmware));
            ((TextView) rootView.findViewById(R.id.about_station_version)).setText(station);
            details.append("\nNAS ").append(model).append(", firmware ").append(firmware).append(", ").append(station);
        }
        // model stays "" when the host has no NAS info, so the section is hidden; it is also
        // hidden when both names are empty, even though the NAS texts were set.
        nasLayout.setVisibility(model != null && !model.isEmpty() ? View.VISIBLE : View.GONE);
        mDetails = details.toString();

        rootView.findViewById(R.id.about_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        return true;
    }

    /** Opens a mail app with the feedback subject and the app's and NAS's details. */
    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_feedback_subject, getString(R.string.app_name)));
        // Two leading blank lines leave room for the user's own words above the details.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + mDetails);
        // ACTION_SENDTO with a bare mailto: URI matches only mail apps; with none installed
        // startActivity throws, and the toast reports it instead.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.about_no_mail_app, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void deinit() {
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_help_and_feedback);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        // false, so the three menu hooks below are left empty.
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
        // Returns false so the fragment does not consume the back press.
        return false;
    }
}
