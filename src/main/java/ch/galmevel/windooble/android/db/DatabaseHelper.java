/*
 * Defines the SQLite schema of the app's "windooble" database: a measurements table and a
 * trackings table, whose names and column names are public constants so other code builds its
 * queries from them. Android's SQLiteOpenHelper calls onCreate when no database file exists, which
 * builds both tables at the current version. It calls onUpgrade when the stored version is lower,
 * which adds the missing columns one step at a time. Both paths send their SQL through execSql,
 * which logs each statement before running it. A schema change needs three edits kept in step: the
 * CREATE statement, a new upgrade step and DATABASE_VERSION.
 */
package ch.galmevel.windooble.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.galmevel.windooble.android.Application;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = Application.TAG_PREFIX + DatabaseHelper.class.getSimpleName();
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, with the
     * stored number as oldVersion. Each raise needs a matching upgrade step, so that upgraded
     * databases end up with the same columns as freshly created ones.
     */
    private static final int DATABASE_VERSION = 20;

    public static final String TABLE_MEASUREMENTS = "measurements";
    public static final String COL_MEASUREMENTS_ID = "_id";
    public static final String COL_MEASUREMENTS_API_ID = "api_id";
    public static final String COL_MEASUREMENTS_SENSOR_TYPE = "sensor_type";
    public static final String COL_MEASUREMENTS_SENSOR_ID = "sensor_id";
    public static final String COL_MEASUREMENTS_APP_ID = "app_id";
    public static final String COL_MEASUREMENTS_MEASURED_AT = "measured_at";
    public static final String COL_MEASUREMENTS_MEASURED_AT_OFFSET = "measured_at_offset";
    public static final String COL_MEASUREMENTS_WIND = "wind";
    public static final String COL_MEASUREMENTS_WIND_DIRECTION = "wind_direction";
    public static final String COL_MEASUREMENTS_TEMPERATURE = "temperature";
    public static final String COL_MEASUREMENTS_HUMIDITY = "humidity";
    public static final String COL_MEASUREMENTS_PRESSURE = "pressure";
    public static final String COL_MEASUREMENTS_UV_INDEX = "uv_index";
    public static final String COL_MEASUREMENTS_LATITUDE = "latitude";
    public static final String COL_MEASUREMENTS_LONGITUDE = "longitude";
    public static final String COL_MEASUREMENTS_ORIENTATION = "orientation";
    public static final String COL_MEASUREMENTS_ACCURACY = "accuracy";
    public static final String COL_MEASUREMENTS_ALTITUDE = "altitude";
    public static final String COL_MEASUREMENTS_SPEED = "speed";
    public static final String COL_MEASUREMENTS_PREF_UNIT_SPEED = "preferred_speed_unit";
    /**
     * These strings are the real column names stored on devices, so changing one without an ALTER
     * step would break queries on databases that already exist.
     */
    public static final String COL_MEASUREMENTS_PREF_UNIT_TEMPERATURE = "preferred_speed_temperature";
    public static final String COL_MEASUREMENTS_PREF_UNIT_PRESSURE = "preferred_speed_pressure";
    public static final String COL_MEASUREMENTS_PREF_UNIT_ALTITUDE = "preferred_speed_altitude";
    public static final String COL_MEASUREMENTS_WIND_NORMAL_THRESHOLD = "wind_normal_threshold";
    public static final String COL_MEASUREMENTS_WIND_WARNING_THRESHOLD = "wind_warning_threshold";
    public static final String COL_MEASUREMENTS_WIND_DANGER_THRESHOLD = "wind_danger_threshold";
    public static final String COL_MEASUREMENTS_ACTIVITY_CATEGORY = "activity_category";
    public static final String COL_MEASUREMENTS_ACTIVITY_NAME = "activity_name";
    public static final String COL_MEASUREMENTS_SYNCED = "synced";
    public static final String COL_MEASUREMENTS_SHARED = "shared";
    public static final String COL_MEASUREMENTS_IMAGE_UID = "image_uid";
    /**
     * A NULL here marks a standalone measurement, which is how
     * DatabaseManager.retrieveStandaloneMeasurements selects them.
     */
    public static final String COL_MEASUREMENTS_TRACKING_ID = "tracking_id"; /* tracking API ID */

    public static final String TABLE_TRACKINGS = "trackings";
    public static final String COL_TRACKINGS_ID = "_id";
    public static final String COL_TRACKINGS_API_ID = "api_id";
    public static final String COL_TRACKINGS_STARTED_AT = "started_at";
    public static final String COL_TRACKINGS_STARTED_AT_OFFSET = "started_at_offset";
    public static final String COL_TRACKINGS_ENDED_AT = "ended_at";
    public static final String COL_TRACKINGS_MEASUREMENTS_COUNT = "measurements_count";
    public static final String COL_TRACKINGS_INTERVAL = "interval";
    public static final String COL_TRACKINGS_LAST_LATITUDE = "last_latitude";
    public static final String COL_TRACKINGS_LAST_LONGITUDE = "last_longitude";
    public static final String COL_TRACKINGS_TOTAL_DISTANCE = "total_distance";
    public static final String COL_TRACKINGS_MEASUREMENT_ACTIVITY = "measurement_activity";
    public static final String COL_TRACKINGS_MEASUREMENT_ACTIVITY_CATEGORY = "measurement_activity_category";

    public DatabaseHelper(Context context) {
        // Passing null as the cursor factory makes queries return SQLite's default cursors.
        super(context, "windooble", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the latest schema directly and never run onUpgrade, so the create
        // methods must already hold every column that any upgrade step adds.
        createMeasurementsTable(db);
        createTrackingsTable(db);
        Log.d(TAG, "Database created (version " + DATABASE_VERSION + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases have no break between them, so execution starts at the stored version and
        // falls through every later step. For example, oldVersion 17 adds
        // trackings.started_at_offset, then wind_direction (18), then the three wind thresholds
        // (19), then stops. Only stored versions 14 through 19 have steps; any other version
        // matches no case and leaves the schema unchanged.
        switch (oldVersion) {
            case 14:
                execSql(db, "ALTER TABLE " + TABLE_MEASUREMENTS + " ADD COLUMN " + COL_MEASUREMENTS_ACTIVITY_CATEGORY + " TEXT;");
                execSql(db, "ALTER TABLE " + TABLE_MEASUREMENTS + " ADD COLUMN " + COL_MEASUREMENTS_ACTIVITY_NAME + " TEXT;");
            case 15:
                execSql(db, "ALTER TABLE " + TABLE_TRACKINGS + " ADD COLUMN " + COL_TRACKINGS_MEASUREMENT_ACTIVITY + " TEXT;");
            case 16:
                execSql(db, "ALTER TABLE " + TABLE_TRACKINGS + " ADD COLUMN " + COL_TRACKINGS_MEASUREMENT_ACTIVITY_CATEGORY + " TEXT;");
            case 17:
                // SQLite only accepts an added NOT NULL column if it has a non-null default, so
                // existing tracking rows get an offset of 0.
                execSql(db, "ALTER TABLE " + TABLE_TRACKINGS + " ADD COLUMN " + COL_TRACKINGS_STARTED_AT_OFFSET + " INT NOT NULL DEFAULT 0;");
            case 18:
                execSql(db, "ALTER TABLE " + TABLE_MEASUREMENTS + " ADD COLUMN " + COL_MEASUREMENTS_WIND_DIRECTION + " DOUBLE;");
            case 19:
                execSql(db, "ALTER TABLE " + TABLE_MEASUREMENTS + " ADD COLUMN " + COL_MEASUREMENTS_WIND_NORMAL_THRESHOLD + " DOUBLE;");
                execSql(db, "ALTER TABLE " + TABLE_MEASUREMENTS + " ADD COLUMN " + COL_MEASUREMENTS_WIND_WARNING_THRESHOLD + " DOUBLE;");
                execSql(db, "ALTER TABLE " + TABLE_MEASUREMENTS + " ADD COLUMN " + COL_MEASUREMENTS_WIND_DANGER_THRESHOLD + " DOUBLE;");
                // A step for upgrading from version 20 would go as a new case after these
                // statements, with this break moved down below it, so the fall-through chain stays
                // unbroken.
                break;
        }
        // This line is reached after every applied step, and also when no case matched.
        Log.i(TAG, "Database migrated from version " + oldVersion + " to " + newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // onOpen runs after any create or upgrade, so by this point the file's version equals the
        // constant logged here.
        Log.d(TAG, "Database opened (version " + DATABASE_VERSION + ")");
    }

    /**
     * SQLiteOpenHelper runs onCreate and onUpgrade inside a transaction, so an SQLException thrown
     * here rolls back all of that pass's statements and leaves the stored version unchanged.
     */
    private void execSql(SQLiteDatabase db, String sql) {
        Log.d(TAG, "Executing SQL: " + sql);
        db.execSQL(sql);
    }

    /**
     * Builds the CREATE TABLE statement from name and type pairs. Every pair but the last ends in
     * a comma, and the last one closes the list with ");". DOUBLE and INT are not SQLite's own
     * type names, but SQLite's type-affinity rules map them to REAL and INTEGER.
     */
    private void createMeasurementsTable(SQLiteDatabase db) {
        StringBuilder b = new StringBuilder();
        b.append("CREATE TABLE ");
        b.append(TABLE_MEASUREMENTS);
        b.append(" (");
        b.append(COL_MEASUREMENTS_ID);
        // With AUTOINCREMENT, SQLite never reuses the id of a deleted row for a later insert.
        b.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
        b.append(COL_MEASUREMENTS_API_ID);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_SENSOR_TYPE);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_SENSOR_ID);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_APP_ID);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_MEASURED_AT);
        // Timestamps are stored as text, and DatabaseManager sorts on this column, so the order
        // follows string comparison of the stored values.
        b.append(" TEXT NOT NULL, ");
        b.append(COL_MEASUREMENTS_MEASURED_AT_OFFSET);
        b.append(" INT NOT NULL, ");
        b.append(COL_MEASUREMENTS_WIND);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_WIND_DIRECTION);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_TEMPERATURE);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_HUMIDITY);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_PRESSURE);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_UV_INDEX);
        b.append(" INT, ");
        b.append(COL_MEASUREMENTS_LATITUDE);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_LONGITUDE);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_ORIENTATION);
        b.append(" INT, ");
        b.append(COL_MEASUREMENTS_ACCURACY);
        b.append(" INT, ");
        b.append(COL_MEASUREMENTS_ALTITUDE);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_SPEED);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_PREF_UNIT_SPEED);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_PREF_UNIT_TEMPERATURE);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_PREF_UNIT_PRESSURE);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_PREF_UNIT_ALTITUDE);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_WIND_NORMAL_THRESHOLD);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_WIND_WARNING_THRESHOLD);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_WIND_DANGER_THRESHOLD);
        b.append(" DOUBLE, ");
        b.append(COL_MEASUREMENTS_IMAGE_UID);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_TRACKING_ID);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_ACTIVITY_CATEGORY);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_ACTIVITY_NAME);
        b.append(" TEXT, ");
        b.append(COL_MEASUREMENTS_SHARED);
        // shared and synced hold 0/1 flags; a Boolean put into ContentValues is written as 1 or 0.
        b.append(" INT,");
        b.append(COL_MEASUREMENTS_SYNCED);
        b.append(" INT);");
        execSql(db, b.toString());
    }

    /**
     * api_id is NOT NULL, so inserting a tracking without an API id fails, SQLiteDatabase.insert
     * returns -1, and DatabaseManager.createTracking returns false.
     */
    private void createTrackingsTable(SQLiteDatabase db) {
        StringBuilder b = new StringBuilder();
        b.append("CREATE TABLE ");
        b.append(TABLE_TRACKINGS);
        b.append(" (");
        b.append(COL_TRACKINGS_ID);
        b.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ");
        b.append(COL_TRACKINGS_API_ID);
        b.append(" TEXT NOT NULL, ");
        b.append(COL_TRACKINGS_STARTED_AT);
        b.append(" TEXT NOT NULL, ");
        b.append(COL_TRACKINGS_STARTED_AT_OFFSET);
        // The same NOT NULL DEFAULT 0 is used in the version-17 upgrade step, so created and
        // migrated tables accept the same inserts.
        b.append(" INT NOT NULL DEFAULT 0, ");
        b.append(COL_TRACKINGS_ENDED_AT);
        b.append(" TEXT, ");
        b.append(COL_TRACKINGS_MEASUREMENTS_COUNT);
        b.append(" INT, ");
        b.append(COL_TRACKINGS_INTERVAL);
        b.append(" INT, ");
        b.append(COL_TRACKINGS_LAST_LATITUDE);
        b.append(" DOUBLE, ");
        b.append(COL_TRACKINGS_LAST_LONGITUDE);
        b.append(" DOUBLE, ");
        b.append(COL_TRACKINGS_TOTAL_DISTANCE);
        b.append(" DOUBLE, ");
        b.append(COL_TRACKINGS_MEASUREMENT_ACTIVITY);
        b.append(" TEXT, ");
        b.append(COL_TRACKINGS_MEASUREMENT_ACTIVITY_CATEGORY);
        b.append(" TEXT);");
        execSql(db, b.toString());
    }

}
