/*
 * Stores saved coordinates and routes in a SQLite database at version 2 behind a singleton helper.
 * Its writable handle sits in a static field that every static read and write uses, so getInstance
 * must run first. Each save runs on the background executor: it trims the oldest row when the
 * table has reached the history limit plus one, then inserts a row with a millisecond _timestamp
 * and a locale-formatted time text. A route save then starts name resolution, which later writes
 * source_name and destination_name back through updateRouteNames. Both lists come back newest
 * first.
 */
package app.route;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.ads.AppExecutors;
import app.alarm.AppSettings;
import app.alarm.SettingsPrefs;
import app.db.DatabaseHelper;

public class RouteDatabase extends SQLiteOpenHelper {
	private static RouteDatabase instance;
	/**
	 * Assigned only in the constructor, so it stays null until the first getInstance; after
	 * resetInstance it points at the reopened handle.
	 */
	private static SQLiteDatabase database;
	public static final byte[] keyBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Opening the writable handle here makes SQLiteOpenHelper run onCreate for a new file, or
     * onUpgrade when the stored version is below 2, before any static method reads the database
     * field.
     */
    private RouteDatabase(Context context) {
    	//Constructor
        super(context, "iHArrived", null, 2);

        database = getWritableDatabase();
    }
    
	private void createCoordinatesTable(SQLiteDatabase database) {
        // A failed CREATE is printed and rolled back because setTransactionSuccessful is skipped,
        // and onCreate still goes on to the other table.
        database.beginTransaction();

		try {
			database.execSQL("CREATE TABLE IF NOT EXISTS coordinates(id TEXT PRIMARY KEY,coordinates TEXT,source_name TEXT,destination_name TEXT,thumbnail_path TEXT,frequency REAL,frequency_unit REAL,shouldNotify TEXT,_timestamp)");

			database.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			database.endTransaction();
		}
	}
	
	private void createRouteTable(SQLiteDatabase database) {
        database.beginTransaction();

		try {
			// This already includes is_fly_mode, so onUpgrade's ALTER applies only to databases
			// created at version 1.
			database.execSQL("CREATE TABLE IF NOT EXISTS route(id TEXT PRIMARY KEY,source TEXT,source_name TEXT,destination TEXT,destination_name TEXT,featureName TEXT,route_data BLOB,thumbnail_path TEXT,speed TEXT,speed_unit REAL,is_fly_mode REAL,shouldNotify TEXT,_timestamp)");

			database.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			database.endTransaction();
		}
	}
	
	private static String getTimestampOrderClause() {
		return " ORDER BY _timestamp DESC";
	}
	
	public static List getCoordinates() {
		List<CoordinateEntry> coordinates = new ArrayList<CoordinateEntry>();
		// Cursor indexes below follow this column list. Column 5, shouldNotify, becomes the saved
		// time. frequency and frequency_unit are REAL but read with getInt, so a stored 2.0 comes
		// back as 2.
		String query = "select id, coordinates, frequency, frequency_unit, thumbnail_path,shouldNotify, source_name from coordinates" + getTimestampOrderClause();

	    try (Cursor cursor = database.rawQuery(query, null)) {
	        while (cursor.moveToNext()) {
	        	CoordinateEntry entry = new CoordinateEntry();
	        	entry.setId(cursor.getString(0));
	        	entry.setCoordinates(cursor.getString(1));
	        	entry.setFrequency(cursor.getInt(2));
	        	entry.setFrequencyUnit(cursor.getInt(3));
	        	entry.setThumbnailPath(cursor.getString(4));
	        	entry.setSavedTime(cursor.getString(5));
				entry.setSourceName(cursor.getString(6));

	        	coordinates.add(entry);
	        }
	    }
	    catch (Exception e) {
	    	// On a failure the rows read so far are still returned, so callers get a possibly
	    	// partial list rather than null.
	    	e.printStackTrace();
	    }
	    
	    return coordinates;
	}
	
	/**
	 * Only the first call creates the helper; later calls reuse it and ignore the new context for
	 * the database.
	 */
	public static RouteDatabase getInstance(Context context) {
		if(instance == null) {
			instance = new RouteDatabase(context);
		}
		
		// Runs on every call, even when the instance already exists; the two settings objects
		// built below are not kept.
		DatabaseHelper.getInstance(context);
		
		new SettingsPrefs(context);

		new AppSettings(context);
		
		return instance;
	}
	
