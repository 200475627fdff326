/*
 * Checks DiskLruImageCache, the disk-backed bitmap cache, through two scenarios. The first stores
 * a bitmap, reads it back through a second instance over the same folder, and then clears the
 * cache. The second fills a small cache until it must evict an entry. Each test builds its own
 * instances, and the folder name ties them to the same files.
 */
package com.pelnenix.bearing.client.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The disk image cache keeps bitmaps across instances and returns them, until it is cleared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private DiskLruImageCache open() {
        // The limit is 1024 * 1024 bytes, far more than a 5×3 bitmap needs, so no eviction happens
        // in this test; PNG is lossless, so colours come back exact.
        return new DiskLruImageCache(context, "thumbs", 1024 * 1024, Bitmap.CompressFormat.PNG, 100);
    }

    @Test
    public void keepsAndReturnsABitmap() {
        Bitmap bitmap = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        // Green everywhere but one red pixel at the bottom-right corner, so the read-back checks
        // size, fill and a single distinct pixel.
        bitmap.eraseColor(Color.GREEN);
        bitmap.setPixel(4, 2, Color.RED);

        DiskLruImageCache cache = open();
        assertFalse(cache.containsKey("avatar_42"));
        assertNull(cache.getBitmap("avatar_42"));
        cache.put("avatar_42", bitmap);
        assertTrue(cache.containsKey("avatar_42"));

        // A new cache over the same folder (e.g. after a restart) still has it.
        Bitmap back = open().getBitmap("avatar_42");
        assertEquals(5, back.getWidth());
        assertEquals(3, back.getHeight());
        assertEquals(Color.GREEN, back.getPixel(0, 0));
        assertEquals(Color.RED, back.getPixel(4, 2));

        // Cleared through the first instance and checked through a fresh one, so the clear must
        // reach the files on disk.
        cache.clearCache();
        assertFalse(open().containsKey("avatar_42"));
    }

    @Test
    public void aFullCacheDropsTheLeastRecentlyUsedBitmap() {
        Bitmap noise = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 400; i++) {
            // Every pixel gets a colour derived from its index i, so the PNG is not a tiny run of
            // one colour; its compressed size is what the limit below is measured in.
            noise.setPixel(i % 20, i / 20, 0xFF000000 | (i * 7919));
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Room for two of them, not three.
        int size = png.size();
        // With limit = size * 2 + size / 2, two entries (2 × size) fit and a third (3 × size)
        // exceeds it, forcing one eviction.
        DiskLruImageCache cache = new DiskLruImageCache(context, "small", size * 2 + size / 2, Bitmap.CompressFormat.PNG, 100);
        cache.put("first", noise);
        cache.put("second", noise);
        // Reading "first" after "second" was put makes "second" the least recently used, so it is
        // the one dropped when "third" arrives.
        cache.getBitmap("first");
        cache.put("third", noise);

        assertTrue(cache.containsKey("first"));
        assertFalse(cache.containsKey("second"));
        assertTrue(cache.containsKey("third"));
    }
}
