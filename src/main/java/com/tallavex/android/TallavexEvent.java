/*
 * Holds one event's fields, set through the constructor or the setters, and turns them into a JSON
 * object for posting. Only EventId and EventParameters can be read back; the other fields leave
 * the object only through GetEventDetails. That method formats the two dates, converts the two
 * connection-type ints through TallavexStatic and nests the parameter list as an array.
 */
package com.tallavex.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded event. The field names of GetEventDetails are the columns of the event table; the
 * parameters go as an array of eventName/eventValue pairs, like the parameter table's rows.
 */
public class TallavexEvent {
	private int _profileId;
	private int _eventId;
	private String _eventName;
	private String _eventDetail;
	private String _eventValue;
	private String _errorId;
	private Date _eventTime;
	private Date _eventLocalTime;
	private int _connectionType;
	private int _operatorConnectionType;
	private int _errorLevel;
	private List<BasicNameValuePair> _eventParameters;
	
	/**
	 * Leaves every int at 0 and every reference null until the setters fill them in.
	 */
	public TallavexEvent() {
	}
	
	/**
	 * Takes everything but the profile id, which ProfileId sets afterwards; the parameter list is
	 * kept by reference, so later changes to it show up in GetEventDetails.
	 */
	public TallavexEvent(int eventId, int connectionType, int operatorConnectionType, int errorLevel, String eventName,
			String eventDetail, String eventValue, String errorId, Date eventTime, Date eventLocalTime,
			List<BasicNameValuePair> eventParameters) {
		_eventId = eventId;
		_connectionType = connectionType;
		_operatorConnectionType = operatorConnectionType;
		_errorLevel = errorLevel;
		_eventName = eventName;
		_eventDetail = eventDetail;
		_eventValue = eventValue;
		_errorId = errorId;
		_eventTime = eventTime;
		_eventLocalTime = eventLocalTime;
		_eventParameters = eventParameters;
	}
	
	public void ProfileId(int ProfileId) { _profileId = ProfileId; }
	public int EventId() { return _eventId; }
	public void EventId(int EventId) { _eventId = EventId; }
	public void EventName(String EventName) { _eventName = EventName; }
	public void EventDetail(String EventDetail) { _eventDetail = EventDetail; }
	public void EventValue(String EventValue) { _eventValue = EventValue; }
	public void ErrorId(String ErrorId) { _errorId = ErrorId; }
	public void EventTime(Date EventTime) { _eventTime = EventTime; }
	public void EventLocalTime(Date EventLocalTime) { _eventLocalTime = EventLocalTime; }
	public void ConnectionType(int ConnectionType) { _connectionType = ConnectionType; }
	public void OperatorConnectionType(int OperatorConnectionType) { _operatorConnectionType = OperatorConnectionType; }
	public void ErrorLevel(int ErrorLevel) { _errorLevel = ErrorLevel; }
	public List<BasicNameValuePair> EventParameters() { return _eventParameters; }
	public void EventParameters(List<BasicNameValuePair> EventParameters) { _eventParameters = EventParameters; }
	
	/**
	 * The event as the JSON object that goes into the post's "Events" array.
	 * @return Event details; times as "yyyy-MM-dd HH:mm:ss" (eventTime holds UTC, see TallavexStatic.GetUTCDate)
	 */
	public JSONObject GetEventDetails() throws JSONException {
		// Built on each call, so concurrent calls share no formatter state; Locale.US keeps the
		// digits and separators fixed whatever the device locale is.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		JSONObject event = new JSONObject();
		// org.json's put removes the key when the value is null, so unset strings and dates are
		// left out of the object rather than sent as null.
		event.put("eventName", _eventName);
		event.put("eventDetail", _eventDetail);
		event.put("eventValue", _eventValue);
		event.put("errorId", _errorId);
		event.put("eventTime", _eventTime == null ? null : format.format(_eventTime));
		event.put("eventLocalTime", _eventLocalTime == null ? null : format.format(_eventLocalTime));
		// Both connection fields are sent as whatever TallavexStatic maps their int to, not as the
		// raw number.
		event.put("connectionType", TallavexStatic.ConnectionType(_connectionType));
		event.put("operatorConnectionType", TallavexStatic.OperatorConnectionType(_operatorConnectionType));
		event.put("errorLevel", _errorLevel);
		// With no parameter list the eventParameters key is absent, while an empty list still
		// gives an empty array.
		if (_eventParameters != null) {
			JSONArray parameters = new JSONArray();
			for (Iterator<BasicNameValuePair> i = _eventParameters.iterator(); i.hasNext(); ) {
				BasicNameValuePair parameter = i.next();
				// Each pair reuses the keys eventName and eventValue, so the pair ("section",
				// "world") becomes {"eventName":"section","eventValue":"world"}; a null value
				// drops that key from its object.
				parameters.put(new JSONObject().put("eventName", parameter.getName()).put("eventValue", parameter.getValue()));
			}
			event.put("eventParameters", parameters);
		}
		return event;
	}
}
