/*
 * Holds a log list footer whose text view is made clickable with LinkMovementMethod, so links in
 * its text respond to taps; binding data changes nothing.
 */
package com.zendavel.qsyncpro.common.viewholder;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;

@Deprecated
public class ViewHolderListLogFooterView extends QBU_FolderView.FileHolder {
    Context mContext = null;
    TextView mFooterViewText = null;
    public ViewHolderListLogFooterView(View v) {
        super(v);
        mContext = v.getContext();
        // The layout has to contain goto_station_link; if the lookup returns null, the next line
        // throws.
        mFooterViewText =  v.findViewById(R.id.goto_station_link);
        mFooterViewText.setClickable(true);
        mFooterViewText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void extraDataBind(Object o) {

    }
}
