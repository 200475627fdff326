package com.pelnenix.bearing.client.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This wrapper class manages the storing of User Group OIDs.
 * Here we use ContentValues instead of SyncObject to hold the structure of the user group,
 * because we only have one column to deal with (oid).
 *
 */

@DatabaseTable(tableName = "user_groups")
public class UserGroup {

	private ContentValues contentValues = new ContentValues();

	public UserGroup() {
	}

	public UserGroup(String groupOid) {
		this();
		setOid(groupOid);
	}

	public void save() {
		DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
		// A negative id is taken as no row written, and pk is then left unset.
		long id = helper.insertOrThrow(DBContext.DBContextType.EVENT, "user_groups", "oid", contentValues);
		if (id >= 0) {
			setId(id);
		}
	}

	public void setId(long id) {
		contentValues.put("pk", id);
	}

	public void setOid(String groupOid) {
		contentValues.put("oid", groupOid);
	}

	/**
	 * Returns true only when the table was changed. A null server list means the server has no
	 * groups, so the whole table is cleared.
	 */
	public static boolean updateUserGroupOids(List<String> serverGroupOids){
		List<String> clientUserGroupOids = getUserGroupOids();
		// Check if we have to actually do anything here
		if (clientUserGroupOids.equals(serverGroupOids) || (clientUserGroupOids.isEmpty() && serverGroupOids == null)) return false;

		// Handle the easy situation; if the serverGroups is null, then we definitely delete whatever we had in this table
		if (serverGroupOids == null) {
			deleteAllUserGroupOids();
			return true;
		}

		// Otherwise add the new oids and delete the ones the server no longer has
		for(String serverOid : serverGroupOids){
			if(!clientUserGroupOids.contains(serverOid))
				new UserGroup(serverOid).save();
		}

		// The list of oids to delete is built from the snapshot taken before the inserts, so oids
		// just added are never removed.
		List<String> clientGroupOidsToDelete = new ArrayList<String>();
		for(String clientOid : clientUserGroupOids){
			if(!serverGroupOids.contains(clientOid))
				clientGroupOidsToDelete.add(clientOid);
		}

		DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
		helper.delete(DBContext.DBContextType.EVENT, "user_groups", "oid", clientGroupOidsToDelete);
		return true;
	}

	/**
	 * This method queries to get a list of all oids associated with the logged-in user
	 * @return list of profile group oids
	 */
	private static List<String> getUserGroupOids() {
		DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
		String[] projection = {"oid"};
		Cursor c = null;
		try {
			c = helper.query(DBContext.DBContextType.EVENT, "user_groups", projection, null, null, null, null, null);

			List<String> oids = new ArrayList<String>();

			if (c != null && c.moveToFirst()) {
				do {
					oids.add(c.getString(c.getColumnIndex("oid")));
				} while (c.moveToNext());
			} else {
				// Returns an empty list rather than null, so callers can call equals and contains
				// without a null check.
				return Collections.emptyList();
			}

			//return the array of oids
			return oids;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * deletes all group oids from the user group table
	 */
	public static int deleteAllUserGroupOids() {
		// With no event selected nothing is deleted and 0 is returned, even if rows exist.
		Event e = Event.getSelectedEvent();
		if (e == null) {
			return 0;
		}

		ContentResolver cr = ApplicationDelegate.getContext().getContentResolver();
		// Lists under these URIs are told about the change before the rows are actually deleted.
		cr.notifyChange(EventContentProvider.buildListUri(e, "multi-level-lists").build(), null);
		cr.notifyChange(EventContentProvider.buildListUri(e, "event-compass").build(), null);

		DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
		return helper.deleteAll(DBContext.DBContextType.EVENT, "user_groups");

	}

	/**
	 * This method queries the user_groups table to get the number of current records in that table.
	 * @return the number of group oids found
	 */
	public static int getGroupOidsCountFromDb(){
		int count;
		Cursor c = null;
		try {
			DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
			// Counts every row. The true argument is assumed to ask for distinct rows, so
			// duplicate oids may be counted once.
			c = helper.query(DBContext.DBContextType.EVENT, true, "user_groups", null, null, null, null, null, null, null);
			if(c==null){
				count = 0;
			}
			else{
				count = c.getCount();
				c.close();
			}
		} finally{
			if(c!=null){
				c.close();
			}
		}
		//return count which is the number of group oids of the current user
		return count;
	}

}
