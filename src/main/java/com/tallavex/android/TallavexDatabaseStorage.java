/*
 * Keeps analytics profiles, events and event parameters in a local SQLite file until they are
 * sent, then marks and deletes them. LogProfile inserts a profile row and keeps its rowid in
 * _profileId. LogEvent inserts an event row tied to that id, plus one parameter row per name-value
 * pair. GetProfilesForPost and GetEventsForPost read rows back into TallavexProfile and
 * TallavexEvent objects, and UpdateEventsPosted and DeleteEventsPosted mark and remove posted
 * rows. Each of these methods calls OpenDatabase first, raises its own busy flag, and on its
 * normal path then calls CloseDatabase unless the persistent-connection setting is on.
 */
package com.tallavex.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Table creation is done in onOpen rather than onCreate. Because of that, every connection the
 * helper opens first ensures that all three tables exist.
 */
public class TallavexDatabaseStorage extends SQLiteOpenHelper
{
	// Properties
	//-------------------
	private int _profileId;
	/**
	 * Rowid of the profile most recently inserted by LogProfile, or 0 before any insert. LogEvent
	 * stamps this id on every event, and UpdateProfileLocation updates the row it names.
	 */
	public int ProfileId() 
	{
		return _profileId;
	}
	
	/**
	 * When true, the public methods leave the connection open after their work instead of calling
	 * CloseDatabase. It also changes OpenDatabase: with a null connection, a new one is opened
	 * only while this is false.
	 */
	private boolean _persistDatabaseConnection;
	public boolean PersistDatabaseConnection()
	{
		return _persistDatabaseConnection;
	}
	public void PersistDatabaseConnection(boolean persistDatabaseConnection)
	{
		_persistDatabaseConnection = persistDatabaseConnection;
	}
	
	// Fields
	//-------------------
	private SQLiteDatabase _database;
	/**
	 * Insert statements are compiled against one specific connection. OpenDatabase therefore
	 * recompiles all three whenever it opens a connection, and code may only use them after
	 * OpenDatabase has run.
	 */
	private SQLiteStatement _insertProfileStatement;
	private SQLiteStatement _insertEventStatement;
	private SQLiteStatement _insertEventParameterStatement;
	/**
	 * Busy flags, one per operation. CloseDatabase refuses to close the connection while any of
	 * them is true, so an operation still using the connection is not cut off by a close request
	 * from elsewhere.
	 */
	private boolean _openLogProfile = false;
	private boolean _openUpdateProfileLocation = false;
	private boolean _openLogEvent = false;
	private boolean _openProfilesForPost = false;
	private boolean _openEventsForPost = false;
	private boolean _openEventsPosted = false;
	private boolean _openDeleteEventsPosted = false;
	
	// Constants
	//-------------------
	private String ProfileTableName()
	{
		// Builds the versioned table name, for example "InAppProfiles_" + "1" gives
		// "InAppProfiles_1". All three tables share the same suffix, and SQL text reaches them by
		// replacing the $TABLENAME placeholder.
		return "InAppProfiles_" + Integer.toString(1);
	}
	
	private String EventTableName()
	{
		return "InAppEvents_" + Integer.toString(1);
	}
	
	private String EventParameterTableName()
	{
		return "InAppEventParameters_" + Integer.toString(1);
	}
			
	/**
	 * Needs _database to be set already. Every statement uses IF NOT EXISTS, so running it on each
	 * open leaves existing tables and rows untouched.
	 */
	private void CreateTables()
	{
		// InAppProfiles
		String sql = new StringBuilder("CREATE TABLE IF NOT EXISTS [$TABLENAME] (")
		.append("_id INTEGER PRIMARY KEY, sdkType INTEGER, sdkVersion TEXT, applicationId TEXT, applicationType TEXT,")
		.append(" applicationChannel TEXT, applicationVersion TEXT, userId TEXT, sessionRestartTime INTEGER, connectionType INTEGER, isRoaming BOOLEAN, locationSource TEXT,")
		.append(" locationAltitude NUMERIC, locationLatitude NUMERIC, locationLongitude NUMERIC, locationAccuracy NUMERIC, operator TEXT, operatorName TEXT, operatorCountryIso TEXT,")
		.append(" simOperator TEXT, brand TEXT, device TEXT, model TEXT, product TEXT, version TEXT, buildId TEXT, operatorConnectionType INTEGER, profilePosted BOOLEAN)")
		.toString().replace("$TABLENAME", ProfileTableName());
		_database.execSQL(sql);
		
		// InAppEvents
		sql = new StringBuilder("CREATE TABLE IF NOT EXISTS [$TABLENAME] (")
		.append("_id INTEGER PRIMARY KEY, profileId INTEGER, eventName TEXT, eventDetail TEXT, eventValue TEXT, errorId TEXT,")
		.append(" eventTime DATETIME, eventLocalTime, DATETIME, connectionType INTEGER, operatorConnectionType INTEGER, errorLevel INTEGER,")
		.append(" locationLatitude NUMERIC, locationLongitude NUMERIC, locationAccuracy NUMERIC, eventPosted BOOLEAN)")
		.toString().replace("$TABLENAME", EventTableName());
		_database.execSQL(sql);
		
		// InAppEventParameters
		sql = new StringBuilder("CREATE TABLE IF NOT EXISTS [$TABLENAME] (")
		.append("_id INTEGER PRIMARY KEY, eventId INTEGER, eventName TEXT, eventValue TEXT)")
		.toString().replace("$TABLENAME", EventParameterTableName());
		_database.execSQL(sql);
		
		// VACUUM rebuilds the whole database file. Because CreateTables runs from onOpen, this
		// rebuild happens every time a connection is opened.
		CompactDatabase();
	}

