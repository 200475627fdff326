package com.pelnenix.util;

import android.text.TextUtils;
import android.util.Base64;

import com.google.common.base.Splitter;
import com.google.common.collect.HashMultiset;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class StringUtility {

	public static String componentsJoinedByString(List<String> components, String joiner)
	{
		// Null or empty lists and a null joiner return null, not "".
		if(components == null || components.size() == 0)
			return null;
		
		if(joiner == null)
			return null;
		
		StringBuilder componentsJoinedBuilder = new StringBuilder();
		for(String currentComponent: components){
			componentsJoinedBuilder.append(currentComponent);
			componentsJoinedBuilder.append(joiner);
		}
		// Removes the joiner after the last element, e.g. ["a","b"] with "," gives "a,b".
		componentsJoinedBuilder.delete(componentsJoinedBuilder.length() - joiner.length(), componentsJoinedBuilder.length());
		return componentsJoinedBuilder.toString();
	}
	
	public static String stringByAddingPathComponent(String basePath, String newPathComponent){
		if(basePath == null)
			return basePath;
		
		if(newPathComponent == null)
			return basePath;
		
		if(basePath.endsWith("/"))
			return new StringBuilder().append(basePath).append(newPathComponent).toString();
		
		// An empty base returns the component alone rather than "/component".
		if(basePath.length() == 0)
			return newPathComponent;
		
		return new StringBuilder().append(basePath).append("/").append(newPathComponent).toString();
	}
	
	public static String stringByAddingPercentEscapes(String targetString){
		if(targetString == null)
			return null;
		
		String encodedString;
		try{
			// URLEncoder uses form encoding, so spaces become '+', not "%20".
			encodedString = URLEncoder.encode(targetString,"utf-8");
		}
		catch(UnsupportedEncodingException e){
			CCLogger.warn("Couldn't encode " + targetString);
			return targetString;
		}
		
		return encodedString;
	}

	public static String convertBase64String(String targetString){
		if (targetString == null){
			return null;
		}

		// The decoded bytes use the platform default charset, and surrounding whitespace is
		// trimmed.
		byte[] outputBytes = Base64.decode(targetString, Base64.NO_WRAP);
		return (new String(outputBytes)).trim();
	}

	public static boolean isNullOrEmpty(Object targetObject){
		if (targetObject instanceof String ){
			String objectString = (String)targetObject;		
			// The text "null", in any case, counts as empty, matching JSONObject.NULL's string
			// form.
			if(TextUtils.isEmpty(objectString) || JSONObject.NULL.toString().equalsIgnoreCase(objectString)){
				return true;
			}else{
				return false;
			}
		}else{
			return JSONObject.NULL.equals(targetObject);
		}
	}
	
	@Deprecated
	public static boolean isNullOrEmpty(String targetString){
		return (targetString == null || targetString.trim().length() == 0 || JSONObject.NULL.toString().equalsIgnoreCase(targetString));
	}
	
	/**
	 * Converts a string to CamelCase
	 * @param input
	 * @param keepFirstWord don't capitalize first word
	 * @return
	 */
	public static String toCamelCase(String input, boolean keepFirstWord) {
		// Throws on null. When keepFirstWord is set the first word stays lowercase, e.g.
		// "START_TIME" gives "startTime"; otherwise "StartTime".
		input = input.toLowerCase();
		String camel;
		String[] words = StringUtils.split(input, "_");
		int i = 0;
		if (keepFirstWord) {
			i++;
		}
		
		for (; i < words.length; i++) {
			words[i] = StringUtils.capitalize(words[i]);
		}
		camel = StringUtils.join(words);
		
		return camel;
	}

	public static boolean startsWithIgnoreCase(String originalString, String pattern){
		return originalString != null
		&& pattern != null
		&& originalString.toLowerCase().startsWith(pattern.toLowerCase());
	}

	/**
	 * Given a string and of character, counts the number of occurrences of
	 * the character in the string.
	 *
	 * @param string string to search in.
	 * @param c character to search for.
	 *
	 * @return number of time the character appears in the string.
     */
	public static int count(String string, char c) {
		return StringUtility.count(string, c, 0);
	}

	/**
	 * Given a string, a starting index and a character, counts the number
	 * of occurrences of the character from the starting index up to the
	 * end of the string.
	 *
	 * @param string string to search in.
	 * @param c character to search for.
	 * @param startIndex starting index in the string to search from.
	 *
	 * @return number of time the character appears in the string.
	 */
	public static int count(String string, char c, int startIndex) {
		if (string == null || string.length() == 0) {
			return 0;
		}

		int count = 0;
		int index = string.indexOf(c, startIndex);
		while (index != -1) {
			++count;
			// Searches again from just after the last match.
			index = string.indexOf(c, ++index);
		}

		return count;
	}

	/**
	 * Automatically sets singular format selection if value is 1 or plural otherwise
	 *
	 * @param value
	 * @param singularFormat for singular format
	 * @param pluralFormat for plural format
	 *
	 * @return formatted string for use on UI
	 */
	public static String getFormattedStringForPluralNumbers(long value, String singularFormat, String pluralFormat) {
		// Only 1 takes the singular form; 0 and negative values take the plural.
		return (value == 1) ? getFormattedMinutes(singularFormat, value, "")
							: getFormattedMinutes(pluralFormat, value, "");
	}

	/**
	 * If the value is more than -1 then it will apply it to the format, it not, then it will populate the value with the fallback string
	 *
	 * @param formant for information to pad the value
	 * @param value on the pad
	 * @param fallback on the case that the value is -1 or less
	 *
	 * @return formatted string for use on UI
	 */
	public static String getFormattedMinutes(String formant, long value, String fallback) {
		// Values of -1 or below return the fallback and skip formatting.
		return (value > -1L) ? String.format(formant, value) : fallback ;
	}

	/**
	 * Use for find out if a String is in a String in a case insensitive way
	 *
	 * @param string string to search in.
	 * @param stringToFind string to find
	 *
	 * @return true if contains string false otherwise.
	 */
	public static boolean stringInStringIgnoreCase(String string, String stringToFind){
		return string != null
				&& stringToFind != null
				&& string.toLowerCase().contains(stringToFind.toLowerCase());
	}

	/**
	 * Given a string, counts the space-separated words in that string
	 *
	 * @param s string to search in.
	 *
	 * @return returns words counted on that string.
	 */
	public static int getWordCount(String s) {
		int wordCount = 0;
		if (!TextUtils.isEmpty(s)) {
			// Duplicates stay counted, since the multiset size counts every occurrence; "a a"
			// gives 2.
			Splitter splitter = Splitter.onPattern(" ").omitEmptyStrings();
			List<String> words = splitter.splitToList(s);
			HashMultiset<String> wordsSet = HashMultiset.create();
			wordsSet.addAll(words);
			wordCount = wordsSet.size();
		}
		return wordCount;
	}

	public static String questionMarksSeperatedByDelimiter(int numberOfQuestions, String delimeter){
		String returnString = "";
		StringBuilder stringBuilder = new StringBuilder();
		// With 3 and "," this gives "?, ?, ?"; zero or fewer gives "".
		for(int i = 0 ; i < numberOfQuestions; i++){
			if(i>0)
				stringBuilder.append(" ");
			stringBuilder.append("?");
			if(i<(numberOfQuestions - 1)){
				stringBuilder.append(delimeter);
			}
			returnString = stringBuilder.toString();
		}
		return returnString;
	}

	/**
	 *
	 * Remove all trailing whitespace from the specified string.
	 *
	 * @param source target string.
	 *
	 * @return new string with trailing whitespace removed.
	 *
	 */
	public static CharSequence trimTrailingWhitespace(CharSequence source) {

		if(source == null)
			return "";

		int i = source.length();

		// loop back to the first non-whitespace character
		while(--i >= 0 && Character.isWhitespace(source.charAt(i))) {
		}

		// An all-whitespace source leaves i at -1, so the result is empty.
		return source.subSequence(0, i+1);
	}

	/**
	 * Get version in format X.XX and above (2.00, 2.01, etc)
	 *
	 * @param releaseString release version in String format
	 * @return normalized release version string
	 */
	public static String getReleaseVersion(String releaseString) {
		// Throws on null. Needs at least one dot, e.g. "v2.01 beta" gives "2.01"; with no match
		// the result is "0.00".
		Matcher matcherReleaseVersions = Pattern.compile("(\\d+(\\.\\d+)+)").matcher(releaseString);

		String extractedVersion = "";
		if (matcherReleaseVersions.find()) {
			// Group 0 is the whole match and is always the longest, so it is the value returned.
			for (int i = 0; i < matcherReleaseVersions.groupCount(); i++) {
				String version = matcherReleaseVersions.group(i);
				if (version != null && version.length() > extractedVersion.length()) {
					extractedVersion = version;
				}
			}
		} else {
			// release version not found, defaulting to 0.00
			return "0.00";
		}
		return extractedVersion;
	}

	/**
	 * compareReleaseVersions will comparing two formatted strings of release versions.
	 *
	 * @param strReleaseVersionA first version to be compared
	 * @param strReleaseVersionB second version to be compared
	 *
	 * @return 0 when equal to each other
	 *        -1 A is less than B
	 *         1 A is greater than B
	 */
	public static int compareReleaseVersions(String strReleaseVersionA, String strReleaseVersionB){
		String strReleaseVersionANormalized = getReleaseVersion(strReleaseVersionA);
		String strReleaseVersionBNormalized = getReleaseVersion(strReleaseVersionB);

		String s[] = strReleaseVersionANormalized.split("\\.");
		String d[] = strReleaseVersionBNormalized.split("\\.");

		int maxLength = s.length > d.length ? s.length : d.length;

		// Missing parts count as 0, so "2.1" equals "2.1.0". Parts compare as numbers, so "2.10"
		// is greater than "2.9".
		for (int i = 0; i < maxLength; i++) {
			String sInside;
			String dInside;

			if (i < s.length){
				sInside = s[i];
			} else {
				sInside = "0";
			}
			if (i < d.length){
				dInside = d[i];
			} else {
				dInside = "0";
			}

			int x = Integer.parseInt(sInside);
			int y = Integer.parseInt(dInside);

			if (x != y) {
				if (x > y) {
					return 1;
				} else
					return -1;
			}
		}
		return 0;
	}
}
