/*
 * Stores bitmaps on disk under string keys, compressing each one into a DiskLruCache entry and
 * decoding it again on read. The constructor finds a directory and opens the cache. If either step
 * fails, mDiskCache stays null and every public method does nothing or returns null or false. A
 * write goes through an editor that is committed only after the bitmap compresses without error. A
 * read opens a snapshot that is closed on every path.
 */
package com.pelnenix.bearing.client.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskLruImageCache {
    public static final String TAG = DiskLruImageCache.class.getSimpleName();

    /**
     * Stays null when no directory was found or open threw; each public method checks it before
     * any disk access.
     */
    private DiskLruCache mDiskCache;
    /**
     * JPEG at quality 70 are kept when the constructor returns early or open throws, because the
     * passed values are assigned only after the cache opens.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 70;

    public DiskLruImageCache(
            Context context,
            String uniqueName,
            int diskCacheSize,
            Bitmap.CompressFormat compressFormat,
            int quality
    ) {
        try {
            final File diskCacheDir = getDiskCacheDir(context, uniqueName);
            if (diskCacheDir == null) {
                return;
            }

            // Opens with version 1 and one value per entry, which is why every stream below uses
            // index 0; diskCacheSize is the size limit the cache trims entries to.
            mDiskCache = DiskLruCache.open(diskCacheDir, 1, 1, diskCacheSize);
            mCompressFormat = compressFormat;
            mCompressQuality = quality;
        } catch (IOException e) {
            CCLogger.error(TAG, "Constructor", "Error initializing cache.", e);
        }
    }

    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
            throws IOException {
        OutputStream out = null;
        try {
            // Writes into the entry's single value through an 8 KB buffer; closing it in finally
            // pushes out buffered bytes even when compress throws.
            out = new BufferedOutputStream(editor.newOutputStream(0), 8192);
            // Returns compress's result so put can abort the edit instead of committing an
            // incomplete file.
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Returns null when the context is null or neither cache directory has a path, and the
     * constructor then leaves the cache unopened.
     */
    private File getDiskCacheDir(Context context, String uniqueName) {
        if (context == null) {
            CCLogger.error(TAG, "getDiskCacheDir", "Unable to get disk cache dir. Context is null.");
            return null;
        }

        String cachePath = null;

        File contextCacheDir = context.getCacheDir();
        File externalCacheDir = Utils.getExternalCacheDir(context);

        String contextCachePath = (contextCacheDir != null) ? contextCacheDir.getPath() : null;
        String externalCachePath = (externalCacheDir != null) ? externalCacheDir.getPath() : null;

        if (contextCachePath != null || externalCachePath != null) {
            // The external cache wins when external storage is mounted or is not removable;
            // otherwise the internal cache is used. For example, mounted storage with an external
            // cache at /x/cache and uniqueName "thumbs" gives /x/cache/thumbs.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !Utils.isExternalStorageRemovable()) {
                cachePath = externalCachePath;
            } else {
                cachePath = contextCachePath;
            }
        } else {
            CCLogger.error(TAG, "getDiskCacheDir",
                    String.format("Unable to get path for disk cache. contextCacheDir=%s, externalCacheDir=%s",
                    contextCacheDir, externalCacheDir));
            return null;
        }

        return new File(cachePath + File.separator + uniqueName);
    }

    public void put(String key, Bitmap data) {
        if (mDiskCache != null && key != null && data != null) {
            DiskLruCache.Editor editor = null;

            try {
                editor = mDiskCache.edit(key);
                // A null editor means the entry cannot be edited now, so the put is dropped rather
                // than retried.
                if (editor == null) {
                    CCLogger.warn(TAG, "put", String.format("Skipping put. editor=%s", editor));
                    return;
                }

                // Only a complete write is committed; a false result from compress aborts, so the
                // key keeps its previous state.
                if (writeBitmapToFile(data, editor)) {
                    mDiskCache.flush();
                    editor.commit();
                } else {
                    editor.abort();
                }
            } catch (IOException e) {
                CCLogger.error(TAG, "put", String.format("Error on: image put on disk cache. key = %s, data = %s. Error message = %s", key, data,
                        e.getLocalizedMessage()), e);
                // Aborting discards the partial write so the key can be edited again; a failure to
                // abort is ignored because the original error is already logged.
                try {
                    if (editor != null) {
                        editor.abort();
                    }
                } catch (IOException ignored) { }
            }
        } else {
            CCLogger.warn(TAG,
                    "put", String.format("Skipping put. mDiskCache=%s, key=%s, data=%s", mDiskCache, key, data));
        }
    }

    /**
     * Returns null for a null key, a missing entry, an I/O error, or bytes that BitmapFactory
     * cannot decode.
     */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            if (mDiskCache == null) {
                return bitmap;
            }

            if (key == null) {
                return null;
            }

            snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            final InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                final BufferedInputStream buffIn = new BufferedInputStream(in, 8192);
                // Decodes through the instrumented BitmapFactory wrapper with an 8 KB buffer while
                // the snapshot is still open, since its stream belongs to the snapshot.
                bitmap = BitmapFactoryInstrumentation.decodeStream(buffIn);
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "getBitmap", String.format("Error getting bitmap from disk cache for key = %s. Error message = %s", key,
                    e.getLocalizedMessage()), e);
        } finally {
            // Runs on the early returns too, so an opened snapshot never stays open.
            try {
                if (snapshot != null) {
                    snapshot.close();
                }
            } catch (Exception ignored) { }
        }
        return bitmap;
    }

    public boolean containsKey(String key) {
        if (mDiskCache == null) {
            CCLogger.error(TAG, "containsKey",
                    String.format("Unable to look up key in disk cache. Cache is not initialized. key=%s", key));
            return false;
        }

        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // Opens a snapshot only to test whether the key exists, then closes it in finally
            // without reading any data.
            snapshot = mDiskCache.get(key);
            contained = snapshot != null;
        } catch (IOException e) {
            CCLogger.error(TAG, "containsKey",
                    String.format("Error looking up key in disk cache. key = %s. Error message = %s",
                            key, e.getLocalizedMessage()), e);
        }
        finally {
            try {
                if (snapshot != null) {
                    snapshot.close();
                }
            } catch (Exception ignored) { }
        }

        return contained;
    }

    public void clearCache() {
        try {
            if (mDiskCache != null) {
                // Removes the stored files; IOException and IllegalArgumentException are logged
                // and not passed to the caller.
                mDiskCache.delete();
            }
        } catch (IOException | IllegalArgumentException e) {
            CCLogger.error(TAG, "clearCache", "Error clearing cache", e);
        }
    }
}
