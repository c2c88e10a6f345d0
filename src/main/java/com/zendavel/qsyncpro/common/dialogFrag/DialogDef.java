package com.zendavel.qsyncpro.common.dialogFrag;

import android.content.Context;
import android.content.DialogInterface;

import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.dialogFrag.builder.DialogConfirmDataBuilder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.dialogFrag.builder.QBU_DialogBuilderBase;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

/**
 * The app's own dialog kinds for QBU_DialogMgr.createDialog.
 */
public class DialogDef {

    /**
     * Tag of the confirm dialog asked when a NAS answers with addresses other than the stored
     * ones. Deliberately not a compile-time constant: reading it loads this class, which registers
     * the dialog's builder with QBU_DialogMgr.
     */
    public static final String ConfirmDialog = registerConfirmDialog();

    private static String registerConfirmDialog() {
        final String tag = "DialogDef.ConfirmDialog";
        QBU_DialogMgr.getInstance().registerDialogBuilder(tag, new QBU_DialogMgr.DialogBuilderCreator() {
            @Override
            public QBU_DialogBuilderBase create(Context context, QBU_DialogMgr.QBU_DialogManagerInterface dialogManager) {
                return new DialogConfirmDataBuilder(context, ConfirmDialogFragment.class, dialogManager);
            }
        });
        return tag;
    }

    /**
     * Data of the confirm dialog: the message dialog's values plus what the stored server is
     * updated with when the user confirms (see CommonResource.updateServerList).
     */
    public static class DialogConfirmData extends QBU_DialogDef.DialogData {
        public QCL_Server updateServer;
        public QCL_Server oldServer;
        public QCL_Session updateSession;
        public String updateServerID;
        public String[] newDomains;
        public int gotoWhichLogin;
        public QBW_CommandResultController commandResultController;

        public DialogConfirmData(String title, String message, boolean cancelable, boolean canceledOnTouchOutside,
                                 int positiveBtnStringResId, int negativeBtnStringResId,
                                 DialogInterface.OnClickListener positiveBtnClickListener,
                                 DialogInterface.OnClickListener negativeBtnClickListener,
                                 boolean showPositiveBtn, boolean showNegativeBtn,
                                 QCL_Server updateServer, QCL_Server oldServer, QCL_Session updateSession, String updateServerID,
                                 String[] newDomains, int gotoWhichLogin, QBW_CommandResultController commandResultController) {
            this.title = title;
            this.message = message;
            this.cancelable = cancelable;
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            this.positiveBtnStringResId = positiveBtnStringResId;
            this.negativeBtnStringResId = negativeBtnStringResId;
            this.positiveBtnClickListener = positiveBtnClickListener;
            this.negativeBtnClickListener = negativeBtnClickListener;
            this.showPositiveBtn = showPositiveBtn;
            this.showNegativeBtn = showNegativeBtn;
            this.updateServer = updateServer;
            this.oldServer = oldServer;
            this.updateSession = updateSession;
            this.updateServerID = updateServerID;
            this.newDomains = newDomains;
            this.gotoWhichLogin = gotoWhichLogin;
            this.commandResultController = commandResultController;
        }
    }

    /**
     * The confirm dialog. It is a question, so it always has its two buttons (OK / Cancel unless
     * labels are set), whatever the show flags say. OK stores the NAS's new addresses on a worker
     * thread (CommonResource.updateServerList, which also marks the NAS as confirmed); Cancel keeps
     * the stored server as it is. Each then calls its listener, if any.
     */
    public static class ConfirmDialogFragment extends QBU_DialogDef.MessageDialogFragment {
        private static final String TAG = "ConfirmDialogFragment - ";

        @Override
        protected boolean isButtonShown(int which) {
            return which != DialogInterface.BUTTON_NEUTRAL;
        }

        @Override
        protected void onButtonClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE && getDialogData() instanceof DialogConfirmData) {
                updateServer((DialogConfirmData) getDialogData());
            }
            super.onButtonClick(dialog, which);
        }

        private void updateServer(final DialogConfirmData data) {
            final Context context = requireContext().getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The old server gives the vlink id and mapped port to keep.
                        CommonResource.updateServerList(context, data.updateServer, data.oldServer, data.updateSession,
                                data.updateServerID, data.newDomains,
                                data.commandResultController != null ? data.commandResultController.getVlinkController() : null);
                    } catch (Exception e) {
                        DebugLog.log(TAG + e);
                    }
                }
            }).start();
        }
    }
}
