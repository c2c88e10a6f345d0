/*
 * Feeds a sticky-header list of team folder entries, grouping rows into the type 4 group (shared
 * from me) and the type 8 group (shared with me). The constructor and setData copy the given items
 * into an internal list, then rebuild the section start indices and, from those, the section
 * titles. getView fills each recycled row from the item's type and status. setBtnActionStatus
 * picks an icon and click handler for each of the row's two buttons and stores the row position in
 * the button's tag. The shared click handlers read that tag back, look up the item and pass it to
 * the registered TeamFolderItemBtnClickListener, with unsharing first going through a confirmation
 * dialog.
 */
package com.zendavel.qsyncpro.teamfolder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_team_folder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Serves both StickyListHeadersAdapter, for group headers keyed by item type, and SectionIndexer,
 * for fast scrolling; both read the same item list and the section arrays derived from it.
 */
public class TeamFolderAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
	private final Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Start positions of each run of equal-type items, in ascending order; always rebuilt together
	 * with mSectionTitles, which has the same length.
	 */
	private int[] mSectionIndices;
    private String[] mSectionTitles;
	
	/**
	 * The adapter's own copy of the caller's list; set in the constructor and emptied rather than
	 * replaced by clear.
	 */
	private ArrayList<qbox_team_folder.TeamFolderItem> mTeamFolderInfoList;

