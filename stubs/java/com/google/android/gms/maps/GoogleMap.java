// Stand-in for the Google Maps Android API's com.google.android.gms.maps.GoogleMap: a plain map
// renderer. It keeps the camera, markers and tile overlays the code gives it and hands them back;
// its MapView draws a plain background, the overlays' tiles for the part in view (asked of their
// providers), the markers and the open info window. Listeners are told on the main thread.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, whose map methods throw IllegalStateException off the main thread, this stub
 * checks no thread, and its fields are plain unsynchronised state.
 */
public final class GoogleMap {

    /**
     * Only NONE and NORMAL are defined here; the library also has satellite, terrain and hybrid
     * types, and any other value draws the light background with no grid.
     */
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface InfoWindowAdapter {
        /** The whole info window of the marker, or null for the default frame. */
        View getInfoWindow(Marker marker);

        /** The contents of the default frame, or null for the marker's title and snippet. */
        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final SparseArray<Bitmap> icons = new SparseArray<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Marker.Owner markerOwner = new MarkerOwner();

    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private int nextMarkerId = 0;
    private boolean loaded = false;
    private boolean cameraChangePosted = false;
    private Marker infoWindowMarker;
    private Bitmap infoWindowImage;
    private Bitmap defaultIcon;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private OnMapClickListener onMapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, view.getWidth(), view.getHeight());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        // Tilt and bearing are reset to zero here, even for an update from newCameraPosition; the
        // library keeps the tilt and bearing the update gives.
        camera = new CameraPosition(next.target, zoom, 0f, 0f);
        view.invalidate();
        postCameraChange();
    }

    /** The stand-in moves at once; listeners hear of it as after an animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerOwner, "m" + nextMarkerId++, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    /** Takes every marker and overlay off the map. */
    public void clear() {
        markers.clear();
        tileOverlays.clear();
        infoWindowMarker = null;
        infoWindowImage = null;
        view.invalidate();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Told once the map has been laid out and drawn its first view; at once if it has. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    private void postCameraChange() {
        if (cameraChangePosted) {
            return;
        }
        cameraChangePosted = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraChangePosted = false;
                OnCameraChangeListener listener = onCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(camera);
                }
            }
        });
    }

    // ---- for MapView ----

    void onLaidOut() {
        if (loaded || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        // Loading counts as done once the view has a width and height, without waiting for overlay
        // tiles; the library calls onMapLoaded only after the map's tiles have rendered.
        loaded = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback callback = onMapLoadedCallback;
                if (callback != null) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    void pan(float dx, float dy) {
        if (!uiSettings.isScrollGesturesEnabled()) {
            return;
        }
        Point center = new Point(Math.round(view.getWidth() / 2f + dx), Math.round(view.getHeight() / 2f + dy));
        moveCamera(CameraUpdateFactory.newLatLng(getProjection().fromScreenLocation(center)));
    }

    void zoomIn(float x, float y) {
        if (!uiSettings.isZoomGesturesEnabled()) {
            return;
        }
        LatLng point = getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y)));
        // Zooming in about a screen point centres the camera on that point in this stub; the
        // library's zoom gestures keep the touched point fixed on screen.
        moveCamera(CameraUpdateFactory.newLatLngZoom(point, camera.zoom + 1));
    }

    /** A tap opens the info window of the marker under it, or clicks the open window or the map. */
    void tap(float x, float y) {
        if (infoWindowMarker != null && infoWindowImage != null && infoWindowRect().contains(x, y)) {
            OnInfoWindowClickListener listener = onInfoWindowClickListener;
            if (listener != null) {
                listener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && iconRect(marker, projection).contains(x, y)) {
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                marker.showInfoWindow();
                return;
            }
        }
        markerOwner.hideInfoWindow(infoWindowMarker);
        OnMapClickListener listener = onMapClickListener;
        if (listener != null) {
            listener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    void draw(Canvas canvas) {
        int width = view.getWidth();
        int height = view.getHeight();
        canvas.drawColor(mapType == MAP_TYPE_NONE ? Color.rgb(238, 238, 238) : Color.rgb(242, 239, 233));
        int level = Math.max(0, Math.min((int) MAX_ZOOM, Math.round(camera.zoom)));
        double scale = Math.pow(2.0, camera.zoom - level);
        double tileSize = Projection.TILE_SIZE * scale;
        double worldAtLevel = Projection.worldSize(level);
        double centerX = Projection.unitX(camera.target) * worldAtLevel;
        double centerY = Projection.unitY(camera.target) * worldAtLevel;
        int tiles = 1 << level;
        // Tile columns are clamped to one copy of the world, so the map ends at the antimeridian
        // here; the library repeats the world sideways when panned past it.
        int firstX = Math.max(0, (int) Math.floor((centerX - width / 2.0 / scale) / Projection.TILE_SIZE));
        int lastX = Math.min(tiles - 1, (int) Math.floor((centerX + width / 2.0 / scale) / Projection.TILE_SIZE));
        int firstY = Math.max(0, (int) Math.floor((centerY - height / 2.0 / scale) / Projection.TILE_SIZE));
        int lastY = Math.min(tiles - 1, (int) Math.floor((centerY + height / 2.0 / scale) / Projection.TILE_SIZE));
        RectF dest = new RectF();
        // NORMAL draws only tile outlines in this stub, with no roads, labels or imagery as the
        // library's base map has.
        if (mapType == MAP_TYPE_NORMAL) {
            paint.setColor(Color.rgb(222, 218, 210));
            paint.setStyle(Paint.Style.STROKE);
            for (int x = firstX; x <= lastX; x++) {
                for (int y = firstY; y <= lastY; y++) {
                    tileRect(dest, x, y, centerX, centerY, scale, tileSize, width, height);
                    canvas.drawRect(dest, paint);
                }
            }
        }
        for (TileOverlay overlay : tileOverlays) {
            for (int x = firstX; x <= lastX; x++) {
                for (int y = firstY; y <= lastY; y++) {
                    Bitmap tile = overlay.getTileBitmap(x, y, level);
                    if (tile != null) {
                        tileRect(dest, x, y, centerX, centerY, scale, tileSize, width, height);
                        canvas.drawBitmap(tile, null, dest, paint);
                    }
                }
            }
        }
        Projection projection = getProjection();
        for (Marker marker : markers) {
            if (marker.isVisible()) {
                canvas.drawBitmap(icon(marker), null, iconRect(marker, projection), paint);
            }
        }
        if (infoWindowMarker != null && infoWindowImage != null) {
            canvas.drawBitmap(infoWindowImage, null, infoWindowRect(), paint);
        }
    }

    private static void tileRect(RectF out, int x, int y, double centerX, double centerY, double scale,
                                 double tileSize, int width, int height) {
        float left = (float) ((x * Projection.TILE_SIZE - centerX) * scale + width / 2.0);
        float top = (float) ((y * Projection.TILE_SIZE - centerY) * scale + height / 2.0);
        out.set(left, top, (float) (left + tileSize), (float) (top + tileSize));
    }

    private Bitmap icon(Marker marker) {
        if (marker.getIcon() == null) {
            // With no icon set, this stub draws a plain red circle 24 dp across; the library's
            // default marker is its red pin shape.
            if (defaultIcon == null) {
                float density = view.getResources().getDisplayMetrics().density;
                int size = Math.max(1, Math.round(24 * density));
                defaultIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
                pin.setColor(Color.rgb(219, 68, 55));
                new Canvas(defaultIcon).drawCircle(size / 2f, size / 2f, size / 2f, pin);
            }
            return defaultIcon;
        }
        int id = marker.getIcon().getResourceId();
        Bitmap icon = icons.get(id);
        if (icon == null) {
            icon = BitmapFactory.decodeResource(view.getResources(), id);
            if (icon == null) {
                Drawable drawable = view.getResources().getDrawable(id, view.getContext().getTheme());
                int w = Math.max(1, drawable.getIntrinsicWidth());
                int h = Math.max(1, drawable.getIntrinsicHeight());
                icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(new Canvas(icon));
            }
            icons.put(id, icon);
        }
        return icon;
    }

    private RectF iconRect(Marker marker, Projection projection) {
        Bitmap icon = icon(marker);
        Point at = projection.toScreenLocation(marker.getPosition());
        float left = at.x - marker.getAnchorU() * icon.getWidth();
        float top = at.y - marker.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    /** The open info window sits above its marker's image, centred on it. */
    private RectF infoWindowRect() {
        RectF icon = iconRect(infoWindowMarker, getProjection());
        float left = icon.centerX() - infoWindowImage.getWidth() / 2f;
        return new RectF(left, icon.top - infoWindowImage.getHeight(), left + infoWindowImage.getWidth(), icon.top);
    }

    /** The adapter's window, its contents in a frame, or the title and snippet; drawn to a picture. */
    private Bitmap renderInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null && contents.getParent() == null) {
                    window = frame(contents);
                }
            }
        }
        if (window == null && marker.getTitle() != null) {
            LinearLayout text = new LinearLayout(view.getContext());
            text.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            text.addView(title);
            if (marker.getSnippet() != null) {
                TextView snippet = new TextView(view.getContext());
                snippet.setText(marker.getSnippet());
                snippet.setTextColor(Color.DKGRAY);
                text.addView(snippet);
            }
            window = frame(text);
        }
        if (window == null) {
            return null;
        }
        int widthSpec = view.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(widthSpec, heightSpec);
        int w = window.getMeasuredWidth();
        int h = window.getMeasuredHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        window.layout(0, 0, w, h);
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(image));
        return image;
    }

    /**
     * A plain white box with 8 dp padding; the library's default info window frame is a bubble
     * with a pointer toward the marker.
     */
    private View frame(View contents) {
        LinearLayout frame = new LinearLayout(view.getContext());
        int pad = Math.round(8 * view.getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(contents);
        return frame;
    }

    private final class MarkerOwner implements Marker.Owner {
        @Override
        public void removeMarker(Marker marker) {
            if (marker.equals(infoWindowMarker)) {
                hideInfoWindow(marker);
            }
            markers.remove(marker);
            view.invalidate();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker)) {
                return;
            }
            // Like the real map, the window is asked of the adapter now and shown as a picture.
            Bitmap image = renderInfoWindow(marker);
            if (image == null) {
                hideInfoWindow(infoWindowMarker);
                return;
            }
            infoWindowMarker = marker;
            infoWindowImage = image;
            view.invalidate();
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker != null && marker.equals(infoWindowMarker)) {
                infoWindowMarker = null;
                infoWindowImage = null;
                view.invalidate();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker.equals(infoWindowMarker);
        }
    }
}
