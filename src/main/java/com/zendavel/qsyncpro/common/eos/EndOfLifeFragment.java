/*
 * Fills the end-of-life screen from the base fragment with this app's title, image, HTML message
 * and a button that points users to a successor app. A "don't show again" choice is written to a
 * private preferences file by saveSettings, both when the close icon is tapped and on back press.
 * onAttach reads that choice back and finishes the host activity at once if it is set. The
 * redirect button launches the successor app when it is installed; otherwise it opens the store
 * listing, or the vendor web page when Google Play services are unavailable.
 */
package com.zendavel.qsyncpro.common.eos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.activity.eoseol.QBU_EndOfLifeFragment;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

public class EndOfLifeFragment extends QBU_EndOfLifeFragment {
    public static final String PREFERENCE_EOL_LIMIT_DONT_SHOW_KEY = "PREFERENCE_EOL_LIMIT_DONT_SHOW_KEY";
    public static final String QFILE_APP_OFFICIAL_Link = "https://www.vendor.example/go/mobile-apps/";

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The preferences file name and key must match those used in saveSettings, or the stored
        // choice is never seen here.
        SharedPreferences preference = getContext().getSharedPreferences("PREFERENCE_EOL_NAME", Context.MODE_PRIVATE);
        boolean isDontShowAgain = preference.getBoolean(PREFERENCE_EOL_LIMIT_DONT_SHOW_KEY, false);
        if(isDontShowAgain)
        {
            getActivity().finish();
        }
    }

    @Override
    protected void updateTitle(TextView tvTitle)
    {
        if(tvTitle==null)
            return;

        tvTitle.setText(getString(R.string.eos_title));
    }

    @Override
    protected void updateMainImg(ImageView ivMainImg)
    {
        if(ivMainImg==null)
            return;

        ivMainImg.setImageResource(R.drawable.img_qsync_eol_2);
    }

    @Override
    protected void updateMsg(TextView tvMessage)
    {
        if(tvMessage==null)
            return;

        // The three message sections are joined with HTML line breaks, so the text must go through
        // Html.fromHtml below rather than being set as plain text.
        String msg = getString(R.string.eos_message_section_1, "2024/6/30")+"<br><br>"+
                getString(R.string.eos_message_section_2, "https://www.vendor.example/go/mobile-apps")+"<br><br>"+
                getString(R.string.eos_message_section_3);

        tvMessage.setMovementMethod(new ScrollingMovementMethod());
        // This replaces the scrolling method set just before. LinkMovementMethod extends
        // ScrollingMovementMethod, so the text stays scrollable while links in the message become
        // clickable.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        tvMessage.setText(Html.fromHtml(msg));
    }

    @Override
    protected void updateRedirectBtn(Button btnRedirecApp)
    {
        btnRedirecApp.setText(getString(R.string.eos_message_install_next_app, "Qfile Pro"));
        super.updateRedirectBtn(btnRedirecApp);
    }

    @Override
    protected void onRedirectAppButtonClick()
    {
        boolean isInstalled = false;
        final String ENTERPRISE_PACKAGE_NAME = "com.zendavel.qfile";
        // If the install check throws, isInstalled stays false and the code falls through to the
        // store or web page branch.
        try
        {
            isInstalled = QCL_HelperUtil.isApplicationInstalled(getContext(), ENTERPRISE_PACKAGE_NAME);
        }
        catch(Exception ex)
        {
            DebugLog.log(ex);
        }
        if(isInstalled)
        {
            QCL_HelperUtil.launchApplication(getContext(), ENTERPRISE_PACKAGE_NAME);
        }
        else
        {
            if(QCL_AndroidDevice.isGooglePlayServicesAvailable(getActivity()))
            {
                Uri uri = Uri.parse(String.format("market://details?id=%s", ENTERPRISE_PACKAGE_NAME));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
            else
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(QFILE_APP_OFFICIAL_Link)));
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Settings are saved here, and again when the activity forwards the resulting back press
        // to onBackPressed; both writes store the same checkbox state.
        if(R.id.iv_close==v.getId())
        {
            saveSettings();
            if(getActivity()!=null) {
                getActivity().onBackPressed();
            }
        }
        else if(R.id.btn_redirect_app==v.getId())
        {
            Context context = getContext();
            if(context == null) return;

            onRedirectAppButtonClick();
        }
    }

    private void saveSettings() {
        try {
            Context context = getContext();
            if (context != null) {
                SharedPreferences preference = context.getSharedPreferences("PREFERENCE_EOL_NAME", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // mDontShowCheckBox comes from the base fragment. Any failure reading it or
                // writing the preference is logged, and the previously stored value stays in
                // place.
                boolean isDontShowAgain = mDontShowCheckBox.isChecked();
                editor.putBoolean(PREFERENCE_EOL_LIMIT_DONT_SHOW_KEY, isDontShowAgain);
                editor.apply();
            }
        } catch(Exception ex)
        {
            DebugLog.log(ex);
        }
    }
    @Override
    public void onBackPressed()
    {
            saveSettings();
    }
}
