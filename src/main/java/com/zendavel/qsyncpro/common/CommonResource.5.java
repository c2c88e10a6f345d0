package com.zendavel.qsyncpro.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.controller.VideoTranscodeController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.NativeVideoPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.VideoPlayerActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers that turn a chosen video into playback: action dialogs for transcode states,
 * picking a player from a saved preference or a chooser, and launching the in-app, native or
 * external player.
 */
public class CommonResource 
{
	public static  String VIDEO_TYPE ="video";
	/**
	 * Keyed by file extension; only whether a key is present matters, not its value. An extension
	 * missing here keeps the native player out of the chooser.
	 */
	public static  HashMap<String,String> SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String,String>();
	/**
	 * Keyed by file extension. With a cast session connected, an original file whose extension is
	 * missing here goes to checkChromecastVideoFormat instead of playing directly.
	 */
	public static  HashMap<String,String> CHROMECAST_SUPPORT_VIDEO_TYPE_LIST = new HashMap<String,String>();

	/**
	 * Shared by every chooser dialog because it is static. It is reset to false each time a
	 * chooser is built, so a tick only counts for the dialog that is open.
	 */
	private static boolean isRememberVideoSelect;

	public static void showOnlineVideoStreamingManagementOriginalChoiceDialog(final Activity activity, final QCL_Session session, final FileItem currentFile, final VideoInfo videoInfo)
	{
		// Off the main thread this method does nothing, with no error and no dialog. Callers on
		// worker threads must post to the UI thread first.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			CharSequence[] items = {activity.getResources().getString(R.string.str_playback_now),
					activity.getResources().getString(R.string.str_online_transcode_management),
					activity.getResources().getString(R.string.str_playback_original_file),
					activity.getResources().getString(R.string.cancel)};
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			TextView titleView = new TextView(activity);
			titleView.setText(R.string.str_online_transcode_resource_full_choose_action_title);
			titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			addPaddingForTitleTextView(activity, titleView);
			adb.setCustomTitle(titleView);
			adb.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A non-empty search path takes precedence over the current folder, so files
					// opened from search results keep their own folder.
					String folderPath = getCurrentFolderPath();
					String path = (currentFile.getSearchPath() != null && currentFile.getSearchPath().length() > 0)
							? currentFile.getSearchPath() : folderPath;
					currentFile.setFolderPath(path);

