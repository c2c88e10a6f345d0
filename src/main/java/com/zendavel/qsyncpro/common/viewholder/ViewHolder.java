package com.zendavel.qsyncpro.common.viewholder;

import android.view.View;
import android.widget.CheckBox;

/**
 * The views of a MultiSelectAdapter row, kept as the row's tag: its check box (cBox), thumbnail,
 * name, time, size and info button.
 */
public class ViewHolder {
    public CheckBox cBox;
    public View image;
    public View title;
    public View text;
    public View size;
    public View info;
}
