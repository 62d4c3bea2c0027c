package com.lanvenix.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the body as text in its encoding and parses it as a JSON object.
 */
public final class JSONObjectConverter implements IDataConverter<JSONObject> {

	public static final JSONObjectConverter instance = new JSONObjectConverter();

	private JSONObjectConverter() {
	}

	public JSONObject convert(Data data) throws Exception {
		String text = TextConverter.instance.convert(data);
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new Error(HttpManager.ERROR_DOMAIN, HttpManager.ERROR_CODE_INVALID_JSON_OBJECT, "Invalid JSON object", e);
		}
	}
}
