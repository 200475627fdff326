/*
 * Stores links between a user group and one record of some entity table, and uses those rows to
 * decide whether the user may see a record. A record with no restriction rows is visible. A
 * restricted record is visible only when at least one of its groups is present in user_groups.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "group_restrictions")
public class GroupRestriction extends SyncObject {

	public GroupRestriction() {
		super();
	}

	/**
	 * Adds the three link columns after the inherited ones. propertyNames and propertyType build
	 * this map again on each call.
	 */
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();
        propertyNamesAndTypes.put("group_oid", String.class);
        propertyNamesAndTypes.put("entity_table_name", String.class);
        propertyNamesAndTypes.put("entity_record_oid", String.class);
		return propertyNamesAndTypes;
	}
	
	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}
	
    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getGroupOid() {
    	return getAsString("group_oid");
    }
    
    public void setGroupOid(String aGroupOid) {
        put("group_oid", aGroupOid);
    }

    public String getEntityTableName() {
    	return getAsString("entity_table_name");
    }
    
    public void setEntityTableName(String anEntityTableName) {
        put("entity_table_name", anEntityTableName);
    }

    public String getEntityRecordOid() {
    	return getAsString("entity_record_oid");
    }
    
    public void setEntityRecordOid(String anEntityRecordOid) {
        put("entity_record_oid", anEntityRecordOid);
    }

    /**
     * Returns the given table's rows that are unrestricted (no matching restriction rows, so
     * accessible is NULL) or that have a group present in user_groups. The same name is used both
     * as the table and as the quoted entity_table_name value.
     */
    public static String getRawQueryForEntity(String entityTableName) {
    	return String.format("SELECT entity.*"
    			+ " FROM %s entity"
    			+ " LEFT OUTER JOIN ("
    			+ "    SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible"
    			+ "    FROM group_restrictions gr"
    			+ "    LEFT JOIN user_groups g ON (gr.group_oid = g.oid)"
    			+ "    WHERE entity_table_name = '%s'"
    			+ "    GROUP BY gr.entity_record_oid"
    			+ "  ) gr ON (entity.oid = gr.entity_record_oid)"
    			+ "  WHERE (gr.accessible IS NULL OR gr.accessible = 1);",
    			entityTableName, entityTableName);
    }
    
    /**
     * Counts the user groups matched across the record's restriction rows. No rows means no
     * restriction, so accessible keeps its default of true, and a null cursor also returns true.
     */
    public static boolean isUserAllowedToViewEntity(String entityTableName, String entityRecordOid) {
    	boolean accessible = true;
    	
    	String sql = String.format("SELECT COUNT(ug.oid) > 0 AS accessible"
			+ " FROM group_restrictions AS gr"
			+ " LEFT OUTER JOIN user_groups AS ug ON (gr.group_oid = ug.oid)"
			+ " WHERE gr.entity_table_name = '%s' AND gr.entity_record_oid = '%s'"
			+ " GROUP BY gr.entity_record_oid;",
			escapeSqlLiteral(entityTableName), escapeSqlLiteral(entityRecordOid));

    	Cursor c = StorageManager.getInstance()
    	    .getDatabaseQueryHelper()
    	    .cursorForRawQuery(sql);
    	
    	if (c != null && 0 != c.getCount()) {
    		// From the starting position before the first row, this moves to the single grouped
    		// row.
    		c.moveToNext();
    		String userAccess = c.getString(0);
    		// The comparison comes back as 1 or 0, read here as text, so only "1" grants access.
    		accessible = userAccess.equals("1");
    	} else if (c == null) {
    		return true;
    	} 
    	c.close();
    	return accessible;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
