/*
 * Configures Glide with a 20 MB disk cache in a "glide" folder under the app's cache directory and
 * a 20 MB in-memory cache, leaving component registration to the base module.
 */
package com.zendavel.qsyncpro.common.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;
import com.lanmetro.glide.QBU_GlideModule;

/**
 * For extend Glide function.
**/
public final class CustomGlideModule extends QBU_GlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder)
    {
        // The same value sizes both the disk cache and the memory cache: 1024 * 1024 * 20 =
        // 20,971,520 bytes.
        int memoryCacheSizeBytes = 1024 * 1024 * 20; // 20mb
        builder.setDiskCache(new DiskLruCacheFactory(context.getCacheDir().getAbsolutePath(), "glide", memoryCacheSizeBytes));
        builder.setMemoryCache(new LruResourceCache(memoryCacheSizeBytes));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry)
    {
        //register model loader
        super.registerComponents(context, glide, registry);
    }
}
