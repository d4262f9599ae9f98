package de.prisario.ceasy.util;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Matches a URL against a list of exception patterns
 */
public class ExceptionMatcher {

	/**
	 * True when any of the regular expressions finds a match anywhere in the URL
	 */
	public static boolean matches(JSONArray patterns, String url) throws JSONException {
		for (int i = 0; i < patterns.length(); i++) {
			if (Pattern.compile(patterns.getString(i)).matcher(url).find()) {
				return true;
			}
		}
		return false;
	}
}
