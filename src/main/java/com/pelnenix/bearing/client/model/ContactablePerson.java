/*
 * Keeps a person's details as string column values whose names double as the server's JSON keys;
 * every getter and setter reads or writes one named value through getAsString, put or
 * getAsBoolean. propertyNamesAndTypes adds each PERSON_COLUMNS name to the parent's schema as a
 * String. jsonToContentValues and savePublicAttributesContentValues turn server JSON into
 * ContentValues, the second also folding alias keys onto columns. The IContactInfo getters are
 * what ContactInfoRow.buildContactInfoData reads to build the contact rows, so their mapping
 * decides which value lands in which row.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.FullName;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * A person with contact details: the common columns of people (speakers), attendees and contacts,
 * which the server sends under the same JSON keys.
 */
public abstract class ContactablePerson extends SyncObject implements IContactInfo, ISocialData, IContact, Parcelable {

    /** The person columns; each is also the server's JSON key. */
    protected static final String[] PERSON_COLUMNS = {
            "first_name", "last_name", "suffix", "job_title", "organization_name", "avatar_url",
            "email", "email_2", "phone_mobile", "phone_work", "phone_other", "phone_other_type",
            "address", "address_2", "city", "state", "country", "zipcode", "website", "website_2",
            "twitter_url", "linkedin_url", "facebook_url", "biography", "notes"};

    /** The profile keys an attendee shares publicly, and the columns they fill. */
    private static final String[][] PUBLIC_ATTRIBUTE_COLUMNS = {
            {"first_name", "first_name"}, {"last_name", "last_name"}, {"suffix", "suffix"},
            {"job_title", "job_title"}, {"organization_name", "organization_name"}, {"company", "organization_name"},
            {"avatar_url", "avatar_url"}, {"email", "email"}, {"phone_mobile", "phone_mobile"},
            {"phone_work", "phone_work"}, {"phone_other", "phone_other"}, {"phone_other_type", "phone_other_type"},
            {"address", "address"}, {"address_2", "address_2"}, {"city", "city"}, {"state", "state"},
            {"country", "country"}, {"zipcode", "zipcode"}, {"website", "website"}, {"website_2", "website_2"},
            {"twitter_url", "twitter_url"}, {"linkedin_url", "linkedin_url"}, {"facebook_url", "facebook_url"},
            {"biography", "biography"}, {"bio", "biography"}};

    public ContactablePerson() {
        super();
    }

