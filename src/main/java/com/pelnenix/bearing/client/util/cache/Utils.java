/*
 * Thin static wrappers over the context's external cache directory and the platform's
 * removable-storage check, kept out of instantiation by a private constructor.
 */
package com.pelnenix.bearing.client.util.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the image caches may live.
 */
class Utils {
    private Utils() {
    }

    static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }
}
