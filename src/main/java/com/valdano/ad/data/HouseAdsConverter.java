package com.valdano.ad.data;

import com.lanvenix.http.Data;
import com.lanvenix.http.IDataConverter;

import java.util.Map;

/**
 * Reads the house ads answer, which has the ad server's usual format (see AdDataConverter), into
 * a map from size name to image data.
 */
public class HouseAdsConverter implements IDataConverter<Map<String, AdImageData>> {

	public static final IDataConverter<Map<String, AdImageData>> SINGLETON = new HouseAdsConverter();

	private HouseAdsConverter() {
	}

	@Override
	public Map<String, AdImageData> convert(Data data) throws Exception {
		AdData adData = AdDataConverter.CONVERTER.convert(data);
		return adData == null ? null : adData.getAdImageDataMap();
	}
}
