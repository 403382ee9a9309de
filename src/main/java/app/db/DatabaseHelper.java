/*
 * Keeps one SQLite database for the app and exposes it through static methods. It holds saved
 * geofences, location history, a single user-preference row and a JOYSTICK_HANDLE row. getInstance
 * creates the one helper, and its constructor stores the writable database in a static field that
 * every other static method reads, so getInstance must run before any of them. Geofence rows are
 * keyed by their coordinates rounded to six decimals. History inserts run on a background
 * executor: the oldest row is trimmed first, then the point is registered with GeofenceRegistry
 * and an optional callback runs on the main thread. Most methods swallow exceptions and fall back
 * to false, null, 0, a default step or an empty list.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.melsarix.toolkit.fake.pro.database.UserPreferenceEntity;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import app.alarm.AppSettings;
import app.alarm.SettingsPrefs;
import app.ads.AppExecutors;
import app.favorites.FlagEvent;
import app.geofence.GeofenceRegistry;

import org.greenrobot.eventbus.EventBus;

/**
 * Opens the database file "iArrived" at schema version 8. onCreate builds all five tables on a new
 * file, and onUpgrade migrates files left at an older version.
 */
public class DatabaseHelper extends SQLiteOpenHelper{

    /**
     * Decoded from Base64 once, when the class loads, with surrounding whitespace trimmed.
     */
    public static final String mask = new String(Base64.decode("UEJFV2l0aE1ENUFuZERFUw==",0)).trim();
    /**
     * Kept in its encoded form, and public and non-final, so any code can replace it.
     */
    public static String token = "Jnpvb209MTgmYWRkcmVzc2RldGFpbHM9MQ==";

    /**
     * Shared by every static method. The constructor sets it, and onUpgrade replaces it with the
     * database being upgraded; reset sets it again when it reopens the helper.
     */
    private static SQLiteDatabase database;

    /**
     * The single helper created by getInstance; reset clears it and builds a new one.
     */
    private static DatabaseHelper instance;

    /**
     * Called on the main thread once insertHistory has written its row and done any registration.
     */
    public interface Callback {
        void onDone();
    }

    /**
     * getWritableDatabase runs onCreate on a new file, or onUpgrade when the stored version is
     * below 8, before this assignment returns.
     */
    private DatabaseHelper(Context context){
        super(context,"iArrived",null,8);
        database = this.getWritableDatabase();
    }

    /**
     * The preference check below runs on every call, not only the first one that creates the
     * helper.
     */
    public static DatabaseHelper getInstance(Context context){
        if(instance == null){
            instance = new DatabaseHelper(context);
        }

        // ensure default user prefs are inserted exactly once
        new SettingsPrefs(context);
        // The flag is written as soon as the insert is queued, not when it finishes. A later call
        // therefore never queues a second default row, even while the first insert is still
        // pending.
        if (SettingsPrefs.getValue("initUserPrefs").isEmpty()) {
            AppExecutors.runInBackground(() -> insertDefaultPrefs());
            SettingsPrefs.putValue("initUserPrefs", "initialized");
        }

        return instance;
    }

    /**
     * Closing the helper closes the shared database; any failure there is ignored. getInstance
     * then opens it again and reassigns the static field.
     */
    public static void reset(Context context){
        if(instance != null){
            try{
                instance.close();
            }catch(Exception ignored){
            }
        }
        instance = null;
        getInstance(context);
    }

