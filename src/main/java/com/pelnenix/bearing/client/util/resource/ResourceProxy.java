package com.pelnenix.bearing.client.util.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.StringUtility;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceProxy extends ResourceProxyBase implements IThemedResources, Closeable
{
    private static final String TAG = ResourceProxy.class.getSimpleName();

    private WeakReference<Context> contextRef;
    private WeakReference<Resources> resourcesRef;

    public void setRealResources(Resources resources)
    {
        this.resourcesRef = new WeakReference<Resources>(resources);
    }

    protected void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    protected Context getContext()
    {
        if (contextRef == null) { return null; }
        return contextRef.get();
    }

    private BitmapHandlerFactory bitmapHandlerFactory;

    ILoadableHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getContext());
        }

        return bitmapHandlerFactory.getBitmapHandler();
    }

    private final ThemeContext themeContext;

    public ResourceProxy(AssetManager assets, DisplayMetrics metrics, Configuration config, Context context, DBContext.DBContextType ctxType) {
        super(assets, metrics, config);
        // The context must be set before anything creates the bitmap handler factory, which reads
        // it.
        setContext(context);
        // The receiver clears the theme caches when the event changes or the theme is updated. It
        // is unregistered only in close().
        registerReceiver();

        this.dbContextType = ctxType;

        ThemeContext cachedThemeContext = ApplicationDelegate.getEventThemeContext(context);
        // Falls back to a fresh context whose type follows the DB context type, so themeContext is
        // never null afterward.
        if (cachedThemeContext == null) {
            CCLogger.warn(TAG, "ResourceProxy: ", "failed to generate event theme context from application.  building a new one.");
            if (ctxType == DBContext.DBContextType.EVENT) {
                cachedThemeContext = new EventThemeContext();
            } else {
                cachedThemeContext = new ThemeContext();
            }
        }

        this.themeContext = cachedThemeContext;
    }

    private BroadcastReceiver receiver;

    private void registerReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearCache();
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter("com.pelnenix.eventDidChange");
        intentFilter.addAction("com.pelnenix.themeUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

    public void clearCache() {
        themeContext.clear();
    }

    @Override
    public Drawable getDrawable(int key, View view) {
        ILoadable loadable = getLoadable(key);
        return getDrawable(loadable, view);
    }

    @Override
    public Drawable getDrawable(ILoadable loadable, View view) {
        if (loadable == null) { return null; }

        // If the loadable does not need fetching and is a themed loadable, cache it first.
        // Then pass the loadable to the bitmap handler, which deals with the loading
        // (ie: are you bundled? do you exist locally? etc...)
        Drawable result;
        // The themed, non-fetching branch only adds a cache step; both branches then hand off to
        // the handler the same way.
        if (getBitmapHandler().needsFetching(loadable) || !(loadable instanceof ThemedLoadable)) {
            if (view != null) {
                result = getBitmapHandler().load(loadable, view, null);
            } else {
                result = getBitmapHandler().load(loadable, null);
            }
            return result;
        } else {
            // Themed loadables that are already available are cached before loading, so later
            // getLoadable calls for the same id hit the drawable cache.
            cacheLoadable((ThemedLoadable) loadable);

            if (view != null) {
                result = getBitmapHandler().load(loadable, view, null);
            } else {
                result = getBitmapHandler().load(loadable, null);
            }
            return result;
        }
    }

    @Override
    public Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor) {

        // cache the themed loadables that are going to be used in the array loadable
        // and don't need fetching
        for (ILoadable loadable : loadables) {
            if (!getBitmapHandler().needsFetching(loadable) && loadable instanceof ThemedLoadable) {
                cacheLoadable((ThemedLoadable) loadable);
            }
        }

        // Construct a new array loadable, and hand it off to the handler for processing.
        ArrayLoadable provider = new ArrayLoadable(processor, loadables);
        // The processor is passed both inside the ArrayLoadable and as the load argument.
        return getBitmapHandler().load(provider, processor);
    }

    /**
     * pull the asset data out of the theme/images json object that can be found from the cache.
     * @param assetKey the key for the asset returned
     * @return the json object or null.
     */
    protected JSONObject getDrawableAssetJSON(String assetKey)
    {
        JSONObject foundAsset = null;
        try
        {
            if (themeContext.getProxyResourceCache() != null)
            {
                // Any missing level of theme/images/<key> throws JSONException, which leaves the
                // result null.
                foundAsset = themeContext.getProxyResourceCache().getJSONObject("theme").getJSONObject("images").getJSONObject(assetKey);
            }
        }
        catch (JSONException e)
        {
            // next step is to allow a null response below to handle this...
        }
        return foundAsset;
    }

    /**
     * returns true if the themed asset image exists.
     * @param assetKey the key to search for in the theme.json configuration
     * @return true if a value for that key exists.
     */
    private boolean drawableAssetExists(String assetKey)
    {
        boolean assetExists = false;

        JSONObject asset = getDrawableAssetJSON(assetKey);
        if (asset != null)
        {
            assetExists = true;
        }

        return assetExists;
    }

    public static JSONObject getThemedImageJsonForKey(String assetKey)
    {
        if (assetKey != null)
        {
            JSONObject theme = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();
            if (theme != null)
            {
                try
                {
                    // Keys containing "_splash" take precedence over the background keys and the
                    // direct image lookup.
                    if (assetKey.contains("_splash"))
                    {
                        return getThemedSplashImageJsonForKey(assetKey, theme);
                    }
                    else if (assetKey.equalsIgnoreCase("android_wallpaper") || assetKey.equalsIgnoreCase("android_detail_background"))
                    {
                        // The two wallpaper keys prefer the shared "background_texture_general"
                        // entry over their own.
                        return getThemedBackgroundTextureGeneralJsonForKey(assetKey, theme);
                    }
                    else
                    {
                        return theme.getJSONObject("theme").getJSONObject("images").getJSONObject(assetKey);
                    }
                }
                catch (JSONException e)
                {
                    CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s", e));
                }
            }
        }

        return null;
    }

    private static JSONObject getThemedSplashImageJsonForKey(String assetKey, JSONObject theme) throws JSONException
    {
        JSONObject assetData = theme.getJSONObject("theme").getJSONObject("images").optJSONObject(assetKey);

        JSONObject secondaryAssetData = null;

        // These two splash keys fall back to "android_splash", and landscape tablet falls back to
        // "android_splash_landscape"; other splash keys have no fallback.
        if (assetKey.equals("phone_16x9_splash") || assetKey.equals("tablet_4x3_portrait_splash"))
        {
            secondaryAssetData = theme.getJSONObject("theme").getJSONObject("images").optJSONObject("android_splash");
        }
        else if (assetKey.equals("tablet_4x3_landscape_splash"))
        {
            secondaryAssetData = theme.getJSONObject("theme").getJSONObject("images").optJSONObject("android_splash_landscape");
        }

        if (secondaryAssetData != null && assetData != null)
        {
            //pick which one has custom or generic image
            //prefer specified splash images to generic

            boolean isBaseCustom = assetData.optBoolean("custom");
            boolean isSecondaryCustom = secondaryAssetData.optBoolean("custom");

            // When both entries exist, a custom base image wins, then a custom fallback. If
            // neither is custom, the base is returned.
            if (isBaseCustom)
            {
                return assetData;
            }
            else if (isSecondaryCustom)
            {
                return secondaryAssetData;
            }
        }

        // When only one entry exists, that entry is used. If neither exists, the result is null.
        if (assetData == null)
        {
            assetData = secondaryAssetData;
        }

        return assetData;
    }

    private static JSONObject getThemedBackgroundTextureGeneralJsonForKey(String assetKey, JSONObject theme) throws JSONException
    {
        JSONObject generalAssetData = theme.getJSONObject("theme").getJSONObject("images").optJSONObject("background_texture_general");
        JSONObject assetData = theme.getJSONObject("theme").getJSONObject("images").optJSONObject(assetKey);

        if (generalAssetData != null) {
            return generalAssetData;
        }
        return assetData;
    }
    public boolean isTintableForImageKey(int resourceId)
    {
        JSONObject theme = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();
        if (theme != null) {
            String key = getResourceEntryName(resourceId);
            // Only the wallpaper keys depend on the general texture; every other key is tintable
            // whenever any theme is loaded.
            if (key.equalsIgnoreCase("android_wallpaper") || key.equalsIgnoreCase("android_detail_background"))
            {
                try {
                    JSONObject generalAssetData = theme.getJSONObject("theme").getJSONObject("images").optJSONObject("background_texture_general");
                    if (generalAssetData != null) {
                        return true;
                    }
                } catch (JSONException e) {
                    CCLogger.warn(getClass(), "isTintableForImageKey", e.getMessage());
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public ILoadable getLoadable(String key)
    {
        int id = 0;
        try {
            Field declaredField = R.string.class.getDeclaredField(key);
            // An unknown key leaves id at 0, which makes getLoadable(int) return null.
            id = declaredField.getInt(key);
        } catch (IllegalAccessException ignored) {
            // nothing to do, really
        } catch (NoSuchFieldException e) {
            CCLogger.warn(TAG, "getLoadable: ", "bad key! error=" + e.getLocalizedMessage());
        }
        return getLoadable(id);
    }

    @Override
    public ILoadable getLoadable(int key)
    {
        if (key == 0) { return null; }

        // first, check the cache.
        ThemedLoadable cachedLoadable = (ThemedLoadable) themeContext.getDrawableCache().get(key);
        // A cache hit returns the previously stored loadable, not a pending one.
        if (cachedLoadable != null) return cachedLoadable;

        // not in the cache so fetch into the cache
        ThemedLoadable databaseLoadable = null;
        // one quick sanity check to make sure that this is a legit theme and we can find
        // stuff to look up... if the sanity check passes, hit the database
        if (drawableAssetExists(getResourceEntryName(key)))
        {
            databaseLoadable = getLoadableFromDatabase(key);
            if (databaseLoadable != null)
            {
                databaseLoadable.setId(key);
            }
        }
        // now choose if its a pending or default image depending on the response
        if (databaseLoadable == null)
        {
            // there is no theme image, so return the default image
            return getDefaultLoadable(key);
        }
        else
        {
            // a theme image found but not yet loaded, so return a pending with the correct image
            return new PendingLoadable(databaseLoadable, getDefaultLoadable(databaseLoadable.getId()));
        }
    }

    private ThemedLoadable getLoadableFromDatabase(int key)
    {
        ThemedLoadable loadable = null;
        JSONObject imageAssetJson = getThemedImageJsonForKey(getResourceEntryName(key));
        if (imageAssetJson != null)
        {
            loadable = new ThemedLoadable(imageAssetJson);
            loadable.setId(key);
        }

        return loadable;
    }

    String getDefaultDrawablePath(int key) {
        try {
            BucketUtil.DisplayBucket bucket = BucketUtil.DisplayBucket.valueOf(getDisplayMetrics().densityDpi);
            // The default path is a string resource looked up per bucket name, e.g. "mdpi". A path
            // ending in ".xml" is treated as having no bitmap path.
            String path = getString(key, bucket.toString().toLowerCase(Locale.ENGLISH));
            if (path.endsWith(".xml")) {
                return null;
            }
            return path;
        } catch (NullPointerException | ClassCastException e) {
            // no default drawable path for this id
        }

        return null;
    }

    private ThemedLoadable getDefaultLoadable(int key) {
        String path = getDefaultDrawablePath(key);
        ThemedLoadable loadable = null;
        if (path != null) {
            loadable = new ThemedLoadable(path);
            loadable.setId(key);
            loadable.setBundled(true);
        }
        return loadable;
    }

    /**
     * Put this loadable into the imageCache. Check to make sure that the details of the loadable
     * appear reasonable and can be cached.
     *
     * Detail checking logic;
     * Check to make sure we have an ID.
     * Is on disk or bundled?
     *
     * @param copyLoadable is the loadable with details filled out.  an existing cache entry for
     *                  the same id is not replaced
     * @return true if the loadable is in the cache, false if it could not be cached.
     */
    boolean cacheLoadable(ThemedLoadable copyLoadable)
    {
        ThemedLoadable cacheLoadable = (ThemedLoadable) themeContext.getDrawableCache().get(copyLoadable.getId());

        // if the loadable is already in the imageCache, we're good to go.
        if (cacheLoadable == null) {
            // don't cache anything with a bad ID?
            if (copyLoadable.getId() == 0) return false;

            // if we don't have a valid path, return
            if (!copyLoadable.exists() && !copyLoadable.isBundled()) return false;

            themeContext.getDrawableCache().put(copyLoadable.getId(), copyLoadable);
        }
        return true;
    }

    @Override
    public int getColor(int id) throws Resources.NotFoundException
    {
        // first check the themeContext.getColorCache()
        int cachedResult = themeContext.getColorCache().get(id);
        // A cached 0 cannot be told apart from a miss, so a color that resolves to 0 is looked up
        // again each time.
        if (cachedResult != 0) return cachedResult;

        // then check for a custom theme color
        int result = 0;
        if (shouldLoadCustomColor())
        {
            String key = null;

            try {
                key = getResourceEntryName(id);
                result = getColor(key);
            } catch (IllegalArgumentException exc) {
                CCLogger.warn(TAG, String.format("getColor: encountered %s", exc.getMessage()));
            }

            // A custom color that resolves to 0 counts as absent, and the resource color is used
            // instead.
            if (result != 0) {
                themeContext.getColorCache().put(id, result);
                return result;
            }
            // else do the default color on the next line
        }

        // look up the id in the resources and return from there and cache it
        result = super.getColor(id);
        // The resource color is cached as well, so it stays until clearCache runs on a theme or
        // event broadcast.
        themeContext.getColorCache().put(id, result);
        return result;
    }

    /**
     * should we load a custom color from the theme context?
     * @return boolean if we should.
     */
    private boolean shouldLoadCustomColor()
    {
        // App contexts always try app settings, while event contexts need a loaded theme cache.
        return (DBContext.DBContextType.APP == dbContextType)
                || themeContext.getProxyResourceCache() != null;
    }

    private int getAppColor(String key) {
        if (key == null) { return 0; }
        // Setting names are the camel-cased resource entry names.
        String colorString = AppSetting.settingValueForName(StringUtility.toCamelCase(key, true));
        return RGBColor.colorFromString(colorString);
    }

    private int getEventColor(String key) throws JSONException {
        String colorString = null;

        if (themeContext.getProxyResourceCache() != null) {
            JSONObject colors =
                    themeContext.getProxyResourceCache().getJSONObject("theme").getJSONObject("colors");
            if (colors.has(key)) {
                // Each color entry is an object whose "rgb" field holds the color string. A
                // missing key passes null to colorFromString.
                colorString = colors.getJSONObject(key).getString("rgb");
            }
        }

        return RGBColor.colorFromString(colorString);
    }

    @Override
    public int getColor(String key)
    {
        if (DBContext.DBContextType.APP == dbContextType) {
            return getAppColor(key);
        }
        try {
            return getEventColor(key);
        } catch (JSONException ignore) {}
        return 0;
    }

    private final DBContext.DBContextType dbContextType;

    @Override
    public void close() throws IOException
    {
        // The handler is created here if it was never used, so that close() can close it.
        if (getBitmapHandler() instanceof Closeable) {
            ((Closeable) getBitmapHandler()).close();
        }
        clearCache();
        // Unregistering ends cache clearing on broadcasts. The same receiver instance registered
        // in the constructor must be used.
        unregisterReceiver();
    }

    @Override
    public XmlResourceParser getLayout(int resource) throws NotFoundException {

        // Prefers the real Resources when they are still reachable, and falls back to this proxy
        // otherwise. setRealResources must have been called first, or this throws a
        // NullPointerException.
        Resources res = resourcesRef.get();
        if (res != null) {
            return res.getLayout(resource);
        }

        return super.getLayout(resource);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {

        Resources res = resourcesRef.get();
        if (res != null) {
            return res.getInteger(id);
        }

       return super.getInteger(id);
    }
}
