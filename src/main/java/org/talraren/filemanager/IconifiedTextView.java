/*
 * Builds one list row by inflating a layout into this LinearLayout and caching its child views,
 * then exposes setters that push text, icon, check state and visibility into those children. The
 * row keeps a position index, and clicks on its check box are forwarded to a single registered
 * listener together with that index and the row itself.
 */
package org.talraren.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.lanmetro.debugtools.DebugLog;

public class IconifiedTextView extends LinearLayout { 
	
	private LinearLayout mBg;
    private TextView mText;
    private TextView mInfo;    
    private ImageView mIcon;
    private CheckBox mCbox;
    private TextView mTime;
    private View mDetail;
    
    private int mPosition;
    
    private IconifiedTextViewActionNotifyListener mCheckBoxNotifyListener;
    
    public static interface IconifiedTextViewActionNotifyListener
	{
		public void actionExecuted(int action, int position, IconifiedTextView iconifiedTextView);
	}
    
    // Notifies the listener with action 0 when the check box is clicked
    class SelectCheckBoxOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// With no listener registered, check box clicks are silently ignored.
			if( mCheckBoxNotifyListener != null )
			{
				mCheckBoxNotifyListener.actionExecuted(0, mPosition, IconifiedTextView.this);				
			}
		}		
	}
    
    /**
     * Inflating with attachToRoot true makes the layout's views children of this row, so the
     * findViewById lookups below search them; any exception is only logged, so construction still
     * completes.
     */
    public IconifiedTextView(Context context,
			IconifiedText aIconifiedText,
			int position) {
        super(context);        
		try{
	            LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
	            inflater.inflate(R.layout.hd_filelist_item, this, true);
	        this.mPosition = position;
	        
	        mBg = (LinearLayout) findViewById(R.id.filelist_bg);
	        mCbox = (CheckBox) findViewById(R.id.cBox);
	        mIcon = (ImageView) findViewById(R.id.icon);
	        mText = (TextView) findViewById(R.id.text);
	        mInfo = (TextView) findViewById(R.id.info);
	        mTime = (TextView) findViewById(R.id.time);
	        mDetail = findViewById(R.id.detail);
	        // The listener field is read at click time, so a listener registered after
	        // construction still receives clicks.
	        mCbox.setOnClickListener(new SelectCheckBoxOnClickListener());
		} catch(Exception e) {
			DebugLog.log("Exception: " + e.toString());
		}
    }

	public int getPosition() {
		return mPosition;
	}

	/**
	 * Changes the index that later check box clicks report, without touching any displayed
	 * content.
	 */
	public void setPosition(int position) {
		this.mPosition = position;
	}

	public void setText(String aText) {
		mText.setText(aText);
	}
    
    public void setInfo(String aINFO) {
        mInfo.setText(aINFO);
    }
    
    public void setTime(String aTime) {
    	mTime.setText(aTime);
        	
    }
    
    public void setIcon(Drawable aIcon) {                
    	mIcon.setImageDrawable(aIcon);           	        
    }  
    
    public ImageView getIconImageView(){
    	return mIcon;
    }
    	
    public void setChecked(boolean aChecked){    	
    	mCbox.setChecked(aChecked);
    }    
    
    /**
     * Takes the View visibility constants, such as VISIBLE, INVISIBLE or GONE.
     */
    public void showCheckBox(int visibility){
    	mCbox.setVisibility(visibility);
    }
    
    /**
     * Passing false stops the box taking clicks, so the action listener is not notified for it.
     */
    public void setCheckBoxClickable(boolean status){
    	mCbox.setClickable(status);
    }
    
    public void setBg(int aBgResId) {
    } 	
    
    public void setTextColor(int aTextColor) {
    }
    
    public void setInfoColor(int aInfoColor) {
    }
    
    public void setTextSize(int aTextSize) {
    }
    
    /**
     * Uses the same View visibility constants for the detail area as showCheckBox.
     */
    public void showDetail(int iVisibility) {
        mDetail.setVisibility(iVisibility);
    }
    
    /**
     * Only one listener is held; a new call replaces the old one, and null turns notification off.
     */
    public void setIconifiedTextViewActionNotifyListener(IconifiedTextViewActionNotifyListener aListener)
	{
		mCheckBoxNotifyListener = aListener;		
	}
}
