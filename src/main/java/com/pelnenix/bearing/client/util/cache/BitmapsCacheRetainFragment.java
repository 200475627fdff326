package com.pelnenix.bearing.client.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A screen's bitmap cache, held by a headless fragment that is retained across configuration
 * changes: decoded bitmaps in memory (an eighth of the heap), backed by a disk cache named after
 * the event (or the app theme), so images survive the screen and the process.
 */
public class BitmapsCacheRetainFragment extends Fragment {

    private static final String TAG_PREFIX = "BitmapsCacheRetainFragment_";
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private LruCache<String, Bitmap> memoryCache;
    private DiskLruImageCache diskCache;

    public BitmapsCacheRetainFragment() {
        // Retained so both caches outlive configuration changes. An instance the system recreates
        // never gets initCaches, and the null checks below then treat it as an empty cache.
        setRetainInstance(true);
    }

    /**
     * The cache fragment called cacheName in fm; made, with its caches, and added when there is
     * none yet.
     */
    public static BitmapsCacheRetainFragment findOrCreateRetainFragment(FragmentManager fm, String cacheName, Context context) {
        String tag = TAG_PREFIX + cacheName;
        BitmapsCacheRetainFragment fragment = (BitmapsCacheRetainFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new BitmapsCacheRetainFragment();
            // Initialised here rather than in onCreate, so the fragment can be used at once,
            // before the asynchronous commit has run.
            fragment.initCaches(context, cacheName);
            // State loss is allowed because the fragment holds nothing that needs saving.
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        return fragment;
    }

    void initCaches(Context context, String cacheName) {
        // The limit is in KB, matching sizeOf: a 64 MB heap gives 65536 / 8 = 8192 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
        // The name is hashed so that any cacheName makes a valid directory name. PNG ignores the
        // quality value.
        diskCache = new DiskLruImageCache(context, "bitmaps_" + diskKey(cacheName), DISK_CACHE_SIZE,
                Bitmap.CompressFormat.PNG, 100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /** The bitmap kept for key, from memory or else from disk; null when there is none. */
    public Bitmap getBitmap(String key) {
        if (key == null || memoryCache == null) {
            return null;
        }
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap == null && diskCache != null) {
            bitmap = diskCache.getBitmap(diskKey(key));
            if (bitmap != null) {
                // A disk hit is promoted to memory, so the next lookup skips decoding.
                memoryCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        if (key == null || bitmap == null || memoryCache == null) {
            return;
        }
        memoryCache.put(key, bitmap);
        // An image that is already on disk is not encoded a second time.
        if (diskCache != null && !diskCache.containsKey(diskKey(key))) {
            diskCache.put(diskKey(key), bitmap);
        }
    }

    /** Disk cache keys are lower-case hex, whatever the path or url they stand for. */
    static String diskKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // Zero-padded to 32 chars, so every key matches the disk cache's [a-z0-9_-] rule. The
            // fallback is also lower-case hex.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(key.hashCode());
        }
    }
}