	/**
	 * Drops every table whose name starts with InApp and then recreates the current ones. Any
	 * exception is swallowed after closing the cursor, so a failure leaves whatever tables
	 * remained.
	 */
	private void DropTables()
	{
		// SQLite LIKE ignores ASCII case, so this also matches names such as "inapp..."; all three
		// versioned tables start with InApp.
		Cursor cursor = _database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'InApp%'", null);
		try
		{
			if ((cursor != null))
			{
				if (cursor.moveToFirst())
				{
					do
					{
						String tableName = cursor.getString(0);
						String sql = new StringBuilder("DROP TABLE IF EXISTS [")
						.append(tableName)
						.append("]")
						.toString();
						_database.execSQL(sql);
					} while(cursor.moveToNext());
				}
				
				// The cursor is closed before CreateTables runs, so the catch block only has to
				// close it when the failure happened while iterating.
				cursor.close();
			}
			
			CreateTables();
		}
		catch (Exception e)
		{
			if ((cursor != null) && (!cursor.isClosed()))
			{
				cursor.close();
			}
		}
	}
	
	private void CompactDatabase()
	{
		_database.execSQL("VACUUM;");
	}
	//endregion
	
	//region OpenHelper connection
	TallavexDatabaseStorage(Context context)
	{
		// Database file name and schema version 1 are passed to SQLiteOpenHelper. The forced open
		// in the constructor makes the helper open the file (running onOpen) and compiles the
		// insert statements right away.
		super(context, "TallavexAnalytics.db", null, 1);
		
		// Create the database tables
		OpenDatabase(true);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) 
	{
		// _database has to be assigned before CreateTables, because that method runs its SQL
		// through the field rather than through the db argument.
		_database = db;
		CreateTables();
	}
	
	/**
	 * Left empty: the tables are created in onOpen, which the helper calls after onCreate, so a
	 * new file still gets its tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Ignore since we create the database within onOpen
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Without a persistent connection, the field may be null at this point, so it is opened
		// before the drop and closed again afterwards.
		if (!_persistDatabaseConnection)
		{
			OpenDatabase();
		}
		
		DropTables();
		
		if (!_persistDatabaseConnection)
		{
			CloseDatabase();
		}
	}
	//endregion
	
	//region Database connects and disconnects 
	private void OpenDatabase()
	{
		OpenDatabase(false);
	}
	
	/**
	 * Decides whether a fresh connection is needed. Example: with a non-null but closed _database,
	 * or with forceOpen set, it reopens. With a null _database it reopens only when persistence is
	 * off. An open _database with forceOpen false is kept as it is, together with the statements
	 * already compiled on it.
	 */
	private void OpenDatabase(boolean forceOpen)
	{
		boolean openDb = false;
		
		if (_database != null)
		{
			if (forceOpen || (!_database.isOpen()))
			{
				openDb = true;
			}
		}
		else 
		{
			if (!_persistDatabaseConnection)
			{
				openDb = true;
			}
		}
		
		if (openDb)
		{
			// When the helper's previous connection was really closed, getWritableDatabase reopens
			// the file, which runs onOpen again (CreateTables and VACUUM).
			_database = this.getWritableDatabase();
			
			// Setup Profile insert statement
			String sql = new StringBuilder("INSERT INTO [$TABLENAME] ('sdkType', 'sdkVersion', 'applicationId', 'applicationType', 'applicationChannel', 'applicationVersion',")
			.append(" 'userId', 'sessionRestartTime', 'connectionType', 'isRoaming', 'locationSource', 'locationAltitude', 'locationLatitude', 'locationLongitude',")
			.append(" 'locationAccuracy', 'operator', 'operatorName', 'operatorCountryIso', 'simOperator', 'brand', 'device', 'model', 'product',")
			.append(" 'version', 'buildId', 'operatorConnectionType', 'profilePosted')")
			.append(" VALUES(?,?,?,?,?,?,?,?,?,?,")
			.append("?,?,?,?,?,?,?,?,?,?,")
			.append("?,?,?,?,?,?,?)")
			.toString().replace("$TABLENAME", ProfileTableName());
			// Placeholders are bound by position: the order of the quoted column list sets the
			// bind indexes used in LogProfile, from 1 for sdkType to 27 for profilePosted.
			_insertProfileStatement = _database.compileStatement(sql);
			
			// Setup Event insert statement
			sql = new StringBuilder("INSERT INTO [$TABLENAME] ('profileId', 'eventName', 'eventDetail', 'eventValue', 'errorId', 'eventTime',")
			.append(" 'eventLocalTime', 'connectionType', 'operatorConnectionType', 'errorLevel', 'eventPosted')")
			.append("VALUES(?,?,?,?,?,?,?,?,?,?,?)")
			.toString().replace("$TABLENAME", EventTableName());
			_insertEventStatement = _database.compileStatement(sql);
			
			// Setup Event parameter insert statement
			sql = new StringBuilder("INSERT INTO [$TABLENAME] ('eventId', 'eventName', 'eventValue') VALUES (?,?,?)")
			.toString().replace("$TABLENAME", EventParameterTableName());
			_insertEventParameterStatement = _database.compileStatement(sql);
		}
	}
	
