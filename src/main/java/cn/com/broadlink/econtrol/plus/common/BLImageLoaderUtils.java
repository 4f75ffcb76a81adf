/*
 * Wraps the process-wide universal-image-loader instance with one set of display options: memory
 * and disk caching, and RGB_565 bitmaps. The constructor builds those options first, because the
 * loader's configuration also takes them as its defaults. Every display and sync load passes the
 * same options explicitly. Callers use the lib's ImageLoadingListener type, and toLoaderListener
 * converts it to the loader's own listener type on each call.
 */
package cn.com.broadlink.econtrol.plus.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.ImageLoadingListener;
import com.broadlink.lib.imageloader.download.HttpHeaderFactoryer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's image loader: universal-image-loader, set up once with memory and disk caches and the
 * cloud's headers on every download.
 */
public class BLImageLoaderUtils {

    /**
     * Built lazily by the synchronized getInstence, so only the first caller's context is ever
     * used, and only its application context.
     */
    private static BLImageLoaderUtils mInstance;

    private final ImageLoader         mImageLoader;

    private final DisplayImageOptions mOptions;

    private BLImageLoaderUtils(Context context) {
        // RGB_565 takes 2 bytes per pixel against the 4 of ARGB_8888, so a 100x100 image costs
        // 20,000 bytes instead of 40,000, but it has no transparency.
        mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        mImageLoader = ImageLoader.getInstance();
        // The ImageLoader instance is shared by the whole process and can be initialised only
        // once. If other code initialised it first, that configuration stays in force, and this
        // downloader and these defaults are not installed.
        if (!mImageLoader.isInited()) {
            // The application context keeps the process-wide loader from holding a reference to
            // the caller's Activity.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .imageDownloader(new HttpHeaderFactoryer(context.getApplicationContext()))
                    .defaultDisplayImageOptions(mOptions).build();
            mImageLoader.init(config);
        }
    }

    public static synchronized BLImageLoaderUtils getInstence(Context context) {
        if (mInstance == null) {
            mInstance = new BLImageLoaderUtils(context);
        }
        return mInstance;
    }

    /**
     * Shows the picture at the URL (http, file://, assets://, drawable://) in the view; the
     * listener (may be null) hears how it goes.
     */
    public void displayImage(String url, ImageView imageView, ImageLoadingListener listener) {
        // A null listener is passed on as null, so the loader reports to no one.
        mImageLoader.displayImage(url, imageView, mOptions, toLoaderListener(listener));
    }

    /**
     * Shows the picture file at the path in the view.
     */
    public void displayLocalImage(String path, ImageView imageView, ImageLoadingListener listener) {
        displayImage("file://" + path, imageView, listener);
    }

    /**
     * Loads the picture file at the path; null when it cannot be read.
     */
    public Bitmap loadImageSync(String path) {
        return mImageLoader.loadImageSync(path.contains("://") ? path : "file://" + path, mOptions);
    }

    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener toLoaderListener(
            final ImageLoadingListener listener) {
        if (listener == null) {
            return null;
        }
        // An object that implements both listener interfaces is returned unchanged, without a
        // wrapper.
        if (listener instanceof com.nostra13.universalimageloader.core.listener.ImageLoadingListener) {
            return (com.nostra13.universalimageloader.core.listener.ImageLoadingListener) listener;
        }
        return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                    com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                // The loader's FailReason is rebuilt as the lib's type from its failure type and
                // cause before the caller's listener sees it.
                listener.onLoadingFailed(imageUri, view, new FailReason(failReason.getType(), failReason.getCause()));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(imageUri, view);
            }
        };
    }
}
