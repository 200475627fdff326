/*
 * Extends the base handler so that every load also tries the default loadable. When the handler is
 * paused, or the base lookup yields nothing, both overloads load getDefault() through the base
 * view-less path instead. Each added provider also gets this handler as its callback, and
 * getDefaultBitmap supplies a raw Bitmap placeholder through it. That placeholder is either the
 * pending loadable's own fallback or the default resource, which is decoded once and cached until
 * close.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ListBitmapHandler is a BitmapHandler + default bitmap image + Asset Loading.
 */
public class ListBitmapHandler extends BitmapHandler implements IProviderCallback {

    private static final String TAG = ListBitmapHandler.class.getSimpleName();

    Bitmap _defaultBitmap;

    public ListBitmapHandler(ResLoadable defaultLoadable) {
        super(defaultLoadable);
    }

    /**
     * Read atomically by the load overrides; while it is true, requested loadables are skipped and
     * the default is loaded directly.
     */
    AtomicBoolean _paused = new AtomicBoolean();

    public boolean isPaused() {
        return _paused.get();
    }


    @Override
    public void addProvider(ILoadableProvider provider) {
        super.addProvider(provider);
        // The callback is set after super.addProvider, so it is set again even for a duplicate
        // provider that the base ignored.
        provider.setCallback(this);
    }


    @Override
    public Drawable load(ILoadable loadable, View v, IDrawableProcessor processor) {
        // Filled in here so the default-loadable fallback below uses the same processor as the
        // attempted load.
        if (processor == null) {
            processor = getDefaultProcessor();
        }
        if (!_paused.get()) {
            Drawable drawable = super.load(loadable, v, processor);
            if (drawable != null) {
                return drawable;
            }
        }
        loadable = getDefault();
        // Calls the base view-less load explicitly, not this override, so a failing default cannot
        // recurse back here; the base still tries one placeholder step.
        return super.load(loadable, processor);
    }


    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        if (processor == null) {
            processor = getDefaultProcessor();
        }
        Drawable drawable;
        if (!_paused.get()) {
            drawable = super.load(loadable, processor);
            if (drawable != null) {
                return drawable;
            }
        }
        loadable = getDefault();
        // Same fallback as the view overload; after close getDefault() is null, so the base
        // receives a null loadable.
        return super.load(loadable, processor);
    }


    @Override
    public void close() throws IOException {
        super.close();
        // Dropping the cached bitmap lets a later getDefaultBitmap call decode it again.
        _defaultBitmap = null;
    }

    @Override
    public Bitmap getDefaultBitmap(Context context, ILoadable originalLoadable) {
        int fallbackId = 0;
        if (originalLoadable instanceof PendingLoadable) {
            PendingLoadable pendingLoadable = (PendingLoadable) originalLoadable;
            ILoadable pendingLoadableFallback = pendingLoadable.getFallback();
            if (pendingLoadableFallback instanceof ResLoadable) {
                fallbackId = pendingLoadable.getFallback().getId();
                // A resource fallback with a positive id is decoded on every call and never
                // cached; an id of zero or less falls through to the default bitmap.
                if (fallbackId > 0) {
                    try {
                    	return BitmapFactoryInstrumentation.decodeResource(context.getResources(), fallbackId);
                    }
                    catch (OutOfMemoryError e) {
                    	CCLogger.error(TAG, "getDefaultBitmap decode ResLoadable fallbackId = " + fallbackId, " Skipping decode resource - out of memory.", e);
                        // On out-of-memory this gives up with null rather than trying the default
                        // bitmap.
                        System.gc();
                        return null;
                    }
                }
            }
            else {
                // A non-resource fallback is only used if it exists and loads as a bitmap.
                if (pendingLoadableFallback == null || !pendingLoadableFallback.exists() || !(load(pendingLoadableFallback, null) instanceof BitmapDrawable)) {
                    return null;
                }
                // This load is this class's override, so a paused handler or a failed fallback can
                // yield the default loadable's drawable. The fallback is loaded twice, once for
                // the type check above and once here.
                BitmapDrawable returnedDrawable = (BitmapDrawable)load(pendingLoadableFallback, null);
                if (returnedDrawable != null) {
                    return returnedDrawable.getBitmap();
                }
            }
        }

        // Otherwise retrieve the bitmap from the defaultLoadable id
        if (getDefault() != null) {
            // With no default loadable, fallbackId keeps its earlier value, which is 0 unless a
            // non-positive resource fallback id was read above.
            fallbackId = getDefault().getId();
        }
        // The decoded default bitmap is cached, so the resource isn't decoded on every call.
        if (_defaultBitmap == null) {
            try {
                _defaultBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), fallbackId);
            }
            catch (OutOfMemoryError e) {
                CCLogger.error(TAG, "getDefaultBitmap decode defaultBitmap fallbackId = " + fallbackId, "Skipping decode resource - out of memory.", e);
                _defaultBitmap = null;
                // Leaving the cache null means the next call retries the decode.
                System.gc();
            }
        }

        return _defaultBitmap;
    }
}
