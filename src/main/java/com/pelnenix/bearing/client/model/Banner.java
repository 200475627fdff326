/*
 * Holds one synced banner record as named column values, used to pick and order the banners a
 * screen rotates. propertyNamesAndTypes declares the columns on top of the parent's, and every
 * getter and setter reads or writes one of those keys. getIdentifiers and getPriorities fill a
 * BannerParameters with the event oid, the user's group oids and the banner oids in pk order.
 * getBanners reads the group oids and that order back from the parameters, so those two are called
 * first on the same parameters. Equality and hashing look only at asset path and asset url.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.banner.BannerParameters;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "banners")
public class Banner extends SyncObject implements Parcelable, INavigable {

    /**
     * Parcelable factory: each banner is rebuilt through the Parcel constructor, which delegates
     * to readFromParcel.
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
        // Starts from the parent's columns and appends the banner columns, so in this
        // LinkedHashMap the parent's keys come first.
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
        map.put("banner_interval_seconds", Integer.class);

        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Builds the full column map again on each call, so the key set always includes the
        // parent's columns.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String name) {
        return propertyNamesAndTypes().get(name);
    }

    public Banner() {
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

    public int getBannerIntervalSeconds() {
        return getAsInteger("banner_interval_seconds");
    }

    public void setBannerIntervalSeconds(Integer bannerIntervalSeconds) {
        put("banner_interval_seconds", bannerIntervalSeconds);
    }

    /**
     * On a tablet whose tablet url is null or empty, and on any phone, the phone asset url is
     * returned.
     */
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

    @Override
    public boolean equals(Object o) {
        // Two banners are equal when their asset path and asset url match, whatever their oid or
        // name; a null value counts as empty, so a banner with a null path equals one with an
        // empty path.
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
     * Maps a null asset path to an empty string so equals and hashCode can call equals and
     * hashCode on it.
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
     * Combines the hashes of asset_path and asset_url, with null treated as empty, matching the
     * fields that equals compares.
     */
    @Override
    public int hashCode() {
        // Same 31-based mix over the same null-as-empty values as equals, so banners that are
        // equal hash alike.
        int hashCode = 0;

        hashCode = 31 * hashCode + safeGetAssetPath().hashCode();
        hashCode = 31 * hashCode + safeGetAssetUrl().hashCode();

        return hashCode;
    }

    @Override
    public String toString() {
        // Only oid, name, url and asset_path appear in the text.
        return getFormattedValues("oid", "name", "url", "asset_path");
    }

    @Override
    public int describeContents() {
        // No special contents such as file descriptors are flattened.
        return 0;
    }

    /** Puts the event and the oids of the user's groups (user_groups) into the parameters. */
    public static void getIdentifiers(String eventOid, BannerParameters parameters) {
        parameters.setEventOid(eventOid);
        List<String> groupOids = new ArrayList<String>();
        // Takes the oid column of every user_groups row; if the query returns null, an empty list
        // is still set.
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery("SELECT oid FROM user_groups", null, DBContext.DBContextType.EVENT);
        if (rows != null) {
            for (ContentValues row : rows) {
                groupOids.add(row.getAsString("oid"));
            }
        }
        parameters.setGroupOids(groupOids);
    }

    /** Puts the banners' display order into the parameters: the order they were synced in. */
    public static void getPriorities(BannerParameters parameters) {
        List<String> oids = new ArrayList<String>();
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery("SELECT oid FROM banners ORDER BY pk", null, DBContext.DBContextType.EVENT);
        if (rows != null) {
            for (ContentValues row : rows) {
                oids.add(row.getAsString("oid"));
            }
        }
        parameters.setBannerOidsByPriority(oids);
    }

    /**
     * The banners to rotate, in the order of the parameters. With targeted, a banner restricted to
     * groups is kept only when one of them is among the parameters' groups; without
     * includeWithoutImage, banners with no image asset are left out.
     */
    public static List<Banner> getBanners(BannerParameters parameters, boolean targeted, boolean includeWithoutImage) {
        // Without targeting, every banner row is a candidate and no arguments are bound.
        String sql = "SELECT b.* FROM banners b";
        String[] args = new String[0];
        if (targeted) {
            List<String> groups = parameters.getGroupOids();
            // Banners with no group_restrictions row for them are always kept when targeted.
            sql += " WHERE NOT EXISTS (SELECT 1 FROM group_restrictions gr WHERE gr.entity_table_name = 'banners'"
                    + " AND gr.entity_record_oid = b.oid)";
            // With no groups, the IN clause is left out and args stays empty, so only unrestricted
            // banners survive.
            if (!groups.isEmpty()) {
                sql += " OR EXISTS (SELECT 1 FROM group_restrictions gr WHERE gr.entity_table_name = 'banners'"
                        + " AND gr.entity_record_oid = b.oid AND gr.group_oid IN ("
                        + StringUtility.questionMarksSeperatedByDelimiter(groups.size(), ",") + "))";
                // Binds each group oid, in list order, to the placeholders built for the IN
                // clause.
                args = groups.toArray(new String[groups.size()]);
            }
        }
        List<Banner> banners = new ArrayList<Banner>();
        for (Banner banner : findByRawQuery(Banner.class, sql, args)) {
            // A banner counts as having an image when its asset url or asset path is non-empty;
            // either one is enough.
            if (includeWithoutImage || !TextUtils.isEmpty(banner.getAssetUrl()) || !TextUtils.isEmpty(banner.getAssetPath())) {
                banners.add(banner);
            }
        }
        final List<String> order = parameters.getBannerOidsByPriority();
        Collections.sort(banners, new Comparator<Banner>() {
            @Override
            public int compare(Banner a, Banner b) {
                // Subtraction cannot overflow: ranks are list indexes or Integer.MAX_VALUE / 2.
                // Example: with order [b3, b1], banners b1, b2, b3 rank 1, MAX/2, 0 and sort to
                // b3, b1, b2.
                return rank(a) - rank(b);
            }

            private int rank(Banner banner) {
                int index = order.indexOf(banner.getOid());
                // Banners missing from the order go after all listed ones; since Collections.sort
                // is stable, they keep their query order among themselves.
                return index < 0 ? Integer.MAX_VALUE / 2 : index;
            }
        });
        return banners;
    }
}
