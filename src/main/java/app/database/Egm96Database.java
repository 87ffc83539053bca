/*
 * Opens one shared SQLite database that holds a single table, egm96_grid, of offsets keyed by
 * integer grid latitude and longitude. Egm96Store gets the helper through getInstance and does all
 * reads and writes through it. The table is created on first open, and the upgrade hook only logs,
 * so the schema stays as created.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.galmevel.windooble.android.Application;

public class Egm96Database extends SQLiteOpenHelper
{
    private static final int    DATABASE_VERSION    =    1;
    private static final String DATABASE_NAME       =    "skywatchbl-egm96";
    private static final String TAG                 =    Application.PACKAGE_PREFIX + Egm96Database.class.getSimpleName();

    /**
     * Set lazily by getInstance and then reused for the life of the process, so every caller
     * shares one helper and its connection.
     */
    private static Egm96Database instance           =    null;

    private Egm96Database(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * No primary key or unique constraint is declared, so inserting the same coordinate pair twice
     * stores two rows.
     */
    private void createGridTable(SQLiteDatabase db)
    {
        executeLogged(db, "CREATE TABLE egm96_grid (" +
                "grid_latitude INT, " +
                "grid_longitude INT, " +
                "offset DOUBLE" +
            ");");
    }

    private void executeLogged(SQLiteDatabase db, String sql)
    {
        Log.d(TAG, "Executing SQL: " + sql);
        db.execSQL(sql);
    }

    /**
     * Keeps only the application context, so the cached helper does not hold on to a caller's
     * activity.
     */
    public static Egm96Database getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new Egm96Database(context.getApplicationContext());
        }

        return (instance);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createGridTable(db);
        Log.d(TAG, "Database created (version " + DATABASE_VERSION + ")");
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        Log.d(TAG, "Database opened (version " + DATABASE_VERSION + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.i(TAG, "Database migrated from version " + oldVersion + " to " + newVersion);
    }
}
