/*
 * Maps the device's screen density to one of five size buckets and builds resource and asset names
 * from that bucket. getDisplayBucket reads densityDpi from the application context on first use
 * and stores the enum. getBucket lowercases its name once and stores that string. The public
 * helpers prefix the string with "drawable-" or "android-", or put it in place of ":size" tokens
 * in image names. Both stored values are static, and nothing in this class resets them.
 */
package com.pelnenix.bearing.client.util.resource;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.Locale;

public abstract class BucketUtil
{
    private static DisplayBucket cachedResourceBucket;
    private static String cachedResourceBucketName;

    public static String getResourceBucketDir()
    {
        final String bucket = getBucket();
        return "drawable-" + bucket;
    }

    public static String getServerAssetPostfix()
    {
        final String bucket = getBucket();
        return "android-" + bucket;
    }

    static String getBucket()
    {
        if (cachedResourceBucketName == null)
        {
            // Locale.ENGLISH keeps the lowercasing fixed in locales that treat "I" specially, such
            // as Turkish, so XHDPI always becomes "xhdpi".
            cachedResourceBucketName = getDisplayBucket().toString().toLowerCase(Locale.ENGLISH);
        }

        return cachedResourceBucketName;
    }

    public static DisplayBucket getDisplayBucket()
    {
        if (cachedResourceBucket == null)
        {
            // The first call needs ApplicationDelegate to already hold a context; later calls
            // return the stored bucket without reading the metrics again.
            cachedResourceBucket = DisplayBucket.valueOf(ApplicationDelegate.getContext().getResources().getDisplayMetrics().densityDpi);
        }

        return cachedResourceBucket;
    }

    public static String parseBucketFlag(String imageName)
    {
        String imageNameResult = imageName;
        if (!TextUtils.isEmpty(imageName))
        {
            if (imageName.contains(":size"))
            {
                // Every ":size" occurrence is replaced: on an XHDPI device "logo-:size.png"
                // becomes "logo-android-xhdpi.png". Null or empty names are returned unchanged.
                imageNameResult = imageName.replace(":size", getServerAssetPostfix());
            }
            else
            {
                return imageName;
            }
        }

        return imageNameResult;
    }

    public static String parseThumbBucketFlag(String imageName)
    {
        String imageNameResult = imageName;
        if (!TextUtils.isEmpty(imageName))
        {
            if (imageName.contains(":size"))
            {
                // The same swap, but with a thumbnail prefix: "logo-:size.png" becomes
                // "logo-thumb-android-xhdpi.png".
                imageNameResult = imageName.replace(":size", String.format("thumb-%s", getServerAssetPostfix()));
            }
            else
            {
                return imageName;
            }
        }

        return imageNameResult;
    }

    public static String addBucketPrefixIfNeeded(String filePath) {
        if (filePath != null) {
            // Any path already starting with "drawable" is kept, including paths for other
            // buckets; otherwise "icons/a.png" becomes "drawable-hdpi/icons/a.png" on an HDPI
            // device.
            if (filePath.startsWith("drawable")) {
                return filePath;
            }
            filePath = BucketUtil.getResourceBucketDir() + "/" + filePath;
        }
        return filePath;
    }

    public static boolean isHighResBucket()
    {
        boolean isHighResolution = false;
        // Only the XHDPI and XXHDPI buckets count as high resolution; LDPI, MDPI and HDPI fall
        // through to false.
        switch (getDisplayBucket())
        {
            case XHDPI:
            case XXHDPI:
                isHighResolution = true;
                break;
        }
        return isHighResolution;
    }

    public enum DisplayBucket {
        LDPI(120),
        MDPI(160),
        HDPI(240),
        XHDPI(320),
        XXHDPI(480);

        private final int _value;

        private DisplayBucket(int value) { _value = value; }
        public int value() { return _value; }

        // Converts a dpi value into an enum for display
        public static DisplayBucket valueOf(int dpi) {
            switch (dpi) {
                case DisplayMetrics.DENSITY_LOW:
                    return LDPI;

                case DisplayMetrics.DENSITY_MEDIUM:
                    return MDPI;

                // The TV density has no bucket of its own and shares the HDPI bucket.
                case DisplayMetrics.DENSITY_TV:
                case DisplayMetrics.DENSITY_HIGH:
                    return HDPI;

                case DisplayMetrics.DENSITY_XHIGH:
                    return XHDPI;

                case DisplayMetrics.DENSITY_XXHIGH:
                    return XXHDPI;

                default:
                    // in case of weird dpi, find the bucket thats closet (but never higher than native)
                    return nearest(dpi);
            }
        }

        protected static DisplayBucket nearest(int dpi) {
            // Rounds down to the largest bucket not above the given dpi: 400 dpi gives XHDPI,
            // since 320 ≤ 400 < 480. Anything below 160, even under 120, gives LDPI.
            if (dpi >= XXHDPI.value()) return XXHDPI;
            if (dpi >= XHDPI.value()) return XHDPI;
            if (dpi >= HDPI.value()) return HDPI;
            if (dpi >= MDPI.value()) return MDPI;

            // failsafe
            return LDPI;
        }
    }
}
