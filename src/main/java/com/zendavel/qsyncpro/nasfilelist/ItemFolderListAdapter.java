/*
 * Adapter for a list of folder rows followed by fixed menu rows. addItemFolders rebuilds the list
 * from FileItems, keeping only the Qsync folder and the folder types CommonResource accepts, then
 * appends the menu entries and notifies the view. getView picks one of three layouts by row type,
 * binds the name and icon, and wires click callbacks to the registered OnMenuItemClickListener. On
 * QGenie servers the shared-link entry is left out, and rows named SD or USB get an eject button
 * that sends a broadcast.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.List;

public class ItemFolderListAdapter extends BaseAdapter {

    private Context                 mContext            =   null;
    private LayoutInflater          mLayoutInflater     =   null;
    private List<ItemFolderData>    mItemFolderDataList =   null;
    private QCL_Server server=null;

    /**
     * Row types double as view types. They run from 0 to 11, so TYPE_COUNT must stay one past the
     * largest; TYPE_UNKNOWN is reported only for positions that have no data.
     */
    public static final int TYPE_UNKNOWN                    =   -1;
    public static final int TYPE_SEPARATOR                  =   0;
    public static final int TYPE_BACKWARD                   =   1;
    public static final int TYPE_DOWNLOAD                   =   2;
    public static final int TYPE_MANAGE_SHARED_LINK         =   3;
    public static final int TYPE_QSYNC                      =   4;
    public static final int TYPE_SHARED_FOLDER              =   5;
    public static final int TYPE_PREFERENCES                =   6;
    public static final int TYPE_MANAGE_PAIRED_FOLDERS      =   7;
    public static final int TYPE_OFFLINE_FOLDER             =   8;
    public static final int TYPE_TEAM_FOLDER_MANAGER        =   9;
    public static final int TYPE_TRANSFER_STATUS_SUMMARY    =   10;
    public static final int TYPE_GLOBAL_SETTINGS            =   11;
    public static final int TYPE_COUNT                      =   12;

    private OnMenuItemClickListener mOnMenuItemClickListener  =   null;

    /**
     * Handed back unchanged to the listener, so every callback receives the same AdapterView.
     */
    private AdapterView<?>          mParent     =   null;


    /**
     * Receives clicks from rows bound in getView; the itemId argument is the row position, because
     * getItemId always returns 0.
     */
    public interface OnMenuItemClickListener
    {
        void onMenuItemClick(AdapterView<?> parent, View destView, int destPos, long itemId);
        boolean onMenuItemLongClick(AdapterView<?> parent, View destView, int destPos, long itemId);
    }

    /**
     * Appends menu rows after the folder rows, in array order. Each type maps to a string
     * resource, and a type left at id 0, such as TYPE_BACKWARD, adds no row. On a QGenie server
     * the shared-link row is skipped, so six rows are added instead of seven.
     */
    private void addDefaultItemFolders(){
        int addedDefaultItemFolders[]={
                TYPE_MANAGE_SHARED_LINK,
                TYPE_PREFERENCES,
                TYPE_MANAGE_PAIRED_FOLDERS,
                TYPE_OFFLINE_FOLDER,
                TYPE_TEAM_FOLDER_MANAGER,
                TYPE_TRANSFER_STATUS_SUMMARY,
                TYPE_GLOBAL_SETTINGS
        };
        for(int i=0;i<addedDefaultItemFolders.length;i++){
            int id=0;
            switch(addedDefaultItemFolders[i]){
                case TYPE_BACKWARD:
                    //TODO: pull string resource
                    break;
                case TYPE_DOWNLOAD:
                    id= R.string.localFolder;
                    break;
                case TYPE_MANAGE_SHARED_LINK:
                    id=R.string.manage_shared_link;
                    break;
                case TYPE_PREFERENCES:
                    id=R.string.preferences;
                    break;
                case TYPE_MANAGE_PAIRED_FOLDERS:
                    id=R.string.manage_paired_folders;
                    break;
                case TYPE_OFFLINE_FOLDER:
                    id=R.string.offline_browsing;
                    break;
                case TYPE_TEAM_FOLDER_MANAGER:
                    id=R.string.team_folder_manager;
                    break;
                case TYPE_TRANSFER_STATUS_SUMMARY:
                    id=R.string.str_background_task;
                    break;
                case TYPE_GLOBAL_SETTINGS:
                    id=R.string.settings;
                    break;
            }
            if(id!=0){
                if(server != null && server.isQGenie() && id == R.string.manage_shared_link){
                    continue;
                }
                ItemFolderData itemData=new ItemFolderData();
                itemData.mType=addedDefaultItemFolders[i];
                itemData.mName=mContext.getString(id);
                mItemFolderDataList.add(itemData);
            }
        }
    }
    /**
     * Starts with an empty list; no rows show until addItemFolders is called.
     */
    public ItemFolderListAdapter(Context context, QCL_Server serverInfo, AdapterView<?> parent)
    {
        mContext            =   context;
        mLayoutInflater     =   (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemFolderDataList =   new ArrayList<ItemFolderData>();
        server=serverInfo;
        mParent             =   parent;
    }

    /**
     * Replaces all rows; a null list gives only the menu rows. For example, [Qsync item, share
     * 'Public', item of another type, null] yields the Qsync label, 'Public', and then the menu
     * rows; the last two inputs are skipped.
     */
    public void addItemFolders(List<FileItem> itemFolderList)
    {
        int size = itemFolderList == null ? 0 : itemFolderList.size();
        final String FOLDER_QSYNC   =   CommonResource.FOLDER_TYPE_QSYNC;
        mItemFolderDataList.clear();
        for(int i=0;i<size;i++)
        {
            final FileItem item =   itemFolderList.get(i);
            if(item == null)
            {
                continue;
            }

            int itemType    =   TYPE_UNKNOWN;
            ItemFolderData itemFolderData = null;
            String itemName = null;

            // Qsync rows show a fixed localized label instead of the item's own name.
            if(FOLDER_QSYNC.equals(item.getType()))
            {
                itemType = TYPE_QSYNC;
                itemName    =   mContext.getString(R.string.qsync_folder);
            }
            else if(CommonResource.isFolderTypeOnList(item.getType()))
            {
                itemType = TYPE_SHARED_FOLDER;
                itemName = item.getName();
            }
            else
            {
                continue;
            }
            itemFolderData  =   new ItemFolderData();
            itemFolderData.mType = itemType;
            itemFolderData.mName = itemName;
            itemFolderData.mFileItem    =   item;
            mItemFolderDataList.add(itemFolderData);
        }

        addDefaultItemFolders();

        notifyDataSetChanged();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
    {
        mOnMenuItemClickListener = listener;
    }


    @Override
    public int getCount() {
        return mItemFolderDataList == null ? 0 : mItemFolderDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null, which isEnabled, getItemViewType and getView turn into
        // a disabled row, TYPE_UNKNOWN and a null view respectively.
        if(position < 0 || position >= getCount())
        {
            return null;
        }
        return mItemFolderDataList.get(position);
    }

    /**
     * Always 0; the click callbacks pass the position as the id instead.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return TYPE_COUNT;
    }

    /**
     * Separator and unknown rows are not clickable; every other type is.
     */
    @Override
    public boolean isEnabled(int position)
    {
        ItemFolderData itemData =   (ItemFolderData) getItem(position);
        if(itemData == null || itemData.mType == TYPE_UNKNOWN || itemData.mType == TYPE_SEPARATOR)
    {
        return false;
    }
       return true;
    }


    /**
     * False because isEnabled varies by row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }



    @Override
    public int getItemViewType(int position)
    {
        ItemFolderData itemData =   (ItemFolderData) getItem(position);
        if(itemData == null)
        {
            return TYPE_UNKNOWN;
        }
        return itemData.mType;
    }

    /**
     * Reuses convertView when one is given, otherwise inflates by type. Separators use the
     * category layout; backward, Qsync and shared folder rows use the leaf layout; menu types use
     * the root layout. An unknown type yields null. Listeners are set on every bind, so a recycled
     * view reports its new position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ItemFolderData data   =   (ItemFolderData)getItem(position);
        if(data == null)
        {
            return null;
        }
        View itemView   =   convertView;
        if(itemView == null)
        {
            int layoutId =   0;
            switch (data.mType)
            {
                case TYPE_SEPARATOR:
                    layoutId = R.layout.listview_root_category_item;
                    break;
                case TYPE_BACKWARD:
                case TYPE_QSYNC:
                case TYPE_SHARED_FOLDER:
                    layoutId = R.layout.hd_leaf_listview_item;
                    break;
                case TYPE_DOWNLOAD:
                case TYPE_MANAGE_SHARED_LINK:
                case TYPE_PREFERENCES:
                case TYPE_MANAGE_PAIRED_FOLDERS:
                case TYPE_OFFLINE_FOLDER:
                case TYPE_TEAM_FOLDER_MANAGER:
                case TYPE_TRANSFER_STATUS_SUMMARY:
                case TYPE_GLOBAL_SETTINGS:
                    layoutId = R.layout.hd_root_listview_item;
                    break;

                default:
                    return null;
            }

            itemView    =   mLayoutInflater.inflate(layoutId, null);
        }
        if(itemView == null)
        {
            return null;
        }

        // Without a listener, rows are drawn but clicks are not handled here.
        if(mOnMenuItemClickListener != null)
        {
            itemView.setFocusable(true);
            final View destView =   itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnMenuItemClickListener.onMenuItemClick(mParent, destView, position, position);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mOnMenuItemClickListener.onMenuItemLongClick(mParent, destView, position, position);
                }
            });
        }

        TextView        nameView    =   null;
        ImageView       imageView   =   null;
        ImageView        ejectView   =   null;
        int             imageResourceId =   0;

        switch (data.mType)
        {
            case TYPE_BACKWARD:
                //TODO: pull string resource
                break;
            case TYPE_DOWNLOAD:
                imageResourceId =   R.drawable.hd_left_drawer_download_folder;
                break;
            case TYPE_MANAGE_SHARED_LINK:
                imageResourceId =   R.drawable.hd_left_drawer_share_link;
                break;
            case TYPE_QSYNC:
                imageResourceId =   R.drawable.hd_left_drawer_qsync_folder;
                break;
            case TYPE_SHARED_FOLDER:
                imageResourceId =   R.drawable.hd_left_drawer_share_folder;
                break;
            case TYPE_PREFERENCES:
                imageResourceId =   R.drawable.hd_left_drawer_preferences;
                break;
            case TYPE_MANAGE_PAIRED_FOLDERS:
                imageResourceId =   R.drawable.hd_left_drawer_manage_paired_folders;
                break;
            case TYPE_OFFLINE_FOLDER:
                imageResourceId =   R.drawable.left_drawer_offline_folder;
                break;
            case TYPE_TEAM_FOLDER_MANAGER:
                imageResourceId = R.drawable.left_drawer_team_folder_manager;
                break;
            case TYPE_TRANSFER_STATUS_SUMMARY:
                imageResourceId = R.drawable.left_drawer_transfer_status_summary;
                break;
            case TYPE_GLOBAL_SETTINGS:
                imageResourceId = R.drawable.left_drawer_global_settings;
                break;
        }

        nameView    =   (TextView)itemView.findViewById(R.id.title);
        if(nameView != null)
        {
            nameView.setText(data.mName);
        }

        // The icon is set only for types that have a drawable; TYPE_BACKWARD and separators leave
        // the icon view untouched.
        if(imageResourceId > 0)
        {
            imageView   =   (ImageView)itemView.findViewById(R.id.icon);
            imageView.setImageResource(imageResourceId);
        }
        // Layouts without an eject view return here.
        ejectView=(ImageView)itemView.findViewById(R.id.eject);
        if(ejectView == null){
            return itemView;
        }
        // The eject button shows only for a non-guest QGenie login on rows named SD or USB in any
        // case; e.g. 'usb' sends storage 'USB'. Both branches set visibility, so a recycled view
        // never keeps an eject button from an earlier row.
        if(server != null && server.isQGenie() && !server.isGuestLogin() && (data.mName.equalsIgnoreCase("SD") || data.mName.equalsIgnoreCase("USB"))){
            final String storage = data.mName.toUpperCase();

            ejectView.setVisibility(View.VISIBLE);
            ejectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Broadcast with action 'eject_storage'; the receiver reads the 'storage'
                    // extra.
                    Intent intent = new Intent("eject_storage");
                    intent.putExtra("storage", storage);
                    mContext.sendBroadcast(intent);
                }
            });
        }else{
            ejectView.setVisibility(View.GONE);
        }

        return itemView;
    }


    /**
     * One row: its type, its display label, and the source FileItem for folder rows (null for menu
     * rows).
     */
    public class ItemFolderData
    {
        public int mType;
        public FileItem mFileItem       =   null;
        public String mName             =   null;
    }
}
