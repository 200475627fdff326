/*
 * Wraps an optional ContentValues and reads typed values from it, with the first optional argument
 * as the fallback. Strings fall back only when no values are set. Integers and booleans also fall
 * back on a missing key.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentValues;

public class ValueStore {
	
	private ContentValues values = null;
	
	public void setValues(ContentValues values) {
		this.values = values;
	}
	
	/**
	 * With values set, a missing key gives null, not the default.
	 */
	public String getAsString(String key, String... ds) {
		String s = null;
		
		if (values == null) {
			if (ds.length > 0) {
				s = ds[0];
			} 
		} else {
			s = values.getAsString(key);
		}
		
		return s;
	}
	
	public Integer getAsInteger(String key, Integer... ds) {
		Integer i = 0;
		
		if (ds.length > 0) {
			i = ds[0].intValue();
		}
		
		if (values == null) {
			return i;
		}
		
		Integer result = values.getAsInteger(key);
		return result != null ? result : i;
	}
	
	public Boolean getAsBoolean(String key, Boolean... ds) {
		Boolean b = false;
		
		if (ds.length > 0) {
			b = ds[0].booleanValue();
		}
		
		if (values == null) {
			return b;
		}
		
		// The strings "1" and "0" are checked first, as SQLite keeps booleans as integers.
		// Anything else goes to ContentValues.getAsBoolean and then to the default.
		String result = values.getAsString(key);
		if ("1".equals(result)) {
			return true;
		} else if ("0".equals(result)) {
			return false;
		} 
		
		Boolean result2 = values.getAsBoolean(key);
		return result2 != null ? result2 : b;
	}
	
	public ContentValues getValues() {
		return values;
	}

}
