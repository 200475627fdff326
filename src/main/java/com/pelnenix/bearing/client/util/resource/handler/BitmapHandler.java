/*
 * Chooses a bitmap source for each loadable from an ordered list of providers and, when none
 * yields a drawable, substitutes a placeholder. Both load overloads return null until addProvider
 * has registered at least one provider. Each fills in the shared, lazily built default processor,
 * picks the first provider that accepts the loadable through getProviderForLoadable, and falls
 * back to getPending. getPending turns a PendingLoadable into its existing fallback, an
 * ArrayLoadable into an array of per-element placeholders while starting loads for missing
 * elements, and anything else into the default loadable. close notifies every provider and drops
 * the default.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BitmapHandler implements ILoadableHandler, Closeable {
    private static final String TAG = BitmapHandler.class.getSimpleName();

    /**
     * Searched in insertion order, so the earliest added provider that accepts a loadable wins;
     * addProvider keeps the list free of duplicates.
     */
    final ArrayList<ILoadableProvider> _providers = new ArrayList<ILoadableProvider>();
    private ResLoadable _defaultLoadable;
    private IDrawableProcessor _defaultProcessor;

    public BitmapHandler() {
        super();
    }
    /**
     * getPending returns this default whenever no better placeholder exists; with the no-argument
     * constructor it stays null.
     */
    public BitmapHandler(ResLoadable defaultLoadable) {
        _defaultLoadable = defaultLoadable;
    }

    public ILoadable getDefault() {
        return _defaultLoadable;
    }

    IDrawableProcessor getDefaultProcessor() {
        // Created once and reused, so every load given a null processor shares the same
        // SingleDrawableProcessor instance.
        if (_defaultProcessor == null) {
            _defaultProcessor = new SingleDrawableProcessor();
        }
        return _defaultProcessor;
    }


    ILoadableProvider getProviderForLoadable(ILoadable loadable, View v, IDrawableProcessor processor) {
        ILoadableProvider provider = null;

        // A view narrows the search to providers that can also load that view later; with no view,
        // only canProvideBitmap matters.
        for (Iterator<ILoadableProvider> iterator = _providers.iterator(); iterator.hasNext(); ) {
            provider = iterator.next();
            if (provider.canProvideBitmap(loadable, processor)) {
                if (v == null || provider.canLoadViewLater(v)) {
                    break;
                }
            }
            // Reset after each rejected provider so that an exhausted loop returns null rather
            // than the last provider tried.
            provider = null;
        }

        return provider;
    }

    ILoadable getPending(ILoadable loadable, IDrawableProcessor processor) {
        ILoadable pending = null;
        if (loadable instanceof PendingLoadable) {
            PendingLoadable pl = (PendingLoadable) loadable;
            // if a pending loadable has a fallback, and that fallback already exists, just use the
            // fallback as the pending image.
            if (pl.getFallback() != null && pl.getFallback().exists()) {
                pending = ((PendingLoadable) loadable).getFallback();
            }
        }
        else if (loadable instanceof ArrayLoadable) {
            ArrayLoadable al = (ArrayLoadable) loadable;
            // For array loadables, build up an array of _pending_ loadables for the missing images
            ILoadable[] loadables = al.getLoadables();
            List<ILoadable> pendingLoadables = new LinkedList<ILoadable>();
            // Slots map one to one and keep their positions. For [a present, b missing, null] the
            // result is [a, placeholder for b, null], and b is also passed to the two-argument
            // load with the default processor.
            for (int i = 0; i < al.getLoadables().length; i++) {
                ILoadable _loadable = loadables[i];
                if (_loadable == null) {
                    pendingLoadables.add(null);
                }
                else if (!_loadable.exists()) {
                    pendingLoadables.add(getPending(_loadable, processor));
                    load(_loadable, null);
                }
                else {
                    pendingLoadables.add(_loadable);
                }
            }

            // Only an empty source array leaves this list empty, and then the default loadable is
            // used.
            if (!pendingLoadables.isEmpty()) {
                pending = new ArrayLoadable(processor, pendingLoadables.toArray(new ILoadable[pendingLoadables.size()]));
            }
        }

        // Also covers a PendingLoadable whose fallback is absent or does not exist yet; the result
        // is null if no default was set or after close.
        if (pending == null) {
            pending = _defaultLoadable;
        }

        return pending;
    }

    @Override
    public Drawable load(ILoadable loadable, View v, IDrawableProcessor processor) {
        Drawable drawable = null;
        if (_providers.isEmpty()) {
            // not initialized yet, just return for now
            return null;
        }

        if (processor == null) {
            processor = getDefaultProcessor();
        }

        ILoadableProvider provider = getProviderForLoadable(loadable, v, processor);
        if (provider != null) {
            drawable = provider.load(loadable, v, processor);
        }

        // Placeholders are only substituted when a view is given; a failed view-less call returns
        // null.
        if (drawable == null && loadable != null) {
            if (v == null) {
                return null;
            }
            ILoadable pending = getPending(loadable, processor);
            // Skipping a pending equal to the loadable stops the recursion: when the default
            // itself fails, getPending returns the default again and the chain ends here.
            if (pending != null && pending != loadable) {
                if (!pending.exists()) {
                    CCLogger.error(TAG, "load: called for pending but pending doesn't exist! pending=" + pending);
                    return null;
                }
                // Recurses with the same view, so the placeholder is itself resolved through the
                // providers and may fall back in turn.
                drawable = load(pending, v, processor);
            }
        }

        return drawable;
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        return load(loadable, processor, true);
    }

    /**
     * loadPending limits fallback to one level: a failed load tries its placeholder once with
     * loadPending false, so a failing placeholder is not retried. No placeholder is tried when no
     * provider accepts the loadable.
     */
    private Drawable load(ILoadable loadable, IDrawableProcessor processor, boolean loadPending) {
        Drawable drawable = null;
        if (_providers.isEmpty()) {
            // not initialized yet, just return for now
            return null;
        }

        if (processor == null) {
            processor = getDefaultProcessor();
        }

        ILoadableProvider provider = getProviderForLoadable(loadable, null, processor);
        if (provider != null) {
            drawable = provider.load(loadable, processor);
            if (drawable == null) {
                ILoadable pending = getPending(loadable, processor);
                if (loadPending) {
                    drawable = load(pending, processor, false);
                }
            }
        }
        else {
            CCLogger.warn(TAG,
                          "getDrawable",
                          "no IBitmapProviders can provide bitmap for loadable " + loadable);
        }

        return drawable;
    }

    @Override
    public boolean needsFetching(ILoadable loadable) {
        // True only for a non-null loadable that is neither bundled nor already present.
        return loadable != null && !loadable.isBundled() && !loadable.exists();
    }

    // Not thread safe.
    public void addProvider(ILoadableProvider provider) {
        if (!_providers.contains(provider)) {
            // Duplicates are found with contains, which relies on the provider's equals. The
            // handler back-reference is set before the provider becomes visible in the list.
            provider.setHandler(this);
            _providers.add(provider);
        }
    }

    @Override
    public void close() throws IOException {
        for (ILoadableProvider provider : _providers) {
            provider.onFinish();
        }
        // After close, getDefault and getPending return null, so failed loads get no placeholder.
        _defaultLoadable = null;
    }

    /**
     * The image should be reloaded if the drawable is null or if the loadable is a fallback.
     * This method encapsulates this logic.
     * @see #getDefault()
     */
    public static boolean shouldReloadImage(Drawable drawable, ILoadable loadable) {
        // The instanceof test already rejects null, so a null loadable with a non-null drawable
        // yields false.
        return (drawable == null || (loadable != null && loadable instanceof BaseLoadable && ((BaseLoadable)loadable).isFallback()));
    }
}
