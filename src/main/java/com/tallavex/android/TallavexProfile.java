/*
 * Carries one profile's application, network, location and device fields and writes them as a flat
 * JSON object. Values come in either through the long constructor or through the one-name setters,
 * and only ProfileId can be read back. GetDeviceProfile is the only way the other values leave the
 * object, with the two connection ints converted through TallavexStatic on the way out.
 */
package com.tallavex.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device, application and session details that head each post. The field names of
 * GetDeviceProfile are the columns of the profile table.
 */
public class TallavexProfile {
	/**
	 * Set and read through ProfileId, but GetDeviceProfile leaves it out of the JSON.
	 */
	private int _profileId;
	private int _sdkType;
	private String _sdkVersion;
	private String _applicationId;
	private String _applicationType;
	private String _applicationChannel;
	private String _applicationVersion;
	private String _userId;
	private int _sessionRestartTime;
	private int _connectionType;
	/**
	 * Defaults to false and is always written as a JSON boolean, so an unset value reads as not
	 * roaming.
	 */
	private boolean _isRoaming;
	private String _locationSource;
	/**
	 * The location numbers default to 0 and, unlike null strings, are always written, so an unset
	 * position goes out as 0, 0 at altitude 0.
	 */
	private double _locationAltitude;
	private double _locationLatitude;
	private double _locationLongitude;
	private float _locationAccuracy;
	private String _operator;
	private String _operatorName;
	private String _operatorCountryIso;
	private String _simOperator;
	private String _brand;
	private String _device;
	private String _model;
	private String _product;
	private String _version;
	private String _buildId;
	private int _operatorConnectionType;
	
	/**
	 * Leaves the numbers at 0, _isRoaming false and the strings null until the setters run.
	 */
	public TallavexProfile() {
	}
	
	/**
	 * Ten String parameters in a row (operator through buildId) and three doubles in a row mean a
	 * swapped argument still compiles, so check any change against the field order.
	 */
	public TallavexProfile(int sdkType, String sdkVersion, String applicationId, String applicationType, String applicationChannel,
			String applicationVersion, String userId, int sessionRestartTime, int connectionType, boolean isRoaming,
			String locationSource, double locationAltitude, double locationLatitude, double locationLongitude, float locationAccuracy,
			String operator, String operatorName, String operatorCountryIso, String simOperator, String brand, String device,
			String model, String product, String version, String buildId, int operatorConnectionType) {
		_sdkType = sdkType;
		_sdkVersion = sdkVersion;
		_applicationId = applicationId;
		_applicationType = applicationType;
		_applicationChannel = applicationChannel;
		_applicationVersion = applicationVersion;
		_userId = userId;
		_sessionRestartTime = sessionRestartTime;
		_connectionType = connectionType;
		_isRoaming = isRoaming;
		_locationSource = locationSource;
		_locationAltitude = locationAltitude;
		_locationLatitude = locationLatitude;
		_locationLongitude = locationLongitude;
		_locationAccuracy = locationAccuracy;
		_operator = operator;
		_operatorName = operatorName;
		_operatorCountryIso = operatorCountryIso;
		_simOperator = simOperator;
		_brand = brand;
		_device = device;
		_model = model;
		_product = product;
		_version = version;
		_buildId = buildId;
		_operatorConnectionType = operatorConnectionType;
	}
	
	public int ProfileId() { return _profileId; }
	public void ProfileId(int ProfileId) { _profileId = ProfileId; }
	public void SdkType(int SdkType) { _sdkType = SdkType; }
	public void SdkVersion(String SdkVersion) { _sdkVersion = SdkVersion; }
	public void ApplicationId(String ApplicationId) { _applicationId = ApplicationId; }
	public void ApplicationType(String ApplicationType) { _applicationType = ApplicationType; }
	public void ApplicationChannel(String ApplicationChannel) { _applicationChannel = ApplicationChannel; }
	public void ApplicationVersion(String ApplicationVersion) { _applicationVersion = ApplicationVersion; }
	public void UserId(String UserId) { _userId = UserId; }
	public void SessionRestartTime(int SessionRestartTime) { _sessionRestartTime = SessionRestartTime; }
	public void ConnectionType(int ConnectionType) { _connectionType = ConnectionType; }
	public void IsRoaming(boolean IsRoaming) { _isRoaming = IsRoaming; }
	public void LocationSource(String LocationSource) { _locationSource = LocationSource; }
	public void LocationAltitude(double LocationAltitude) { _locationAltitude = LocationAltitude; }
	public void LocationLatitude(double LocationLatitude) { _locationLatitude = LocationLatitude; }
	public void LocationLongitude(double LocationLongitude) { _locationLongitude = LocationLongitude; }
	public void LocationAccuracy(float LocationAccuracy) { _locationAccuracy = LocationAccuracy; }
	public void Operator(String Operator) { _operator = Operator; }
	public void OperatorName(String OperatorName) { _operatorName = OperatorName; }
	public void OperatorCountryIso(String OperatorCountryIso) { _operatorCountryIso = OperatorCountryIso; }
	public void SimOperator(String SimOperator) { _simOperator = SimOperator; }
	public void Brand(String Brand) { _brand = Brand; }
	public void Device(String Device) { _device = Device; }
	public void Model(String Model) { _model = Model; }
	public void Product(String Product) { _product = Product; }
	public void Version(String Version) { _version = Version; }
	public void BuildId(String BuildId) { _buildId = BuildId; }
	public void OperatorConnectionType(int OperatorConnectionType) { _operatorConnectionType = OperatorConnectionType; }
	
	/**
	 * The profile as the JSON object that is posted; TallavexLogger adds the "Events" array to it.
	 * @return Profile details, with the connection types as keywords
	 */
	public JSONObject GetDeviceProfile() throws JSONException {
		JSONObject profile = new JSONObject();
		// put removes a key whose value is null, so a missing userId, operator or location source
		// means an absent key, not a JSON null.
		profile.put("sdkType", _sdkType);
		profile.put("sdkVersion", _sdkVersion);
		profile.put("applicationId", _applicationId);
		profile.put("applicationType", _applicationType);
		profile.put("applicationChannel", _applicationChannel);
		profile.put("applicationVersion", _applicationVersion);
		profile.put("userId", _userId);
		profile.put("sessionRestartTime", _sessionRestartTime);
		// Sent as whatever TallavexStatic maps the int to, the same mapping TallavexEvent uses.
		profile.put("connectionType", TallavexStatic.ConnectionType(_connectionType));
		profile.put("isRoaming", _isRoaming);
		profile.put("locationSource", _locationSource);
		profile.put("locationAltitude", _locationAltitude);
		// put with a double throws JSONException for NaN or an infinite value, so such a location
		// fails the whole profile.
		profile.put("locationLatitude", _locationLatitude);
		profile.put("locationLongitude", _locationLongitude);
		// JSONObject has no put for float, so the value is widened: 12.5f stays 12.5, but 0.1f
		// becomes 0.10000000149011612.
		profile.put("locationAccuracy", (double) _locationAccuracy);
		profile.put("operator", _operator);
		profile.put("operatorName", _operatorName);
		profile.put("operatorCountryIso", _operatorCountryIso);
		profile.put("simOperator", _simOperator);
		profile.put("brand", _brand);
		profile.put("device", _device);
		profile.put("model", _model);
		profile.put("product", _product);
		profile.put("version", _version);
		profile.put("buildId", _buildId);
		profile.put("operatorConnectionType", TallavexStatic.OperatorConnectionType(_operatorConnectionType));
		return profile;
	}
}