	/**
	 * Even when the busy flags prevent closing, the field is set to null, so the next OpenDatabase
	 * gets the connection again through getWritableDatabase instead of reusing a stale reference.
	 */
	public void CloseDatabase()
	{
		if (_database != null)
		{
			if ((_database.isOpen() == true) && 
				(_openLogProfile == false) && 
				(_openUpdateProfileLocation == false) &&
				(_openLogEvent == false) && 
				(_openProfilesForPost == false) &&
				(_openEventsForPost == false) &&
				(_openEventsPosted == false) &&
				(_openDeleteEventsPosted == false))
			{
				_database.close();
			}

			_database = null;
		}
	}
	//endregion
	
	//region Logging and Updating 
	public void LogProfile(int sdkType, String sdkVersion, String applicationId, String applicationType, String applicationChannel, String applicationVersion,
			String userId, int sessionRestartTime, int connectionType, boolean isRoaming, String locationSource, double locationAltitude, double locationLatitude,
			double locationLongitude, float locationAccuracy, String operator, String operatorName, String operatorCountryIso, String simOperator, String brand,
			String device, String model, String product, String version, String buildId, int operatorConnectionType)
	{
		// SQLite has no boolean storage class, so the flag is stored as 1 or 0. GetProfilesForPost
		// turns any nonzero value back into true.
		int isRoamingInt = isRoaming ? 1 : 0;
		
		// Handle potential null parameters
		if (applicationId == null) { applicationId = ""; }
		if (applicationType == null) { applicationType = ""; }
		if (applicationChannel == null) { applicationChannel = ""; }
		if (applicationVersion == null) { applicationVersion = ""; }
		if (userId == null) { userId = ""; }
		if (locationSource == null) { locationSource = ""; }
		if (operator == null) { operator = ""; }
		if (operatorName == null) { operatorName = ""; }
		if (operatorCountryIso == null) { operatorCountryIso = ""; }
		if (simOperator == null) { simOperator = ""; }
		if (brand == null) { brand = ""; }
		if (device == null) { device = ""; }
		if (model == null) { model = ""; }
		if (product == null) { product = ""; }
		if (version == null) { version = ""; }
		if (buildId == null) { buildId = ""; }
		
		// The statements must be bound only after OpenDatabase, because opening a connection
		// replaces the compiled statement objects.
		OpenDatabase();
		
		_openLogProfile = true;
		// The statement object is reused between calls, so old bindings are cleared before the new
		// row is bound.
		_insertProfileStatement.clearBindings();
		_insertProfileStatement.bindLong(1, sdkType);
		_insertProfileStatement.bindString(2, sdkVersion);
		_insertProfileStatement.bindString(3, applicationId);
		_insertProfileStatement.bindString(4, applicationType);
		_insertProfileStatement.bindString(5, applicationChannel);
		_insertProfileStatement.bindString(6, applicationVersion);
		_insertProfileStatement.bindString(7, userId);
		_insertProfileStatement.bindLong(8, sessionRestartTime);
		_insertProfileStatement.bindLong(9, connectionType);
		_insertProfileStatement.bindLong(10, isRoamingInt);
		_insertProfileStatement.bindString(11, locationSource);
		_insertProfileStatement.bindDouble(12, locationAltitude);
		_insertProfileStatement.bindDouble(13, locationLatitude);
		_insertProfileStatement.bindDouble(14, locationLongitude);
		_insertProfileStatement.bindDouble(15, locationAccuracy);
		_insertProfileStatement.bindString(16, operator);
		_insertProfileStatement.bindString(17, operatorName);
		_insertProfileStatement.bindString(18, operatorCountryIso);
		_insertProfileStatement.bindString(19, simOperator);
		_insertProfileStatement.bindString(20, brand);
		_insertProfileStatement.bindString(21, device);
		_insertProfileStatement.bindString(22, model);
		_insertProfileStatement.bindString(23, product);
		_insertProfileStatement.bindString(24, version);
		_insertProfileStatement.bindString(25, buildId);
		_insertProfileStatement.bindLong(26, operatorConnectionType);
		// Each new profile starts as not posted. UpdateEventsPosted later sets the flag to 1, and
		// DeleteEventsPosted deletes the profile only after that.
		_insertProfileStatement.bindLong(27, 0);	// Profile posted
		// executeInsert returns the new rowid. It becomes the current profile that later LogEvent
		// and UpdateProfileLocation calls refer to, until the next LogProfile.
		_profileId = (int)_insertProfileStatement.executeInsert();
		_openLogProfile = false;
		
		// Close the database unless persistent connection is true
		if (!_persistDatabaseConnection)
		{
			CloseDatabase();
		}
	}
	
