/*
 * Binds a list of QCL_Server entries to rows of an Android AdapterView. getView inflates a row or
 * reuses a recycled one, and fillConvertView writes the server's name, host, user, QID, edit
 * button, device icon and cloud icon into it. The mode fixed at construction decides which
 * optional parts show; for example, the edit container shows only in edit or QID mode. The list
 * arrives through resetServerList, and the QID row depends on a value that getQidInfoVersion reads
 * lazily from a bundled asset file and caches in mQidInfo. The icon tint is parsed from the icon
 * library's current style color and kept in useColor.
 */
package com.lanmetro.base.wrapper.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IconPath;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class QBW_ServerListAdapter extends BaseAdapter
{
    /**
     * MODE_COUNT is not a mode but the exclusive upper bound that the constructor checks against.
     */
    public static final int MODE_NORMAL      = 0;
    public static final int MODE_EDIT        = 1;
    public static final int MODE_AUTO_SCAN   = 2;
    public static final int MODE_QID   = 3;
    public static final int MODE_COUNT = 4;

    /**
     * Cached style color string and the tint parsed from it, which is applied to each row's server
     * icon.
     */
    private String iconColor;
    private int useColor;
    int mMode = MODE_NORMAL;

    /**
     * The caller's list itself, not a copy, is kept here; null counts as an empty list.
     */
    private ArrayList<QCL_Server> mServerList = null;
    protected View.OnClickListener mEditServerListener = null;
    protected LayoutInflater mInflater = null;
    /**
     * -1 means unset; fillConvertView applies these only when they are zero or greater.
     */
    protected int mNextFocusRightId = -1;
    protected int mBackgroundColorId = -1;
    protected Context mContext = null;

    public QBW_ServerListAdapter(Context context, int mode)
    {
        super();

        // Out-of-range modes fall back to normal: mode 7 or -1 both become MODE_NORMAL (0), so
        // later checks only ever see 0 to 3.
        if (mode < 0 || mode >= MODE_COUNT)
        {
            mode = MODE_NORMAL; // default to MODE_NORMAL.
        }
        mMode = mode;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    public QBW_ServerListAdapter(Context context, int mode, View.OnClickListener listener)
    {
        this(context, mode);
        mEditServerListener = listener;
    }

    public void setNextFocusRightId(int id)
    {
        // Negative ids are ignored, so once a valid id is set, this method cannot clear it.
        if(id > -1)
        {
            mNextFocusRightId = id;
        }
    }
    public void setBackgroundColorId(int id)
    {
        if(id > -1)
        {
            mBackgroundColorId = id;
        }
    }

    public void resetServerList(ArrayList<QCL_Server> list, boolean update)
    {
        // With update false the widget is not notified, so the new rows appear only after a later
        // notifyDataSetChanged.
        mServerList = list;

        if (update == true)
        {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return (mServerList == null) ? 0 : mServerList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Out-of-range positions yield null rather than throwing, and getView then returns null.
        if (position >= 0 && position < getCount())
        {
            return mServerList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View returnView = null;
        QCL_Server server = (QCL_Server)getItem(position);

        if (server == null)
        {
            return null;
        }

        // A recycled row is refilled rather than rebuilt, so any part that varies per server has
        // to be set on every call or it keeps the previous server's state.
        if (convertView == null)
        {
            returnView = mInflater.inflate(R.layout.qbu_list_item_server, parent, false);
        }
        else
        {
            returnView = convertView;
        }

        if (returnView == null)
        {
            return null;
        }

        fillConvertView(returnView, server);
        return returnView;
    }

    private boolean fillConvertView(View convertView, QCL_Server server)
    {
        if (convertView == null || server == null)
        {
            return false;
        }
        
        TextView textView = (TextView)convertView.findViewById(R.id.IDTV_SERVER_NAME);

        if (textView != null)
        {
            textView.setText(server.getName());
        }

        textView = (TextView)convertView.findViewById(R.id.IDTV_HOST_IP);

        if (textView != null)
        {
            textView.setText(server.getHost());
        }

        textView = (TextView)convertView.findViewById(R.id.IDTV_USER_NAME);

        if (textView != null)
        {
            textView.setText(server.getUsername());
            // The user name is hidden in auto-scan mode and for demo sites.
            textView.setVisibility((mMode != MODE_AUTO_SCAN && !server.getIsDemoSite()) ? View.VISIBLE : View.GONE);
        }

        try
        {
            textView = (TextView)convertView.findViewById(R.id.IDTV_NOT_INITIALIZED);
            
            if(textView != null)
            {
                // The not-initialized label is only touched in auto-scan mode. There it shows only
                // when the app package name matches the fixed one and the server is not
                // configured; in other modes it keeps the visibility that the layout or the
                // recycled row had.
                if(mMode == QBW_ServerListAdapter.MODE_AUTO_SCAN)
                {
                    if(QCL_HelperUtil.getVlinkAppPackageName(mContext).equalsIgnoreCase("com.zendavel.qmanager"))
                    {
                        if(!server.getIsConfigured())
                        {
                            textView.setVisibility(View.VISIBLE); 
                        }
                        else
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception in this block is logged and filling continues.
            DebugLog.log(e);
        }
        
        textView = (TextView)convertView.findViewById(R.id.IDTV_QID);
        if (textView != null)
        {
            // The asset file is read on the first row with a non-empty QID; if reading fails,
            // mQidInfo stays -1 and the next such row tries again. Otherwise the email form of the
            // QID shows only in QID mode.
            if (server.getQid() != null && !server.getQid().equals(""))
            {
                // check login type from the asset file.
                if(mQidInfo == -1)
                    getQidInfoVersion(mContext);
            
                // hide qid info if the login mode is the old kind.
                if(mQidInfo == 2)
                {
                    textView.setVisibility(View.GONE);
                }
                else
                {
                    textView.setText(QCL_CloudUtil.getEmailInfo(mContext, server.getQid()));        
                    textView.setVisibility((mMode == MODE_QID) ? View.VISIBLE : View.GONE);
                }
            }
            else
            {
                textView.setVisibility(View.GONE);
            }
        }

        View view = convertView.findViewById(R.id.IDRELATIVELAYOUT_EDIT_CONTAINER);

        if (view != null)
        {
            // Shown in edit or QID mode unless the server is a demo site, so a demo site in edit
            // mode hides it.
            view.setVisibility(((mMode == MODE_EDIT || mMode == MODE_QID) && !server.getIsDemoSite()) ? View.VISIBLE : View.GONE);
        }

        if (mMode == MODE_EDIT || mMode == MODE_QID)
        {
            // The tag carries this row's server, so the one listener shared by all rows can tell
            // which edit icon was clicked.
            view = convertView.findViewById(R.id.IDIV_EDIT_SERVER);

            if (view != null)
            {
                view.setOnClickListener(mEditServerListener);
                view.setTag(server);
            }
        }

        ImageView imageView = (ImageView)convertView.findViewById(R.id.IDIV_SERVER_ICON);

        try
        {
            // When the icon library has a path for the lowercased display model name, Glide loads
            // the icon through DeviceIconModelNameWrapper with disk caching off; otherwise a
            // default drawable is set. An exception is printed and the row keeps whatever image it
            // had.
            IconPath iconPath = QnapDeviceIcon.getPath(server.getDisplayModelName().toLowerCase());
            
            if(iconPath!=null && !TextUtils.isEmpty(iconPath.path))
            {
                Glide.with(mContext)
                        .as(BitmapDrawable.class)
                        .load(new DeviceIconModelNameWrapper(server.getDisplayModelName().toLowerCase(), null))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageView);
            }
            else
            {
                imageView.setImageResource(R.drawable.ic_nas_0b_t1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // A null or unparsable style color string gives black. While iconColor is null, the string
        // is read and parsed again for each row; the else branch reparses only when the string has
        // changed.
        if(iconColor==null)
        {
            String color = QnapDeviceIcon.getCurrentStyleColorString();
            if(color!=null)
                try {
                    useColor = Color.parseColor(color);
                } catch (Exception e) {
                    e.printStackTrace();
                    useColor = Color.BLACK;
                }
            else
                useColor = Color.BLACK;
        }
        else
        {
            String color = QnapDeviceIcon.getCurrentStyleColorString();
            if(!iconColor.equals(color))
            {
                iconColor = color;
                try {
                    useColor = Color.parseColor(color);
                } catch (Exception e) {
                    e.printStackTrace();
                    useColor = Color.BLACK;
                }
            }
        }

        imageView.setColorFilter(useColor);

        imageView = (ImageView)convertView.findViewById(R.id.IDIV_CLOUD_ICON);

        if (imageView != null)
        {
            // The cloud icon shows only in QID mode. Its image follows the server's belong type:
            // -1 clears it, and types without a branch leave the current image on the view.
            imageView.setVisibility((mMode == MODE_QID) ? View.VISIBLE : View.GONE);

            if (server.getCloudDeviceBelongType() == -1)
            {
                imageView.setImageResource(0);
            }
            else if (server.getCloudDeviceBelongType() == 0) // my nas
            {
                imageView.setImageResource(R.drawable.qbu_cloud_mine_nas);
            }
            else if (server.getCloudDeviceBelongType() == 1) // shared nas
            {
                imageView.setImageResource(R.drawable.qbu_cloud_share_nas);
            }
            else if (server.getCloudDeviceBelongType() == 4) // organization
            {  
                imageView.setImageResource(R.drawable.qbu_cloud_org);
            }
            else if(server.getCloudDeviceBelongType() == 5) // disabled cloud device
            {
                imageView.setImageResource(R.drawable.qbu_cloud_org_disable);
            }
        }
        if(mNextFocusRightId > -1)
        {
            convertView.findViewById(R.id.IDLL_SERVER_ITEM).setNextFocusRightId(mNextFocusRightId);
        }
        
        if(mBackgroundColorId > -1)
        {          
            LinearLayout mLayout = (LinearLayout) convertView.findViewById(R.id.IDLL_SERVER_ITEM);
            if(mLayout!=null)
                mLayout.setBackgroundResource(mBackgroundColorId);
        }
        
        return true;
    }

    /*
     * Reads "fetch_qidinfo_version" from the bundled asset file into mQidInfo.
     * Always returns 1.
     */
    int mQidInfo = -1;
    /**
     * Scans the bundled asset file line by line, takes the text after the first '=', and parses it
     * into mQidInfo when the line contains the key. For example, 'fetch_qidinfo_version=2' yields
     * 2, which hides the QID row. A line without '=' has indexOf -1, so value is the whole line.
     * The last matching line wins, and an IOException is logged and leaves mQidInfo unchanged.
     */
    int getQidInfoVersion(Context mContext)
    {
        InputStream is = null;
        BufferedReader br = null;
        
        try
        {
            is = mContext.getAssets().open("Vlink_Info_1_1.txt");
            
            if (is != null)
            {
                br = new BufferedReader(new InputStreamReader(is));
            
                String strLine;
                while ((strLine = br.readLine()) != null)
                {
                    String value = strLine.substring(strLine.indexOf("=") + 1);
                    
                    if (strLine.contains("fetch_qidinfo_version"))
                    {
                        if(value != null && !value.isEmpty())
                        {
                            mQidInfo = Integer.parseInt(value);
                        }
                    }   
                }
            }
        }
        catch (IOException e)
        {
            DebugLog.log(e);
        }finally{
            
            // Each close has its own try, so a failure closing the stream does not skip closing
            // the reader.
            if(is!=null)
            {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(br != null)
            {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return 1;
    }
}
