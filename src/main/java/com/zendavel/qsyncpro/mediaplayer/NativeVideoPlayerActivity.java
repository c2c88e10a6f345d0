/*
 * Plays one video full screen in an activity whose source and options are handed over through
 * static setters before launch, or through a view intent. initMainFrameControl picks the media URL
 * and builds a list of transcoded quality choices from the file's flags. It attaches a media
 * controller and starts playback while a progress dialog is shown. Choosing a quality runs that
 * tier's VideoPlaybackProcess, replaces the shared VideoInfo and reloads the view, and the
 * prepared callback then seeks back to the saved position. Static state lives across instances
 * until onDestroy clears most of it.
 */
package com.zendavel.qsyncpro.mediaplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.uicomponent.MediaControllerCustom;
import com.zendavel.qsyncpro.common.uicomponent.VideoViewCustom;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NativeVideoPlayerActivity extends CommonActionBarActivity {
	private VideoViewCustom currentVideoCustom;
	/**
	 * Static so that callers can set it before the activity exists; read when building the URL.
	 */
	private static FileItem currentVideoFile;
	private static QCL_Session session;
	public  Thread thread;
	private CountDownTimer timer;
	private boolean isPlaying = false;
	private boolean webDavTurnOn = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run there rather than on
	 * the polling thread.
	 */
	Handler handler = new Handler();
	private static String shareLink;

	private MediaControllerCustom mMediaCtrlCustom = null;

	/**
	 * Keyed by position in the quality list shown by the controller, so a selected position maps
	 * straight to the process that produces that tier.
	 */
	private HashMap<Integer, VideoPlaybackProcess> mVideoPlaybackResolutionMap = new HashMap<Integer, VideoPlaybackProcess>();
	private OnVideoQualitySelectListener mOnVideoQualitySelectListener = new OnVideoQualitySelectListener();
	private static FileItem mFileItem;
	private static VideoInfo mVideoInfo;
	/**
	 * Playback position saved when the quality changes, reapplied in changeSeekPosition once the
	 * new source is prepared; zero means start from the beginning.
	 */
	private int mCurrentDuration = 0;
	private static String mCurrentFolderPath = "";
	private static String mIsAdmin = "";
	private static String mServerId = "";
	private static boolean mIsFromQsync = false;

	/**
	 * Must be called before the activity starts for the quality selector to appear; it also marks
	 * playback as coming from Qsync. A null session leaves mServerId at its previous value.
	 */
	public static void setVideoInfo(FileItem item, QCL_Session session, VideoInfo videoInfo, String currentFolderPath, String isAdmin) {
		mFileItem = item;
		NativeVideoPlayerActivity.session = session;
		mVideoInfo = videoInfo;
		mCurrentFolderPath = currentFolderPath;
		mIsAdmin = isAdmin;
		mIsFromQsync = true;
		if (session != null) {
			mServerId = session.getServer() != null ? session.getServer().getUniqueID() : "";
		}
	}

	public static void setVideoFile(FileItem videoFile, QCL_Session session) {
		NativeVideoPlayerActivity.currentVideoFile = videoFile;
		NativeVideoPlayerActivity.session = session;
	}

	/**
	 * A non-empty link set here takes precedence over every other source when the launching intent
	 * has no action.
	 */
	public static void setShareLink(String link) {
		NativeVideoPlayerActivity.shareLink = link;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean initMainFrameControl(Bundle savedInstanceState){
		super.initMainFrameControl(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Stays up until onPrepared or the polling runnable dismisses it.
		showProgressDialog(true, false, true, null);
		currentVideoCustom = (VideoViewCustom) findViewById(R.id.CurrentVideo);
		// Runs once on a new thread; if the view is not playing yet it posts this same Thread
		// object as a Runnable to the handler, so every later check runs every 500 ms on the
		// handler's thread until playback starts.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (currentVideoCustom != null && currentVideoCustom.isPlaying()) {
					handler.post(mDismissProgressDialogRunnable);
				} else {
					handler.postDelayed(thread, 500);
				}
			}
		});
		thread.start();
		webDavTurnOn = false;
		String mediaUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			// No action means an in-app launch using the static setters; among the http sources
			// the VideoInfo URL wins over the file's http path, and with neither the URL stays
			// empty.
			if(action == null){
				if(NativeVideoPlayerActivity.shareLink != null
						&& !NativeVideoPlayerActivity.shareLink.equals("")){
					mediaUrl  = NativeVideoPlayerActivity.shareLink;
				}else{
					if (webDavTurnOn) {
						if (session != null) {
							String linkTmp = currentVideoFile.getWebDavPath();
							String[] splitStr = linkTmp.split("://");
							String username = "";
							String pwd = "";
							try {
								username = URLEncoder.encode(session.getUsername(), "UTF-8");
								pwd = URLEncoder.encode(session.getPassword(), "UTF-8");
								mediaUrl = splitStr[0] + "://" + username + ":" + pwd + "@" + splitStr[1];
								String logInfo = splitStr[0] + "://" + session.getUsername() + ":*****@" + splitStr[1];
								ConfigDebugToast.show(NativeVideoPlayerActivity.this, "WebDav Link: " + logInfo, Toast.LENGTH_LONG);
							} catch (UnsupportedEncodingException e) {
								DebugLog.log(e);
							}

						} else {
							mediaUrl = currentVideoFile.getWebDavPath();
							ConfigDebugToast.show(NativeVideoPlayerActivity.this, "WebDav Link: " + mediaUrl, Toast.LENGTH_LONG);
						}
						DebugLog.log("WebDav Link: " + mediaUrl);
					} else {
						if (mVideoInfo != null) {
							mediaUrl = mVideoInfo.getMediaURL();
						} else if (currentVideoFile != null) {
							mediaUrl = currentVideoFile.getHttpPath();
						} else {
							mediaUrl = "";
						}
						ConfigDebugToast.show(NativeVideoPlayerActivity.this, "http Link: " + mediaUrl, Toast.LENGTH_LONG);

						DebugLog.log("http Link: " + mediaUrl);
					}
				}
			}else if (action.equals(Intent.ACTION_VIEW)) {
				mediaUrl = getIntent().getDataString();
				mIsFromQsync = getIntent().getBooleanExtra("fromQsync", false);
			}
		}

		DebugLog.log("mediaUrl: " + mediaUrl);
		// set Quality Button
		int qualityIndex = 0;
		String[] qualityList = null;
		// The quality list is built only for in-app launches with both a file and its VideoInfo
		// set.
		if (mIsFromQsync && mFileItem != null && mVideoInfo != null) {
			ArrayList<HashMap<String, String>> resultsMap = getVideoResolutionTable(mIsAdmin, mCurrentFolderPath, mFileItem, mVideoInfo);
			if (resultsMap != null) {
				qualityList = convertToQualityList(resultsMap);
			}

			// With a single entry (only the original) the index stays 0 and no lookup is done.
			if (qualityList != null && qualityList.length != 1) {
				qualityIndex = getSelectResolutionIndex(qualityList);
			}
			DebugLog.log("qualityIndex:" + qualityIndex);
		}

		mMediaCtrlCustom = new MediaControllerCustom(this);
		FrameLayout videoViewContainer =(FrameLayout) findViewById(R.id.videoViewContainer);
		mMediaCtrlCustom.setAnchorView(videoViewContainer);
		// The selector is wired up only when there is a real choice, meaning more than one entry.
		if (qualityList != null && qualityList.length > 1) {
			mMediaCtrlCustom.setVideoQualitySelectListener(mOnVideoQualitySelectListener, qualityList);
			mMediaCtrlCustom.setQualityIndex(qualityIndex);
		} else {
			mMediaCtrlCustom.setVideoQualitySelectListener(null, null);
		}
		currentVideoCustom.setVideoURI(Uri.parse(mediaUrl),mServerId);
		currentVideoCustom.setMediaController(mMediaCtrlCustom);
		currentVideoCustom.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				showProgressDialog(false, false, true, null);
				// Runs on each prepare, including after a quality switch, so the saved position is
				// restored.
				changeSeekPosition();
			}
		});

		currentVideoCustom.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(NativeVideoPlayerActivity.this, R.string.nosupport_MPEG, Toast.LENGTH_LONG).show();
				DebugLog.logE("what = " + what + ", extra = " + extra);
				setResult(1);
				finish();
				// Returning true marks the error handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		currentVideoCustom.requestFocus();
		currentVideoCustom.start();
		currentVideoCustom.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		if(mActionBar != null){
			mActionBar.setDisplayHomeAsUpEnabled(true);// 顯示返回鍵  
            mActionBar.setHomeButtonEnabled(true);//決定左上角的圖示是否可以點擊 
            mActionBar.setTitle("");
    		mActionBar.hide();
		}
		
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the polling runnable and the dismiss runnable so neither fires on the destroyed
		// activity.
		handler.removeCallbacks(thread);
		handler.removeCallbacks(mDismissProgressDialogRunnable);
		showProgressDialog(false, false, true, null);
		// Resets the shared statics so the next launch does not reuse this file's info;
		// currentVideoFile and shareLink are left as they were.
		mFileItem = null;
		NativeVideoPlayerActivity.session = null;
		mVideoInfo = null;
		mCurrentFolderPath = null;
		mIsAdmin = null;
		mIsFromQsync = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back finishes the activity and then still goes to the default key handling.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps the current VideoInfo resolution to a tier label and returns the position of the last
	 * list entry that contains it. If nothing matches, it returns the last position, which
	 * getVideoResolutionTable always fills with the original quality.
	 */
	private int getSelectResolutionIndex(String[] qualityList) {
		int qualityIndex = 0;
		// Clears the 0x1000 bit and keeps the rest: 0x1004 gives (0x1004 | 0x1000) - 0x1000 = 4,
		// giving 720P, and a plain 4 also gives 4.
		int resolutionIndex = (mVideoInfo.getResolution() | 0x1000) - 0x1000;
		String resolutionName = "default";
		switch (resolutionIndex) {
		case 1:
			resolutionName = "240P";
			break;
		case 2:
			resolutionName = "360P";
			break;
		case 3:
			resolutionName = "480P";
			break;
		case 4:
			resolutionName = "720P";
			break;
		case 5:
			resolutionName = "1080P";
			break;
		}
		if (qualityList != null) {
			boolean isFoundResolution = false;
			for (int i = 0; i < qualityList.length; i++) {
				if (qualityList[i].contains(resolutionName)) {
					isFoundResolution = true;
					qualityIndex = i;
				}
			}
			if (!isFoundResolution) {
				qualityIndex = qualityList.length - 1;
			}
		}
		return qualityIndex;
	}

	/**
	 * Relies on mVideoInfo already holding the newly chosen quality; the new source's prepare then
	 * triggers changeSeekPosition.
	 */
	private void changeVideoSource() {
		DebugLog.log("change mediaUrl: " + mVideoInfo.getMediaURL());
		String mediaUrl = mVideoInfo.getMediaURL();
		currentVideoCustom.setVideoURI(Uri.parse(mediaUrl),mServerId);
		currentVideoCustom.start();
	}

	/**
	 * A real-time transcoded stream always restarts at 0 because it cannot seek; otherwise
	 * playback resumes at the position saved before the switch.
	 */
	private void changeSeekPosition() {
		boolean isRealTime = false;
		if (mVideoInfo != null) {
			isRealTime = mVideoInfo.isRealTimeTranscode();
		}
		if (mCurrentDuration > 0) {
			if (isRealTime) { // can't support seek real time
				currentVideoCustom.seekTo(0);
			} else {
				currentVideoCustom.seekTo(mCurrentDuration);
			}
		} else {
			currentVideoCustom.seekTo(0);
		}
	}

	/**
	 * Every map built by getVideoResolutionTable holds one entry, so this yields one label per map
	 * in list order, and positions match the keys of mVideoPlaybackResolutionMap.
	 */
	private String[] convertToQualityList(ArrayList<HashMap<String, String>> resultsMap) {
		ArrayList<String> qualities = new ArrayList<String>();
		for (int i = 0; i < resultsMap.size(); i++) {
			for (Map.Entry<String, String> entry : resultsMap.get(i).entrySet()) {
				final String value = entry.getValue();
				qualities.add(value);
				DebugLog.log("URL value:" + value);
			}
		}
		return qualities.toArray(new String[qualities.size()]);
	}

	/**
	 * Returns null when no folder path is known. Otherwise it adds each tier whose transcoded flag
	 * is "1" and whose smaller frame side is at least that tier, in ascending order, and always
	 * ends with the original. For example, a 1280x720 file flagged for 240P and 720P gives 240P at
	 * 0, 720P at 1 and original at 2.
	 */
	private ArrayList<HashMap<String, String>> getVideoResolutionTable(String isAdmin, String mCurrentFolderPath, FileItem fileItem, VideoInfo videoInfo) {
		if (mCurrentFolderPath == null || mCurrentFolderPath.equals("")) {
			return null;
		}

		boolean isAdminBoolean = true;
		if (isAdmin != null) {
			isAdminBoolean = isAdmin.equals("1") ? true : false;
		}

		ArrayList<HashMap<String, String>> resultsMap;

		resultsMap = new ArrayList<HashMap<String, String>>();

		// Uses the smaller side so portrait videos are rated like landscape: 720x1280 gives 720.
		int minResolution = Math.min(fileItem.getWidth(), fileItem.getHeight());
		boolean isTranscodeFolder = CommonResource.getCurrentFolderPath().contains("@Transcode");

		int idx = 0;
		// Acts as a set of flagged tiers: key 1 is 240P up to key 5 for 1080P, the same codes
		// passed to VideoInfo below.
		HashMap<Integer, Integer> qualityIndex = new HashMap<Integer, Integer>();
		if (fileItem.getVideoTranscoded240P() != null && !fileItem.getVideoTranscoded240P().equals("") && fileItem.getVideoTranscoded240P().equals("1")) {
			qualityIndex.put(1, 1);
		}
		if (fileItem.getVideoTranscoded360P() != null && !fileItem.getVideoTranscoded360P().equals("") && fileItem.getVideoTranscoded360P().equals("1")) {
			qualityIndex.put(2, 2);
		}
		if (fileItem.getVideoTranscoded480P() != null && !fileItem.getVideoTranscoded480P().equals("") && fileItem.getVideoTranscoded480P().equals("1")) {
			qualityIndex.put(3, 3);
		}
		if (fileItem.getVideoTranscoded720P() != null && !fileItem.getVideoTranscoded720P().equals("") && fileItem.getVideoTranscoded720P().equals("1")) {
			qualityIndex.put(4, 4);
		}
		if (fileItem.getVideoTranscoded1080P() != null && !fileItem.getVideoTranscoded1080P().equals("") && fileItem.getVideoTranscoded1080P().equals("1")) {
			qualityIndex.put(5, 5);
		}

		if (minResolution >= 240 && qualityIndex.get(1) != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("item_master_info", "240P");
			resultsMap.add(map);
			// Each list position gets its own VideoPlaybackProcess built with that tier's code,
			// and idx advances only when an entry is added, so keys stay dense.
			mVideoPlaybackResolutionMap.put(idx, new VideoPlaybackProcess(this, session, fileItem, new VideoInfo(1, false)));
			idx++;
		}

		if (minResolution >= 360 && qualityIndex.get(2) != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("item_master_info", "360P");
			resultsMap.add(map);
			mVideoPlaybackResolutionMap.put(idx, new VideoPlaybackProcess(this, session, fileItem, new VideoInfo(2, false)));
			idx++;
		}

		if (minResolution >= 480 && qualityIndex.get(3) != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("item_master_info", "480P");
			resultsMap.add(map);
			mVideoPlaybackResolutionMap.put(idx, new VideoPlaybackProcess(this, session, fileItem, new VideoInfo(3, false)));
			idx++;
		}

		if (minResolution >= 720 && qualityIndex.get(4) != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("item_master_info", "720P");
			resultsMap.add(map);
			mVideoPlaybackResolutionMap.put(idx, new VideoPlaybackProcess(this, session, fileItem, new VideoInfo(4, false)));
			idx++;
		}

		if (minResolution >= 1080 && qualityIndex.get(5) != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("item_master_info", "1080P");
			resultsMap.add(map);
			mVideoPlaybackResolutionMap.put(idx, new VideoPlaybackProcess(this, session, fileItem, new VideoInfo(5, false)));
			idx++;
		}

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("item_master_info", this.getString(R.string.str_rule_video_quality_original));
		resultsMap.add(map);
		// The original entry uses VideoInfo code 0 and always takes the last position.
		mVideoPlaybackResolutionMap.put(idx, new VideoPlaybackProcess(this, session, fileItem, new VideoInfo(0, false)));

		return resultsMap;
	}

	public class OnVideoQualitySelectListener implements MediaControllerCustom.VideoQualitySelectListener {
		@Override
		public void onSelectQualityItem(int position) {
			DebugLog.log("onSelectQualityItem index:" + position);
			showProgressDialog(true, false, true, null);
			VideoPlaybackProcess videoPlaybackProcess = mVideoPlaybackResolutionMap.get(position);
			if (videoPlaybackProcess != null) {
				videoPlaybackProcess.enableStreamProcess(false);
				videoPlaybackProcess.process();
				mVideoInfo = videoPlaybackProcess.getVideoInfo();
			}

			// Read before the source is swapped, because the reload resets the view's position.
			mCurrentDuration = currentVideoCustom.getCurrentPosition();
			changeVideoSource();
		}
	}

	/**
	 * Posted by the polling runnable once playback starts, so that it runs on the handler's
	 * thread.
	 */
	private Runnable mDismissProgressDialogRunnable = new Runnable() {
		@Override
		public void run() {
			showProgressDialog(false, false, true, null);
		}
	};
	
	@Override
	protected int getIdMainContentLayout() {
		return R.layout.hd_video_player;
	}
	
	@Override
	protected boolean processBackPressed() {
		return false;
	}
}
