/*
 * Models one launch button row in the launch_items table, with its fields kept in the SyncObject
 * property store under the keys declared in propertyNamesAndTypes and typed getters and setters
 * over them. Static queries load all rows in sequence order, dropping those the user's group may
 * not view, or count rows whose url starts with the event compass scheme. getLoadable resolves the
 * icon: a theme image found by icon name is primary, and a string resource named "ic_" plus the
 * icon name, formatted with the screen density bucket, serves as a sized fallback.
 */
package com.pelnenix.bearing.client.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.LoadableDisplayMetrics;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.util.CCLogger;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends SyncObject implements Parcelable, INavigable {
    private static final String TAG = LaunchItem.class.getSimpleName();

    public LaunchItem() {
        super();
    }

    public LaunchItem(Parcel in) {
        super(in);
    }

    public static boolean isActivityFeedInEventGuide() {
        // Matches only urls that begin with the prefix, whereas isBadgeable accepts the prefix
        // anywhere in the url.
        return getCount(LaunchItem.class, "url LIKE 'nx://eventCompass%'") > 0;
    }

    public static List<LaunchItem> getAllViewableItems() {
        List<LaunchItem> retval;

        retval = findByCriteria(LaunchItem.class, null, String.format("%s ASC", "sequence_number"));
        // Walks backwards so that removing index i does not shift the items still to be checked.
        for (int i = retval.size() - 1; i >= 0; i--) {
            LaunchItem launchItem = retval.get(i);
            if (!GroupRestriction.isUserAllowedToViewEntity("launch_items", launchItem.getOid())) {
                retval.remove(i);
            }
        }

        return retval;
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Extends the superclass map; LinkedHashMap keeps insertion order, so inherited properties
        // come first, then these in the order listed.
        LinkedHashMap<String, Class<?>> propertyNamesAndKlasses = super.propertyNamesAndTypes();

        propertyNamesAndKlasses.put("name", String.class);
        propertyNamesAndKlasses.put("display_name", String.class);
        propertyNamesAndKlasses.put("url", String.class);
        propertyNamesAndKlasses.put("sequence_number", Integer.class);
        propertyNamesAndKlasses.put("icon_name", String.class);
        propertyNamesAndKlasses.put("auth_required", Boolean.class);
        propertyNamesAndKlasses.put("app_url", String.class);
        propertyNamesAndKlasses.put("dynamic_url", String.class);

        return propertyNamesAndKlasses;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilds the whole map on each call, and propertyType does the same.
        LinkedHashMap<String, Class<?>> propertyNames = propertyNamesAndTypes();
        return propertyNames.keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        LinkedHashMap<String, Class<?>> propertyNames = propertyNamesAndTypes();
        return propertyNames.get(propertyName);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getDisplayName() {
        return getAsString("display_name");
    }

    public void setDisplayName(String value) {
        put("display_name", value);
    }

    @Override
    public String getUrl() {
        String url = getAsString("url");
        // Never null, so callers can call string methods on it; a missing url reads as an empty
        // string.
        return url == null ? "" : url;
    }

    public void setUrl(String value) {
        put("url", value);
    }

    public int getSequenceNumber() {
        return getAsIntPrimitive("sequence_number");
    }

    public void setSequenceNumber(Integer value) {
        put("sequence_number", value);
    }

    public void setIconName(String value) {
        put("icon_name", value);
    }

    public String getIconName() {
        return getAsString("icon_name");
    }

    public boolean isLocked() {
        // A null auth_required counts as not locked.
        return Boolean.TRUE.equals(getAuthRequired());
    }

    public Boolean getAuthRequired() {
        return getAsBoolean("auth_required");
    }

    public void setAuthRequired(Boolean value) {
        put("auth_required", value);
    }

    public String getAppUrl() {
        return getAsString("app_url");
    }

    public void setAppUrl(String value) {
        put("app_url", value);
    }

    public String getDynamicUrl() {
        return getAsString("dynamic_url");
    }

    public void setDynamicUrl(String dynamicUrl) {
        put("dynamic_url", dynamicUrl);
    }

    public boolean isBadgeable() {
        // getUrl() never returns null, so this check only screens out an empty url.
        if(TextUtils.isEmpty(getUrl())) {
            return false;
        }

        return getUrl().contains("nx://eventCompass");
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", "name",
                "display_name", "icon_name",
                "sequence_number", "url", "auth_required");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LaunchItem> CREATOR = new Parcelable.Creator<LaunchItem>() {
        public LaunchItem createFromParcel(Parcel in) {
            return new LaunchItem(in);
        }

        public LaunchItem[] newArray(int size) {
            return new LaunchItem[size];
        }
    };

    public ILoadable getLoadable(Resources resources) {
        // Passes the raw icon name for the theme image lookup and the "ic_" form for the resource
        // fallback.
        return getLoadable(getIconName(), getThemedIconName(), resources);
    }

    /**
     * Returns the theme image, sized to a square icon, with the resource icon as its fallback, or
     * just the fallback when the theme has no image for iconName; the result is null when neither
     * exists. resources is used only for the tint colour, so a null skips tinting.
     */
    public static ILoadable getLoadable(String iconName, String themedIconName, Resources resources) {
        ILoadable retval = null;

        Resources appResources = ApplicationDelegate.getContext().getResources();
        JSONObject imageJson = ResourceProxy.getThemedImageJsonForKey(iconName);

        ThemedLoadable loadable;
        ILoadable fallback = null;
        // One side length serves for both width and height, chosen from the tablet flag and the
        // density bucket of the application's display metrics.
        int iconDimension = LoadableDisplayMetrics.iconDimension(ApplicationDelegate.isTablet(), BucketUtil.DisplayBucket.valueOf(appResources.getDisplayMetrics().densityDpi).value());
        // Default used when no R.string field carries themedIconName.
        int resourceId = R.string.ic_compass;

        //Grab the actual id for the themedIconName
        try {
            Field field = R.string.class.getDeclaredField(themedIconName);
            // The fields of R.string are static, so the object argument is ignored.
            resourceId = field.getInt(field);
        } catch (ReflectiveOperationException e) {
            CCLogger.log(TAG, "getLoadable:", "failed to generate default for " + themedIconName);
        }

        try {
            String loadableString = appResources.getString(resourceId,
                    BucketUtil.DisplayBucket.valueOf(appResources.getDisplayMetrics().densityDpi).toString().toLowerCase(Locale.ENGLISH));

            loadable = new ThemedLoadable(loadableString);

            //the default icon has no fallback of its own
            fallback = new SizedLoadable(loadable, null, iconDimension, iconDimension);
        } catch (Resources.NotFoundException e) {
            // fallback stays null here, so with no theme image the method returns null.
            CCLogger.error(TAG, "getLoadable:", "failed to generate fallback for " + resourceId, e);
        }

        if (imageJson != null) {
            loadable = new ThemedLoadable(imageJson);
            retval = new SizedLoadable(loadable, fallback, iconDimension, iconDimension);

            // Tint is applied only when the caller supplied resources and the loadable reports
            // itself tintable.
            if(resources != null) {
                SizedLoadable sized = (SizedLoadable) retval;
                if (sized.isTintable()) {
                    sized.setThemedTintColor(resources.getColor(R.color.event_icons_tint));
                }
            }
        } else {
            retval = fallback;
        }

        return retval;
    }

    public String getAssetPath() {
        String path = null;

        // Gives an empty string rather than null when the theme image exists without a path, since
        // optString defaults to an empty string; getAssetUrl behaves the same for uri.
        JSONObject imageJson = ResourceProxy.getThemedImageJsonForKey(getIconName());
        if (imageJson != null) {
            path = imageJson.optString("path");
        }

        return path;
    }

    public String getAssetUrl() {
        String url = null;

        JSONObject imageJson = ResourceProxy.getThemedImageJsonForKey(getIconName());
        if(imageJson != null) {
            url = imageJson.optString("uri");
        }

        return url;
    }

    public String getThemedIconName() {
        return "ic_" + getIconName();
    }

}
