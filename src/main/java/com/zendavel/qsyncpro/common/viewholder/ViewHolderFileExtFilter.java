/*
 * Binds a file-extension filter row whose delete button passes clicks to a listener given as the
 * bind data. At bind time it captures the row's current label text. On each click it stores that
 * text as the clicked view's tag before calling the listener, so the listener can tell which
 * filter to delete.
 */
package com.zendavel.qsyncpro.common.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;

public class ViewHolderFileExtFilter extends QBU_FolderView.FileHolder{
    private Context mContext;
    private TextView mFilterText;
    private ImageView mBtnDelete;

    public ViewHolderFileExtFilter(View v){
        super(v);
        mContext = v.getContext();
        mFilterText = v.findViewById(R.id.qbu_base_item_tittle);
        mBtnDelete = v.findViewById(R.id.btn_delete_item);
    }

    @Override
    public void extraDataBind(Object o){
        if(o == null){
            return;
        }
        // Read once per bind, so the tag carries the label text as it was when the row was bound,
        // not at click time.
        String filterStr  = mFilterText.getText().toString();

        mBtnDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                View.OnClickListener listener = (View.OnClickListener) o;
                if(listener != null) {
                    view.setTag(filterStr);
                    listener.onClick(view);
                }
            }
        });
    }
}
