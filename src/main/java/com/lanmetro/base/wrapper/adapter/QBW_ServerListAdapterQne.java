/*
 * Fills server rows from a separate layout that adds an expandable detail area for cloud devices,
 * reusing the parent adapter's list, mode, inflater, context and QID cache. getView picks the row
 * and calls this class's own fillConvertView, which repeats the parent's row filling and then sets
 * an organization name line and a labelled QID line. Tapping the extend container toggles those
 * lines and records the server in expandList. Each refill checks that list, so an expanded server
 * shows its QID line again after its view is recycled.
 */
package com.lanmetro.base.wrapper.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The parent's fillConvertView is private, so this class defines its own and overrides getView to
 * reach it.
 */
public class QBW_ServerListAdapterQne extends QBW_ServerListAdapter
{

    /**
     * Servers whose detail rows are currently expanded; the list is shared by all rows and
     * searched each time a row is filled.
     */
    public List<QCL_Server> expandList = new ArrayList<>();

    public QBW_ServerListAdapterQne(Context context, int mode)
    {
        super(context, mode);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        expandList = new ArrayList<>();
    }

    public QBW_ServerListAdapterQne(Context context, int mode, View.OnClickListener listener)
    {
        this(context, mode);
        mEditServerListener = listener;
    }

    /**
     * Same flow as the parent's getView, but it inflates the Qne row layout and fills it with this
     * class's fillConvertView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View returnView = null;
        final QCL_Server server = (QCL_Server) getItem(position);

        if (server == null)
        {
            return null;
        }

        if (convertView == null)
        {
            returnView = mInflater.inflate(R.layout.qbu_list_item_server_qne, parent, false);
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

    private boolean fillConvertView(View convertView, final QCL_Server server)
    {
        if (convertView == null || server == null)
        {
            return false;
        }

        TextView textView = (TextView) convertView.findViewById(R.id.IDTV_SERVER_NAME);

        if (textView != null)
        {
            textView.setText(server.getName());
        }

        textView = (TextView) convertView.findViewById(R.id.IDTV_HOST_IP);

        if (textView != null)
        {
            textView.setText(server.getHost());
        }

        textView = (TextView) convertView.findViewById(R.id.IDTV_USER_NAME);

        if (textView != null)
        {
            textView.setText(server.getUsername());
            // Unlike the parent, this class shows the user name in every mode and for demo sites
            // too.
            textView.setVisibility(View.VISIBLE);
        }

        try
        {
            //in auto scan mode, Qmanager marks devices that are not configured yet
            textView = (TextView) convertView.findViewById(R.id.IDTV_NOT_INITIALIZED);

            if (textView != null)
            {
                // As in the parent, the label is managed only in auto-scan mode, and exceptions
                // are logged without stopping the fill.
                if (mMode == QBW_ServerListAdapter.MODE_AUTO_SCAN)
                {
                    if (QCL_HelperUtil.getVlinkAppPackageName(mContext).equalsIgnoreCase("com.zendavel.qmanager"))
                    {
                        if (!server.getIsConfigured())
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
        catch (Exception e)
        {
            DebugLog.log(e);
        }

        textView = (TextView) convertView.findViewById(R.id.IDTV_QID);
        if (textView != null)
        {
            // This sets the QID row's base visibility; for cloud device types, the code further
            // down may change both its text and its visibility.
            if (server.getQid() != null && !server.getQid().equals(""))
            {
                // check login type from the asset file.
                if (mQidInfo == -1)
                {
                    getQidInfoVersion(mContext);
                }

                // hide qid info if the login mode is the old kind.
                if (mQidInfo == 2)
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
            // The edit container and edit icon follow the parent's rules: they show in edit or QID
            // mode, except for demo sites.
            view.setVisibility(((mMode == MODE_EDIT || mMode == MODE_QID) && !server.getIsDemoSite()) ? View.VISIBLE : View.GONE);
        }

        if (mMode == MODE_EDIT || mMode == MODE_QID)
        {
            view = convertView.findViewById(R.id.IDIV_EDIT_SERVER);

            if (view != null)
            {
                view.setOnClickListener(mEditServerListener);
                view.setTag(server);
            }
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.IDIV_SERVER_ICON);

        try
        {
            // Icon loading matches the parent, but no tint is applied to the server icon here.
            IconPath iconPath = QnapDeviceIcon.getPath(server.getDisplayModelName().toLowerCase());

            if (iconPath != null && !TextUtils.isEmpty(iconPath.path))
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

        imageView = (ImageView) convertView.findViewById(R.id.IDIV_CLOUD_ICON);

        //for show cloud or organize icon
        int type = server.getCloudDeviceBelongType();
        // The type is read once and reused by the cloud icon, the detail lines and the click
        // listener. Any type without its own drawable clears the image, so a recycled row never
        // keeps the previous server's cloud icon.
        if (imageView != null)
        {
            imageView.setVisibility((mMode == MODE_QID) ? View.VISIBLE : View.GONE);

            if (type == -1)
            {
                imageView.setImageResource(0);
            }
            else if (type == 0) // my nas
            {
                imageView.setImageResource(R.drawable.qbu_cloud_mine_nas);
            }
            else if (type == 1) // shared nas
            {
                imageView.setImageResource(R.drawable.qbu_cloud_share_nas);
            }
            else if (type == 4) // organization
            {
                imageView.setImageResource(R.drawable.qbu_cloud_org);
            }
            else if (type == 5) // disabled cloud device
            {
                imageView.setImageResource(R.drawable.qbu_cloud_org_disable);
            }
            else
            {
                imageView.setImageResource(0);
            }
        }

        //organization name and QID detail rows
        final TextView tvOrgName = convertView.findViewById(R.id.IDTV_QRG_NAME);
        // This is the same QID view set above. For types 0, 1 and 4 its text is replaced by the
        // label string, ': ' and the email form of the QID.
        final TextView tvOrgQidDisplay = convertView.findViewById(R.id.IDTV_QID);
        if (type == 0 || type == 1 || type == 4)
        {
            if (tvOrgQidDisplay != null)
            {

                tvOrgQidDisplay.setText(mContext.getString(R.string.qnap_id) + ": " + QCL_CloudUtil.getEmailInfo(mContext, server.getQid()));
            }
        }

        if (tvOrgName != null)
        {
            // The organization name is filled only for type 4 and blanked otherwise, so a recycled
            // row does not show another server's name; its visibility is left to the click
            // handler.
            tvOrgName.setText((type == 4) ? server.getOrganizationName() : "");
        }


        if (mNextFocusRightId > -1)
        {
            convertView.findViewById(R.id.IDLL_SERVER_ITEM).setNextFocusRightId(mNextFocusRightId);
        }

        if (mBackgroundColorId > -1)
        {
            LinearLayout mLayout = (LinearLayout) convertView.findViewById(R.id.IDLL_SERVER_ITEM);
            if (mLayout != null)
            {
                mLayout.setBackgroundResource(mBackgroundColorId);
            }
        }

        // The extend container shows only for types 0, 1 and 4. The listener is replaced on every
        // fill, and the final locals it captures bind it to this row's server and views.
        final View viewExtend = convertView.findViewById(R.id.IDRELATIVELAYOUT_EXTEND_CONTAINER);
        if (viewExtend != null)
        {
            viewExtend.setVisibility((type == 0 || type == 1 || type == 4) ? View.VISIBLE : View.GONE);
            viewExtend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // v is the extend container itself, so the arrow icon is looked up inside
                        // it.
                        ImageView imageViewExpand_Stretch = v.findViewById(R.id.IDIV_EXTEND);

                        if (tvOrgQidDisplay != null)
                        {
                            // The arrow is chosen from the state before the toggle: a visible QID
                            // line is about to collapse, so it gets the open icon, and a hidden
                            // one gets the close icon. The close icon therefore marks an expanded
                            // row.
                            imageViewExpand_Stretch.setImageResource((tvOrgQidDisplay.getVisibility() == View.VISIBLE) ? R.drawable.qbu_ic_open : R.drawable.qbu_ic_close);

                            if (type == 0 || type == 1 || type == 4)
                                tvOrgQidDisplay.setVisibility((tvOrgQidDisplay.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);

                            // The organization name flips on its own current visibility, and only
                            // for type 4.
                            if (type == 4)
                            {
                                tvOrgName.setVisibility((tvOrgName.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
                            }

                            // After the toggle, a visible QID line adds the server to expandList
                            // and a hidden one removes it, so two taps add and then remove it.
                            if (expandList != null)
                            {
                                if (tvOrgQidDisplay.getVisibility() == View.VISIBLE)
                                {
                                    expandList.add(server);
                                }
                                else
                                {
                                    expandList.remove(server);
                                }
                            }

                        }
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }
                }
            });

            ImageView imageViewExpand_Stretch = viewExtend.findViewById(R.id.IDIV_EXTEND);

            if (imageViewExpand_Stretch != null)
            {
                // The arrow is reset to open first because the row may be recycled from an
                // expanded server. The loop then compares by reference, so a server re-created as
                // a new object is not treated as expanded.
                imageViewExpand_Stretch.setImageResource(R.drawable.qbu_ic_open);
                if (expandList != null && expandList.size() > 0)
                {
                    for (int i = 0; i < expandList.size(); i++)
                    {
                        if (server == expandList.get(i))
                        {
                            if (tvOrgQidDisplay != null)
                            {
                                imageViewExpand_Stretch.setImageResource(R.drawable.qbu_ic_close);
                                if (type == 0 || type == 1 || type == 4)
                                    tvOrgQidDisplay.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                }
            }
        }

        return true;
    }
}
