/*
 * Gives the rest of the app create, read, update and delete operations on measurements and
 * trackings, in terms of the Measurement and Tracking model classes. Every method reaches the
 * database through ensureDatabase, which opens one writable connection on first use and reuses it
 * until close() drops it; the next call after close reopens it. Inserts write the new row id back
 * into the model, and updates copy what they write into the object passed in, so callers'
 * in-memory state stays in step. Measurements point to a tracking by the tracking's API id, not
 * its row id. Unsynced measurements are handed out oldest first, and sharing resets synced to 0 so
 * the row is uploaded again.
 */
package ch.galmevel.windooble.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.Tracking;
import ch.galmevel.windooble.android.utils.DateUtils;

import java.util.Date;

public class DatabaseManager {

    private static final String TAG = Application.TAG_PREFIX + DatabaseManager.class.getSimpleName();

    /**
     * Built once in the constructor; the connection itself is opened lazily by ensureDatabase.
     */
    private DatabaseHelper helper;
    /**
     * Null until the first ensureDatabase call, and null again after close().
     */
    private SQLiteDatabase database;

    public DatabaseManager(Context context) {
        // The helper keeps the application context, not the Activity or Service that was passed
        // in.
        helper = new DatabaseHelper(context.getApplicationContext());
    }

    /**
     * Throws for a null measurement. An insert that fails makes SQLiteDatabase.insert return -1
     * rather than throw, and this method turns that into false. On success the new row id is
     * stored in the measurement.
     */
    public boolean createMeasurement(Measurement measurement) {
        if (measurement == null) {
            throw new IllegalArgumentException("Measurement cannot be null");
        }
        /* insert */
        long id = ensureDatabase().insert(DatabaseHelper.TABLE_MEASUREMENTS, null, measurement.toContentValues());
        if (id == -1) {
            Log.w(TAG, "Measurement could not be inserted into the database");
            return false;
        }
        Log.d(TAG, "Measurement " + id + " successfully saved to the database");
        // Measurement stores its id as an int, so the long row id is cast here; Tracking.setId
        // takes the long as it is.
        measurement.setId((int) id);
        return true;
    }

    /**
     * Returns null when no row has this id. Measurement.fromCursor reads the current row before
     * the cursor is closed below, so the returned object does not depend on the cursor.
     */
    public Measurement retrieveMeasurement(int id) {
        SQLiteDatabase db = ensureDatabase();
        Cursor cursor = db.query(DatabaseHelper.TABLE_MEASUREMENTS, null, DatabaseHelper.COL_MEASUREMENTS_ID + " = ?", new String[]{Integer.toString(id)}, null, null, null, "1");
        Measurement measurement = null;
        if (cursor.moveToFirst()) {
            measurement = Measurement.fromCursor(cursor);
        }
        cursor.close();
        return measurement;
    }

    public Measurement retrieveNextUnsyncedMeasurement() {
        SQLiteDatabase db = ensureDatabase();
        // SQLite applies the column's integer affinity to the bound text "0", so this matches rows
        // that stored false. Rows whose synced is NULL do not match. Ordering by measured_at
        // ascending with limit 1 returns the oldest pending row, and null once none are left.
        Cursor cursor = db.query(DatabaseHelper.TABLE_MEASUREMENTS, null, DatabaseHelper.COL_MEASUREMENTS_SYNCED + " = ?", new String[]{"0"}, null, null, DatabaseHelper.COL_MEASUREMENTS_MEASURED_AT + " ASC", "1");
        Measurement measurement = null;
        if (cursor.moveToFirst()) {
            measurement = Measurement.fromCursor(cursor);
        }
        cursor.close();
        return measurement;
    }

