package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

/**
 * Satisfies the need to provide a 'cached bitmaps' context residing in a fragment.  Works together with
 * {@link com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment} and {@link com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface}
 * to provide a factory for common bitmap handlers.  In particular {@link com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler}
 * and {@link BitmapHandler}.
 *
 * <strong>Class Layout Notes</strong>
 *
 * Objects requesting the use of a cached bitmap must implement {@link SharedBitmapsCacheInterface}.  From that interface they
 * can request the retained bitmap fragment, via {@link SharedBitmapsCacheInterface#getSharedBitmapsCache()}, that is
 * injected into {@link com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider}.
 */
public class BitmapHandlerFactory {

	private static final String TAG = BitmapHandlerFactory.class.getSimpleName();
	
	private ListBitmapHandler listBitmapHandler;
	private BitmapHandler bitmapHandler;
	private ResLoadable defaultLoadable;
	/**
	 * Held weakly so the factory doesn't keep an Activity or other Context alive.
	 */
	private WeakReference<Context> contextReference;
	
	public BitmapHandlerFactory(Context c) {
		contextReference = new WeakReference<Context>(c);
	}
	
	public void setDefaultLoadable(int resId) {
		this.defaultLoadable = new ResLoadable(resId);
		// Flagged as a fallback so shouldReloadImage reports that images showing this default
		// should be reloaded.
		defaultLoadable.setIsFallback(true);
	}
	
	public ListBitmapHandler getListBitmapHandler() {
		if (listBitmapHandler == null) {
			// The handler is cached before its providers are added, so if the context is gone here
			// it stays without providers and all its loads return null.
			listBitmapHandler = new ListBitmapHandler(defaultLoadable);

			Context context = contextReference.get();
			if (context != null) {

				BitmapsCacheRetainFragment retainFragment = null;

				/**
				 * If the context is a {@link SharedBitmapsCacheInterface}, then make the call to
				 * get the retained fragment that backs the bitmap cache.  The bitmap cache is passed to the
				 * local loadable provider.
				 */
				if (context instanceof SharedBitmapsCacheInterface) {
					// A null cache is passed on unchanged here, unlike getBitmapHandler.
					retainFragment = ((SharedBitmapsCacheInterface)context).getSharedBitmapsCache();
				}


				// Local comes before remote, so cached or local images are preferred when both
				// providers can serve a loadable.
				LocalLoadableProvider localLoadableProvider = new LocalLoadableProvider(context, retainFragment);
				listBitmapHandler.addProvider(localLoadableProvider);


				RemoteLoadableProvider remoteLoadableProvider = new RemoteLoadableProvider(context);
				listBitmapHandler.addProvider(remoteLoadableProvider);
			}
			else {
				CCLogger.warn(TAG, "getBitmapHandler: ", "Parent context not available - assets may not load correctly.");
			}
			
		}
		return listBitmapHandler;
	}
	
	public BitmapHandler getBitmapHandler() {
		if (bitmapHandler == null) {
			// Stored before its providers exist, so if this call returns null early, the next call
			// returns this handler with no providers.
			bitmapHandler = new BitmapHandler(defaultLoadable);

			Context context = contextReference.get();
			if (context != null) {
				BitmapsCacheRetainFragment retainFragment = null;

				/**
				 * If the context is a {@link SharedBitmapsCacheInterface}, then make the call to
				 * get the retained fragment that backs the bitmap cache.  The bitmap cache is passed to the
				 * local loadable provider.
				 */
				if (context instanceof SharedBitmapsCacheInterface) {
					retainFragment = ((SharedBitmapsCacheInterface)context).getSharedBitmapsCache();
					// When the context offers a shared cache but it isn't available yet, this call
					// returns null and the caller has to handle that.
					if (retainFragment == null) {
						return null;
					}
				}

				LocalLoadableProvider localLoadableProvider = new LocalLoadableProvider(context, retainFragment);
				bitmapHandler.addProvider(localLoadableProvider);
				
				RemoteLoadableProvider remoteLoadableProvider = new RemoteLoadableProvider(context);
				bitmapHandler.addProvider(remoteLoadableProvider);
			}
			else {
				CCLogger.warn(TAG, "getBitmapHandler: ", "Parent context not available - assets may not load correctly.");
			}
		}
		return this.bitmapHandler;
	}
}
