package com.zendavel.qsyncpro.common;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.dialogFrag.DialogDef;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.zendavel.qsyncpro.qid.QidControllerManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_QidController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CommonResource
{
	private static  String intentType=null;
	private static Uri shareDataUri=null;
	private static ArrayList<Uri> shareDataUris=null;
	private static long mPrevTransferStatusUpdate = 0;
	private static Context mContext = null;
	
	public interface IProgressCallback
	{
		void onProgress(int iProgress);
	}
	
	private static String getOfflineTranscodedPath(FileItem rowItem, int quality)
	{
		String path = "";
		try
		{
			// Quality 0 selects 360p and 1 selects 720p, each only when the item is flagged "1".
			// Any other case, or an exception, yields "".
			if(quality==0 && rowItem.getVideoTranscoded360P().equals("1"))
			{
				path = rowItem.getHttpPath()+"&format=mp4_360";
			}
			else if(quality==1 && rowItem.getVideoTranscoded720P().equals("1"))
			{
				path = rowItem.getHttpPath()+"&format=mp4_720";
			}
		}
		catch (Exception e)
		{
			DebugLog.log(e);
		}
		return path;
	}
	private static String getRealTimeTranscodingPath(FileItem rowItem)
	{
		String path = rowItem.getHttpPath();
		// Returns "" when the item does not support real-time transcoding.
		if(rowItem.getSupportRealTimeTranscoding().equals("1"))
		{
			path = path + "&rrt=1";
		}
		else
		{
			path = "";
		}
		return path;
	}
	/**
	 * Both overloads overwrite intentType but leave the other URI field as it was, so a reader
	 * must pick the getter that matches the last share.
	 */
	public static void putSharingData(Uri data,String type)
	{
		shareDataUri=data;
		intentType=type;
	}
	public static void putSharingData(ArrayList<Uri> data,String type)
	{
		shareDataUris=data;
		intentType=type;
	}
	public static Uri getSharingUri()
	{
		return shareDataUri;
	}
	public static ArrayList<Uri> getSharingUris()
	{
		return shareDataUris;
	}
	public static String getIntentType()
	{
		return intentType;
	}

	public static String getFileNameByUri(Uri uri, ContentResolver mContentResolver)
	{
		return getFileNameAndSizeByUri(uri, mContentResolver, null);
	}

	public static String getFileNameAndSizeByUri(Uri uri, ContentResolver mContentResolver, long []size)
	{
		// Returned unchanged when the URI or resolver is null, the content row is missing, or any
		// exception occurs.
		String sFileName="unknown";
		try
		{
			if(uri!=null && mContentResolver!=null)
			{
				if(uri.getScheme()!=null&&uri.getScheme().toString().compareTo("content")==0)
				{
					Cursor cursor = null;
					try
					{      
			            cursor = mContentResolver.query(uri,null, null, null, null);
			            if(cursor!=null && cursor.moveToFirst())
			            {
							int nameIndex=cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
							Uri fuJsonuri = Uri.parse(cursor.getString(nameIndex));
							sFileName=fuJsonuri.getLastPathSegment().toString();
							if(nameIndex>=0)
								sFileName=cursor.getString(nameIndex);
							// size is a one-element output array; pass null to skip the size
							// lookup.
							if( size != null ) {
								size[0] = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
							}
			            }
			        }
			        catch(Exception e)
			        {
			        	e.printStackTrace();
			        }
			        finally
		        	{
						if(cursor!=null)
							cursor.close();
		        	}
				}
				else if(uri.getScheme().compareTo("file")==0)
				{
					sFileName = uri.getLastPathSegment().toString();
				}
				else
				{
					Date curDate = new Date(System.currentTimeMillis());
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					String sDateTime = formatter.format(curDate);
					// Unrecognised schemes get "unknown_<segment>_yyyy-MM-dd HH-mm-ss". Slashes
					// and colons are replaced because they cannot appear in a file name.
					sFileName = "unknown_" + uri.getLastPathSegment().toString() + "_"+ sDateTime.replace("/", "-").replace(":", "-");
				}
			}
		}
		catch(Exception e)	{
			DebugLog.log("Exception: "+e.toString());
		}
		return sFileName;
	}
	
	public static String getFilePathFromContentUri(Uri sharingUri,ContentResolver mContentResolver)
	{
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        String path = "";
        String uri = sharingUri.toString();
        // Permission URIs are resolved through QCL_Uri. Other URIs are looked up through the DATA
        // column, and "" is returned when no row is found.
        if( QCL_Uri.isPermissionUri(sharingUri) == true ) {
            path = QCL_Uri.getPath(QCL_Uri.parse(uri, mContext, null));
        }
        else {
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(sharingUri, filePathColumn, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    path = cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return path;
    }

	
	public static void saveFileToDownloadFolder(Context context, Uri uri, ContentResolver contentResolver)
	{
		String fileName = getLocalFileName(getFileNameByUri(uri, contentResolver));
		QCL_File localFile = new QCL_File(context, SystemConfig.getDownloadPath(context), fileName);
		saveFileToFolder(context, uri, contentResolver, localFile, 0, null, null );
	}

	public static void saveFileToFolder(Context context, Uri uri, ContentResolver contentResolver, QCL_File localFile, long fileSize, SyncUtils.BreakFlag flag, IProgressCallback callback )
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			if (uri != null && !uri.equals("") && contentResolver != null )
			{
				in = new BufferedInputStream(contentResolver.openInputStream(uri));
				out = new BufferedOutputStream(new FileOutputStream(localFile));

				byte[] buf = new byte[1024];
				long download_size = 0;
				int readLen;
				// The break flag is checked before each read. A stopped copy leaves a partial file
				// at localFile, and the method returns normally.
				while( (flag == null || flag.isBreakFlag() == false) && (readLen = in.read(buf)) != -1 )
				{
					out.write(buf, 0, readLen);
					download_size += buf.length;
					long now = System.currentTimeMillis();
					// mPrevTransferStatusUpdate is static, so the 100 ms throttle is shared by
					// every copy running through this method, not kept per file.
					if( now - mPrevTransferStatusUpdate > 100 ) {
						mPrevTransferStatusUpdate = now;
						// Progress is download_size / fileSize * 100, rounded and capped at 100;
						// for example, 5120 of 10240 gives 50. The download-folder path passes
						// fileSize 0 with a null callback, so no value is reported there.
						int percent = (int)Math.round( (double)download_size / (double)fileSize * 100 );
						if( percent > 100 ) {
							percent = 100;
						}
						if( callback != null ) {
							callback.onProgress(percent);
						}
					}
				}
			} else {
				DebugLog.log("Save file to download folder failed");
			}
		}
		catch (FileNotFoundException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
			if( out != null ) {
				try {
					out.close();
				} catch (IOException e) {

				}
			}
		}
	}
	
	private static String getLocalFileName(String fileName)
	{
		// Keeps only the last path component, so "a/b/c.txt" becomes "c.txt"; null, empty, "." and
		// ".." fall back to "unknown".
		String name = (fileName == null) ? "" : new File(fileName).getName();
		if (name.isEmpty() || name.equals(".") || name.equals(".."))
		{
			name = "unknown";
		}
		return name;
	}

	public static void saveFilesToDownloadFolder(Context context, ArrayList<Uri> shareUri, ContentResolver contentResolver)
	{
		for(int i=0; i<shareUri.size(); i++)
		{
			saveFileToDownloadFolder(context, shareUri.get(i), contentResolver);
		}
	}

	public static void saveFilesToNas(String cwd, ArrayList<Uri> shareUri, ContentResolver contentResolver, QCL_Session session)
	{
		for(int i=0; i<shareUri.size(); i++)
		{
			saveFileToNas(cwd, shareUri.get(i), contentResolver, session);
		}
	}

	public static void saveFileToNas(String cwd, Uri uri, ContentResolver contentResolver, QCL_Session session)
	{
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
			if (uri != null && !uri.equals("") && contentResolver != null )
			{
				in = new BufferedInputStream(contentResolver.openInputStream(uri));

				String fileName = getLocalFileName(getFileNameByUri(uri, contentResolver));
				// The whole content is copied into the external cache dir first, and the upload is
				// queued from that local path.
				File out_file = new File(mContext.getExternalCacheDir(), fileName );
				out = new BufferedOutputStream( new FileOutputStream( out_file ) );
				byte[] buf=new byte[1024];
				int readLen;
				while((readLen = in.read(buf)) != -1)
				{
					out.write(buf, 0, readLen);
				}
				
				QCL_Server server = session.getServer();
				if( server != null ) {
					cwd = SyncUtils.formatDir( cwd );
					String displayCwd = TeamFolderManager.getInstance().getAcceptTeamFolderPathToDisplayPath( mContext, server.getUniqueID(), false, cwd );
					FileItem rowItem = SyncUtils.genBasicFileItem(mContext, null, false, cwd, out_file.getPath(), displayCwd);
					// The item is marked with status 1 and queued as a one-off upload (NOT_SYNC),
					// not tied to a sync pair.
					rowItem.setTransferStatus(1);
					TransferManager.getInstance().addTransferItem( TransferStatusDefineValue.TypeCode.TYPE_UPLOAD ,
							new TransferTaskParam("saveFileToNas", TransferStatusDefineValue.ActionTodo.UPLOAD, server, rowItem, rowItem.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC));
				} else {
					DebugLog.log("QCL_Session == nullSave file failed");
				}
			}
			else
			{
				DebugLog.log("Save file to Nas failed");
			}
		}
		catch (FileNotFoundException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
			if( out != null ) {
				try {
					out.close();
				} catch (IOException e) {

				}
			}

		}
	}

	public static void showMessageAlarm(Context context,String title,String message)
	{
		new AlertDialog.Builder(context)
	    .setCancelable(false)
	    .setTitle(title)
	    .setMessage(message)
	    .setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	            paramDialogInterface.dismiss();
	        }
	    })
	    .create().show();
	}

    public static void updateDomainList(String flagAt, String newServerId, QCL_Session updateSession)
    {
        DebugLog.log("211001 - updateDomainList start, flagAt:"+flagAt+", newServerId:"+newServerId);
        Context context = mContext;
        QCL_Server server = updateSession.getServer();
        QBW_ServerController updateServerController = new QBW_ServerController(context);
        // Cloud device data is merged in only for a server with no QID but with a myQNAPcloud
        // name. The domain update itself then runs on a separate thread, so this returns before it
        // finishes.
        if (server.getQid().isEmpty()) {
            if (!server.getMycloudnas().isEmpty()) {
                QBW_QidController qidcontroller = QidControllerManager.getInstance(context);
                if (qidcontroller != null && qidcontroller.getCloudDeviceListCount() != 0) {
                    QCL_Server resultServer = qidcontroller.updateSimilarCloudDeviceToServer(server);
                    updateServerController.updateServer(resultServer.getUniqueID(), resultServer);
                }
            }
        }
        int mGoToWhichLogin = 1;
        QBW_CommandResultController cmdResultController = new QBW_CommandResultController();
        UpdateDomainListExtThread updateDomainThread = new UpdateDomainListExtThread(context,updateServerController,newServerId,updateSession,mGoToWhichLogin,cmdResultController);
        updateDomainThread.start();
    }

    public static void updateServerList(Context context, QCL_Server updateServer, QCL_Server newServer, QCL_Session updateSession, String updateServerID, String[] newDomains, VlinkController1_1 vlinkController)
    {
        try {
            QBW_ServerController serverController = new QBW_ServerController(context);
            QCL_Server server = updateServer;
            if(server == null)
            {
                return;
            }
            AuthController authController=new AuthController(context);
            QBW_CommandResultController commandResultController=new QBW_CommandResultController();
            String fileStationVersion=authController.getFileStationAppVersion(updateSession,commandResultController);
            // newDomains needs at least four slots: 0 holds comma-separated local IPs, 1 the
            // myQNAPcloud name, 2 DDNS and 3 the external IP. A null slot keeps the stored value.
            if(newDomains[0]!=null)
            {
                HashMap<String,String> newLocalIP=new HashMap<String,String>();
                String[] ips=newDomains[0].split(",");
                for(int i=0;i<ips.length;i++){
                    newLocalIP.put(ips[i],ips[i]);
                }
                server.setLocalIP(newLocalIP);
            }

            // An empty myQNAPcloud name is ignored, so the stored name is never cleared here.
            if(newDomains[1] != null && !newDomains[1].isEmpty())
            {
                server.setMycloudnas(newDomains[1]);
            }
            if(newDomains[2]!=null)
            {
                server.setDDNS(newDomains[2]);
            }
            if(newDomains[3]!=null)
            {
                server.setExternalIP(newDomains[3]);
            }
            server.setUnknownDomainIP(false);
            server.setVlinkId(newServer.getVlinkId());
            server.setMappedLocalPort(newServer.getMappedLocalPort());
            if(fileStationVersion!=null && fileStationVersion.length() > 0)
            {
                server.setFileStationAppVersion(fileStationVersion);
            }
            if(updateSession!=null) {
                server.setPassword(updateSession.getPassword());
            }
            if(vlinkController!=null && vlinkController.getCloudDeviceConnectionInfo()!=null) {
                if (vlinkController.getCloudDeviceConnectionInfo().getInternalPort() > 0) {
                    server.setInternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getInternalPort());
                }
                if (vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort() > 0) {
                    server.setInternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getInternalSslPort());
                }
                if(vlinkController.getCloudDeviceConnectionInfo().getExternalPort()>0) {
                    server.setExternalHttpPort(vlinkController.getCloudDeviceConnectionInfo().getExternalPort());
                }
                if(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort()>0) {
                    server.setExternalHttpsPort(vlinkController.getCloudDeviceConnectionInfo().getExternalSslPort());
                }
            }
            if(server.getInternalHttpPort() > 0) {
                // System ports are derived after the vlink ports are applied, so they follow any
                // internal port just reported by the cloud device.
                server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
            }
            if(server.getInternalHttpsPort() > 0) {
                server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
            }
            server.updateModifiedTime();
            server.setSameNasConfirmSuccess(true);
            // The server is saved under updateServerID first. The merged cloud-device copy below
            // is then saved under its own unique ID, which may be a different record.
            serverController.updateServer( updateServerID, server);

            QBW_QidController qidcontroller = QidControllerManager.getInstance(context);
            if (qidcontroller != null && qidcontroller.getCloudDeviceListCount() != 0) {
                QCL_Server resultServer = qidcontroller.updateSimilarCloudDeviceToServer(server);
                serverController.updateServer(resultServer.getUniqueID(), resultServer);
            }

            // Only set when every step above succeeds. Any exception is logged and leaves the flag
            // unchanged.
            SystemConfig.UPDATE_SERVERLIST = true;
        }
        catch(Exception e)
        {
            DebugLog.log("Exception: "+e.toString());
        }
    }
    public static boolean checkHostIsDeviceName(QCL_Server server)
    {
        if(server!=null && server.getHost().isEmpty() == false)
        {
            String host=server.getHost();
            // A host with no dot, such as "NAS01", is treated as a device name.
            if(host.isEmpty() == false && host.indexOf(".") ==-1)
                return true;
        }
        return false;
    }

	public static boolean checkIsDDNS(String IPorDomain)
	{
		boolean bFoundKey=false;
		if(IPorDomain==null || IPorDomain.isEmpty())
		{
			return bFoundKey;
		}
		// myQNAPcloud names are never treated as DDNS.
		if(QCL_QNAPCommonResource.checkIsMyQNAPcloud(IPorDomain)==true)
			return false;

		if( IPorDomain.charAt(0)=='.' || IPorDomain.charAt(IPorDomain.length()-1)=='.')
		{
			return bFoundKey;
		}

		if(	IPorDomain.indexOf(".")==-1 )
		{
			return bFoundKey;
		}

		for(int i=0;i<IPorDomain.length();i++)
		{
			if( (IPorDomain.charAt(i)>='A' && IPorDomain.charAt(i)<='Z') || (IPorDomain.charAt(i)>='a' && IPorDomain.charAt(i)<='z') )
			{
				bFoundKey=true;
				break;
			}
		}
		return bFoundKey;
	}
	public static boolean checkIsLanExternalIP(String externalIP)
	{
		boolean isLanExternalIP=false;
		if(externalIP==null || externalIP.isEmpty())
		{
			return isLanExternalIP;
		}
		int key=countOccurrences(externalIP,".");
		if(key!=3)
			return isLanExternalIP;
		if(externalIP.charAt(0)==' ' || externalIP.charAt(externalIP.length()-1)==' ' )
		{
			return isLanExternalIP;
		}
		isLanExternalIP=true;
		for(int i=0;i<externalIP.length();i++)
		{
			if( externalIP.charAt(i)<'0' || externalIP.charAt(i)>'9')
			{
				if(externalIP.charAt(i) != '.')
				{
					isLanExternalIP=false;
					break;
				}
			}
		}
		return isLanExternalIP;
	}
	// Counts non-overlapping occurrences of needle in haystack
	public static int countOccurrences(String haystack, String needle){
	    int fromIndex = 0;
	    int count = 0;
	    while (true)
	    {
	        int index = haystack.indexOf(needle, fromIndex);
	        if (index == -1)
	        {
	            return count;
	        }
	        fromIndex = index + needle.length();
	        count++;
	    }
	}
	public static boolean checkIPTheSame(String IP1,String IP2)
	{
		if( IP1!=null && IP2!=null)
		{
			// Both empty, or both non-empty and equal ignoring case; a null on either side is
			// never the same.
			if( (IP1.isEmpty() && IP2.isEmpty()) || (IP1.isEmpty()==false && IP2.isEmpty()==false && IP1.toLowerCase().equals(IP2.toLowerCase())))
				return true;
		}
		return false;
	}
	public static boolean checkTwoAddressIsTheSame(String IPAddress1, String IPAddress2)
	{
		if( IPAddress1!= null && IPAddress2!=null)
		{
			// Unlike checkIPTheSame, an empty address on either side counts as a match, so a
			// missing value never flags a difference.
			if(IPAddress1.isEmpty() || IPAddress2.isEmpty() || IPAddress1.toLowerCase().equals(IPAddress2.toLowerCase()))
			{
				return true;
			}
		}
		return false;
	}
	public static String checkIsSameNAS(Context context, QCL_Server unknownServer,String []newDomains)
	{
		String errorMsg="";
		if(unknownServer ==  null)
		{
			return errorMsg;
		}
		String myCloudName="myQNAPcloud";
		boolean isSupportForceLogin=QCL_FirmwareParserUtil.validNASFWversion("4.0.0", unknownServer.getFWversion());
		// The myQNAPcloud name counts as changed only when the force-login firmware check against
		// 4.0.0 passes and a new name is given or this NAS was already confirmed.
		if(isSupportForceLogin && newDomains[1]!=null && (unknownServer.isSameNasConfirmSuccess() || !newDomains[1].isEmpty()))
		{
			if(unknownServer.getMycloudnas().isEmpty()==true)
			{
				String oldMycloudname=QCL_QNAPCommonResource.getFullHostName(unknownServer);
				if(QCL_QNAPCommonResource.checkIsMyQNAPcloud(oldMycloudname)==true && checkIPTheSame(oldMycloudname, newDomains[1])==false)
				{
					myCloudName="myQNAPcloud";
				}
				else
				{
					myCloudName="";
				}
			}
			else if(checkIPTheSame(unknownServer.getMycloudnas(), newDomains[1]) ==  true)//get myCloudName
			{
				myCloudName="";
			}
			else
			{
				myCloudName="myQNAPcloud";
			}
		}
		else
		{
			myCloudName="";
		}
		String ddnsName="DDNS";
		// A server whose domain is flagged unknown never reports a DDNS mismatch. A null new DDNS
		// is treated as unchanged.
		if(unknownServer.isUnknownDomainIP()==true)//get ddnsName
		{
			ddnsName="";
		}
		else if(newDomains[2]==null || checkTwoAddressIsTheSame(unknownServer.getDDNS(), newDomains[2])==true)
		{
			ddnsName="";
		}
		String failedMsg="";
		if(myCloudName.isEmpty()==false)
		{
			failedMsg=myCloudName;
		}
		if(ddnsName.isEmpty()==false)
		{
			if(failedMsg.isEmpty()==false)
				failedMsg+="\n";
			failedMsg+=ddnsName;
		}
		// Returns "" when nothing differs. Otherwise mismatching names are joined by a newline
		// into the login_wrong_nas string, e.g. "myQNAPcloud\nDDNS".
		if(failedMsg.isEmpty()==false)
		{
			errorMsg=context.getResources().getString(R.string.login_wrong_nas,failedMsg);
		}
		return errorMsg;
	}
	public static void showConfirmDialog(Context context, String showTitle, String showMessage, QCL_Server updateServer, QCL_Server oldServer, QCL_Session updateSession, String updateServerID, String[] newDomains, int mGoToWhichLogin, QBW_CommandResultController commandResultController)
	{
		try {
			new QBW_ServerController(context);
			// A null context shows nothing, and any failure while building the dialog is only
			// logged.
			if(context != null)
			{
				String dialogTag = DialogDef.ConfirmDialog;

				QBU_DialogMgr.getInstance().createDialog(context, dialogTag)
						.setTitle(showTitle)
						.setMessage(showMessage)
						.setUpdateServer(updateServer)
						.setOldeServer(oldServer)
						.setUpdateSession(updateSession)
						.setUpdateServerID(updateServerID)
						.setNewDomains(newDomains)
						.setGotoWhichLogin(mGoToWhichLogin)
						.setCommandResultController(commandResultController)
						.show();

			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
}

}
