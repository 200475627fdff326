/*
 * Presents an organization row as contact info, as social data and as a Parcelable, reading its
 * fields from named columns. Only email, work phone and the first website come from columns. The
 * second e-mail and website, the mobile and other phones, and every postal address getter return
 * null. getLocationName prefers the name of the linked location record and falls back to the
 * organization's own location_name column. Analytics identify the organization by its oid and the
 * fixed table name organizations.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;


/**
 * An organization of the event (an exhibitor or sponsor), with its location, lead-retrieval survey and contact details.
 */
@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject implements IContactInfo, ISocialData, Parcelable {
    public Organization() {
    }

    public Organization(Parcel in) {
        // All values are restored by the parent class's Parcel constructor.
        super(in);
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public String getOrgDescription() {
        return getAsString("organization_description");
    }

    /** The name of the organization's location (its location record's name when it has one). */
    public String getLocationName() {
        // Tries the linked location first: when there is a location oid and a matching Location
        // record, that record's name is returned. If the oid is null or no record is found, the
        // location_name column stored on the organization is used instead, so a broken link still
        // shows a name.
        String locationOid = getLocationOid();
        if (locationOid != null) {
            Location location = findFirstByOid(Location.class, locationOid);
            if (location != null) {
                return location.getName();
            }
        }
        return getAsString("location_name");
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public String getSponsorshipLevelOid() {
        return getAsString("sponsorship_level_oid");
    }

    /**
     * Read through getAsBoolean, matching the Boolean type declared for is_sponsor in the property
     * map.
     */
    public boolean getIsSponsor() {
        return getAsBoolean("is_sponsor");
    }

    public boolean getFeatured() {
        return getAsBoolean("featured");
    }

    public String getLeadRetrievalSurveyOid() {
        return getAsString("lead_retrieval_survey_oid");
    }

    @Override
    public String getEmail() {
        return getAsString("email");
    }

    @Override
    public String getEmail2() {
        // Organizations have no second e-mail column, so this getter always returns null.
        return null;
    }

    @Override
    public String getPhoneWork() {
        return getAsString("phone_work");
    }

    @Override
    public String getPhoneMobile() {
        // Only phone_work is stored; the mobile and other phone getters return null.
        return null;
    }

    @Override
    public String getPhoneOther() {
        return null;
    }

    @Override
    public String getPhoneOtherType() {
        return null;
    }

    @Override
    public String getWebsite() {
        return getAsString("website");
    }

    @Override
    public String getWebsite2() {
        return null;
    }

    /** Organizations carry no postal address of their own; they are placed by location. */
    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getAddress2() {
        return null;
    }

    @Override
    public String getCity() {
        return null;
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public String getZipcode() {
        return null;
    }

    @Override
    public String getCountry() {
        return null;
    }

    @Override
    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    @Override
    public String getLinkedinUrl() {
        return getAsString("linkedin_url");
    }

    @Override
    public String getFacebookUrl() {
        return getAsString("facebook_url");
    }

    @Override
    public String getSocialDataEntityOid() {
        // The organization's own oid identifies it as the social-data entity, paired with the
        // fixed table name below.
        return getOid();
    }

    @Override
    public String getSocialDataEntityTableName() {
        return "organizations";
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Columns are appended after the parent's entries in this order; is_sponsor and featured
        // are the only Boolean columns and are read through getAsBoolean, while location_name is
        // kept alongside location_oid as the fallback name.
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("organization_name", String.class);
        propertyNamesAndTypes.put("organization_description", String.class);
        propertyNamesAndTypes.put("location_name", String.class);
        propertyNamesAndTypes.put("location_oid", String.class);
        propertyNamesAndTypes.put("sponsorship_level_oid", String.class);
        propertyNamesAndTypes.put("is_sponsor", Boolean.class);
        propertyNamesAndTypes.put("featured", Boolean.class);
        propertyNamesAndTypes.put("lead_retrieval_survey_oid", String.class);
        propertyNamesAndTypes.put("email", String.class);
        propertyNamesAndTypes.put("phone_work", String.class);
        propertyNamesAndTypes.put("website", String.class);
        propertyNamesAndTypes.put("twitter_url", String.class);
        propertyNamesAndTypes.put("linkedin_url", String.class);
        propertyNamesAndTypes.put("facebook_url", String.class);
        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so the contents mask is 0.
        return 0;
    }

    public static final Parcelable.Creator<Organization> CREATOR = new Parcelable.Creator<Organization>() {
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
