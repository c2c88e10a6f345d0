/*
 * Runs a two-step verification screen. init and onHiddenChanged take the server, the enabled
 * method list and the last verify type from the fragment arguments, or take a method picked
 * through mTwoStepCallback instead. initUI then binds the views, sets their visibility for that
 * verify type and restarts the flow through cancelSecurityLogin and startSecurityLogin. Subclasses
 * push progress back in through updateTime, updateQrCode, updateApproveCode, updateUI,
 * updateActionUI, verifyFail and showVerifyDenied, and read the typed code with getInputCode.
 * mLastVerifyType is the shared state that most visibility switches, the text watcher and the
 * clipboard paste handling depend on.
 */
package com.lanmetro.base.ui.widget.securitylogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_GoogleAuthenticatorAutoPasteUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

import java.util.ArrayList;
import java.util.Locale;

public abstract class QBU_SecurityLoginFragment extends QBU_BaseFragment implements View.OnClickListener {

    /**
     * Minimum code length that enables the login button when the verify type is 8.
     */
    private static final int OTP_CODE_LENGTH = 6;
    /**
     * Intent extra key that onActivityResult reads to copy a returned code into the input field.
     */
    public static final String OTP_RESULT_KEY = "otp_result";

    /**
     * Argument key for the verify type. onClick writes it back before switching methods, so
     * returning to this screen restores that type.
     */
    public static final String LAST_VERIFY_TYPE = "LastVerifyType";
    public static final String ENABLED_VERIFY_LIST = "EnabledVerifyList";

    protected static final String GOOGLE_AUTHENTICATOR_PACKAGE_NAME = "com.google.android.apps.authenticator2";

    /**
     * initActionUI checks whether this package is installed, and that result decides several
     * action row visibilities.
     */
    public static final String QNAP_AUTHENTICATOR_PACKAGE_NAME = "com.zendavel.qnapauthenticator";
    public static final String QNAP_AUTHENTICATOR_OTP_PAGE = "com.zendavel.qnapauthenticator.OTP.ui.OTPActivity";

    protected ViewGroup mRootView;
    protected QCL_Server mServer;
    protected Context mContext = null;
    /**
     * Starts at 0, which initUI treats like type 1 (numeric code entry) until the first initUI
     * call replaces it.
     */
    protected int mLastVerifyType = 0;
    /**
     * Set by the first initUI call. From then on, a repeat call with the same type only re-binds
     * the views.
     */
    private boolean mIsUiInitialized = false;
    protected ArrayList<Integer> mEnabledVerifyList;
    /**
     * Only read here, in onResume and onPause, where it gates clipboard auto-paste together with
     * mIsInstallQnapAuth and the verify type.
     */
    protected boolean mIsInstallGoogleAuth;
    protected boolean mIsInstallQnapAuth;

