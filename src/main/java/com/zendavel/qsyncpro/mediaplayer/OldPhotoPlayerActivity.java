/*
 * Shows photos full screen, one at a time, from a static list that setPhotoList fills before the
 * activity opens; initMainFrameControl reads the current item right away, so that call must come
 * first. Each photo is loaded through Universal Image Loader from a URL built out of the session:
 * a CGI download or thumbnail request, or a local file URL when there is no session. The previous
 * and next buttons and flings change currentPhotoItem and render it again. Options and popup menus
 * start share, copy, move, rename, delete, compress and device screens. A cast listener mirrors
 * the current photo to a connected Cast receiver while mPlaybackMode is CHROMOCAST.
 */
package com.zendavel.qsyncpro.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.imagezoom.ImageViewMatrix;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsyncpro.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsyncpro.zipsettings.ZipSettingsActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("deprecation")

public class OldPhotoPlayerActivity extends CommonActionBarActivity implements View.OnTouchListener {

	/**
	 * Prefix that the cast listener below puts in front of its log messages.
	 */
	public static final String TAG = "PhotoPlayer - ";
	public static final int THUMBNAIL_SIZE_SMALL = 80;
	/**
	 * Passed as the size parameter of the get_thumb request when SystemConfig.VIEW_PHOTO_RULE is
	 * 0, which produces "&size=640".
	 */
	public static final int THUMBNAIL_SIZE_MEDIUM = 640;

	/**
	 * Chooses the slide-in animation for the next render. showNextPhoto and showPreviousPhoto set
	 * it, and showPhotoInfo and showOriginalPhotoInfo play it and then reset it to NONE.
	 */
	private enum SlideDirection {
        NONE,
        LEFT,
        RIGHT,
    }
	
	private static final int MODE_DELETE_FILE = 0;
	private static final int MODE_COPY_FILE = 1;
	private static final int MODE_MOVE_FILE = 2;
	private static final int MODE_RENAME_FILE = 3;

	
    /**
     * Fling thresholds in pixels and pixels per second, as GestureDetector reports them. A swipe
     * must cover more than 100 px and move faster than 50 px/s along the axis it is checked on.
     * For example, a drag from x=400 to x=250 covers 150 px and counts if it is fast enough.
     */
    private static final int FLING_MIN_DISTANCE = 100;
    private static final int FLING_MIN_VELOCITY = 50;

    /**
     * Static, so every instance shares one list. Lookups use indexOf and therefore FileItem
     * equality, so the current item must equal one of the entries or every index computed from it
     * becomes -1.
     */
    private static ArrayList<FileItem> photoList = new ArrayList<FileItem>();
    /**
     * Marked volatile, which lets the worker thread started by actionMenuShareNow see the latest
     * photo after the user navigates.
     */
    private static volatile FileItem 	currentPhotoItem = null;
    /**
     * Handed to ShareLinkSettingExActivity.setFileImageBitmap by actionMenuSharelink.
     */
    private static volatile Bitmap 	currentPhotoBitmap = null;
    
    /**
     * When this is 2, onFling compares vertical travel; any other value makes it compare
     * horizontal travel.
     */
    private int fullPhotoViewMode = 0;

    private QCL_Session session = null;
    /**
     * Built on the thread that constructs the activity. The share worker thread posts the chooser
     * launch through it so that startActivity runs on that thread's looper.
     */
    private final Handler handler = new Handler();
    private GestureDetector gestureDetector = null;

    /**
     * Static, yet reloaded on every initMainFrameControl, so a new instance always gets animations
     * built from its own context.
     */
    private static Animation slideInRight = null;
    private static Animation slideInLeft = null;

    private SlideDirection slideDirection = SlideDirection.NONE;

    private View bottomLayout = null;
    private ImageViewMatrix currentImage = null;
    private TextView currentPhotoTitle = null;
    private ImageButton previousButton = null;
    private ImageButton nextButton = null;
    private View reloadLayout = null;
    private ImageButton reloadButton = null;

    /**
     * Content type passed to setPlayMediaContent. The cast URL builders set it to 1 when there is
     * no session.
     */
    private int mContentType = 0;
	
	/**
	 * Registered with the cast manager in onResume and removed in onPause, so cast callbacks only
	 * arrive while the activity is in the foreground.
	 */
	private MediaCastListenerImpl mMediaCastListenerImpl = new VideoChromecastListener();
	private TextView mDeviceNameTextView  = null;
	
	private String mRemotedeviceName = "";
	/**
	 * Decides whether rendering a photo also pushes it to the cast device. initMainFrameControl
	 * sets it, and the listener's connect and disconnect callbacks switch it later.
	 */
	private VLCPlayerActivity.PlaybackMode mPlaybackMode = VLCPlayerActivity.PlaybackMode.STREAMING;
	
	/**
	 * Held so that the GestureDetector built in initMainFrameControl keeps the GestureListener
	 * that handles taps and flings.
	 */
	protected GestureDetector.OnGestureListener mGestureListener;
	
