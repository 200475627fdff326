/*
 * Converts identifier strings between camelCase and delimited forms, and turns a delimited name
 * into a class-style name. underscoreString hands off to deCamelizeStringWithDelimiter with "_",
 * while stringToClassName camelizes through camelizeString, which asks isCamelCaseDelimiter
 * whether a character is '-' or '_', and then capitalizes the first letter. A name equal to
 * "Activity", ignoring case, maps to Session's simple name instead.
 */
package com.pelnenix.util;

import com.pelnenix.bearing.client.model.Session;

public class JSONStringUtility {
	
	public static String deCamelizeStringWithDelimiter(String camelizedString, String delimiter){
		String deCamelizedString = null;
		if(camelizedString == null){
			return deCamelizedString;
		}
		
		if(delimiter == null){
			return null;
		}
		
		StringBuilder deCamelizedStringBuilder = new StringBuilder(camelizedString.length());
		char currentChar;
		for(int i=0; i<camelizedString.length(); i++){
			currentChar = camelizedString.charAt(i);
			// Each uppercase letter is lowercased, with the delimiter put before it unless it is
			// the first character, so "startTime" gives "start_time" and "URL" gives "u_r_l".
			if(Character.isUpperCase(currentChar)){
				if(i != 0){
					deCamelizedStringBuilder.append(delimiter);
				}
				deCamelizedStringBuilder.append(Character.toLowerCase(currentChar));
			}
			else{
				deCamelizedStringBuilder.append(currentChar);
			}
		}
		deCamelizedString = deCamelizedStringBuilder.toString();
		
		return deCamelizedString;
	}
	
	public static String underscoreString(String camelizedString){
		return deCamelizeStringWithDelimiter(camelizedString, "_");
	}
	
	public static String camelizeString(String targetString){
		if (targetString == null) {
	        return null;
	    }

	    boolean upperCase = false;
	    int stringLength = targetString.length();
	    StringBuilder resultBuilder = new StringBuilder(stringLength);

	    char currentChar;
	    for (int i = 0; i < stringLength; ++i) {
	        currentChar = targetString.charAt(i);

	        // Delimiters are dropped and the next kept character is uppercased, so "start_time"
	        // gives "startTime", "a__b" gives "aB", and a trailing delimiter simply vanishes.
	        if (isCamelCaseDelimiter(currentChar)) {
	            upperCase = true;
	        } else if (upperCase) {
	            resultBuilder.append(Character.toUpperCase(currentChar));
	            upperCase = false;
	        } else {
	            resultBuilder.append(currentChar);
	        }
	    }
	    return resultBuilder.toString();
	}
	
	public static String stringToClassName(String targetString){
		if(targetString == null){
			return null;
		}
		
		String resultString = "";
		
		if(targetString.equalsIgnoreCase("Activity")){
	    	resultString = Session.class.getSimpleName();
	    }
    	else{
    		resultString = camelizeString(targetString);
    		// An empty camelized result, as from "" or "_", makes charAt(0) throw
    		// StringIndexOutOfBoundsException; "session_track" becomes "sessionTrack", then
    		// "SessionTrack".
    		resultString = String.valueOf(Character.toUpperCase(resultString.charAt(0))) + resultString.substring(1);
    	}
		
		return resultString;
	}
	
	public static boolean isCamelCaseDelimiter(char c){
		return (c == '-' || c == '_');
	}

}