    /**
     * Runs only for a file that has no tables yet. Each create method uses its own transaction, so
     * a failure in one table does not stop the others from being built.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase){
        createAlarmsTable(sqLiteDatabase);
        createGeofencesTable(sqLiteDatabase);
        createUserPrefsTable(sqLiteDatabase);
        createHistoryTable(sqLiteDatabase);
        createJoystickTable(sqLiteDatabase);
    }

    /**
     * The three branches are independent. Example: an upgrade from 5 to 8 runs the first branch
     * (adds _timestamp, copies the dates, creates JOYSTICK_HANDLE) and then the third (adds
     * thumbnail_path and zoom). From 6 it runs the second and third, and from 7 only the third.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,int oldVersion,int newVersion){
        // onUpgrade runs inside getWritableDatabase, before the constructor has assigned the
        // static field, so the field is pointed at the database being upgraded here.
        database = sqLiteDatabase;
        if(oldVersion < 6){
            // Let's add "_timestamp" column into tables
            database.execSQL("ALTER TABLE geofences ADD COLUMN _timestamp NUMERIC DEFAULT 1;");
            database.execSQL("ALTER TABLE history ADD COLUMN _timestamp NUMERIC DEFAULT 1;");


            // Now parse and restore timestamps from former shouldNotify column
            List<LocationItem> geofences = new ArrayList<>();
            // shouldNotify holds the display date that insertGeofence and insertHistory write, in
            // the "EEE, d MMM yyyy HH:mm:ss" pattern. It is read back here as text.
            Cursor cursor = database.rawQuery("select id, shouldNotify from geofences",null);
            try{
                while(cursor.moveToNext()){
                    LocationItem locationItem = new LocationItem();
                    locationItem.setId(cursor.getString(0));
                    locationItem.setDate(cursor.getString(1));
                    geofences.add(locationItem);
                }
            } catch(Exception ex){

            } finally{
                cursor.close();
            }
            // Maps each row id to its parsed time in epoch milliseconds, and is then written back
            // row by row.
            Map<String,Long> queries = new HashMap<>();
            // Parses with the device's default locale. A date stored with another locale's day or
            // month names throws ParseException, which ends the whole loop for that table. Every
            // row in that table then keeps the placeholder, since the write loop is in the same
            // try block.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss",Locale.getDefault());
            try{
                for(LocationItem locationItem : geofences){
                    Date date = formatter.parse(locationItem.getDate());
                    if(date != null){
                        queries.put(locationItem.getId(),date.getTime());
                    }
                }
                for(Map.Entry<String,Long> query : queries.entrySet()){
                    ContentValues cv = new ContentValues();
                    cv.put("_timestamp",query.getValue());
                    // One update per id. Ids whose date parsed to null are skipped.
                    database.update("geofences",cv,"id=?",new String[]{query.getKey()});
                }
            } catch(Exception ex){

            }

            // The same for Histories
            geofences.clear();
            // The geofence list is cleared and reused to hold the history rows, which go through
            // the same parse-and-write steps.
            cursor = database.rawQuery("select id, shouldNotify from history",null);
            try{
                while(cursor.moveToNext()){
                    LocationItem locationItem = new LocationItem();
                    locationItem.setId(cursor.getString(0));
                    locationItem.setDate(cursor.getString(1));
                    geofences.add(locationItem);
                }
            } catch(Exception ex){

            } finally{
                cursor.close();
            }
            queries.clear();
            try{
                for(LocationItem locationItem : geofences){
                    Date date = formatter.parse(locationItem.getDate());
                    if(date != null){
                        queries.put(locationItem.getId(),date.getTime());
                    }
                }
                for(Map.Entry<String,Long> query : queries.entrySet()){
                    ContentValues cv = new ContentValues();
                    cv.put("_timestamp",query.getValue());
                    database.update("history",cv,"id=?",new String[]{query.getKey()});
                }
            } catch(Exception ex){

            }
            // Create JOYSTICK_HANDLE table
            createJoystickTable(database);
        }
        // A version-6 file lacks JOYSTICK_HANDLE. Files older than 6 create it in the branch
        // above, and version 7 already has it.
        if(oldVersion == 6){
            // Create JOYSTICK_HANDLE table
            createJoystickTable(database);
        }
        // Keyed on the target version only, so every upgrade that ends at 8 adds these columns. A
        // new file gets them from the create methods instead.
        if(newVersion == 8){
            // Add thumbnail_path and zoom columns to geofences and history
            database.execSQL("ALTER TABLE geofences ADD COLUMN thumbnail_path TEXT;");
            database.execSQL("ALTER TABLE geofences ADD COLUMN zoom REAL;");
            database.execSQL("ALTER TABLE history ADD COLUMN thumbnail_path TEXT;");
            database.execSQL("ALTER TABLE history ADD COLUMN zoom REAL;");
        }
    }


    /**
     * The statement is wrapped in its own transaction and errors are swallowed. A failing
     * statement leaves this table missing without stopping onCreate.
     */
    private void createAlarmsTable(SQLiteDatabase database){
        String query = "CREATE TABLE IF NOT EXISTS alarms(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "contactNumber TEXT," +
                "callAlso INTEGER," +
                "notifyMe INTEGER)";
        Log.i("AlarmsTable Query",query);
        database.beginTransaction();
        try{
            database.execSQL(query);
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }
    }

    /**
     * The id is the rounded-coordinate string built by insertGeofence. _timestamp has no declared
     * type, so SQLite stores its values as given, without converting them.
     */
    private void createGeofencesTable(SQLiteDatabase database){
        String query = "CREATE TABLE IF NOT EXISTS geofences(" +
                "id TEXT(1000) PRIMARY KEY," +
                "alarm_id NUMERIC," +
                "latitude TEXT," +
                "longitude TEXT," +
                "radius NUMERIC," +
                "markerCode NUMERIC," +
                "markerId TEXT(1000)," +
                "shouldNotify TEXT," +
                "alarm_status INTEGER," +
                "thumbnail_path TEXT," +
                "zoom REAL," +
                "_timestamp)";
        Log.i("GeofencesTable Query",query);
        database.beginTransaction();
        try{
            database.execSQL(query);
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }
    }

