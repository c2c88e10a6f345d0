package com.zendavel.qsyncpro.common.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanmetro.base.wrapper.adapter.QBW_ServerListAdapter;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved NAS list of the login screens. Rows are drawn by the library's server list adapter
 * (name, address, account, model icon, and the edit button in edit mode); a tap, a long press and
 * the edit button are sent to the screen's handlers as a message whose arg1 is the row's position
 * and obj its server.
 */
public class ServerListAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<QCL_Server> mServerList;
    private QBW_ServerListAdapter mRowAdapter;
    private Handler mClickItemHandler = null;
    private Handler mLongClickItemHandler = null;
    private Handler mServerMoreEditHandler = null;

    /**
     * With onlyShowServerList the list is only to pick from (no edit button); otherwise it starts
     * in edit mode.
     */
    public ServerListAdapter(Context context, List<QCL_Server> serverList, boolean onlyShowServerList) {
        mContext = context;
        mServerList = serverList != null ? new ArrayList<>(serverList) : new ArrayList<QCL_Server>();
        setMode(onlyShowServerList ? QBW_ServerListAdapter.MODE_NORMAL : QBW_ServerListAdapter.MODE_EDIT);
    }

    /** QBW_ServerListAdapter.MODE_*: 0 plain rows, 1 rows with the edit button. */
    public void setMode(int mode) {
        mRowAdapter = new QBW_ServerListAdapter(mContext, mode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mServerList.indexOf(v.getTag());
                if (position >= 0) {
                    send(mServerMoreEditHandler, position);
                }
            }
        });
        mRowAdapter.resetServerList(mServerList, false);
        notifyDataSetChanged();
    }

    public void setClickItemNotifyHandler(Handler handler) {
        mClickItemHandler = handler;
    }

    public void setLongClickItemNotifyHandler(Handler handler) {
        mLongClickItemHandler = handler;
    }

    public void setServerMoreEditNotifyHandler(Handler handler) {
        mServerMoreEditHandler = handler;
    }

    @Override
    public int getCount() {
        return mServerList.size();
    }

    @Override
    public Object getItem(int position) {
        return (position >= 0 && position < mServerList.size()) ? mServerList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = mRowAdapter.getView(position, convertView, parent);
        if (row == null) {
            return null;
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(mClickItemHandler, position);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return send(mLongClickItemHandler, position);
            }
        });
        return row;
    }

    private boolean send(Handler handler, int position) {
        if (handler == null) {
            return false;
        }
        handler.sendMessage(handler.obtainMessage(0, position, 0, getItem(position)));
        return true;
    }
}
