package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.StringUtility;

import java.io.File;

/**
 * A remote image shown in a list (avatars, icons, documents), kept on disk under a path made from
 * its url. Given a database context, the path is a full one under that context's asset folder
 * (the app's, or the selected event's); given only a url, it is the path relative to an asset
 * folder, which the caller joins with the folder it keeps the file in.
 */
public class ListLoadable extends BaseLoadable
{
    private final String relPath;
    private final String url;
    private final DBContext.DBContextType contextType;
    /**
     * A list image counts as an icon unless setIcon(false) is called.
     */
    private boolean isIcon = true;

    public ListLoadable(String url)
    {
        this(null, url, null);
    }

    /**
     * @param path the local path relative to the context's asset folder; null to derive it from
     *             the url
     */
    public ListLoadable(String path, String url, DBContext.DBContextType contextType)
    {
        this.url = url;
        this.contextType = contextType;
        // An empty path is treated like null, and the path is then derived from the url.
        this.relPath = !TextUtils.isEmpty(path) ? path : FilesystemUtil.sanitizeWebPath(url);
    }

    public void setIcon(boolean isIcon)
    {
        this.isIcon = isIcon;
    }

    @Override
    public boolean isIcon()
    {
        return isIcon;
    }

    @Override
    public int getId()
    {
        return 0;
    }

    @Override
    public String getAssetPath()
    {
        // Without a context the relative path is returned as it is. The caller joins it with a
        // folder, as getLocalPath does.
        if (relPath == null || contextType == null)
        {
            return relPath;
        }
        // Every context other than APP goes under the selected event's asset folder.
        String base = contextType == DBContext.DBContextType.APP
                ? FileManager.getAssetAbsolutePath()
                : FileManager.getEventAssetAbsolutePath();
        return StringUtility.stringByAddingPathComponent(base, relPath);
    }

    @Override
    public String getAssetUrl()
    {
        return url;
    }

    /** The full local path of the file, also for a loadable made from a url alone. */
    public String getLocalPath()
    {
        return contextType == null ? FilesystemUtil.getFullLocalPathFor(relPath, false) : getAssetPath();
    }

    @Override
    public boolean exists()
    {
        String local = getLocalPath();
        // With no path the image counts as missing.
        return local != null && new File(local).exists();
    }

    @Override
    public boolean isBundled()
    {
        // Never bundled, so LocalLoadableProvider reads it from its file on disk rather than the
        // assets folder.
        return false;
    }

    @Override
    public void didStartLoad(boolean success) {}

    @Override
    public void didFinishLoad(boolean success) {}

    @Override
    public void didFailLoad(boolean success) {}
}
