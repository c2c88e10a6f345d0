/*
 * Lets Glide load a device icon from a DeviceIconModelNameWrapper. The registered factory yields a
 * loader, the loader pairs the model's cache key with a fetcher, and the fetcher opens the icon
 * file as a stream that cleanup closes once Glide is done. The icon path is the wrapper's own, or
 * else QnapDeviceIcon's lookup by model name, which may write the bundled icon file first.
 */
package com.lanmetro.glide;

import android.content.Context;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.LibraryGlideModule;
import com.bumptech.glide.signature.ObjectKey;
import com.lanmetro.glidelib.svg.DeviceIconModelNameWrapper;
import com.zendavel.deviceicon.QnapDeviceIcon;
import com.zendavel.deviceicon.imp.IconPath;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registers the library's Glide loaders: DeviceIconModelNameWrapper models load the icon file of
 * their NAS model.
 */
public class QBU_GlideModule extends LibraryGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Prepending means this loader is tried before any loader registered earlier for the same
        // model and data classes.
        registry.prepend(DeviceIconModelNameWrapper.class, InputStream.class, new DeviceIconLoaderFactory());
    }

    private static class DeviceIconLoaderFactory implements ModelLoaderFactory<DeviceIconModelNameWrapper, InputStream> {
        @Override
        public ModelLoader<DeviceIconModelNameWrapper, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // The loader holds no state, so each build simply returns a new one.
            return new DeviceIconLoader();
        }

        @Override
        public void teardown() {
        }
    }

    private static class DeviceIconLoader implements ModelLoader<DeviceIconModelNameWrapper, InputStream> {
        @Override
        public LoadData<InputStream> buildLoadData(DeviceIconModelNameWrapper model, int width, int height, Options options) {
            // The key comes from getCacheKey. A model "TS-453D" with no path gives "DI_TS-453D";
            // with a path, "_" and the path are appended, so different files are cached apart.
            return new LoadData<>(new ObjectKey(model.getCacheKey()), new DeviceIconFetcher(model));
        }

        @Override
        public boolean handles(DeviceIconModelNameWrapper model) {
            // Accepts every wrapper; a missing icon is reported by loadData instead.
            return true;
        }
    }

    private static class DeviceIconFetcher implements DataFetcher<InputStream> {
        private final DeviceIconModelNameWrapper mModel;
        private InputStream mStream;

        DeviceIconFetcher(DeviceIconModelNameWrapper model) {
            mModel = model;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            // Runs on Glide's fetch thread. getPath may read and write files to install the icon
            // there.
            IconPath iconPath = mModel.getIconPath() != null ? mModel.getIconPath() : QnapDeviceIcon.getPath(mModel.getModelName());
            if (iconPath == null || TextUtils.isEmpty(iconPath.path)) {
                // A null or empty path fails the load rather than trying to open an empty file
                // name.
                callback.onLoadFailed(new FileNotFoundException("no icon for model " + mModel.getModelName()));
                return;
            }
            try {
                // The stream is kept in a field so that cleanup can close it after Glide has
                // decoded it.
                mStream = new FileInputStream(iconPath.path);
                callback.onDataReady(mStream);
            } catch (FileNotFoundException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            if (mStream != null) {
                try {
                    mStream.close();
                } catch (IOException e) {
                    // nothing left to release
                }
                // Cleared so that a repeated cleanup does nothing.
                mStream = null;
            }
        }

        /**
         * Left empty: loadData finishes before it returns, so there is no pending work to stop.
         */
        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // LOCAL marks the stream as read from the device, not from the network.
            return DataSource.LOCAL;
        }
    }
}