	/**
	 * Overwrites the four location columns of the current profile row only. Before any LogProfile,
	 * _profileId is 0, which SQLite never assigns as an automatic rowid, so no row changes.
	 */
	public void UpdateProfileLocation(double locationLatitude, double locationLongitude, double locationAltitude, float locationAccuracy)
	{
		OpenDatabase();
		_openUpdateProfileLocation = true;
		
		if (_database == null)
		{
			Log.e("Tallavex", "_database is null in UpdateProfileLocation. Unable to update!");
		}
		else
		{
			// Values are written into the SQL as text. Example: latitude 51.5 becomes
			// "locationLatitude = 51.5". The float accuracy is widened to double before
			// Double.toString.
			String sql = new StringBuilder("UPDATE [$TABLENAME] SET locationLatitude = $PARAMETER1, locationLongitude = $PARAMETER2, locationAltitude = $PARAMETER3, locationAccuracy = $PARAMETER4 WHERE _id = ")
			.toString().replace("$TABLENAME", ProfileTableName())
			.replace("$PARAMETER1", Double.toString(locationLatitude))
			.replace("$PARAMETER2", Double.toString(locationLongitude))
			.replace("$PARAMETER3", Double.toString(locationAltitude))
			.replace("$PARAMETER4", Double.toString(locationAccuracy));
			// The row id is appended after the placeholders are replaced, giving for example "...
			// WHERE _id = 3" for profile 3.
			sql += Integer.toString(_profileId);
			_database.execSQL(sql);
			_openUpdateProfileLocation = false;
		}
		
		// Close the database unless persistent connection is true
		if (!_persistDatabaseConnection)
		{
			CloseDatabase();
		}
	}
	
	// Logging Methods
	public int LogEvent(int connectionType, int operatorConnectionType, int errorLevel, String eventName, 
			String eventDetail, String eventValue, String errorId,
			Date eventTime, Date eventLocalTime, List<BasicNameValuePair> eventParameters)
	{
		// Returns the rowid of the new event row. The same id is used as eventId for its parameter
		// rows, and callers can keep it to identify the event.
		int returnValue = 0;
		
		// Handle potential null parameters
		if (eventName == null) { eventName = ""; }
		if (eventDetail == null){ eventDetail = "";  }
		if (eventValue == null) { eventValue = ""; }
		if (errorId == null) { errorId = ""; }

		OpenDatabase();
		_openLogEvent = true;
		
		_insertEventStatement.clearBindings();
		_insertEventStatement.bindLong(1, _profileId);
		_insertEventStatement.bindString(2, eventName);
		_insertEventStatement.bindString(3, eventDetail);
		_insertEventStatement.bindString(4, eventValue);
		_insertEventStatement.bindString(5, errorId);
		// Times are stored as epoch milliseconds from Date.getTime. GetEventsForPost rebuilds them
		// with new Date(long), so the two must stay in step.
		_insertEventStatement.bindLong(6, eventTime.getTime());
		_insertEventStatement.bindLong(7, eventLocalTime.getTime());
		_insertEventStatement.bindLong(8, connectionType);
		_insertEventStatement.bindLong(9, operatorConnectionType);
		_insertEventStatement.bindLong(10, errorLevel);
		// New events start unposted, and GetEventsForPost returns only rows whose flag is still 0.
		_insertEventStatement.bindLong(11, 0);	// eventPosted = false
		
		returnValue = (int)_insertEventStatement.executeInsert();
		// Parameter rows are written while _openLogEvent is still true and before any close.
		// LogEventParameter relies on the open connection and on the parameter statement compiled
		// by OpenDatabase.
		LogEventParameter(returnValue, eventParameters);
		_openLogEvent = false;
		
		// Close the database unless persistent connection is true
		if (!_persistDatabaseConnection)
		{
			CloseDatabase();
		}
		
		return returnValue;
	}
	