    /**
     * Restoring from a parcel is left wholly to SyncObject; this class declares no instance fields
     * of its own to restore.
     */
    public ContactablePerson(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the parent's map and appends the person columns in array order; the
        // LinkedHashMap keeps insertion order, so these columns follow the parent's, and a
        // subclass that calls super can append its own after them.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        for (String column : PERSON_COLUMNS) {
            map.put(column, String.class);
        }
        return map;
    }

    /**
     * The JSON's person keys as column values (JSON nulls and missing keys left out), with the oid.
     */
    public static ContentValues jsonToContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        if (json == null) {
            return values;
        }
        // JSONObject.isNull is also true for a missing key, so an absent oid adds nothing rather
        // than an empty value.
        if (!json.isNull(ATTRIBUTES.OID)) {
            values.put(ATTRIBUTES.OID, json.optString(ATTRIBUTES.OID));
        }
        for (String column : PERSON_COLUMNS) {
            if (json.has(column) && !json.isNull(column)) {
                // optString turns non-string JSON values into text, e.g. a numeric zipcode 12345
                // is stored as "12345".
                values.put(column, json.optString(column));
            }
        }
        return values;
    }

    /** Copies the attributes of a public profile JSON into the values; a null profile adds none. */
    public static void savePublicAttributesContentValues(ContentValues values, JSONObject profile) {
        // A missing target or profile returns at once, leaving the values untouched.
        if (values == null || profile == null || JSONObject.NULL.equals(profile)) {
            return;
        }
        // Pairs are applied in array order, so when a profile has both keys the later alias wins:
        // {"organization_name":"A","company":"B"} leaves organization_name "B", and "bio" likewise
        // overrides "biography". email_2 is not among the keys, so a profile's account e-mail is
        // never copied.
        for (String[] pair : PUBLIC_ATTRIBUTE_COLUMNS) {
            if (profile.has(pair[0]) && !profile.isNull(pair[0])) {
                values.put(pair[1], profile.optString(pair[0]));
            }
        }
    }

    //<editor-fold desc="names">
    /** "First Last, Suffix" (or the parts that are set). */
    public String fullNameWithSuffix() {
        return new FullName(getFirstName(), getLastName(), null, getSuffix()).toString();
    }

    /** The initials of the first and last name, e.g. "JD"; null when neither is set. */
    public String getInitials() {
        StringBuilder initials = new StringBuilder();
        // Names are trimmed first so a leading space never becomes the initial; e.g. first " ann "
        // and last "lee" give "AL". The suffix is ignored.
        if (getFirstName() != null && !TextUtils.isEmpty(getFirstName().trim())) {
            initials.append(getFirstName().trim().charAt(0));
        }
        if (getLastName() != null && !TextUtils.isEmpty(getLastName().trim())) {
            initials.append(getLastName().trim().charAt(0));
        }
        return initials.length() > 0 ? initials.toString().toUpperCase() : null;
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public void setFirstName(String firstName) {
        put("first_name", firstName);
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public void setLastName(String lastName) {
        put("last_name", lastName);
    }

    public String getSuffix() {
        return getAsString("suffix");
    }

    public void setSuffix(String suffix) {
        put("suffix", suffix);
    }
    //</editor-fold>

    //<editor-fold desc="columns">
    public String getJobTitle() {
        return getAsString("job_title");
    }

    public void setJobTitle(String jobTitle) {
        put("job_title", jobTitle);
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public void setOrganizationName(String organizationName) {
        put("organization_name", organizationName);
    }

    public String getAvatarUrl() {
        return getAsString("avatar_url");
    }

    public void setAvatarUrl(String avatarUrl) {
        put("avatar_url", avatarUrl);
    }

    /** The e-mail address shown for the person. */
    public String getDisplayEmail() {
        return getAsString("email");
    }

    public void setDisplayEmail(String email) {
        put("email", email);
    }

    /** The person's other (account) e-mail address. */
    public String getAccountEmail() {
        return getAsString("email_2");
    }

    public void setAccountEmail(String email) {
        put("email_2", email);
    }

    @Override
    public String getEmail() {
        // getEmail is the display address and getEmail2 the account one, so ContactInfoRow's
        // e-mail group lists the display address first.
        return getDisplayEmail();
    }

    @Override
    public String getEmail2() {
        return getAccountEmail();
    }

    @Override
    public String getPhoneMobile() {
        return getAsString("phone_mobile");
    }

    public void setPhoneMobile(String phone) {
        put("phone_mobile", phone);
    }

    @Override
    public String getPhoneWork() {
        return getAsString("phone_work");
    }

    public void setPhoneWork(String phone) {
        put("phone_work", phone);
    }

    @Override
    public String getPhoneOther() {
        return getAsString("phone_other");
    }

    public void setPhoneOther(String phone) {
        put("phone_other", phone);
    }

    @Override
    public String getPhoneOtherType() {
        // When non-empty, ContactInfoRow uses this text as the title of the other-phone row
        // instead of its default title.
        return getAsString("phone_other_type");
    }

    public void setPhoneOtherType(String type) {
        put("phone_other_type", type);
    }

    @Override
    public String getAddress() {
        return getAsString("address");
    }

    public void setAddress(String address) {
        put("address", address);
    }

    @Override
    public String getAddress2() {
        return getAsString("address_2");
    }

    public void setAddress2(String address) {
        put("address_2", address);
    }

    @Override
    public String getCity() {
        return getAsString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    @Override
    public String getState() {
        return getAsString("state");
    }

    public void setState(String state) {
        put("state", state);
    }

    @Override
    public String getCountry() {
        return getAsString("country");
    }

    public void setCountry(String country) {
        put("country", country);
    }

    @Override
    public String getZipcode() {
        return getAsString("zipcode");
    }

    public void setZipcode(String zipcode) {
        put("zipcode", zipcode);
    }

    @Override
    public String getWebsite() {
        return getAsString("website");
    }

    public void setWebsite(String website) {
        put("website", website);
    }

    @Override
    public String getWebsite2() {
        return getAsString("website_2");
    }

    public void setWebsite2(String website) {
        put("website_2", website);
    }

    /** The person's page on the event's web guide. */
    public String getCompassUrl() {
        return getAsString("compass_url");
    }

    public void setCompassUrl(String compassUrl) {
        put("compass_url", compassUrl);
    }

    @Override
    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    public void setTwitterUrl(String url) {
        put("twitter_url", url);
    }

    @Override
    public String getLinkedinUrl() {
        return getAsString("linkedin_url");
    }

    public void setLinkedinUrl(String url) {
        put("linkedin_url", url);
    }

    @Override
    public String getFacebookUrl() {
        return getAsString("facebook_url");
    }

    public void setFacebookUrl(String url) {
        put("facebook_url", url);
    }

    public String getBio() {
        return getAsString("biography");
    }

    public void setBio(String bio) {
        put("biography", bio);
    }

    public String getNotes() {
        return getAsString("notes");
    }

    /** Whether the person shares the profile publicly (attendees and contacts made from them). */
    public boolean getIsPublic() {
        return getAsBoolean("is_public");
    }

    public boolean isPublic() {
        return getIsPublic();
    }

    public void setIsPublic(Boolean isPublic) {
        put("is_public", isPublic);
    }
    //</editor-fold>

    @Override
    public String getSocialDataEntityOid() {
        // The person's social data is keyed by its own oid.
        return getOid();
    }

    @Override
    public String getSocialDataEntityTableName() {
        // getClass() is the runtime subclass, so each kind of person reports its own table rather
        // than one shared name.
        return EntityMetadata.tableNameForClass(getClass());
    }
}
