package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.io.File;

/**
 * This class represents the base implementation of an ILoadable.
 *
 */
public abstract class BaseLoadable implements ILoadable
{
    private static final String TAG = BaseLoadable.class.getSimpleName();
    // Whether a tint color has been set on this loadable.
    private boolean isTinted;
    // Stores the given tint color, if we need to color this loadable.
    private int themedTintColor;
    // Whether this loadable is used as a fallback
    private boolean isFallback;

    /**
     * Every loadable starts with the mid-gray tint color, so getThemedTintColor has a value even
     * if setThemedTintColor was never called.
     */
    public BaseLoadable()
    {
        themedTintColor = DrawableTintingUtil.MIDDLE_GRAY;
    }

/*
***********************************************************************************************************************
* Interface Methods
***********************************************************************************************************************
*/


    /**
     * Deletes the local file associated with this Loadable
     */
    @Override
    public void invalidate()
    {
        // A null or empty path means there is no local file, so there is nothing to delete.
        if(TextUtils.isEmpty(getAssetPath())){
            return;
        } else {

            File file = new File(getAssetPath());

            if(file.exists()){
                CCLogger.verbose(TAG, "invalidate: ","deleted icon at "+getAssetPath());
                // A failed delete is only logged and never thrown, so invalidate can be called on
                // files that are locked or already gone.
                boolean didDelete = file.delete();
                if(!didDelete) CCLogger.warn(TAG, "invalidate", String.format("Failed to delete asset at path %s", getAssetPath()));
            }
        }
    }

    @Override
    public String toString()
    {
        String desc = String.format("{path=%s url=%s}",getAssetPath(),getAssetUrl());
        return getClass()+" "+desc;
    }

/*
***********************************************************************************************************************
* Public Methods
***********************************************************************************************************************
*/

    /**
     * returns the path of the path of the file from the base directory.
     * e.g.:
     * for path "abc/def/ghi/jkl.png" will return "abc/def/ghi/"
     */
    public String getAssetBasePath()
    {
        String path = getAssetPath();
        if (path == null)
        {
            return null;
        }

        // The trailing slash is kept in the result, so that appending getAssetName gives back the
        // full path.
        int index = path.lastIndexOf("/");

        if (index >= 0)
        {
            index += 1;
            return path.substring(0, index);
        }

        // A path with no slash has an empty base, e.g. "jkl.png" gives "" here and "jkl.png" from
        // getAssetName.
        return "";
    }

    /**
     * returns the name of file.
     * e.g.:
     * for path "abc/def/ghi/jkl.png" will return "jkl.png"
     */
    public String getAssetName()
    {
        String assetPath = getAssetPath();

        if (assetPath == null)
        {
            return null;
        }

        // A path of only whitespace is treated as empty and yields "" rather than being split.
        if("".equals(assetPath.trim()))
        {
            return "";
        }

        String basePath = getAssetBasePath();

        // A path that ends in "/" has the same length as its base, so it has no file name and
        // yields "".
        if(assetPath.length() > basePath.length())
        {
            return assetPath.substring(basePath.length());
        }

        return "";
    }


    /**
     * Accessor for themed tint color.
     * @return The color with which to tint the image rendered by this loadable.
     */
    @Override
    public int getThemedTintColor()
    {
        return themedTintColor;
    }


    /**
     * Mutator for themed tint color.
     * @param color The color with which to tint the image rendered by this loadable.
     */
    @Override
    public void setThemedTintColor(int color)
    {
        // Once any color is set, even gray, isTinted stays true; there is no way to clear it.
        isTinted = true;
        themedTintColor = color;
    }


    public boolean isFallback() {
        return isFallback;
    }

    public void setIsFallback(boolean isFallback) {
        this.isFallback = isFallback;
    }


    /**
     * The base never asks for tinting; subclasses that carry a tintable flag override this.
     */
    @Override
    public boolean isTintable()
    {
        return false;
    }

    @Override
    public boolean isTinted()
    {
        return isTinted;
    }

}