	/**
	 * Writes one parameter row per list entry, all under the given event id. A null list writes
	 * nothing, and an empty list runs no inserts.
	 */
	private void LogEventParameter(int eventId, List<BasicNameValuePair> eventParameters)
	{
		String eventParameterName;
		String eventParameterValue;
		if (eventParameters == null) { return; }
		
		for (Iterator<BasicNameValuePair> eventParameterIterator = eventParameters.iterator(); eventParameterIterator.hasNext(); )
		{
			_insertEventParameterStatement.clearBindings();
			BasicNameValuePair eventParameter = eventParameterIterator.next();
			
			eventParameterName = eventParameter.getName();
			eventParameterValue = eventParameter.getValue();
			
			// Null names or values are stored as empty strings for the same reason as in
			// LogProfile: bindString rejects null.
			if (eventParameterName == null) { eventParameterName = ""; };
			if (eventParameterValue == null) { eventParameterValue = ""; }
			
			_insertEventParameterStatement.bindLong(1, eventId);
			_insertEventParameterStatement.bindString(2, eventParameterName);
			_insertEventParameterStatement.bindString(3, eventParameterValue);
			_insertEventParameterStatement.executeInsert();
		}
	}
	//endregion
	
	//region Retrieval
	public List<TallavexProfile> GetProfilesForPost(boolean notCurrentProfile)
	{
		// With notCurrentProfile false, the id stays 0 and the WHERE clause excludes nothing,
		// since automatic rowids start at 1. With true, the profile currently being logged to is
		// left out.
		int notProfileId = 0;
		List<TallavexProfile> tallavexProfiles = null;
        Cursor cursor = null;
                
        try
        {
        	// Get the current profile id or 0 if we want all profiles
            tallavexProfiles = new ArrayList<TallavexProfile>();
            if (notCurrentProfile) { notProfileId = _profileId; }
            
            // Query for profiles other than notProfileId
            OpenDatabase();
            _openProfilesForPost = true;
            if (_database == null)
            {
            	Log.w("Tallavex", "database is null in GetProfilesForPost()");
            }
            else 
            {
            	// Only the third fragment holds the $TABLENAME placeholder. The query aliases _id
            	// as profileId and does not filter on profilePosted, so profiles already marked
            	// posted are returned too.
            	cursor = _database.rawQuery("SELECT _id as profileId, sdkType, sdkVersion, applicationId, applicationType, applicationChannel, applicationVersion, userId, sessionRestartTime, connectionType, isRoaming, locationSource, locationAltitude, locationLatitude, locationLongitude,".replace("$TABLENAME", ProfileTableName())
            			+ " locationAccuracy, operator, operatorName, operatorCountryIso, simOperator, brand, device, model, product,".replace("$TABLENAME", ProfileTableName())
            			+ " version, buildId, operatorConnectionType FROM [$TABLENAME]".replace("$TABLENAME", ProfileTableName())
            			+ " WHERE _id != ?", new String[] { Integer.toString(notProfileId) });
            	if ((cursor != null))
                {if (cursor.moveToFirst() == true)
                	{
                		TallavexProfile tallavexProfile;
                		
                		// Get the column indexes (important for performance also needed since they are used later)
                		int profileIdColumnIndex = cursor.getColumnIndex("profileId");
                		int sdkTypeColumnIndex = cursor.getColumnIndex("sdkType");
                		int sdkVersionColumnIndex = cursor.getColumnIndex("sdkVersion");
                		int applicationIdColumnIndex = cursor.getColumnIndex("applicationId");
                		int applicationTypeColumnIndex = cursor.getColumnIndex("applicationType");
                		int applicationChannelColumnIndex = cursor.getColumnIndex("applicationChannel");
                		int applicationVersionColumnIndex = cursor.getColumnIndex("applicationVersion");
                		int userIdColumnIndex = cursor.getColumnIndex("userId");
                		int sessionRestartTimeColumnIndex = cursor.getColumnIndex("sessionRestartTime");
                		int connectionTypeColumnIndex = cursor.getColumnIndex("connectionType");
                		int isRoamingColumnIndex = cursor.getColumnIndex("isRoaming");
                		int locationSourceColumnIndex = cursor.getColumnIndex("locationSource");
                		int locationAltitudeColumnIndex = cursor.getColumnIndex("locationAltitude");
                		int locationLatitudeColumnIndex = cursor.getColumnIndex("locationLatitude");
                		int locationLongitudeColumnIndex = cursor.getColumnIndex("locationLongitude");
                		int locationAccuracyColumnIndex = cursor.getColumnIndex("locationAccuracy");
                		int operatorColumnIndex = cursor.getColumnIndex("operator");
                		int operatorNameColumnIndex = cursor.getColumnIndex("operatorName");
                		int operatorCountryIsoColumnIndex = cursor.getColumnIndex("operatorCountryIso");
                		int simOperatorColumnIndex = cursor.getColumnIndex("simOperator");
                		int brandColumnIndex = cursor.getColumnIndex("brand");
                		int deviceColumnIndex = cursor.getColumnIndex("device");
                		int modelColumnIndex = cursor.getColumnIndex("model");
                		int productColumnIndex = cursor.getColumnIndex("product");
                		int versionColumnIndex = cursor.getColumnIndex("version");
                		int buildIdColumnIndex = cursor.getColumnIndex("buildId");
                		int operatorConnectionTypeColumnIndex = cursor.getColumnIndex("operatorConnectionType");
                		
                		do
                		{
                			tallavexProfile = new TallavexProfile();
                		    tallavexProfile.ProfileId(cursor.getInt(profileIdColumnIndex));
                		    tallavexProfile.SdkType(cursor.getInt(sdkTypeColumnIndex));
                		    tallavexProfile.SdkVersion(cursor.getString(sdkVersionColumnIndex));
                		    tallavexProfile.ApplicationId(cursor.getString(applicationIdColumnIndex));
                		    tallavexProfile.ApplicationType(cursor.getString(applicationTypeColumnIndex));
                		    tallavexProfile.ApplicationChannel(cursor.getString(applicationChannelColumnIndex));
                		    tallavexProfile.ApplicationVersion(cursor.getString(applicationVersionColumnIndex));
                		    tallavexProfile.UserId(cursor.getString(userIdColumnIndex));
                		    tallavexProfile.SessionRestartTime(cursor.getInt(sessionRestartTimeColumnIndex));
                		    tallavexProfile.ConnectionType(cursor.getInt(connectionTypeColumnIndex));
                		    // Stored 0 maps to false and any other value to true, the reverse of
                		    // the 1/0 written by LogProfile.
                		    tallavexProfile.IsRoaming(cursor.getInt(isRoamingColumnIndex) == 0 ? false : true);
                		    tallavexProfile.LocationSource(cursor.getString(locationSourceColumnIndex));
                		    tallavexProfile.LocationAltitude(cursor.getDouble(locationAltitudeColumnIndex));
                		    tallavexProfile.LocationLatitude(cursor.getDouble(locationLatitudeColumnIndex));
                		    tallavexProfile.LocationLongitude(cursor.getDouble(locationLongitudeColumnIndex));
                		    tallavexProfile.LocationAccuracy(cursor.getFloat(locationAccuracyColumnIndex));
                		    tallavexProfile.Operator(cursor.getString(operatorColumnIndex));
                		    tallavexProfile.OperatorName(cursor.getString(operatorNameColumnIndex));
                		    tallavexProfile.OperatorCountryIso(cursor.getString(operatorCountryIsoColumnIndex));
                		    tallavexProfile.SimOperator(cursor.getString(simOperatorColumnIndex));
                		    tallavexProfile.Brand(cursor.getString(brandColumnIndex));
                		    tallavexProfile.Device(cursor.getString(deviceColumnIndex));
                		    tallavexProfile.Model(cursor.getString(modelColumnIndex));
                		    tallavexProfile.Product(cursor.getString(productColumnIndex));
                		    tallavexProfile.Version(cursor.getString(versionColumnIndex));
                		    tallavexProfile.BuildId(cursor.getString(buildIdColumnIndex));
                		    tallavexProfile.OperatorConnectionType(cursor.getInt(operatorConnectionTypeColumnIndex));
                		    
                		    tallavexProfiles.add(tallavexProfile);
                		}
                		while(cursor.moveToNext() == true);
                	}
                	
                	cursor.close();
                }
                
            	// Both the flag reset and the close sit inside the non-null branch. On the null
            	// path the method returns an empty list without reaching them.
            	_openProfilesForPost = false;
                
                // Close the database unless persistent connection is true
                if (!_persistDatabaseConnection)
                {
                	CloseDatabase();
                }
            }
		}
		catch (Exception e)
		{
        	// Close cursor since we encountered an error
            if ((cursor != null) && (!cursor.isClosed()))
            {
            	cursor.close();
            }
		}
        
        // The list is created at the start of the try block. On an exception part-way through, the
        // rows already read are still returned.
        return tallavexProfiles;
	}

