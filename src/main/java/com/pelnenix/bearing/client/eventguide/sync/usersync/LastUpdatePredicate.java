package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.util.CollectionUtility;

import java.util.Date;
import java.util.List;

/**
 * Filter for remote rows during downsync: keeps a remote item unless a local delete or newer local
 * edit should win.
 */
public class LastUpdatePredicate implements CollectionUtility.Predicate<SyncObject> {
	
	List<? extends SyncObject> _affectedRows;
	List<? extends SyncObject> _deletedItems;
	
	/**
	 * Loads the local rows and delete markers for the given oids once, so apply does only
	 * in-memory lookups.
	 */
	public LastUpdatePredicate(Class<? extends SyncObject> pojoClass, List<String> itemsToBeRemovedBeforeCommit){		
		_affectedRows = SyncObject.findByCriteria(pojoClass, "oid", itemsToBeRemovedBeforeCommit);
		_deletedItems = SyncObject.findByCriteria(DeletedItem.class, "oid", itemsToBeRemovedBeforeCommit);
	}
	
	/**
	 * Predicate for the <code>updatedAt</code> value of {@link SyncObject}. It returns false if the item
	 * was deleted locally after it was created or updated remotely, or if the local item is newer than the
	 * remote one.
	 * 
	 * @param remoteItem the remote item
	 * @return <code>true</code> if <code>remoteItem.updatedAt</code> is null or if the local item is not
	 *         newer than <code>remoteItem.updatedAt</code>. <code>false</code> otherwise
	 */
	@Override
	public boolean apply(SyncObject remoteItem) {

		DeletedItem deletedItem = getDeletedItem(remoteItem.getOid());
		// A local delete newer than the remote create or update wins over the remote row.
		if ((deletedItem != null) && deleteIsAfter(deletedItem, remoteItem)) {
			return false;
		} 

		SyncObject localItem = getLocalItem(remoteItem.getOid());
		
		// With no remote update date the remote item is always accepted; equal dates also accept
		// it.
		if (remoteItem.getUpdatedAt() == null) {
			return true;
		} else if ((localItem != null) && (localItem.getUpdatedAt() != null) && localItem.getUpdatedAt().after(remoteItem.getUpdatedAt())) {
			return false;
		} 

		return true;
	}

	private SyncObject getLocalItem(String remoteOid) {

		SyncObject result = null;
		
		if (_affectedRows != null) {
			for (SyncObject item : _affectedRows) {
				if (item.getOid().equals(remoteOid)) {
					result = item;
	
					break;
				}
			}
		}
		
		return result;
	}

	private DeletedItem getDeletedItem(String remoteItemOid) {

		DeletedItem deletedItem = null;
		
		if (_deletedItems == null) {
			return null;
		}
		
		for (SyncObject item : _deletedItems) {
			if (item.getOid().equals(remoteItemOid)) {
				deletedItem = (DeletedItem) item;

				break;
			}
		}
		
		return deletedItem;
	}

	private boolean deleteIsAfter(DeletedItem deletedItem, SyncObject remoteItem) {

		boolean result = false;
		
		Date createdAt = deletedItem.getCreatedAt();
		
		// Throws if the remote createdAt or updatedAt is null; the updatedAt check runs only when
		// the delete is not after the create.
		if ((createdAt.after(remoteItem.getCreatedAt())) ||
			(createdAt.after(remoteItem.getUpdatedAt()))
			) {
			result = true;
		}
		
		return result;
	}

}
