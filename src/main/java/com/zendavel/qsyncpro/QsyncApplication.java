/*
 * Starts process-wide services when the application is created and keeps its context in a static
 * field for other classes. onCreate sets up logging and debug flags first, then reads the package
 * version, starts the cloud, image, session and database helpers and installs Conscrypt as the
 * first security provider, then loads common resources and settings. A lifecycle callback hands
 * each resumed activity to the dialog manager. getVersion and getCastManager read values set in
 * onCreate, so before it they see their defaults.
 */
package com.zendavel.qsyncpro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDexApplication;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.glide.GlideManager;
import com.zendavel.qsyncpro.database.base.QsyncProSQLiteDatabaseManager;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.cloud.QBW_CloudLinkInfoManager;
import com.lanmetro.base.wrapper.qid.QBW_QidHelper;
import com.lanmetro.common.library.startupwizard.QCL_NewPrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import com.lanmetro.debugtools.LogReporter;

import java.security.Security;

import org.conscrypt.Conscrypt;

public class QsyncApplication extends MultiDexApplication {
    /**
     * Set at the start of onCreate; null until the application is created.
     */
    public static Context mAppContext;
    /**
     * Copies BuildConfig.DEBUG, which is false in the BuildConfig shown; when true, onCreate
     * forces debug logging on.
     */
    private static boolean isForceTurnOnDebugLog = BuildConfig.DEBUG;
    /**
     * Returned by getVersion until onCreate reads the package version name, and kept if that
     * lookup fails.
     */
    private static String mVersion = "1.0.0";
    private static String APPLICATION_ID;
    public MutableLiveData<Boolean> mUserAcceptLiveData = new MutableLiveData<>();

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();

        try {
            try {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }catch (Exception e){
                DebugLog.log(e);
            }
            // The listener reacts only to acceptance: it then ties the log reporter setting to the
            // cloud controller's log recording, starting or stopping it on each change and
            // restarting it after a log clean if reporting is still enabled.
            QCL_NewPrivacyUtil.setUserAcceptListener(mAppContext, isAccept -> {
                if (isAccept) {
                    LogReporter.setStateChangeListener(new LogReporter.StateChangeListener() {
                        @Override
                        public void onSettingChange(boolean newValue) {
                            if (newValue) {
                                CloudAPIController.getInstance().startRecordLog(mAppContext);
                            } else {
                                CloudAPIController.getInstance().stopRecordLog();
                            }
                        }

                        @Override
                        public void onAfterCleanLog() {
                            boolean logReorterEnabled = LogReporter.getLogReorterEnabled(mAppContext);
                            if (logReorterEnabled) {
                                CloudAPIController.getInstance().startRecordLog(mAppContext);
                            }
                        }
                    });
                }
            });
            QnapDeviceIcon.initContext(getApplicationContext());
            QnapDeviceIcon.setChina(QCL_RegionUtil.isInChina(getApplicationContext()));
            // Debug mode is built in three steps and the last wins: debuggable build or alpha
            // site, then passed through DebugLog.isEnableDebugMode, then forced on by
            // isForceTurnOnDebugLog; only the final value reaches DebugLog and DebugToast.
            SystemConfig.ENABLE_INTERNAL_DEBUG_MODE = (((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) || (VlinkController1_1.useAlphaSite()));
            SystemConfig.SYSTEM_DEBUG_MODE = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            SystemConfig.ENABLE_INTERNAL_DEBUG_MODE = DebugLog.isEnableDebugMode(getApplicationContext(), SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);

            if (isForceTurnOnDebugLog) {
                String logReportFilter = getString(R.string.DEBUG_LOG_FILTER);
                LogReporter.setLogReorter(getApplicationContext(), true, logReportFilter);
                SystemConfig.ENABLE_INTERNAL_DEBUG_MODE = true;
            }
            DebugLog.setEnable(getApplicationContext(), SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);
            DebugToast.setEnable(SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);
            // If this lookup throws NameNotFoundException, the rest of this block is skipped,
            // including the cast id, database setup and the Conscrypt provider, while the resource
            // and settings loading below still runs.
            PackageInfo pInfo = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
            mVersion = pInfo.versionName;
            QsyncApplication.APPLICATION_ID = "CC1AD845";
            QCL_QNAPCommonResource.updateMyqnapcloudDefString(getApplicationContext());
            QBW_QidHelper.updateAllQIDInfoByThread(getApplicationContext());
            DebugLog.log("Qsync version name: " + pInfo.versionName);
            DebugLog.log("Qsync version code: " + pInfo.versionCode);
            DebugLog.log("Qsync build time: " + getString(R.string.BUILD_TIME));
            DebugLog.log("Android SDK: " + Build.VERSION.SDK_INT);
            // Turns off HTTP keep-alive for connections made through the platform URL connection
            // classes.
            System.setProperty("http.keepAlive", String.valueOf(false));
            QBW_CloudLinkInfoManager.getInstance().init(getApplicationContext());
            GlideManager.getInstance().getGlideInstance(this);
            QBW_SessionManager.setSupportQuickChangeIp(true);
            QsyncProSQLiteDatabaseManager.initDatabase(getApplicationContext());
            // Opens the readable database once on a background thread after initDatabase, so that
            // first open does not run on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    QsyncProSQLiteDatabaseManager.getInstance(QsyncApplication.this).getReadableDatabase();
                }
            }).start();
            try {
                // Position 1 makes Conscrypt the most preferred provider; a failure is printed and
                // startup continues.
                Security.insertProviderAt(Conscrypt.newProvider(), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
        }

        DebugLog.log("init CommonResource");
        // The context must be set before CommonResource.init runs.
        CommonResource.setContext(this);
        CommonResource.init();
        SystemConfig.loadSettings(this);

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Keeps the dialog manager pointed at the most recently resumed activity.
                QBU_DialogMgr.getInstance().setTopActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static String getVersion() {
        return mVersion;
    }

    /**
     * Uses the id set in onCreate; before that, or if onCreate skipped that step, null is passed.
     */
    public static ChromeCastManager getCastManager(Context context) {
        return ChromeCastManager.initialize(context, APPLICATION_ID);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
