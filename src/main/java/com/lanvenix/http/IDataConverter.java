package com.lanvenix.http;

/**
 * Turns the loaded data into the result a caller wants (text, JSON, a bitmap...).
 */
public interface IDataConverter<T> {

	/**
	 * Hands the data on unchanged.
	 */
	public static final IDataConverter<Data> NO_CONVERSION = new IdentityConverter();

	T convert(Data data) throws Exception;
}
