/*
 * Binds candidate users to list rows with a checkbox, name, optional description and status label.
 * getView reuses recycled rows through a ViewHolder tag and then calls updateUiInfo for the user
 * at that position. The server's own user is marked as owner, and every other user is checked only
 * when its selected flag is 1. setData replaces the list without notifying, so the caller must
 * refresh the view.
 */
package com.zendavel.qsyncpro.teamfolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.util.VersionHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class ShareToUserSettingAdapter extends BaseAdapter {
    private ArrayList<UserInformation> mArrayList;
    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * Set from the server in the constructor, so the server passed in must not be null.
     */
    private String mQsyncVersion = "";
    private QCL_Server mServer;

    public ShareToUserSettingAdapter(Context context, QCL_Server server, ArrayList<UserInformation> arrayList) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mServer = server;
        mArrayList = arrayList;
        mQsyncVersion = server.getQsyncVersion();
    }

    @Override
    public int getCount() {
        return mArrayList != null ? mArrayList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // With no list this returns a boxed 0, but getCount is 0 then, so no item is requested.
        return mArrayList != null ? mArrayList.get(position) : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = null;
        if (convertView == null) {
            // Uses the same row layout as the member settings list, so the four view ids below
            // must exist in it.
            view = mInflater.inflate(R.layout.listview_item_team_folder_modify_share_member_setting, parent, false);
            holder = new ViewHolder();
            holder.cBox = (CheckBox) view.findViewById(R.id.checkBox_selected);
            holder.name = (TextView) view.findViewById(R.id.textView_name);
            holder.status = (TextView) view.findViewById(R.id.textView_status);
            holder.description = (TextView) view.findViewById(R.id.textView_description);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // An empty or null list leaves a recycled row unbound.
        if (mArrayList != null && mArrayList.size() > 0) {
            updateUiInfo(holder, mArrayList.get(position));
        }
        return view;
    }

    /**
     * A null argument keeps the current list.
     */
    public void setData(ArrayList<UserInformation> arrayList) {
        if (arrayList == null) {
            return;
        }
        mArrayList = arrayList;
    }

    class ViewHolder {
        CheckBox cBox;
        TextView name;
        TextView status;
        TextView description;
    }

    private void updateUiInfo(ViewHolder holder, UserInformation userInformation) {
        String userName = userInformation.getUserInfo().getName();
        String userNickName = userInformation.getUserInfo().getDescription();
        holder.name.setText(userName);
        // The description shows only when the nickname is non-null and the server version passes
        // VersionHelper's check; otherwise it collapses.
        if(userNickName != null && VersionHelper.isVersionThen_FourZeroOne(mQsyncVersion)) {
            holder.description.setText(userNickName);
            holder.description.setVisibility(View.VISIBLE);
        }else{
            holder.description.setVisibility(View.GONE);
        }
        if (isOwnerUser(userName)) {
            holder.cBox.setClickable(false);
            holder.cBox.setChecked(false);
            holder.status.setText(mContext.getString(R.string.owner));
        } else {
            // Unlike the member list, there is no checked default for an unset flag: a selected
            // value of -1 or 0 leaves the box unchecked, and the status label is blank.
            holder.cBox.setChecked(userInformation.getSelected() == 1 ? true : false);
            holder.status.setText("");
        }
    }

    /**
     * The owner match is an exact, case-sensitive comparison with the server username; null or
     * empty names never match.
     */
    private boolean isOwnerUser(String userName) {
        if (mServer != null && userName != null && !userName.equals("")) {
            return mServer.getUsername().equals(userName) ? true : false;
        } else {
            return false;
        }
    }
}
