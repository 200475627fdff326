package com.pelnenix.bearing.client.model;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This utility class contains the logic for serializing and deserializing
 * objects of type SyncObject.
 */
public class ObjectJSONSerializer {
	
	public static final String TAG = ObjectJSONSerializer.class.getSimpleName();
	
	/**
	 * Recursively crawls through a JSON object to produce a fully realized
	 * SyncObject.
	 */
	public static Object deserializeJSONObject(Object jsonObject) throws InstantiationException, IllegalAccessException, JSONException {
		if (jsonObject instanceof JSONArray) {
            final JSONArray jsonArray = (JSONArray) jsonObject;
            final List<Object> objects = new ArrayList<Object>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final Object object = jsonArray.get(i);
                    final Object dejsonifiedObject = deserializeJSONObject(object);
                    objects.add(dejsonifiedObject);
                } catch (JSONException e) {
                    // Elements that fail are logged and skipped, so the list can be shorter than
                    // the array.
                    CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
                }
            }
            return objects;
		} else if (jsonObject instanceof JSONObject) {
			final JSONObject subjsonObject = (JSONObject) jsonObject;
			String firstKeyWithObjectEntry = null;
			final Iterator i = subjsonObject.keys();
			JSONObject possibleJSONObject = null;
			while (i.hasNext()) {
				firstKeyWithObjectEntry = (String) i.next();
				try {
					// getJSONObject throws for values that are not objects, which moves the search
					// on to the next key.
					possibleJSONObject = subjsonObject.getJSONObject(firstKeyWithObjectEntry);
					break;
				} catch (JSONException e) { }
			}
			  
			final Iterator i2 = subjsonObject.keys();
			
			if (null == possibleJSONObject) {
        		return subjsonObject;
			} else {
				final String objectName = JSONStringUtility.stringToClassName(firstKeyWithObjectEntry);
	            final Iterator<?> jsonObjectKeys = possibleJSONObject.keys();
	            final Class<?> jsonObjectClass = ClassUtility.classWithRelativeString(objectName);

                if (jsonObjectClass==null) {
                    // No model class matches this element name; hand back the raw JSON.
                    return possibleJSONObject;
                }

				// The model class needs an accessible no-argument constructor.
				final Object workingObject = jsonObjectClass.newInstance();
				
				deserializeResult(workingObject, possibleJSONObject, jsonObjectKeys, jsonObjectClass);
				// Inner fields are set first and then all outer keys, so an outer sibling
				// overwrites an inner field of the same name. The wrapper key itself is passed
				// again and is only set if a setter exists for it.
				deserializeResult(workingObject, subjsonObject, i2, jsonObjectClass);
				
				return workingObject;
			}
		} else {
			return jsonObject;
		}
	}
	
	/**
	 * Repacking logic shared by deserializeJSONObject
	 * @param workingObject the SyncObject being generated
	 * @param jsonObject the JSON that needs to be put into the SyncObject
	 * @param jsonObjectKeys iterator of the keys found inside of the JSON
	 * @param jsonObjectClass the java Class of the SyncObject being generated
	 * @throws JSONException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	private static void deserializeResult(final Object workingObject, final JSONObject jsonObject, final Iterator<?> jsonObjectKeys, final Class<?> jsonObjectClass) throws JSONException, InstantiationException, IllegalAccessException {
        while (jsonObjectKeys.hasNext()) {
            final String nextKey = (String) jsonObjectKeys.next();
            final String roundTrippedKey = JSONStringUtility.camelizeString(nextKey);
            final Object nextValue = jsonObject.get(nextKey);
            final Object deJSONifiedValue = deserializeJSONObject(nextValue);
            
            try {
                ObjectJSONSerializer.setValueForObjectWithColumnName(workingObject, deJSONifiedValue, nextKey);
            } catch (Exception e) {
                // A property that cannot be set is logged and skipped; the remaining keys are
                // still applied.
                CCLogger.error(TAG, "deserializeResult", String.format("Couldn't set property %s.%s with value(%s) %s ... moving on ...", jsonObjectClass.getName(), roundTrippedKey, deJSONifiedValue.getClass(), deJSONifiedValue));
            }
        }
	}

    /**
     * Produces {"element_name": {column: value, ...}}, or null for a null object. "pk" is never
     * written, and groomed names also drop the excluded fields.
     */
    public static String serializeJSONObject(SyncObject obj, boolean rawColumnNames) throws JSONException {
        if (null == obj) {
            return null;
        }
		String objectName = getJSONElementNameForClass(obj.getClass());

        JSONObject objectValues = new JSONObject();
		final LinkedHashMap<String, Class<?>> propertyNamesAndTypes = EntityMetadata.propertyNamesAndTypesForClass(obj.getClass());

        if (propertyNamesAndTypes != null) {
            for (String column : propertyNamesAndTypes.keySet()) {
                String fieldName;
                if(rawColumnNames) {
                    fieldName = column;
                } else {
                    fieldName = groomFieldName(obj, column);
                }
                if (null != fieldName && !"pk".equals(fieldName)) {

                    Object value = obj.get(column);
                    // Boolean columns hold strings here. "true" in any case or "1" becomes "true"
                    // and anything else becomes "false", e.g. "TRUE" gives "true" and "0" gives
                    // "false".
                    if(propertyNamesAndTypes.get(column).equals(Boolean.class) && value != null) {
                        if(Boolean.parseBoolean((String)value) || ((String) value).equalsIgnoreCase("1")) {
                            value = "true";
                        } else {
                            value = "false";
                        }
                    }
                    objectValues.put(fieldName, value);
                }
            }
        }

        JSONObject finalObjects = new JSONObject().put(objectName, objectValues);
	    return finalObjects instanceof JSONObject ? JSONObjectInstrumentation.toString(finalObjects) : finalObjects.toString();
	}
	
	/**
	 * Uses Java Reflection to set the value for a Java object.
	 * @param theObject the object to set the value on
	 * @param value the value to set
	 * @param keyName the name of the column being set
	 */
    public static void setValueForObjectWithColumnName(Object theObject, final Object value, final String keyName) {
        // A JSON null arrives as JSONObject.NULL rather than Java null, so it reaches
        // getValueToSet and clears the property.
        if (theObject != null && value != null) {
        	Class<?> objectClass = theObject.getClass();
        	if (objectClass != null) {
				try {
					Method setterMethod = ClassUtility.setterForColumnOnObject(keyName, theObject);
					if (null != setterMethod) {
                        // Keys with no matching setter are silently ignored.
                        setterMethod.invoke(theObject, getValueToSet(theObject, value, keyName));
					}
				} catch (IllegalArgumentException iae) {
					// NumberFormatException from the number conversions in getValueToSet is an
					// IllegalArgumentException and lands here.
					CCLogger.warn("ObjectJSONSerialize:encountered error (" + iae + ") but will continue");
				} catch (IllegalAccessException iae) {
					CCLogger.warn("ObjectJSONSerialize:encountered error (" + iae + ") but will continue");
				} catch (InvocationTargetException ite) {
					CCLogger.warn("ObjectJSONSerialize:encountered error (" + ite + ") but will continue");
				} catch (SecurityException se) {
					CCLogger.warn("ObjectJSONSerialize:encountered error (" + se + ") but will continue");
				} catch (ClassCastException cce) {
					CCLogger.warn("ObjectJSONSerialize:encountered error (" + cce + ") but will continue");
				}
        	} 
        } else {
            CCLogger.warn(TAG, "setValueForObjectWithColumnName", String.format("Unable to set value %s for object %s, but will continue", value, theObject));
        }
    }

    private static Object getValueToSet(final Object object, final Object value, final String keyName) {
        // A JSON null becomes a plain null value.
        if (JSONObject.NULL.equals(value)) {
            return null;
        }

        final Class<Date> dateClazz = Date.class;
        // The object must implement IJSONSerializable; otherwise the ClassCastException is caught
        // by the caller.
        final Class<?> propertyType = EntityMetadata.propertyTypeForClassWithName(((IJSONSerializable) object).getClass(), keyName);

        // Date strings are converted based on the object and data type.
        if (dateClazz.equals(propertyType) && String.class.equals(value.getClass())) {
            String dateString = (String) value;
            // An empty date string falls through and is returned unchanged.
            if (!StringUtility.isNullOrEmpty(dateString)) {
                // Local date columns of schedule items, sessions and beacon triggers are read in
                // the selected event's time zone, trying both formats.
                if (usesEventTimeZone(object, keyName)) {
                    // If our object uses event time zone and this is a date column, then we
                    // convert the date to the selected event time zone.
                    Date theDate = DateUtility.stringToDate(dateString, Event.getSelectedEventTimeZone(), "yyyy-MM-dd'T'HH:mm:ss'Z'",
                            "yyyy-MM-dd HH:mm:ss.SSS");
                    if (theDate == null) {
                        CCLogger.error(TAG, "setValueForObjectWithColumnName",
                                String.format("Error parsing date string to object. theObject = %s, value = %s, columnName = %s.", object,
                                        value, keyName));
                    }
                    return theDate;
                } else {
                    // Otherwise the date string is parsed with the default conversion.
                    return DateUtility.stringToDate(dateString);
                }
            }
        } else if (Boolean.class.equals(propertyType)) {
            // Conversion goes through toString(), e.g. JSON 3 for a Long column gives 3L, while
            // "3.5" for an Integer column throws NumberFormatException.
            return Boolean.valueOf(value.toString());
        } else if (Integer.class.equals(propertyType)) {
            return Integer.valueOf(value.toString());
        } else if (Long.class.equals(propertyType)) {
            return Long.valueOf(value.toString());
        } else if (Double.class.equals(propertyType)) {
            return Double.valueOf(value.toString());
        }
        return value;
    }

    /**
     * Determines whether or not to use the event time zone as the select time zone
     * @param object the SyncObject to check for a column for
     * @param keyName columne name to check
     * @return indication of whether or not to use the event time zone as the put
     * time zone for storage
     */
    private static boolean usesEventTimeZone(Object object, String keyName) {
        if (object == null || keyName == null) {
            return false;
        }

        if (!(object instanceof SyncObject)) {
            return false;
        }

        if (!(object instanceof ScheduleItem || object instanceof Session || object instanceof BeaconTrigger)) {
            // Only my schedulable items (schedule item, sessions, and beacon trigger)
            // use the event time zone.
            return false;
        }

        final Set<String> utcColumns = ((SyncObject) object).propertyNamesForUTCDateColumns();
        // A null set of UTC columns means the event time zone is never used.
        return utcColumns != null && !utcColumns.contains(keyName);
    }

	public static String groomFieldName(final SyncObject obj, final String column) {
		// Returning null makes serializeJSONObject leave the column out.
		if (null == obj ||
			null == column ||
			SyncObject.jsonFieldsToExcludeOnSerialize().contains(column)
		) {
			return null;
		}
		return column;
	}

    public static String getJSONElementNameForClass(Class<? extends SyncObject> objClass) {
        if (null == objClass) {
            return null;
        }
        String langDelimitedClass = objClass.getSimpleName();
        return JSONStringUtility.deCamelizeStringWithDelimiter(langDelimitedClass, "_");
    }
}
