/*
 * Creates and opens a separate SQLite database file that holds a single grid table. Each row pairs
 * an integer latitude and longitude with a double offset. SQLiteOpenHelper calls onCreate once for
 * a new file, which builds the table. onUpgrade changes nothing, so tables on existing installs
 * keep their current shape.
 */
package ch.galmevel.windooble.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ch.galmevel.windooble.android.Application;

public class Egm96GridDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = Application.TAG_PREFIX + Egm96GridDatabaseHelper.class.getSimpleName();
    /**
     * onUpgrade has no steps, so raising this value alone leaves existing tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_EGM96_GRID = "egm96_grid";
    public static final String COL_EGM96_GRID_LATITUDE = "grid_latitude";
    public static final String COL_EGM96_GRID_LONGITUDE = "grid_longitude";
    /**
     * The name "offset" is used in the DDL exactly as written.
     */
    public static final String COL_EGM96_GRID_OFFSET = "offset";

    public Egm96GridDatabaseHelper(Context context) {
        super(context, "skywatchbl-egm96", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createEgm96GridTable(db);
        Log.d(TAG, "Database created (version " + DATABASE_VERSION + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /* no migration required */
        Log.i(TAG, "Database migrated from version " + oldVersion + " to " + newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Log.d(TAG, "Database opened (version " + DATABASE_VERSION + ")");
    }

    private void execSql(SQLiteDatabase db, String sql) {
        Log.d(TAG, "Executing SQL: " + sql);
        db.execSQL(sql);
    }

    /**
     * The table declares no key or uniqueness, so duplicate latitude/longitude pairs can be
     * stored, and lookups have no index to use.
     */
    private void createEgm96GridTable(SQLiteDatabase db) {
        StringBuilder b = new StringBuilder();
        b.append("CREATE TABLE ");
        b.append(TABLE_EGM96_GRID);
        b.append(" (");
        b.append(COL_EGM96_GRID_LATITUDE);
        b.append(" INT, ");
        b.append(COL_EGM96_GRID_LONGITUDE);
        b.append(" INT, ");
        b.append(COL_EGM96_GRID_OFFSET);
        b.append(" DOUBLE);");
        execSql(db, b.toString());
    }

}
