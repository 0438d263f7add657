/*
 * Exposes a SQLite database of three tables, a widget list, per-language widget info and key/value
 * settings, as a content provider. Each query, insert, update and delete maps its URI to a table
 * through the URI matcher, then hands selection, values and sort order to the one database opened
 * in onCreate. Table schemas are built from column enums paired by position with type arrays. When
 * the database file is first created, the settings table gets one row per setting key, with
 * release mode and server host chosen from the build type.
 */
package com.htc.wdm.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

public class WDMProvider extends ContentProvider {
	private static final String PREFIX = "[WDMProvider] ";
	private static final boolean LOG_FLAG = true;
	private static final String LOG_TAG = "WDM";
	
	private static final String DATABASE_NAME = "wdm.db";
	
	private static final String TABLE_NAME_WIDGET_LIST = "widgetlist";
	private static final String TABLE_NAME_WIDGET_INFO = "widgetInfo";
	private static final String TABLE_NAME_SETTING = "setting";
	
	public static final String PATH_WIDGET_LIST = "widgetlist";
	public static final String PATH_WIDGET_INFO = "widgetinfo";
	public static final String PATH_SETTING = "setting";
	
	public static final int MATCH_CODE_WIDGET_LIST = 1;
	public static final int MATCH_CODE_WIDGET_INFO = 2;
	public static final int MATCH_CODE_SETTING = 3;
	
	public static final String AUTHORITY = "com.htc.wdm.provider.WDMProvider";	
	
