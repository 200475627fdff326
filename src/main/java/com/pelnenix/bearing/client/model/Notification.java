/*
 * Models a synced notification with message, publish time, nx URL and read state columns, and
 * builds one from push extras. fromBundle looks up the stored record by oid in that event's
 * database, or creates an unsaved one carrying only the pushed oid, then overlays the pushed
 * fields. One static observable is shared by every instance. Changing the enum state marks it
 * changed, and a later successful saveWithUpdatedAt delivers the notification to registered
 * observers.
 */
package com.pelnenix.bearing.client.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

@DatabaseTable(tableName = "notifications")
@SuppressWarnings("serial")
public class Notification extends SyncObject {
	private static final String TAG = Notification.class.getSimpleName();
    /**
     * Held only in this Java field, not through put, and not listed in propertyNamesAndTypes;
     * fromBundle fills it in.
     */
    private String eventOid;

    /**
     * Static, so an observer registered once hears state changes from every Notification instance.
     */
    private static NotificationStateChangedObservable stateChangedObservable = new NotificationStateChangedObservable();

    public static class NotificationStateChangedObservable extends Observable {
        /**
         * Observable.setChanged is protected; this exposes it so a state change can be marked now
         * and delivered later, since notifyObservers does nothing unless the changed flag is set.
         */
        public void onStateChanged() {
            setChanged();
        }
    }

    public static Notification fromBundle(final Bundle extras) {
        Notification notification;

        final String body = extras.getString("message");
        final String theOid = extras.getString("oid");
        final String eventOid = extras.getString("event_oid");
        final String nxUrl = extras.getString("nx");
        final String warningMessage;
        // The oid is checked first, so if both oid and event_oid are empty only the oid warning is
        // logged; for example oid "n1" with no event_oid logs a warning naming n1 and returns
        // null.
        if (TextUtils.isEmpty(theOid)) {
            warningMessage = "oid is null. Ignoring notification";
        } else if (TextUtils.isEmpty(eventOid)) {
            warningMessage = String.format("event oid for notification %s is null. Ignoring notification", theOid);
        } else {
                // Searches only that event's database, so a record with the same oid stored for
                // another event is not found.
                notification = SyncObject.findFirstByOid(Notification.class, theOid, new DBContext.EventDb(eventOid));
                if (null == notification) {
                    final String singleMessage = "Notification oid=%s, message=%s, has been pushed but has not yet been synched";
                    CCLogger.warn(TAG, "fromPushNotification", String.format(singleMessage, theOid, body));
                    // The new object is not saved here; it holds just the oid plus the fields set
                    // below.
                    final Notification newNotif = new Notification();
                    newNotif.setOid(theOid);
                    notification = newNotif;
                }
                notification.setEventOid(eventOid);
                // The pushed body replaces any stored message, even on an existing record.
                notification.setMessage(body);
                notification.setNxUrl(nxUrl);
                return notification;
        }
        CCLogger.warn(TAG, "fromPushNotification", warningMessage);
        return null;
    }

    public static void registerStateChangeObserver(final Observer observer) {
        stateChangedObservable.addObserver(observer);
    }

    public static void unregisterStateChangeObserver(final Observer observer) {
        stateChangedObservable.deleteObserver(observer);
    }
    
	@SuppressWarnings("unchecked")
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        
        propertyNamesAndTypes.put("message", String.class);
        propertyNamesAndTypes.put("published_at", Date.class); 
        propertyNamesAndTypes.put("nx_url", String.class);
        propertyNamesAndTypes.put("notification_state", String.class);
        
        return propertyNamesAndTypes;
	}
	
	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(final String theColumn) {
		return propertyNamesAndTypes().get(theColumn);
	}
	
	public enum NotificationState {
		READ("read"),
		UNREAD("unread"),
		UNKNOWN("unknown");
		
		private String state;
		
		NotificationState(final String state) {
			this.state = state;
		}

		@Override
		public String toString() {
			return this.state;
		}
		
		/**
		 * Any other value, null included, maps to UNKNOWN, so an unset column reads as UNKNOWN.
		 */
		public static NotificationState fromString(final String aState) {
			if (READ.toString().equals(aState)) {
				return READ;
			} else if (UNREAD.toString().equals(aState)) {
				return UNREAD;
			} else {
				return UNKNOWN;
			}
		}
		
		public int getCount() {
			final String stateStr = String.valueOf(this);
			// The criteria is built from the lowercase text, e.g. UNREAD queries
			// notification_state='unread'.
			final List<Notification> notifications = SyncObject.findByCriteria(Notification.class, "notification_state='" + stateStr + "'");
			return notifications.size();
		}
	}
	
	public String getMessage() {
		return getAsString("message");
	}
	
	public void setMessage(final String aMessage) {
		put("message", aMessage);
	}
	
	public Date getPublishedAt() {
		return getAsUTCDate("published_at");
	}
	
	public void setPublishedAt(final Date aPublishedAt) {
		putUTC("published_at", aPublishedAt);
	}
	
	public String getNxUrl() {
		return getAsString("nx_url");
	}
	
	public void setNxUrl(final String aNxUrl) {
		put("nx_url", aNxUrl);
	}
	
	public NotificationState getNotificationState() {
		return NotificationState.fromString(getAsString("notification_state"));
	}
	
	public void setNotificationState(final NotificationState aNotificationState) {
        // Only a real change marks the observable; setting the current state again leaves it
        // unmarked. Observers are not called here, only on a later successful save.
        if (getNotificationState() != aNotificationState) {
            stateChangedObservable.onStateChanged();
        }
        put("notification_state", aNotificationState.toString());
	}

    public void setNotificationState(final String notificationState) {
        // Writes the raw string without marking the observable, so observers are not told of this
        // change.
        put("notification_state", notificationState);
    }

    public String getEventOid() {
        return eventOid;
    }

    public void setEventOid(String eventOid) {
        this.eventOid = eventOid;
    }

    public static void forceNotifyObservers() {
        // Marking first forces delivery even when no state changed.
        stateChangedObservable.onStateChanged();
        stateChangedObservable.notifyObservers();
    }

    /**
     * Should act like saveWithUpdatedAt in all ways plus notify listeners if the notification state changed
     */
    @Override
    public long saveWithUpdatedAt(final Date updatedAt) {
        long rval = super.saveWithUpdatedAt(updatedAt);
        // -1 is treated as a failed save. On success, observers run only if a state change has
        // marked the observable since the last notification.
        if (rval != -1) {
            stateChangedObservable.notifyObservers();
        }
        return rval;
    }

    @Override
    public String toString() {
        return "Notification: oid=" + getOid() + " message=" + getMessage();
    }
}
