/*
 * Builds Material Snackbars whose action label keeps its given case, and recolours the message,
 * background and action text of an existing Snackbar.
 */
package com.zendavel.qsyncpro.common.util;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.zendavel.qsyncpro.R;

public class SnackBarUtil {

    public static void showShackBar(View view, String message, int length){
        makeSnackBar(view, message, length).show();
    }
    /**
     * The action view is found by the Material snackbar_action id, and setAllCaps(false) stops the
     * label from being forced to capitals.
     */
    public static Snackbar makeSnackBar(View view, String message, int length) {
        Snackbar snackbar = Snackbar.make(view, message, length);
        if (snackbar != null) {
            TextView snack_bar_action_btn = snackbar.getView().findViewById(R.id.snackbar_action);
            snack_bar_action_btn.setAllCaps(false);
        }
        return snackbar;
    }

    /**
     * Passing -1 for any colour leaves that part unchanged. Since -1 is also opaque white
     * (0xFFFFFFFF), that colour cannot be applied through this method.
     */
    public static void setSnackBarColor(Snackbar snakBar, int messageColor, int background, int btn_message_color){
        View snakBarView = snakBar.getView();
        if(snakBarView != null){
            if(messageColor != -1){
                TextView tv = snakBarView.findViewById(R.id.snackbar_text);
                tv.setTextColor(messageColor);
            }
            if(background != -1){
                snakBarView.setBackgroundColor(background);
            }
            if(btn_message_color != -1){
                Button snack_bar_action_btn = snakBarView.findViewById(R.id.snackbar_action);
                snack_bar_action_btn.setTextColor(btn_message_color);
            }
        }
    }
}
