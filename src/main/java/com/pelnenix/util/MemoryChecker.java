package com.pelnenix.util;

/**
 * Checks, before a large allocation, that the heap has room for it.
 */
public class MemoryChecker {

    /** Part of the free heap an allocation may take; the rest stays for everything else. */
    private static final double SAFETY_FACTOR = 0.5;

    private MemoryChecker() {
    }

    /** Thrown when an allocation would not fit. */
    public static class MemoryCheckError extends Exception {
        public MemoryCheckError(String message) {
            super(message);
        }
    }

    /** Bytes the heap can still give: what is free now plus what it may still grow by. */
    static long availableBytes() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Example: a max of 256 MB with 40 MB in use gives 216 MB, whether or not the heap has
        // grown yet.
        return runtime.maxMemory() - used;
    }

    static void check(long bytes, String what) throws MemoryCheckError {
        long available = availableBytes();
        // With SAFETY_FACTOR 0.5, 216 MB available allows at most 108 MB; a larger request throws.
        if (bytes > available * SAFETY_FACTOR) {
            throw new MemoryCheckError(String.format("not enough memory for %s: needs %d bytes, %d available", what, bytes, available));
        }
    }

    /** An ARGB_8888 bitmap of the size, at 4 bytes a pixel. */
    public static void canAllocateBitmap(int width, int height) throws MemoryCheckError {
        // 4L makes the product a long, so width times height cannot overflow int. Example:
        // 1000x1000 needs 4,000,000 bytes.
        check(4L * width * height, "a " + width + "x" + height + " bitmap");
    }

    /** A string as long as the given one (2 bytes a char), e.g. its copy into a parcel. */
    public static void canAllocateString(String string) throws MemoryCheckError {
        // A null string needs no room and always passes.
        if (string == null) {
            return;
        }
        check(2L * string.length(), "a string of " + string.length() + " chars");
    }
}