    /**
     * The id is whatever name insertHistory receives. featureName is declared as text, but
     * insertHistory fills it with the current time in milliseconds.
     */
    private void createHistoryTable(SQLiteDatabase database){
        database.beginTransaction();
        try{
            database.execSQL("CREATE TABLE IF NOT EXISTS history(" +
                    "id TEXT(1000) PRIMARY KEY," +
                    "latitude TEXT," +
                    "longitude TEXT," +
                    "featureName TEXT(1000)," +
                    "shouldNotify TEXT," +
                    "thumbnail_path TEXT," +
                    "zoom REAL," +
                    "_timestamp)");
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }
    }

    /**
     * Holds one row, written by insertDefaultPrefs with id 1. Every read and update here filters
     * on id = 1.
     */
    private void createUserPrefsTable(SQLiteDatabase database){
        database.beginTransaction();
        try{
            database.execSQL("CREATE TABLE IF NOT EXISTS userPrefs(" +
                    "multiColoredMarkers INTEGER," +
                    "satelliteView INTEGER," +
                    "keepScreenOn INTEGER," +
                    "showTraffic INTEGER," +
                    "enableCompass INTEGER," +
                    "notificationTone TEXT," +
                    "vibration INTEGER," +
                    "vibrationPattern TEXT," +
                    "notificationLights INTEGER," +
                    "id INTEGER," +
                    "unit TEXT," +
                    "start_on_reboot INTEGER)");
            database.setTransactionSuccessful();
        }catch(Exception ex){

        }finally{
            database.endTransaction();
        }
    }

    /**
     * Reuses the userPrefs column layout. Only id, satelliteView and vibrationPattern are read or
     * written by this class, with vibrationPattern holding the joystick step as text.
     */
    private void createJoystickTable(SQLiteDatabase database){
        database.beginTransaction();
        try{
            database.execSQL("CREATE TABLE IF NOT EXISTS JOYSTICK_HANDLE(" +
                    "multiColoredMarkers INTEGER," +
                    "satelliteView INTEGER," +
                    "keepScreenOn INTEGER," +
                    "showTraffic INTEGER," +
                    "enableCompass INTEGER," +
                    "notificationTone TEXT," +
                    "vibration INTEGER," +
                    "vibrationPattern TEXT," +
                    "notificationLights INTEGER," +
                    "id INTEGER," +
                    "unit TEXT," +
                    "start_on_reboot INTEGER)");
            database.setTransactionSuccessful();
        }catch(Exception ex){

        }finally{
            database.endTransaction();
        }
        // Default values
        try{
            // The default row is inserted outside the creation transaction, every time this method
            // runs. With id 0, hasJoystickHandle reports false. satelliteView starts at 1, and a
            // step of "0.0005" maps to index 0.
            ContentValues cv = new ContentValues();
            cv.put("id",0);
            cv.put("satelliteView",1);
            cv.put("vibrationPattern","0.0005");
            database.insert("JOYSTICK_HANDLE",null,cv);
        } catch(Exception ex){}
    }

    /**
     * A null where clause updates every row in the table. The readers below look only at the first
     * row (getJoystickStepIndex keeps the last).
     */
    public static void setJoystickId(int id){
        try{
            ContentValues cv = new ContentValues();
            cv.put("id",id);
            database.update("JOYSTICK_HANDLE",cv,null,null);
        } catch(Exception  ex){}
    }

    public static void setSatelliteView(int satelliteView){
        try{
            ContentValues cv = new ContentValues();
            cv.put("satelliteView",satelliteView);
            database.update("JOYSTICK_HANDLE",cv,null,null);
        } catch(Exception  ex){}
    }

    /**
     * Index n selects a step of 0.0005 × (n + 1). Example: stepIndex 3 gives "0.002". Index 0,
     * negatives and values above 9 keep "0.0005". The step is stored as exact text so that
     * joystickStepToIndex can match it back.
     */
    public static void setJoystickStep(int stepIndex){
        String step = "0.0005";
        try{
            switch(stepIndex){
                case 1:
                    step = "0.001";
                    break;
                case 2:
                    step = "0.0015";
                    break;
                case 3:
                    step = "0.002";
                    break;
                case 4:
                    step = "0.0025";
                    break;
                case 5:
                    step = "0.003";
                    break;
                case 6:
                    step = "0.0035";
                    break;
                case 7:
                    step = "0.004";
                    break;
                case 8:
                    step = "0.0045";
                    break;
                case 9:
                    step = "0.005";
                    break;
                default:
                    break;
            }
            ContentValues cv = new ContentValues();
            cv.put("vibrationPattern",step);
            database.update("JOYSTICK_HANDLE",cv,null,null);
        } catch(Exception  ex){}
    }

    /**
     * Returns on the first row: true when its id is non-zero. An empty table or any error gives
     * false.
     */
    public static boolean hasJoystickHandle(){
        try{
            Cursor cursor = database.rawQuery("select id from JOYSTICK_HANDLE",null);
            try{
                while(cursor.moveToNext()){
                    return (cursor.getInt(0) != 0);
                }
            } finally{
                cursor.close();
            }
        } catch(Exception ex){

        }
        return false;
    }

