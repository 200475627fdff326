/*
 * Describes a single image asset by a local path and an optional remote url, both passed through
 * BucketUtil.parseBucketFlag before storage. A bundled asset reports its stored path as is, while
 * a non-bundled one resolves it through FilesystemUtil to a full local path, and exists,
 * invalidate and toString all see that resolved form. Instances are built from a bare path
 * (bundled), from a path and url (not bundled) or from a JSON description (not bundled), and their
 * load callbacks do nothing.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemedLoadable extends BaseLoadable
{

    private static final String TAG = ThemedLoadable.class.getSimpleName();

    String remotePath;

    String relPath;

    /**
     * Defaults to true so the single-path constructor yields a bundled asset; the other two
     * constructors set it to false.
     */
    private boolean isBundled = true;

    private boolean isTintable = false;
    private int id;

    public ThemedLoadable(String loadablePath)
    {
        setAssetPath(loadablePath);
    }


    public ThemedLoadable(String path, String remoteUrl){
        setAssetPath(path);
        setAssetUrl(remoteUrl);
        setBundled(false);
    }

    public ThemedLoadable(JSONObject loadableDescription)
    {
        if (loadableDescription != null){
            JSONObject root = loadableDescription;
            try {
                // getString throws when a key is missing: without "path" nothing is set, and
                // without "uri" the path is kept but the url stays null; "tintable" is optional
                // and defaults to false.
                setAssetPath(root.getString("path"));
                setAssetUrl(root.getString("uri"));
                isTintable = root.optBoolean("tintable", false);

            } catch (JSONException e) {
                CCLogger.warn(TAG, String.format("There was a problem parsing the JSON = %s - %s", loadableDescription, e.getMessage()));
            }
        }
        // Set after the try, so a null or unparsable description still yields a non-bundled
        // loadable.
        isBundled = false;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getAssetUrl()
    {
        return remotePath;
    }


    void setAssetUrl(String fullRemoteUrl)
    {
        this.remotePath = BucketUtil.parseBucketFlag(fullRemoteUrl);
    }

    public void setBundled(boolean isBundled)
    {
        this.isBundled = isBundled;
    }

    @Override
    public String getAssetPath()
    {
        if(isBundled()) return relPath;
        
        return FilesystemUtil.getFullLocalPathFor(relPath);
    }


    void setAssetPath(String relativePath)
    {
        this.relPath = BucketUtil.parseBucketFlag(relativePath);
    }


    @Override
    public boolean exists()
    {
        if(relPath != null){
            File file = new File(getAssetPath());
            // Once a path is set, a bundled asset always counts as existing whether or not the
            // file is found; only non-bundled assets depend on the file check.
            return file.exists() || isBundled();
        }else {
            return false;
        }
    }
    
    @Override
    public boolean isBundled()
    {
        return isBundled;
    }

    @Override
    public void didStartLoad(boolean success) {}

    @Override
    public void didFinishLoad(boolean success) {}

    @Override
    public void didFailLoad(boolean success) {}

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ThemedLoadable) {
            ThemedLoadable loadable = (ThemedLoadable) obj;
            // A null path or url only equals another null; the tint color is also compared
            // here, unlike in PendingLoadable.
            return TextUtils.equals(loadable.getAssetPath(), getAssetPath()) && TextUtils.equals(loadable.getAssetUrl(), getAssetUrl()) && loadable.isTintable == isTintable() && loadable.getThemedTintColor() == getThemedTintColor();
        }
        return super.equals(obj);
    }

    @Override
    public boolean isTintable() {
        return isTintable;
    }

    @Override
    public boolean isIcon() {
        return false;
    }
}
