/*
 * Resolves a row's image by reading the string under themedKey from the JSONObject and handing it
 * to a ResourceProxy. The proxy is held only weakly; once it is collected, or when the item is not
 * a JSONObject, lacks the key or fails to parse, the result is null and JSONViewBinder hides the
 * image.
 */
package com.pelnenix.bearing.client.global.controller.list.binder;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeBinder extends ImageBinder {
	private final String themedKey;
	private final String imageKey;
	
	/**
	 * A weak reference does not keep the proxy alive, so getProxy can start returning null at any
	 * time.
	 */
	private WeakReference<ResourceProxy> proxyRef;
	
	public ThemeBinder(int boundResource, String themedKey, String imageKey, DBContext.DBContextType type, ResourceProxy proxy) {
		super(boundResource, type);
		
		this.themedKey = themedKey;
		this.imageKey = imageKey;
		proxyRef = new WeakReference<ResourceProxy>(proxy);
	}

	public String getThemedKey() {
		return themedKey;
	}

	public String getImageKey() {
		return imageKey;
	}
	protected ResourceProxy getProxy() {
		return (proxyRef != null)? proxyRef.get() : null;
	}

	@Override
	public boolean hasLoadableKeys() {
		// Only themedKey is checked; imageKey plays no part in loading here.
		return (themedKey != null);
	}

	@Override
	public ILoadable getLoadable(Object object) {
		return getLoadable(getProxy(), object);
	}
	
	private ILoadable getLoadable(ResourceProxy proxy, Object object) {
		if(proxy != null && (object instanceof JSONObject)) {
			final JSONObject dataSourceItem = (JSONObject)object;
			try {
				if(dataSourceItem.has(getThemedKey())) {
					// has() guards the lookup; a JSONException from getString is caught below and
					// also yields null.
					return proxy.getLoadable( dataSourceItem.getString(getThemedKey()));
				}
			} catch (JSONException e) {
				// ignore and just return null
			}
		}
		
		return null;
	}
	

}