    /**
     * COUNT(*) always yields one row, so the -1 start value only remains if that row is missing;
     * callers normally get 0 or more. As in retrieveNextUnsyncedMeasurement, rows with a NULL
     * synced are not counted.
     */
    public int countUnsyncedMeasurements() {
        SQLiteDatabase db = ensureDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + DatabaseHelper.TABLE_MEASUREMENTS + " WHERE " + DatabaseHelper.COL_MEASUREMENTS_SYNCED + " = ?", new String[]{"0"});
        int count = -1;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Returns an open cursor, newest first, which the caller must close. Passing null for columns
     * selects every column.
     */
    public Cursor retrieveStandaloneMeasurements(String[] columns) {
        SQLiteDatabase db = ensureDatabase();
        return db.query(DatabaseHelper.TABLE_MEASUREMENTS, columns, DatabaseHelper.COL_MEASUREMENTS_TRACKING_ID + " IS NULL", null, null, null, DatabaseHelper.COL_MEASUREMENTS_MEASURED_AT + " DESC");
    }

    /**
     * trackingId is the tracking's API id, matched against tracking_id; the cursor is newest first
     * and must be closed by the caller.
     */
    public Cursor retrieveTrackingMeasurements(String trackingId, String[] columns) {
        SQLiteDatabase db = ensureDatabase();
        return db.query(DatabaseHelper.TABLE_MEASUREMENTS, columns, DatabaseHelper.COL_MEASUREMENTS_TRACKING_ID + " = ?", new String[]{trackingId}, null, null, DatabaseHelper.COL_MEASUREMENTS_MEASURED_AT + " DESC");
    }

