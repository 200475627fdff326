package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.banner.BannerParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "banners")
public class Banner extends SyncObject implements Parcelable, INavigable {

    /**
     * Rebuilds a Banner from a parcel through the Banner(Parcel) constructor, so the parcel must
     * have been written by the matching SyncObject writer.
     */
    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds banner columns after the inherited ones; map order is insertion order, so inherited
        // properties come first.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("name", String.class);
        map.put("caption", String.class);
        map.put("asset_url", String.class);
        map.put("asset_path", String.class);
        map.put("asset_tablet_path", String.class);
        map.put("asset_tablet_url", String.class);
        map.put("url", String.class);
        // The only non-string column; getBannerIntervalSeconds unboxes it to int.
        map.put("banner_interval_seconds", Integer.class);

        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String name) {
        return propertyNamesAndTypes().get(name);
    }

    public Banner() {
    }

    /** Puts the event and the oids of its banners (the selected event's data) into params. */
    public static void getIdentifiers(String eventOid, BannerParameters params) {
        params.eventOid = eventOid;
        for (Banner banner : findByCriteria(Banner.class, null)) {
            params.identifiers.add(banner.getOid());
        }
    }

    /** Gives each banner of params its priority: the order the server sent the banners in. */
    public static void getPriorities(BannerParameters params) {
        List<Banner> banners = findByCriteria(Banner.class, null, "pk");
        for (int i = 0; i < banners.size(); i++) {
            params.priorities.put(banners.get(i).getOid(), i);
        }
    }

    /**
     * The banners of params in priority order.
     *
     * @param targeted drop the banners the user's groups may not see
     * @param shuffled show them in random order instead
     */
    public static List<Banner> getBanners(final BannerParameters params, boolean targeted, boolean shuffled) {
        List<Banner> banners = new ArrayList<>();
        if (params.identifiers.isEmpty()) {
            return banners;
        }
        for (Banner banner : findByCriteria(Banner.class, "oid", params.identifiers)) {
            if (!targeted || GroupRestriction.isUserAllowedToViewEntity("banners", banner.getOid())) {
                banners.add(banner);
            }
        }
        Collections.sort(banners, new Comparator<Banner>() {
            @Override
            public int compare(Banner a, Banner b) {
                return priority(a).compareTo(priority(b));
            }

            private Integer priority(Banner banner) {
                Integer priority = params.priorities.get(banner.getOid());
                return (priority != null) ? priority : Integer.MAX_VALUE;
            }
        });
        if (shuffled) {
            Collections.shuffle(banners);
        }
        return banners;
    }

    public Banner(Parcel in) {
        readFromParcel(in);
    }

    public String getAssetPath() {
        return getAsString("asset_path");
    }

    public void setAssetPath(String assetPath) {
        put("asset_path", assetPath);
    }

    public String getAssetUrl() {
        return getAsString("asset_url");
    }

    public void setAssetUrl(String assetUrl) {
        put("asset_url", assetUrl);
    }

    @Override
    public String getUrl() {
        return getAsString("url");
    }

    public void setUrl(String url) {
        put("url", url);
    }


    public String getAssetTabletPath() {
        return getAsString("asset_tablet_path");
    }

    public void setAssetTabletPath(String assetTabletPath) {
        put("asset_tablet_path", assetTabletPath);
    }

    public String getAssetTabletUrl() {
        return getAsString("asset_tablet_url");
    }

    public void setAssetTabletUrl(String assetTabletUrl) {
        put("asset_tablet_url", assetTabletUrl);
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getCaption() {
        return getAsString("caption");
    }

    public void setCaption(String caption) {
        put("caption", caption);
    }

    /**
     * Unboxes to int, so this throws if getAsInteger returns null for an unset interval.
     */
    public int getBannerIntervalSeconds() {
        return getAsInteger("banner_interval_seconds");
    }

    public void setBannerIntervalSeconds(Integer bannerIntervalSeconds) {
        put("banner_interval_seconds", bannerIntervalSeconds);
    }

    public String getBannerAssetUrl() {
        /*
         * if the device is a tablet then we return the tablet asset url if we
		 * have one otherwise we default to the phone asset url
		 */
        if (ApplicationDelegate.isTablet() && !TextUtils.isEmpty(getAssetTabletUrl())) {
            return getAssetTabletUrl();
        }

        return getAssetUrl();
    }

    /**
     * Two banners are equal when asset_path and asset_url match, with null treated as empty; other
     * fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o == null) {
            return result;
        } else if (!(o instanceof Banner)) {
            return result;
        } else if (!safeGetAssetPath().equals(((Banner) o).safeGetAssetPath())) {
            return result;
        } else if (!safeGetAssetUrl().equals(((Banner) o).safeGetAssetUrl())) {
            return result;
        } else {
            result = true;
            return result;
        }
    }

    /**
     * Maps null to empty so equals can compare without a null check; a null path and an empty path
     * therefore compare equal.
     */
    private String safeGetAssetPath() {
        String assetPath = getAssetPath();

        if (assetPath == null) {
            assetPath = "";
        }

        return assetPath;
    }

    private String safeGetAssetUrl() {
        String assetUrl = getAssetUrl();

        if (assetUrl == null) {
            assetUrl = "";
        }

        return assetUrl;
    }

    /**
     * Sums the hashes of every non-null property, including ones equals ignores. Two banners that
     * are equal may still hash differently, for example when only the name differs.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;

        Set<String> propertyNames = propertyNamesAndTypes().keySet();
        for (String property : propertyNames) {
            Object value = get(property);
            if (value != null) {
                hashCode += value.hashCode();
            }
        }

        return hashCode;
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", "name", "url", "asset_path");
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
