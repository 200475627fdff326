/*
 * Wraps a resource id as a loadable. Equality and hash go by the id alone, so two instances made
 * for the same id work as the same key.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image from the app's own resources, by resource id: always present, nothing to fetch.
 */
public class ResLoadable extends BaseLoadable
{
    private final int resId;

    public ResLoadable(int resId)
    {
        this.resId = resId;
    }

    @Override
    public int getId()
    {
        return resId;
    }

    @Override
    public String getAssetPath()
    {
        return null;
    }

    @Override
    public String getAssetUrl()
    {
        return null;
    }

    @Override
    public boolean exists()
    {
        // An id of 0 counts as no resource, so such a loadable does not exist.
        return resId != 0;
    }

    @Override
    public boolean isBundled()
    {
        return true;
    }

    @Override
    public boolean isIcon()
    {
        return false;
    }

    @Override
    public void didStartLoad(boolean success) {}

    @Override
    public void didFinishLoad(boolean success) {}

    @Override
    public void didFailLoad(boolean success) {}

    @Override
    public boolean equals(Object obj)
    {
        // Only resId is compared, so a subclass instance with the same id is also equal.
        return obj instanceof ResLoadable && ((ResLoadable) obj).resId == resId;
    }

    @Override
    public int hashCode()
    {
        // The hash is the id itself, which keeps it consistent with equals.
        return resId;
    }

    @Override
    public String toString()
    {
        return getClass() + " {res=" + resId + "}";
    }
}
