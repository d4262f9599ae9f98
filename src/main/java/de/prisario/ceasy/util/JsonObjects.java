package de.prisario.ceasy.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Helpers for JSON objects
 */
public class JsonObjects {

	/**
	 * The values of the given object that are objects themselves, in key order; empty for null
	 */
	public static List<JSONObject> values(JSONObject object) {
		List<JSONObject> values = new ArrayList<>();
		if (object != null) {
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				JSONObject value = object.optJSONObject(keys.next());
				if (value != null) {
					values.add(value);
				}
			}
		}
		return values;
	}
}