	/**
	 * Returns the events of one profile that are still unposted, each with its parameters
	 * attached. On an error it returns the events read so far, and the finally block always clears
	 * the flag and closes when persistence is off.
	 */
	public ArrayList<TallavexEvent> GetEventsForPost(int profileId)
	{
		ArrayList<TallavexEvent> returnValue = new ArrayList<TallavexEvent>();
		
		Cursor cursor = null;
        Cursor cursorParameters = null;

		try
		{
			OpenDatabase();
			_openEventsForPost = true;

			// The first fragment has no placeholder; only the second fills in the table name. The
			// profile id is passed as a bound argument, so only rows of that profile with
			// eventPosted = 0 are returned.
			cursor = _database.rawQuery("SELECT _id as eventId, profileId, eventName, eventDetail, eventValue, errorId,".replace("$TABLENAME", EventTableName())
					+ " eventTime, eventLocalTime, connectionType, operatorConnectionType, errorLevel FROM [$TABLENAME]".replace("$TABLENAME", EventTableName())
					+ " WHERE eventPosted = 0 AND profileId = ?", new String[] { Integer.toString(profileId) });

			if ((cursor != null))
			{ 
				if (cursor.moveToFirst() == true)
					{int profileIdColumnIndex = cursor.getColumnIndex("profileId");
					int eventIdColumnIndex = cursor.getColumnIndex("eventId");
					int eventNameColumnIndex = cursor.getColumnIndex("eventName");
					int eventDetailColumnIndex = cursor.getColumnIndex("eventDetail");
					int eventValueColumnIndex = cursor.getColumnIndex("eventValue");
					int errorIdColumnIndex = cursor.getColumnIndex("errorId");
					int eventTimeColumnIndex = cursor.getColumnIndex("eventTime");
					int eventLocalTimeColumnIndex = cursor.getColumnIndex("eventLocalTime");
					int connectionTypeColumnIndex = cursor.getColumnIndex("connectionType");
					int operatorConnectionTypeColumnIndex = cursor.getColumnIndex("operatorConnectionType");
					int errorLevelColumnIndex = cursor.getColumnIndex("errorLevel");

					TallavexEvent tallavexEvent;
					int eventParameterNameColumnIndex;
					int eventParameterValueColumnIndex;
					ArrayList<BasicNameValuePair> tallavexEventParameters;

					do
					{
						tallavexEvent = new TallavexEvent();
						tallavexEvent.ProfileId(cursor.getInt(profileIdColumnIndex));
						tallavexEvent.EventId(cursor.getInt(eventIdColumnIndex));
						tallavexEvent.EventName(cursor.getString(eventNameColumnIndex));
						tallavexEvent.EventDetail(cursor.getString(eventDetailColumnIndex));
						tallavexEvent.EventValue(cursor.getString(eventValueColumnIndex));
						tallavexEvent.ErrorId(cursor.getString(errorIdColumnIndex));
						tallavexEvent.EventTime(new Date(cursor.getLong(eventTimeColumnIndex)));
						tallavexEvent.EventLocalTime(new Date(cursor.getLong(eventLocalTimeColumnIndex)));
						tallavexEvent.ConnectionType(cursor.getInt(connectionTypeColumnIndex));
						tallavexEvent.OperatorConnectionType(cursor.getInt(operatorConnectionTypeColumnIndex));
						tallavexEvent.ErrorLevel(cursor.getInt(errorLevelColumnIndex));
						tallavexEvent.EventParameters();

						// Get the event parameters
						cursorParameters = _database.rawQuery("SELECT _id as eventParameterId, eventId, eventName, eventValue FROM [$TABLENAME]".replace("$TABLENAME", EventParameterTableName())
								+ " WHERE eventId = ?", new String[] { Integer.toString(tallavexEvent.EventId()) });

						// A separate parameter query runs for each event row, on the same
						// connection, while the outer cursor is still open. Events with no
						// parameter rows keep whatever parameter list TallavexEvent starts with.
						if ((cursorParameters != null))
						{
							if (cursorParameters.moveToFirst() == true)
							{
								eventParameterNameColumnIndex = cursorParameters.getColumnIndex("eventName");
								eventParameterValueColumnIndex = cursorParameters.getColumnIndex("eventValue");
								
								tallavexEventParameters = new ArrayList<BasicNameValuePair>();
								
								do
								{
									tallavexEventParameters.add(new BasicNameValuePair(
											cursorParameters.getString(eventParameterNameColumnIndex),
											cursorParameters.getString(eventParameterValueColumnIndex)));
								}
								while(cursorParameters.moveToNext() == true);
								
								tallavexEvent.EventParameters(tallavexEventParameters);
							}

							// Each event's parameter cursor is closed before the next event reuses
							// the variable. If an exception hits, the catch block closes only the
							// cursor that was current at that moment.
							cursorParameters.close();
						}

						returnValue.add(tallavexEvent);
					}
					while(cursor.moveToNext() == true);
				}

				cursor.close();
			}

			// The finally block runs after this return value is fixed. The close it may trigger
			// does not affect the objects already built.
			return returnValue;
		}
		catch (Exception e)
		{
			// Close cursor since we encountered an error
			if ((cursor != null) && 
				(!cursor.isClosed()))
			{
				cursor.close();
			}
			
			// Close cursor since we encountered an error
			if ((cursorParameters != null) && 
				(!cursorParameters.isClosed()))
			{
				cursorParameters.close();
			}

			return returnValue;
		}
		finally
		{
			_openEventsForPost = false;
			
			// Close the database unless persistent connection is true
			if (!_persistDatabaseConnection)
			{
				CloseDatabase();
			}	
		}
	}
	//endregion
	
