package com.pelnenix.bearing.client.global.controller.list.binder;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

import org.json.JSONObject;

/**
 * Binds the image of a JSON row that names it by a local asset path and/or a remote url, each
 * read under its own key; the local path is relative to the selected event's asset folder.
 */
public class RemoteImageBinder extends ImageBinder {
    private final String pathKey;
    private final String urlKey;

    /**
     * @param pathKey the key of the local asset path, or null when rows carry only a url
     * @param urlKey  the key of the image url, or null when rows carry only a local path
     */
    public RemoteImageBinder(int boundResource, String pathKey, String urlKey) {
        // Always the EVENT database, so local paths resolve in the selected event's asset folder.
        super(boundResource, DBContext.DBContextType.EVENT);
        this.pathKey = pathKey;
        this.urlKey = urlKey;
    }

    @Override
    public boolean hasLoadableKeys() {
        return pathKey != null || urlKey != null;
    }

    /** Null for anything but a JSON row, and for a row with neither a path nor a url. */
    @Override
    public ILoadable getLoadable(Object object) {
        if (!(object instanceof JSONObject)) {
            return null;
        }
        JSONObject item = (JSONObject) object;
        String path = optString(item, pathKey);
        String url = optString(item, urlKey);
        // A row with only one of the two still gets a loadable, and the other is passed along as
        // null or empty. An empty string counts as absent.
        if (TextUtils.isEmpty(path) && TextUtils.isEmpty(url)) {
            return null;
        }
        return new ListLoadable(path, url, getContextType());
    }

    private static String optString(JSONObject item, String key) {
        // isNull is true both for a missing key and for JSON null, so JSON null gives null here
        // rather than the text "null" that optString returns for it.
        return (key == null || item.isNull(key)) ? null : item.optString(key);
    }
}
