/*
 * Model for notification rows read from the v_notifications table, describing a message tied to an
 * entity record, a contact and a reminded activity. Getters and setters read and write named
 * columns through the SyncObject value store. The date setters take Date values, while the
 * matching getters return the stored strings. Instances are Parcelable through the inherited
 * Parcel constructor and CREATOR, and equality rests on the hash of a formatted string of four
 * identifying columns.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "v_notifications")
public class EventNotification extends SyncObject implements Parcelable {

	public EventNotification() {
		super();
	}

	/**
	 * Used by CREATOR to restore an instance written to a Parcel; reading the fields is left to
	 * SyncObject.
	 */
	public EventNotification(Parcel p) {
		super(p);
	}

	/**
	 * Declares the notification columns on top of the inherited ones; the two datetime columns are
	 * typed Date, the rest String.
	 */
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
    	LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
		map.put("entity_table_name", String.class);
		map.put("entity_record_oid", String.class);
		map.put("contact_display_name", String.class);
		map.put("contact_organization_name", String.class);
		map.put("reminder_activity_name", String.class);
		map.put("reminder_activity_oid", String.class);
		map.put("reminder_activity_start_datetime", Date.class);
		map.put("notification_message", String.class);
		map.put("notification_url", String.class);
		map.put("received_at", Date.class);
		map.put("notification_state", String.class);

		return map;
    }
	
	@Override
	public Set<String> propertyNames() {
    	return propertyNamesAndTypes().keySet();
    }
    
	@Override
	public Class<?> propertyType(String propertyName) {
    	return propertyNamesAndTypes().get(propertyName);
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

    public String getFirstName() {
        return getAsString("contact_first_name");
    }

    public void setFirstName(String firstName) {
        put("contact_first_name", firstName);
    }

    public String getLastName() {
        return getAsString("contact_last_name");
    }

    public void setLastName(String lastName) {
        put("contact_last_name", lastName);
    }

    /**
     * Builds the name from the first name, last name and stored display name through FullName;
     * setDisplayName writes only the stored display name.
     */
    public String getDisplayName() {
        return new FullName(getFirstName(), getLastName(), getAsString("contact_display_name")).toString();
    }

    public void setDisplayName(String displayName) {
        put("contact_display_name", displayName);
    }

	public String getOrganizationName() {
		return getAsString("contact_organization_name");
	}
	
	public void setOrganizationName(String organizationName) {
		put("contact_organization_name", organizationName);
	}

    public String getEmail() {
        return getAsString("contact_email");
    }

    public void setEmail(String email) {
        put("contact_email", email);
    }

    public String getJobTitle() {
        return getAsString("contact_job_title");
    }

    public void setJobTitle(String jobTitle) {
        put("contact_job_title", jobTitle);
    }

	public String getAvatarUrl() {
		return getAsString("contact_avatar_url");
	}

	public void setAvatarURL(String avatarURL) {
		put("contact_avatar_url", avatarURL);
	}
	
	/**
	 * Wraps the avatar URL in a ListLoadable for image loading.
	 */
	public ILoadable getIcon() {
		String avatarURL = getAvatarUrl();
		return new ListLoadable(avatarURL);
	}
	
	public String getActivityName() {
		return getAsString("reminder_activity_name");
	}
	
	public void setActivityName(String activityName) {
		put("reminder_activity_name", activityName);
	}
	
	/**
	 * Returns the stored text form, not a Date, even though the setter takes a Date.
	 */
	public String getActivityStartDateTime() {
		return getAsString("reminder_activity_start_datetime");
	}
	
	public void setActivityStartDateTime(Date activityStartDateTime) {
        put("reminder_activity_start_datetime", activityStartDateTime, null);
	}

	public String getEventMessage() {
		return getAsString("notification_message");
	}
	
	public void setEventMessage(String eventMessage) {
		put("notification_message", eventMessage);
	}
	
	/**
	 * The three elapsed-time methods measure from the record's creation time, not from
	 * received_at.
	 */
	public long getElapsedTimeInSecondsSinceCreation() {
		return DateUtility.getElapsedTimeInSecondsSinceCreation(getCreatedAt());
	}
	
	public long getElapsedTimeInMinutesSinceCreation() {
		return DateUtility.getElapsedTimeInMinutesSinceCreation(getCreatedAt());
	}
	
	public long getElapsedTimeInHoursSinceCreation() {
		return DateUtility.getElapsedTimeInHoursSinceCreation(getCreatedAt());
	}

	public String getNotificationUrl() {
		return getAsString("notification_url");
	}

	public void setNotificationUrl(String notificationUrl) {
		put("notification_url", notificationUrl);
	}

	public String getSessionOid() {
		return getAsString("reminder_activity_oid");
	}

	public void setSessionOid(String sessionOid) {
		put("reminder_activity_oid", sessionOid);
	}

	public String getReceivedAt() {
		return getAsString("received_at");
	}

	/**
	 * Written with putUTC, whereas the activity start time uses put with a null third argument;
	 * getReceivedAt returns the stored string.
	 */
	public void setReceivedAt(Date receivedAt) {
		putUTC("received_at", receivedAt);
	}

	public String getNotificationState() {
		return getAsString("notification_state");
	}
	
	public void setNotificationState(String notificationState) {
		put("notification_state", notificationState);
	}

	/**
	 * 0 means the parcelled data carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public String toString() {
		
		// These four columns also drive hashCode and equals.
		return getFormattedValues("oid", "entity_table_name", "entity_record_oid", "contact_display_name");
	}
	
	/** hashCode and equals are implemented to correctly provide equality for List operations */
	@Override
	public boolean equals(Object o) {
		// Two notifications are equal when the hashes of their toString output match, that is,
		// when oid, entity table, record oid and display name format to matching hashes; objects
		// of other types are compared by the inherited equals.
		if (o == null) return false;
	
		boolean rval = false;
		if (o instanceof EventNotification) {
			EventNotification cm = (EventNotification) o;
			if (this.hashCode() == cm.hashCode()) {
				rval = true;
			}
		} else {
			rval = super.equals(o);
		}
		
		return rval;
	}

	@Override
	public int hashCode() {
		// Derived from the same string as equals, so notifications that are equal always share a
		// hash code.
		return this.toString().hashCode();
	}

	/**
	 * Required by Parcelable to rebuild notifications, and arrays of them, from a Parcel.
	 */
	public static final Creator<EventNotification> CREATOR = new Creator<EventNotification>() {
		public EventNotification createFromParcel(Parcel in) {
			return new EventNotification(in);
		}

		public EventNotification[] newArray(int size) {
			return new EventNotification[size];
		}
	};
}
