package com.pelnenix.bearing.client.util.resource;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The app's own Resources, over which ResourceProxy lays the theme: everything the theme does not
 * override comes from here.
 */
public abstract class ResourceProxyBase extends Resources
{
    /**
     * Built like any Resources. Every lookup a subclass does not override is answered by Resources
     * itself.
     */
    public ResourceProxyBase(AssetManager assets, DisplayMetrics metrics, Configuration config)
    {
        super(assets, metrics, config);
    }
}
