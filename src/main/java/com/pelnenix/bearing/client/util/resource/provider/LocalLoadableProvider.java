package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Provides the images that are already on the device: app resources, bundled assets and files on
 * disk. Decoded bitmaps are kept in the shared bitmap cache when one is given.
 */
public class LocalLoadableProvider implements ILoadableProvider {

    private static final String TAG = LocalLoadableProvider.class.getSimpleName();

    private WeakReference<Context> contextRef;
    private final BitmapsCacheRetainFragment cache;
    private WeakReference<ILoadableHandler> handlerRef;

    /** Decodes with the application's context and no shared cache. */
    public LocalLoadableProvider() {
        this(null, null);
    }

    public LocalLoadableProvider(Context context, BitmapsCacheRetainFragment cache) {
        this.contextRef = new WeakReference<Context>(context);
        this.cache = cache;
    }

    private Context getContext() {
        Context context = contextRef.get();
        return context != null ? context : ApplicationDelegate.getContext();
    }

    @Override
    public void setCallback(IProviderCallback callback) {
        // local images are there at once, nothing to show in their place
    }

    @Override
    public void setHandler(ILoadableHandler handler) {
        handlerRef = new WeakReference<ILoadableHandler>(handler);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor) {
        return loadable != null && loadable.exists();
    }

    @Override
    public boolean canLoadViewLater(View loadingView) {
        // decoding happens at once, so any view can be filled
        return true;
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        Context context = getContext();
        if (loadable == null || processor == null || context == null) {
            return null;
        }
        Bitmap[] bitmaps;
        if (loadable instanceof ArrayLoadable) {
            ILoadable[] loadables = ((ArrayLoadable) loadable).getLoadables();
            bitmaps = new Bitmap[loadables.length];
            for (int i = 0; i < loadables.length; i++) {
                bitmaps[i] = loadables[i] != null ? bitmapFromLoadable(loadables[i], true) : null;
            }
        } else {
            Bitmap bitmap = bitmapFromLoadable(loadable, true);
            if (bitmap == null) {
                loadable.didFailLoad(false);
                return null;
            }
            bitmaps = new Bitmap[]{bitmap};
        }
        Drawable drawable = processor.process(loadable, bitmaps, context.getResources());
        loadable.didFinishLoad(drawable != null);
        return drawable;
    }

    @Override
    public Drawable load(ILoadable loadable, View loadingView, IDrawableProcessor processor) {
        return load(loadable, processor);
    }

    /**
     * Decodes the loadable's image: a resource by id, a bundled asset by its path in the assets
     * folder, anything else from its file on disk. A pending loadable is decoded from its themed
     * image.
     *
     * @param useCache whether to look in and fill the shared bitmap cache
     * @return the bitmap, or null when it cannot be read
     */
    public Bitmap bitmapFromLoadable(ILoadable loadable, boolean useCache) {
        while (loadable instanceof PendingLoadable && ((PendingLoadable) loadable).getThemed() != null) {
            loadable = ((PendingLoadable) loadable).getThemed();
        }
        Context context = getContext();
        if (loadable == null || context == null) {
            return null;
        }
        String key = cacheKey(loadable);
        if (useCache && cache != null && key != null) {
            Bitmap cached = cache.getBitmap(key);
            if (cached != null) {
                return cached;
            }
        }

        Bitmap bitmap = null;
        try {
            if (loadable instanceof ResLoadable) {
                bitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), loadable.getId());
            } else if (loadable.isBundled()) {
                if (loadable.getAssetPath() != null) {
                    InputStream in = context.getAssets().open(loadable.getAssetPath());
                    try {
                        bitmap = BitmapFactoryInstrumentation.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
            } else {
                String path = filePath(loadable);
                if (path != null && new File(path).isFile()) {
                    InputStream in = new FileInputStream(path);
                    try {
                        bitmap = BitmapFactoryInstrumentation.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (IOException | OutOfMemoryError e) {
            CCLogger.warn(TAG, "bitmapFromLoadable", "cannot decode " + loadable + ": " + e);
        }

        if (bitmap != null && useCache && cache != null && key != null) {
            cache.putBitmap(key, bitmap);
        }
        return bitmap;
    }

    /**
     * The path of the file a loadable (or the themed image of a pending one) is kept in, as the
     * downloader saves it; a list image made from a url alone names its file relative to the
     * asset folder, so its full path is taken.
     */
    static String filePath(ILoadable loadable) {
        while (loadable instanceof PendingLoadable && ((PendingLoadable) loadable).getThemed() != null) {
            loadable = ((PendingLoadable) loadable).getThemed();
        }
        return loadable instanceof ListLoadable ? ((ListLoadable) loadable).getLocalPath() : loadable.getAssetPath();
    }

    private static String cacheKey(ILoadable loadable) {
        if (loadable instanceof ResLoadable) {
            return "res_" + loadable.getId();
        }
        String path = loadable.getAssetPath();
        return path != null ? path : null;
    }
}
