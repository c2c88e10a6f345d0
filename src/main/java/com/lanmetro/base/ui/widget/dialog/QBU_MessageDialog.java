package com.lanmetro.base.ui.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

/**
 * Message dialog made from string resources, with one button.
 */
public class QBU_MessageDialog {

    /**
     * Listener of the message dialog's button.
     */
    public interface onClickPositiveButtonListener {
        void onClick(DialogInterface dialog, int which);
    }

    /**
     * Title, message and an OK button that only closes the dialog.
     */
    public static void show(Context context, int titleResId, int messageResId) {
        show(context, titleResId, messageResId, 0, null);
    }

    /**
     * @param btnResId label of the button, 0 for OK
     * @param listener called after the button closed the dialog; may be null
     */
    public static void show(Context context, int titleResId, int messageResId, int btnResId, final onClickPositiveButtonListener listener) {
        DialogInterface.OnClickListener clickListener = null;
        if (listener != null) {
            clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onClick(dialog, which);
                }
            };
        }
        QBU_DialogManagerV2.showMessageDialog(context, context.getString(titleResId), context.getString(messageResId), btnResId, clickListener);
    }
}
