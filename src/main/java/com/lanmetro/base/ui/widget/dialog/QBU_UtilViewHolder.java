package com.lanmetro.base.ui.widget.dialog;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Tag of a row of the library's list dialogs: a row click listener reads the row's position
 * from it (view.getTag()).
 */
public class QBU_UtilViewHolder {
    public int position = -1;
    public ImageView icon = null;
    public TextView text = null;
}
