/*
 * Converts SyncObject models to and from nested JSON, renaming keys through the pairs an
 * AggregateMappable returns from getMappingFrom. toJSON writes every property as a string under
 * its mapped key, nested in an object keyed by the underscored object name. fromJSON unwraps the
 * first key that holds an object, and fromPropertyJSON builds a new instance from it, setting each
 * column by name. getMappingFrom turns the pairs into a lookup map in either direction.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AggregateDeserializer {
	
	private static final String TAG = "AggregateDeserializer";
	
	public enum MappingType{
		JSON, 
		COLUMN
	}
	
	public static JSONObject toJSON(AggregateMappable objetToSerialize, String objectName){
		
		// The COLUMN direction maps property names to JSON keys; a property with no mapping keeps
		// its own name.
		final HashMap<String, String> mappings = getMappingFrom(MappingType.COLUMN, objectName, objetToSerialize);
		try {
			SyncObject objectToSerialize = (SyncObject) objetToSerialize;
		
			final JSONObject jsonObject = new JSONObject();
			final java.util.Set<String> properties = objectToSerialize.propertyNames();
			for(String propertyName : properties){
				String propertyValue = objectToSerialize.getAsString(propertyName);
				String mappedProperty = mappings.containsKey(propertyName) ? mappings.get(propertyName) : propertyName;
				jsonObject.put(mappedProperty, propertyValue);
			}
			JSONObject result = new JSONObject();
			// The properties sit one level down, the shape fromJSON unwraps.
			result.put(JSONStringUtility.underscoreString(objectName), jsonObject);
			return result;
		} catch (JSONException ex) {
			CCLogger.error(TAG, "toJSON", String.format("Error [objetToSerialize=%s, objectName=%s]. Error message = %s", objetToSerialize, objectName, ex.getLocalizedMessage()), ex);
			// A JSONException returns null rather than a partly built object.
			return null;
		} 
	}
	
	public static Object fromJSON(Class<? extends SyncObject> clazz, JSONObject object){
		String propertyName = null;
		JSONObject propertyObject = null;
		
		// JSONObject.NULL is treated like a Java null.
		if((object == null) || JSONObject.NULL.equals(object)){
			return null;
		}
		Iterator<String> keysIterator = object.keys();
		// Takes the first key whose value is a JSONObject and skips plain values. If no key
		// qualifies, propertyObject stays null and the result is null; for an empty object
		// propertyName is null as well.
		while(keysIterator.hasNext()){
			propertyName = keysIterator.next();
			try{
				propertyObject = object.getJSONObject(propertyName);
			}catch(JSONException ex){
				continue;
			}
			break;
		}
		return fromPropertyJSON(clazz, propertyName, propertyObject);
	}
	
	public static Object fromPropertyJSON(Class<? extends SyncObject> clazz, String propertyName, JSONObject object){
		if((object == null) || JSONObject.NULL.equals(object)){
			return null;
		}else{
			try{
				// Needs an accessible no-arg constructor; without one, the catch blocks below
				// return null.
				Object newObjectInstance = clazz.newInstance();
				if(newObjectInstance instanceof AggregateMappable){
					final HashMap<String, String> mappings = getMappingFrom(MappingType.JSON, propertyName, (AggregateMappable) newObjectInstance);
					Iterator<String> keysIterator = object.keys();
					Object rawValue = null;
					while(keysIterator.hasNext()){
						String key = keysIterator.next();
						
						// The JSON direction maps JSON keys to column names.
						String mappedKey = mappings != null? mappings.get(key) : null;
						if((mappedKey == null)){
							// If there is no mapping for this property (JSON->column),
							// the JSON key itself is used as the column name
							mappedKey = key;
						}
						
						// camelizedKey only feeds the error message; values are set by column
						// name.
						String camelizedKey = JSONStringUtility.camelizeString(mappedKey);
						Object valueToSet = null;
						try{
							rawValue = object.get(key);
							valueToSet = ObjectJSONSerializer.deserializeJSONObject(rawValue);
							// A Bookmark's entity_type arrives as a class name and is stored as
							// the matching table name from EntityMetadata.
							if(key.equals("entity_type") && clazz.equals(Bookmark.class) && valueToSet instanceof String){
								String classValue = (String) valueToSet;
								String tableName = EntityMetadata.tableNameForClassName(classValue);
								valueToSet = tableName;
							}
							ObjectJSONSerializer.setValueForObjectWithColumnName(newObjectInstance, valueToSet, mappedKey);
						}catch(Exception ex){
							// One bad value is logged and skipped, and the remaining keys are
							// still set.
							Class<?> valueToSetClass = valueToSet != null ? valueToSet.getClass() : null;
							CCLogger.error(TAG, "fromJSON", "Couldn't set property " + clazz.getName() + "." + camelizedKey + " with value (" + valueToSetClass + ") " + rawValue + " ... moving on ...");
						}
					}
					
					((AggregateMappable) newObjectInstance).appendExtraDeserializedValues(object, propertyName);
					return newObjectInstance;
				}else{
					CCLogger.error(TAG, "fromJSON: method not supported for class=" + clazz);
					return null;
				}
			}catch(InstantiationException ex){
				CCLogger.error(TAG, "fromJSON", "failed to instantiate class=" + clazz, ex);
				return null;
			}catch(IllegalAccessException ex){
				CCLogger.error(TAG, "fromJSON", "illegal access on class=" + clazz, ex);
				return null;
			}
		}
	}
	
	/**
	 * Each pair is read as [JSON key, column name]. For ["start","start_time"], JSON gives
	 * start→start_time and COLUMN gives start_time→start. A later pair with the same key
	 * overwrites an earlier one, and each pair needs at least two entries.
	 */
	public static HashMap<String, String> getMappingFrom(MappingType type, String objectName, AggregateMappable objetToSerialize){
		
		final String[][] mappings = objetToSerialize.getMappingFrom(objectName);
		final HashMap<String, String> resultTree = new HashMap<String, String>();
		for(String[] mapPair : mappings){
			String pairKey = null;
			String pairValue = null;

			if(type == MappingType.JSON){
				pairKey = mapPair[0];
				pairValue = mapPair[1];
			} else{
				pairKey = mapPair[1];
				pairValue = mapPair[0];
			
			}
			
			resultTree.put(pairKey, pairValue);
		}
		return resultTree;
	}
}