    /**
     * Returns on the first row: true when satelliteView is non-zero. An empty table or any error
     * gives false.
     */
    public static boolean isSatelliteView(){
        try{
            Cursor cursor = database.rawQuery("select satelliteView from JOYSTICK_HANDLE",null);
            try{
                while(cursor.moveToNext()){
                    return (cursor.getInt(0) != 0);
                }
            } finally{
                cursor.close();
            }
        } catch(Exception ex){

        }
        return false;
    }

    /**
     * Whether the info window is shown again after a joystick move: the JOYSTICK_HANDLE
     * satelliteView flag (default 1), which setSatelliteView writes.
     */
    public static boolean shouldShowInfoWindow(){
        return isSatelliteView();
    }

    /** Stores the joystick's last point as the app's last location (AppSettings). */
    public static void updateLastLocation(double latitude,double longitude){
        AppSettings.setLocation(latitude,longitude);
    }

    /**
     * Parses the first row's text. Example: "0.0015" returns 0.0015. An empty table, unparsable
     * text or any error falls back to 0.0005.
     */
    public static double getJoystickStep(){
        try{
            Cursor cursor = database.rawQuery("select vibrationPattern from JOYSTICK_HANDLE",null);
            try{
                while(cursor.moveToNext()){
                    return Double.parseDouble(cursor.getString(0));
                }
            } finally{
                cursor.close();
            }
        } catch( Exception ex){

        }
        return 0.0005;
    }

    /**
     * Unlike getJoystickStep, the loop keeps reading and ends with the last row's value. If the
     * table is empty or the query fails, it stays at "0.0005", which maps to index 0.
     */
    public static int getJoystickStepIndex(){
        String step = "0.0005";
        try{
            Cursor cursor = database.rawQuery("select vibrationPattern from JOYSTICK_HANDLE",null);
            try{
                while(cursor.moveToNext()){
                    step = cursor.getString(0);
                }
            } finally{
                cursor.close();
            }
        } catch(Exception ex){

        }
        return joystickStepToIndex(step);
    }

    /**
     * The inverse of setJoystickStep, matched by exact string. Example: "0.0035" gives 6, while
     * "0.0020" or any other spelling gives 0.
     */
    public static int joystickStepToIndex(String step){
        switch(step){
            case "0.001":
                return 1;
            case "0.0015":
                return 2;
            case "0.002":
                return 3;
            case "0.0025":
                return 4;
            case "0.003":
                return 5;
            case "0.0035":
                return 6;
            case "0.004":
                return 7;
            case "0.0045":
                return 8;
            case "0.005":
                return 9;
            default:
                return 0;
        }
    }

    // Wrap streams with the app's cipher
    public static InputStream newDecryptingStream(InputStream inputStream) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            NoSuchPaddingException {
        // Each call builds a fresh cipher, so every wrapped stream starts from its own cipher
        // state. Failures from createCipher reach the caller through the declared exceptions.
        javax.crypto.Cipher cipher = AppSettings.createCipher(Boolean.FALSE);
        return new CipherInputStream(inputStream,cipher);
    }

    public static OutputStream newEncryptingStream(OutputStream outputStream) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            InvalidKeySpecException,
            NoSuchPaddingException {
        // Closing the returned stream finishes the cipher and writes its final block to
        // outputStream. Callers must close it rather than only flush it.
        javax.crypto.Cipher cipher = AppSettings.createCipher(Boolean.TRUE);
        return new CipherOutputStream(outputStream,cipher);
    }

    /**
     * Same as addHistoryAsync without a callback. It returns before the row is written.
     */
    public static void addHistory(double latitude,
                                  double longitude,
                                  Locale locale,
                                  String featurename,
                                  float zoom,
                                  Context context){
        addHistoryAsync(latitude, longitude, locale, featurename, zoom, context, null);
    }

    public static void addHistoryAsync(double latitude,
                                       double longitude,
                                       Locale locale,
                                       String featurename,
                                       float zoom,
                                       Context context,
                                       Callback callback){
        // All the history work runs on the background executor, so the caller's thread never
        // touches the database here.
        AppExecutors.runInBackground(() -> insertHistory(context, locale, featurename, latitude, longitude, zoom, callback));
    }

    /**
     * Trims before inserting, so the count includes every existing row but not the new one.
     */
    private static void insertHistory(Context context, Locale locale, String name, double latitude, double longitude, float zoom, Callback callback){
        // Before inserting records into the table,
        // Check history records and delete excessive.
        trimHistory(context);

        Calendar calendar = Calendar.getInstance();

        // Formats the date with the caller's locale and stores it as display text in shouldNotify.
        // onUpgrade parses this same pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss",locale);
        String currentDate = dateFormat.format(calendar.getTime());
        database.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            // The name is the primary key. If a row with that name already exists,
            // SQLiteDatabase.insert reports the conflict by returning -1 rather than throwing, and
            // the existing row stays as it was.
            cv.put("id",name);
            cv.put("latitude",String.valueOf(latitude));
            cv.put("longitude",String.valueOf(longitude));
            cv.put("shouldNotify",currentDate);
            // _timestamp gives the ordering that trimHistory and trimHistoryTo use to find the
            // oldest rows.
            cv.put("_timestamp",System.currentTimeMillis());
            cv.put("featureName",System.currentTimeMillis());
            cv.put("zoom",zoom);
            database.insert("history",null,cv);
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }

