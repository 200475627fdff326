// Stand-in for android.support.v4.util.LruCache (Android support library v4), written from this project's callers.
package android.support.v4.util;

/** The framework's LruCache under the support library's name: keeps the most recently used entries up to a maximum size. */
public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}
