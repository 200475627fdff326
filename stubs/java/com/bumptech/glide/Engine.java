// Part of the Glide stand-in (com.bumptech.glide): runs the loads. Local images (files, assets,
// content and resource URIs, resource ids, bytes) and HTTP images are decoded off the main thread
// and delivered on it; decoded bitmaps are kept in a memory cache, downloaded bytes in a disk
// cache as the request's DiskCacheStrategy allows. A new load into a view or target cancels the
// one before it.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class Engine {

    private static final String TAG = "Glide";
    private static final int TIMEOUT_MS = 2500;
    private static final Engine INSTANCE = new Engine();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "glide-source");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /** The running load of each view (for view targets) or target; touched on the main thread. */
    private final Map<Object, Job<?>> active = new WeakHashMap<>();

    static Engine get() {
        return INSTANCE;
    }

    private static Object keyOf(Target<?> target) {
        return target instanceof ImageViewTarget ? ((ImageViewTarget<?>) target).getView() : target;
    }

    <T> void start(RequestBuilder<T> request, Target<T> target) {
        Object key = keyOf(target);
        Job<?> previous = active.remove(key);
        if (previous != null) {
            previous.cancelled = true;
        }
        Job<T> job = new Job<>(request, target);
        active.put(key, job);
        job.begin();
    }

    void clear(Target<?> target) {
        Job<?> job = active.remove(keyOf(target));
        if (job != null) {
            job.cancelled = true;
        }
        target.onLoadCleared(null);
    }

    void clear(View view) {
        Job<?> job = active.remove(view);
        if (job != null) {
            job.cancelled = true;
            job.target.onLoadCleared(null);
        }
    }

    private final class Job<T> implements Runnable {
        final RequestBuilder<T> request;
        final Target<T> target;
        final Context context;
        final Object model;
        final int width;
        final int height;
        volatile boolean cancelled;

        Job(RequestBuilder<T> request, Target<T> target) {
            this.request = request;
            this.target = target;
            this.context = request.manager.context;
            this.model = request.model;
            int w = 0;
            int h = 0;
            if (target instanceof ImageViewTarget) {
                View view = ((ImageViewTarget<?>) target).getView();
                w = view.getWidth();
                h = view.getHeight();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if ((w <= 0 || h <= 0) && params != null) {
                    w = params.width;
                    h = params.height;
                }
            }
            // Glide waits for the view to be laid out, through its ViewTarget size determiner,
            // before it loads. This stub reads the current size, or failing that the layout
            // params, just once. When neither gives a positive size, it loads the image at its own
            // size.
            this.width = w > 0 && h > 0 ? w : 0;
            this.height = w > 0 && h > 0 ? h : 0;
        }

        String cacheKey() {
            return model + "|" + request.getFit() + "|" + width + "x" + height;
        }

        void begin() {
            target.onLoadStarted(drawable(request.getPlaceholderId()));
            // For a null model, Glide shows the request's fallback drawable, else its error
            // drawable, else the placeholder. This stub has no fallback: it logs a failure and
            // shows the error drawable.
            if (model == null) {
                fail(new IOException("no image to load"));
                return;
            }
            if (model instanceof Integer) {
                Drawable drawable = drawable((Integer) model);
                if (drawable == null) {
                    fail(new IOException("no drawable resource " + model));
                } else if (request.transcodeClass == Bitmap.class) {
                    deliver(toBitmap(drawable), false);
                } else {
                    deliverDrawable(drawable);
                }
                return;
            }
            if (model instanceof Drawable && request.transcodeClass != Bitmap.class) {
                deliverDrawable((Drawable) model);
                return;
            }
            if (!request.isSkipMemoryCache()) {
                Bitmap cached = memoryCache.get(cacheKey());
                if (cached != null) {
                    deliver(cached, false);
                    return;
                }
            }
            executor.execute(this);
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                // This stub decodes the whole image and then scales it. Glide downsamples while
                // decoding, to come near the target size.
                Bitmap bitmap = fit(decode());
                if (!request.isSkipMemoryCache()) {
                    memoryCache.put(cacheKey(), bitmap);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, true);
                    }
                });
            } catch (final IOException | RuntimeException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fail(e);
                    }
                });
            }
        }

        private Bitmap decode() throws IOException {
            if (model instanceof Bitmap) {
                return (Bitmap) model;
            }
            if (model instanceof Drawable) {
                return toBitmap((Drawable) model);
            }
            byte[] data;
            if (model instanceof byte[]) {
                data = (byte[]) model;
            } else if (model instanceof File) {
                data = read(new FileInputStream((File) model));
            } else if (model instanceof Uri || model instanceof String) {
                data = load(model instanceof Uri ? (Uri) model : Uri.parse((String) model));
            } else {
                throw new IOException("cannot load a " + model.getClass().getName());
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                throw new IOException("not an image: " + model);
            }
            return bitmap;
        }

        private byte[] load(Uri uri) throws IOException {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return download(uri.toString());
            }
            if (scheme == null || "file".equalsIgnoreCase(scheme)) {
                String path = uri.getPath();
                if (path == null) {
                    throw new IOException("no path in " + uri);
                }
                if (path.startsWith("/android_asset/")) {
                    return read(context.getAssets().open(path.substring("/android_asset/".length())));
                }
                return read(new FileInputStream(path));
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            return read(in);
        }

        private byte[] download(String url) throws IOException {
            boolean cacheable = request.getDiskCacheStrategy().isDataCacheable(true);
            // Files here are never evicted. Glide's disk cache in the same folder is an LRU cache,
            // bounded to 250 MB by default.
            File cached = new File(new File(context.getCacheDir(), "image_manager_disk_cache"), sha256(url));
            if (cacheable && cached.isFile()) {
                return read(new FileInputStream(cached));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(true);
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status + " for " + url);
                }
                byte[] data = read(connection.getInputStream());
                if (cacheable) {
                    File dir = cached.getParentFile();
                    File partial = new File(dir, cached.getName() + ".tmp");
                    if (dir.isDirectory() || dir.mkdirs()) {
                        try (FileOutputStream out = new FileOutputStream(partial)) {
                            out.write(data);
                        }
                        if (!partial.renameTo(cached)) {
                            partial.delete();
                        }
                    }
                }
                return data;
            } finally {
                connection.disconnect();
            }
        }

        /** The bitmap fitted to the view's size as the request's fit says; as it is otherwise. */
        private Bitmap fit(Bitmap source) {
            int sw = source.getWidth();
            int sh = source.getHeight();
            if (width == 0 || height == 0 || sw == 0 || sh == 0) {
                return source;
            }
            switch (request.getFit()) {
                case FIT_CENTER: {
                    float scale = Math.min(width / (float) sw, height / (float) sh);
                    int w = Math.max(1, Math.round(sw * scale));
                    int h = Math.max(1, Math.round(sh * scale));
                    return w == sw && h == sh ? source : Bitmap.createScaledBitmap(source, w, h, true);
                }
                case CENTER_CROP: {
                    if (sw == width && sh == height) {
                        return source;
                    }
                    float scale = Math.max(width / (float) sw, height / (float) sh);
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    matrix.postTranslate((width - sw * scale) / 2f, (height - sh * scale) / 2f);
                    Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    new Canvas(out).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
                    return out;
                }
                default:
                    return source;
            }
        }

        @SuppressWarnings("unchecked")
        private void deliver(Bitmap bitmap, boolean animate) {
            if (cancelled) {
                return;
            }
            finish();
            T resource = request.transcodeClass == Bitmap.class
                    ? (T) bitmap
                    : (T) new BitmapDrawable(context.getResources(), bitmap);
            target.onResourceReady(resource, animate ? request.transitionOrNull() : null);
        }

        @SuppressWarnings("unchecked")
        private void deliverDrawable(Drawable drawable) {
            finish();
            target.onResourceReady((T) drawable, null);
        }

        private void fail(Exception e) {
            if (cancelled) {
                return;
            }
            finish();
            Log.w(TAG, "Load failed for " + model, e);
            target.onLoadFailed(drawable(request.getErrorId()));
        }

        private void finish() {
            Object key = keyOf(target);
            if (active.get(key) == this) {
                active.remove(key);
            }
        }

        private Drawable drawable(int resourceId) {
            if (resourceId == 0) {
                return null;
            }
            try {
                return context.getResources().getDrawable(resourceId, context.getTheme());
            } catch (RuntimeException e) {
                Log.w(TAG, "No drawable " + resourceId, e);
                return null;
            }
        }
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
