package ch.galmevel.windooble.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * {@link SQLiteDatabase} manager for the EGM96 grid.
 */
public class Egm96GridDatabaseManager {
	/**
	 * String to identify this class in the LogCat mechanism.
	 */
	private static final String TAG = DatabaseManager.class.getSimpleName();

	/**
	 * {@link Egm96GridDatabaseHelper} used by this instance of {@link Egm96GridDatabaseManager} to maintain the {@link SQLiteDatabase}.
	 */
	private Egm96GridDatabaseHelper helper;

	/**
	 * {@link SQLiteDatabase} managed by this instance of {@link Egm96GridDatabaseManager}.
	 */
	private SQLiteDatabase database;

	/**
	 * Interface to perform the EGM96 grid creation in an SQLite transaction.
	 * @see {@link Egm96GridDatabaseManager#createEgm96Grid(Egm96GridCreation)}
	 */
	public interface Egm96GridCreation {

		/**
		 * Create the EGM96 grid using the given inserts.
		 * @param inserts {@link Egm96GridInserts} used to insert the EGM96 offsets.
		 * @return True if the creation succeeded, false otherwise.
		 */
		public boolean create(Egm96GridInserts inserts);
	}

	/**
	 * Perform the EGM96 grid creation by executing a transaction on the SQLite database.
	 * @param creation {@link Egm96GridCreation} to perform in a transaction.
	 * @return True if the transaction is successful, false otherwise.
	 */
	public boolean createEgm96Grid(Egm96GridCreation creation) {
		// Get the database.
		SQLiteDatabase database = ensureDatabase();

		// Begin a new SQLite transaction.
		database.beginTransaction();

		boolean created = false;
		Egm96GridInserts inserts = null;
		try {
			// Create the EGM96 grid.
			inserts = new Egm96GridInserts(database);
			created = creation.create(inserts);

			// True: the transaction was successful.
			if(created)
				// All went well, set the transaction successful otherwise any changes will be rolled back.
				database.setTransactionSuccessful();
		} finally {
			if(inserts != null)
				inserts.statement.close();
			// End the transaction.
			database.endTransaction();
		}

		// False: the transaction failed: delete all the EGM96 offsets.
		if(!created)
			deleteEgm96Grid();

		// When create returns false, the transaction ends without being marked successful. Its
		// uncommitted inserts are rolled back and the delete above removes any committed batches.
		return created;
	}

	/**
	 * Check whether the EGM96 grid has been created in the database.
	 * @return True if the grid has been created, false otherwise.
	 */
	public boolean isEgm96GridCreated() {
		// Any single row counts as created; the count is not compared with a full grid size.
		return DatabaseUtils.queryNumEntries(ensureDatabase(), "egm96_grid") >= 1L;
	}

	/**
	 * Delete all the EGM96 offsets in the grid.
	 * @return True if the deletion succeed, false otherwise.
	 */
	public boolean deleteEgm96Grid() {
		// Delete all the EGM96 offsets.
		int deleted = ensureDatabase().delete("egm96_grid", null,null);

		Log.i(TAG, Integer.toString(deleted) + " EGM96 offsets were deleted");

		// Always returns true; the number of deleted rows only goes to the log.
		return true;
	}

	/**
	 * Retrieve an EGM96 offset from the grid.
	 * @param gridLatitude Latitude index.
	 * @param gridLongitude Longitude index.
	 * @return The EGM96 offset.
	 */
	public Double retrieveEgm96GridOffset (int gridLatitude, int gridLongitude) {
		// Local variables.
			Cursor cursor;
		double offset;

		// Recall the EGM96 offset from database.
		cursor = ensureDatabase().query(
			"egm96_grid", new String[]{"offset"},
			"grid_latitude = ? AND grid_longitude = ?",
			new String[]{ Integer.toString(gridLatitude), Integer.toString(gridLongitude)}, null, null, null,
                Integer.toString(1));

        // False: No offset.
        if(!cursor.moveToFirst()) {
            cursor.close();
            // Null, not zero, means no row exists for this index pair.
            return null;
        }

        // Read the EGM96 offset.
        int offsetIndex = cursor.getColumnIndex("offset");

        // Verify that there is an EGM offset.
        if(offsetIndex < 0) {
            // No offset.
            cursor.close();
            // getColumnIndex returns -1 when the result has no such column.
            return null;
        }

        offset = cursor.getDouble(offsetIndex);

        // Close the cursor.
        cursor.close();

		return offset;
	}

	/**
	 * Initialize a new instance of {@link Egm96GridDatabaseManager}.
	 * @param context {@link Context} from which this method is called.
	 */
	public Egm96GridDatabaseManager(Context context) {
		// Get the database helper belonging to the application.
		helper = new Egm96GridDatabaseHelper(context.getApplicationContext());
	}

	/**
	 * Close this instance of {@link Egm96GridDatabaseManager} and make it unusable for future requests.
	 */
	public void close() {
		// Resetting to null lets a later call reopen the database through ensureDatabase.
		if(database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * Ensure that, for this instance of {@link Egm96GridDatabaseManager}, the database is opened for writing.
	 */
	private SQLiteDatabase ensureDatabase() {
		// The database is opened lazily on first use and kept for all later calls.
		if(database == null)
			database = helper.getWritableDatabase();

		return database;
	}

	/**
	 * Performs database inserts/updates/deletions related to saving an EGM96 grid to the
	 * database.
	 */
	public static class Egm96GridInserts {
		private SQLiteDatabase database;
		private SQLiteStatement statement;

		public Egm96GridInserts(SQLiteDatabase database) {
			this.database = database;
			// Compiled once, so each insert only rebinds its three parameters.
			this.statement = database.compileStatement(INSERT_SQL);
		}

		/**
		 * Insert an EGM96 offset for given latitude and longitude indexes.
		 * @param latitude EGM96 grid latitude index.
		 * @param longitude EGM96 grid longitude index.
		 * @param offset EGM96 offset.
		 */
		public void insert (int latitude, int longitude, double offset){
			statement.clearBindings();
			// Parameter indexes are 1-based and follow the column order of INSERT_SQL.
			statement.bindLong(1, latitude);
			statement.bindLong(2, longitude);
			statement.bindDouble(3, offset);
			statement.execute();
		}

		/**
		 * Commit the current transaction and start a new one instead.
		 */
		public void startNewTransaction(){
			// Rows inserted so far are committed and survive a later rollback, which only covers
			// the new transaction. Requires the transaction begun by createEgm96Grid to be open.
			database.setTransactionSuccessful();
			database.endTransaction();
			database.beginTransaction();
		}

		private static final String INSERT_SQL = "INSERT INTO egm96_grid (grid_latitude, grid_longitude, offset) VALUES (?, ?, ?)";
	}

}
