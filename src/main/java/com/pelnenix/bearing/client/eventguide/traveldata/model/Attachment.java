/*
 * Holds one attachment record as ContentValues keyed by database column name, ready for a content
 * provider insert. Each setter writes one column. buildAttachmentFromJSON fills all eleven columns
 * from a server JSON object. getContentValues returns the same map the object holds, so a caller's
 * later puts also change this attachment.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.content.ContentValues;

import org.json.JSONObject;

public class Attachment {

    /**
     * Created empty in the constructor; a key exists only after its setter has run, even if the
     * value put was null.
     */
    ContentValues contentValues;

    public Attachment(){
        contentValues = new ContentValues();
    }

    public ContentValues getContentValues() {
        return contentValues;
    }

    public void setOid(String oid) {
        this.contentValues.put("oid", oid);
    }

    public void setDisposition(String disposition) {
        this.contentValues.put("disposition", disposition);
    }

    public void setKind(String kind) {
        this.contentValues.put("kind", kind);
    }

    public void setContentLength(int length) {
        this.contentValues.put("content_length", length);
    }

    public void setContentUrl(String contentUrl) { this.contentValues.put("content_url", contentUrl); }

    public void setContentCheckSum(String contentCheckSum) { this.contentValues.put("content_checksum", contentCheckSum); }

    public void setContent(String content) { this.contentValues.put("content", content); }

    public void setCreatedAt(String createdAt) { this.contentValues.put("created_at", createdAt); }

    public void setUpdatedAt(String updatedAt) { this.contentValues.put("updated_at", updatedAt); }

    public void setDeletedAt(String deletedAt) { this.contentValues.put("deleted_at", deletedAt); }

    public void setLastSync(String lastSync) { this.contentValues.put("last_sync", lastSync); }


    /**
     * Every column is put, even when the JSON lacks it: a missing or JSON-null string key becomes
     * a null value, so an insert writes NULL there rather than leaving the column out.
     */
    public static Attachment buildAttachmentFromJSON(JSONObject object) {
        Attachment attachment = new Attachment();
        attachment.setOid(getStringFromJSONObject(object, "oid"));
        attachment.setDisposition(getStringFromJSONObject(object, "disposition"));
        attachment.setKind(getStringFromJSONObject(object, "kind"));
        // optInt gives 0 when the key is missing, null or not numeric, and parses numeric strings,
        // so "12" becomes 12.
        attachment.setContentLength(object.optInt("content_length"));
        attachment.setContentUrl(getStringFromJSONObject(object,"content_url"));
        attachment.setContentCheckSum(getStringFromJSONObject(object, "content_checksum"));
        attachment.setContent(getStringFromJSONObject(object, "content"));
        attachment.setCreatedAt(getStringFromJSONObject(object, "created_at"));
        attachment.setUpdatedAt(getStringFromJSONObject(object, "updated_at"));
        attachment.setDeletedAt(getStringFromJSONObject(object, "deleted_at"));
        attachment.setLastSync(getStringFromJSONObject(object,"last_sync"));
        return attachment;
    }

    /**
     * Returns null for a missing key or a JSON null; any other value is turned into its string
     * form by optString, so a number 5 gives "5" and a nested object gives its JSON text.
     */
    private static String getStringFromJSONObject(JSONObject object, String key) {
        String result = null;
        if (!object.isNull(key)) {
            result =  object.optString(key);
        }
        return result;
    }
}