	//region Post check methods
	public boolean UpdateEventsPosted(int profileId)
	{
		// Marks every event of the profile and the profile row itself as posted, in one
		// transaction. Returns true only if both updates ran. This covers every event with that
		// profileId, including ones logged after GetEventsForPost read them.
		boolean returnValue = false;

		try
		{
			OpenDatabase();
			_openEventsPosted = true;
			// Both updates share one transaction, so either both flags change or, if an exception
			// skips setTransactionSuccessful, endTransaction rolls both back.
			_database.beginTransaction();
			
			// Example: profileId 7 yields "UPDATE [InAppEvents_1] SET eventPosted = 1 WHERE
			// profileId = 7".
			String sql = new StringBuilder("UPDATE [$TABLENAME] SET eventPosted = 1 WHERE profileId = ")
			.toString().replace("$TABLENAME", EventTableName());
			sql += Integer.toString(profileId);
			_database.execSQL(sql);
			
			sql = new StringBuilder("UPDATE [$TABLENAME] SET profilePosted = 1 WHERE _id = ")
			.toString().replace("$TABLENAME", ProfileTableName());
			sql += Integer.toString(profileId);
			_database.execSQL(sql);
			
			_database.setTransactionSuccessful();
			returnValue = true;
		}
		catch (Exception e)
		{
			return returnValue;
		}
		finally
		{
			// endTransaction is called only when a transaction is really active, for example not
			// when OpenDatabase failed before beginTransaction. It must come before CloseDatabase,
			// so the transaction ends on a still-open connection.
			if ((_database != null) && _database.isOpen() && _database.inTransaction())
			{
				_database.endTransaction();
			}
			_openEventsPosted = false;
			
			// Close the database unless persistent connection is true
			if (!_persistDatabaseConnection)
			{
				CloseDatabase();
			}
		}
		
		return returnValue;
	}	
	//endregion
	
