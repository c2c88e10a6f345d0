/*
 * Binds a footer row in a folder list: the bound object is taken as a String and shown in the
 * incomplete-count text view, and nothing changes when the object is null.
 */
package com.zendavel.qsyncpro.common.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;

public final class ViewHolderBackgroundFooter extends QBU_FolderView.FileHolder{
    private Context mContext;
    private TextView mTitle;
    public ViewHolderBackgroundFooter(View v){
        super(v);
        mContext = v.getContext();
        mTitle = v.findViewById(R.id.textView_normal_incompleteCount);
    }

    @Override
    public void extraDataBind(Object o) {
        if (o == null)
            return;

        // Any non-null object that is not a String throws ClassCastException here.
        String text = (String) o;

        if (mTitle != null) {
            mTitle.setText(text);
        }
    }
}
