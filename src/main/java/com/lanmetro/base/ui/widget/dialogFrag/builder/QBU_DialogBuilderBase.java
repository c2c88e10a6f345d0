package com.lanmetro.base.ui.widget.dialogFrag.builder;

import android.content.Context;
import android.content.DialogInterface;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * Builder of a dialog made by QBU_DialogMgr.createDialog: the setters collect the content and
 * show() hands getDialogData() to the dialog manager, which shows it in the target fragment.
 * <p>
 * This class builds the message dialog (QBU_DialogDef.DialogData). Builders of other kinds extend
 * it and override getDialogData and the setters of the values they carry; the server setters
 * are only meaningful on such a builder (the app's confirm dialog).
 */
public class QBU_DialogBuilderBase {
    private final Context mContext;
    private final Class mTargetFragmentClass;
    private final QBU_DialogMgr.QBU_DialogManagerInterface mDialogManager;
    private final QBU_DialogDef.DialogData mData = new QBU_DialogDef.DialogData();

    public QBU_DialogBuilderBase(Context c, Class targetFragmentClass, QBU_DialogMgr.QBU_DialogManagerInterface dialogManager) {
        mContext = c;
        mTargetFragmentClass = targetFragmentClass;
        mDialogManager = dialogManager;
    }

    /**
     * The data the dialog is built from; each call returns a new object.
     */
    protected QBU_DialogDef.DialogData getDialogData() {
        QBU_DialogDef.DialogData data = new QBU_DialogDef.DialogData();
        data.title = mData.title;
        data.message = mData.message;
        data.cancelable = mData.cancelable;
        data.canceledOnTouchOutside = mData.canceledOnTouchOutside;
        data.showPositiveBtn = mData.showPositiveBtn;
        data.positiveBtnStringResId = mData.positiveBtnStringResId;
        data.positiveBtnClickListener = mData.positiveBtnClickListener;
        data.showNegativeBtn = mData.showNegativeBtn;
        data.negativeBtnStringResId = mData.negativeBtnStringResId;
        data.negativeBtnClickListener = mData.negativeBtnClickListener;
        data.showNeutralBtn = mData.showNeutralBtn;
        data.neutralBtnStringResId = mData.neutralBtnStringResId;
        data.neutralBtnClickListener = mData.neutralBtnClickListener;
        data.cancelListener = mData.cancelListener;
        return data;
    }

    /**
     * Shows the dialog (on the main thread; callable from any thread).
     */
    public void show() {
        mDialogManager.showDialog(mContext, mTargetFragmentClass, getDialogData());
    }

    public QBU_DialogBuilderBase setTitle(String title) {
        mData.title = title;
        return this;
    }

    public QBU_DialogBuilderBase setMessage(String message) {
        mData.message = message;
        return this;
    }

    /** Default true. */
    public QBU_DialogBuilderBase setCancelable(boolean cancelable) {
        mData.cancelable = cancelable;
        return this;
    }

    /** Default true. */
    public QBU_DialogBuilderBase setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        mData.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public QBU_DialogBuilderBase setShowPositiveBtn(boolean isShowPositiveBtn) {
        mData.showPositiveBtn = isShowPositiveBtn;
        return this;
    }

    public QBU_DialogBuilderBase setPositiveBtnStringResId(int positiveBtnStringResId) {
        mData.positiveBtnStringResId = positiveBtnStringResId;
        return this;
    }

    public QBU_DialogBuilderBase setPositiveBtnClickListener(DialogInterface.OnClickListener positiveBtnClickListener) {
        mData.positiveBtnClickListener = positiveBtnClickListener;
        return this;
    }

    public QBU_DialogBuilderBase setShowNegativeBtn(boolean isShowNegativeBtn) {
        mData.showNegativeBtn = isShowNegativeBtn;
        return this;
    }

    public QBU_DialogBuilderBase setNegativeBtnStringResId(int negativeBtnStringResId) {
        mData.negativeBtnStringResId = negativeBtnStringResId;
        return this;
    }

    public QBU_DialogBuilderBase setNegativeBtnClickListener(DialogInterface.OnClickListener negativeBtnClickListener) {
        mData.negativeBtnClickListener = negativeBtnClickListener;
        return this;
    }

    public QBU_DialogBuilderBase setShowNeutralBtn(boolean isShowNeutralBtn) {
        mData.showNeutralBtn = isShowNeutralBtn;
        return this;
    }

    public QBU_DialogBuilderBase setNeutralBtnStringResId(int neutralBtnStringResId) {
        mData.neutralBtnStringResId = neutralBtnStringResId;
        return this;
    }

    public QBU_DialogBuilderBase setNeutralBtnClickListener(DialogInterface.OnClickListener neutralBtnClickListener) {
        mData.neutralBtnClickListener = neutralBtnClickListener;
        return this;
    }

    public QBU_DialogBuilderBase setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        mData.cancelListener = cancelListener;
        return this;
    }

    // The values below belong to dialogs that update a stored server; a builder of such a dialog
    // overrides these setters. The message dialog has no place for them.

    public QBU_DialogBuilderBase setUpdateServer(QCL_Server server) {
        throw unsupported("setUpdateServer");
    }

    public QBU_DialogBuilderBase setOldeServer(QCL_Server server) {
        throw unsupported("setOldeServer");
    }

    public QBU_DialogBuilderBase setUpdateSession(QCL_Session session) {
        throw unsupported("setUpdateSession");
    }

    public QBU_DialogBuilderBase setUpdateServerID(String updateServerID) {
        throw unsupported("setUpdateServerID");
    }

    public QBU_DialogBuilderBase setNewDomains(String[] newDomains) {
        throw unsupported("setNewDomains");
    }

    public QBU_DialogBuilderBase setGotoWhichLogin(int gotoWhichLogin) {
        throw unsupported("setGotoWhichLogin");
    }

    public QBU_DialogBuilderBase setCommandResultController(QBW_CommandResultController commandResultController) {
        throw unsupported("setCommandResultController");
    }

    private UnsupportedOperationException unsupported(String setter) {
        return new UnsupportedOperationException(setter + " is not a value of " + getClass().getSimpleName());
    }
}