    private Button mLoginBtn;
    private AppCompatEditText mCodeEdit;
    private TextView mTimeTxtView;
    private TextView mSecurityCodeTv;
    private ImageView mQrCodeImg;
    private FrameLayout mQrCodeLayout;
    private TextView mApproveCodeTxtView;
    private TextView mErrorMsgTxtView;
    protected Group mSecurityCodeGroup;
    /**
     * Default callback that only records the chosen method. A value other than -1 makes init and
     * onHiddenChanged build the UI for that method instead of the argument type.
     */
    protected QBU_SecurityLoginCallback mTwoStepCallback = wayType -> mOtherWayType = wayType;
    /**
     * -1 means no method was picked through the callback, so the arguments decide the verify type.
     */
    private int mOtherWayType = -1;
    /**
     * Captured in init before this screen changes the title, and put back in onDestroy when it is
     * not null.
     */
    private String mPreviousActionBarTitle = "";
    private static final int VERIFY_CODE_LENGTH = 6;
    private ViewGroup mSendQrCodeViewGroup = null;
    private ViewGroup mResendRequestViewGroup = null;
    private ViewGroup mOpenQAuthViewGroup = null;
    private ViewGroup mKeepLoggedInLayout = null;
    protected SwitchCompat mKeepLoggedInSwitch = null;
    /**
     * Replaced in init by an instance built for the current activity. onResume and onPause then
     * forward lifecycle events to it.
     */
    private QCL_GoogleAuthenticatorAutoPasteUtil mGoogleAuthenticatorAutoPasteCtrl = new QCL_GoogleAuthenticatorAutoPasteUtil();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_security_login;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mContext = getContext();
        mPreviousActionBarTitle = getCurrentActionBarTitle();
        // The arguments are used only when no alternate method is pending. Otherwise initUI gets
        // mOtherWayType directly.
        if (getArguments() != null && mOtherWayType == -1){
            Bundle bundle = getArguments();
            if ( bundle.containsKey("server") ){
                mServer = bundle.getParcelable("server"); //from bundle get the mServer
            }
            mEnabledVerifyList = getArguments().getIntegerArrayList(ENABLED_VERIFY_LIST);
            // Bundle.getInt returns 0 for a missing key, so a missing type shows the numeric code
            // entry layout.
            initUI(rootView, getArguments().getInt(LAST_VERIFY_TYPE));
        }else {
            initUI(rootView, mOtherWayType);
        }
        mGoogleAuthenticatorAutoPasteCtrl = QCL_GoogleAuthenticatorAutoPasteUtil.build(getActivity());
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (getArguments() != null && mOtherWayType == -1){
                Bundle bundle = getArguments();
                if ( bundle.containsKey("server") ){
                    mServer = bundle.getParcelable("server"); //from bundle get the mServer
                }
                mEnabledVerifyList = getArguments().getIntegerArrayList(ENABLED_VERIFY_LIST);
                // Uses the mRootView kept from the earlier initUI. initUI's own guard skips the
                // rebuild when the type has not changed and no alternate is pending.
                initUI(mRootView, getArguments().getInt(LAST_VERIFY_TYPE));
            }else {
                initUI(mRootView, mOtherWayType);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-paste only runs for code entry types 0 and 1, when the mIsInstallGoogleAuth flag is
        // set and the package checked in initActionUI is absent.
        if ( !mIsInstallQnapAuth && mIsInstallGoogleAuth && (mLastVerifyType == 1 || mLastVerifyType == 0)) {
            mGoogleAuthenticatorAutoPasteCtrl.activityOnResume();
            // A clipboard change noticed on return to the screen fills the input. The text watcher
            // then re-evaluates the login button.
            if (mGoogleAuthenticatorAutoPasteCtrl.isClipboardChanged() && mCodeEdit != null) {
                mCodeEdit.setText(mGoogleAuthenticatorAutoPasteCtrl.getClipboardText());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( !mIsInstallQnapAuth && mIsInstallGoogleAuth && (mLastVerifyType == 1 || mLastVerifyType == 0)) {
            mGoogleAuthenticatorAutoPasteCtrl.activityOnPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a toolbar activity had its title saved, so only it gets the title back.
        if (getActivity() instanceof QBU_Toolbar && mPreviousActionBarTitle != null){
            ((QBU_Toolbar) getActivity()).setActionBarTitle(mPreviousActionBarTitle);
        }
    }

    public void setStatusBarTextColor() {
        if (getActivity() instanceof QBU_Toolbar) {
            boolean isDarkTheme = QCL_ScreenUtil.isDarkMode(getActivity());
            ((QBU_Toolbar) getActivity()).setStatusBarTextColor(isDarkTheme ? QBU_Toolbar.StatusBarState.Dark : QBU_Toolbar.StatusBarState.Light);
        }
    }

    @Override
    public String getActionBarTitleString() {
        return mContext.getString(R.string.qbu_2sv_verification);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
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
    protected void deinit() {
    }

    @Override
    public boolean processBackPressed() {
        if (getActivity() instanceof QBU_Toolbar) {
            ((QBU_Toolbar) getActivity()).enableActionBarOverlay2(false); //restore to original toolbar widget size
            if ( ((QBU_Toolbar) getActivity()).getSupportActionBar() != null) {
                ((QBU_Toolbar) getActivity()).getSupportActionBar().show();
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-empty code in the result fills the input, and the text watcher may then enable the
        // login button.
        if (data != null) {
            String otpCode = data.getStringExtra(OTP_RESULT_KEY);
            if (!TextUtils.isEmpty(otpCode)) {
                mCodeEdit.setText(otpCode);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.another_way_btn == v.getId() ) {
            if (getActivity() instanceof QBU_Toolbar) {
                getArguments().putInt(LAST_VERIFY_TYPE, mLastVerifyType); // update lastVerifyType in order to back to last verify page
                // Clearing the pending alternate makes the next init or onHiddenChanged read the
                // type just stored in the arguments.
                mOtherWayType = -1;
                gotoAnotherWayFragment();
            }
        } else if (R.id.login_btn == v.getId()) {
            getLoginStatus();
        } else if (R.id.layout_keep_logged_in == v.getId() && mKeepLoggedInSwitch != null) {
            mKeepLoggedInSwitch.toggle();
            // Stored as "1" or "0", the same form initActionUI compares against "1" to set the
            // switch's starting state.
            mServer.setRememberPassword(mKeepLoggedInSwitch.isChecked() ? "1" : "0");
        }
    }

    protected void showProgressDialog(boolean show) {
        if (show) {
            QBU_DialogManagerV2.showColorfulProgressDialog(getActivity(), null);
            // The countdown is hidden while the progress dialog shows and reappears when it
            // closes.
            mTimeTxtView.setVisibility(View.INVISIBLE);
        } else {
            QBU_DialogMgr.getInstance().closeDialog();
            mTimeTxtView.setVisibility(View.VISIBLE);
        }
    }

    protected void updateTime(int leftValidTime) {
        if (mTimeTxtView != null) {
            mTimeTxtView.setVisibility(View.VISIBLE);
            if (leftValidTime > 0) {
                // Splits seconds into mm:ss. For example, 125 gives min 2 and sec 5, shown as
                // "02:05".
                int min = leftValidTime / 60;
                int sec = leftValidTime % 60;
                mTimeTxtView.setText(String.format(Locale.ENGLISH, "%02d:%02d", min, sec));
            } else {
                // Zero or negative time shows "00:00" instead of a negative value.
                mTimeTxtView.setText("00:00");
            }
        }
    }

    protected void updateErrMsg() {
        // The error line only appears for types 8, 1 and 64. Each initUI call hides it again.
        if (mErrorMsgTxtView != null
                && (mLastVerifyType == 8
                || mLastVerifyType == 1
                || mLastVerifyType == 64)) {
            mErrorMsgTxtView.setVisibility(View.VISIBLE);
        }
    }

    protected void updateApproveCode(String code) {
        if (mApproveCodeTxtView != null && !TextUtils.isEmpty(code)) {
            mApproveCodeTxtView.setText(code);
        }
    }

    protected void updateQrCode(byte[] bmp) {
        // An empty or null byte array leaves the current image and layout visibility unchanged.
        if (mQrCodeLayout != null && mQrCodeImg != null && bmp != null && bmp.length > 0) {
            mQrCodeImg.setImageDrawable(new BitmapDrawable(mContext.getResources(), BitmapFactory.decodeByteArray(bmp, 0, bmp.length)));
            mQrCodeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the another-way click after the current type has been written into the
     * arguments.
     */
    protected abstract void gotoAnotherWayFragment();

    /**
     * Called when the login button is clicked. By then, the text watcher has enabled the button
     * for the code entry types it handles.
     */
    protected abstract void getLoginStatus();

    /**
     * initUI calls this right after cancelSecurityLogin each time it rebuilds the layout for a
     * verify type.
     */
    protected abstract void startSecurityLogin();

    protected abstract void cancelSecurityLogin();

    protected String getInputCode() {
        // Returns "" when the field is hidden, as it is for the QR and approve types, so callers
        // never read stale text from a hidden field.
        if (mCodeEdit != null && mCodeEdit.getText() != null && mCodeEdit.getVisibility() == View.VISIBLE) {
            return mCodeEdit.getText().toString();
        }
        return "";
    }

    protected void verifyFail() {
        updateErrMsg();
    }

    protected void showVerifyDenied() {
        // Captured once so the dialog's OK handler can press back on the same activity even if the
        // fragment detaches later.
        final Activity todo = getActivity();
        if (todo == null)
            return;
        QBU_DialogManagerV2.showMessageDialog(todo, "", getString(R.string.qbu_2sv_login_request_denied_msg), R.string.ok, (dialog, which) -> {
            todo.onBackPressed();
        });
    }

    protected void initUI(ViewGroup rootView, int lastVerifyType) {
        //To avoid fragment init ui again
        final boolean isNotInitUi = (mIsUiInitialized && mLastVerifyType == lastVerifyType && mOtherWayType == -1);
        mIsUiInitialized = true;
        mRootView = rootView;
        mLastVerifyType = lastVerifyType;
        TextView msgTxtView = (TextView) mRootView.findViewById(R.id.textView_msg);
        View anotherWayBtn = mRootView.findViewById(R.id.another_way_btn);
        anotherWayBtn.setOnClickListener(this);
        mErrorMsgTxtView = (TextView) mRootView.findViewById(R.id.textView_error_msg);
        // Each call hides the error message, and the login button starts disabled below until
        // enough characters are typed.
        mErrorMsgTxtView.setVisibility(View.INVISIBLE);
        mLoginBtn = (Button) mRootView.findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(this);
        updateBtnStatus(mLoginBtn, false);
        mCodeEdit = (AppCompatEditText) mRootView.findViewById(R.id.editText_code);
        mCodeEdit.addTextChangedListener(mTextWatcher);
        mTimeTxtView = (TextView) mRootView.findViewById(R.id.textView_time);
        mSecurityCodeTv = (TextView) mRootView.findViewById(R.id.textView_security_code);
        mQrCodeImg = (ImageView) mRootView.findViewById(R.id.imageView_qr_code);
        mQrCodeLayout = (FrameLayout) mRootView.findViewById(R.id.layout_qr_code);
        mApproveCodeTxtView = (TextView) mRootView.findViewById(R.id.textView_approve_code);
        mSecurityCodeGroup = (Group) mRootView.findViewById(R.id.group_security_code);

        if (isNotInitUi)
            return;

        // The defaults fit the code entry types (0, 1, 64, 128): button and input visible, with QR
        // and approve areas gone.
        int loginBtnVisibility = View.VISIBLE, securityCodeEditVisibility = View.VISIBLE, securityCodeGroupVisibility = View.VISIBLE, qrCodeVisibility = View.GONE, approveCodeVisibility = View.GONE;
        switch (mLastVerifyType) {
            case 2:
            case 16:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_qr_code_msg));
                loginBtnVisibility = View.GONE;
                securityCodeEditVisibility = View.GONE;
                securityCodeGroupVisibility = View.GONE;
                // Set INVISIBLE here, but updateUI(false, false) below makes it visible for these
                // types.
                qrCodeVisibility = View.INVISIBLE;
                break;
            case 4:
            case 32:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_approve_msg));
                loginBtnVisibility = View.GONE;
                securityCodeEditVisibility = View.GONE;
                securityCodeGroupVisibility = View.GONE;
                approveCodeVisibility = View.INVISIBLE;
                break;
            case 0:
            case 1:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_otp_msg));
                openSoftInput(mCodeEdit);
                break;
            case 64:
            case 128:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_verify_code_by_email_msg));
                openSoftInput(mCodeEdit);
                break;
            case 8:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_verify_code_msg));
                // Starts the input hidden. updateUI(false, false) below then shows it and clears
                // its text.
                securityCodeEditVisibility = View.INVISIBLE;
                securityCodeGroupVisibility = View.INVISIBLE;
                openSoftInput(mCodeEdit);
                break;
            // Unknown types hide the button and the input and show only the message text.
            default:
                loginBtnVisibility = View.GONE;
                securityCodeEditVisibility = View.GONE;
                securityCodeGroupVisibility = View.GONE;
                break;
        }
        mLoginBtn.setVisibility(loginBtnVisibility);
        mCodeEdit.setVisibility(securityCodeEditVisibility);
        mSecurityCodeGroup.setVisibility(securityCodeGroupVisibility);
        mApproveCodeTxtView.setVisibility(approveCodeVisibility);
        mQrCodeLayout.setVisibility(qrCodeVisibility);
        updateUI(false, false);
        initActionUI(rootView, mLastVerifyType);
        // cancelSecurityLogin always runs before startSecurityLogin, so each rebuild restarts the
        // flow for the new type.
        cancelSecurityLogin();
        startSecurityLogin();
    }

    protected void initActionUI(ViewGroup rootView, int lastVerifyMethod) {
        mSendQrCodeViewGroup = rootView.findViewById(R.id.layout_send_qrcode);
        mResendRequestViewGroup = rootView.findViewById(R.id.layout_resent_request);
        mOpenQAuthViewGroup = rootView.findViewById(R.id.layout_open_qauth);
        mKeepLoggedInLayout = rootView.findViewById(R.id.layout_keep_logged_in);
        mKeepLoggedInSwitch = rootView.findViewById(R.id.switch_keep_logged_in);
        // Checked again on each call, so the action rows follow whether the package is currently
        // installed.
        mIsInstallQnapAuth = QCL_HelperUtil.isApplicationInstalled(getActivity(), QNAP_AUTHENTICATOR_PACKAGE_NAME);

        // If any of these views is absent from the layout, listeners and per-type visibility are
        // skipped.
        if (mSendQrCodeViewGroup == null || mResendRequestViewGroup == null || mOpenQAuthViewGroup == null || mKeepLoggedInSwitch == null)
            return;
        mSendQrCodeViewGroup.setOnClickListener(this);
        mResendRequestViewGroup.setOnClickListener(this);
        mOpenQAuthViewGroup.setOnClickListener(this);
        mKeepLoggedInLayout.setOnClickListener(this);
        // The switch starts checked only when the server's remember flag is exactly "1".
        mKeepLoggedInSwitch.setChecked(mServer.getDoRememberPassword().equals("1"));

        switch (lastVerifyMethod) {
            case 2:
            case 16:
                // INVISIBLE keeps the row's space reserved until updateActionUI shows it. Types
                // not listed in this switch, such as 0, leave the rows as the layout defined them.
                mSendQrCodeViewGroup.setVisibility(mIsInstallQnapAuth ? View.INVISIBLE : View.GONE);
                mResendRequestViewGroup.setVisibility(View.GONE);
                mOpenQAuthViewGroup.setVisibility(View.GONE);
                break;
            case 4:
            case 8:
            case 32:
                mSendQrCodeViewGroup.setVisibility(View.GONE);
                mResendRequestViewGroup.setVisibility(View.INVISIBLE);
                mOpenQAuthViewGroup.setVisibility(mIsInstallQnapAuth ? View.INVISIBLE : View.GONE);
                break;
            case 1:
                mSendQrCodeViewGroup.setVisibility(View.GONE);
                mResendRequestViewGroup.setVisibility(View.GONE);
                // Type 1 shows the open row at once when the package is installed, with no
                // timer-driven reveal.
                mOpenQAuthViewGroup.setVisibility(mIsInstallQnapAuth ? View.VISIBLE : View.GONE);
                break;
            case 64:
            case 128:
                mSendQrCodeViewGroup.setVisibility(View.GONE);
                mResendRequestViewGroup.setVisibility(View.GONE);
                mOpenQAuthViewGroup.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Hides the type's display area when time is up and shows it otherwise. Type 8 also clears the
     * typed code on every call.
     */
    protected void updateUI(boolean timeUp, boolean resendCode) {
        switch (mLastVerifyType) {
            case 2:
            case 16:
                mQrCodeLayout.setVisibility(timeUp ? View.INVISIBLE : View.VISIBLE);
                break;
            case 4:
            case 32:
                mApproveCodeTxtView.setVisibility(timeUp ? View.INVISIBLE : View.VISIBLE);
                break;
            case 8:
                mCodeEdit.setVisibility(timeUp ? View.INVISIBLE : View.VISIBLE);
                mCodeEdit.setText("");
                mSecurityCodeGroup.setVisibility(timeUp ? View.INVISIBLE : View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns quietly when initActionUI found no action rows in the layout.
     */
    protected void updateActionUI(boolean timeUp, boolean SecurityRequestAgain) {
        if (mSendQrCodeViewGroup == null || mResendRequestViewGroup == null || mOpenQAuthViewGroup == null) {
            return;
        }
        switch (mLastVerifyType) {
            case 4:
            case 8:
            case 32:
                // The resend row appears only when a new request is allowed. The open row follows
                // the timer and only when the package is installed.
                mResendRequestViewGroup.setVisibility(SecurityRequestAgain ? View.VISIBLE : View.INVISIBLE);
                if (mIsInstallQnapAuth)
                    mOpenQAuthViewGroup.setVisibility(timeUp ? View.INVISIBLE : View.VISIBLE);
                break;
            case 2:
            case 16:
                if (mIsInstallQnapAuth)
                    mSendQrCodeViewGroup.setVisibility(timeUp ? View.INVISIBLE : View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void updateBtnStatus(Button btn, boolean enable) {
        // Does nothing without an activity, because the colours are resolved from it.
        if (btn == null || getActivity() == null)
            return;
        btn.setEnabled(enable);
        // The colour reflects the enabled state, so a disabled button also looks disabled.
        btn.setTextColor(enable ? ContextCompat.getColor(getActivity(), R.color.qbu_2sv_option_text_color) : ContextCompat.getColor(getActivity(), R.color.qbu_2sv_check_otp_disable_color));
    }

    private void openSoftInput(EditText edit) {//display soft input
        // Type 8 accepts any text. Every other type gets a numeric keyboard.
        if(mLastVerifyType == 8)
            mCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            mCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.requestFocusFromTouch();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(edit, 0);
    }

    /**
     * Shared by every initUI call. It recomputes the login button state on each edit.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int startIndex, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int startIndex, int beforeCount, int count) {
            if (mCodeEdit != null && mCodeEdit.getText() != null) {
                // Types 1 and 64 enable the button at 6 or more characters, and type 8 uses the
                // same count from OTP_CODE_LENGTH. Other types leave the button as initUI set it,
                // which is disabled.
                if (mLastVerifyType == 1 || mLastVerifyType == 64) {
                    updateBtnStatus(mLoginBtn, !(mCodeEdit.getText().toString().isEmpty()) && mCodeEdit.getText().toString().length() >= VERIFY_CODE_LENGTH);
                } else if (mLastVerifyType == 8) {
                    updateBtnStatus(mLoginBtn, !(mCodeEdit.getText().toString().isEmpty()) && mCodeEdit.getText().toString().length() >= OTP_CODE_LENGTH);
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Returns null outside a toolbar activity. onDestroy then skips restoring the title.
     */
    private String getCurrentActionBarTitle() {
        if (getActivity() instanceof QBU_Toolbar)
            return ((QBU_Toolbar) getActivity()).getTitle().toString();
        return null;
    }
}
