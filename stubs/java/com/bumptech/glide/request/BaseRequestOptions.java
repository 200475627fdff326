// Stand-in for Glide's com.bumptech.glide.request.BaseRequestOptions: the settings of a load
// (placeholder and error images, caching, how the image is fitted, animation), shared by
// RequestOptions and RequestBuilder.
package com.bumptech.glide.request;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

@SuppressWarnings("unchecked")
public abstract class BaseRequestOptions<T extends BaseRequestOptions<T>> {

    /** How the decoded image is fitted to the target's size. */
    public enum Fit {
        /** Not chosen: an ImageView target's scale type decides. */
        UNSET,
        /** Scaled, keeping its proportions, to fit inside the size. */
        FIT_CENTER,
        /** Scaled, keeping its proportions, to fill the size, and cropped around the centre. */
        CENTER_CROP
    }

    private int placeholderId;
    private int errorId;
    private boolean skipMemoryCache;
    private DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;
    private Fit fit = Fit.UNSET;
    private boolean dontAnimate;

    public T placeholder(int resourceId) {
        placeholderId = resourceId;
        return (T) this;
    }

    public T error(int resourceId) {
        errorId = resourceId;
        return (T) this;
    }

    public T skipMemoryCache(boolean skip) {
        skipMemoryCache = skip;
        return (T) this;
    }

    public T diskCacheStrategy(DiskCacheStrategy strategy) {
        diskCacheStrategy = strategy;
        return (T) this;
    }

    public T fitCenter() {
        fit = Fit.FIT_CENTER;
        return (T) this;
    }

    public T centerCrop() {
        fit = Fit.CENTER_CROP;
        return (T) this;
    }

    /** No transition when the image arrives. */
    public T dontAnimate() {
        dontAnimate = true;
        return (T) this;
    }

    /** Takes every setting the other options changed from its default. */
    public T apply(BaseRequestOptions<?> other) {
        // A setting counts only when it differs from its default, so one set back to its default
        // (skipMemoryCache(false), AUTOMATIC) is not taken; Glide tracks which settings were set
        // and takes those too.
        if (other.placeholderId != 0) {
            placeholderId = other.placeholderId;
        }
        if (other.errorId != 0) {
            errorId = other.errorId;
        }
        if (other.skipMemoryCache) {
            skipMemoryCache = true;
        }
        if (other.diskCacheStrategy != DiskCacheStrategy.AUTOMATIC) {
            diskCacheStrategy = other.diskCacheStrategy;
        }
        if (other.fit != Fit.UNSET) {
            fit = other.fit;
        }
        if (other.dontAnimate) {
            dontAnimate = true;
        }
        return (T) this;
    }

    public final int getPlaceholderId() {
        return placeholderId;
    }

    public final int getErrorId() {
        return errorId;
    }

    public final boolean isSkipMemoryCache() {
        return skipMemoryCache;
    }

    public final DiskCacheStrategy getDiskCacheStrategy() {
        return diskCacheStrategy;
    }

    public final Fit getFit() {
        return fit;
    }

    public final boolean isDontAnimate() {
        return dontAnimate;
    }
}
