package com.lanmetro.base.ui.activity.eoseol;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

/**
 * The end-of-service notice: a close button, a picture, a title, a message, a "don't show again"
 * check box and a button to the app that takes over. The subclass fills the views through the
 * update* hooks, says what the button does (onRedirectAppButtonClick) and keeps the check box's
 * choice (onBackPressed, called by the activity when the notice is left).
 */
public abstract class QBU_EndOfLifeFragment extends QBU_BaseFragment implements View.OnClickListener {

    /** The "don't show again" check box; the subclass reads and stores its state. */
    protected CheckBox mDontShowCheckBox = null;

    protected abstract void updateTitle(TextView tvTitle);

    protected abstract void updateMainImg(ImageView ivMainImg);

    /** The message; it may be long, and may hold links. */
    protected abstract void updateMsg(TextView tvMessage);

    /** The button to the successor app was clicked. */
    protected abstract void onRedirectAppButtonClick();

    /** The notice is being left by back (or its close button). */
    public abstract void onBackPressed();

    /** Sets the redirect button up; a subclass sets its text and calls this. */
    protected void updateRedirectBtn(Button btnRedirectApp) {
        btnRedirectApp.setVisibility(View.VISIBLE);
        btnRedirectApp.setOnClickListener(this);
    }

    /** Close leaves the screen by back; the redirect button goes to onRedirectAppButtonClick. */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if (v.getId() == R.id.btn_redirect_app) {
            onRedirectAppButtonClick();
        }
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_end_of_life;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mDontShowCheckBox = rootView.findViewById(R.id.qbu_eol_dont_show_again);
        rootView.findViewById(R.id.iv_close).setOnClickListener(this);
        updateTitle((TextView) rootView.findViewById(R.id.qbu_eol_title));
        updateMainImg((ImageView) rootView.findViewById(R.id.qbu_eol_main_img));
        updateMsg((TextView) rootView.findViewById(R.id.qbu_eol_message));
        updateRedirectBtn((Button) rootView.findViewById(R.id.btn_redirect_app));
        return true;
    }

    @Override
    protected void deinit() {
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
