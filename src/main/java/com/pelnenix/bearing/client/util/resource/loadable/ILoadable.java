package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image that can be shown: an app resource, a bundled asset, a file on disk or a remote url
 * that is downloaded to its local path.
 */
public interface ILoadable
{
    /** The resource id for resource loadables and themed keys, 0 when there is none. */
    int getId();

    /**
     * Null when there is no local path, as for resource and array loadables.
     */
    String getAssetPath();

    String getAssetUrl();

    /**
     * Checks for the image now, without loading it.
     */
    boolean exists();

    boolean isBundled();

    boolean isIcon();

    boolean isTintable();

    boolean isTinted();

    int getThemedTintColor();

    void setThemedTintColor(int color);

    /** Deletes the local copy, so that the next load fetches it again. */
    void invalidate();

    void didStartLoad(boolean success);

    void didFinishLoad(boolean success);

    void didFailLoad(boolean success);
}