	/**
	 * Only the bare paths are registered, so a URI with an extra segment such as .../widgetlist/5
	 * yields NO_MATCH and is treated as an unknown table.
	 */
	private static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URL_MATCHER.addURI(AUTHORITY, PATH_WIDGET_LIST, MATCH_CODE_WIDGET_LIST);//content://authority/path
		URL_MATCHER.addURI(AUTHORITY, PATH_WIDGET_INFO, MATCH_CODE_WIDGET_INFO);
		URL_MATCHER.addURI(AUTHORITY, PATH_SETTING, MATCH_CODE_SETTING);
	}
	
	public static final Uri WDM_PROVIDER_AUTHORITY = Uri.parse("content://" + AUTHORITY);	
	public static final Uri WDM_PROVIDER_URI_WIDGET_LIST = Uri.withAppendedPath(WDM_PROVIDER_AUTHORITY, PATH_WIDGET_LIST);
	public static final Uri WDM_PROVIDER_URI_WIDGET_INFO = Uri.withAppendedPath(WDM_PROVIDER_AUTHORITY, PATH_WIDGET_INFO);
	public static final Uri WDM_PROVIDER_URI_SETTING = Uri.withAppendedPath(WDM_PROVIDER_AUTHORITY, PATH_SETTING);
	
	/**
	 * Declaration order is column order: name() gives the SQL column name and ordinal() indexes
	 * WIDGET_LIST_COLUMN_TYPE.
	 */
	public enum COLUMN_WIDGET_LIST {
			_id,            // INTEGER, auto increment, INTEGER PRIMARY KEY
			packageName,    // TEXT
			version,        // TEXT
			preview,        // TEXT
			releaseDate,    // TEXT
			size,           // TEXT
			newItem,        // TEXT
			downloading,    // TEXT
			installing,     // TEXT			
			everInstalled,  // TEXT 
			dis,            // TEXT
			cat,            // TEXT
			debug,          // TEXT
			visible,        // TEXT
	}
	/**
	 * Must keep the same length as COLUMN_WIDGET_LIST (14 entries), or generateCreateTableSql
	 * returns null and the table is not created.
	 */
	private static final String[] WIDGET_LIST_COLUMN_TYPE = new String[]{
		"integer primary key autoincrement",
		"text", "text", "text", "text", "text", "text", 
		"text", "text", "text", "text", "text", "text", "text",
	};
	
	/**
	 * Ordinal indexes WIDGET_INFO_COLUMN_TYPE; both hold 5 entries.
	 */
	public enum COLUMN_WIDGET_INFO {
			_id,            // INTEGER, auto increment, INTEGER PRIMARY KEY
			packageName,    // TEXT 
			lang,           // TEXT
			name,           // TEXT
			description,    // TEXT 
	}
	private static final String[] WIDGET_INFO_COLUMN_TYPE = new String[]{
		"integer primary key autoincrement",
		"text", "text", "text", "text",
	};
	
	public enum COLUMN_SETTING {			
			_id,            // INTEGER, auto increment, INTEGER PRIMARY KEY
			key,            // TEXT
			value,          // TEXT
	}	
	/**
	 * Paired by position with COLUMN_SETTING; both hold 3 entries.
	 */
	private static final String[] SETTING_COLUMN_TYPE = new String[]{
		"integer primary key autoincrement",
		"text", "text",
	};
	
	/**
	 * Each constant becomes the key of one settings row, and its ordinal indexes SETTING_KEY_VALUE
	 * for the default value.
	 */
	public enum SETTING_KEY {
		widgetListVersion,
		lastWidgetListUpdate,
		lastWidgetListUpdateStatus,
		lastWidgetListUpdateLang,
		sortType,
		widgetListCategoryFlag,
		server,
		autoSync,
		releaseMode, //true;false
		releaseModeTestingServer,
		updateFrequence, //604800000 (7 days)
	}
	
	/**
	 * Public and mutable: initData overwrites the releaseMode and server entries before inserting
	 * the rows. 604800000 ms is 7 × 24 × 3600 × 1000.
	 */
	public static final String[] SETTING_KEY_VALUE = new String[]{
		"", //widgetListVersion
		"0", //lastWidgetListUpdate
		"1", //lastWidgetListUpdateStatus
		"", //lastWidgetListUpdateLang
		"alphabet", //sortType
		"", //widgetListCategoryFlag
		"", //server
		"", //autoSync
		"", //releaseMode, //true;false     ro.build.type=user release mode
		"test.server.example/wota/testing", //releaseModeTestingServer,
		"604800000", //updateFrequence
	};
	
	/**
	 * Shared by all four data methods; null when opening failed in onCreate.
	 */
	private SQLiteDatabase db;
	
	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {	
		// An unknown URI reports 0 rows deleted without touching the database.
		String table = getTableName(uri);
		
		return (table == null) ? 0 : db.delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
	    // No MIME type is reported for any URI.
	    return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
		String table = getTableName(uri);
		
		Uri result = null;
		if (table != null) {
			// The database returns the new row id, or -1 if the insert fails.
			long id = db.insert(table, null, values);
			
			// For example, id 7 gives .../widgetlist/7; the matcher does not route this longer URI
			// back to a table.
			result = Uri.withAppendedPath(uri, id+"");			
		}
		
	    return result;
    }

    @Override
    public boolean onCreate() {	
	    try {
			// Version 1; getWritableDatabase runs DbHelper.onCreate only when the database file
			// does not yet exist.
			DbHelper helper = new DbHelper(getContext(), DATABASE_NAME, null, 1);
			db = helper.getWritableDatabase();
	    } catch (Exception e) {
	    	Log.w(LOG_TAG, PREFIX+"catch: "+e.getMessage());
	    	db = null;
	    }
	    
		// False tells the platform the provider failed to start.
		return db != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {	
		String table = getTableName(uri);
		
	    // No grouping or having clause is applied; an unknown URI returns a null cursor.
	    return (table == null) ? null : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {	
		String table = getTableName(uri);

	    // Returns the number of rows changed, or 0 for an unknown URI.
	    return (table == null) ? 0 : db.update(table, values, selection, selectionArgs);
    }
	
	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase sqlitedatabase) {
			// Dropping first guarantees empty tables with the current schema. A SQLException at
			// any step is logged, and the later steps are skipped.
			try {
				// drop old tables
				String sql = null;
				
				sql = "DROP TABLE IF EXISTS " + TABLE_NAME_WIDGET_LIST;
				sqlitedatabase.execSQL(sql);	
				
				sql = "DROP TABLE IF EXISTS " + TABLE_NAME_WIDGET_INFO;
				sqlitedatabase.execSQL(sql);
				
				sql = "DROP TABLE IF EXISTS " + TABLE_NAME_SETTING;
				sqlitedatabase.execSQL(sql);
				
				// create tables
				sql = generateCreateTableSql(TABLE_NAME_WIDGET_LIST);
				// A null here means the column and type arrays differ in length; that table is
				// skipped.
				if (sql != null) {
					sqlitedatabase.execSQL(sql);	//create table
				}
				
				sql = generateCreateTableSql(TABLE_NAME_WIDGET_INFO);
				if (sql != null) {
					sqlitedatabase.execSQL(sql);	//create table
				}
				
				sql = generateCreateTableSql(TABLE_NAME_SETTING);
				if (sql != null) {
					sqlitedatabase.execSQL(sql);	//create table
				}
				
				// Must follow table creation, since it inserts into the settings table.
				initData(sqlitedatabase);	//init data
			} catch (SQLException e) {
				Log.w(LOG_TAG, PREFIX+e.getMessage(), e);
			}
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j) {
		}

		@Override
		public void onOpen(SQLiteDatabase sqlitedatabase) {		
		}

	}
	
	/**
	 * Appends "name type, " for each enum constant in order, then strips the trailing separator.
	 * For the settings table this yields "CREATE TABLE IF NOT EXISTS setting (_id integer primary
	 * key autoincrement, key text, value text)". Returns null on a length mismatch, and an empty
	 * string for a name that matches no table.
	 */
	private static String generateCreateTableSql(String tableName) {
		// ex: CREATE TABLE IF NOT EXISTS widgetlist (_id integer primary key autoincrement, packageName text, 
		// version text, preview text, releaseDate text, size text, newItem text, downloading text, 
		// installing text, everInstalled text, dis text, cat text, debug text, visible text)
		
		String result = "";
		final String COMMA = ", ";
		
		if (TABLE_NAME_WIDGET_LIST.equals(tableName)) {
			if (COLUMN_WIDGET_LIST.values().length != WIDGET_LIST_COLUMN_TYPE.length) {
				Log.w(LOG_TAG, PREFIX+TABLE_NAME_WIDGET_LIST+" - column name and type is not matched");
				return null;
			}
			
			String query = "";
			for (COLUMN_WIDGET_LIST cn:COLUMN_WIDGET_LIST.values()) {
				query = query + cn.toString() + " " + WIDGET_LIST_COLUMN_TYPE[cn.ordinal()] +COMMA;
			}
			
			// Removing COMMA.length() characters drops the final ", " left by the loop.
			result = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME_WIDGET_LIST+" ("+query.substring(0, query.length()-COMMA.length())+")";
		} else if (TABLE_NAME_WIDGET_INFO.equals(tableName)) {
			if (COLUMN_WIDGET_INFO.values().length != WIDGET_INFO_COLUMN_TYPE.length) {
				Log.w(LOG_TAG, PREFIX+TABLE_NAME_WIDGET_INFO+" - column name and type is not matched");
				return null;
			}
			
			String query = "";
			for (COLUMN_WIDGET_INFO cn:COLUMN_WIDGET_INFO.values()) {
				query = query + cn.toString() + " " + WIDGET_INFO_COLUMN_TYPE[cn.ordinal()] +COMMA;
			}
			
			result = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME_WIDGET_INFO+" ("+query.substring(0, query.length()-COMMA.length())+")";
			
		} else if (TABLE_NAME_SETTING.equals(tableName)) {
			if (COLUMN_SETTING.values().length != SETTING_COLUMN_TYPE.length) {
				Log.w(LOG_TAG, PREFIX+TABLE_NAME_SETTING+" - column name and type is not matched");
				return null;
			}
			
			String query = "";
			for (COLUMN_SETTING cn:COLUMN_SETTING.values()) {
				query = query + cn.toString() + " " + SETTING_COLUMN_TYPE[cn.ordinal()] +COMMA;
			}
			
			result = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME_SETTING+" ("+query.substring(0, query.length()-COMMA.length())+")";
		}
		
		return result;
	}
	
	/**
	 * The path and the table name can differ in case, as with widgetinfo and widgetInfo, so URIs
	 * are mapped by match code rather than by reusing the path.
	 */
	private static String getTableName(Uri uri) {
		int code = URL_MATCHER.match(uri);
		
		return (MATCH_CODE_WIDGET_LIST == code) ?TABLE_NAME_WIDGET_LIST : 
			   (MATCH_CODE_WIDGET_INFO == code) ?TABLE_NAME_WIDGET_INFO : 
			   (MATCH_CODE_SETTING == code) ?TABLE_NAME_SETTING : null;
	}
	
	/**
	 * A build type of "user" means release mode. A missing property falls back to "userdebug",
	 * which counts as non-release.
	 */
	private static void initData(SQLiteDatabase db) {
		boolean releaseMode;
		String buildType = SystemProperties.get("ro.build.type");
		if (buildType == null) {
			Log.w(LOG_TAG, PREFIX+"no build type info");
			buildType = "userdebug";
		}
		releaseMode = buildType.equals("user");
		
		// Writing into the static array keeps these values for the rest of the process.
		SETTING_KEY_VALUE[SETTING_KEY.releaseMode.ordinal()] = releaseMode ? "true" : "false";
		SETTING_KEY_VALUE[SETTING_KEY.server.ordinal()] = releaseMode ? "live.server.example/wota" : "test.server.example/wota/testing";
		
		Log.i(LOG_TAG, PREFIX+"release mode: "+releaseMode+", host: "+SETTING_KEY_VALUE[SETTING_KEY.server.ordinal()]);
		
		// One ContentValues is reused; each put replaces the previous key and value, so every
		// insert writes exactly one pair, e.g. key "sortType" with value "alphabet", and _id comes
		// from autoincrement.
		ContentValues values = new ContentValues();
		for (SETTING_KEY key:SETTING_KEY.values()) {
			values.put(COLUMN_SETTING.key.name(), key.name());
			values.put(COLUMN_SETTING.value.name(), SETTING_KEY_VALUE[key.ordinal()]);
			
			db.insert(TABLE_NAME_SETTING, null, values);
		}
	}

}
