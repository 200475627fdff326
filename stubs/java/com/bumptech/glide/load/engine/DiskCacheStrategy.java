// Stand-in for Glide's com.bumptech.glide.load.engine.DiskCacheStrategy: whether a load keeps the
// image's source data (the downloaded bytes) in the disk cache. The stand-in caches no decoded
// resources on disk, so RESOURCE caches nothing and ALL caches the data only.
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {

    /** Keeps the data of remote images. */
    public static final DiskCacheStrategy ALL = new DiskCacheStrategy("ALL", true, true);
    /** Keeps nothing. */
    public static final DiskCacheStrategy NONE = new DiskCacheStrategy("NONE", false, false);
    /** Keeps the source data of every image. */
    public static final DiskCacheStrategy DATA = new DiskCacheStrategy("DATA", true, false);
    /** Keeps decoded resources only, which the stand-in never writes. */
    public static final DiskCacheStrategy RESOURCE = new DiskCacheStrategy("RESOURCE", false, false);
    /** Keeps the data of remote images: the default. */
    public static final DiskCacheStrategy AUTOMATIC = new DiskCacheStrategy("AUTOMATIC", true, true);

    private final String name;
    private final boolean cacheData;
    private final boolean remoteOnly;

    private DiskCacheStrategy(String name, boolean cacheData, boolean remoteOnly) {
        this.name = name;
        this.cacheData = cacheData;
        this.remoteOnly = remoteOnly;
    }

    /** Whether the source data of an image, remote or not, is kept on disk. */
    public boolean isDataCacheable(boolean isRemote) {
        return cacheData && (isRemote || !remoteOnly);
    }

    @Override
    public String toString() {
        return name;
    }
}
