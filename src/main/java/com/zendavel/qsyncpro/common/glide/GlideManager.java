/*
 * Wraps Glide behind a lazily created singleton that hands out request builders decoding to
 * BitmapDrawable with resource-level disk caching. It also installs an OkHttp client built from an
 * SSL certificate for URL loads, and clears requests and caches. Memory clearing is posted to the
 * main thread and disk clearing runs on a new thread, matching the thread Glide requires for each.
 */
package com.zendavel.qsyncpro.common.glide;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.Target;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qsyncpro.QsyncApplication;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class GlideManager {
    private static GlideManager instance=null;
    private GlideManager(){
    }
    public static GlideManager getInstance(){
        if(instance==null)
            instance=new GlideManager(); return instance;
    }
    public RequestBuilder<?> getGlideInstance(Context context){
        return getGlideInstance(context,true);
    }

    private synchronized RequestBuilder<?> getGlideInstance(Context context, boolean useMemoryCache){
        // useMemoryCache is inverted into Glide's skipMemoryCache flag; the public overload passes
        // true, so memory caching stays on.
        return getGlideInstance(context, BitmapDrawable.class,DiskCacheStrategy.RESOURCE,!useMemoryCache);
    }
    private synchronized RequestBuilder<?> getGlideInstance(Context context, Class<?> resourceclass, DiskCacheStrategy diskCacheStrategy, boolean skipMemoryCache){
        // Every builder request raises the memory category to HIGH for the whole Glide instance,
        // not just for this request.
        Glide.get(context).setMemoryCategory(MemoryCategory.HIGH);
        return Glide.with(context)
                .as(resourceclass)
                .diskCacheStrategy(diskCacheStrategy)
                .skipMemoryCache(skipMemoryCache);

    }
    public void setSSLCertification(Context context,String sslCertificate) {
        OkHttpClient client = QtsHttpConnection.generateSSLOkHttpClient(sslCertificate, true, 60000);
        // prepend puts this loader ahead of the GlideUrl-to-InputStream loaders already
        // registered, so later URL loads use this client. Each call adds another loader in front
        // of the earlier ones.
        Glide.get(context).getRegistry().prepend(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

    public void clearMemoryCache(String key){

    }

   public void clearGlideCache(){
       // Uses the application context and runs on the calling thread, unlike clearMemoryCacheAll,
       // which posts its work to the main looper.
       Glide.get(QsyncApplication.mAppContext).clearMemory();
    }



    public void cancelDisplayTask(Context context, View targetView){
        Glide.with(context).clear(targetView);
    }
    public void cancelDisplayTask(Context context, Target<?> target){
        Glide.with(context).clear(target);
    }
    public void clearMemoryCacheAll(Context context){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearMemory();
            }
        });
    }
    public void clearDiscCache(Context context){     // this requires to run on other thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();

            }
        }).start();
    }

}
