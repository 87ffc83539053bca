/*
 * Reads and bulk-loads the egm96_grid table through the shared Egm96Database helper. Bulk loads go
 * through runInTransaction, which passes the caller's OffsetBatch an OffsetInserter bound to the
 * open transaction. The batch inserts rows with it and may commit partway with
 * commitAndRestartTransaction, and a false result wipes the table. findOffset and hasOffsets read
 * single values, and the cached connection is reopened on demand after close.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class Egm96Store
{
    private static final String TAG = Egm96Store.class.getSimpleName();

    private Egm96Database helper;
    private SQLiteDatabase database;

    public Egm96Store(Context context)
    {
        helper = Egm96Database.getInstance(context.getApplicationContext());
    }

    /**
     * Reuses the cached connection while it is open. If it was closed elsewhere, a new writable
     * one is fetched from the helper.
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

    public void close()
    {
        if (database != null)
        {
            database.close();
            database = null;
        }
    }

    /**
     * A batch that returns true commits the last open transaction. A false result rolls that
     * transaction back and then deletes every row, including rows already committed by
     * commitAndRestartTransaction. If apply throws, the finally block still closes the statement
     * and ends the transaction, and the exception propagates without the delete.
     */
    public boolean runInTransaction(OffsetBatch batch)
    {
        SQLiteDatabase db = getDatabase();

        db.beginTransaction();
        OffsetInserter offsetInserter = new OffsetInserter(db);
        boolean batchResult = false;
        try
        {
            batchResult = batch.apply(offsetInserter);
            if (batchResult)
            {
                db.setTransactionSuccessful();
            }
        }
        finally
        {
            // The compiled insert is closed before the transaction ends, whichever way the batch
            // finished.
            offsetInserter.statement.close();
            db.endTransaction();
        }
        if (!batchResult)
        {
            deleteAllOffsets();
        }
        return (batchResult);
    }

    public boolean deleteAllOffsets()
    {
        int result = getDatabase().delete("egm96_grid", null, null);
        Log.i(TAG, result + " EGM96 offsets were deleted");
        return (true);
    }

    public boolean hasOffsets()
    {
        long result = DatabaseUtils.queryNumEntries(getDatabase(), "egm96_grid");
        return (result >= 1);
    }

    /**
     * Returns null when no row matches or the offset column is absent. Otherwise it returns the
     * offset of the first matching row, since the query is limited to one row.
     */
    public Double findOffset(int gridLatitude, int gridLongitude)
    {
        Cursor cursor = getDatabase().query("egm96_grid", new String[]{ "offset" }, "grid_latitude = ? AND grid_longitude = ?", new String[]{ Integer.toString(gridLatitude), Integer.toString(gridLongitude) }, null, null, null, Integer.toString(1));

        if (!cursor.moveToFirst())
        {
            cursor.close();
            return (null);
        }

        int index = cursor.getColumnIndex("offset");
        if (index < 0)
        {
            cursor.close();
            return (null);
        }

        double result = cursor.getDouble(index);
        cursor.close();
        return (result);
    }

    public static interface OffsetBatch
    {
        public boolean apply(OffsetInserter inserter);
    }

    public static class OffsetInserter
    {
        private SQLiteDatabase database;
        private SQLiteStatement statement;

        public OffsetInserter(SQLiteDatabase database)
        {
            this.database = database;
            this.statement = database.compileStatement("INSERT INTO egm96_grid (grid_latitude, grid_longitude, offset) VALUES (?, ?, ?)");
        }

        public void insertOffset(int gridLatitude, int gridLongitude, double offset)
        {
            statement.clearBindings();
            statement.bindLong(1, gridLatitude);
            statement.bindLong(2, gridLongitude);
            statement.bindDouble(3, offset);
            statement.execute();
        }

        /**
         * Ends the current transaction as successful and opens a new one at once, so the
         * endTransaction in runInTransaction still has a transaction to close.
         */
        public void commitAndRestartTransaction()
        {
            database.setTransactionSuccessful();
            database.endTransaction();
            database.beginTransaction();
        }
    }
}
