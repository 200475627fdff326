/*
 * Maps between database table names, view names, model class names and model classes, using static
 * caches shared across the process. initializeClass loads entity metadata rows into one cache
 * keyed by both class base name and table name. Table and class lookups read that cache and fall
 * back to deriving a name from the table, or to a small fixed class-to-table map. View-to-table
 * mappings load lazily from view metadata rows on first request, and per-class property maps and
 * annotation table names fill on demand. invalidateCache empties the metadata and view caches and
 * reloads the metadata; the view mappings reload on their next request.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadata {
    private static final String TAG = "EntityMetadata";

	/** key = model class, value = table name */
	private static final HashMap<Class<? extends IJSONSerializable>, String> tableNamesForClasses = new HashMap<Class<? extends IJSONSerializable>, String>();

	/** key = model class, value = property names and their types */
	private static final LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>> propertyNamesAndTypesForClasses = new LinkedHashMap<Class<? extends IJSONSerializable>, LinkedHashMap<String, Class<?>>>();

	/** key = view name, value = base table name */
	private static final Hashtable<String, String> tableViewMappings = new Hashtable<>();

	/** key = base table name or model class name, value = MdEntity */
	private static final HashMap<String, MdEntity> metadataCache = new HashMap<String, MdEntity>();

	/** a hash map with a class name key and it's corresponding DB table name */
	private final static Map<String, String> classToTableNameMap = new HashMap<String, String>();

	static {
		// Fallback for tableNameForClassName, used only when no metadata row is cached for the
		// class name.
		classToTableNameMap.put("Person", "people");
		classToTableNameMap.put("Activity", "activities");
	}

	/**
	 * Reads the shared cache, which holds each entity under both its table name and its class base
	 * name; returns null until initializeClass has loaded a matching row.
	 */
	public static MdEntity metadataForTableName(String tableName) {
		return metadataCache.get(tableName);
	}

	public static String modelClassNameForTableName(String tableName) {
		return relativeClassForTableName(tableName, true);
	}

	/**
	 * Returns null when no metadata is cached for the table, logging only if logMissing is set. A
	 * cached entity with no class base name yields a name derived from the table, e.g.
	 * "entity_policies" becomes "EntityPolicy".
	 */
	public static String relativeClassForTableName(String tableName, boolean logMissing) {
		String relativeClass = null;
		MdEntity md = metadataForTableName(tableName);
		if (md != null) {

			relativeClass = md.getModelClassBaseName();
			// If the class name is null, just derive a class name from the table name.
			if(null == relativeClass) {
				relativeClass = deriveClassNameFromTableName(tableName);
			}
		} else if(logMissing) {
			CCLogger.error(TAG + ":relativeClassForTableName failed to get metadata for " + tableName);
		}

		return relativeClass;
	}

    /**
     * Instance form of modelClassForTableName, with missing tables logged.
     */
    public Class<? extends SyncObject> getModelClassForTableName(String tableName) {
        return modelClassForTableName(tableName);
    }

	public static Class<? extends SyncObject> modelClassForTableName(String tableName) {
    	return modelClassForTableName(tableName, true);
    }

	/**
	 * Resolves the table name to a relative class name, then to a class through ClassUtility; an
	 * unresolved name gives null. The name "Activity" is swapped for Session's simple name before
	 * lookup, so a table whose class name is Activity resolves to Session.
	 */
	public static Class<? extends SyncObject> modelClassForTableName(String tableName, boolean logMissing) {
		String relativeClass = relativeClassForTableName(tableName, logMissing);
		if (!TextUtils.isEmpty(relativeClass) && relativeClass.equals("Activity")) {
			// "Activity" records are modelled by the Session class.
			relativeClass = Session.class.getSimpleName();
		}

		//use the relative class string to look up the model class
		Class<? extends SyncObject> result = (Class<? extends SyncObject>) ClassUtility.classWithRelativeString(relativeClass);
		if (result != null) {
			return result;
		} else {
			return null;
        }
    }

	/**
	 * Turns a snake_case plural table name into a singular class name; null or empty input returns
	 * null. Trace for "activities": uppercasing the first letter gives "Activities", there are no
	 * underscores, and the "ies" ending becomes "y", giving "Activity".
	 */
	public static String deriveClassNameFromTableName(String tableName) {
		String className = null;

		// Remove any underscores and capitalize
		if(tableName != null)
        {
	        if(tableName.length() > 0) 
            {
	        
	            //build up an upper mixed case version
	            StringBuilder sb = new StringBuilder(tableName);
	            sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
	            int length = sb.length();
	            // Each underscore is removed and the letter that slides into its slot is
	            // uppercased; length is reduced to match the shortened buffer. For
	            // "event_settings" this yields "EventSettings".
	            for(int i = 0; i < length; i++) 
                {
	                char c = sb.charAt(i);
	                if(c == '_') 
                    {
	                    sb.deleteCharAt(i);
	                    sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
	                    length--;
	                }
	            }
	            
	            //perform minor english-y transformations
	            length = sb.length();
	            char[] endingChars = new char[3];
	            sb.getChars(length - 3, length, endingChars, 0);
	            if("ies".equals(new String(endingChars))) 
                {
	                sb.delete(length - 3, length);
	                sb.insert(sb.length(), 'y');
	            } 
	            else 
                {
	                //have to check for last slot again
	                int lastSlot = length - 1;
	                char lastChar = sb.charAt(lastSlot);
	                boolean sIsLastChar = lastChar == 's';
	                if(sIsLastChar) 
                    {
	                    sb.deleteCharAt(lastSlot);
	                }
	            }
	            
	            //convert to string just at the end and package up
	            className = sb.toString();
	        }
        }
		return className;
	}

    public static MdEntity metadataForClassName(String className) {
    	return metadataCache.get(className);
    }

	/**
	 * Resolution order: the cached metadata's table name, then the fixed map (e.g. "Person" to
	 * "people"), then the underscored class name plus 's' passed through the view mappings, which
	 * return that guessed name unchanged when no view matches.
	 */
	public static String tableNameForClassName(String className) {
    	MdEntity md = metadataForClassName(className);

		String tableName = null;
		if (md != null) {
			tableName = md.getDbTableName();
		} else {
			// fall back to use the class-to-table name map
			tableName = classToTableNameMap.get(className);
			
			if (TextUtils.isEmpty(tableName)) {
				tableName = firstTableNameForViewName(JSONStringUtility.underscoreString(className) + 's');
			}
		}
        
        return tableName;
    }

	/**
	 * Cache table names and metadata for classes
	 */
	@SuppressWarnings("unchecked")
	protected synchronized static void initializeClass() {
		
		// Empties the property, table-name and metadata caches before reloading, so entries for
		// entities no longer present are dropped; the view mappings are not touched here.
		propertyNamesAndTypesForClasses.clear();
		tableNamesForClasses.clear();
		metadataCache.clear();

        // Each metadata row is cached twice, under its model class base name and under its table
        // name, which is what lets metadataForClassName and metadataForTableName share one map.
        List<MdEntity> mdentities = MdEntity.allObjectsOfClass(MdEntity.class);
		if (!mdentities.isEmpty()) {
			synchronized(EntityMetadata.class)
			{
					//if there are any tables, then add them all.
				for(MdEntity mdEntity : mdentities){
					metadataCache.put(mdEntity.getModelClassBaseName(), mdEntity);
					metadataCache.put(mdEntity.getDbTableName(), mdEntity);
				}
			}
        }
	}
	
	/**
	 * Builds a class's property map once, from a fresh instance made through its no-argument
	 * constructor, and caches it. Null results are not cached, so a later call retries, and a
	 * ClassCastException yields null without logging. Callers get a copy, so changing the returned
	 * map leaves the cache intact.
	 */
	public static LinkedHashMap<String, Class<?>> propertyNamesAndTypesForClass(Class<? extends IJSONSerializable> clazz) {
		LinkedHashMap<String, Class<?>> propertyMap = propertyNamesAndTypesForClasses.get(clazz);

		if(propertyMap == null) {
			try
			{
				IJSONSerializable jso = clazz.newInstance();
				propertyMap = jso.propertyNamesAndTypes();

				if(propertyMap != null)
					propertyNamesAndTypesForClasses.put(clazz, propertyMap);
			}
			catch(ClassCastException e)
			{
			}
			catch(IllegalAccessException e)
			{
				CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the default constructor is not visible", e);
			}
			catch (InstantiationException e) 
			{
				CCLogger.error(TAG, "propertyNamesAndTypesForClass", "the instance can not be created", e);
			}
		}

		if (propertyMap == null) return null;
		return new LinkedHashMap<String, Class<?>>(propertyMap);
    }
    
    /**
     * Returns null both when the class has no property map and when the name is not among its
     * properties.
     */
    public static Class<?> propertyTypeForClassWithName(Class<? extends IJSONSerializable> clsetRef, String name)
    {
        LinkedHashMap<String, Class<?>> map = propertyNamesAndTypesForClass(clsetRef);
        if(map == null) return null;

        return map.get(name);
    }

	/**
	 * Reads the table name from the class's DatabaseTable annotation and memoizes it per class,
	 * e.g. EntityPolicy gives "entity_policies"; a null class gives null.
	 */
	public static String tableNameForClass(Class<? extends SyncObject> clazz) {
		if (clazz == null) return null;
		
		String tableName = tableNamesForClasses.get(clazz);
		
		if (tableName == null) {
			DatabaseTable tableAnn = clazz.getAnnotation(DatabaseTable.class);
			tableName = tableAnn.tableName();
			if (tableName != null) {
				tableNamesForClasses.put(clazz, tableName);
			}
		}
		return tableName;
	}

	/**
	 * Finds the first table associated with a view name. If there are multiple tables, only one is returned
	 * @param viewName
	 * @return String of the table name
	 */
    public static String baseTableNameFor(String viewName) {
    	// firstTableNameForViewName already falls back to the view name, so this check only
    	// matters for null input, which returns null.
    	String baseTableName = firstTableNameForViewName(viewName);
    	if (baseTableName == null) {
    		baseTableName = viewName;
    	}
		return baseTableName;
	}

	/**
	 * Returns null for null input and an empty string when no metadata is cached for the resolved
	 * base table; a view name resolves to its base table first when a mapping exists.
	 */
	public static String singularDisplayNameForTableName(String tableName) {
		if (tableName == null) return null;
		
    	String singularDisplayName = "";
        MdEntity md = metadataForTableName(baseTableNameFor(tableName));
        if (md != null) {
            singularDisplayName = md.getSingularDisplayName();
        }
        return singularDisplayName;
    }

	/**
	 * Resolves the same way as the singular form: view names map to their base table first, and a
	 * missing entity gives an empty string.
	 */
	public static String pluralDisplayNameForTableName(String tableName) {
		if (tableName == null) return null;
		
		MdEntity md = metadataForTableName(EntityMetadata.baseTableNameFor(tableName));
    	return md != null ? md.getPluralDisplayName() : "";
    }

    /**
     * Cached table view mappings
     */
    public static Hashtable<String, String> tableViewMappings() {
    	// Loaded lazily from all view metadata rows; when no views exist the map stays empty and
    	// the rows are queried again on every call. New entries are built in a temporary table and
    	// added with one putAll, and a copy is returned so callers cannot alter the cache.
    	if (tableViewMappings.isEmpty()) {
            Hashtable<String, String> tempMappings = new Hashtable<String, String>();
            
            List<MdView> mdviews = MdView.allObjectsOfClass(MdView.class);
            for(MdView mdView : mdviews) {
                String firstTable = mdView.getEntityTableName();
                tempMappings.put(mdView.getViewName(), firstTable);
            }
            tableViewMappings.putAll(tempMappings);
    	}
        
        return new Hashtable<>(tableViewMappings);
    }

    /**
     * Returns null only for null input; a name with no mapping is returned unchanged.
     */
    public static String firstTableNameForViewName(String viewName) {
    	if (viewName == null) return null;
    	
    	Hashtable<String, String> mappings = tableViewMappings();
    	
    	String firstTableForView = null;
    	if (mappings != null) {
    		firstTableForView = mappings.get(viewName);
    	}
		return (firstTableForView != null) ? firstTableForView : viewName;
    }
    
    /**
     * Clears view mappings and metadata, then reloads the metadata at once; view mappings reload
     * on their next request.
     */
    public static void invalidateCache() {
    	tableViewMappings.clear();
		metadataCache.clear();

    	initializeClass();
    }
}
