/*
 * Lets the user pick another way to verify a login from a list of method codes passed in the
 * fragment arguments. init reads an optional "server" parcel and the "EnabledVerifyList" integers,
 * then initUI hides the rows for codes that are not listed and wires clicks on the rest.
 * setVerifyItemUI fills each row's icon and label from its code. A click reports the chosen code
 * to the callback given through setTwoStepCallback and then goes back, except for e-mail, which
 * reports 64 and hands control to the subclass's sendCodeByEmail.
 */
package com.lanmetro.base.ui.widget.securitylogin;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Abstract because subclasses must supply how the e-mail code is sent; they also get mServer and
 * showProgressDialog.
 */
public abstract class QBU_VerifyAnotherWayFragment extends QBU_BaseFragment implements View.OnClickListener {
    /**
     * Stays null until setTwoStepCallback is called; while it is null, taps on method rows do
     * nothing and only the back icon works.
     */
    private QBU_SecurityLoginCallback mTwoStepCallback;

    /**
     * Set only when the arguments hold a "server" entry, otherwise null; this class never reads
     * it, so it exists for subclasses.
     */
    protected QCL_Server mServer;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_verify_another_way;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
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
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean init(ViewGroup parent) {
        // With no arguments initUI never runs, so not even the back icon gets a listener, yet init
        // still reports success.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            if (bundle.containsKey("server")) {
                mServer = (QCL_Server) bundle.getParcelable("server");
            }
            // A missing key gives null here, which initUI treats as an empty list: every optional
            // row is hidden and only e-mail remains.
            ArrayList<Integer> supportedTwoSVType = getArguments().getIntegerArrayList("EnabledVerifyList");
            initUI(parent, supportedTwoSVType);
        }
        return true;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing drops any items other code put in the menu, so the fragment shows an empty menu
        // even though it opts into having one.
        menu.clear();
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Showing goes through QBU_DialogManagerV2 with a null message, while hiding calls closeDialog
     * on the QBU_DialogMgr singleton.
     */
    protected void showProgressDialog(boolean bShow) {
        if (bShow) {
            QBU_DialogManagerV2.showColorfulProgressDialog(getActivity(), null);
        }
        else {
            QBU_DialogMgr.getInstance().closeDialog();
        }
    }

    @Override
    public void onClick(View view) {
        if (R.id.iv_back == view.getId()) {
            // requireNonNull throws a NullPointerException if the fragment is no longer attached
            // to an activity.
            Objects.requireNonNull(getActivity()).onBackPressed();
        } else {
            if (mTwoStepCallback == null) {
                return;
            }

            // verify types: 1 OTP, 2 QR code, 4 approve login, 8 verification code, 64 e-mail code
            if(R.id.layout_send_email == view.getId()){
                mTwoStepCallback.onSelectedVerifyType(64);
                sendCodeByEmail();
                return;
            } else if (R.id.layout_otp == view.getId()) {
                mTwoStepCallback.onSelectedVerifyType(1);
            } else if (R.id.layout_qr_code == view.getId()) {
                mTwoStepCallback.onSelectedVerifyType(2);
            } else if (R.id.layout_approve == view.getId()) {
                mTwoStepCallback.onSelectedVerifyType(4);
            } else if (R.id.layout_verify_code == view.getId()) {
                mTwoStepCallback.onSelectedVerifyType(8);
            }
            // Runs after any other row is reported, so choosing OTP, QR code, approve or
            // verification code always closes this screen.
            Objects.requireNonNull(getActivity()).onBackPressed();
        }
    }

    public void setTwoStepCallback(QBU_SecurityLoginCallback mTwoStepCallback){
        this.mTwoStepCallback = mTwoStepCallback;
    }

    protected abstract void sendCodeByEmail();

    /**
     * For a list of [1, 4], the OTP and approve rows get listeners and labels, the QR code and
     * verification code rows are set GONE, and the e-mail row is wired no matter what.
     */
    private void initUI(ViewGroup parent, ArrayList<Integer> supportedTwoSVTypeList){
        parent.findViewById(R.id.iv_back).setOnClickListener(this);
        if(supportedTwoSVTypeList != null && supportedTwoSVTypeList.contains(1)){
            parent.findViewById(R.id.layout_otp).setOnClickListener(this);
            setVerifyItemUI(parent.findViewById(R.id.otp_item), 1);
        }else{
            parent.findViewById(R.id.layout_otp).setVisibility(View.GONE);
        }

        if(supportedTwoSVTypeList != null && supportedTwoSVTypeList.contains(2)){
            parent.findViewById(R.id.layout_qr_code).setOnClickListener(this);
            setVerifyItemUI(parent.findViewById(R.id.qr_code_item), 2);
        }else{
            parent.findViewById(R.id.layout_qr_code).setVisibility(View.GONE);
        }
        if(supportedTwoSVTypeList != null && supportedTwoSVTypeList.contains(4)){
            parent.findViewById(R.id.layout_approve).setOnClickListener(this);
            setVerifyItemUI(parent.findViewById(R.id.approve_item), 4);
        }else{
            parent.findViewById(R.id.layout_approve).setVisibility(View.GONE);
        }
        if(supportedTwoSVTypeList != null && supportedTwoSVTypeList.contains(8)){
            parent.findViewById(R.id.layout_verify_code).setOnClickListener(this);
            setVerifyItemUI(parent.findViewById(R.id.verify_code_item), 8);
        }else{
            parent.findViewById(R.id.layout_verify_code).setVisibility(View.GONE);
        }

        //for email method always show
        parent.findViewById(R.id.layout_send_email).setOnClickListener(this);
        setVerifyItemUI(parent.findViewById(R.id.send_email_item), 64);
    }

    /**
     * A null row view is skipped; a code outside the five cases leaves the layout's own icon and
     * text; the row must contain both child ids, or the setters throw.
     */
    private void setVerifyItemUI(View verifyTypeItem, int type){
        if(verifyTypeItem != null){
            ImageView verifyTypeIcon = verifyTypeItem.findViewById(R.id.iv_verify_type_icon);
            TextView verifyTypeText = verifyTypeItem.findViewById(R.id.tv_verify_type);
            switch (type){
                case 1:
                    verifyTypeIcon.setImageResource(R.drawable.qbu_ic_icon_2sv_totp);
                    verifyTypeText.setText(R.string.qbu_2sv_another_otp);
                    break;
                case 2:
                    verifyTypeIcon.setImageResource(R.drawable.qbu_ic_icon_2sv_qrcode);
                    verifyTypeText.setText(R.string.qbu_2sv_another_qr_code);
                    break;
                case 4:
                    verifyTypeIcon.setImageResource(R.drawable.qbu_ic_icon_2sv_approve_login);
                    verifyTypeText.setText(R.string.qbu_2sv_another_approve);
                    break;
                case 8:
                    verifyTypeIcon.setImageResource(R.drawable.qbu_ic_icon_2sv_verification_code);
                    verifyTypeText.setText(R.string.qbu_2sv_another_verify_code);
                    break;
                case 64:
                    verifyTypeIcon.setImageResource(R.drawable.qbu_ic_icon_2sv_email);
                    verifyTypeText.setText(R.string.qbu_2sv_another_send_email);
                    break;
            }
        }
    }
}
