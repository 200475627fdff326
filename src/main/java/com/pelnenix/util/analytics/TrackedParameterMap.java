package com.pelnenix.util.analytics;

import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TrackedParameterMap
 * 
 * Class used to store tracked parameters.  Helps enforce constraints on what can be stored in the map
 */
public class TrackedParameterMap extends HashMap<TrackedParameterType, Object> {
	
	private static final String TAG = TrackedParameterMap.class.getSimpleName();

	/** 
	 * Adds a parameter, ignoring null keys and null values.
	 * 
	 * @param type - the type of TrackedParameter, the key of the map.
	 * @param parameter - the parameter value to be added.
	 * @return the previous value for the key, or null.
	 */
	@Override
	public Object put(TrackedParameterType type, Object parameter) {
		// A null key or null value leaves the map unchanged and returns null, so null here does
		// not mean the key was absent before.
		Object object = null;
		if (type != null) {
			if (parameter == null){
				// do not add null parameters
				return object;
			}
			object = super.put(type, parameter);
		}
		return object;
	}
	
	
	/** Since the map can have any parameter type, we need to be able to convert the map to an appropriate JSONObject.
	 * 
	 * Note that if the value of an entry is a List, then that value is put in as a JSONArray of the list values.
	 * Otherwise the value object is just added to the JSONObject.
	 * 
	 * @return a JSONObject with the map's values.
	 */
	public JSONObject toJSON(){
		JSONObject jsonParams = null;
		// An empty map gives null rather than an empty JSONObject, so callers must handle null.
		if (this.isEmpty()) {
			return jsonParams;
		}
		
		try {
			Set<TrackedParameterType> keys = this.keySet();
			jsonParams = new JSONObject();
			for (TrackedParameterType key : keys) {
				// The JSON key is the type's toString(), not its constant name.
				String keyName = key.toString();
				Object value = this.get(key);
				if (value != null){
					// A List value becomes a JSONArray of its elements; any other value is put in
					// unchanged.
					if (value instanceof List<?>) {
						jsonParams.put(keyName, new JSONArray((List<?>)value));
					} else {
						jsonParams.put(keyName, value);
					}
				}
			}
			
		} catch (Exception e) {
			// if the JSON conversion fails, the parameters converted so far are returned
			CCLogger.error(TAG, "toJSON", String.format("Error converting parameters to metrics JSON. params = %s. Error message = %s", 
					this, e.getLocalizedMessage()), e);
		}
		
		// After an exception, this holds only the entries converted before the failure.
		return jsonParams;
	}
}