    /**
     * Requires both the row id and the API id. It writes synced = 1 together with api_id, so a row
     * marked synced always carries the API id it was uploaded under. Returns false only when no
     * row matched. Two or more matched rows are logged but still count as success, and only then
     * is the in-memory flag set.
     */
    public boolean setMeasurementSynced(Measurement measurement) {
        if (measurement == null) {
            throw new IllegalArgumentException("Measurement cannot be null");
        }
        if (measurement.getId() == null) {
            throw new IllegalArgumentException("Measurement database ID cannot be null");
        }
        if (measurement.getApiId() == null) {
            throw new IllegalArgumentException("Measurement API ID cannot be null");
        }
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COL_MEASUREMENTS_SYNCED, true);
        values.put(DatabaseHelper.COL_MEASUREMENTS_API_ID, measurement.getApiId());
        // The row id is a number appended straight into the WHERE clause, so no bind arguments are
        // passed.
        int numRowsUpdated = ensureDatabase().update(DatabaseHelper.TABLE_MEASUREMENTS, values, DatabaseHelper.COL_MEASUREMENTS_ID + "=" + measurement.getId(), null);
        if (numRowsUpdated <= 0) {
            Log.w(TAG, "Measurement " + measurement.getId() + " could not be marked as uploaded with API ID " + measurement.getApiId());
            return false;
        }
        if (numRowsUpdated >= 2) {
            Log.w(TAG, "Multiple measurements (" + numRowsUpdated + ") were unexpectedly marked as uploaded with API ID " + measurement.getApiId());
        } else {
            Log.d(TAG, "Measurement " + measurement.getId() + " was successfully updated with API ID " + measurement.getApiId());
        }
        measurement.setSynced(true);
        return true;
    }

    /**
     * Writes the measurement's current shared flag, so it handles unsharing as well as sharing. In
     * both cases synced goes back to 0, which makes retrieveNextUnsyncedMeasurement return this
     * row again later.
     */
    public boolean setMeasurementShared(Measurement measurement) {
        if (measurement == null) {
            throw new IllegalArgumentException("Measurement cannot be null");
        }
        if (measurement.getId() == null) {
            throw new IllegalArgumentException("Measurement database ID cannot be null");
        }
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COL_MEASUREMENTS_SYNCED, false); /* will have to upload measurement again */
        values.put(DatabaseHelper.COL_MEASUREMENTS_SHARED, measurement.isShared() ? 1 : 0);
        int numRowsUpdated = ensureDatabase().update(DatabaseHelper.TABLE_MEASUREMENTS, values, DatabaseHelper.COL_MEASUREMENTS_ID + "=" + measurement.getId(), null);
        if (numRowsUpdated <= 0) {
            Log.w(TAG, "Measurement " + measurement.getId() + " could not be set to shared " + measurement.isShared());
            return false;
        }
        if (numRowsUpdated >= 2) {
            Log.w(TAG, "Multiple measurements (" + numRowsUpdated + ") were unexpectedly set to shared " + measurement.isShared());
        } else {
            Log.d(TAG, "Measurement " + measurement.getId() + " was successfully updated to shared " + measurement.isShared());
        }
        measurement.setSynced(false);
        return true;
    }

    /**
     * Shares every not-yet-shared measurement of one tracking and returns how many rows changed; 0
     * is logged but is not an error. Rows that are already shared keep their synced flag, and so
     * are not uploaded again. For example, a tracking with 5 measurements, 2 of them already
     * shared, returns 3. Rows whose shared is NULL do not match the "= 0" test.
     */
    public int setTrackingMeasurementsShared(String trackingApiId) {
        if (trackingApiId == null) {
            throw new IllegalArgumentException("Tracking ID cannot be null");
        }
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COL_MEASUREMENTS_SYNCED, false); /* will have to upload measurements again */
        values.put(DatabaseHelper.COL_MEASUREMENTS_SHARED, true);
        int numRowsUpdated = ensureDatabase().update(DatabaseHelper.TABLE_MEASUREMENTS, values, DatabaseHelper.COL_MEASUREMENTS_TRACKING_ID + " = ? AND " + DatabaseHelper.COL_MEASUREMENTS_SHARED + " = ?", new String[]{trackingApiId, Integer.toString(0)});
        if (numRowsUpdated <= 0) {
            Log.w(TAG, "No measurements were shared for tracking " + trackingApiId);
        } else {
            Log.d(TAG, numRowsUpdated + " measurements were shared for tracking " + trackingApiId);
        }
        return numRowsUpdated;
    }

    /**
     * Returns false only when no row had this id; a count of 2 or more is logged but still returns
     * true.
     */
    public boolean deleteMeasurement(long id) {
        int numRowsDeleted = ensureDatabase().delete(DatabaseHelper.TABLE_MEASUREMENTS, DatabaseHelper.COL_MEASUREMENTS_ID + " = ?", new String[]{Long.toString(id)});
        if (numRowsDeleted <= 0) {
            Log.w(TAG, "No measurement deleted with ID " + id);
            return false;
        } else if (numRowsDeleted >= 2) {
            Log.w(TAG, "Multiple measurements (" + numRowsDeleted + ") were unexpectedly deleted with ID " + id);
        } else {
            Log.i(TAG, "Measurement with ID " + id + " was successfully deleted");
        }
        return true;
    }

    /**
     * Same pattern as createMeasurement. Here the long row id is kept whole in the tracking.
     */
    public boolean createTracking(Tracking tracking) {
        if (tracking == null) {
            throw new IllegalArgumentException("Tracking cannot be null");
        }
        /* insert */
        long id = ensureDatabase().insert(DatabaseHelper.TABLE_TRACKINGS, null, tracking.toContentValues());
        if (id == -1) {
            Log.w(TAG, "Tracking could not be inserted into the database");
            return false;
        }
        Log.d(TAG, "Tracking " + id + " successfully saved to the database");
        tracking.setId(id);
        return true;
    }

    /**
     * _id is the primary key, so at most one row comes back even without a limit; null means there
     * is no such tracking.
     */
    public Tracking retrieveTracking(long id) {
        SQLiteDatabase db = ensureDatabase();
        Cursor cursor = db.query(DatabaseHelper.TABLE_TRACKINGS, null, DatabaseHelper.COL_TRACKINGS_ID + " = ?", new String[]{Long.toString(id)}, null, null, null);
        Tracking tracking = null;
        if (cursor.moveToFirst()) {
            tracking = Tracking.fromCursor(cursor);
        }
        cursor.close();
        return tracking;
    }

    /**
     * Newest tracking first, by started_at as text; the caller must close the cursor.
     */
    public Cursor retrieveAllTrackings(String[] columns) {
        SQLiteDatabase db = ensureDatabase();
        return db.query(DatabaseHelper.TABLE_TRACKINGS, columns, null, null, null, null, DatabaseHelper.COL_TRACKINGS_STARTED_AT + " DESC");
    }

    /**
     * The tracking's count goes up first (null counts as 0, so the first call sets it to 1).
     * Distance is only added when both the new measurement and the tracking's last position have
     * coordinates, so the first located measurement just records a position. Example: last point
     * (46.000, 7.0), new point (46.001, 7.0), about 111 m apart; a total of 500 becomes about 611.
     * Measurements without coordinates only raise the count. measurement is used without a null
     * check, so it must not be null.
     */
    public boolean updateTrackingWithMeasurement(Tracking tracking, Measurement measurement) {
        if (tracking == null) {
            throw new IllegalArgumentException("Tracking cannot be null");
        }
        tracking.setMeasurementsCount(tracking.getMeasurementsCount() != null ? (tracking.getMeasurementsCount() + 1) : 1);
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COL_TRACKINGS_MEASUREMENTS_COUNT, tracking.getMeasurementsCount());
        if (measurement.getLatitude() != null && measurement.getLongitude() != null) {
            if (tracking.getLastLatitude() != null && tracking.getLastLongitude() != null) {
                float[] distance = new float[1];
                // With a one-element array, Location.distanceBetween fills in only the distance in
                // meters; bearings would need a longer array.
                Location.distanceBetween(tracking.getLastLatitude(), tracking.getLastLongitude(), measurement.getLatitude(), measurement.getLongitude(), distance);
                double distanceM = distance[0];
                if (tracking.getTotalDistance() != null) {
                    // A null total counts as 0, so the first leg becomes the whole total.
                    double previousDistanceM = tracking.getTotalDistance();
                    distanceM += previousDistanceM;
                }
                tracking.setTotalDistance(distanceM);
                Log.d(TAG, "Previous location was " + tracking.getLastLongitude() + ", " + tracking.getLastLatitude());
                Log.d(TAG, "New location is " + measurement.getLongitude() + ", " + measurement.getLatitude());
                Log.d(TAG, "Additional distance is " + (double) distance[0] + "m");
                Log.d(TAG, "Total tracking distance is now " + tracking.getTotalDistance());
                values.put(DatabaseHelper.COL_TRACKINGS_TOTAL_DISTANCE, tracking.getTotalDistance());
            }
            // The last position moves to every located measurement, even when no distance was
            // added, so the next leg starts from here.
            tracking.setLastLatitude(measurement.getLatitude());
            tracking.setLastLongitude(measurement.getLongitude());
            values.put(DatabaseHelper.COL_TRACKINGS_LAST_LATITUDE, tracking.getLastLatitude());
            values.put(DatabaseHelper.COL_TRACKINGS_LAST_LONGITUDE, tracking.getLastLongitude());
        }
        // Only the columns put into values change; a measurement without coordinates updates just
        // measurements_count.
        int numRowsUpdated = ensureDatabase().update(DatabaseHelper.TABLE_TRACKINGS, values, DatabaseHelper.COL_TRACKINGS_ID + "=" + tracking.getId(), null);
        if (numRowsUpdated <= 0) {
            Log.w(TAG, "Tracking " + tracking.getId() + " could not be updated with measurements count " + tracking.getMeasurementsCount());
            return false;
        }
        if (numRowsUpdated >= 2) {
            Log.w(TAG, "Multiple trackings (" + numRowsUpdated + ") were unexpectedly updated with measurements count " + tracking.getMeasurementsCount());
        } else {
            Log.d(TAG, "Tracking " + tracking.getId() + " was successfully updated with measurements count " + tracking.getMeasurementsCount());
        }
        return true;
    }

    public boolean setTrackingEndedAt(Tracking tracking) {
        if (tracking == null) {
            throw new IllegalArgumentException("Tracking cannot be null");
        }
        // The end time is always the current time, not a time passed in, and is stored as ISO 8601
        // text through DateUtils.
        tracking.setEndedAt(new Date());
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COL_TRACKINGS_ENDED_AT, DateUtils.toIso8601(tracking.getEndedAt()));
        int numRowsUpdated = ensureDatabase().update(DatabaseHelper.TABLE_TRACKINGS, values, DatabaseHelper.COL_TRACKINGS_ID + "=" + tracking.getId(), null);
        if (numRowsUpdated <= 0) {
            Log.w(TAG, "Tracking " + tracking.getId() + " could not be updated with ended at " + tracking.getEndedAt());
            return false;
        }
        if (numRowsUpdated >= 2) {
            Log.w(TAG, "Multiple trackings (" + numRowsUpdated + ") were unexpectedly updated with ended at " + tracking.getEndedAt());
        } else {
            Log.d(TAG, "Tracking " + tracking.getId() + " was successfully updated with ended at " + tracking.getEndedAt());
        }
        return true;
    }

    /**
     * Looks up the tracking's API id first, because measurements are linked by that id and the
     * tracking row must still exist to read it. Returns false before deleting anything if the
     * tracking is missing or has no API id. Its measurements are then deleted, then the tracking
     * row. A tracking with no measurements deletes 0 of them and still goes on.
     */
    public boolean deleteTracking(long id) {
        SQLiteDatabase db = ensureDatabase();
        // ensureDatabase returns the same connection as db, so both calls use one database.
        Cursor cursor = ensureDatabase().query(DatabaseHelper.TABLE_TRACKINGS, new String[]{DatabaseHelper.COL_TRACKINGS_ID, DatabaseHelper.COL_TRACKINGS_API_ID}, DatabaseHelper.COL_TRACKINGS_ID + " = ?", new String[]{Long.toString(id)}, null, null, null);
        Tracking tracking = null;
        if (cursor.moveToFirst()) {
            tracking = Tracking.fromCursor(cursor);
        }
        cursor.close();
        if (tracking == null) {
            Log.w(TAG, "No tracking found with ID " + id);
            return false;
        }
        if (tracking.getApiId() == null) {
            Log.w(TAG, "Could not find API ID of tracking with ID " + id);
            return false;
        }
        /* delete measurements first */
        int numMeasurementsDeleted = db.delete(DatabaseHelper.TABLE_MEASUREMENTS,DatabaseHelper.COL_MEASUREMENTS_TRACKING_ID + " = ?", new String[]{tracking.getApiId()});
        Log.i(TAG, numMeasurementsDeleted + " measurements were deleted for tracking with ID " + id + " (API ID " + tracking.getApiId() + ")");
        /* delete tracking */
        int numRowsDeleted = db.delete(DatabaseHelper.TABLE_TRACKINGS, DatabaseHelper.COL_TRACKINGS_ID + " = ?", new String[]{Long.toString(id)});
        if (numRowsDeleted <= 0) {
            Log.w(TAG, "No tracking deleted with ID " + id);
            return false;
        } else if (numRowsDeleted >= 2) {
            Log.w(TAG, "Multiple trackings (" + numRowsDeleted + ") were unexpectedly deleted with ID " + id);
        } else {
            Log.i(TAG, "Tracking with ID " + id + " was successfully deleted");
        }
        return true;
    }

    /**
     * Can be called more than once. Any later call to another method reopens the database through
     * ensureDatabase.
     */
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * The first call runs getWritableDatabase, which may create or upgrade the file through
     * DatabaseHelper and throws if the database cannot be opened.
     */
    private SQLiteDatabase ensureDatabase() {
        if (database == null) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

}
