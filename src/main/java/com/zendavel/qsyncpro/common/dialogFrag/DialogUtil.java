package com.zendavel.qsyncpro.common.dialogFrag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

/**
 * The app's own dialog helpers.
 */
public class DialogUtil {

    /**
     * Shows an alert dialog around a content view and returns it (so the caller can reach its
     * buttons). A button is added only when its text is not null. Main thread only.
     */
    public static AlertDialog ShowAlerDialog(Context context, String title, String positiveText, String negativeText, String neutralText,
                                             DialogInterface.OnClickListener positiveListener,
                                             DialogInterface.OnClickListener negativeListener,
                                             DialogInterface.OnClickListener neutralListener,
                                             View contentView, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        if (contentView != null) {
            if (contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            builder.setView(contentView);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        builder.setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Text input dialog (QBU_DialogManagerV2.showEditTextDialog) whose field also shows the hint
     * when one is given.
     */
    public static void showEditTextDialog2(Activity activity, String title, String message, EditText editText, String text, String hint,
                                           String positiveText, String negativeText,
                                           DialogInterface.OnClickListener positiveListener,
                                           DialogInterface.OnClickListener negativeListener) {
        if (hint != null) {
            editText.setHint(hint);
        }
        QBU_DialogManagerV2.showEditTextDialog(activity, title, message, editText, text, positiveText, negativeText,
                positiveListener, negativeListener);
    }
}
