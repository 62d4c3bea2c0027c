package com.lanvenix.http;

/**
 * Returns the loaded data itself, for callers that only need its headers, cookies or bytes.
 */
public class IdentityConverter implements IDataConverter<Data> {

	public Data convert(Data data) {
		return data;
	}
}