	//region Deletions
	public boolean DeleteEventsPosted(int profileId)
	{
		// Deletes the posted rows of one profile from all three tables in one transaction,
		// returning true on success and false after a rollback.
		boolean returnValue = false;

		try
		{
			OpenDatabase();
			_openDeleteEventsPosted = true;
			// Order matters: parameter rows are found through their events, so they are deleted
			// while the posted event rows still exist. Deleting events first would leave those
			// parameter rows with nothing to match.
			_database.beginTransaction();

			// TallavexEventParameters
			_database.execSQL("DELETE FROM [$TABLENAME] WHERE eventId IN (SELECT _id FROM [$TABLEJOINNAME] WHERE eventPosted = 1 AND profileId = $PARAMETER1)"
					.replace("$TABLENAME", EventParameterTableName())
					.replace("$TABLEJOINNAME", EventTableName())
					.replace("$PARAMETER1", Integer.toString(profileId)));

			// TallavexEvents
			String sql = new StringBuilder("DELETE FROM [$TABLENAME] WHERE eventPosted = 1 AND profileId = ")
			.toString().replace("$TABLENAME", EventTableName());
			sql += Integer.toString(profileId);
			_database.execSQL(sql);

			// TallavexProfiles
			sql = new StringBuilder("DELETE FROM [$TABLENAME] WHERE profilePosted = 1 AND _id = ")
			.toString().replace("$TABLENAME", ProfileTableName());
			// The profile row is deleted only if UpdateEventsPosted has set its profilePosted
			// flag. Events not yet marked posted stay in the event table.
			sql += Integer.toString(profileId);
			_database.execSQL(sql);

			_database.setTransactionSuccessful();
			returnValue = true;
		}
		catch (Exception e)
		{
			return returnValue;
		}
		finally
		{
			// Same guard as in UpdateEventsPosted: end the transaction, committing or rolling
			// back, before the connection may be closed.
			if ((_database != null) && _database.isOpen() && _database.inTransaction())
			{
				_database.endTransaction();
			}
			_openDeleteEventsPosted = false;
			
			// Close the database unless persistent connection is true
			if (!_persistDatabaseConnection)
			{
				CloseDatabase();
			}
		}
		
		return returnValue;
	}
	//endregion
}
