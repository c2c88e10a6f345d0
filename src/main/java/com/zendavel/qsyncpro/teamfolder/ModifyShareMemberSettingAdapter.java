/*
 * Fills each list row with a share member's name, optional description, status label and selection
 * checkbox. getView reuses a recycled row through the ViewHolder kept in its tag, or inflates a
 * new one. It then hands the holder and the member at that position to updateUiInfo. A row for the
 * server's own user is marked as owner. Other rows take their checkbox state from the member's
 * selected flag and their label from its event status code. setData only swaps the list, so the
 * caller must refresh the list view afterwards.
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

public class ModifyShareMemberSettingAdapter extends BaseAdapter {
    private ArrayList<ShareMemberInformation> mArrayList;
    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * Read once in the constructor, so the server passed in must be non-null there, even though
     * isOwnerUser allows a null server.
     */
    private String mQsyncVersion = "";
    private QCL_Server mServer;

    public ModifyShareMemberSettingAdapter(Context context, QCL_Server server, ArrayList<ShareMemberInformation> arrayList) {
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
        // With no list this returns a boxed 0 instead of a member, but getCount is then 0, so a
        // list view asks for no items.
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

        // Skips binding when the list is empty or null, leaving a recycled row showing its
        // previous contents.
        if (mArrayList != null && mArrayList.size() > 0) {
            updateUiInfo(holder, mArrayList.get(position));
        }
        return view;
    }

    /**
     * A null argument is ignored and the current list is kept; no change notification is sent from
     * here.
     */
    public void setData(ArrayList<ShareMemberInformation> arrayList) {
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

    /**
     * The description row is shown only when the nickname is non-null and VersionHelper accepts
     * the server's Qsync version; otherwise it is collapsed with GONE so it takes no space.
     */
    private void updateUiInfo(ViewHolder holder, ShareMemberInformation shareMemberInformation) {
        int status = shareMemberInformation.getShareMemberUserInfo().getEvent_status();
        String userName = shareMemberInformation.getShareMemberUserInfo().getName();
        String userNickName = shareMemberInformation.getShareMemberUserInfo().getDescription();
        holder.name.setText(userName);
        if(userNickName != null && VersionHelper.isVersionThen_FourZeroOne(mQsyncVersion)) {
            holder.description.setText(userNickName);
            holder.description.setVisibility(View.VISIBLE);
        }else{
            holder.description.setVisibility(View.GONE);
        }
        // The owner check wins over any status code, so the server's own user always shows an
        // unchecked box and the owner label.
        if (isOwnerUser(userName)) {
            holder.cBox.setClickable(false);
            holder.cBox.setChecked(false);
            holder.status.setText(mContext.getString(R.string.owner));
        } else {
            //if the user is still waiting status, status would be 0x8
            switch (status) {
                // A selected value of -1 means the user has not touched the box yet. For waiting
                // (8) and accepted (32) members this defaults to checked. For example, status 32
                // with selected -1 shows a checked box and the accept label.
                case 8:
                    if (shareMemberInformation.getSelected() == -1) {
                        holder.cBox.setChecked(true);
                    } else {
                        holder.cBox.setChecked(shareMemberInformation.getSelected() == 1 ? true : false);
                    }
                    holder.status.setText(mContext.getString(R.string.still_waiting));
                    break;
                // Declined (16), left (128) and unknown codes are checked only when selected is
                // exactly 1. For example, status 16 with selected -1 shows an unchecked box and
                // the declined label.
                case 16:
                    holder.cBox.setChecked(shareMemberInformation.getSelected() == 1 ? true : false);
                    holder.status.setText(mContext.getString(R.string.declined));
                    break;
                case 128:
                    holder.cBox.setChecked(shareMemberInformation.getSelected() == 1 ? true : false);
                    holder.status.setText(mContext.getString(R.string.left));
                    break;
                case 32:
                    if (shareMemberInformation.getSelected() == -1) {
                        holder.cBox.setChecked(true);
                    } else {
                        holder.cBox.setChecked(shareMemberInformation.getSelected() == 1 ? true : false);
                    }
                    holder.status.setText(mContext.getString(R.string.accept));
                    break;
                default:
                    holder.cBox.setChecked(shareMemberInformation.getSelected() == 1 ? true : false);
                    // Unknown codes clear the label, so a recycled row does not keep the previous
                    // member's status text.
                    holder.status.setText("");
                    break;
            }
        }
    }

    /**
     * The match is exact and case-sensitive against the server's username. A null or empty name is
     * never the owner.
     */
    private boolean isOwnerUser(String userName) {
        if (mServer != null && userName != null && !userName.equals("")) {
            return mServer.getUsername().equals(userName) ? true : false;
        } else {
            return false;
        }
    }
}
