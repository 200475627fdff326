/*
 * Diffs the image maps of two theme JSON objects key by key and reports each difference to a
 * callback. Removed images are removed, new ones are enqueued, and changed ones are removed and
 * then enqueued. The callback is held weakly and re-read before each call, so differences are
 * still counted after it has been collected.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync;

import com.pelnenix.util.JSONHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class ThemeImageUpdater {

    private WeakReference<ThemeImageUpdaterCallback> _callback;

    protected void setCallback(ThemeImageUpdaterCallback callback) {
        _callback = new WeakReference<>(callback);
    }

    private ThemeImageUpdaterCallback getCallback() {
        return _callback != null ? _callback.get() : null;
    }

    /**
     * Keys come from both maps, so additions and removals are both seen. Example: old {a, b} and
     * new {b with one attribute changed, c} give a removed, b changed and c new, a count of 3 and
     * true. Two null maps give an empty key set and false. Entries that are not JSON objects read
     * as null on both sides and count as unchanged.
     */
    protected boolean compareAndUpdate(JSONObject oldJson, JSONObject newJson) {
        Set<String> aggregatedSet = new HashSet<>();
        addKeys(oldJson, aggregatedSet);
        addKeys(newJson, aggregatedSet);

        int dirtyImageCount = 0;
        for (String key : aggregatedSet) {
            JSONObject oldImage = oldJson != null ? oldJson.optJSONObject(key) : null;
            JSONObject newImage = newJson != null ? newJson.optJSONObject(key) : null;

            ThemeComparisonResult result = compare(oldImage, newImage);

            switch (result) {
                case IMAGE_REMOVED:
                    if (getCallback() != null) {
                        getCallback().removeImage(oldImage);
                    }
                    dirtyImageCount++;
                    break;
                case IMAGE_CHANGED:
                    if (getCallback() != null) {
                        getCallback().removeImage(oldImage);
                    }
                    // falls through to enqueue the replacement image
                case NEW_IMAGE:
                    if (getCallback() != null) {
                        getCallback().enqueueImage(newImage);
                    }
                    dirtyImageCount++;
                    break;
            }
        }
        return dirtyImageCount > 0;
    }

    private void addKeys(JSONObject json, Set<String> set) {
        if (json == null) {
            return;
        }
        for (Iterator<String> iter = json.keys(); iter.hasNext();) {
            String key = iter.next();
            set.add(key);
        }
    }

    enum ThemeComparisonResult {
        NO_CHANGE,
        NEW_IMAGE,
        IMAGE_CHANGED,
        IMAGE_REMOVED
    }

    /**
     * Two nulls fall through to NO_CHANGE. Otherwise a missing side decides between added and
     * removed, and only two present objects are compared by content with jsonEquals.
     */
    protected ThemeComparisonResult compare(JSONObject lhs, JSONObject rhs) {
        if (lhs != null || rhs != null)  {
            if (lhs == null) { // new icon added
                return ThemeComparisonResult.NEW_IMAGE;
            }
            if (rhs == null) { // icon removed
                return ThemeComparisonResult.IMAGE_REMOVED;
            }

            if (! JSONHelper.jsonEquals(lhs, rhs))  { // some attribute of the drawable has changed, remove and replace
                return ThemeComparisonResult.IMAGE_CHANGED;
            }
        }
        return ThemeComparisonResult.NO_CHANGE;
    }
}
