package com.lanvenix.http;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the body as text in its encoding and parses it as a JSON array.
 */
public final class JSONArrayConverter implements IDataConverter<JSONArray> {

	public static final JSONArrayConverter instance = new JSONArrayConverter();

	private JSONArrayConverter() {
	}

	public JSONArray convert(Data data) throws Exception {
		String text = TextConverter.instance.convert(data);
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			throw new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_INVALID_JSON_ARRAY, "Invalid JSON array", e);
		}
	}
}