/* share folder list item button click event listener*/
    private TeamFolderItemBtnClickListener mTeamFolderItemBtnClickListener = null;
    /**
     * Shared by every row; the row is identified only by the Integer position that
     * setBtnActionStatus stores in the button's tag.
     */
    private View.OnClickListener btnModifyEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTeamFolderItemBtnClickListener != null) {
                int position = (int) v.getTag();

                // A tag can outlive the data, e.g. a position 5 set before clear emptied the list;
                // this bound check drops such a click instead of letting get throw.
                if(position >= mTeamFolderInfoList.size())
                    return;

                qbox_team_folder.TeamFolderItem aTeamFolderInfo = mTeamFolderInfoList.get(position);
                mTeamFolderItemBtnClickListener.OnEditBtnClick(v, position, aTeamFolderInfo);
            }
        }
    };
    private View.OnClickListener btnAcceptEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTeamFolderItemBtnClickListener != null) {
                int position = (int) v.getTag();

                if(position >= mTeamFolderInfoList.size())
                    return;

                qbox_team_folder.TeamFolderItem aTeamFolderInfo = mTeamFolderInfoList.get(position);
                mTeamFolderItemBtnClickListener.OnAcceptBtnClick(v, position, aTeamFolderInfo);
            }
        }
    };
    private View.OnClickListener btnDenyEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTeamFolderItemBtnClickListener != null) {
                int position = (int) v.getTag();

                if(position >= mTeamFolderInfoList.size())
                    return;

                qbox_team_folder.TeamFolderItem aTeamFolderInfo = mTeamFolderInfoList.get(position);
                mTeamFolderItemBtnClickListener.OnDenyBtnClick(v, position, aTeamFolderInfo);
            }
        }
    };
    /**
     * Unlike the other handlers, passes nothing on until the user confirms in a dialog whose
     * message includes the folder name.
     */
    private View.OnClickListener btnUnShareEvent = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mTeamFolderItemBtnClickListener != null) {
                // Final because the dialog callback reads it after onClick has returned.
                final int position = (int) v.getTag();

                if(position >= mTeamFolderInfoList.size())
                    return;

                final qbox_team_folder.TeamFolderItem aTeamFolderInfo = mTeamFolderInfoList.get(position);;
                // The first DialogInterface listener passes the click to OnUnshareBtnClick; the
                // second is empty, so closing the dialog that way calls nothing.
                QBU_DialogManagerV2.showAlertDialog3(mContext
                        ,mContext.getString(R.string.team_folder_manager)
                        , mContext.getString(R.string.team_folder_unshare_folder, aTeamFolderInfo.getName())
                        , 0
                        , true
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mTeamFolderItemBtnClickListener.OnUnshareBtnClick(v, position, aTeamFolderInfo);
                            }
                        }
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }
                        , null
                        , true
                        , true
                );
            }
        }
    };
    private View.OnClickListener btnLeaveEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTeamFolderItemBtnClickListener != null) {
                int position = (int) v.getTag();

                if(position >= mTeamFolderInfoList.size())
                    return;

                qbox_team_folder.TeamFolderItem aTeamFolderInfo = mTeamFolderInfoList.get(position);
                mTeamFolderItemBtnClickListener.OnLeaveBtnClick(v, position, aTeamFolderInfo);
            }
        }
    };
    private View.OnClickListener btnRemoveEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTeamFolderItemBtnClickListener != null) {
                int position = (int) v.getTag();

                if(position >= mTeamFolderInfoList.size())
                    return;

                qbox_team_folder.TeamFolderItem aTeamFolderInfo = mTeamFolderInfoList.get(position);
                mTeamFolderItemBtnClickListener.OnRemoveShareEventBtnClick(v, position, aTeamFolderInfo);
            }
        }
    };

    /**
     * The server argument is not stored. A null list gives an empty adapter rather than an error.
     */
    public TeamFolderAdapter(Context context ,QCL_Server server, ArrayList<qbox_team_folder.TeamFolderItem> teamFolderInfoList) {
        mContext = context;
        this.mInflater = LayoutInflater.from(mContext);

        mTeamFolderInfoList = new ArrayList<>();
        if(teamFolderInfoList != null)
            mTeamFolderInfoList.addAll(teamFolderInfoList);

        // Indices must be computed before titles, because getSectionTitles sizes its array from
        // mSectionIndices.
        mSectionIndices = getSectionIndices();
        mSectionTitles = getSectionTitles();
    }

    @Override
    public int getCount() {
        if(mTeamFolderInfoList != null)
            return mTeamFolderInfoList.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if(mTeamFolderInfoList != null)
            return mTeamFolderInfoList.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when setData reorders the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView title;
        TextView descriptor;
        TextView status;
        ImageView btnAction;
        ImageView btnRemove;
        ImageView icon;

        ViewHolder holder;
        // Child views are inflated and looked up only for a new row; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listview_item_team_folder, parent, false);
	    	holder.icon = icon = (ImageView) convertView.findViewById(R.id.view_list_image);
	    	// The icon is the same for every row, so it is set once at inflation and not on each
	    	// bind.
	    	icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_filetype_teamfolder));
            holder.title = title = (TextView) convertView.findViewById(R.id.view_main_info_title);
            holder.descriptor = descriptor = (TextView) convertView.findViewById(R.id.view_slave_info_descriptor);
            holder.status = status = (TextView) convertView.findViewById(R.id.view_slave_info_status);
            holder.btnAction = btnAction = (ImageView) convertView.findViewById(R.id.action_button);
            holder.btnRemove = btnRemove = (ImageView) convertView.findViewById(R.id.remove_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            title = holder.title;
            descriptor = holder.descriptor;
            status = holder.status;
            btnAction = holder.btnAction;
            btnRemove = holder.btnRemove;
            icon = holder.icon;
        }


        // On an empty list the row is returned without being filled.
        if(mTeamFolderInfoList != null && mTeamFolderInfoList.size() > 0) {
            String accountName = mTeamFolderInfoList.get(position).getDisplayName();
            title.setText(accountName);

            String openText = "";
            int statusData = 0;

            int aEventType = mTeamFolderInfoList.get(position).getType();
            // Only types 4 and 8 fill the texts. Any other type keeps openText empty and
            // statusData 0, which gives an empty status word and hides both buttons.
            switch (aEventType)
            {
                // shared from me
                case 4:
                {
                    List<qbox_team_folder.Receiver> receivers = mTeamFolderInfoList.get(position).getreceiver();

                    if(receivers != null && receivers.size()>0)
                    {
                        String receiverName = receivers.get(0).getName();
                        int receiverCount = receivers.size();

                        // With three receivers this shows the first receiver's name plus the count
                        // 2 for the others.
                        if(receiverCount > 1)
                            openText = String.format(mContext.getString(R.string.you_shared_with_and_users), receiverName, receiverCount-1);
                        else
                            openText = String.format(mContext.getString(R.string.you_shared_with), receiverName);
                    }

                    // For outgoing shares the status comes from the item itself.
                    statusData = mTeamFolderInfoList.get(position).getStatus();
                }
                break;

                // shared with me
                case 8:
                {
                    String ownerName = mTeamFolderInfoList.get(position).getOwner();
                    List<qbox_team_folder.Receiver> receivers = mTeamFolderInfoList.get(position).getreceiver();

                    if(receivers != null && receivers.size()>0)
                    {
                        // For incoming shares the status comes from the first receiver, whose name
                        // also stands in when the item has no owner.
                        statusData = receivers.get(0).getStatus();
                        if (ownerName == null)
                            ownerName = receivers.get(0).getName();
                    }

                    openText = String.format(mContext.getString(R.string.shared_with_you), ownerName);
                }
                break;
            }

            descriptor.setText(openText);
            // The status label is followed by the word for this type and status pair, e.g. type 8
            // with status 8 uses R.string.still_waiting.
            status.setText(mContext.getString(R.string.status)+": "+getEventStatusString(aEventType, statusData));
            // Both buttons go through the same method, which tells them apart by view id.
            setBtnActionStatus(btnRemove, aEventType, statusData, position);
            setBtnActionStatus(btnAction, aEventType, statusData, position);
        }

        return convertView;
    }

    /**
     * StickyListHeaders starts a new header wherever consecutive ids differ, so a type that
     * appears in two separate runs gets two headers.
     */
    @Override
    public long getHeaderId(int position) {
        // Rows of the same type share a header id.
        return mTeamFolderInfoList.get(position).getType();
    }

    @Override
    public Object[] getSections() {
        return mSectionTitles;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With no items there are no sections, so any index maps to position 0.
        if (mSectionIndices.length == 0) {
            return 0;
        }

        // Out-of-range indices are clamped, e.g. with indices [0, 3] a request for section 5
        // returns 3 and one for -1 returns 0.
        if (sectionIndex >= mSectionIndices.length) {
            sectionIndex = mSectionIndices.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        return mSectionIndices[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Finds the first section that starts after the position and returns the one before it:
        // with indices [0, 3], position 2 gives 0 and position 5 falls through to 1. With no
        // sections it returns -1.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.listview_stickylist_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.textView_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The extra position check keeps a header request past the end of a shrunken list from
        // throwing; such a header keeps whatever text it showed before.
        if(mTeamFolderInfoList != null && mTeamFolderInfoList.size() > 0 && position < mTeamFolderInfoList.size())
        {
            String headerText = "";
            // Header text is chosen by the item's own type, so it matches getHeaderId; types other
            // than 4 and 8 get an empty header.
            switch (mTeamFolderInfoList.get(position).getType())
            {
                case 8:
                    headerText = mContext.getString(R.string.share_with_me);
                    break;
                case 4:
                    headerText = mContext.getString(R.string.share_from_me);
                    break;
            }
            holder.text.setText(headerText);
        }

        return convertView;
    }

    public void setTeamFolderItemBtnClickListener(TeamFolderItemBtnClickListener listenr){
        mTeamFolderItemBtnClickListener = listenr;
    }

    /**
     * Also resets the section arrays to empty, so the SectionIndexer methods see no sections, and
     * then tells the list to redraw.
     */
    public void clear() {
        mTeamFolderInfoList.clear();
        mSectionIndices = new int[0];
        mSectionTitles = new String[0];
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored and the current data is kept. Unlike clear, this method does not call
     * notifyDataSetChanged itself.
     */
    public void setData(ArrayList<qbox_team_folder.TeamFolderItem> dataList) {
        if (dataList == null) {
            return;
        }

        mTeamFolderInfoList.clear();
        mTeamFolderInfoList.addAll(dataList);
        mSectionIndices = getSectionIndices();
        mSectionTitles = getSectionTitles();
    }

    private int[] getSectionIndices() {
        ArrayList<Integer> sectionIndices = new ArrayList<>();

        if(mTeamFolderInfoList != null && mTeamFolderInfoList.size() > 0) {

            // The first item always opens a section, and each later item opens one only when its
            // type differs from the item before, e.g. types [4, 4, 8] give [0, 2].
            int lastType = mTeamFolderInfoList.get(0).getType();
            sectionIndices.add(0);

            int currentType;
            for (int i = 1; i < mTeamFolderInfoList.size(); i++) {
                currentType = mTeamFolderInfoList.get(i).getType();
                if (currentType != lastType) {
                    lastType = currentType;
                    sectionIndices.add(i);
                }

            }
        }

        int[] sections = new int[sectionIndices.size()];
        for (int i = 0; i < sectionIndices.size(); i++) {
            sections[i] = sectionIndices.get(i);
        }
        return sections;
    }


    private String[] getSectionTitles() {
        // Titles follow section order, not the type found in each section: the first section is
        // always labelled R.string.share_from_me, the second R.string.share_with_me, and any
        // further entry stays null.
        String[] titles = new String[mSectionIndices.length];
        for (int i = 0; i < mSectionIndices.length; i++)
        {
            switch (i)
            {
                case 0:
                    titles[i] = mContext.getString(R.string.share_from_me);
                    break;
                case 1:
                    titles[i] = mContext.getString(R.string.share_with_me);
                    break;
            }

        }

        return titles;
    }

    /**
     * Maps type and status to the remove button's action. For type 4 every listed status gives
     * UNSHARE. For type 8, status 32 gives LEAVE, 8 gives DENY and the other listed statuses give
     * REMOVE. Any other pair gives NONE, which hides the button.
     */
    private TeamFolderDefineValue.ShareBtnAction getRemoveButton(int type, int status)
    {
        TeamFolderDefineValue.ShareBtnAction action = TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_NONE;
        switch(type)
        {
            // shared from me
            case 4:
            {
                switch (status)
                {
                    case 1:
                    case 2:
                    case 4:
                    case 8:
                    case 16:
                    case 32:
                    case 128:
                    case 512:
                        action = TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_UNSHARE;
                        break;

                    default:
                        break;
                }
            }
            break;

            // shared with me
            case 8:
            {
                switch (status)
                {
                    case 32:
                        action = TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_LEAVE;
                        break;

                    case 1:
                    case 2:
                    case 4:
                    case 16:
                    case 128:
                        action = TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_REMOVE;
                        break;

                    case 8:
                        action = TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_DENY;
                        break;

                    default:
                        break;
                }
            }
            break;

            default:
                break;
        }

        return action;
    }

    /**
     * Maps type and status to the action button: type 4 with status 1, 8, 16, 32, 128 or 512 gives
     * MODIFY, type 8 with status 8 gives ACCEPT, and everything else gives NONE. So a type 8 item
     * in status 8 shows ACCEPT here and DENY on the remove button.
     */
    private TeamFolderDefineValue.ShareBtnAction getActionButton(int type, int status)
    {
        TeamFolderDefineValue.ShareBtnAction action = TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_NONE;
        switch(type)
        {
            // shared from me
            case 4:
            {
                switch (status)
                {
                    case 1:
                    case 8:
                    case 16:
                    case 32:
                    case 128:
                    case 512:
                        action = TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_MODIFY;
                        break;

                    default:
                        break;
                }
            }
            break;

            // shared with me
            case 8:
            {
                switch (status)
                {
                    case 8:
                        action = TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_ACCEPT;
                        break;

                    default:
                        break;
                }
            }
            break;

            default:
                break;
        }

        return action;
    }

    /**
     * Switches on status first and type second. Statuses 1, 2 and 4 give the same error text for
     * any type, 64 and 512 give text only for type 4, and unlisted statuses give an empty string.
     */
    private String  getEventStatusString(int type, int status)
    {
        String statusText = "";
        switch(status)
        {
            case 8:
                if(type == 4) {
                    statusText = mContext.getString(R.string.sharing);
                } else if (type == 8) {
                    statusText = mContext.getString(R.string.still_waiting);
                }
                break;

            case 16:
                if(type == 4) {
                    statusText = mContext.getString(R.string.sharing);
                } else if (type == 8) {
                    statusText = mContext.getString(R.string.declined);
                }
                break;

            case 32:
                if(type == 4) {
                    statusText = mContext.getString(R.string.sharing);
                } else if (type == 8) {
                    statusText = mContext.getString(R.string.sharing);
                }
                break;

            case 64:
            case 512:
                if(type == 4) {
                    statusText = mContext.getString(R.string.sharing);
                }
                break;

            case 128:
                if(type == 4) {
                    statusText = mContext.getString(R.string.sharing);
                } else if (type == 8) {
                    statusText = mContext.getString(R.string.left);
                }
                break;

            case 1:
            case 2:
            case 4:
                statusText = mContext.getString(R.string.error_sharing_the_folder_link);
                break;

            default:
                break;
        }

        return statusText;
    }

    private void setBtnActionStatus(ImageView btn, int type, int status, int position)
    {
        // The button's view id decides which mapping applies, so only the two ids from the row
        // layout can get an action; any other view gets NONE and is hidden.
        int btnId = btn.getId();

        TeamFolderDefineValue.ShareBtnAction action = TeamFolderDefineValue.ShareBtnAction.SHARE_BTN_ACTION_NONE;
        switch(btnId)
        {
            case R.id.remove_button:
                action = getRemoveButton(type, status);
                break;

            case R.id.action_button:
                action = getActionButton(type, status);
                break;

            default:
                break;
        }

        // -1 marks that no action and so no icon was chosen.
        int resId = -1;
        switch (action)
        {
            case SHARE_BTN_ACTION_MODIFY:
                resId = R.drawable.ic_teamfolder_edit;
                btn.setOnClickListener(btnModifyEvent);
                break;
            case SHARE_BTN_ACTION_ACCEPT:
                resId = R.drawable.ic_teamfolder_add;
                btn.setOnClickListener(btnAcceptEvent);
                break;
            case SHARE_BTN_ACTION_DENY:
                resId = R.drawable.ic_teamfolder_reject;
                btn.setOnClickListener(btnDenyEvent);
                break;
            case SHARE_BTN_ACTION_UNSHARE:
                resId = R.drawable.ic_teamfolder_cancel;
                btn.setOnClickListener(btnUnShareEvent);
                break;
            case SHARE_BTN_ACTION_LEAVE:
                resId = R.drawable.ic_teamfolder_leave;
                btn.setOnClickListener(btnLeaveEvent);
                break;
            case SHARE_BTN_ACTION_REMOVE:
                resId = R.drawable.ab_ic_action_discard;
                btn.setOnClickListener(btnRemoveEvent);
                break;
            default:
                break;
        }

        // Hidden buttons use INVISIBLE, not GONE, so they keep their space in the row layout.
        if(resId != -1)
        {
            btn.setImageDrawable(mContext.getResources().getDrawable(resId));
            btn.setVisibility(View.VISIBLE);
        }
        else
            btn.setVisibility(View.INVISIBLE);
        // The tag is rewritten on every bind, because a recycled row would otherwise still carry
        // the position of the row it last showed.
        btn.setTag(position);
    }

	/**
	 * Holds a row's child views in the row's tag, so getView skips findViewById when a row is
	 * recycled.
	 */
	class ViewHolder 
	{
		TextView title;
		TextView descriptor;
		TextView status;
		ImageView btnAction;
		ImageView btnRemove;
		ImageView icon;
	}
	/**
	 * Holds the header view's single label in its tag, in the same way as ViewHolder does for
	 * rows.
	 */
	class HeaderViewHolder 
	{
		TextView text;
	}
}
