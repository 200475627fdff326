/*
 * Turns a post's reference to a synced record, given by type and oid, into a display name and an
 * exists flag, and parcels those four fields. init looks the type up through EntityMetadata, then
 * searches SyncObject for the oid. The name becomes the shared item's name when the record is
 * found, an unavailable label built from the class's simple name when it is not, or an unknown
 * label when no model class matches.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to represent a SyncObject referred to in the body of a user's post
 */
public class ParsedEntity implements Parcelable {
	
	private String name;
	private String type;
	private String oid;
	private boolean exists;
	
	public ParsedEntity(String type, String oid) {
		setType(type);
		setOid(oid);
		init();
	}
	
	/**
	 * Capitalizes type before the table lookup, e.g. "session" becomes "Session". If no table name
	 * matches, name and exists keep whatever values they already had.
	 */
	private void init() {
		type = StringUtils.capitalize(type);
		
		String tableName = EntityMetadata.tableNameForClassName(type);
		if(tableName != null) {
			Class klass = EntityMetadata.modelClassForTableName(tableName);
			if(klass != null) {
				SyncObject syncObj = SyncObject.findFirstByOid(klass, oid);
				if(syncObj == null) {
					exists = false;
					name = klass.getSimpleName();
					name = ApplicationDelegate.getContext().getString(R.string.unavailable, name);
				} else {
					exists = true;
					name = SocialSharingHandler.getSharedItemName(type, oid);
				}
			} else {
				exists = false;
				name = ApplicationDelegate.getContext().getString(R.string.unknown);
			}
		}
	}
	
	public ParsedEntity(Parcel in) {
		readFromParcel(in);
		// init runs after reading, so the parcelled name and exists are replaced whenever a table
		// name is found for type.
		init();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(oid);
		dest.writeInt(exists ? 1 : 0);
	}
	
	public void readFromParcel(Parcel source) {
		name = source.readString();
		type = source.readString();
		oid = source.readString();
		exists = source.readInt() == 1;
	}
	
	
	public static final Parcelable.Creator<ParsedEntity> CREATOR = new Parcelable.Creator<ParsedEntity>() {
		
		@Override
		public ParsedEntity[] newArray(int size) {
			return new ParsedEntity[size];
		}
		
		@Override
		public ParsedEntity createFromParcel(Parcel source) {
			return new ParsedEntity(source);
		}
	};

	public void setType(String type) {
		this.type = type;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getName() {
		return name;
	}
}