	/**
	 * Copies the entries into the shared static list instead of keeping the caller's list object,
	 * so later edits to the caller's list do not reach the viewer. The current item should be an
	 * element of that list; otherwise indexOf gives -1, the header reads "0 / n" and the previous
	 * button is disabled.
	 */
	public static void setPhotoList(ArrayList<FileItem> photoList, FileItem currentPhotoItem)
    {
		OldPhotoPlayerActivity.photoList.clear();
		OldPhotoPlayerActivity.photoList.addAll(photoList);
		OldPhotoPlayerActivity.currentPhotoItem = currentPhotoItem;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters here. The session must come from the intent before anything tests it, the cast
     * manager must exist before the playback mode is chosen, and every view must be found before
     * showPhotoInfo or showOriginalPhotoInfo touches them.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState){
    	super.initMainFrameControl(savedInstanceState);
    	DebugLog.log("onCreate");

        // Hides the status bar so the photo fills the screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        if (intent != null) {
            // The session arrives as the "session" parcelable extra. When it is missing it stays
            // null, and the URL builders then fall back to local file URLs.
            this.session = intent.getParcelableExtra("session");
        }
        mImageLoader = CommonResource.getImageLoaderInstance(this);
        OldPhotoPlayerActivity.slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        OldPhotoPlayerActivity.slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);

        mCastManager = QsyncApplication.getCastManager(this);

        this.bottomLayout = findViewById(R.id.BottomMenu);
        
        mGestureListener = new GestureListener();
        // The four-argument constructor with true as the last argument makes the detector ignore
        // multitouch gestures, so pinch input is not read as a fling.
        gestureDetector = new GestureDetector(this, mGestureListener, null, true);

        this.currentImage = (ImageViewMatrix) findViewById(R.id.CurrentPhoto);
        currentImage.setFitToScreen(true);
        
        // Routes every touch on the photo to onTouch, which hands it to gestureDetector.
        currentImage.setLongClickable(true);
        currentImage.setOnTouchListener(this);

        this.currentPhotoTitle = (TextView) findViewById(R.id.CurrentPhotoTitle);
        this.nextButton = (ImageButton) findViewById(R.id.imageButton_Next);
        this.previousButton = (ImageButton) findViewById(R.id.imageButton_Previous);

        this.previousButton.setOnClickListener(this.previousPhotoClickEvent);
        this.nextButton.setOnClickListener(this.nextPhotoClickEvent);
        
		mDeviceNameTextView  = (TextView) findViewById (R.id.textView_remoteDeviceName);
		if(mActionBar != null){
			mActionBar.setDisplayHomeAsUpEnabled(true);
	        mActionBar.setHomeButtonEnabled(true);  
	        mActionBar.setTitle("");
		}
		
		// Sets the first controller weights from the display's current shape.
		// onConfigurationChanged applies them again after each rotation.
		resizePlayerControllerContainer(this, getScreenOrientation(this));
		// Cast mode is chosen only when the session allows casting and the cast app is already
		// connected. The device label appears only when the connected device name is not empty.
		if(CommonResource.canEnableChromecastFunction(session) && mCastManager.isApplicationConnected()){
			this.mPlaybackMode = VLCPlayerActivity.PlaybackMode.CHROMOCAST;
			if(mCastManager.getConnectDeviceName().length() > 0){
				mRemotedeviceName = getResources().getString(R.string.remote_device_name , mCastManager.getConnectDeviceName());
				mDeviceNameTextView.setText(mRemotedeviceName);
				mDeviceNameTextView.setVisibility(View.VISIBLE);
				mDeviceNameTextView.bringToFront();
			}
		}else
			this.mPlaybackMode = VLCPlayerActivity.PlaybackMode.STREAMING;
		
		// Hands the first photo to the cast manager before any photo is shown.
		setUpChromecastContent();
              
        // Sessions that fail isSupportQgenieThumbnail always go through the original-size path;
        // the rest use the path that honours VIEW_PHOTO_RULE.
        if(!CommonResource.isSupportQgenieThumbnail(session))
        	this.showOriginalPhotoInfo();
        else
            this.showPhotoInfo();

        return true; 
    }

    private void setUpChromecastContent(){
    	if(mCastManager == null || currentPhotoItem == null)
    		return;
    	
    	CastMediaItem mediaItem = new CastMediaItem();
    	mediaItem.setTitle(currentPhotoItem.getName());

    	String playUrl 				= "";
    	
    	QCL_Session currentSession  	= session;
    	
    	playUrl = generateDownloadUrlByPreference(session, currentPhotoItem);
    	mediaItem.setMimeaType(getPhotoMimeaType(currentPhotoItem.getName()));
    	
    	if (currentSession ==  null){
    		mContentType = 1;	
    		if (!playUrl.isEmpty())
    			playUrl = CommonResource.getUrlFromTransferHttpServer(this,CommonResource.removeFileUrl(playUrl) , "");
		}else if(!playUrl.isEmpty() && (playUrl.startsWith("https") || playUrl.contains("127.0.0.1"))){
				DebugLog.log("1. playUrl: " + playUrl );
				playUrl = CommonResource.getUrlFromTransferHttpServer(this, playUrl , (currentSession.getServer() != null) ? currentSession.getServer().getUniqueID() : "");
				DebugLog.log("2. playUrl: " + playUrl );
		}
    	mediaItem.setFileUrl(playUrl);
    	DebugLog.log("1. playUrl: " + playUrl );
		
    	mCastManager.setPlayMediaContent(mediaItem , mContentType);
    }    
    
    private String getPhotoMimeaType(String fileName){
		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
		MimeTypes mime_types = null;
		try {
			mime_types = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e1) {
			DebugLog.log(e1);
		} catch (IOException e1) {
			DebugLog.log(e1);
		}
		return (mime_types == null) ? "image/*" : mime_types.getMimeType(fileName);
    }
    
    /**
     * Clears cast state and stops its refresh timer, then hides any progress dialog (first
     * argument false, as in every other hide call here) before the base class tears down.
     */
    @Override
    protected void onDestroy() {
    	DebugLog.log("onDestroy");
    	mCastManager.clearMediaState();
    	mCastManager.cancelRefreshTimer();
    	
		showProgressDialog(false, false, true, null);

        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	// Paired with setCastListener in onResume, so callbacks stop once the activity leaves the
    	// foreground.
    	if(mCastManager != null)
    		mCastManager.removeCastListener(mMediaCastListenerImpl);

        super.onPause();
        DebugLog.log("onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLog.log("onRestart");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        DebugLog.log("onRestoreInstanceState");
    }

    @Override
    protected void onResume() {
    	if(mCastManager != null)
    		mCastManager.setCastListener(mMediaCastListenerImpl);
        
    	super.onResume();

        // Tells the cast manager whether the cast UI should be visible, following whether this
        // session allows casting.
        if (!CommonResource.canEnableChromecastFunction(session))
            mCastManager.onUiVisibilityChanged(false);
        else
            mCastManager.onUiVisibilityChanged(true);
    	DebugLog.log("onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.log("onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log("onStop");
    }
    
    //From interface View.OnTouchListener
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns whatever the detector reports, which tells the view whether this touch was
		// consumed.
		return gestureDetector.onTouchEvent(event);
	}

	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);
	     // Uses the orientation from the new configuration, since the display may not have updated
	     // yet.
	     resizePlayerControllerContainer(this, newConfig.orientation);
	 }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_photo_player_actions, menu);

		// The media route button is added only when casting is allowed for this session and a cast
		// manager exists.
		if(CommonResource.canEnableChromecastFunction(session) && mCastManager != null)
			mCastManager.addMediaRouterButton(menu , R.id.action_media_route);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sorts the session into one of three kinds: ToGoBox becomes isQgenie, firmware that passes
     * the "4.0.0" check becomes isAdmin, and anything else becomes isMobile. Without a session all
     * three stay false, so every item in the switch is hidden. Example: a ToGoBox session shows
     * share now, rename, copy, move and delete, but hides share link and compress.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isAdmin = false;
        boolean isQgenie = false;
        boolean isMobile = false;

        if ((this.session != null)) {
            if (this.session.isToGoBox()) {
                isQgenie = true;
            } else if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", this.session.getFirmwareVersion())) {
                isAdmin = true;
            } else {
                isMobile = true;
            }
        }

        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            switch (menuItem.getItemId()) {
                case R.id.action_from_nas_to_airplay:
                case R.id.action_from_nas_to_dlna:
                    // Airplay and DLNA entries are hidden for every session kind.
                    menuItem.setVisible(false);
                    break;
                case R.id.action_share_link:
                    // Bitwise OR on booleans evaluates both sides and gives the same result as ||.
                    menuItem.setVisible(isAdmin | isMobile); 
                    break;
                case R.id.action_share_now:
                case R.id.action_rename:
                case R.id.action_copy:
                case R.id.action_move:
                case R.id.action_delete:
                    menuItem.setVisible(isAdmin | isQgenie | isMobile);
                    break;
                case R.id.action_compress:
                    menuItem.setVisible(isAdmin);
                    break;
            }


        }

        return super.onPrepareOptionsMenu(menu);
    }
   
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_share_now:
			actionMenuShareNow();
			return true;
		case R.id.action_copy:
			actionMenuCopy();
			return true;
		case R.id.action_rename:
			actionMenuRename();
			return true;
		case R.id.action_move:
			actionMenuMove();
			return true;
		case R.id.action_delete:
			actionMenuDelete();
			return true;
		case R.id.action_compress:
			actionMenuCompress();
			return true;
		// Airplay and DLNA are consumed with no action; onPrepareOptionsMenu hides them in any
		// case.
		case R.id.action_from_nas_to_airplay:
			return true;
		case R.id.action_from_nas_to_dlna:
			return true;
		case R.id.action_share_link:
			actionMenuSharelink();
			return true;
	        
	    default:
	    	return super.onOptionsItemSelected(item);    		    
	    }
	}	
	
	/**
	 * Compares the raw display width and height, which the deprecated getters return; that is why
	 * the class suppresses deprecation warnings. Equal sides give SQUARE. For example, 1080x1920
	 * gives PORTRAIT and 1920x1080 gives LANDSCAPE.
	 */
	public static int getScreenOrientation(Activity activity){
		Display display = activity.getWindowManager().getDefaultDisplay(); 
		int orientation = Configuration.ORIENTATION_SQUARE;
		if(display.getWidth() == display.getHeight()){
			orientation = Configuration.ORIENTATION_SQUARE;
		} else{ 
			if(display.getWidth() < display.getHeight()) 
				orientation = Configuration.ORIENTATION_PORTRAIT;
			else 
				orientation = Configuration.ORIENTATION_LANDSCAPE; 
		}
		
		return orientation;
	}
	
	/**
	 * Landscape gives the bar a weight sum of 3 with the seek bar container at weight 1, so the
	 * container takes a third of the width. Portrait and square give a sum of 4 with weight 2, so
	 * it takes half. A width of 0 lets the weight alone decide the width, and views that are not
	 * in the layout are skipped.
	 */
	public static void resizePlayerControllerContainer(Activity activity , int orientation){
		float  playerControllerWeightSum = 0.0f;		
    	float seekBarWeight = 0.0f;
    	LinearLayout linearLayout = null;


    	if(orientation == Configuration.ORIENTATION_LANDSCAPE){
    		playerControllerWeightSum = 3.0f;		
    		seekBarWeight = 1.0f;	
    	}else{
    		playerControllerWeightSum = 4.0f;		
    		seekBarWeight = 2.0f;
    	}
    		
    	linearLayout = (LinearLayout)activity.findViewById(R.id.PlayerControllerBar);
		if(linearLayout != null)
			linearLayout.setWeightSum(playerControllerWeightSum);
		
		View mSeekBarContainer =(View)activity.findViewById(R.id.PlayerControllerContainer);
		if(mSeekBarContainer != null)
			mSeekBarContainer.setLayoutParams(new LinearLayout.LayoutParams(0 , LinearLayout.LayoutParams.WRAP_CONTENT , seekBarWeight));

	}
	
    /**
     * Without a session, returns the local file URL for the item. With one, the name and folder
     * are URL-encoded as UTF-8 and then passed through replaceBlank. The folder is the current
     * photo's search path when that is non-empty, otherwise the current folder path. Any exception
     * is logged and "" is returned.
     */
    private String generatePhotoOriginalSizeDownloadUrl(QCL_Session qclSession , FileItem fileItem){
    	String 				downloadUrl 		= "";
    	
        if(session == null){
        	downloadUrl		= CommonResource.getLocalFileUrl(fileItem,true);
        	return downloadUrl;
        }
        
    	try {
    		String encodeFileName 				= QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8"));
    		String encodeFileSearchPath 		= "";
    		String transferHttpServerPrefix  	= "";
    		
    		if (currentPhotoItem.getSearchPath() != null && !currentPhotoItem.getSearchPath().equals("")) {
    			encodeFileSearchPath = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(currentPhotoItem.getSearchPath(), "UTF-8"));	
            }else{
            	encodeFileSearchPath = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(CommonResource.getCurrentFolderPath(), "UTF-8")); 
			}
			
    		// The prefix is the plain concatenation of the session's SSL, host and port getters,
    		// so the URL's scheme and port format come entirely from those values.
    		transferHttpServerPrefix = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
				downloadUrl = 	transferHttpServerPrefix + "func=download" + 
					        "&sid=" 				+session.getSid()+ 	
							"&isfolder="    		+ "0" + 
							"&source_path=" 		+ encodeFileSearchPath + 
							"&source_file="			+ encodeFileName + 
							"&source_total="		+ "1";
			
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
    	return downloadUrl;
    }
    
    /**
     * Uses the same null-session fallback and encoding as the original-size builder, but asks the
     * CGI for func=get_thumb with path, name and size. For example, size 640 ends the URL with
     * "&size=640".
     */
    private String generatePhotoThumbnailDownloadUrl(QCL_Session qclSession , FileItem fileItem ,int thumbnailSize){
    	String 				downloadUrl 		= "";
    	
        if(session == null){
        	downloadUrl		= CommonResource.getLocalFileUrl(fileItem,true);
        	return downloadUrl;
        }
        
    	try {
    		String encodeFileName 				= QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8"));
    		String encodeFileSearchPath 		= "";
    		String transferHttpServerPrefix  	= "";
    		
    		if (currentPhotoItem.getSearchPath() != null && !currentPhotoItem.getSearchPath().equals("")) {
    			encodeFileSearchPath = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(currentPhotoItem.getSearchPath(), "UTF-8"));	
            }else{
            	encodeFileSearchPath = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(CommonResource.getCurrentFolderPath(), "UTF-8")); 
			}
			
    		transferHttpServerPrefix = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
				downloadUrl = 	transferHttpServerPrefix + "func=get_thumb" + 
					        "&sid=" 				+session.getSid()+ 	
					        "&path=" 				+ encodeFileSearchPath + 	
							"&name="    			+ encodeFileName + 
							"&size=" 				+ String.valueOf(thumbnailSize);
			
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
    	return downloadUrl;
    }
    
    /**
     * Any VIEW_PHOTO_RULE other than 0 or 1 returns "". mImageOptions then shows the error
     * drawable, because that is the image set for an empty URI.
     */
    private String generateDownloadUrlByPreference(QCL_Session qclSession , FileItem fileItem){
    	String 				downloadUrl 		= "";
    	
    	try {
    		// 1: original size, 0: thumbnail
    		if(SystemConfig.VIEW_PHOTO_RULE == 1){
    			downloadUrl	= this.generatePhotoOriginalSizeDownloadUrl(session, currentPhotoItem);
    		}else if(SystemConfig.VIEW_PHOTO_RULE == 0){
    			downloadUrl	= this.generatePhotoThumbnailDownloadUrl(session, currentPhotoItem, THUMBNAIL_SIZE_MEDIUM);
    		}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
    	return downloadUrl;
    }
    
    /**
     * Always returns the original-size URL whatever VIEW_PHOTO_RULE says; the original-size
     * display path relies on this.
     */
    private String generateOriginalSizeDownloadUrl(QCL_Session qclSession , FileItem fileItem){
    	String 				downloadUrl 		= "";
    	
    	try {
			downloadUrl	= generatePhotoOriginalSizeDownloadUrl(session, currentPhotoItem);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
    	return downloadUrl;
    }
    
    /**
     * Example with three photos: at index 0 previous is disabled and next is enabled; at index 2
     * next is disabled. At index -1 previous is disabled and next is enabled whenever the list is
     * not empty.
     */
    private void setChangePhotoButtons() {
        final int currentPhotoIndex = photoList.indexOf(currentPhotoItem);

        if ((currentPhotoIndex - 1) < 0) {
            this.previousButton.setEnabled(false);
        } else {
            this.previousButton.setEnabled(true);
        }
        
        DebugLog.log("photoList.size(): "+photoList.size()+", currentPhotoIndex: "+currentPhotoIndex);

        if ((currentPhotoIndex + 1) >= photoList.size()) {
            this.nextButton.setEnabled(false);
        } else {
            this.nextButton.setEnabled(true);
        }
    }
    
    ImageLoader mImageLoader;
    /**
     * Caches on disk as well as in memory; actionMenuShareNow later reads the file from that disk
     * cache. IN_SAMPLE_INT decodes with an integer sample size. RGB_565 uses 2 bytes per pixel
     * with no alpha, so a 4000x3000 bitmap needs about 24 MB instead of 48 MB.
     */
    DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
           .showStubImage(R.drawable.photo_default)
           .showImageForEmptyUri(R.drawable.photo_default_error)
           .showImageOnFail(R.drawable.photo_default_error)
           .cacheInMemory(true)
           .cacheOnDisc(true)
           .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
           .bitmapConfig(Bitmap.Config.RGB_565) //loss diffcolor.
           .build();
    
    /**
     * When loading starts, shows a progress dialog on the UI thread; dismissing it cancels the
     * display task for that view. Completion, failure and cancellation all hide the dialog, and
     * cancellation also shows a "canceled" toast.
     */
    private ImageLoadingListener loadImageListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, final View view) {		
		    runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	showProgressDialog(true, false ,true, new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface arg0) {
							mImageLoader.cancelDisplayTask((ImageView)view);
						}
					});
		        }
		    });			
		}
		
		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			showProgressDialog(false, false ,true,null);
		}
		
		@Override
		public void onLoadingComplete(String arg0, View arg1,Bitmap loadedImage) {
			showProgressDialog(false, false ,true,null);
		}
		
		@Override
		public void onLoadingCancelled(String arg0, View arg1) {
			showProgressDialog(false, false ,true,null);
		    
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	Toast.makeText(OldPhotoPlayerActivity.this,getString(R.string.str_canceled), Toast.LENGTH_SHORT).show();
		        }
		    });
		}
    };
    
    /**
     * Behaves like loadImageListener, except that onLoadingStarted calls showProgressDialog
     * directly instead of going through runOnUiThread.
     */
    private ImageLoadingListener loadOriginalSizeImageListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, final View view) {		
			showProgressDialog(true, false ,true, new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					mImageLoader.cancelDisplayTask((ImageView)view);
				}
			});
		}
		
		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			showProgressDialog(false, false ,true,null);
		}
		
		@Override
		public void onLoadingComplete(String arg0, View arg1,Bitmap loadedImage) {
			showProgressDialog(false, false ,true,null);
		}
		
		@Override
		public void onLoadingCancelled(String arg0, View arg1) {
			showProgressDialog(false, false ,true,null);
		    
			runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	Toast.makeText(OldPhotoPlayerActivity.this,getString(R.string.str_canceled), Toast.LENGTH_SHORT).show();
		        }
		    });
		}
    };

    /**
     * Binds the preference-based URL to currentImage, with loadImageListener driving the progress
     * dialog.
     */
    private void displayImage(QCL_Session qclSession , FileItem fileItem){
    	String 				downloadUrl 		= "";
    	
    	downloadUrl			= generateDownloadUrlByPreference(session, currentPhotoItem);
    	mImageLoader.displayImage(downloadUrl, currentImage, mImageOptions , this.loadImageListener );
    }
    
    private void displayOriginalSizeImage(QCL_Session qclSession , FileItem fileItem){
    	String 				downloadUrl 		= "";
    	
    	downloadUrl			= generateOriginalSizeDownloadUrl(session, currentPhotoItem);

    	mImageLoader.displayImage(downloadUrl, currentImage, mImageOptions , this.loadOriginalSizeImageListener );
    }

    /**
     * Fetches the URL into the caches with no target view and no listener, so no dialog appears.
     */
    private void downloadImage(QCL_Session qclSession , FileItem fileItem){
    	String 				downloadUrl 		= "";
    	
    	downloadUrl			= generateDownloadUrlByPreference(session, currentPhotoItem);
    	mImageLoader.loadImage(downloadUrl, mImageOptions , null);
    }
    
    private void downloadOriginalSizeImage(QCL_Session qclSession , FileItem fileItem){
    	String 				downloadUrl 		= "";
    	
    	downloadUrl			= generateOriginalSizeDownloadUrl(session, currentPhotoItem);

    	mImageLoader.loadImage(downloadUrl, mImageOptions , null);
    }
    
    /**
     * Renders in this order: title, cast push in cast mode, header, main image, neighbour loads,
     * slide animation, direction reset and buttons. The header is the 1-based position over the
     * list size; the third photo of 10 reads "3 / 10".
     */
    private void showPhotoInfo() {

        this.currentPhotoTitle.setText(currentPhotoItem.getName());
        
        if(mPlaybackMode == VLCPlayerActivity.PlaybackMode.CHROMOCAST)
        	showCurrentImageInCromecast();
        
        if(mActionBar != null){
        	String headerText = String.valueOf(this.photoList.indexOf(currentPhotoItem) + 1) + " / " +
        	String.valueOf(this.photoList.size());
        	mActionBar.setTitle(headerText);
        }
        
        this.displayImage (session,currentPhotoItem);

        //Pre load.
        int fileIndex[] = { 0, 0, 0 };
        FileItem preFileItem = currentPhotoItem;
        fileIndex[0] = this.photoList.indexOf(preFileItem) - 1;
        fileIndex[1] = this.photoList.indexOf(preFileItem) + 1;
        fileIndex[2] = this.photoList.indexOf(preFileItem) + 2;

        if (fileIndex[0] >= 0) {
        	this.downloadImage(session,this.photoList.get(fileIndex[0]));
        }
        if (fileIndex[2] < this.photoList.size()) {
        	this.downloadImage(session,this.photoList.get(fileIndex[2]));
        }
        
        if (fileIndex[1] < this.photoList.size()) {
        	this.downloadImage(session,this.photoList.get(fileIndex[1]));
        }

        if (this.slideDirection != SlideDirection.NONE) {
            switch (this.slideDirection) {
                case LEFT:
                    this.currentImage.startAnimation(slideInLeft);
                break;
                case RIGHT:
                    this.currentImage.startAnimation(slideInRight);
                break;
                default:
                break;
            }
        }

        // Reset so that a re-render without navigation, such as the one at the first photo, plays
        // no animation.
        this.slideDirection = SlideDirection.NONE;

        setChangePhotoButtons();
    }
    
    /**
     * Follows the same flow as showPhotoInfo, but always loads original-size images and never sets
     * the "k / n" header, so the action bar keeps the empty title from initMainFrameControl.
     */
    private void showOriginalPhotoInfo() {

        this.currentPhotoTitle.setText(currentPhotoItem.getName());
        
        if(mPlaybackMode == VLCPlayerActivity.PlaybackMode.CHROMOCAST)
        	showCurrentImageInCromecast();

        this.displayOriginalSizeImage(session,currentPhotoItem);

        //Pre load.
        int fileIndex[] = { 0, 0, 0 };
        FileItem preFileItem = currentPhotoItem;
        fileIndex[0] = this.photoList.indexOf(preFileItem) - 1;
        fileIndex[1] = this.photoList.indexOf(preFileItem) + 1;
        fileIndex[2] = this.photoList.indexOf(preFileItem) + 2;

        if (fileIndex[0] >= 0) {
        	this.downloadOriginalSizeImage(session,this.photoList.get(fileIndex[0]));
        }
        if (fileIndex[2] < this.photoList.size()) {
        	this.downloadOriginalSizeImage(session,this.photoList.get(fileIndex[2]));
        }
        
        if (fileIndex[1] < this.photoList.size()) {
        	this.downloadOriginalSizeImage(session,this.photoList.get(fileIndex[1]));
        }

        if (this.slideDirection != SlideDirection.NONE) {
            switch (this.slideDirection) {
                case LEFT:
                    this.currentImage.startAnimation(slideInLeft);
                break;
                case RIGHT:
                    this.currentImage.startAnimation(slideInRight);
                break;
                default:
                break;
            }
        }

        this.slideDirection = SlideDirection.NONE;

        setChangePhotoButtons();
    }
    
    /**
     * Show a popup with further actions on the photo.
     */
    private void showActionMenu() {
        try {

            // Create an ArrayAdapter and add the actions to it.
            final ArrayList<String> actionNames = new ArrayList<String>();
            actionNames.add(getResources().getString(R.string.download));
            actionNames.add(getResources().getString(R.string.str_from_nas_to_airplay));
            actionNames.add(getResources().getString(R.string.str_from_nas_to_dlna));
            actionNames.add(getResources().getString(R.string.share_link_title));
            actionNames.add(getResources().getString(R.string.str_share_now));
            actionNames.add(getResources().getString(R.string.str_compress));
            actionNames.add(getResources().getString(R.string.rename));
            actionNames.add(getResources().getString(R.string.copy));
            actionNames.add(getResources().getString(R.string.move));
            actionNames.add(getResources().getString(R.string.delete));

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.select_dialog_item
            );

            for (int i = 0; i < actionNames.size(); i++) {
                adapter.add(actionNames.get(i).toString());
            }
	    	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setAdapter(adapter, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0: 
                        	if(CommonResource.checkFile(OldPhotoPlayerActivity.this,currentPhotoItem) == true)
		                		break;
                        	
                        	actionMenuDownload();        	
                            break;
                        case 1: 
                        	actionMenuAirplay();
                            break; 
                        case 2:
                        	actionMenuDLNA();
                        	break;
                        case 3: 
		        	    	actionMenuSharelink();
		        	    	break;
                        case 4: 
				            actionMenuShareNow();
                        	break;
                        case 5: // Compress this file.
                        	actionMenuCompress();
                            break;
                        case 6: // Rename this file.
                        	actionMenuRename();
                            break;
                        case 7: // Copy this file.
                        	actionMenuCopy();
                            break;
                        case 8: // Move this file.
                        	actionMenuMove();
                            break;                     
                        case 9: // Delete this file.
                        	actionMenuDelete();
                            break;
                    	}

                    dialog.dismiss();
                }
            });

            AlertDialog actionMenu = builder.create();

            actionMenu.show();

        } catch(Throwable ex) {
            DebugLog.log(ex);
        }
    }
    
    /**
     * Same menu without compress, so from rename onward every case number is one lower than in
     * showActionMenu.
     */
    private void showOldActionMenu() {
        try {

            // Create an ArrayAdapter and add the actions to it.
            final ArrayList<String> actionNames = new ArrayList<String>();
            actionNames.add(getResources().getString(R.string.download));
            actionNames.add(getResources().getString(R.string.str_from_nas_to_airplay));
            actionNames.add(getResources().getString(R.string.str_from_nas_to_dlna));
            actionNames.add(getResources().getString(R.string.share_link_title));
            actionNames.add(getResources().getString(R.string.str_share_now));
            actionNames.add(getResources().getString(R.string.rename));
            actionNames.add(getResources().getString(R.string.copy));
            actionNames.add(getResources().getString(R.string.move));
            actionNames.add(getResources().getString(R.string.delete));

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.select_dialog_item
            );

            for (int i = 0; i < actionNames.size(); i++) {
                adapter.add(actionNames.get(i).toString());
            }
	    	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setAdapter(adapter, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
	                    case 0: 
                        	if(CommonResource.checkFile(OldPhotoPlayerActivity.this,currentPhotoItem) == true)
		                		break;
		                		
                        	actionMenuDownload();        	
	                        break;
	                    case 1: 
                        	actionMenuAirplay();
	                        break; 
	                    case 2:
                        	actionMenuDLNA();
	                    	break;
	                    case 3: 
		        	    	actionMenuSharelink();
		        	    	break;
	                    case 4: 
				            actionMenuShareNow();
	                    	break;
	                    case 5: // Rename this file.
	                    	actionMenuRename();
	                        break;
	                    case 6: // Copy this file.
	                    	actionMenuCopy();
	                        break;
	                    case 7: // Move this file.
	                    	actionMenuMove();
	                        break;
	                    case 8: // Delete this file.
	                    	actionMenuDelete();
	                        break;
                        default:
                            break;
                    }

                    dialog.dismiss();
                }
            });

            AlertDialog actionMenu = builder.create();

            actionMenu.show();

        } catch(Throwable ex) {
            DebugLog.log(ex);
        }
    }
    
    /**
     * Prefers the external cache directory and falls back to internal storage when
     * getExternalCacheDir returns null or the directory does not exist.
     */
    public File getAvailableCacheDir() {
		File fileDir = getExternalCacheDir();
		if (fileDir == null || !fileDir.exists()) {
			fileDir = getCacheDir();
		}
		
		return fileDir;
    }
    
    /**
     * Copies in 1 KB chunks and stops when read returns -1 at end of file; the buffer is never
     * empty, so read never returns 0 here. The destination is created or overwritten, and both
     * streams are closed in finally whether or not the copy fails.
     */
    private static void copyFileUsingFileStreams(File source, File dest)  throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            if (input != null)
                input.close();
            if (output != null)
                output.close();
        }
    }
    
	/**
	 * Download, share now and copy are always listed. Rename, move and delete are added only for
	 * an admin session. Copy sits at index 2 before rename here, unlike the other menus, and the
	 * cases follow this order.
	 */
	private void showQgenieActionMenu() {
        try {
            // Create an ArrayAdapter and add the actions to it.
            final ArrayList<String> actionNames = new ArrayList<String>();
            actionNames.add(getResources().getString(R.string.download));
            actionNames.add(getResources().getString(R.string.str_share_now));
            actionNames.add(getResources().getString(R.string.copy));
            
        	if (this.session != null && this.session.isAdmin()) {
        		actionNames.add(getResources().getString(R.string.rename));
        		actionNames.add(getResources().getString(R.string.move));
        		actionNames.add(getResources().getString(R.string.delete));
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.select_dialog_item
            );

            for (int i = 0; i < actionNames.size(); i++) {
                adapter.add(actionNames.get(i).toString());
            }
	    	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setAdapter(adapter, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
	                    case 0: 
                        	if(CommonResource.checkFile(OldPhotoPlayerActivity.this,currentPhotoItem) == true)
		                		break;
		                		
                        	actionMenuDownload();        	
	                        break;
	                    case 1: 
	                    	actionMenuShareNow();
	                        break;
	                    case 2: // Copy this file.
	                    	actionMenuCopy();
	                        break;
	                    case 3: // Rename this file.
	                    	actionMenuRename();
	                        break;
	                    case 4: // Move this file.
	                    	actionMenuMove();
	                        break;
	                    case 5: // Delete this file.
	                    	actionMenuDelete();
	                        break;
	                    default:
                        break;
                    }

                    dialog.dismiss();
                }
            });

            AlertDialog actionMenu = builder.create();

            actionMenu.show();

        } catch(Throwable ex) {
            DebugLog.log(ex);
        }
    }
    
	/**
	 * Lists only download and share now, plus rename for an admin session, so a non-admin user
	 * sees two entries.
	 */
	private void showQgenieLowBatteryActionMenu() {
        try {
            // Create an ArrayAdapter and add the actions to it.
            final ArrayList<String> actionNames = new ArrayList<String>();
            actionNames.add(getResources().getString(R.string.download));
            actionNames.add(getResources().getString(R.string.str_share_now));
            
            if (this.session != null && this.session.isAdmin()) {
                actionNames.add(getResources().getString(R.string.rename));
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.select_dialog_item
            );

            for (int i = 0; i < actionNames.size(); i++) {
                adapter.add(actionNames.get(i).toString());
            }
	    	
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setAdapter(adapter, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
	                    case 0: 
                        	if(CommonResource.checkFile(OldPhotoPlayerActivity.this,currentPhotoItem) == true)
		                		break;
		                		
                        	actionMenuDownload();        	
	                        break;
	                    case 1: 
	                    	actionMenuShareNow();
	                        break;
	                    case 2: // Rename this file.
	                    	actionMenuRename();
	                        break;
	                    case 3: // Rename this file.
	                    	actionMenuRename();
	                        break;
	                    default:
                        break;
                    }

                    dialog.dismiss();
                }
            });

            AlertDialog actionMenu = builder.create();

            actionMenu.show();

        } catch(Throwable ex) {
            DebugLog.log(ex);
        }
    }
    
    /**
     * Show the photo /Shell slides left to right.
     */	
    private void showPreviousPhoto() {
        this.previousButton = (ImageButton) findViewById(R.id.imageButton_Previous);
        
        // At index 0 the photo stays the same and the slide is NONE, but the photo is still
        // rendered again. RIGHT makes the earlier photo slide in from the side the user swiped
        // toward.
        int currentIndex = this.photoList.indexOf(currentPhotoItem);
        FileItem nextFileItem = null;
        
        if ((currentIndex - 1) >= 0) {
            nextFileItem = this.photoList.get(currentIndex - 1);
            currentPhotoItem = nextFileItem;
            this.slideDirection = SlideDirection.RIGHT;
        } else {
            this.slideDirection = SlideDirection.NONE;
        }

        if(!CommonResource.isSupportQgenieThumbnail(session))
        	this.showOriginalPhotoInfo();
        else
            this.showPhotoInfo();
    }

    /**
     * Show the photo /Shell slides right to left.
     */
    private void showNextPhoto() {
        // At the last index nothing changes except a render with no animation. Otherwise the next
        // photo becomes current and slides in with the LEFT animation.
        int currentIndex = photoList.indexOf(currentPhotoItem);
        FileItem nextFileItem = null;

        if ((currentIndex + 1) < photoList.size()) {
            nextFileItem = photoList.get(currentIndex + 1);
            currentPhotoItem = nextFileItem;
            this.slideDirection = SlideDirection.LEFT;
        } else {
            this.slideDirection = SlideDirection.NONE;
        }
        
        if(!CommonResource.isSupportQgenieThumbnail(session))
        	this.showOriginalPhotoInfo();
        else
            this.showPhotoInfo();
    }
    
    /**
     * On a worker thread, finds the disk-cache file stored under the current photo's preference
     * URL and copies it into the cache directory under the photo's name. An existing copy is
     * deleted first; if that fails, a toast appears and the share stops. The chooser is posted to
     * the main thread with a file URI. If the photo is not in the disk cache nothing happens, and
     * exceptions are only logged.
     */
    private void actionMenuShareNow(){
        Thread downloadImageThread = new Thread(new Runnable() {
            public void run() {
            	 try {
            		 DiscCacheAware discCache = mImageLoader.getDiscCache();	
            		 final File file = discCache.get(generateDownloadUrlByPreference(session, currentPhotoItem));
					 if(file != null && file.exists()){
						final File transferCachePhotoFile = new File(getAvailableCacheDir(),currentPhotoItem.getName());
						if(transferCachePhotoFile.exists()){
							boolean ok = transferCachePhotoFile.delete();
							if(ok == false){
						    	runOnUiThread(new Runnable() {   
						            @Override
						            public void run() { 
						            	Toast.makeText(OldPhotoPlayerActivity.this,R.string.str_message_failed, Toast.LENGTH_SHORT).show();
						            }
						        });      

								return;
							}
						}
						
						copyFileUsingFileStreams(file, transferCachePhotoFile);

						if(transferCachePhotoFile.exists()){
							handler.post(new Runnable() { 
				            	@Override
				            	public void run() {
						            Intent intent =  new Intent("android.intent.action.SEND");
							      	intent.setType("image/*");
							      	intent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(transferCachePhotoFile) );
									startActivity(Intent.createChooser(intent, getResources().getString(R.string.str_share_now)));    
				            	}
				            });	
						}else
					    	runOnUiThread(new Runnable() {   
					            @Override
					            public void run() { 
					            	Toast.makeText(OldPhotoPlayerActivity.this,R.string.str_message_failed, Toast.LENGTH_SHORT).show();
					            }
					        });
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
            }
        });
        downloadImageThread.start();
    }
    
	/**
	 * Opens the folder selector with function 1, the inherited SelServer, the photo name and the
	 * current folder, then closes this viewer. Move is the same with function 2.
	 */
	private void actionMenuCopy() {
		
		Intent intent = new Intent();
		intent.setClass(this, UploadFolderSelectorActivity.class);
		intent.putExtra("server", SelServer);
		intent.putExtra("function", 1)
		.putExtra("filename", currentPhotoItem.getName())
		.putExtra("filepath", CommonResource.getCurrentFolderPath());
        startActivity(intent);
        finish();
    }
	
	/**
	 * An empty-looking or invalid name shows a warning and leaves the dialog's result unused. A
	 * valid one starts ListController.rename on a new thread, deletes the folder's list cache and
	 * finishes at once, without waiting for the rename to end. The cache file path is the cache
	 * dir, "/" and the URL-encoded folder, so "/Public" becomes "%2FPublic".
	 */
	private void actionMenuRename() {
	 	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText et = new EditText(this);
        et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setSingleLine();
        et.setText(currentPhotoItem.getName());
        
        final AlertDialog renameDialog = builder.setTitle(R.string.rename)
            .setView(et)
            .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    if (!CommonFunctions.validateFileName(et.getText().toString())) {
                    	QBU_MessageDialog.show(OldPhotoPlayerActivity.this, R.string.warning, R.string.str_folder_name_is_empty);
                        return;
                    }
                    
                    try 
                    {
                        // Perform rename.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                            	ListController.rename(session,
				                		CommonResource.getCurrentFolderPath(),
                                		currentPhotoItem.getName(),
                                        et.getText().toString(), null);
                            }
                        });
                        t.start();

                        // Remove File List Cache
						CacheParse.deleteCache(getCacheDir()+"/"+ URLEncoder.encode(CommonResource.getCurrentFolderPath(),"UTF-8"));
						finish();
                    } catch (UnsupportedEncodingException e) {
                    	DebugLog.log(e);
                    }
                }
            })
            .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .create();
        
        // Forces the soft keyboard open once the name field gains focus.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        	public void onFocusChange(View v, boolean onFocus) {
        		 if (onFocus)
        			 renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        	}
        });
        
        renameDialog.show();
	}
	
	private void actionMenuMove() 
	{
		Intent intent = new Intent();
		intent.setClass(this, UploadFolderSelectorActivity.class);
		intent.putExtra("server", SelServer);
		intent.putExtra("function", 2)
		.putExtra("filename", currentPhotoItem.getName())
		.putExtra("filepath", CommonResource.getCurrentFolderPath());
        startActivity(intent);
        finish();
    }
	
	/**
	 * Deletes one file as an AsyncTask. onPreExecute shows a dialog whose dismissal cancels the
	 * task. doInBackground runs deletePath and, for the two listed statuses, registers a
	 * BackgroundDeleteTask with the daemon pid and drops the folder's list cache. The result keeps
	 * its initial empty state if deletePath throws.
	 */
	public class AsyncDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState>
	{
		private String mName;
		private String mPath;
		private NasDaemonTaskState mResult = new NasDaemonTaskState();
		
		public AsyncDeleteTask(String name, String path) {
			mName = name;
			mPath = path;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	        
	        try {
				showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						cancel(true);
					}
				});
			} catch (Exception e1) {
				DebugLog.log(e1);
				cancel(true);
			}
		}
		
		@Override
		protected NasDaemonTaskState doInBackground(Void... params)
		{
	    	try {
				mResult = ListController.deletePath(session, mPath, mName, null);
				// 1: daemon task started, 6: still running for file operation
				if (mResult.getStatus() == 1 || 
					mResult.getStatus() == 6) {
					ArrayList<String> list = new ArrayList<String>();
					list.add(mName);
					BackgroundDeleteTask backgroundDeleteTask = new BackgroundDeleteTask.Builder()
	                .setContext(getApplicationContext())
	                .setSession(session)
	                .setStartTime(QCL_HelperUtil.getDateTimeNow())
	                .setPid(mResult.getPid())
	                .setSource(mPath)
	                .setFileList(list)
	                .setState(mResult)
	                .build();
	            	BackgroundTaskManager.getInstance().add(backgroundDeleteTask);
	            	// Remove File List Cache
					CacheParse.deleteCache(getCacheDir()+"/"+ URLEncoder.encode(mPath,"UTF-8"));
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}
			
	    	return mResult;
		}
		
		/**
		 * Hides the dialog only if the activity is not already finishing.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			DebugLog.log("onCancelled() called");
			if(!isFinishing())
				showProgressDialog(false, false, true, null);
		}
		
		/**
		 * Hides the dialog, opens the background task list and finishes, whatever status the
		 * delete returned.
		 */
		@Override
		protected void onPostExecute(NasDaemonTaskState result)
		{
			super.onPostExecute(result);
			if(!isFinishing())
				showProgressDialog(false, false, true, null);
			Intent backgroundTaskListActivity = new Intent(OldPhotoPlayerActivity.this, BackgroundTaskListActivity.class);
			startActivity(backgroundTaskListActivity);
			finish();
		}
	}
	
	/**
	 * Folder and name are captured into finals when the dialog is built, so the confirm button
	 * deletes what was current then.
	 */
	private void actionMenuDelete(){
		final String deletePath = CommonResource.getCurrentFolderPath();
		final String deleteFile = currentPhotoItem.getName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete);
		builder.setMessage(R.string.areYouSure);
		builder.setPositiveButton(R.string.confirm, new AlertDialog.OnClickListener() {

			@Override
            public void onClick(DialogInterface dialog, int which) {
				try {
					new AsyncDeleteTask(deleteFile, deletePath).execute();
				} catch (Exception e) {
					DebugLog.log(e);
				}
            }
        });

        builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() { 
        	@Override
            public void onClick(DialogInterface dialog, int which) { 
 
            } 
        }); 
        builder.show();
    }
	
	/**
	 * The zip name is the file name with its last extension removed: "IMG_01.tar.jpg" becomes
	 * "IMG_01.tar", and a name without a dot is kept whole. A null name gives an empty item list
	 * and a null zip name.
	 */
	private void actionMenuCompress(){
		String fileName = currentPhotoItem.getName();
		ArrayList<String> itemList = new ArrayList<String>();
		if(fileName != null){
			itemList.add(fileName);
			if(fileName.contains("."))
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
		}
		
		Intent intent = new Intent();
		intent.setClass(this, ZipSettingsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("zip_file_path", CommonResource.getCurrentFolderPath());
		bundle.putString("zip_file_name", fileName);
		bundle.putStringArrayList("zip_content_item_list", itemList);
		intent.putExtras(bundle);
		intent.putExtra("server", SelServer);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Hands the whole photo list, not just the current photo, to MultiMediaDeviceActivity through
	 * its static setter, tagged "DLNA", and closes this viewer.
	 */
	private void actionMenuDLNA() {
	    ArrayList<FileItem> fileList = new ArrayList<FileItem>();
	    fileList.addAll(photoList);
	    
	    Intent intent = new Intent(this , MultiMediaDeviceActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putString("MultiMediaDeviceType", "DLNA");   
	    intent.putExtras(bundle);
	    intent.putExtra("server", SelServer);
	    MultiMediaDeviceActivity.setFileList(fileList);
	    startActivity(intent);
	    finish();
	}
	
	/**
	 * Same as actionMenuDLNA, but tags the device type "Airplay".
	 */
	private void actionMenuAirplay() {
	    ArrayList<FileItem> fileList = new ArrayList<FileItem>();
	    fileList.addAll(photoList);
	    
	    Intent intent = new Intent(this , MultiMediaDeviceActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putString("MultiMediaDeviceType", "Airplay");   
	    intent.putExtras(bundle);
	    intent.putExtra("server", SelServer);
	    MultiMediaDeviceActivity.setFileList(fileList);
	    startActivity(intent);
	    finish();
	}

	/**
	 * Refused with a toast when there is no session, or when a non-admin's firmware fails the
	 * "4.1.0" check. Otherwise the folder is the photo's search path if it is non-empty, else the
	 * current folder, and this viewer finishes once the link screen opens.
	 */
	private void actionMenuSharelink(){
		//not admin
	    if((session == null) || (!session.isAdmin() && !QCL_FirmwareParserUtil.validNASFWversion("4.1.0", this.session.getFirmwareVersion()))){
	    	Toast.makeText(this, R.string.only_admin, Toast.LENGTH_LONG).show();
		}else{
			String currentFolder = (currentPhotoItem.getSearchPath() != null && !currentPhotoItem.getSearchPath().isEmpty() ) ? currentPhotoItem.getSearchPath() : CommonResource.getCurrentFolderPath(); 
		    Intent intent = ShareLinkSettingExActivity.createIntent(this , SelServer, currentFolder , currentPhotoItem);
		    ShareLinkSettingExActivity.setFileImageBitmap(currentPhotoBitmap);
		    startActivity(intent);
		    finish();
		}
	}
    
    private void actionMenuDownload(){
    	
    }
    
    /**
     * Listener for any click events for the navigation buttons.
     */
    private View.OnClickListener backEvent = new View.OnClickListener() {
        public void onClick(View v) {

            try {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException nullEx) {
                finish();
            }
        }
    };

    /**
     * Listener for any click events for the navigation buttons.
     */
    private View.OnClickListener previousPhotoClickEvent = new View.OnClickListener() {
        public void onClick(View view) {
        	showPreviousPhoto();
        }
    };
    private View.OnClickListener nextPhotoClickEvent = new View.OnClickListener() {
        public void onClick(View view) {
        	showNextPhoto();
        }
    };	
    /**
     * Shows a toast and stops when no network is available. A ToGoBox counts as low on battery
     * when it is not charging and at 7 or below: 7 gets the short menu, 8 the full one, and a
     * charging box always gets the full one. Other sessions get the new or old menu by the "4.0.0"
     * check. With no session nothing happens, and any exception closes the viewer.
     */
    private View.OnClickListener actionMenuEvent = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                if (!QCL_NetworkCheck.networkIsAvailable(OldPhotoPlayerActivity.this)) {
                    Toast.makeText(OldPhotoPlayerActivity.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }
            if (session != null) {
                if(session.isToGoBox())
                {
                	boolean isLowBattery = (!session.getServer().isCharging() && (session.getServer().getBattery() <=7)) ? true : false;
                	if(isLowBattery)
                	{
                		showQgenieLowBatteryActionMenu();
                	}
                	else
                	{
                	   showQgenieActionMenu();
                	}
                 } else if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
                	 showActionMenu();
                 } else {
                	 showOldActionMenu();
                 }		    	
            }

            } catch(Exception ex) {
                DebugLog.log(ex);
                finish();
            }
        }
    };
	
    @Override
    protected int getIdMainContentLayout() {
    	return R.layout.hd_photo_player;
    }

    @Override
    protected boolean processBackPressed() {
    	return false;
    }
    
    /**
     * Clears the old media state and stops the refresh timer before building the new item, then
     * loads it from position 0 and restarts the timer, so no refresh runs against the previous
     * photo.
     */
    private void showCurrentImageInCromecast(){
    	mCastManager.clearMediaState();
    	mCastManager.cancelRefreshTimer();
		
    	refreshCastMediaItem();
    	
		mCastManager.loadMedia(true , 0);		
		mCastManager.startRefreshTimer();
    }

    /**
     * Builds the cast item with the same URL rules as setUpChromecastContent: local URLs go
     * through the transfer server with an empty id, and https or loopback URLs go through it under
     * the server's id.
     */
    private void refreshCastMediaItem(){
    	CastMediaItem mMediaItem = new CastMediaItem();
    	mMediaItem.setTitle(currentPhotoItem.getName());

    	String playUrl 				= "";
    	QCL_Session currentSession  	= session;
    	
    	playUrl = generateDownloadUrlByPreference(session, currentPhotoItem);
    	mMediaItem.setMimeaType(getPhotoMimeaType(currentPhotoItem.getName()));
    	
    	if (currentSession ==  null){
    		mContentType = 1;	
    		if (playUrl.isEmpty() == false)
    			playUrl = CommonResource.getUrlFromTransferHttpServer(this,CommonResource.removeFileUrl(playUrl) , "");
		}else if (playUrl.isEmpty() == false && (playUrl.startsWith("https")||playUrl.contains("127.0.0.1"))){
			DebugLog.log("1. playUrl: " + playUrl );
			playUrl = CommonResource.getUrlFromTransferHttpServer(this,playUrl , (currentSession.getServer() != null) ? currentSession.getServer().getUniqueID() : "");
			DebugLog.log("2. playUrl: " + playUrl );
		}
    	mMediaItem.setFileUrl(playUrl);
    	DebugLog.log("1. playUrl: " + playUrl );
		
    	mCastManager.setPlayMediaContent(mMediaItem , mContentType);
    }

	/**
	 * Message 1 shows the progress dialog and message 2 hides it. The no-argument Handler binds to
	 * the looper of the thread that builds the activity. Messages are acted on only when handled
	 * on the main looper and while the activity is not finishing.
	 */
	private android.os.Handler progressDialogHandler = new android.os.Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(Looper.myLooper() == Looper.getMainLooper()){
					switch(msg.what){
					case 1:
						if (!isFinishing()) {
					    	showProgressDialog(true, false , true, null);
						}
						break;
					case 2:
						if (!isFinishing()) {
					    	showProgressDialog(false, false , true, null);
						}
						break;
					default:
						break;
					}
				}
			};
	};
	
	/**
	 * Only single taps and flings change behaviour; the other overrides just return the superclass
	 * result.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
        	
            return super.onDoubleTapEvent(e);
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Shows or hides the action bar and the bottom controls together, so one tap toggles
            // the full-screen view.
            if(bottomLayout.getVisibility() == View.VISIBLE) {
            	if (mActionBar != null) 
            		mActionBar.hide();

            	bottomLayout.setVisibility(View.GONE);
            }
            else {
            	if (mActionBar != null)
            		mActionBar.show();

            	bottomLayout.setVisibility(View.VISIBLE);
            }

            return super.onSingleTapConfirmed(e);
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("status", "On Fling");
            
            // Flings are ignored while the photo is zoomed (scale not 1), so panning a zoomed
            // image never changes the photo.
            if(currentImage.getScale() != 1)
            	return false;
            
            if(e1 == null || e2 == null)
            	return false;

           // Mode 2 flips through photos vertically
           if(fullPhotoViewMode != 2){
                // Finger moving left (start x minus end x over 100) shows the next photo, and
                // moving right shows the previous one. The method still returns the superclass
                // result.
                if(((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE) && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    showNextPhoto();
                }  else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE  && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                    showPreviousPhoto();
                }
           }else{
                if(((e1.getY() - e2.getY()) > FLING_MIN_DISTANCE) && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    showNextPhoto();
                } else if ((e2.getY() - e1.getY()) > FLING_MIN_DISTANCE  && Math.abs(velocityY) > FLING_MIN_VELOCITY) {
                    showPreviousPhoto();
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
        	super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    }
	
	/**
	 * Drives the viewer from cast events. A remote invoke rebuilds and loads the current item,
	 * shows the device label and switches to cast mode. A device connect stores the label text and
	 * sends message 1 to show progress. Failures and media status updates send message 2 to hide
	 * it. A disconnect hides the label and returns to streaming mode.
	 */
	public class VideoChromecastListener extends MediaCastListenerImpl{
		public void onRemoteMediaInvoke(){
			DebugLog.log(TAG + "onChromecastInvoke()");
			refreshCastMediaItem();
			mCastManager.loadMedia(true , 0);
			mDeviceNameTextView.setText(mRemotedeviceName);
			mDeviceNameTextView.setVisibility(View.VISIBLE);
			mDeviceNameTextView.bringToFront();
			mPlaybackMode = VLCPlayerActivity.PlaybackMode.CHROMOCAST;
		}
		
		public void onDeviceConnected(CastDevice device){
			DebugLog.log(TAG + "onDeviceConnected()");
			String deviceName =device.getFriendlyName();
			mRemotedeviceName = getResources().getString(R.string.remote_device_name , deviceName);
			progressDialogHandler.sendEmptyMessage(1);
		}
		
		public void onDeviceDisconnected(){
			DebugLog.log(TAG + "onDeviceDisconnected()");
			mDeviceNameTextView.setVisibility(View.INVISIBLE);
			mPlaybackMode = VLCPlayerActivity.PlaybackMode.STREAMING;
		}
		
		public void updateSeekbar(int position, int duration){
			DebugLog.log(TAG + "updateSeekbar( ) position:" + position);			
		}

		
		public void onFailed(String resId, int statusCode, int operation){
			DebugLog.log(TAG + "onFailed()");
			if(progressDialogHandler != null)
				progressDialogHandler.sendEmptyMessage(2);
		}
		
		public void onMediaPlayEnd(){
		}
		
		public void updateMediaStatus(int status){
			DebugLog.log(TAG + "updateMediaStatus() mediaStatus:" + status);
			if(progressDialogHandler != null)
				progressDialogHandler.sendEmptyMessage(2);
		}
		
		public void onRemoteMediaPlayerStatusUpdated(int mediaStatus){
			DebugLog.log(TAG + "onRemoteMediaPlayerStatusUpdated() mediaStatus:" + mediaStatus);
		}
		
		public void onVolumeChanged(double value){
		}
	}
}