					if (which == 0) {
						showVideoPlayerSelectDlg(activity, session, currentFile, videoInfo);
					} else if (which == 2) {
						// resolution 0 plays the original file
						VideoInfo originalInfo = new VideoInfo(videoInfo);
						originalInfo.setResolution(0);
						showVideoPlayerSelectDlg(activity, session, currentFile, originalInfo);
					} else if (which == 3) {
						dialog.dismiss();
					}
				}
			});
			adb.create().show();
		}
	}

	public static void showOnlineVideoTranscodeNonAdminUserChoiceDialog(final Activity activity, final QCL_Session session, final FileItem currentFile, final VideoInfo videoInfo)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) {
			CharSequence[] items = {activity.getResources().getString(R.string.retry),
					activity.getResources().getString(R.string.str_playback_original_file),
					activity.getResources().getString(R.string.cancel)};
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			TextView titleView = new TextView(activity);
			titleView.setText(R.string.str_online_transcode_resource_full_choose_action_title);
			titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			addPaddingForTitleTextView(activity, titleView);
			adb.setCustomTitle(titleView);
			adb.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each branch returns, so a retry never also opens the player.
					if (which == 0) {
						streamingVideoCheckNASResourceState(activity, session, currentFile, videoInfo);
						return;
					}
					if (which == 1) {
						// resolution 0 plays the original file
						VideoInfo originalInfo = new VideoInfo(videoInfo);
						originalInfo.setResolution(0);
						showVideoPlayerSelectDlg(activity, session, currentFile, originalInfo);
						return;
					}
					if (which == 2) {
						dialog.dismiss();
					}
				}
			});
			adb.create().show();
		}
	}

	public static void showOnlineVideoTranscodeUnknownErrorChoiceDialog(final Activity activity, final QCL_Session session, final FileItem currentFile, final VideoInfo videoInfo)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) {
			CharSequence[] items = {activity.getResources().getString(R.string.retry),
					activity.getResources().getString(R.string.str_playback_original_file),
					activity.getResources().getString(R.string.cancel)};
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			TextView titleView = new TextView(activity);
			titleView.setText(R.string.str_error_online_transcode_failed);
			titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
			addPaddingForTitleTextView(activity, titleView);
			adb.setCustomTitle(titleView);
			adb.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						streamingVideoCheckNASResourceState(activity, session, currentFile, videoInfo);
					}
					if (which == 1) {
						// resolution 0 plays the original file
						VideoInfo originalInfo = new VideoInfo(videoInfo);
						originalInfo.setResolution(0);
						showVideoPlayerSelectDlg(activity, session, currentFile, originalInfo);
					}
					if (which == 2) {
						dialog.dismiss();
					}
				}
			});
			adb.create().show();
		}
	}

	/**
	 * The loading dialog is shown on the UI thread. The pre-process then runs on a worker thread,
	 * and the dialog is dismissed in finally even when the pre-process throws.
	 */
	public static void startOnlineVideoStreamingProcess(final Activity activity, final QCL_Session session, final FileItem currentFile)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showLoadingProgressDialog(activity, false, false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						videoPlaybackPreProcess(activity, session, currentFile);
					} catch (Exception e) {
						DebugLog.log(e);
					} finally {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// Skipped once the activity is destroyed, because the pre-process
								// can outlive it.
								if (activity != null && !activity.isDestroyed())
									dismissLoadingProgressDialog();
							}
						});
					}
				}
			}).start();
		}
	}

	public static void streamingVideoWithOtherApps(final Activity activity, final QCL_Session session, final FileItem file, final VideoInfo videoInfo)
	{
		// show_open_video_message is 1 to show the hint and 0 to hide it. It defaults to 1 when
		// the key has never been written.
		final SharedPreferences prefs = activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
		int showMessage = prefs.getInt("show_open_video_message", 1);

		if (showMessage == 1) {
			View view = View.inflate(activity, R.layout.checkbox_framelayout,null);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox); 
			checkBox.setText(R.string.str_do_not_show_this_message_again);
			// The preference is written on every toggle, not on OK. Ticking and then dismissing
			// the dialog still hides the hint next time.
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					DebugLog.log("isChecked: " + isChecked);
					Editor editor = prefs.edit();

					if (isChecked) 
						editor.putInt("show_open_video_message", 0).commit();
					else
						editor.putInt("show_open_video_message", 1).commit();
				}
			});
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setTitle(R.string.str_choose_application);
			// Playback starts only from OK. Cancelling the dialog plays nothing.
			adb.setMessage(R.string.str_open_video_suggestion_message)
			.setView(view)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							videoPlaybackStartActivity(activity, session, file, videoInfo);
						}
					}).show();
		}else{
			videoPlaybackStartActivity(activity, session, file, videoInfo);
		}
	}

	/**
	 * Plays in the in-app player. The video details go through VideoPlayerActivity.setVideoInfo
	 * before the activity starts; only the session travels in the intent.
	 */
	private static void playwithVLC(final Activity activity, final QCL_Session session, final FileItem file, final VideoInfo videoInfo, boolean isChromecastStreaming) {
		showLoadingProgressDialog(activity);

		QCL_Server server = null;

		// A null session is treated as admin. loginname is "1" for admin and "0" otherwise.
		boolean isAdmin = (session == null)?true:session.isAdmin();
		QsyncApplication.getCastManager(activity);
		String loginname = isAdmin ? "1" : "0";

		MimeTypeParser mtp = new MimeTypeParser();
		MimeTypes mimeTypes = null;
		XmlResourceParser in = activity.getResources().getXml(R.xml.mimetypes);
		try {
			mimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}

		String link = videoInfo.getMediaURL();

		Uri data = Uri.parse(link);
		ConfigDebugToast.show(activity, "http Link: " +  link, Toast.LENGTH_LONG);
		DebugLog.log("http Link: " +  link);
		String type = null;
		if (videoInfo.getResolution() == 0) {
			if (mimeTypes != null) {
				type = mimeTypes.getMimeType(file.getName());
			}
			else {
				type = "video/*";
			}
		} else {
			if (!videoInfo.isRealTimeTranscode())
				type = "video/mp4";
			else
				type = "video/flv";
		}
		DebugLog.log("Mime type: " + type);
		videoInfo.setMimeType(type);

		ArrayList<FileItem> remoteFileList = new ArrayList<FileItem>();		
		remoteFileList.add(file);

		VideoPlayerActivity.setVideoInfo(file, session, videoInfo, getCurrentFolderPath(), loginname, isChromecastStreaming);

		String deviceUniID = "";
		if (session != null)
			server = session.getServer();
		if (server != null)
			deviceUniID = server.getUniqueID();

		// The loading dialog is closed before the player activity starts.
		dismissLoadingProgressDialog();

		Intent intent = new Intent();
		intent.putExtra("session", session);
		intent.setClass(activity, VideoPlayerActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * video_playback_player holds 0 for the in-app player, 1 for the native player, 2 for other
	 * apps and 3 (the default) to ask each time. Any value above 3 falls through to other apps.
	 */
	public static void showVideoPlayerSelectDlg(final Activity activity, final QCL_Session session,final FileItem file, final VideoInfo videoInfo) 
	{
		try {
			final SharedPreferences prefs = activity.getSharedPreferences(
					"qsync_preferences", Context.MODE_PRIVATE);
			int isForPlayer = prefs.getInt(
					"video_playback_player",
					3);		

			ChromeCastManager ccManager = null;

			ccManager = QsyncApplication.getCastManager(activity);
			final boolean isAdmin = (session == null)?true:session.isAdmin();
			String loginname = isAdmin ? "1" : "0";

			// While casting, real-time transcodes and original files with an extension outside the
			// cast list are checked first. Everything else goes straight to the in-app player.
			if (canEnableChromecastFunction(session) && ccManager != null && ccManager.isApplicationConnected()) {
				if (videoInfo.getResolution() == 0) {
					if(CHROMECAST_SUPPORT_VIDEO_TYPE_LIST.get(file.getExtension()) == null){
						checkChromecastVideoFormat(activity, session,file,videoInfo);
						return;
					}
				}else {
					if(videoInfo.isRealTimeTranscode()){
						checkChromecastVideoFormat(activity, session,file,videoInfo);
						return;
					}
				}
				playwithVLC(activity, session,file,videoInfo,false);

			}else
			{
				// This runs before the lookups below, so webm counts as native-playable on API 14
				// and up. Putting the same key again on later calls has no effect.
				if(Build.VERSION.SDK_INT >= 14)
					SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.put("webm", VIDEO_TYPE);

				// The chooser is shown when no player is remembered, or when the remembered native player cannot play this video
				boolean nativePlayerCannotPlay = isForPlayer == 1 && file != null && videoInfo != null
						&& (SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.get(file.getExtension()) == null || videoInfo.isRealTimeTranscode());
				boolean isSupportRealtimeStream;
				// nativePlayerCannotPlay already needs isForPlayer == 1. In effect the chooser
				// appears for "ask" (3), or when the remembered native player cannot handle this
				// file.
				if (3 == isForPlayer
						|| (isForPlayer < 3 && nativePlayerCannotPlay)) {
					// The native player is offered only for a non-null file and info, an extension
					// in the system list, and no real-time transcode.
					if(file == null || videoInfo == null || SYSTEM_PLAYER_SUPPORT_VIDEO_TYPE_LIST.get(file.getExtension()) == null || videoInfo.isRealTimeTranscode()){
						isSupportRealtimeStream = false;
					}else
					{
						isSupportRealtimeStream = true;
					}

					// The two lists grow in step, so a dialog position indexes both. The saved
					// preference is the player code, not the position. For example, without the
					// native entry, position 1 saves code 2.
					final ArrayList<Integer> playerChoiseList = new ArrayList<Integer>();
					final ArrayList<HashMap<String, String>> arrayChoiceList = new ArrayList<HashMap<String, String>>();

					String strVLCPlayer = activity.getResources().getString(
							R.string.appName);
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("item_master_info",
							strVLCPlayer);
					arrayChoiceList.add(hashMap);
					playerChoiseList.add(0);

					String strNativePlayer = activity.getResources().getString(
							R.string.android_system_native_player);
					if(isSupportRealtimeStream)
					{
						HashMap<String, String> hashMap2 = new HashMap<String, String>();
						hashMap2.put("item_master_info",
								strNativePlayer);
						arrayChoiceList.add(hashMap2);
						playerChoiseList.add(1);
					}

					isRememberVideoSelect = false;

					String strOtherPlayer = activity.getResources().getString(
							R.string.other_video_player);
					HashMap<String, String> hashMap3 = new HashMap<String, String>();
					hashMap3.put("item_master_info",
							strOtherPlayer);
					arrayChoiceList.add(hashMap3);
					playerChoiseList.add(2);

					final String userName = loginname;
					final String VLCPlayer = strVLCPlayer;
					final String NativePlayer = strNativePlayer;
					QBU_DialogManagerV2.showMultiItemDialog(activity, activity.getResources().getString(R.string.please_select_the_video_player), arrayChoiceList,
							true,
							false, new OnCheckedChangeListener(){

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView, boolean isChecked) {
									if(isChecked)
									{
										isRememberVideoSelect = true;
									}else
									{
										isRememberVideoSelect = false;
									}
								} 

							}, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									QBU_DialogMgr.getInstance().closeDialog();
								}
							},new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
									// Without a view holder the position stays 0, which is always
									// the in-app player.
									int curValue = 0;
									if (null != holder)
									{
										curValue = holder.position;
									}
									Editor editor = prefs.edit();
									// The choice is saved only when the remember box is ticked.
									if (isRememberVideoSelect)
										editor.putInt("video_playback_player", playerChoiseList.get(curValue)).commit();
									QBU_DialogMgr.getInstance().closeDialog();

									// Dispatch compares the entry's label, so the in-app, native
									// and other-player strings must stay distinct.
									if (arrayChoiceList.get(curValue).containsValue(VLCPlayer))
									{
										playwithVLC(activity, session,file,videoInfo,false);
									}else if (arrayChoiceList.get(curValue).containsValue(NativePlayer))
									{
										NativeVideoPlayerActivity.setVideoInfo(file, session, videoInfo, getCurrentFolderPath(), userName);

										Intent intent = new Intent();
										intent.setClass(activity, NativeVideoPlayerActivity.class);
										activity.startActivity(intent);
									}else
									{
										streamingVideoWithOtherApps(activity, session,file,videoInfo);
									}								
								}
							});

				} else if (0 == isForPlayer) {
					playwithVLC(activity, session,file,videoInfo,false);
				} else if (1 == isForPlayer) {
					NativeVideoPlayerActivity.setVideoInfo(file, session, videoInfo, getCurrentFolderPath(), loginname);

					Intent intent = new Intent();
					intent.setClass(activity, NativeVideoPlayerActivity.class);
					activity.startActivity(intent);
				}else
				{
					streamingVideoWithOtherApps(activity, session,file,videoInfo);
				}
			}

		} catch (ActivityNotFoundException e) {
			DebugLog.log(e);
			Toast.makeText(activity, R.string.str_open_video_suggestion_message, Toast.LENGTH_SHORT)
			.show();
		} 
		catch(Exception ex) {
			DebugLog.log(ex);
		}
	}
	/**
	 * Hands the stream to an external app through ACTION_VIEW with request code 12345. Any
	 * exception, including no matching app, ends in a toast instead of a crash.
	 */
	private static void videoPlaybackStartActivity(final Activity activity, QCL_Session session,FileItem file,VideoInfo videoInfo) {
		try {
			QCL_Server server = null;

			QsyncApplication.getCastManager(activity);

			MimeTypeParser mtp = new MimeTypeParser();
			MimeTypes mimeTypes = null;
			XmlResourceParser in = activity.getResources().getXml(R.xml.mimetypes);
			try {
				mimeTypes = mtp.fromXmlResource(in);
			} catch (XmlPullParserException e) {
				DebugLog.log(e);
			} catch (IOException e) {
				DebugLog.log(e);
			}

			boolean isAdmin = (session == null)?true:session.isAdmin();
			String loginname = isAdmin ? "1" : "0";

			// The intent is created early because QCL_Uri.parse receives it along with the link.
			Intent intent = new Intent(Intent.ACTION_VIEW);

			String link = videoInfo.getMediaURL();

			Uri data =  QCL_Uri.parse(link,activity,intent);
			ConfigDebugToast.show(activity, "http Link: " +  link, Toast.LENGTH_LONG);
			DebugLog.log("http Link: " +  link);
			String type = null;
			// Same MIME rules as playwithVLC. The type chosen here is also what the system uses to
			// pick the receiving app.
			if (videoInfo.getResolution() == 0) {
				if (mimeTypes != null) {
					type = mimeTypes.getMimeType(file.getName());
				}
				else {
					type = "video/*";
				}
			} else {
				if (!videoInfo.isRealTimeTranscode())
					type = "video/mp4";
				else
					type = "video/flv";
			}
			videoInfo.setMimeType(type);

			ArrayList<FileItem> remoteFileList = new ArrayList<FileItem>();		
			remoteFileList.add(file);

			VideoPlayerActivity.setVideoInfo(file, session, videoInfo, getCurrentFolderPath(), loginname, false);

			String deviceUniID = "";
			if (session != null)
				server = session.getServer();
			if (server != null)
				deviceUniID = server.getUniqueID();
			DebugLog.log("Mime type: " + type);
			intent.setDataAndType(data , type);
			// These extras let the receiving player tell that the intent came from here and which
			// server it targets. deviceUniID stays empty when there is no session or server.
			intent.putExtra("fromQsync", true);
			intent.putExtra("intent_qsync_serverunique_id", deviceUniID);

			activity.startActivityForResult(intent, 12345);
		} catch (Exception e) {
			DebugLog.log(e);
			Toast.makeText(
					activity,
					R.string.str_please_check_you_have_appropriate_application_to_open_it,
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Runs on a worker thread so fetchCapability is not called on the main thread. Every dialog
	 * and dismissal is posted back with runOnUiThread.
	 */
	public static void streamingVideoPlaybackProcess(final Activity activity, final QCL_Session session,final FileItem fileItem, final VideoInfo videoInfo)
	{

		new Thread(new Runnable() {


			@Override
			public void run() {

				if(videoInfo.isRealTimeTranscode())
				{
					String msg = activity.getResources().getString(R.string.on_the_fly_transcoding_will_use_additional_system_resources);			
					VideoTranscodeController.VideoTranscodeCapability capability = VideoTranscodeController.fetchCapability(activity, session);		
					// The codec-pack hint is added only when hardware transcoding is supported and
					// Qtranscode is not installed.
					if(capability.hasHardwareTranscodeSupport() && capability.isQtranscodeInstalled() == false)
					{			
						msg += "\n"+activity.getResources().getString(R.string.you_can_install_a_codexpack_to_improve_transcoding_performance);
					}
					final String message = msg;

					final SharedPreferences prefs = activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
					// show_realtime_transcode_warning_message is 1 to warn and 0 to skip. It
					// defaults to 1 and is written as soon as the checkbox toggles.
					int showMessage = prefs.getInt("show_realtime_transcode_warning_message", 1);

					if (showMessage == 1) {
						String checkBoxMessage = activity.getResources().getString(R.string.do_not_notify_me_again);
						final OnCheckedChangeListener listener = new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								Editor editor = prefs.edit();

								if (isChecked) 
									editor.putInt("show_realtime_transcode_warning_message", 0).commit();
								else
									editor.putInt("show_realtime_transcode_warning_message", 1).commit();
							}
						};

						final DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								streamingVideoCheckNASResourceState(activity,session,fileItem,videoInfo); 
							}
						};

						// With a null negative listener, Cancel only closes the dialog and nothing
						// plays.
						final DialogInterface.OnClickListener negative = null;

						final String ok = activity.getResources().getString(R.string.ok);

						final String cancel = activity.getResources().getString(R.string.cancel);
						final String title = activity.getResources().getString(R.string.on_the_fly_transcoding);
						final String checkMessage = checkBoxMessage;							

						activity.runOnUiThread( 
								new Runnable(){
									public void run(){	
										QBU_DialogManagerV2.showMessageDialog2(activity, title, message, true, checkMessage, listener,ok, positive, cancel, negative);


									}
								}
								);
					}else{
						activity.runOnUiThread( 
								new Runnable(){
									public void run(){
										// The activity may be gone by the time this posted
										// runnable executes.
										if(activity != null && !activity.isDestroyed())
										{
											dismissLoadingProgressDialog();
											streamingVideoCheckNASResourceState(activity,session,fileItem,videoInfo);
										}
									}
								}
								);
					}
				}else
				{
					activity.runOnUiThread( 
							new Runnable(){
								public void run(){
									if(activity != null && !activity.isDestroyed())
									{
										dismissLoadingProgressDialog();
										CommonResource.showVideoPlayerSelectDlg(activity, session,fileItem,videoInfo);
									}
								}
							}
							);
				}
			}
		}).start();
		
	}

	private static LinkedList<FolderInfo> currentFolderPath;
	


}
