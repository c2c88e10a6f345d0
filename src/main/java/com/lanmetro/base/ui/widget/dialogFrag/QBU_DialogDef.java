package com.lanmetro.base.ui.widget.dialogFrag;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * The library's dialog kinds for QBU_DialogMgr.createDialog, the data a dialog is built from and
 * the fragment that shows a message dialog.
 */
public class QBU_DialogDef {

    /** Tag of the message dialog: title, message and up to three buttons. */
    public static final String MessageDialog = "QBU_DialogDef.MessageDialog";

    /**
     * What a dialog shows. A button appears only when its show flag is set; a button without a
     * label uses the system OK / Cancel / blank wording. A click first closes the dialog, then
     * calls the button's listener (which may be null).
     */
    public static class DialogData {
        public String title = null;
        public String message = null;
        public boolean cancelable = true;
        public boolean canceledOnTouchOutside = true;
        public boolean showPositiveBtn = false;
        public int positiveBtnStringResId = 0;
        public DialogInterface.OnClickListener positiveBtnClickListener = null;
        public boolean showNegativeBtn = false;
        public int negativeBtnStringResId = 0;
        public DialogInterface.OnClickListener negativeBtnClickListener = null;
        public boolean showNeutralBtn = false;
        public int neutralBtnStringResId = 0;
        public DialogInterface.OnClickListener neutralBtnClickListener = null;
        /** Called when the dialog is cancelled (back key or touch outside). */
        public DialogInterface.OnCancelListener cancelListener = null;
    }

    /**
     * Shows a DialogData as an AlertDialog. The data holds listeners, so it is not saved: a
     * fragment re-created by the system without its data closes itself.
     */
    public static class MessageDialogFragment extends AppCompatDialogFragment {
        private DialogData mDialogData = null;

        public void setDialogData(DialogData dialogData) {
            mDialogData = dialogData;
        }

        protected DialogData getDialogData() {
            return mDialogData;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mDialogData == null) {
                dismissAllowingStateLoss();
                return;
            }
            setCancelable(mDialogData.cancelable);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            if (mDialogData == null) {
                return builder.create();
            }
            if (!TextUtils.isEmpty(mDialogData.title)) {
                builder.setTitle(mDialogData.title);
            }
            if (!TextUtils.isEmpty(mDialogData.message)) {
                builder.setMessage(mDialogData.message);
            }
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onButtonClick(dialog, which);
                }
            };
            if (isButtonShown(DialogInterface.BUTTON_POSITIVE)) {
                builder.setPositiveButton(getButtonText(DialogInterface.BUTTON_POSITIVE), clickListener);
            }
            if (isButtonShown(DialogInterface.BUTTON_NEGATIVE)) {
                builder.setNegativeButton(getButtonText(DialogInterface.BUTTON_NEGATIVE), clickListener);
            }
            if (isButtonShown(DialogInterface.BUTTON_NEUTRAL)) {
                builder.setNeutralButton(getButtonText(DialogInterface.BUTTON_NEUTRAL), clickListener);
            }
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(mDialogData.canceledOnTouchOutside);
            return dialog;
        }

        /**
         * Whether the button (DialogInterface.BUTTON_*) is on the dialog.
         */
        protected boolean isButtonShown(int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    return mDialogData.showPositiveBtn;
                case DialogInterface.BUTTON_NEGATIVE:
                    return mDialogData.showNegativeBtn;
                default:
                    return mDialogData.showNeutralBtn;
            }
        }

        private CharSequence getButtonText(int which) {
            int resId;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    resId = mDialogData.positiveBtnStringResId != 0 ? mDialogData.positiveBtnStringResId : android.R.string.ok;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    resId = mDialogData.negativeBtnStringResId != 0 ? mDialogData.negativeBtnStringResId : android.R.string.cancel;
                    break;
                default:
                    resId = mDialogData.neutralBtnStringResId;
                    break;
            }
            return resId != 0 ? getText(resId) : "";
        }

        /**
         * A button was clicked; the dialog is already closing. Calls the button's listener.
         */
        protected void onButtonClick(DialogInterface dialog, int which) {
            DialogInterface.OnClickListener listener;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    listener = mDialogData.positiveBtnClickListener;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    listener = mDialogData.negativeBtnClickListener;
                    break;
                default:
                    listener = mDialogData.neutralBtnClickListener;
                    break;
            }
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            if (mDialogData != null && mDialogData.cancelListener != null) {
                mDialogData.cancelListener.onCancel(dialog);
            }
        }
    }
}
