/*
 * Owns the SQLite schema used by MeasurementStore: a measurements table and a trackings table,
 * each keyed by an autoincrement _id. One helper instance is shared through getInstance. New
 * installs get the full version-21 schema in onCreate. Existing databases are brought forward in
 * onUpgrade only by adding columns, so stored rows are kept across migrations.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.galmevel.windooble.android.Application;

public class WindoobleDatabase extends SQLiteOpenHelper
{
    private static final int    DATABASE_VERSION    =    21;
    private static final String DATABASE_NAME       =    "windooble";
    private static final String TAG                 = Application.PACKAGE_PREFIX + WindoobleDatabase.class.getSimpleName();

    /**
     * Created lazily by getInstance and then shared, so every store uses the same helper and
     * connection cache.
     */
    private static WindoobleDatabase instance       =    null;

    private WindoobleDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * tracking_id holds the api_id of the owning tracking row, and MeasurementStore links and
     * deletes measurements through it. shared and synced are 0/1 flags that the sync queries
     * filter on.
     */
    private void createMeasurementsTable(SQLiteDatabase db)
    {
        executeLogged(db, "CREATE TABLE measurements (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "api_id TEXT, " +
                "sensor_type TEXT, " +
                "sensor_id TEXT, " +
                "app_id TEXT, " +
                "measured_at TEXT NOT NULL, " +
                "measured_at_offset INT NOT NULL, " +
                "wind DOUBLE, " +
                "wind_direction DOUBLE, " +
                "temperature DOUBLE, " +
                "humidity DOUBLE, " +
                "pressure DOUBLE, " +
                "uv_index INT, " +
                "latitude DOUBLE, " +
                "longitude DOUBLE, " +
                "orientation INT, " +
                "accuracy INT, " +
                "altitude DOUBLE, " +
                "speed DOUBLE, " +
                "preferred_speed_unit TEXT, " +
                "preferred_speed_temperature TEXT, " +
                "preferred_speed_pressure TEXT, " +
                "preferred_speed_altitude TEXT, " +
                "wind_normal_threshold DOUBLE, " +
                "wind_warning_threshold DOUBLE, " +
                "wind_danger_threshold DOUBLE, " +
                "image_uid TEXT, " +
                "tracking_id TEXT, " +
                "activity_category TEXT, " +
                "activity_name TEXT, " +
                "shared INT," +
                "synced INT," +
                "link_id TEXT," +
                "link_key TEXT," +
                "link_interval INT" +
            ");");
    }

    /**
     * A column added here for a new version also needs a matching ALTER in onUpgrade, or upgraded
     * databases will lack it.
     */
    private void createTrackingsTable(SQLiteDatabase db)
    {
        executeLogged(db, "CREATE TABLE trackings (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "api_id TEXT NOT NULL, " +
            "started_at TEXT NOT NULL, " +
            "started_at_offset INT NOT NULL DEFAULT 0, " +
            "ended_at TEXT, " +
            "measurements_count INT, " +
            "interval INT, " +
            "last_latitude DOUBLE, "+
            "last_longitude DOUBLE, " +
            "total_distance DOUBLE, " +
            "measurement_activity TEXT, " +
            "measurement_activity_category TEXT" +
        ");");
    }

    private void executeLogged(SQLiteDatabase db, String sql)
    {
        Log.d(TAG, "Executing SQL: " + sql);
        db.execSQL(sql);
    }

    /**
     * Keeps only the application context, so the long-lived singleton does not hold on to a
     * caller's activity or service.
     */
    public static WindoobleDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new WindoobleDatabase(context.getApplicationContext());
        }

        return (instance);
    }

    /**
     * Runs only when the database file does not exist yet. An existing file goes through onUpgrade
     * instead.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createMeasurementsTable(db);
        createTrackingsTable(db);
        Log.d(TAG, "Database created (version " + DATABASE_VERSION + ")");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Log.d(TAG, "Database opened (version " + DATABASE_VERSION + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Cases fall through so that every later migration is applied as well
        switch (oldVersion)
        {
            // The entry point is the installed version, and every later case runs as well. From
            // version 18, for example, this adds wind_direction, the three wind thresholds and the
            // three link columns. Versions below 14, or any value without a case, apply no
            // statements and only log.
            case 14:
                executeLogged(db, "ALTER TABLE measurements ADD COLUMN activity_category TEXT;");
                executeLogged(db, "ALTER TABLE measurements ADD COLUMN activity_name TEXT;");
            case 15:
                executeLogged(db, "ALTER TABLE trackings ADD COLUMN measurement_activity TEXT;");
            case 16:
                executeLogged(db, "ALTER TABLE trackings ADD COLUMN measurement_activity_category TEXT;");
            case 17:
                // SQLite requires a non-null default to add a NOT NULL column to an existing
                // table, so existing trackings get a started_at_offset of 0.
                executeLogged(db, "ALTER TABLE trackings ADD COLUMN started_at_offset INT NOT NULL DEFAULT 0;");
            case 18:
                executeLogged(db, "ALTER TABLE measurements ADD COLUMN wind_direction DOUBLE;");
            case 19:
                executeLogged(db, "ALTER TABLE measurements ADD COLUMN wind_normal_threshold DOUBLE;");
                executeLogged(db, "ALTER TABLE measurements ADD COLUMN wind_warning_threshold DOUBLE;");
                executeLogged(db, "ALTER TABLE measurements ADD COLUMN wind_danger_threshold DOUBLE;");
            case 20:
                executeLogged(db, "ALTER TABLE measurements ADD COLUMN link_id TEXT;");
                executeLogged(db, "ALTER TABLE measurements ADD COLUMN link_key TEXT;");
                executeLogged(db, "ALTER TABLE measurements ADD COLUMN link_interval INT;");
                // The break comes after the newest migration, so a case placed after it would not
                // be reached by the fall-through from older versions.
                break;
        }

        Log.i(TAG, "Database migrated from version " + oldVersion + " to " + newVersion);
    }
}
