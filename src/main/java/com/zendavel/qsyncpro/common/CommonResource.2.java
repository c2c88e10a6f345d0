package com.zendavel.qsyncpro.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.widget.Toast;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_PhotoUtil;
import com.lanmetro.debugtools.DebugLog;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import org.talraren.util.FileSizeConvert;

public class CommonResource
{
    public static HashMap<String, String> AUDIO_TYPE_LIST = new HashMap<>();
    public static HashMap<String, String> VIDEO_TYPE_LIST = new HashMap<>();
    private static Dialog mDialog = null;
	private static Context mContext = null;
    
    public static boolean isExternalStorageExist()
    {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * This multiplies block size by the total block count, not the free blocks. For example, 4096
     * bytes × 1,000,000 blocks gives 4,096,000,000.
     */
    public static long getExternalFreeSpace() 
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();    
        long totalBlocks = stat.getBlockCount();
        
        return blockSize * totalBlocks;    
    }
    
    public static void showLoadingProgressDialog(Activity activity)
    {
    	showLoadingProgressDialog(activity, false, false);
    }
    
    /**
     * At most one loading dialog is held. One that is still showing is dismissed and replaced by
     * the new one.
     */
    public static void showLoadingProgressDialog(Activity activity, boolean bCancelable, boolean bCanceledOnTouchOutside)
    {
		try
		{
			if(mDialog != null && mDialog.isShowing())
			{
	    		mDialog.dismiss();
			    mDialog = null;	
			}
			if (mDialog == null) 
			{
				mDialog = QBU_DialogManagerV2.showTransparentDialog(activity, bCanceledOnTouchOutside, bCanceledOnTouchOutside, "");
			}
			
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    public static void dismissLoadingProgressDialog()
    {
    	try
		{
	    	if (mDialog != null) 
	    	{
	    		mDialog.dismiss();
			    mDialog = null;
	    	}
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Prefers the external cache directory and falls back to the internal one. Returns null when
     * no context has been set.
     */
    public static File getAvailableCacheDir()
    {
    	File myCacheDir = null;
    	
    	if (mContext != null)
	    {
		    //if external storage is available, cache the images in external dir.
	    	myCacheDir = mContext.getExternalCacheDir();
	    	
	    	if (myCacheDir == null)
	    	{
	    	    //if external cache is not available, cache the images in internal dir
	    		myCacheDir = mContext.getCacheDir();
	    	}
	    }
    	
    	return myCacheDir;
    }
    
    /**
     * Returns null when the thumbnail could not be fetched, no cache directory is available, or
     * the cached file is missing.
     */
    @Deprecated
    public static Bitmap getBitmapPhotoThumbnail(Context context, QCL_Session session, FileItem photoFile, int min_width)
    {
        boolean bEnd = getThumbnail(context, session, photoFile, min_width);
    	
    	if (bEnd)
    	{
    		File myCacheDir = getAvailableCacheDir();
		
    		if (myCacheDir != null)
    		{
    		    String orgImgName = thumbnailFileNameGenerator(getCachePhotoThumbName(session, photoFile));
    		    
    	    	File fileImg = new File(myCacheDir, orgImgName + ".thumb"); //设置缓存图片路径和名称
    	    	
    			if (fileImg.exists())
    			{
    				Bitmap bm = QCL_PhotoUtil.decodeImageBitmap(fileImg.getPath(), min_width, min_width);
    				return CommonResource.rotationPhoto(bm, fileImg);     
    			}
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Returns true when a usable image file exists. A local photo is used directly from its own
     * path. A remote one is taken from the cache or downloaded into it. A size that does not parse
     * returns false, even for a local file.
     */
    private static boolean getThumbnail(Context context, QCL_Session session, FileItem photoFile, int min_width)
    {
    	File photoThumbCacheFile = null;
       
       	DebugLog.log("photoFile name: "+photoFile.getName());
	    DebugLog.log("photoFile size: "+photoFile.getSize());
	    
	    long fileSize = 0;
	    
	    try
	    {
	    	fileSize = Long.parseLong(photoFile.getSize());
	    }
	    catch(Exception e)
	    {
	    	DebugLog.log(e);
	    	return false;
	    }
       	
       	if(photoFile.isLocalFile())
		{
			photoThumbCacheFile = new File(photoFile.getPath());
		}
		else
		{
		    //	檢查緩存目錄是否有該檔案
			File myCacheDir = getAvailableCacheDir();
		    
		    if (myCacheDir != null)
		    {
		    	String photoThumbName = getCachePhotoThumbName(session, photoFile);
		    	
		    	photoThumbCacheFile = new File(myCacheDir, thumbnailFileNameGenerator(photoThumbName) + ".thumb"); //設置緩存圖片路徑和名稱
		    }
		    
		    if (photoThumbCacheFile == null || !photoThumbCacheFile.exists())
			{	
		        try
				{			
		        	photoThumbCacheFile = getThumbnailFromServer(context, session, photoThumbCacheFile, photoFile, min_width, fileSize);
			    }
			    catch(Exception e)
			    {
			    	DebugLog.log(e);
			    	return false;
			    }		    	
			    
			    if (photoThumbCacheFile != null)
			    {
			    	//the downloaded thumbnail is removed when the VM exits
			    	photoThumbCacheFile.deleteOnExit();
			    }
			}
		}
       	
       	return (photoThumbCacheFile == null)?false:true;
    }
    
    /**
     * Only one thumbnail download runs at a time across the class. Every download of the same
     * photo writes to the same ".temp" name, so concurrent calls could otherwise write into one
     * file.
     */
    private static synchronized File getThumbnailFromServer(Context context, QCL_Session session, File photoThumbCacheFile, FileItem photoFile, int min_width, long photoLength)
    {
    	DebugLog.log("downloadFile: path = " + photoFile.getPath() + ", name = " + photoFile.getName());
            	
    	String fileUrl;
    	String searchname;
     	QCL_File tempFile = null;
     	HttpURLConnection tmpConn = null;
     	InputStream tmpIn = null;
		FileOutputStream outStream = null;
	    String strFileName = null;
	    int beginPoint = 0;		    
       
		try 
		{	
			if(photoFile.getSearchPath()!=null && !photoFile.getSearchPath().equals(""))
			{
				searchname = replaceBlank(URLEncoder.encode(photoFile.getSearchPath(),"UTF-8"));
			}
			else
			{
				searchname = replaceBlank(URLEncoder.encode(photoFile.getTargetPath(),"UTF-8"));
			}
			fileUrl = CgiResult.genUrlGetThumb(session, searchname, replaceBlank(URLEncoder.encode(photoFile.getName(),"UTF-8")), min_width);
			DebugLog.log("fileUrl = " + fileUrl);
		    URL uc = new URL(fileUrl);
		    if(session.getSSL().equals("http://"))
		    {
		    	tmpConn = (HttpURLConnection)uc.openConnection();	
		    }
		    else
		    {
		    	tmpConn = (HttpsURLConnection)uc.openConnection();
		    	setConnectionInfo((HttpsURLConnection)tmpConn, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);  
		    }
		    tmpConn.setDoInput(true);
		    tmpConn.setDoOutput(true);
		    
		    // thumbnail does not use cache
		    tmpConn.setUseCaches(false);
		    
		    tmpConn.setRequestMethod("GET");
		    tmpConn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
		    tmpConn.setReadTimeout(15*1000);
		    tmpConn.setConnectTimeout(10*1000);
		    tmpConn.setRequestProperty("Connection", "close"); 
		    tmpConn.setRequestProperty("Charset", "UTF-8");
		    
		    String xForwardIp =AuthController.getXForwardIpByServerUniqueId(session.getServer().getUniqueID(), fileUrl);
		    if(xForwardIp != null && xForwardIp.length() > 0)
		    	tmpConn.setRequestProperty("X-Forwarded-For", xForwardIp);
		    tmpIn = tmpConn.getInputStream();					
		    	
		    strFileName = thumbnailFileNameGenerator(getCachePhotoThumbName(session, photoFile));
		    DebugLog.log("tempFileName: "+strFileName);
		    	
		    // The temp file sits in the same directory as the cache file, so the rename below
		    // stays within one directory.
		    tempFile = new QCL_File(context, photoThumbCacheFile.getParent(), strFileName + ".temp");
		    
		    outStream = new FileOutputStream(tempFile);
		    
		    DebugLog.log("start downloading thumbnail...");
		    
		    int readLen = 8192;
		    int numtotalread = 0;
		    byte[] byteBuffer = new byte[readLen];
		            
		    while (true) 
		    {
		        int numread = tmpIn.read(byteBuffer);
		            
		        if (numread <= 0) 
		        {
		        	break;
		        }
		            
		        numtotalread = numtotalread + numread;
		        DebugLog.log("total read: "+numtotalread+" bytes");
		        outStream.write(byteBuffer, beginPoint, numread);
		    }	            
		            
		    outStream.flush();
		    
		    long contentLength = 0;
		    
		    try
		    {
		    	contentLength = Long.parseLong(tmpConn.getHeaderField("Content-Length"));
		    }
		    catch(Exception e)
		    {
		    	if(SyncUtils.isStringNotEmpty(photoFile.getSize()))
				{
		    		contentLength = Long.parseLong(photoFile.getSize());
				}
		    }
		    
		    DebugLog.log("contentLength: "+contentLength);
		    DebugLog.log("numtotalread: "+numtotalread);
		    
		    // The cache file is written only when the byte count matches the expected length. If
		    // Content-Length is missing or unparseable, the item's own size is the expected
		    // length. When neither gives a positive number, the download is discarded and null is
		    // returned.
		    if(contentLength > 0 && numtotalread == contentLength)
		    {			    	
		    	//rename the completed temp file to the cache file
				tempFile.renameTo(photoThumbCacheFile);
		    }
		    else
	    	{
		    	if (photoThumbCacheFile != null)
			    {
			    	photoThumbCacheFile.delete();
			    }
				photoThumbCacheFile = null;
	    	}   
		} 
		catch (FileNotFoundException e) 
		{
			DebugLog.log(e);
			photoThumbCacheFile.delete();
			photoThumbCacheFile = null;
		}
		catch(MalformedURLException e)
		{
			DebugLog.log(e);
			photoThumbCacheFile.delete();
			photoThumbCacheFile = null;
		}
		catch(IOException e)
		{
			DebugLog.log(e);
			photoThumbCacheFile.delete();
			photoThumbCacheFile = null;
		}
		finally 
		{
			try 
			{
				// After a successful rename the temp file no longer exists, so this removes only
				// partial or rejected downloads.
				if (tempFile != null && tempFile.exists()) 
				{
					tempFile.delete();
				}
				if (outStream != null)
				{
					outStream.close();
					outStream=null;
				}
				
				if (tmpIn != null) 
				{
					tmpIn.close();
					tmpIn=null;
				}
						
				if (tmpConn != null) 
				{
					tmpConn.disconnect();
					tmpConn = null;
				}
			}
			catch (Exception e) 
			{
				DebugLog.log(e);
			}
		}	
		
		return photoThumbCacheFile;
    }
    
    private static String replaceBlank(String name)
    {
    	// URLEncoder encodes spaces as "+". Turning them into "%20" affects only spaces, because a
    	// literal plus is already encoded as "%2B".
    	if(name.contains("+"))
		{
			name = name.replace("+", "%20");
		}
    	return name;
    }
    
    /*
     * Rotates the bitmap according to the EXIF orientation of the file and saves the rotated result back to the file.
     */
    public static Bitmap rotationPhoto(Bitmap bm, File file)
    {
     	ExifInterface exif = null;
     	int orientation;
     	
     	try 
     	{
            exif = new ExifInterface(file.getPath());
        } 
     	catch (IOException e) 
        {
        	DebugLog.log(e);
        	return bm;
        }
        
        // Only 90 and 270 degree tags are handled; any other value returns the bitmap unchanged.
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        
        if(orientation == ExifInterface.ORIENTATION_ROTATE_90)
        {
        	Matrix matrix = new Matrix();
            matrix.setRotate(90);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            // The rotated image is written back over the cached file as a JPEG at quality 100.
            saveFile(file, bm);
        }
        else if(orientation == ExifInterface.ORIENTATION_ROTATE_270)
        {
        	Matrix matrix = new Matrix();
            matrix.setRotate(-90);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            saveFile(file, bm);
        }
        
        return bm;
    }
    
    private static void saveFile(File file, Bitmap bm) 
    {
    	try
    	{
	        FileOutputStream out = new FileOutputStream(file);
	        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        out.close();
    	}catch(Exception e)
    	{
    		DebugLog.log(e);
    	}
    }
    
    /**
     * A limit of 0 means no limit, and a missing download folder passes. Otherwise the folder's
     * current size plus the new file must not exceed the configured limit.
     */
    public static boolean checkDownloadFolderAvailableSizeFromIndex(Context context, long fileSize,
			int index)
	{
    	File sdDir = new File(SystemConfig.getDownloadPath(context));

		if (sdDir.exists()) 
		{
			String limit_value[]=context.getResources().getStringArray(R.array.limit_value);
			long configAvilavle = Long.parseLong(limit_value[index]);
			StatFs stat = new StatFs(sdDir.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    
		    long pathSize = 0;
		    
		    try 
		    {	
		        pathSize = QCL_FileSizeConvert.getFileListSize(sdDir);
			}
		    catch (Exception e) 
		    {
				DebugLog.log(e);
			}
		    
		    //判斷空間是否足夠
		    if (fileSize + pathSize > configAvilavle && configAvilavle != 0)
		    {	
		    	DebugLog.log("adjustSize: "+fileSize+", pathSize: "+pathSize+", configavailable: "+configAvilavle);
		        return false;	
		    }
		}
	    
		return true;
	}
    
    /**
     * Returns true when the file should not be taken: there is not enough space, it is 2 GB or
     * more and does not fit, or an exception occurred. Returns false only when both checks pass.
     * An empty size counts as 0 bytes.
     */
    public static boolean checkFile(Context context, FileItem file)
    {
    	try
		{
    		long fileSize = 0;
    		if(SyncUtils.isStringNotEmpty(file.getSize()))
    		{
    			fileSize = Long.parseLong(file.getSize());
    		}
    		if(hasAvailableSize(context, file.getName(), fileSize))
    		{
    			if(isFileSizeOverLimitation(context,file))
    				return true;
    			else
    				return false;
    		}else
    		{
    			return true;
    		}
		}
    	catch(Exception e)
    	{
    		DebugLog.log("Exception: "+e.toString());
    		return true;
    	}
    }
    /**
     * The limit comes from the "limit_value" array at the index saved under "folder_size"; a value
     * of 0 means no limit. When the limit is below the free space, it replaces the free space. In
     * that case the folder's current contents plus the new file must fit. For example, a 1 GB
     * limit, 700 MB already stored and a 400 MB file gives 1.1 GB, which fails. If free space is
     * below the limit, or there is no limit, only the file is compared with free space. A missing
     * download folder always fails. Each failure shows a toast.
     */
    public static boolean hasAvailableSize(Context context, String filename, long fileSize)
    {
    	boolean result=true;
    	File sdDir = new File(SystemConfig.getDownloadPath(context));
    	SharedPreferences pref = context.getSharedPreferences("qsync_preferences", 0);
    	int selectIndex = pref.getInt("folder_size", 0);
    	long limitSize=Long.parseLong(context.getResources().getStringArray(R.array.limit_value)[selectIndex]);
    	
		if (sdDir.exists()) 
		{
			StatFs stat = new StatFs(sdDir.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    long availableSize = blockSize * availableBlocks;
		    long pathSize =0;
		    if(limitSize != 0 && limitSize < availableSize)
		    {
		    	availableSize = limitSize;
		    }
		    
		    try {
			    pathSize = FileSizeConvert.getFileSize(sdDir);
			} catch (Exception e) 
			{
				DebugLog.log(e);
			}
		    if(filename == null)
		    	filename="";
		    if(limitSize != 0)
		    {
		    	if(limitSize <= availableSize){
		    		if(fileSize + pathSize > availableSize )
				    {
				    	result = false;
				    	CommonResource.showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
				    }
		    	}else{
		    		if(fileSize > availableSize )
				    {
				    	result = false;
				    	CommonResource.showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
				    }
		    	}
		    }
		    else if (fileSize > availableSize)
		    {	
		    	result = false;
		    	CommonResource.showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
		    }
		} else
		{
			result = false;
			CommonResource.showToastInMainThread(context, context.getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT);
		}
    	return result;
    }
   
    public static boolean isFileSizeOverLimitation(Context context,final FileItem fileItem)
    {	
    	boolean isOverLimitation = false;
    	if(context == null || fileItem == null || isFolderType(fileItem.getType()))
    	{
    		return false;
    	}
    	// A file of 2 GB or more is tested by seeking to its last byte in a scratch file and
    	// writing one byte. Any failure there means the download folder cannot hold a file that
    	// large. For example, 3,000,000,000 bytes seeks to offset 2,999,999,999.
    	long totalLength = Long.parseLong(fileItem.getSize());
    	// This is 2^31 bytes; anything smaller is never tested.
    	final long twoGB = 2147483648l;
    	if (totalLength < twoGB)
    	{
    		return false;	//it is normal File Size
    	}
    	String traceFilePath = SystemConfig.getDownloadPath(context)+"fileSizeOverLimitation";
    	try 
    	{
    		RandomAccessFile raf = new RandomAccessFile(traceFilePath, "rws");
    		raf.seek(totalLength - 1);
    		raf.writeByte(255);
    		raf.close();
		}
    	catch (FileNotFoundException e) 
    	{
			isOverLimitation = true;
			e.printStackTrace();
		}
    	catch (IllegalArgumentException e) 
    	{
			isOverLimitation = true;
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			isOverLimitation = true;
			e.printStackTrace();
		} 
    	finally 
    	{
    		// The scratch file is deleted whether or not the write succeeded.
    		QCL_File traceFile = new QCL_File(context, traceFilePath);
        	traceFile.delete();
		}
    	if(isOverLimitation)
    	{
    		try 
    		{
	        	// The toast is shown from a new thread that prepares its own Looper, so this
	        	// method can be called off the main thread.
	        	Thread t = new Thread()
	        	{
				  public void run() 
				  {
					  Looper.prepare(); //For Preparing Message Pool for the child Thread
					  Toast.makeText(context, fileItem.getName() + " file size is over limitation !!", Toast.LENGTH_SHORT).show();
					  Looper.loop(); //Loop in the message queue
				  }
				};
	
				t.start();
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return isOverLimitation;
    }  
    
 
    public static boolean checkDownloadFolderAvailable(Context context)
	{	
        try
		{
        	File sdDir = new File(SystemConfig.getDownloadPath(context));
        
        	if (sdDir.exists()) 
    		{
    		    return true;
    		}
    		else
    		{
    			Toast.makeText(context, context.getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT).show();
    			return false;
    		}
		}
        catch(Exception e)
        {
        	DebugLog.log(e);
         	
	    	return false;
	    }
	}
    
    /**
     * Slashes in the current folder become dashes to give one flat cache name. Server "nas",
     * folder "/Photos/Trip" and file "a.jpg" give "nas-Photos-Trip-a.jpg".
     */
    private static String getCachePhotoThumbName(QCL_Session session, FileItem photoFile)
    {
    	String currentFolder = getCurrentFolderPath().replace("/", "-");
    	
        return session.getServerName() + currentFolder + "-" + photoFile.getName();
    }
    
    public static boolean checkFileSupportStreaming(FileItem file)
    {
    	boolean returnValue = false;
    	
    	// The extension is lower-cased, so the type lists need lowercase keys.
    	String fileExtension = file.getExtension().toLowerCase();
    	
    	if (AUDIO_TYPE_LIST.get(fileExtension) != null || VIDEO_TYPE_LIST.get(fileExtension) != null)
		{
	    	returnValue = true;   	 	
		}
    	
    	return returnValue;
    }
    
    /**
     * Type 2 always uses the original HTTP path. Type 3 uses real-time transcoding only when the
     * file reports "1". Every other type looks up an offline transcoded copy. An empty result
     * falls back to the original HTTP path.
     */
    public static String getTranscodingFilePath(FileItem file, int transcodeType)
    {
    	String path = "";
    	String hwypath = file.getHttpPath();
    	String qualityType = "";
    	
    	switch(transcodeType)
    	{
	    	case 2: // original file
	    		path = file.getHttpPath();
	    		break;
    		
	    	case 3: // real time transcoding
	    		if(file.getSupportRealTimeTranscoding().equals("1"))
	    		{
		    		path = getRealTimeTranscodingPath(file);
	    		}
	    		break;
	    		
    		default:
    			path = getOfflineTranscodedPath(file, transcodeType);
    			break;
    	}
    	
    	if (path.equals(""))
    	{
    		path = file.getHttpPath();
    	}
    	
    	// The quality label is used only for the log and the debug toast below.
    	if (SystemConfig.VIDEO_QUALITY_RULE == 0)
     	{
     		qualityType = "360P";
     	}
     	else if (SystemConfig.VIDEO_QUALITY_RULE == 1)
     	{
     		qualityType = "720P";
     	}
     	else if (SystemConfig.VIDEO_QUALITY_RULE == 2)
     	{
     		qualityType = "Original";
     	}
     	else if (SystemConfig.VIDEO_QUALITY_RULE == 3)
     	{
     		qualityType = "Real time";
     	}
     	
     	DebugLog.log("Video quality: "+qualityType+ " path: "+path);
     	
     	ConfigDebugToast.show(mContext, "Video quality: "+qualityType+ " path: "+path, Toast.LENGTH_LONG);
    	
    	return path;
    }
}
