/*
 * Represents one Compass item (a note, check-in, entity share or photo) as a keyed property record
 * stored in the compass_items table. The share_type value decides which JSON body getSyncable
 * builds for upload. In the other direction, getMappingFrom and appendExtraDeserializedValues
 * decide how a server object is copied back into columns. The entity table name and record oid
 * together name the entity the item refers to. That pair feeds the detail URL, the JSON bodies and
 * the NoteFactory lookup, while the nested enums supply the exact strings written into the
 * columns.
 */
package com.pelnenix.bearing.client.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for notes, check-ins, entity shares and photos stored in Compass
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject implements Parcelable, AggregateMappable, IUpSyncable {
    private static final String TAG = CompassItem.class.getSimpleName();

    /**
     * Maps plural table names to the singular path segment used in detail URLs, so an item on
     * "people" links under "person".
     */
    private static java.util.Map<String, String> sharingNameMap =  new HashMap<>();
    static {
    	sharingNameMap.put("activities", "activity");
    	sharingNameMap.put("locations", "location");
    	sharingNameMap.put("organizations", "organization");
    	sharingNameMap.put("people", "person");
    }

    /**
     * Each row is a pair of {JSON key, column name} used to copy a server note into this model;
     * for example the JSON "note" text lands in the message column.
     */
    private static String[][] jsonToColumnMapNote =
            new String[][] {
                    {"entity_type", "entity_table_name"},
                    {"entity_oid", "entity_record_oid"},
                    {"note", "message"},
            };

    /**
     * Only the activity oid is mapped for check-ins; the table name is filled in separately by
     * appendExtraDeserializedValues.
     */
    private static String[][] jsonToColumnMapCheckin =
            new String[][] {
                    {"activity_oid", "entity_record_oid"},
            };

    /**
     * For photos the server url becomes the attachment path and the caption becomes the message.
     */
    private static String[][] jsonToColumnMapPhoto =
            new String[][] {
                    {"entity_type", "entity_table_name"},
                    {"entity_oid", "entity_record_oid"},
                    {"url", "attachment_path"},
                    {"caption", "message"},
            };

    public CompassItem() {
        super();
    }

    /**
     * Restores the property values through SyncObject and is the path used by CREATOR.
     */
    public CompassItem(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Extends the parent's ordered property map, so the parent's columns come first and these
        // follow in insertion order.
        LinkedHashMap<String, Class<?>> props = super.propertyNamesAndTypes();

        props.put("share_type", String.class);
        props.put("entity_table_name", String.class);
        props.put("entity_record_oid", String.class);
        props.put("message", String.class);
        props.put("social_networks", Vector.class);
        props.put("attachment_path", String.class);
        props.put("attachment_type", String.class);
        props.put("attachment_status", String.class);
        props.put("status", String.class); // "added", "deleted", "updated"

        return props;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilt from propertyNamesAndTypes on every call, so the set always matches the declared
        // columns.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String property) {
        return propertyNamesAndTypes().get(property);
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String sEntityTableName) {
        put("entity_table_name", sEntityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String sEntityRecordOid) {
        put("entity_record_oid", sEntityRecordOid);
    }

    public String getMessage() {
        return getAsString("message");
    }

    public void setMessage(String sMessage) {
        put("message", sMessage);
    }

    public String getShareType() {
        return getAsString("share_type");
    }

    /**
     * Stores the enum name, giving values such as "NOTE", which are the same strings getSyncable
     * compares against.
     */
    public void setShareType(ShareType shareType) {
        this.setShareType(shareType.name());
    }

    public void setShareType(String sShareType) {
        this.put("share_type", sShareType);
    }

    public String getStatus() {
        return getAsString("status");
    }

    public void setStatus(Status status) {
        put("status", status.name());
    }

    /**
     * Returns the URL to the page of the entity under sharing
     */
    public String getOegDetailUrl() {
        // Appends the singular type segment and then the oid, skipping either one when it is
        // missing. For example, table "locations" with oid "L1" appends "location" and then "L1",
        // while a table with no entry in sharingNameMap gets no type segment.
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ONLINE_EVENT_GUIDE);
        String entityOid = this.getEntityRecordOid();
        String tableName = this.getSharingName();
        if (!TextUtils.isEmpty(tableName))
            builder.appendPath(tableName);
        if (entityOid != null) {
            builder.appendPath(entityOid);
        }

        return builder.toString();
    }

    public String getSharingName() {
    	// Returns null for any table name that is not one of the four map keys, including a null
    	// name.
    	return sharingNameMap.get(getEntityTableName());
    }

    public static boolean isCompassEntityType(String tableName) {
        try {
            // Returns true only for "checkins", "photos" and "notes"; any other string makes
            // singularFor return null and so gives false.
            return ShareType.singularFor(tableName) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns the value stored under the <code>social_networks</code> key of this item
     * @return a list of strings each representing a social network the user wants to share to
     */
    public List<String> getSocialNetworks(){
        // Holds the networks chosen for this share; the share and photo bodies lower-case each
        // entry before sending.
        return getAsList("social_networks");
    }

    public void setSocialNetworks(List<String> social){
        this.put("social_networks", social);
    }

    public String getAttachmentType() {
        return getAsString("attachment_type");
    }

    public void setAttachmentType(AttachmentType type) {
        put("attachment_type", type.name());
    }

    public void setAttachmentType(String type) {
        put("attachment_type", type);
    }

    public String getAttachmentPath() {
        return getAsString("attachment_path");
    }

    public void setAttachmentPath(String path) {
        put("attachment_path", path);
    }

    public String getAttachmentStatus() {
        return getAsString("attachment_status");
    }

    public void setAttachmentStatus(AttachmentStatus status) {
        put("attachment_status", status.name());
    }

    public void setAttachmentStatus(String status) {
        put("attachment_status", status);
    }

    /**
     * {
     *   "note" {
     *     "oid": "xxx",
     *     "entity_type": "xxx",
     *     "entity_oid": "xxx",
     *     "note": "xxx"
     *   }
     * }
     */
    public JSONObject getNoteJSON() {
        JSONObject root = new JSONObject();
        try {
            JSONObject note = new JSONObject();
            // An item that has no oid yet sends no "oid" key at all.
            if (this.getOid() != null) {
                note.put("oid", this.getOid());
            }

            // The table name is turned into a model class name here; appendExtraDeserializedValues
            // reverses this with tableNameForClassName when reading a note back.
            note.put("entity_type", EntityMetadata.modelClassNameForTableName(getEntityTableName()));
            note.put("entity_oid", this.getEntityRecordOid());
            note.put("note", this.getMessage());

            root.put("note", note);

        } catch (JSONException e) {
            CCLogger.error(TAG, "getNoteJSON: failed to convert to json");
        }
        return root;
    }

    /**
     * {
     *   "checkin" {
     *     "oid": "xxx",
     *     "activity_oid": "xxx"
     *   }
     * }
     */
    public JSONObject getCheckinJSON() {
        JSONObject root = new JSONObject();
        try {
            JSONObject note = new JSONObject();
            if (this.getOid() != null) {
                note.put("oid", this.getOid());
            }

            // A check-in keeps its activity oid in entity_record_oid, the same column
            // jsonToColumnMapCheckin fills on the way in.
            note.put("activity_oid", this.getEntityRecordOid());

            root.put("checkin", note);

        } catch (JSONException e) {
            CCLogger.error(TAG, "getNoteJSON: failed to conver to json");
        }
        return root;
    }

    /**
     * {
     *   "share" {
     *     "oid": "xxx",
     *     "entity_type": "xxx",
     *     "entity_oid": "xxx",
     *     "body": "xxx",
     *     "link": "xxx",
     *     "socials": [ "xxx" ]
     *   }
     * }
     */
    @SuppressLint("DefaultLocale")
    public JSONObject getEntityShareJSON() {
        JSONObject root = new JSONObject();
        try {
            JSONObject note = new JSONObject();
            if (this.getOid() != null) {
                note.put("oid", this.getOid());
            }

            note.put("entity_type", EntityMetadata.modelClassNameForTableName(getEntityTableName()));
            note.put("entity_oid", this.getEntityRecordOid());
            note.put("body", this.getMessage());
            // The link is the detail URL built from the entity table and oid, so both should be
            // set before serializing.
            note.put("link", this.getOegDetailUrl());

            List<String> social = this.getSocialNetworks();
            // A null list leaves out the "socials" key entirely, while an empty list sends an
            // empty array.
            JSONArray socialArray = null;
            if (social != null) {
                socialArray = new JSONArray();
                for (String s : social) {
                    // Lower-cases with a fixed locale so the result does not depend on the device
                    // language; for example "Twitter" becomes "twitter".
                    socialArray.put(s.toLowerCase(Locale.US));
                }
            }

            if (socialArray != null) {
                note.put("socials", socialArray);
            }

            root.put("share", note);

        } catch (JSONException e) {
            CCLogger.error(TAG, "getEntityShareJSON: failed to conver to json");
        }
        return root;
    }

    /**
     * {
     *   "share": {
     *     "link": "xxx",
     *     "socials" [
     *       "facebook",
     *       "twitter",
     *     ]
     *   }
     * }
     */
    public JSONObject getPhotoJSON() {
        JSONObject root = new JSONObject();
        try {
            JSONObject share = new JSONObject();

            // A photo body carries only the link and the networks, with no oid, entity fields or
            // attachment path.
            share.put("link", this.getOegDetailUrl());

            List<String> social = this.getSocialNetworks();
            JSONArray socialArray = null;
            if (social != null) {
                socialArray = new JSONArray();
                for (String s : social) {
                    socialArray.put(s.toLowerCase(Locale.US));
                }
            }

            if (socialArray != null) {
                share.put("socials", socialArray);
            }

            root.put("share", share);

        } catch (JSONException e) {
            CCLogger.error(TAG, "getEntityShareJSON: failed to conver to json");
        }
        return root;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CompassItem) {
            CompassItem compassItem = (CompassItem) o;
            // Two items are equal only when their oids match and their toString hashes match. That
            // hash covers oid, entity table, record oid and share type; objects of other types
            // fall back to the parent's equals.
            return this.getOid().equals(compassItem.getOid()) && this.hashCode() == compassItem.hashCode();
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // The hash comes from the four fields printed by toString, so changing any of them changes
        // the hash; avoid that while the item sits in a hashed collection.
        return toString().hashCode();
    }

    @Override
    public JSONObject getSyncable() {
        // Selects the body by the stored share_type string; a null or unrecognised type returns
        // null.
        if (ShareType.NOTE.name().equals(getShareType())) {
            return getNoteJSON();
        } else if (ShareType.ENTITY.name().equals(getShareType())) {
            return getEntityShareJSON();
        } else if (ShareType.CHECKIN.name().equals(getShareType())) {
            return getCheckinJSON();
        } else if (ShareType.PHOTO.name().equals(getShareType())) {
            return getPhotoJSON();
        }

        return null;
    }

    @Override
    public String[][] getMappingFrom(String entityType) {
        if (entityType != null) {
            // The type name is upper-cased with a fixed locale, so "note" selects NOTE. A name
            // with no matching constant makes valueOf throw IllegalArgumentException.
            ShareType s = ShareType.valueOf(entityType.toUpperCase(Locale.US));
            switch (s) {
                case NOTE:
                    return jsonToColumnMapNote;
                case CHECKIN:
                    return jsonToColumnMapCheckin;
                case PHOTO:
                    return jsonToColumnMapPhoto;
                default:
                    // ENTITY reaches this branch, because shares have no inbound column mapping,
                    // and null is returned.
                    CCLogger.error(TAG, "getMappingFrom: unsupported for type=" + s);
            }
        }

        return null;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject responseJSONObject, String entityType) {
        // A null type leaves the item unchanged.
        if (entityType == null) return;

        ShareType s = ShareType.valueOf(entityType.toUpperCase(Locale.US));
        switch (s) {
            case NOTE:
                this.setShareType(ShareType.NOTE);

                // The server sends a model class name under entity_type, and it is converted back
                // to the local table name, the reverse of getNoteJSON.
                String entityOid =  responseJSONObject.optString("entity_type");
                setEntityTableName(EntityMetadata.tableNameForClassName(entityOid));
                break;
            case CHECKIN:
                this.setShareType(ShareType.CHECKIN);
                // Check-ins always refer to activities, so the table is fixed here; getSharingName
                // then gives "activity".
                this.setEntityTableName("activities");
                break;
            case PHOTO:
                this.setShareType(ShareType.PHOTO);
                // Marks the attachment as a photo, since the photo mapping fills attachment_path
                // from the server url.
                this.setAttachmentType(AttachmentType.PHOTO);
                break;
            default:
                CCLogger.error(TAG, "appendExtraDeserializedValues: unsupported for type=" + s);
                break;
        }
    }


    /**
     * Nothing is written back after a successful upload of an item.
     */
    @Override
    public void onSyncSuccess(Object result) {
    }

    /**
     * Lookups here match only rows whose share_type is NOTE.
     */
    public static class NoteFactory {

        /**
         * Returns null when any argument is null, so the lookup then finds no item.
         */
        private static String getQueryParam(ShareType shareType, String tableName, String oid) {
            if (tableName == null
                    || oid == null
                    || shareType == null) {
                return null;
            }

            // single quotes are doubled so the values stay inside their SQL literals
            StringBuilder sb = new StringBuilder();
            // Builds a clause such as share_type = 'NOTE' and entity_table_name = 'people' and
            // entity_record_oid = 'P1'.
            sb.append("share_type").append(" = '").append(shareType.name()).append("'");
            sb.append(" and ");

            sb.append("entity_table_name").append(" = '").append(tableName.replace("'", "''")).append("' ");

            sb.append(" and ");
            sb.append("entity_record_oid").append(" = '").append(oid.replace("'", "''")).append("' ");

            return sb.toString();
        }

        public static CompassItem findWithEntityTableNameAndEntityOid(String tableName, String oid) {

            String queryParam = getQueryParam(ShareType.NOTE, tableName, oid);
            if (queryParam == null) {
                return null;
            }
            // Returns the first matching row, or null when nothing matches.
            CompassItem compassItem = SyncObject.findFirstByCriteria(CompassItem.class, queryParam);

            return compassItem;
        }

        /**
         * Retrieve a note with the specified table name and OID.  If not found, return a new note.
         */
        public static CompassItem getNoteWithTableNameAndEntityOid(String tableName, String oid) {
            if (tableName != null) {
                // Normalizing to the base table name makes the lookup and any newly created note
                // use the same table form. A null table name skips this step, the query then
                // becomes null, and a new note is returned.
                tableName = EntityMetadata.baseTableNameFor(tableName);
            }

            CompassItem compassItem = findWithEntityTableNameAndEntityOid(tableName, oid);
            if (compassItem == null) {
                // The new note is not saved here; the caller has to save it for it to be found
                // later.
                compassItem = new CompassItem();
                compassItem.setShareType(ShareType.NOTE);
                compassItem.setEntityTableName(tableName);
                compassItem.setEntityRecordOid(oid);
            }

            return compassItem;
        }
    }


    @Override
    public String toString() {
        // These four fields are also the basis of hashCode and therefore of equals.
        return super.getFormattedValues("oid", "entity_table_name", "entity_record_oid", "share_type");
    }

    public enum ShareType {
		ENTITY, CHECKIN, NOTE, PHOTO;

        /**
         * Maps a plural collection name to its type; no plural maps to ENTITY, and null or unknown
         * names give null.
         */
        public static ShareType singularFor(String pluralString) {
            if (pluralString == null) {
                return null;
            }

            if ("checkins".equals(pluralString)) {
                return ShareType.CHECKIN;
            } else if ("photos".equals(pluralString)) {
                return ShareType.PHOTO;
            } else if ("notes".equals(pluralString)) {
                return ShareType.NOTE;
            }

            return null;
        }
    }

    public enum TableNameProvider {
    	ORGANIZATION("organization"),
    	ACTIVITY("activity"),
        ATTENDEE("attendee"),
    	PERSON("person"),
    	LOCATION("location");
    	
    	/**
    	 * Sets both forms by comparing the name passed in; each constant passes its own lower-case
    	 * singular, so every constant gets both fields set.
    	 */
    	TableNameProvider(String sName) {
    		if (sName.equals("organization")) {
    			singularForm = "organization"; 
    			pluralForm= "organizations";
    		} else if (sName.equals("activity")) {
    			singularForm = "activity";
    			pluralForm = "activities";
    		} else if (sName.equals("attendee")) {
                singularForm = "attendee";
                pluralForm = "attendees";
            } else if (sName.equals("person")) {
    			singularForm = "person"; 
    			pluralForm= "people";
    		} else if (sName.equals("location")) {
    			singularForm = "location";
    			pluralForm = "locations";
    		}
    	}
    	
    	String singularForm;
    	String pluralForm;
    	
    	public String getPluralForm() {
    		return pluralForm;
    	}
    	
    	/**
    	 * Matches the singular or plural form ignoring case, so "People" gives PERSON, whose
    	 * plural form is "people". A null, empty or unknown name gives null.
    	 */
    	public static TableNameProvider providerFor(String name) {
    		if (!TextUtils.isEmpty(name)) {
	    		if (name.equalsIgnoreCase("organization") || 
	    				name.equalsIgnoreCase("organizations")) {
	    			return ORGANIZATION;
	    		} else if (name.equalsIgnoreCase("activity") || 
	    				name.equalsIgnoreCase("activities")) {
	    			return ACTIVITY;
	    		} else if (name.equalsIgnoreCase("attendee") ||
                        name.equalsIgnoreCase("attendees")) {
                    return ATTENDEE;
                } else if (name.equalsIgnoreCase("person") ||
	    				name.equalsIgnoreCase("people")) {
	    			return PERSON;
	    		} else if (name.equalsIgnoreCase("location") ||
	    				name.equalsIgnoreCase("locations")) {
	    			return LOCATION;
	    		}
    		}
    		return null;
    	}
    	
    }
    
    public enum Status {
        /**
         * Lower-case names because setStatus stores name() directly in the status column.
         */
        added, deleted, updated
    }
	
	public enum AttachmentType {
	    PHOTO, NONE, OTHER, UNDEFINED;
	}

    public enum AttachmentStatus {
        WAITING_TO_UPLOAD,
        UPLOADING,
        UPLOADING_FAILED,
        CANCELLED,
        FINALIZED,
        UNDEFINED
    }

    /**
     * Rebuilds items from a Parcel through the Parcel constructor and sizes arrays for bulk
     * unparceling.
     */
    public static final Parcelable.Creator<CompassItem> CREATOR =
        new Parcelable.Creator<CompassItem>() {
            public CompassItem createFromParcel(Parcel in) {
                return new CompassItem(in);
            }

            public CompassItem[] newArray(int size) {
                return new CompassItem[size];
            }
        };

    @Override
    public int describeContents() {
        // Zero because the parcel carries no file descriptors or other special objects.
        return 0;
    }
}