	/**
	 * Get route from database by ID
	 */
	public static RouteRecord getRoute(String routeId) { 
		// Fills only route_data, source, destination and fly mode; names, speed and thumbnail stay
		// null or zero.
		String query = "select route_data,source,destination, is_fly_mode from route where id=?";

	    try(Cursor cursor = database.rawQuery(query, new String[] { routeId })) {
	        while(cursor.moveToNext()) {
	        	RouteRecord route = new RouteRecord();
	        	route.setRouteData(cursor.getBlob(0));
	        	route.setSource(cursor.getString(1));
	        	route.setDestination(cursor.getString(2));
	        	route.setFlyMode(cursor.getInt(3) == 1);

	        	// id is the primary key, so at most one row matches; null is returned when none
	        	// does or the query throws.
	        	return route;
	        }
	    }
	    catch(Exception e) {
	    }
	    
	    return null;
	}
	
	/*
	 * Get routes from database. 
	 * */ 
	public static List getRoutesByMultiPoint(boolean multiPoint) { 
		// In SQL LIKE an underscore matches any single character, so this picks ids containing
		// MultiPointRouteId with at least one character on each side; false selects every other
		// id.
		String routesByMultiPoint = " where " + (multiPoint ? "ID LIKE '%_MultiPointRouteId_%' " : "ID NOT LIKE '%_MultiPointRouteId_%' ");
		List<RouteRecord> routes = new ArrayList<RouteRecord>();
		
		String query = "select id, source, destination, speed, featureName,thumbnail_path,shouldNotify,source_name,destination_name,speed_unit, is_fly_mode from route" + routesByMultiPoint + getTimestampOrderClause();

	    try(Cursor cursor = database.rawQuery(query, null)) {
	        while(cursor.moveToNext()) {
	        	RouteRecord route = new RouteRecord();
	        	route.setId(cursor.getString(0));
	        	route.setSource(cursor.getString(1));
	        	route.setDestination(cursor.getString(2));
	        	route.setSpeed(cursor.getString(3));
	        	route.setFeatureName(cursor.getString(4));
	        	route.setThumbnailPath(cursor.getString(5));
	        	route.setSavedTime(cursor.getString(6));
	        	route.setSourceName(cursor.getString(7));
	        	route.setDestinationName(cursor.getString(8));
	        	route.setSpeedUnit(cursor.getInt(9));
				// Fly mode is true only when the stored value is exactly 1, matching the 1 or 0
				// written by saveRoute.
				route.setFlyMode(cursor.getInt(10) == 1);
	        	
	        	routes.add(route);
	        }
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return routes;
	}
	
	/*
	 * Create our tables.
	 * */
	@Override
	public void onCreate(SQLiteDatabase database) { 
		createRouteTable(database);
		createCoordinatesTable(database);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// The step is chosen by the target version: moving to 2 adds is_fly_mode with default 0,
		// so existing routes read as not fly mode.
		switch(newVersion) {
		case 2:
			// Added is_fly_mode REAL
			database.execSQL("ALTER TABLE route ADD COLUMN is_fly_mode REAL DEFAULT 0");
			
			break;
		}
	}
	 
	public static void resetInstance(Context context) {
		// Close database
		if(instance != null) {
			// Close errors are ignored so that getInstance still reopens the file and reassigns
			// the static database field.
			try {
				instance.close();
			}
			catch(Exception e) {
			}
		}
		
		/*
		 * Clear the instance.
		 * */
		instance = null;
		
		/*
		 * Reinitialize the instance.
		 * */
		getInstance(context);
	}	
	
	/**
	 * Clears coordinates
	 */
	public static void clearCoordinates() {
		database.beginTransaction();
		
		try {
			// Deletes every coordinates row in one transaction; unlike the trim path, thumbnail
			// files stay on disk. Errors are swallowed and roll the delete back.
			database.delete("coordinates", null, null);
			
			database.setTransactionSuccessful();
		}
		catch(Exception e) {
		}
		finally {
			database.endTransaction();
		}
	}

	/*
	 * Delete all routes that are (or are not) multi-point routes.
	 * */
	public static void deleteRoutesByMultiPoint(boolean multiPoint) {
		database.beginTransaction();
		// Uses the same pattern as getRoutesByMultiPoint, so the rows listed and the rows deleted
		// match.
		String routesByMultiPoint = multiPoint ? "ID LIKE '%_MultiPointRouteId_%' " : "ID NOT LIKE '%_MultiPointRouteId_%' ";
		
		try {
			database.delete("route", routesByMultiPoint, null);
			
			database.setTransactionSuccessful();
		}
		catch(Exception e) {
		}
		finally {
			database.endTransaction();
		}
	}
	
	/*
	 * Delete selected coordinate.
	 * */
	public static void deleteCoordinate(String id) {
        // With no catch, a failure rolls back in finally and the exception reaches the caller;
        // trimOldCoordinates swallows it.
        database.beginTransaction();
        
		try {
			database.delete("coordinates", "id=?", new String[] { id });
			
			database.setTransactionSuccessful();
		}
		finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Delete selected route.
	 */
	public static void deleteRoute(String id) {
        database.beginTransaction();
        
		try {
			database.delete("route", "id=?", new String[] { id });
			
			database.setTransactionSuccessful();
		}
		finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Save coordinate
	 */
	public static void saveCoordinateAsync(final String coordinates, final Locale locale, final Context context) {
		// Returns before the row exists, so a getCoordinates call made right after may not see it
		// yet.
		AppExecutors.runInBackground(() -> {
			saveCoordinate(context, coordinates, locale);
		});
	}
	
	/**
	 * Save coordinate
	 */
	private static void saveCoordinate(Context context, String coordinates, Locale locale) {
		// Save to coordinates table
		try {
			DatabaseHelper.getInstance(context);
			
			// Trimming first means the insert below brings the table back to the history limit
			// plus one rows, not beyond it.
			trimOldCoordinates();
			
			// Get user prefs
			UserPreferenceEntity userPrefs = DatabaseHelper.getUserPreferences();
			
			String frequencyUnitPrefValue = userPrefs.getPrefLabel();
			int frequencyUnit = 0;
			
			// Any label other than the text 1 gives unit 0; a null label throws and the outer
			// catch drops the save.
			if(frequencyUnitPrefValue.equals("1")) {
				frequencyUnit = 1;
			}
			
			String frequencyPrefKey = userPrefs.getPrefKey();
			
			// The stored frequency is the preference key plus one: key 2 saves frequency 3. A key
			// that is not a whole number throws and nothing is saved.
			int savedFrequency = Integer.parseInt(frequencyPrefKey) + 1;
			
			// The id hashes the joined text: 12.5,40.1 with frequency 3 and unit 0 hashes
			// 12.5,40.130, so the same coordinates saved with the same settings get the same id.
			String id = String.valueOf((coordinates + savedFrequency + frequencyUnit).hashCode());

			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", locale);
			
			// The save time is formatted in the caller's locale and stored as text in
			// the shouldNotify column.
			String savedTime = sdf.format(calendar.getTime());
			
	        database.beginTransaction();
			
			try {
				ContentValues values = new ContentValues();
				values.put("id", id);
				values.put("coordinates", coordinates);
				values.put("frequency", savedFrequency);
				values.put("frequency_unit", frequencyUnit);
				values.put("_timestamp", System.currentTimeMillis());
				values.put("shouldNotify", savedTime);
				
				// insert returns -1 on a primary key clash instead of throwing, so a repeat save
				// keeps the earlier row and its older _timestamp.
				database.insert("coordinates", null, values);
				
				database.setTransactionSuccessful();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				database.endTransaction();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Save route
	 */
	public static void saveRouteAsync(final RouteRecord route, final Locale locale, final Context context) {
		AppExecutors.runInBackground(() -> {
			saveRoute(locale, route, context);
		});
	}
	
	/**
	 * Save route
	 */
	private static void saveRoute(Locale locale, final RouteRecord route, final Context context) {
		// Save to route table
		try {
			trimOldRoutes();
			
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", locale);
			
			String savedTime = sdf.format(calendar.getTime());
			
	        database.beginTransaction();
			
			try {
				ContentValues values = new ContentValues();
				// This becomes the primary key; with a repeated id the insert returns -1, yet name
				// resolution below still runs and renames the existing row.
				values.put("id", route.getId());
				values.put("source", route.getSource());
				values.put("destination", route.getDestination());
				values.put("speed", route.getSpeed());
				values.put("speed_unit", route.getSpeedUnit());
				values.put("thumbnail_path", route.getThumbnailPath());
				values.put("_timestamp", System.currentTimeMillis());
				values.put("shouldNotify", savedTime);
				values.put("featureName", System.currentTimeMillis());
				values.put("route_data", route.getRouteData());
				values.put("is_fly_mode", route.isFlyMode() ? 1 : 0);
				
				database.insert("route", null, values);
				
				database.setTransactionSuccessful();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				database.endTransaction();
			}
			
			// Starts a separate thread that looks up names and later calls updateRouteNames;
			// skipped when trimming or formatting throws, since the outer catch swallows it.
			new RouteNameResolver(route, context);
		}
		catch(Exception e) {
		}
	}	
	
	/**
	 * Updates route names.
	 */
	public static void updateRouteNames(String id, String sourceName, String destinationName) {
		// Changes only the two name columns of the row with this id; no matching row is not an
		// error. Exceptions roll back and reach the caller.
		database.beginTransaction();
		
		try {
			// Values
			ContentValues values = new ContentValues();
			values.put("source_name", sourceName);
			values.put("destination_name", destinationName);
			
			// Update
			database.update("route", values, "id=?", new String[] { id });
			
			// Mark successful
			database.setTransactionSuccessful();
		}
		finally {
			database.endTransaction();
		}
	}	
	
	/*
	 * Trim old coordinates regarding to history limit.
	 * */
	private static void trimOldCoordinates() {
		int historyLimit = AppSettings.getHistoryLimit();
		int coordinatesCount = 0;
		
		// With a limit of 10 the threshold becomes 11: at 11 rows the oldest is deleted before the
		// insert, so the table settles at 11 rows.
		historyLimit += 1;
		
		// Coordinates count
		String countQuery = "select count(*) from coordinates";
		Cursor countCursor = database.rawQuery(countQuery, null);
	    
		try {
			if (countCursor.moveToNext()) {
				coordinatesCount = countCursor.getInt(0);
			}
		}
		catch (Exception e) {
		}
		finally {
			countCursor.close();
		}
		
		// Only the single oldest row goes per call, so after the limit is lowered each save
		// deletes one row and inserts one.
		if(coordinatesCount >= historyLimit) {
			String thumbnailPath = null;
			
			// Delete coordinate
			// Get ID
			String query = "select id,thumbnail_path from coordinates ORDER BY _timestamp ASC Limit 1";
			
			Cursor cursor = database.rawQuery(query, null);
			
			try {
				if (cursor.moveToNext()) {
					String id = cursor.getString(0);
					thumbnailPath = cursor.getString(1);
					
					deleteCoordinate(id);
				}
			}
			catch( Exception e ) {
				
			}
			finally {
				cursor.close();
			}
			
			// Delete thumbnail
			if(thumbnailPath != null) {
				File file;
				
				try {
					file = new File(thumbnailPath);
					
					if(file.exists()) {
						file.delete();
					}
				}
				catch(Exception e) {
				}
			}
		}
	}

	/*
	 * Trim old routes regarding to history limit.
	 * */
	private static void trimOldRoutes() {
		int historyLimit = AppSettings.getHistoryLimit();
		int routesCount = 0;
		
		// Same rule as trimOldCoordinates: with a limit of 5, a sixth route triggers deletion of
		// the oldest by _timestamp and its thumbnail file.
		historyLimit += 1;
		
		// Routes count
		String countQuery = "select count(*) from route";
		Cursor countCursor = database.rawQuery(countQuery, null);
	    
		try {
			if (countCursor.moveToNext()) {
				routesCount = countCursor.getInt(0);
			}
		}
		catch (Exception e) {
		}
		finally {
			countCursor.close();
		}
		
		if(routesCount >= historyLimit) {
			String thumbnailPath = null;
			
			// Delete route
			// Get ID
			String query = "select id,thumbnail_path from route ORDER BY _timestamp ASC Limit 1";
			
			Cursor cursor = database.rawQuery(query, null);
			
			try {
				if (cursor.moveToNext()) {
					String id = cursor.getString(0);
					thumbnailPath = cursor.getString(1);
					
					deleteRoute(id);
				}
			}
			catch( Exception e ) {
				
			}
			finally {
				cursor.close();
			}
			
			// Delete thumbnail
			if(thumbnailPath != null) {
				File file;
				
				try {
					file = new File(thumbnailPath);
					
					if(file.exists()) {
						file.delete();
					}
				}
				catch(Exception e) {
				}
			}
		}
	}
}
