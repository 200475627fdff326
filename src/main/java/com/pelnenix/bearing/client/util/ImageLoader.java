package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from urls, files and the assets folder into views and targets (through Glide).
 */
public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Glide reads a path after this prefix as a file in the app's assets.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /** How one load looks; set the fields in an initializer block. */
    public static class Options {
        /** Scale the image to fit inside the view, keeping its proportions. */
        public boolean fitCenter;
        /** Fade the image in over the placeholder. */
        public boolean crossFade;
        /** Show the image at once, without any transition. */
        public boolean dontAnimate;
        /** Shown while loading and when the load fails; 0 for none. */
        public int placeHolderId;
        /**
         * Loads again instead of taking the image from Glide's memory cache.
         */
        public boolean skipMemoryCache;
        /** Null for Glide's own choice. */
        public DiskCacheStrategy diskCacheStrategy;
    }

    private ImageLoader() {
    }

    public static void loadImage(ImageView view, String url) {
        loadImage(view, url, null);
    }

    public static void loadImage(ImageView view, String url, Options options) {
        // A null view loads nothing.
        if (view == null) {
            return;
        }
        // Glide.with(view) ties the load to the view's screen, so it stops when that screen goes.
        RequestBuilder<Drawable> request = Glide.with(view).load(url);
        apply(request, options).into(view);
    }

    public static void loadImage(Target<Drawable> target, String url) {
        loadImage(target, url, null);
    }

    public static void loadImage(Target<Drawable> target, String url, Options options) {
        // A target load is tied to the application context, not to a screen, so it runs until done
        // or cleared.
        RequestBuilder<Drawable> request = Glide.with(getContext()).load(url);
        apply(request, options).into(target);
    }

    /**
     * Loads the loadable into target: from its file when it is on disk, else from its url.
     *
     * @return false when the loadable has neither
     */
    public static boolean loadImage(Target<Drawable> target, ILoadable loadable, Options options) {
        // Either a File or a url String; Glide accepts both as the model.
        Object model = modelFor(loadable);
        if (model == null) {
            return false;
        }
        RequestBuilder<Drawable> request = Glide.with(getContext()).load(model);
        apply(request, options).into(target);
        return true;
    }

    /**
     * Loads a bundled loadable from the app's assets folder into view.
     *
     * @return false when the loadable has no asset path
     */
    public static boolean loadImageFromAssetsFolder(ImageView view, ILoadable loadable) {
        if (view == null || loadable == null || TextUtils.isEmpty(loadable.getAssetPath())) {
            return false;
        }
        String path = loadable.getAssetPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        Glide.with(view).load(ASSET_PREFIX + path).into(view);
        return true;
    }

    /** Loads the url as a Bitmap, e.g. for a notification's large icon. */
    public static void loadImageAsBitmap(Target<Bitmap> target, String url) {
        // No options here: Glide's own caching, no placeholder.
        Glide.with(getContext()).asBitmap().load(url).into(target);
    }

    /**
     * Downloads and decodes the url on the calling thread (never the main one).
     *
     * @return the bitmap, or null when the url is empty or cannot be read
     */
    public static Bitmap loadImageSync(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Declared outside the try so finally can disconnect it.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds each for connecting and for reading, so a stalled server does not hold
            // the caller for long.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status outside 200 to 299 gives null; e.g. 404 / 100 = 4.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            byte[] data = out.toByteArray();
            // The decode gives null for data that is not an image.
            return BitmapFactoryInstrumentation.decodeByteArray(data, 0, data.length);
        } catch (IOException | IllegalArgumentException e) {
            CCLogger.warn(TAG, "loadImageSync", "cannot load " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Object modelFor(ILoadable loadable) {
        if (loadable == null) {
            return null;
        }
        String localPath = loadable.getAssetPath();
        // A file at the asset path wins over the url; a path with no file there falls back to the
        // url.
        if (localPath != null && new File(localPath).isFile()) {
            return new File(localPath);
        }
        // An empty url counts as none.
        return TextUtils.isEmpty(loadable.getAssetUrl()) ? null : loadable.getAssetUrl();
    }

    private static <T> RequestBuilder<T> apply(RequestBuilder<T> request, Options options) {
        if (options == null) {
            return request;
        }
        if (options.fitCenter) {
            request.fitCenter();
        }
        // The placeholder is also the error image, so a failed load keeps showing it.
        if (options.placeHolderId != 0) {
            request.placeholder(options.placeHolderId).error(options.placeHolderId);
        }
        if (options.skipMemoryCache) {
            request.skipMemoryCache(true);
        }
        if (options.diskCacheStrategy != null) {
            request.diskCacheStrategy(options.diskCacheStrategy);
        }
        // dontAnimate wins when both it and crossFade are set.
        if (options.dontAnimate) {
            request.dontAnimate();
        } else if (options.crossFade) {
            // Only a Drawable request takes a drawable transition; every caller in this class
            // passes one.
            @SuppressWarnings("unchecked")
            RequestBuilder<Drawable> drawableRequest = (RequestBuilder<Drawable>) request;
            drawableRequest.transition(DrawableTransitionOptions.withCrossFade());
        }
        return request;
    }

    private static Context getContext() {
        return ApplicationDelegate.getContext();
    }
}
