/*
 * Models a row of the locations table: a place on a map with description, sponsor, coordinates,
 * postal address, phones, emails, websites and social links, kept in the SyncObject property store
 * under the keys declared in propertyNamesAndTypes. Each getter reads and each setter writes one
 * key, with no conversion or validation in this class. It implements the contact and social-data
 * interfaces, and for social data it reports its table name and oid. getChildRelatedRecords builds
 * a SQL string selecting the v_map_locations rows for this location's oid and map oid and runs it
 * through the shared StorageManager query helper.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.graphics.Rect;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "locations")
public class Location extends SyncObject implements IContactInfo, ISocialData {

    protected Rect bounds = null;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the superclass map and appends these keys in order; LinkedHashMap keeps that
        // order, with inherited keys first.
        LinkedHashMap<String, Class<?>> propertyNamesAndKlasses = super.propertyNamesAndTypes();

        propertyNamesAndKlasses.put("map_oid", String.class);
        propertyNamesAndKlasses.put("name", String.class);
        propertyNamesAndKlasses.put("location_description", String.class);
        propertyNamesAndKlasses.put("main_sponsor", String.class);
        // Latitude and longitude are stored as numbers, while coordinates is held separately as
        // free text.
        propertyNamesAndKlasses.put("latitude", Double.class);
        propertyNamesAndKlasses.put("longitude", Double.class);
        propertyNamesAndKlasses.put("coordinates", String.class);
        // Where two values are kept for one thing, the second uses a _2 suffix, as for address,
        // website and email.
        propertyNamesAndKlasses.put("address", String.class);
        propertyNamesAndKlasses.put("address_2", String.class);
        propertyNamesAndKlasses.put("city", String.class);
        propertyNamesAndKlasses.put("state", String.class);
        propertyNamesAndKlasses.put("country", String.class);
        propertyNamesAndKlasses.put("zipcode", String.class);
        propertyNamesAndKlasses.put("is_persisted", Boolean.class);
        propertyNamesAndKlasses.put("website", String.class);
        propertyNamesAndKlasses.put("website_2", String.class);
        propertyNamesAndKlasses.put("phone_mobile", String.class);
        propertyNamesAndKlasses.put("phone_work", String.class);
        propertyNamesAndKlasses.put("phone_other", String.class);
        propertyNamesAndKlasses.put("phone_other_type", String.class);
        propertyNamesAndKlasses.put("email", String.class);
        propertyNamesAndKlasses.put("email_2", String.class);
        propertyNamesAndKlasses.put("twitter_url", String.class);
        propertyNamesAndKlasses.put("linkedin_url", String.class);
        propertyNamesAndKlasses.put("facebook_url", String.class);

        return propertyNamesAndKlasses;
    }

    @Override
    public Set<String> propertyNames() {
        // The map is rebuilt on every call to propertyNames or propertyType.
        LinkedHashMap<String, Class<?>> propertyNames = propertyNamesAndTypes();
        return propertyNames.keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        LinkedHashMap<String, Class<?>> propertyNames = propertyNamesAndTypes();
        // Returns null for a name not declared above or by the superclass.
        return propertyNames.get(propertyName);
    }

    public Boolean getIsPersisted() {
        return getAsBoolean("is_persisted");
    }

    public void setIsPersisted(Boolean isPersisted) {
        put("is_persisted", isPersisted);
    }

    /**
     * The map oid is the second key in the related-records query.
     */
    public String getMapOid() {
        return getAsString("map_oid");
    }

    public void setMapOid(String mapOid) {
        put("map_oid", mapOid);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getLocationDescription() {
        return getAsString("location_description");
    }

    public void setLocationDescription(String locationDescription) {
        put("location_description", locationDescription);
    }

    public String getMainSponsor() {
        return getAsString("main_sponsor");
    }

    public void setMainSponsor(String mainSponsor) {
        put("main_sponsor", mainSponsor);
    }

    public Double getLatitude() {
        return getAsDouble("latitude");
    }

    public void setLatitude(Double latitude) {
        put("latitude", latitude);
    }

    public Double getLongitude() {
        return getAsDouble("longitude");
    }

    public void setLongitude(Double longitude) {
        put("longitude", longitude);
    }

    public String getCoordinates() {
        return getAsString("coordinates");
    }

    public void setCoordinates(String coordinates) {
        put("coordinates", coordinates);
    }


    public String getAddress() {
        return getAsString("address");
    }

    public void setAddress(String address) {
        put("address", address);
    }

    public String getAddress2() {
        return getAsString("address_2");
    }

    public void setAddress2(String address2) {
        put("address_2", address2);
    }

    public String getCity() {
        return getAsString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    public String getState() {
        return getAsString("state");
    }

    public void setState(String state) {
        put("state", state);
    }

    public String getCountry() {
        return getAsString("country");
    }

    public void setCountry(String country) {
        put("country", country);
    }

    public String getZipcode() {
        return getAsString("zipcode");
    }

    public void setZipcode(String zipcode) {
        put("zipcode", zipcode);
    }

    public String getPhoneWork() {
        return getAsString("phone_work");
    }

    public void setPhoneWork(String phoneWork) {
        put("phone_work", phoneWork);
    }


    public String getPhoneMobile() {
        return getAsString("phone_mobile");
    }

    public void setPhoneMobile(String phoneMobile) {
        put("phone_mobile", phoneMobile);
    }

    public String getPhoneOther() {
        return getAsString("phone_other");
    }

    public void setPhoneOther(String phoneOther) {
        put("phone_other", phoneOther);
    }

    public String getPhoneOtherType() {
        return getAsString("phone_other_type");
    }

    public void setPhoneOtherType(String phoneOtherType) {
        put("phone_other_type", phoneOtherType);
    }

    public String getEmail() {
        return getAsString("email");
    }

    public void setEmail(String email) {
        put("email", email);
    }


    public String getEmail2() {
        return getAsString("email_2");
    }

    public void setEmail2(String email2) {
        put("email_2", email2);
    }

    public String getWebsite() {
        return getAsString("website");
    }

    public void setWebsite(String website) {
        put("website", website);
    }


    public String getWebsite2() {
        return getAsString("website_2");
    }

    public void setWebsite2(String website2) {
        put("website_2", website2);
    }

    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    public void setTwitterUrl(String twitterUrl) {
        put("twitter_url", twitterUrl);
    }

    public String getFacebookUrl() {
        return getAsString("facebook_url");
    }

    public void setFacebookUrl(String facebookUrl) {
        put("facebook_url", facebookUrl);
    }

    public String getLinkedinUrl() {
        return getAsString("linkedin_url");
    }

    @Override
    public String getSocialDataEntityTableName() {
        // Same name as the @DatabaseTable annotation on this class.
        return "locations";
    }

    @Override
    public String getSocialDataEntityOid() {
        // Pairs with getSocialDataEntityTableName, so this record is identified to social data by
        // table name plus oid.
        return getOid();
    }

    public void setLinkedinUrl(String linkedinUrl) {
        put("linkedin_url", linkedinUrl);
    }

    public String name() {
        return getName();
    }

    @Override
    public String toString() {
        // Only oid and name are printed, each preceded by a space.
        return new StringBuilder()
                .append(" oid=")
                .append(getOid())
                .append(" name=")
                .append(getName())
                .toString();
    }

    /**
     * Builds the query text only, and getChildRelatedRecords runs it. Rows must match both this
     * location and its map, so a location with no map oid is compared against the text 'null'
     * rather than SQL NULL.
     */
    public String getChildRelatedRecordsQuery() {
        // Both values are placed inside quoted SQL literals after escaping, rather than passed as
        // bind arguments; the select list fixes the keys found in each result ContentValues.
        return String.format("select oid, entity_table_name, entity_record_oid, entity_name, location_oid, map_oid, start_datetime, end_datetime from v_map_locations where location_oid = '%s' and map_oid = '%s'", escapeSqlLiteral(getOid()), escapeSqlLiteral(getMapOid()));
    }

    /**
     * Doubles each single quote so the value stays one literal, so a'b becomes a''b;
     * String.valueOf turns a null into the four-letter text null.
     */
    private static String escapeSqlLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Runs the query against the shared StorageManager instance, and each result row comes back as
     * one ContentValues keyed by the selected column names.
     */
    public List<ContentValues> getChildRelatedRecords() {

        return StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(getChildRelatedRecordsQuery());
    }
}
