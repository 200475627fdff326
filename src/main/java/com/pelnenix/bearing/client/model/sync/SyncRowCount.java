/*
 * Holds one table's sync summary: how many rows are new, updated and deleted, and the URLs that
 * list the changed and the deleted rows. The three SyncObject overrides describe the six
 * properties by their underscore names and types. propertyNames and propertyType both read from
 * propertyNamesAndTypes, so that map is the one place the keys and types are defined.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Per-table sync row counts and the URLs to download changes and deletions from.
 *
 * <p>Note: The counts start at zero, the table name and URLs start out null.
 */
public class SyncRowCount extends SyncObject 
{
    String _tableName;
    Integer _newCount = 0;
    Integer _updatedCount = 0;
    Integer _deletedCount = 0;
    String _changesUrl;
    String _deletionsUrl;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
    {
        // A new map is built on every call. LinkedHashMap keeps insertion order, so propertyNames
        // returns the keys in the order they are put here.
        LinkedHashMap<String, Class<?>> info = new LinkedHashMap<String, Class<?>>();
        info.put( "table_name", String.class );
        info.put( "new_count", Integer.class );
        info.put( "updated_count", Integer.class );
        info.put( "deleted_count", Integer.class );
        info.put( "changes_url", String.class );
        info.put( "deletions_url", String.class );
        return info;
    }

    @Override
    public Set<String> propertyNames()
    {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType( String name )
    {
        // Returns null for a name that is not one of the six keys.
        return propertyNamesAndTypes().get( name );
    }

    public String getTableName()
    {
        return _tableName;
    }
    public void setTableName( String tablename )
    {
        _tableName = tablename;
    }
    public Integer getNewCount()
    {
        return _newCount;
    }
    public void setNewCount( Integer newcount )
    {
        _newCount = newcount;
    }
    public Integer getUpdatedCount()
    {
        return _updatedCount;
    }
    public void setUpdatedCount( Integer updatedcount )
    {
        _updatedCount = updatedcount;
    }
    public Integer getDeletedCount()
    {
        return _deletedCount;
    }
    public void setDeletedCount( Integer deletedCount )
    {
        _deletedCount = deletedCount;
    }
    public String getChangesUrl()
    {
        return _changesUrl;
    }
    public void setChangesUrl( String changesUrl )
    {
        _changesUrl = changesUrl;
    }
    public String getDeletionsUrl()
    {
        return _deletionsUrl;
    }
    public void setDeletionsUrl( String deletionsUrl )
    {
        _deletionsUrl = deletionsUrl;
    }

    /**
     * Total number of rows that are represented by the string download URLs.
     */
    public Integer totalSyncCount()
    {
        // Each Integer is unboxed, so a count set to null makes this throw NullPointerException.
        // With deleted 2, new 3 and updated 5, the total is 10.
        return _deletedCount + _newCount + _updatedCount;
    }
    
    @Override
    public String toString()
    {
        // The oid comes from the SyncObject base class through getOid.
        return " oid=" + getOid() + " table=" + getTableName() + " new(" + getNewCount() + ") updated (" +
        getUpdatedCount() + ") deleted (" + getDeletedCount() + ") deletionsUrl=" + getDeletionsUrl() +
        " changesUrl=" + getChangesUrl();
    }
}
