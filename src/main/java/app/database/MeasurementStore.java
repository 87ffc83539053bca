/*
 * Persists measurements and trackings in the shared WindoobleDatabase and updates the matching
 * in-memory objects along with each write. A measurement belongs to a tracking through its
 * tracking_id column, which holds the tracking's api_id rather than its row _id. Sync state lives
 * in each measurement's synced flag. getUnsyncedMeasurements hands out the oldest pending rows and
 * markMeasurementsSynced sets the flag, while sharing a measurement or a tracking's measurements
 * clears it so those rows come back from getUnsyncedMeasurements. Methods that return a Cursor
 * leave closing it to the caller, and the others close their cursors themselves.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.measuring.Measurement;

import app.measurement.MeasurementSession;
import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MeasurementStore
{
    private static final String TAG       =    Application.PACKAGE_PREFIX + MeasurementStore.class.getSimpleName();

    private WindoobleDatabase helper;
    private SQLiteDatabase database;

    public MeasurementStore(Context context)
    {
        helper = WindoobleDatabase.getInstance(context.getApplicationContext());
    }

    /**
     * Reuses the cached connection while it is open, and otherwise fetches a new writable one from
     * the singleton helper.
     */
    private SQLiteDatabase getDatabase()
    {
        if (database != null && !database.isOpen())
        {
            database = null;
        }

        if (database == null)
        {
            database = helper.getWritableDatabase();
        }

        return (database);
    }

    /**
     * Drops the cached reference, so the next query method reopens the database through
     * getDatabase.
     */
    public void close()
    {
        if (database != null)
        {
            database.close();
            database = null;
        }
    }

    /**
     * Counts every row whose synced column is 0, without the 250-row cap that
     * getUnsyncedMeasurements applies.
     */
    public int countUnsynced()
    {
        String selection = "synced = ?";
        String[] selectionArgs = new String[]{ "0" };
        return ((int) DatabaseUtils.queryNumEntries(getDatabase(), "measurements", selection, selectionArgs));
    }

    /**
     * Throws on null input. insert reports failure as -1, and the measurement is then left
     * unchanged. On success the new row id is narrowed to int and stored on the measurement, where
     * markMeasurementShared later requires it.
     */
    public boolean insertMeasurement(Measurement measurement)
    {
        if (measurement == null)
        {
            throw new IllegalArgumentException("Measurement cannot be null");
        }

        ContentValues contentValues = measurement.toContentValues();
        long result = getDatabase().insert("measurements", null, contentValues);
        if (result == -1)
        {
            Log.w(TAG, "Measurement could not be inserted into the database");
            return (false);
        }

        Log.d(TAG, "Measurement " + result + " successfully saved to the database");
        measurement.setRecordId((int)result);
        return (true);
    }

    /**
     * Same contract as insertMeasurement, except that the row id is kept as a long on the session.
     */
    public boolean insertTracking(MeasurementSession tracking)
    {
        if (tracking == null)
        {
            throw new IllegalArgumentException("Tracking cannot be null");
        }

        ContentValues contentValues = tracking.toContentValues();
        long result = getDatabase().insert("trackings", null, contentValues);
        if (result == -1)
        {
            Log.w(TAG, "Tracking could not be inserted into the database");
            return (false);
        }

        Log.d(TAG, "Tracking " + result + " successfully saved to the database");
        tracking.setId(result);
        return (true);
    }

    /**
     * Returns true when at least one row was removed and false when none was. Removing more than
     * one row is only logged as a warning.
     */
    public boolean deleteMeasurement(long id)
    {
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{ Long.toString(id) };
        int result = getDatabase().delete("measurements", selection, selectionArgs);

        if (result <= 0)
        {
            Log.w(TAG, "No measurement deleted with ID " + id);
            return (false);
        }
        else if (result >= 2)
        {
            Log.w(TAG, "Multiple measurements (" + result + ") were unexpectedly deleted with ID " + id);
        }
        else
        {
            Log.i(TAG, "Measurement with ID " + id + " was successfully deleted");
        }

        return (true);
    }

    /**
     * Deletes the tracking's measurements first, matched by its api_id, and then the tracking row
     * itself. A missing tracking or a null api_id returns false before anything is deleted. The
     * boolean reflects only the tracking delete, so measurements may already be gone when it is
     * false.
     */
    public boolean deleteTracking(long id)
    {
        SQLiteDatabase database = getDatabase();

        // Fetch tracking to get API ID
        Cursor cursor = getDatabase().query("trackings", new String[]{"_id", "api_id"}, "_id = ?", new String[]{ Long.toString(id) }, null, null, null);
        if (!cursor.moveToFirst())
        {
            cursor.close();
            Log.w(TAG, "No tracking found with ID " + id);
            return (false);
        }

        // Only _id and api_id were selected, so the session built here carries just those two
        // values.
        MeasurementSession tracking = MeasurementSession.fromCursor(cursor);
        cursor.close();

        if (tracking.getApiId() == null)
        {
            Log.w(TAG, "Could not find API ID of tracking with ID " + id);
            return (false);
        }

        int result = database.delete("measurements", "tracking_id = ?", new String[]{ tracking.getApiId() });
        Log.i(TAG, result + " measurements were deleted for tracking with ID " + id + " (API ID " + tracking.getApiId() + ")");

        result = database.delete("trackings", "_id = ?", new String[]{ Long.toString(id) });

        if (result <= 0)
        {
            Log.w(TAG, "No tracking deleted with ID " + id);
            return (false);
        }
        else if (result >= 2)
        {
            Log.w(TAG, "Multiple trackings (" + result + ") were unexpectedly deleted with ID " + id);
        }
        else
        {
            Log.i(TAG, "Tracking with ID " + id + " was successfully deleted");
        }

        return (true);
    }

    /**
     * Returns an open cursor over all trackings, newest started_at first, which the caller must
     * close. A null projection selects every column.
     */
    public Cursor queryTrackings(String[] projection)
    {
        Cursor cursor = getDatabase().query("trackings", projection, null, null, null, null, "started_at DESC");
        return (cursor);
    }

    /**
     * Returns null when no row has this id, and the cursor is closed on both paths.
     */
    public Measurement findMeasurement(int id)
    {
        Cursor cursor = getDatabase().query("measurements", null, "_id = ?", new String[]{ Integer.toString(id) }, null, null, null, "1");
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return (null);
        }

        Measurement measurement = Measurement.fromCursor(cursor);
        cursor.close();
        return (measurement);
    }

    /**
     * Returns an open cursor over measurements that belong to no tracking, newest first, and the
     * caller must close it.
     */
    public Cursor queryUnassignedMeasurements(String[] projection)
    {
        Cursor measurements = getDatabase().query("measurements", projection, "tracking_id IS NULL", null, null, null, "measured_at DESC");
        return (measurements);
    }

    public MeasurementSession findTracking(long id)
    {
        Cursor cursor = getDatabase().query("trackings", null, "_id = ?", new String[]{ Long.toString(id) }, null, null, null);
        if (!cursor.moveToFirst())
        {
            cursor.close();
            return (null);
        }

        MeasurementSession tracking = MeasurementSession.fromCursor(cursor);
        cursor.close();
        return (tracking);
    }

    /**
     * Matches tracking_id against the tracking's api_id, not its row _id, because that is what the
     * measurements table stores.
     */
    public Cursor queryMeasurementsByTracking(String trackingApiId, String[] fields)
    {
        Cursor measurements = getDatabase().query("measurements", fields, "tracking_id = ?", new String[]{ trackingApiId }, null, null, "measured_at DESC");
        return (measurements);
    }

    /**
     * Returns at most 250 rows with synced = 0, oldest measured_at first, as Measurement objects
     * in a raw List. The list is empty when nothing is pending.
     */
    public List getUnsyncedMeasurements()
    {
        List measurements = new ArrayList();
        Cursor cursor = getDatabase().query("measurements", null, "synced = ?", new String[]{ "0" }, null, null, "measured_at ASC", String.valueOf(250));

        if (cursor.moveToFirst())
        {
            do
            {
                Measurement measurement = Measurement.fromCursor(cursor);
                measurements.add(measurement);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        return (measurements);
    }
    
    /**
     * Requires a measurement that was already saved, with a non-null record id, and throws
     * otherwise. Writes the object's shared flag as 1 or 0 and resets synced so the row returns
     * from getUnsyncedMeasurements. The object's own synced flag is cleared only when the update
     * matched a row.
     */
    public boolean markMeasurementShared(Measurement measurement)
    {
        if (measurement == null)
        {
            throw new IllegalArgumentException("Measurement cannot be null");
        }

        if (measurement.getRecordId() == null)
        {
            throw new IllegalArgumentException("Measurement database ID cannot be null");
        }

        ContentValues contentValues = new ContentValues();
        // The boolean false is stored as 0, which is what the synced = "0" filters elsewhere
        // match.
        contentValues.put("synced", false);
        contentValues.put("shared", measurement.isShared() ? 1 : 0);

        int result = getDatabase().update("measurements", contentValues, "_id=" + measurement.getRecordId(), null);
        if (result <= 0)
        {
            Log.w(TAG, "Measurement " + measurement.getRecordId() + " could not be set to shared " + measurement.isShared());
            return (false);
        }
        else if (result >= 2)
        {
            Log.w(TAG, "Multiple measurements (" + result + ") were unexpectedly set to shared " + measurement.isShared());
        }
        else
        {
            Log.d(TAG, "Measurement " + measurement.getRecordId() + " was successfully updated to shared " + measurement.isShared());
        }

        measurement.setSynced(false);
        return (true);
    }

    /**
     * Builds one IN clause with a placeholder for each measurement that has a record id and
     * updates them all in a single statement. Measurements without an id are left out of the SQL
     * but are still marked synced in memory. Always returns true: the updated-row count is not
     * checked, and an empty id list skips the update.
     */
    public boolean markMeasurementsSynced(List measurements)
    {
        // Mark all as synced
        ContentValues contentValues = new ContentValues();
        contentValues.put("synced", true);

        List measurementIds = new ArrayList();
        for (Iterator i = measurements.iterator(); i.hasNext();)
        {
            Measurement measurement = (Measurement)i.next();
            if (measurement.getRecordId() != null)
            {
                measurementIds.add(String.valueOf(measurement.getRecordId()));
            }
        }

        if (!measurementIds.isEmpty())
        {
            StringBuilder placeholders = new StringBuilder("_id in (");
            // Appends n-1 copies of "?," and then a closing "?)", so three ids give "_id in
            // (?,?,?)" and one id gives "_id in (?)".
            for (int i = 0; i < measurementIds.size() - 1; i++)
            {
                placeholders.append("?,");
            }
            placeholders.append("?)");
            getDatabase().update("measurements", contentValues, placeholders.toString(), (String[]) measurementIds.toArray(new String[0]));
        }

        Log.d(TAG, "Measurements (" + measurementIds + ") were successfully synced");

        for (Iterator i = measurements.iterator(); i.hasNext();)
        {
            ((Measurement)i.next()).setSynced(true);
        }

        return (true);
    }

    /**
     * Sets endedAt to the current time on the object before writing it, so the object keeps the
     * new time even when no row is updated and false is returned. The column gets the text form
     * from DateUtils.formatDate.
     */
    public boolean endTracking(MeasurementSession trackingRequest)
    {
        if (trackingRequest == null)
        {
            throw new IllegalArgumentException("Tracking cannot be null");
        }

        trackingRequest.setEndedAt(new Date());

        ContentValues contentValues = new ContentValues();
        contentValues.put("ended_at", DateUtils.formatDate(trackingRequest.getEndedAt()));

        int result = getDatabase().update("trackings", contentValues, "_id=" + trackingRequest.getId(), null);
        if (result <= 0)
        {
            Log.w(TAG, "Tracking " + trackingRequest.getId() + " could not be updated with ended at " + trackingRequest.getEndedAt());
            return (false);
        }
        else if (result >= 2)
        {
            Log.w(TAG, "Multiple trackings (" + result + ") were unexpectedly updated with ended at " + trackingRequest.getEndedAt());
        }
        else
        {
            Log.d(TAG, "Tracking " + trackingRequest.getId() + " was successfully updated with ended at " + trackingRequest.getEndedAt());
        }

        return (true);
    }

    /**
     * Changes only this tracking's measurements that are not yet shared (shared = 0), marking each
     * one shared and unsynced. Returns the number of rows changed, which is 0 when none matched.
     * In-memory Measurement objects are not touched.
     */
    public int markTrackingMeasurementsShared(String trackingApiId)
    {
        if (trackingApiId == null)
        {
            throw new IllegalArgumentException("Tracking ID cannot be null");
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("synced", false);
        contentValues.put("shared", true);

        int result = getDatabase().update("measurements", contentValues, "tracking_id = ? AND shared = ?", new String[]{ trackingApiId, Integer.toString(0) });

        if (result <= 0)
        {
            Log.w(TAG, "No measurements were shared for tracking " + trackingApiId);
        }
        else
        {
            Log.d(TAG, result + " measurements were shared for tracking " + trackingApiId);
        }

        return (result);
    }

    /**
     * Updates the session in memory first and then writes only the changed columns to its row.
     * measurements_count goes from null to 1 or from n to n+1. The location columns are written
     * only when the measurement has both latitude and longitude.
     */
    public boolean addMeasurementToTracking(MeasurementSession tracking, Measurement measurement)
    {
        if (tracking == null)
        {
            throw new IllegalArgumentException("Tracking cannot be null");
        }

        tracking.setMeasurementsCount(tracking.getMeasurementsCount() != null ? tracking.getMeasurementsCount() + 1 : 1);

        ContentValues contentValues = new ContentValues();
        contentValues.put("measurements_count", tracking.getMeasurementsCount());

        if (measurement.getLatitude() != null && measurement.getLongitude() != null)
        {
            // Distance accrues from the second located measurement onward, because the first one
            // only sets last_latitude and last_longitude. For example, a previous point 100 m away
            // raises a total_distance of 250 to 350, and a null total_distance becomes 100.
            if (tracking.getLastLatitude() != null && tracking.getLastLongitude() != null)
            {
                float[] distanceResults = new float[1];
                Location.distanceBetween(tracking.getLastLatitude(), tracking.getLastLongitude(), measurement.getLatitude(), measurement.getLongitude(), distanceResults);
                double additionalDistance = distanceResults[0];
                double totalDistance = tracking.getTotalDistance() != null ? tracking.getTotalDistance() + additionalDistance : additionalDistance;
                tracking.setTotalDistance(totalDistance);

                Log.d(TAG, "Previous location was " + tracking.getLastLongitude() + ", " + tracking.getLastLatitude());
                Log.d(TAG, "New location is " + measurement.getLongitude() + ", " + measurement.getLatitude());
                Log.d(TAG, "Additional distance is " + additionalDistance + "m");
                Log.d(TAG, "Total tracking distance is now " + tracking.getTotalDistance());

                contentValues.put("total_distance", tracking.getTotalDistance());
            }

            // The current point becomes the reference for the next call, so each leg runs between
            // consecutive located measurements.
            tracking.setLastLatitude(measurement.getLatitude());
            tracking.setLastLongitude(measurement.getLongitude());

            contentValues.put("last_latitude", tracking.getLastLatitude());
            contentValues.put("last_longitude", tracking.getLastLongitude());
        }

        int result = getDatabase().update("trackings", contentValues, "_id=" + tracking.getId(), null);

        if (result <= 0)
        {
            Log.w(TAG, "Tracking " + tracking.getId() + " could not be updated with measurements count " + tracking.getMeasurementsCount());
            return (false);
        }
        else if (result >= 2)
        {
            Log.w(TAG, "Multiple trackings (" + result + ") were unexpectedly updated with measurements count " + tracking.getMeasurementsCount());
        }
        else
        {
            Log.d(TAG, "Tracking " + tracking.getId() + " was successfully updated with measurements count " + tracking.getMeasurementsCount());
        }

        return (true);
    }

}
