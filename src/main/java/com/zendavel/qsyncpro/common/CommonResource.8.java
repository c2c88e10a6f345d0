package com.zendavel.qsyncpro.common;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.settings.SettingsManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_VlinkInfoConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_ABI_Helper;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import org.talraren.util.FileSizeConvert;

public class CommonResource
{
    private static Context  mContext            = null;

    //Auto offline file
    /**
     * check available memory and file size
     * @param context context
     * @param fileItem given fileItem
     * @return {boolean}
     */
    @Deprecated
    public static boolean checkFileForOffline(Context context, FileItem fileItem)
    {
        // Stays 0 when the item has no size, so only the free-space check applies to it.
        long fileItemSize = 0;
        try
        {
            if(SyncUtils.isStringNotEmpty(fileItem.getSize())) {
                fileItemSize = Long.parseLong(fileItem.getSize());
            }
            // Returns true when the file should NOT be taken offline: no room, over the size
            // limit, or any exception.
            if(!hasAvailableSizeForOffline(context, fileItem.getName(), fileItemSize))
            {
                return true;
            }
            else if(CommonResource.isFileSizeOverLimitationForOffline(context, fileItem))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(Exception e)
        {
            DebugLog.log("Exception: " + e.toString());
            return true;
        }
    }

    /**
     * A file size option for file size smaller than choosed Size.
     * @param context context
     * @param filename filename(for toast message)
     * @param fileSize the file size
     * @return boolean
     */
    public static boolean hasAvailableSizeForOffline(Context context, String filename, long fileSize)
    {
        File offlineStorage = new File(SystemConfig.getOfflineFileDestPath(context));

        // 0 means no custom limit; otherwise it caps offline storage below the device's free
        // space.
        long custom_size = SettingsManager.getInstance().getQsyncStorageInfo().internalSDSelectSize;
        if (offlineStorage.exists())
        {
            StatFs stat = new StatFs(offlineStorage.getPath());
            // Both factors are cast to long before multiplying so large volumes do not overflow
            // int.
            long available_size = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();

            long final_available_size = 0;
            // The effective limit is the smaller of the custom limit and the free space.
            if (custom_size == 0 || custom_size >= available_size)
                final_available_size = available_size;
            else
                final_available_size = custom_size;

            long total_offline_size = 0;
            try
            {
                total_offline_size = FileSizeConvert.getFileSize(offlineStorage);
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }
            if (filename == null)
                filename = "";

            if (custom_size != 0)
            {
                // When the custom limit is in force, files already stored offline count against
                // it. Example: limit 10 GB, stored 8 GB, new file 3 GB gives 11 > 10, so it is
                // refused.
                if (custom_size <= available_size)
                {
                    if (fileSize + total_offline_size > final_available_size)
                    {
                        showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
                        return false;
                    }
                }
                else
                {
                    // Free space is below the custom limit, and it already excludes stored files,
                    // so only the new file is compared.
                    if (fileSize > final_available_size)
                    {
                        showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
                        return false;
                    }
                }
            }
            else
            {
                if (fileSize > final_available_size)
                {
                    showToastInMainThread(context, filename + " " + context.getString(R.string.str_out_of_space), Toast.LENGTH_SHORT);
                    return false;
                }
            }

            return true;
        }

        // The offline folder does not exist, so nothing can be stored.
        showToastInMainThread(context, context.getString(R.string.str_no_available_storage), Toast.LENGTH_SHORT);

        return false;
    }

    /**
     * Show the toast in main thread.
     * @param context context
     * @param text toast text
     * @param toast_length toast length
     */
    public static void showToastInMainThread(final Context context, final CharSequence text, final int toast_length)
    {
        // Posting to the main looper lets worker threads show a toast.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, toast_length).show();
            }
        });
    }

    public static boolean isFileSizeOverLimitationForOffline(final Context context, final FileItem fileItem)
    {
        boolean overLimitation = false;
        if (context == null || fileItem == null || CommonResource.isFolderType(fileItem.getType()))
            return false;

        // The size must parse as a decimal long; an empty or null size throws here, outside the
        // try below.
        long callbackLength = Long.parseLong(fileItem.getSize());
        // Files under 2^31 bytes (2147483648) are accepted without probing the storage.
        if (callbackLength < 2147483648L) //< 2GB
            return false;

        String tempFile = SystemConfig.getOfflineFileDestPath(context)+"fileSizeOverLimitation";
        try
        {
            // Probe: seeking to size - 1 and writing one byte asks the file system for a file of
            // the full length. Any failure counts as over the limit.
            RandomAccessFile raf = new RandomAccessFile(tempFile, "rws");
            raf.seek(callbackLength - 1);
            raf.writeByte(0xff);
            raf.close();
            overLimitation = false;
        }
        catch (FileNotFoundException e)
        {
            DebugLog.log(e);
            overLimitation = true;
        }
        catch (IllegalArgumentException e)
        {
            DebugLog.log(e);
            overLimitation = true;
        }
        catch (IOException e)
        {
            DebugLog.log(e);
            overLimitation = true;
        }
        finally
        {
            // Runs on success and failure, so the probe file never stays in the offline folder.
            new File(tempFile).delete(); //Delete exist temp file
        }

        if (overLimitation)
        {
            try
            {
                // The toast is shown from a new thread that prepares its own Looper, since this
                // method may run off the main thread.
                Thread toast = new Thread()
                {
                    public void run()
                    {
                        Looper.prepare(); //For Preparing Message Pool for the child Thread
                        String message = fileItem.getName()+" file size is over limitation !!";
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        Looper.loop(); //Loop in the message queue
                    }
                };
                toast.start();
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }
        }

        return overLimitation;
    }

    /**
     * Whether the top task belongs to this app.
     * @param context context
     * @return boolean
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is fetched; its package is compared ignoring case.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        if (taskInfo.isEmpty())
        {
            return false;
        }
        else
        {
            ComponentName componentInFrontActivity = taskInfo.get(0).topActivity;
            if (componentInFrontActivity.getPackageName().equalsIgnoreCase(context.getPackageName()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public static boolean isAppRunning(Context context, String nameSpace)
    {
        boolean isRunning = false;
        ActivityManager manager= (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 100 tasks. The match is a substring of the base activity's package, so a
        // partial name also matches.
        List<ActivityManager.RunningTaskInfo> appList=manager.getRunningTasks(100);
        for(ActivityManager.RunningTaskInfo runInfo:appList)
        {
            if (runInfo.baseActivity.getPackageName().contains(nameSpace))
            {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
    public static boolean is360ViewerEnable(Context context)
    {
        boolean is360ViewerEnable = false;
        // x86_64 devices never get the 360 viewer, whatever the preference says.
        boolean is86ABIDevice = QCL_ABI_Helper.isSupported("x86_64");
        if (is86ABIDevice)
            return false;
        try
        {
            // Defaults to enabled when the preference was never set. If reading it throws, the
            // result stays false.
            is360ViewerEnable = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("show_viewer360", true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return is360ViewerEnable;
    }

    public static boolean isOnlySupportOriginalDisplay(QCL_Session session)
    {
        try
        {
            String modelName = session.getServer().getModelName();
            return QCL_QNAPCommonResource.isQboat(modelName);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        return false;
    }

    public static void setVectorIconColor(Context mContext, ImageView mImageView, int ori_colorId) {
        DrawableCompat.setTint(mImageView.getDrawable(), ContextCompat.getColor(mContext, ori_colorId));
    }

    public static boolean canEnableChromecastFunction(QCL_Session session) {
       return true;
    }

    public static interface IProgressCallback
    {
        public void onProgress(int percentage);
    }

    public static boolean init()
    {
        return true;
    }

    public static boolean isNetworkMediaDevice(int productVersion)
    {
        return ((productVersion == 2) ||
                (productVersion == 3) ||
                (productVersion == 6) ||
                (productVersion == 7) ||
                (productVersion == 8) ||
                (productVersion == 9) ||
                (productVersion == 10) ||
                (productVersion == 11));
    }

    /**
     * Maps quality codes 1 to 5 to heights 240, 360, 480, 720 and 1080. Unknown codes give 240.
     */
    private static int transferVideoResolutionDefineToReal(int videoQuality)
    {
        int realQuality = 240;
        switch (videoQuality)
        {
            case 1:
                realQuality = 240;
                break;
            case 2:
                realQuality = 360;
                break;
            case 3:
                realQuality = 480;
                break;
            case 4:
                realQuality = 720;
                break;
            case 5:
                realQuality = 1080;
                break;
            default:
                break;
        }
        return realQuality;
    }

    static public class UpdateDomainListThread extends Thread
    {
        Context                 context             = null;
        QBW_ServerController    controller          = null;
        String                  serverID            = null;
        QCL_Session             session             = null;
        private int gotoWhichLogin = 0;

        private QBW_CommandResultController mCommandResultController = null;
        public UpdateDomainListThread(Context context, QBW_ServerController controller, String serverID, QCL_Session session, int gotoWhichLogin, QBW_CommandResultController commandResultCtrl)
        {
            this.context       = context;
            this.controller    = controller;
            this.serverID      = serverID;
            this.session       = session;
            this.gotoWhichLogin = gotoWhichLogin;
            this.mCommandResultController = commandResultCtrl;
        }

        @Override
        public void run()
        {
            super.run();
            try
            {
                QCL_Server server   = controller.getServer(serverID);
                VlinkController1_1 mVlinkController = null;
                // A vlink host name with no vlink id yet means the cloud info must be fetched
                // once. The device and vlink ids are stored on the server.
                if(!QCL_QNAPCommonResource.getVlinkHostName(server).isEmpty() && server.getVlinkId().isEmpty()){
                    QBW_VlinkInfoConfiguration vlinkConf = new QBW_VlinkInfoConfiguration.Builder()
                            .setServer(server)
                            .setLoginStatusListener(null)
                            .setContext(context).build();
                    mVlinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkInfo(vlinkConf, mCommandResultController, true);
                    if (mVlinkController != null) {
                        server.setDeviceId(mVlinkController.getSearchDeviceId());
                        server.setVlinkId(mVlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                    }
                }else {
                    // Otherwise the vlink controller already held by the command result controller
                    // is reused, if there is one.
                    if(mCommandResultController!= null)
                        mVlinkController = mCommandResultController.getVlinkController();
                }
                String[]  domainList    = ListController.getDomainList(session, null);

                String ConfirmResult = "";
                // The same-NAS check runs only until it has once been confirmed. An empty result
                // means no warning.
                if(!session.getServer().isSameNasConfirmSuccess()){
                    ConfirmResult = checkIsSameNAS(context, server, domainList);
                }
                // With no warning the server list is updated at once. Otherwise the update is left
                // to the confirm dialog, which gets the same data.
                if(ConfirmResult.isEmpty()) {
                    updateServerList(context, server, server, session, serverID, domainList,mVlinkController);
                }else{
                    String title = context.getResources().getString(R.string.warning);
                    showConfirmDialog(context, title, ConfirmResult, server, server, session, serverID, domainList,gotoWhichLogin, mCommandResultController);
                }
            }
            catch(Exception e)
            {
                DebugLog.log("Exception: " + e.toString());
            }
        }
    }

    static public class UpdateDomainListExtThread extends UpdateDomainListThread
    {
        public UpdateDomainListExtThread(Context context, QBW_ServerController controller, String serverID, QCL_Session session, int gotoWhichLogin, QBW_CommandResultController commandResultCtrl)
        {
            super(context, controller, serverID, session, gotoWhichLogin,commandResultCtrl);
        }

        @Override
        public void run()
        {
            // Does not call the parent run, so neither the same-NAS check nor the dialog happens
            // here.
            QCL_Server server   = controller.getServer(serverID);
            // One-element array used as an out parameter that reports whether the CGI answered.
            boolean[] isCgiResponse    = new boolean[1];
            String[]  domainList    = ListController.getDomainList(session, isCgiResponse);
            DebugLog.log("211001 - UpdateDomainListExtThread, isCgiResponse:"+isCgiResponse[0]);

            VlinkController1_1 mVlinkController = QBW_CloudLinkInfoManager.getInstance().getVlinkControllerByServer(server);
            // Cloud data is used only when the CGI gave no answer and a cached vlink controller
            // exists for this server.
            if(!isCgiResponse[0] && mVlinkController!=null) {
                CloudDeviceConnectionInfo cloudDeviceConnectionInfo = mVlinkController.getCloudDeviceConnectionInfo();
                server.setDeviceId(mVlinkController.getSearchDeviceId());
                if (cloudDeviceConnectionInfo != null) {
                    server.setVlinkId(cloudDeviceConnectionInfo.getVlinkId());
                    if(cloudDeviceConnectionInfo.getWanIpV4List().size()>0) {
                        String wanIp = (String) cloudDeviceConnectionInfo.getWanIpV4List().get(0);
                        if (wanIp != null && !wanIp.equals(server.getExternalIP())) {
                            server.setExternalIP(wanIp);
                            // Slot 3 is rewritten with the new WAN IP, in step with the external
                            // IP on the server. This assumes the list has at least four entries.
                            domainList[3] = wanIp;
                            DebugLog.log("211001 - get wanIp:" + wanIp);
                        }
                    }
                    // An empty DDNS list leaves the server's existing list untouched.
                    if(cloudDeviceConnectionInfo.getDdnsList().size()>0) {
                        server.setDdnsList(cloudDeviceConnectionInfo.getDdnsList());
                    }
                }
            }
            updateServerList(context, server, server, session, serverID, domainList,mVlinkController);
        }
    }

}
