/*
 * Collects the settings of a confirm dialog through chained setters, each storing one value and
 * returning the same builder. It turns them into a DialogDef.DialogConfirmData when the base class
 * asks for dialog data or when createDialogConfirmData is called directly. Besides title, message,
 * cancel behaviour and the two buttons, it carries server, session, domain and login-target values
 * that are handed to the data object unchanged. A value that is never set keeps its Java default:
 * null for references, 0 for resource ids and the login target, and false for the flags. Both
 * buttons therefore stay hidden unless setShowPositiveBtn or setShowNegativeBtn is called with
 * true.
 */
package com.zendavel.qsyncpro.common.dialogFrag.builder;

import android.content.Context;
import android.content.DialogInterface;

import com.zendavel.qsyncpro.common.dialogFrag.DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * 使用 DialogBuilderBase 來做成 DialogData 的 Builder
 *
 **/
public class DialogConfirmDataBuilder extends QBU_DialogBuilderBase
{
    private String title;
    private String message;
    private boolean cancelable;
    private boolean canceledOnTouchOutside;
    private int positiveBtnStringResId;
    private int negativeBtnStringResId;
    private DialogInterface.OnClickListener positiveBtnClickListener;
    private DialogInterface.OnClickListener negativeBtnClickListener;
    /**
     * Server, session, domain and login fields are only stored here and forwarded to the data
     * object; nothing in this class reads or checks them.
     */
    private QCL_Server updateServer;
    private QCL_Server oldServer;
    private QCL_Session updateSession;
    private String updateServerID;
    private String[] newDomains;
    private int gotoWhichLogin;
    private QBW_CommandResultController commandResultController;
    private QCL_Server oldeServer;
    private boolean showPositiveBtn;
    private boolean showNegativeBtn;


    /**
     * The context, target fragment class and dialog manager are passed unchanged to the base
     * builder.
     */
    public DialogConfirmDataBuilder(Context c, Class targetFragmentClass, QBU_DialogMgr.QBU_DialogManagerInterface dialogManager) {
        super(c, targetFragmentClass, dialogManager);
    }

    public DialogConfirmDataBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogConfirmDataBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public DialogConfirmDataBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public DialogConfirmDataBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public DialogConfirmDataBuilder setPositiveBtnStringResId(int positiveBtnStringResId) {
        this.positiveBtnStringResId = positiveBtnStringResId;
        return this;
    }
    public DialogConfirmDataBuilder setNegativeBtnStringResId(int negativeBtnStringResId) {
        this.negativeBtnStringResId = negativeBtnStringResId;
        return this;
    }

    public DialogConfirmDataBuilder setPositiveBtnClickListener(DialogInterface.OnClickListener positiveBtnClickListener) {
        this.positiveBtnClickListener = positiveBtnClickListener;
        return this;
    }

    public DialogConfirmDataBuilder setNegativeBtnClickListener(DialogInterface.OnClickListener negativeBtnClickListener) {
        this.negativeBtnClickListener = negativeBtnClickListener;
        return this;
    }
    public DialogConfirmDataBuilder setUpdateServer(QCL_Server qcl_server) {
        this.updateServer = qcl_server;
        return this;
    }
    /**
     * Writes the same oldServer field as setOldServer, so whichever of the two is called last
     * decides the value sent to the dialog data.
     */
    public DialogConfirmDataBuilder setOldeServer(QCL_Server qcl_server) {
        this.oldServer = qcl_server;
        return this;
    }
    public DialogConfirmDataBuilder setUpdateSession(QCL_Session session) {
        this.updateSession = session;
        return this;
    }
    public DialogConfirmDataBuilder setUpdateServerID(String updateServerID) {
        this.updateServerID = updateServerID;
        return this;
    }
    public DialogConfirmDataBuilder setNewDomains(String[] newDomains) {
        this.newDomains = newDomains;
        return this;
    }
    public DialogConfirmDataBuilder setGotoWhichLogin(int gotoWhichLogin) {
        this.gotoWhichLogin = gotoWhichLogin;
        return this;
    }
    public DialogConfirmDataBuilder setCommandResultController(QBW_CommandResultController commandResultController) {
        this.commandResultController = commandResultController;
        return this;
    }


    /**
     * Delegates to createDialogConfirmData, so each request from the base builder builds a new
     * data object from the field values current at that moment. Setters called afterwards do not
     * change an object that was already built.
     */
    @Override
    protected QBU_DialogDef.DialogData getDialogData() {
        return createDialogConfirmData();
    }

    public DialogConfirmDataBuilder setShowPositiveBtn(boolean isShowPositiveBtn){
        this.showPositiveBtn = isShowPositiveBtn;
        return this;
    }
    public DialogConfirmDataBuilder setShowNegativeBtn(boolean isShowNegativeBtn){
        this.showNegativeBtn = isShowNegativeBtn;
        return this;
    }
    public DialogConfirmDataBuilder setOldServer(QCL_Server oldServer) {
        this.oldServer = oldServer;
        return this;
    }
    /**
     * Arguments are positional, and the two show flags come right after the click listeners and
     * before the server values. This order differs from the field declarations, so keep it in step
     * with the DialogConfirmData constructor when adding a field.
     */
    public DialogDef.DialogConfirmData createDialogConfirmData() {
        DialogDef.DialogConfirmData data = new DialogDef.DialogConfirmData(
                title,
                message,
                cancelable,
                canceledOnTouchOutside,
                positiveBtnStringResId,
                negativeBtnStringResId,
                positiveBtnClickListener,
                negativeBtnClickListener,showPositiveBtn,showNegativeBtn,
                updateServer,
                oldServer,
                updateSession,
                updateServerID,
                newDomains,
                gotoWhichLogin,
                commandResultController
        );
        return data;
    }
}
