/*
 * Copies one cursor row into final fields, so a Sponsor stays usable after the cursor moves on.
 * Columns are looked up by name, and a column the cursor lacks reads as null.
 */
package com.pelnenix.bearing.client.eventguide.sponsors.model;

import android.database.Cursor;

/**
 * A row of the sponsors list (SponsorsContentProvider): the sponsoring organization, its main
 * image and its location.
 */
public class Sponsor {
    private final String oid;
    private final String organizationName;
    private final String assetUrl;
    private final String locationName;
    private final String sponsorshipLevel;

    /** The sponsor at the cursor's current row. */
    public Sponsor(Cursor cursor) {
        oid = string(cursor, "oid");
        organizationName = string(cursor, "organization_name");
        assetUrl = string(cursor, "asset_url");
        locationName = string(cursor, "location_name");
        sponsorshipLevel = string(cursor, "sponsorship_level");
    }

    /**
     * getColumnIndex returns -1 for a column that is not in the projection. In that case the
     * method returns null instead of calling getString with an invalid index.
     */
    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    public String getOid() {
        return oid;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getSponsorshipLevel() {
        return sponsorshipLevel;
    }
}