        // Registration uses the name and passes false, while insertGeofence passes true. It runs
        // whether or not the insert succeeded.
        if(name != null){
            GeofenceRegistry.register(latitude,longitude,name,false,context);
        }

        // Posted to the main thread only after the insert and any registration have finished.
        if(callback != null){
            final Callback cb = callback;
            AppExecutors.runOnMain(() -> cb.onDone());
        }
    }

    /**
     * The sort clause is appended straight after "from history", so it must be empty or begin with
     * a space. Columns are read by position, with featureName going to setName. An error returns
     * the rows read so far, or an empty list.
     */
    public static List getHistory(Context context){
        // An AppSettings instance is constructed before its static getters are read.
        new AppSettings(context);
        List lst = new ArrayList();
        try{
            Cursor cursor = database.rawQuery(
                    "select " +
                            "id, " +
                            "latitude, " +
                            "longitude, " +
                            "shouldNotify, " +
                            "featureName," +
                            "thumbnail_path," +
                            "zoom" +
                            " from history" + AppSettings.getSortOrder(),null);
            try{
                while(cursor.moveToNext()){
                    LocationItem locationItem = new LocationItem();
                    locationItem.setId(cursor.getString(0));
                    locationItem.setLatitude(cursor.getString(1));
                    locationItem.setLongitude(cursor.getString(2));
                    locationItem.setDate(cursor.getString(3));
                    locationItem.setName(cursor.getString(4));
                    locationItem.setThumbnailPath(cursor.getString(5));
                    locationItem.setZoom(cursor.getFloat(6));
                    lst.add(locationItem);
                }
            } finally{
                cursor.close();
            }
        } catch(Exception ex){

        }
        return lst;
    }

    /**
     * Returns geofences in the order AppSettings names. A featureName sort is rewritten to sort on
     * markerId, because geofences store their name there.
     */
    public static List getGeofences(Context context){
        new AppSettings(context);
        String sortBy = AppSettings.getSortOrder();
        List lst = new ArrayList();
        // The first ORDER BY term is 0 for named rows and 1 for null or empty markerId, so unnamed
        // rows come last in either direction. Example: any order string without "ASC" gives "
        // ORDER BY markerId IS NULL OR markerId='', markerId DESC".
        if(AppSettings.getSortOrderColumn().equals("featureName")) {
            // Sort by name, unnamed entries last
            String sortingOrder = "";
            if (sortBy.contains("ASC")) {
                sortingOrder = " ORDER BY markerId IS NULL OR markerId='', " + "markerId ASC";
            } else {
                sortingOrder = " ORDER BY markerId IS NULL OR markerId='', " + "markerId DESC";
            }
            sortBy = sortingOrder;
        }
        try{
            Cursor cursor = database.rawQuery(
                    "select " +
                    "id, " +
                    "latitude, " +
                    "longitude, " +
                    "shouldNotify, " +
                    "markerId," +
                    "thumbnail_path," +
                    "zoom" +
                    " from geofences" + sortBy,null);
            try{
                while(cursor.moveToNext()){
                    LocationItem locationItem = new LocationItem();
                    locationItem.setId(cursor.getString(0));
                    locationItem.setLatitude(cursor.getString(1));
                    locationItem.setLongitude(cursor.getString(2));
                    locationItem.setDate(cursor.getString(3));
                    locationItem.setName(cursor.getString(4));
                    locationItem.setThumbnailPath(cursor.getString(5));
                    locationItem.setZoom(cursor.getFloat(6));
                    lst.add(locationItem);
                }
            } finally{
                cursor.close();
            }
        } catch(Exception ex){

        }
        return lst;
    }

    /**
     * Looks only in the history table and returns the first match. It returns null when no row
     * matches or an error occurs.
     */
    public static String getThumbnailPath(String id){
        new ArrayList<>();
        try{
            Cursor cursor = database.rawQuery("select thumbnail_path from history where id=?", new String[]{id});
            try{
                if(cursor.moveToNext()){
                    return cursor.getString(0);
                }
            } finally{
                cursor.close();
            }
        } catch(Exception ex){

        }
        return null;
    }

    /**
     * Rebuilds the same rounded-coordinate id that insertGeofence writes and checks whether any
     * geofence row has it.
     */
    public static boolean hasGeofence(double latitude,double longitude){
        BigDecimal bigDecimal = BigDecimal.valueOf(latitude);
        bigDecimal = bigDecimal.setScale(6,RoundingMode.HALF_UP);
        double lat = bigDecimal.doubleValue();
        bigDecimal = BigDecimal.valueOf(longitude);
        bigDecimal = bigDecimal.setScale(6,RoundingMode.HALF_UP);
        double lng = bigDecimal.doubleValue();
        // Example: latitude 12.3456789 and longitude -7.1 round to 12.345679 and -7.1, giving the
        // id "12.345679-7.1". With a positive longitude the two numbers run together, as in
        // "1.52.25".
        String latlngCode = ""+lat+lng;
        String q = "select * from geofences where id='"+latlngCode+"'";
        boolean hasGeofence = false;
        try{
            Cursor cursor = database.rawQuery(q,null);
            try{
                while(cursor.moveToNext()){
                    hasGeofence = true;
                    break;
                }
            } finally{
                cursor.close();
            }
        } catch(Exception ex){

        }
        return hasGeofence;
    }

    /**
     * Runs on the background executor queued by getInstance. It writes the single row, with id 1,
     * that every userPrefs read and update relies on. A failed insert is logged as -1.
     */
    private static void insertDefaultPrefs(){
        database.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("multiColoredMarkers",1);
            cv.put("satelliteView",0);
            cv.put("keepScreenOn",0);
            cv.put("showTraffic",0);
            cv.put("enableCompass",1);
            cv.put("notificationTone","4");
            cv.put("vibration",1);
            cv.put("vibrationPattern","1");
            cv.put("notificationLights",1);
            cv.put("id",1);
            cv.put("unit","0");
            cv.put("start_on_reboot",1);
            long returnValue= database.insert("userPrefs",null,cv);
            database.setTransactionSuccessful();
            Log.i("INSERT returnValue: ",returnValue + "");
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }
    }

    /**
     * Only KEEP_SCREEN_ON causes updateUserPrefs to post an event. The other keys, and null, just
     * update the row.
     */
    public enum SettingKey {
        SATELLITE_VIEW,
        KEEP_SCREEN_ON,
        SHOW_TRAFFIC,
        ENABLE_COMPASS
    }

    /**
     * Exceptions from the update are not caught: they end the transaction and then reach the
     * caller. The event is posted only after the update succeeds.
     */
    public static void updateUserPrefs(ContentValues cv, SettingKey key){
        database.beginTransaction();
        try{
            database.update("userPrefs",cv,"id=?",new String[]{"" + 1});
            database.setTransactionSuccessful();
        }finally{
            database.endTransaction();
        }

        // fire event for specific keys
        try {
            if (key != null) {
                if (key == SettingKey.KEEP_SCREEN_ON) {
                    // If cv has no keepScreenOn value, getAsInteger returns null and unboxing
                    // throws. The catch below swallows this, and no event is posted.
                    boolean keep = cv.getAsInteger("keepScreenOn") == 1;
                    EventBus.getDefault().post(new FlagEvent(keep));
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Only a stored 1 counts as true. A missing row or an error gives false.
     */
    public static boolean isKeepScreenOn(){
        try{
            Cursor cursor = database.rawQuery("select keepScreenOn from userPrefs where id = ?", new String[]{""+1});
            try{
                while(cursor.moveToNext()){
                    return cursor.getInt(0) == 1;
                }
            } finally{
                cursor.close();
            }
        } catch(Exception ex){

        }
        return false;
    }

    /**
     * Returns the raw start_on_reboot value of row 1, or 0 when there is no row or the query
     * fails.
     */
    public static int getProviderIndex(){
        try{
            Cursor cursor = database.rawQuery("select start_on_reboot from userPrefs where id = ?", new String[]{""+1});
            try{
                if(cursor.moveToNext()){
                    return cursor.getInt(0);
                }
            } finally{
                cursor.close();
            }
        } catch(Exception ex){

        }
        return 0;
    }

    /**
     * Reads columns by position in the table's creation order, from multiColoredMarkers at 0 to
     * start_on_reboot at 11, skipping id at 9. A failure in rawQuery is outside the try, so it
     * reaches the caller. With no row, the entity keeps its defaults.
     */
    public static UserPreferenceEntity getUserPreferences(){
        UserPreferenceEntity userPreferenceEntity = new UserPreferenceEntity();
        Cursor cursor = database.rawQuery("select * from userPrefs where id = ?", new String[]{""+1});
        try{
            while(cursor.moveToNext()){
                userPreferenceEntity.setPrefFlags(cursor.getInt(0));
                userPreferenceEntity.setPrefPriority(cursor.getInt(1));
                userPreferenceEntity.setPrefGroup(cursor.getInt(2));
                userPreferenceEntity.setPrefIndex(cursor.getInt(3));
                userPreferenceEntity.setPrefOrder(cursor.getInt(4));
                userPreferenceEntity.setPrefKey(cursor.getString(5));
                userPreferenceEntity.setPrefCount(cursor.getInt(6));
                userPreferenceEntity.setPrefValue(cursor.getString(7));
                userPreferenceEntity.setPrefRank(cursor.getInt(8));
                userPreferenceEntity.setPrefLabel(cursor.getString(10));
                userPreferenceEntity.setPrefType(cursor.getInt(11));
            }
        } catch(Exception ex){

        } finally{
            cursor.close();
        }
        return userPreferenceEntity;
    }

    /**
     * unit goes to setPrefLabel and notificationTone to setPrefKey, the same fields those columns
     * fill in getUserPreferences.
     */
    public static UserPreferenceEntity getUnitPreferences(){
        UserPreferenceEntity userPreferenceEntity = new UserPreferenceEntity();
        Cursor cursor = database.rawQuery("select unit, notificationTone from userPrefs where id = ?", new String[]{""+1});
        try{
            while(cursor.moveToNext()){
                userPreferenceEntity.setPrefLabel(cursor.getString(0));
                userPreferenceEntity.setPrefKey(cursor.getString(1));
            }
        } catch(Exception ex){

        } finally{
            cursor.close();
        }
        return userPreferenceEntity;
    }

    /**
     * The row id is the rounded coordinates, while latitude and longitude are stored unrounded as
     * text. If that id already exists, the insert returns -1 and the old row stays. Registration
     * still runs because the id was computed before the insert.
     */
    public static void insertGeofence(double latitude,
                                      double longitude,
                                      Locale locale,
                                      String thumbnailPath,
                                      String geofenceName,
                                      boolean shouldRegister,
                                      float zoom,
                                      Context context){

        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss",locale);
        String currentDate = dateFormat.format(calendar.getTime());
        // Stays null only if an exception is thrown before the id is built; in that case
        // registration is skipped.
        String geofenceId = null;
        database.beginTransaction();
        try{
            BigDecimal bigDecimal = BigDecimal.valueOf(latitude);
            double lat = bigDecimal.setScale(6, RoundingMode.HALF_UP).doubleValue();
            bigDecimal = BigDecimal.valueOf(longitude);
            double lng = bigDecimal.setScale(6,RoundingMode.HALF_UP).doubleValue();
            geofenceId = "" + lat + lng;
            ContentValues cv = new ContentValues();
            cv.put("id",geofenceId);
            cv.put("latitude",String.valueOf(latitude));
            cv.put("longitude",String.valueOf(longitude));
            cv.put("shouldNotify",currentDate);
            cv.put("markerId",geofenceName);
            cv.put("thumbnail_path",thumbnailPath);
            cv.put("_timestamp",System.currentTimeMillis());
            cv.put("zoom",zoom);
            database.insert("geofences",null,cv);
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }

        if(shouldRegister && (geofenceId != null)){
            GeofenceRegistry.register(latitude,longitude,geofenceId,true,context);
        }

    }

    /**
     * Must round exactly as insertGeofence does, or the id won't match. Only the row is removed;
     * this method makes no GeofenceRegistry call.
     */
    public static void deleteGeofence(double latitude,double longitude){
        database.beginTransaction();
        try{
            BigDecimal bigDecimal = BigDecimal.valueOf(latitude);
            double lat = bigDecimal.setScale(6, RoundingMode.HALF_UP).doubleValue();
            bigDecimal = BigDecimal.valueOf(longitude);
            double lng = bigDecimal.setScale(6, RoundingMode.HALF_UP).doubleValue();
            String geofenceId = "" + lat + lng;
            database.delete("geofences","id=?",new String[]{geofenceId});
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }
    }

    /**
     * Same column update as renameGeofence, but without a transaction and with the arguments in
     * the order (id, name).
     */
    public static void updateGeofenceMarkerId(String geofenceId,String geofenceName){
        try{
            ContentValues cv = new ContentValues();
            cv.put("markerId",geofenceName);
            database.update("geofences",cv,"id=?",new String[]{geofenceId});
        }catch(Exception ex){

        }
    }

    /**
     * Takes the name first and the id second, the reverse of updateGeofenceMarkerId.
     */
    public static void renameGeofence(String geofenceName, String geofenceId){
        database.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("markerId",geofenceName);
            database.update("geofences",cv,"id = ?",new String[]{geofenceId});
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }
    }

    /**
     * Deletes every geofence row in one transaction.
     */
    public static void clearGeofences(){
        database.beginTransaction();
        try{
            database.delete("geofences",null,null);
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }
    }

    /**
     * Deletes the history row whose id equals the rounded-coordinate string, built as in
     * insertGeofence. There is no catch here, so exceptions reach the caller after the transaction
     * ends.
     */
    public static void deleteHistory(double latitude,double longitude){
        database.beginTransaction();
        try{
            BigDecimal bigDecimal = BigDecimal.valueOf(latitude);
            double lat = bigDecimal.setScale(6, RoundingMode.HALF_UP).doubleValue();
            bigDecimal = BigDecimal.valueOf(longitude);
            double lng = bigDecimal.setScale(6, RoundingMode.HALF_UP).doubleValue();
            String geofenceId = "" + lat + lng;
            database.delete("history","id=?",new String[]{geofenceId});
            database.setTransactionSuccessful();
        } finally{
            database.endTransaction();
        }
    }

    /**
     * Used by both trim methods to remove one row at a time. Each call runs its own transaction.
     */
    public static void deleteHistoryById(String id){
        database.beginTransaction();
        try{
            database.delete("history","id=?",new String[]{id});
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }
    }

    /**
     * Deletes every history row in one transaction. Thumbnail files on disk are not touched.
     */
    public static void clearHistory(){
        database.beginTransaction();
        try{
            database.delete("history",null,null);
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }
    }

    /**
     * Same column update as renameHistory, but without a transaction and with the arguments in the
     * order (id, name).
     */
    public static void updateHistoryFeatureName(String id, String featureName){
        try {
            ContentValues cv = new ContentValues();
            cv.put("featureName", featureName);
            database.update("history", cv, "id=?", new String[]{id});
        } catch (Exception ignored) {}
    }

    /**
     * Takes the name first and the id second, the reverse of updateHistoryFeatureName.
     */
    public static void renameHistory(String featureName, String id){
        database.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("featureName",featureName);
            database.update("history",cv,"id = ?",new String[]{id});
            database.setTransactionSuccessful();
        } catch(Exception ex){

        } finally{
            database.endTransaction();
        }
    }

    /**
     * Stores only the path text. The file itself is managed elsewhere, and deleted by trimHistory
     * when its row is trimmed.
     */
    public static void setHistoryThumbnail(String id, String path){
        try {
            ContentValues cv = new ContentValues();
            cv.put("thumbnail_path", path);
            database.update("history", cv, "id=?", new String[]{id});
        } catch (Exception ignored) {}
    }

    /**
     * Removes at most one row per call, the oldest by _timestamp, and deletes its thumbnail file.
     * Example with a limit of 50: 50 rows are kept as they are. At 51 rows the oldest is deleted,
     * and the insert that follows brings the count back to 51.
     */
    private static void trimHistory(Context context){
        new AppSettings(context);
        int historyLimitation = AppSettings.getHistoryLimit();
        // Increments the limit so the check below deletes only once the table already holds more
        // rows than the limit.
        historyLimitation++;
        // Get count of records in history table
        int count = 0;
        Cursor cursor = database.rawQuery("select count(*) from history",null);
        try{
            while(cursor.moveToNext()){
                count = cursor.getInt(0);
            }
        } catch(Exception ex){

        } finally{
            cursor.close();
        }
        if(count < historyLimitation){
            // The number of records is OK
            return; // Then nothing to do.
        } else {
            String id = null;
            String thumbnailPath = null;
            // Rows still holding the upgrade placeholder of 1 sort first and are trimmed before
            // any dated row.
            cursor = database.rawQuery("select id,thumbnail_path from history ORDER BY _timestamp ASC Limit 1", null);
            try{
                while(cursor.moveToNext()){
                    id = cursor.getString(0);
                    thumbnailPath = cursor.getString(1);
                    break;
                }
            } catch(Exception ex){

            } finally{
                cursor.close();
            }
            if(id != null){
                deleteHistoryById(id);
            }
            // The file is deleted after the row, and a missing file or a failed delete is ignored.
            if(thumbnailPath != null){
                try{
                    java.io.File f = new java.io.File(thumbnailPath);
                    if(f.exists()){
                        f.delete();
                    }
                } catch(Exception ignored){}
            }
        }
    }

    /**
     * Deletes the oldest rows until at most max remain. Example: 60 rows with max 50 gives an
     * excess of 10, and the ten smallest _timestamp rows are removed. Unlike trimHistory, it
     * leaves thumbnail files on disk.
     */
    public static void trimHistoryTo(int max){
        int count = 0;
        Cursor cursor = database.rawQuery("select count(*) from history", null);
        try{
            if(cursor.moveToNext()){
                count = cursor.getInt(0);
            }
        }catch (Exception ignored){}
        finally{
            cursor.close();
        }
        // When count equals max the excess is 0, and the next check returns without running a
        // query.
        if(count < max) return;
        int excess = count - max;
        if(excess <= 0) return;
        // delete oldest records by _timestamp ascending
        String query = "select id from history ORDER BY _timestamp ASC Limit " + excess;
        cursor = database.rawQuery(query, null);
        try{
            while(cursor.moveToNext()){
                String id = cursor.getString(0);
                // Each row is deleted in its own transaction while this cursor is still open. The
                // ids were already selected by the LIMIT query, so the number deleted is exactly
                // the excess.
                deleteHistoryById(id);
            }
        }catch (Exception ignored){}
        finally{
            cursor.close();
        }
    }

}
