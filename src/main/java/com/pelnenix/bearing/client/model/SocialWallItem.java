/*
 * Turns a social wall entry received as JSON into column/value pairs for a database write. Setters
 * put values straight into one ContentValues keyed by column name, and getContentValues returns
 * that same object rather than a copy. The nested SocialWallItemObject reads the stored "object"
 * JSON text back with lenient accessors that fall back to empty values.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialWallItem {

	private static final String TAG = "SocialWallItem";

	/**
	 * Holds one entry per column that has been set. The keys are database column names.
	 */
	private ContentValues contentValues;
	
	public SocialWallItem() {
		this.contentValues = new ContentValues();
	}
	
	public SocialWallItem(JSONObject json) {
		this();
		initFromJSON(json);
	}
	
	private void initFromJSON(JSONObject json) {
		try {
			// "id" is required: getString throws if it is missing, and the catch then skips every
			// later field. optString gives "" for a missing verb or published value.
			this.setOid(json.getString("id"));
			this.setVerb(json.optString("verb"));
			this.setPublished(DateUtility.stringToDate(json.optString("published")));
			
			// A JSONException here leaves oid, verb and published set but stops before "object".
			if (json.has("actor")) {
				JSONObject actor = json.getJSONObject("actor");
				this.setActor( !(actor instanceof JSONObject) ? actor.toString() : JSONObjectInstrumentation.toString(actor));
			}
			
			if (json.has("object")) {
				JSONObject object = json.getJSONObject("object");
				this.setObject( !(object instanceof JSONObject) ? object.toString() : JSONObjectInstrumentation.toString(object));
			}
			
		} catch (JSONException e) {
			CCLogger.warn(TAG, "initFromJSON", "Unable to parse item " + json);
		}
	}
	
	public void setOid(String oid) {
		contentValues.put("oid", oid);
	}	
	public String getOid() {
		return contentValues.getAsString("oid");
	}

	public void setVerb(String verb) {
		contentValues.put("verb", verb);
	}
	
	public void setPublished(Date published) {
		putUTC("published", published);
	}
	
	public void setActor(String actor) {
		contentValues.put("actor", actor);
	}
	
	public void setObject(String object) {
		contentValues.put("object", object);		
	}
	
	/**
	 * Stores the date as a UTC database string; a null date puts an explicit NULL, so the column
	 * is written as empty rather than skipped.
	 */
	public void putUTC(String colKey, Date d) {
		if (d != null) {
			String dateString = SyncDateHelper.formatForDB(d, DateFormatterConstants.UTC_TZ);
			contentValues.put(colKey, dateString);
		} else {
			contentValues.putNull(colKey);
		}
	}
	
	public ContentValues getContentValues() {
		return contentValues;
	}

	/**
	 * Wraps the "object" JSON text, which is parsed once when the object is built.
	 */
	public static class SocialWallItemObject {
		
		private JSONObject obj;
		
		public SocialWallItemObject(String json) {
			
			// A null input becomes "", which fails to parse, so the catch gives an empty object
			// and every getter returns its default.
			json = json == null ? "" : json;
			
			try {
				this.obj = new JSONObject(json);		
			} catch (JSONException e) {
				// Fail "gracefully"
				this.obj = new JSONObject();
			}
		}
		

		public FeedItem.ObjectType getObjectType() {
			// A missing objectType passes "" to FeedItem.ObjectType.fromName.
			return FeedItem.ObjectType.fromName(obj.optString("objectType", ""));
		}

		public String getImageUrl() {
			return obj.optString("image", "");
		}
		
		public String getThumbnailLowRes() {
			String returnStr = "";
			// Thumbnails are nested under "thumbnails"; a missing or non-object value gives "".
			JSONObject thumbnails = obj.optJSONObject("thumbnails");
			if (thumbnails != null) {
				returnStr = thumbnails.optString("lowres", "");
			}
			return returnStr;
		}

		public String getThumbnailHighRes() {
			String returnStr = "";
			JSONObject thumbnails = obj.optJSONObject("thumbnails");
			if (thumbnails != null) {
				returnStr = thumbnails.optString("highres", "");
			}
			return returnStr;
		}

		public String getText() {
			return obj.optString("content", "");
		}

		public String getLink() {
			return obj.optString("link", "");
		}
		
	}

}
