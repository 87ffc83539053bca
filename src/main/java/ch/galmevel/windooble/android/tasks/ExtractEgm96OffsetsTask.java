/*
 * Rebuilds the EGM96 geoid offset grid in the database from a gzip-compressed text asset on a
 * background thread. doInBackground opens the asset as a chain of streams, deletes the old grid,
 * then passes the reader to the database manager wrapped in an Egm96GridCreation. The manager
 * calls its create callback, which runs parseAndSaveOffsets against the inserts object the manager
 * supplies. Parsing turns each accepted line's latitude and longitude into a grid row and column,
 * inserts its undulation, and counts rows in the shared count field. On success the elapsed time
 * is logged and a broadcast announces the new grid; callers read the outcome through isSuccessful,
 * because doInBackground always returns null.
 */
package ch.galmevel.windooble.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.db.Egm96GridDatabaseManager;
import app.util2.AndroidUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.matthiaszimmermann.location.egm96.Geoid;

public class ExtractEgm96OffsetsTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = Application.TAG_PREFIX + ExtractEgm96OffsetsTask.class.getSimpleName();
	
	public static final String EVENT_EGM96_GRID_CREATED = "local.ExtractEgm96OffsetsTask.EVENT_EGM96_GRID_CREATED";	
	
	public final static String FILE_EGM96_OFFSETS = "EGM96complete.dat.compressed";
	
	private Context context;

	private Egm96GridDatabaseManager databaseManager;
	
	/**
	 * Rows inserted so far; parseAndSaveOffsets updates it, and it drives both the success log and
	 * transaction batching.
	 */
	private int count;	
	/**
	 * Set only from the database manager's result; stays false when opening or reading the asset
	 * throws.
	 */
	private boolean successful;
	
	public ExtractEgm96OffsetsTask(Context context) {
		this.context = context;
		databaseManager = new Egm96GridDatabaseManager(context);		
	}		

	@Override
	protected String doInBackground(Void... params) {
		Log.i(TAG, "Extracting EGM96 offsets into the database");
		long before = System.currentTimeMillis();
		
		InputStream is = null;
		GZIPInputStream gis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try {		
			is = context.getAssets().open(FILE_EGM96_OFFSETS);
			gis = new GZIPInputStream(is);
			isr = new InputStreamReader(gis);
			br = new BufferedReader(isr);
			
			// drop the previously saved grid
			clearOffsets();
			
			// create a new grid and save it into the database
			successful = databaseManager.createEgm96Grid(new Egm96GridCreation(br));
			
			if (successful) {
				long duration = System.currentTimeMillis() - before;
				Log.i(TAG, "Successfully extracted " + count + " EGM96 offsets in " + ((double)duration / 1000d) + "s");
			
				AndroidUtils.broadcast(context, EVENT_EGM96_GRID_CREATED);
			}
					
		} catch(IOException x) {
			Log.w(TAG, "Could not decode EGM96 offsets", x);			
		
		} finally {
			try {
				// close the outermost stream that was opened, which also closes the wrapped ones
				if(br != null) {
					br.close();
					
				} else if(isr != null) {
					isr.close();
					
				} else if(gis != null) {
					gis.close();
					
				} else if(is != null){
					is.close();
				}
			} catch (IOException x) {
				Log.w(TAG, "Could not close input stream for " + FILE_EGM96_OFFSETS, x);			
			}	
		}
		
		// Runs after the streams are closed, on success and failure alike; onCancelled also closes
		// the manager.
		databaseManager.close();
		return null;
	}
	
	@Override 
	protected void onCancelled(String result) {
		super.onCancelled(result);
		databaseManager.close();		
	}
	
	public boolean isSuccessful() {
		return successful;
	}
	
	private class Egm96GridCreation implements Egm96GridDatabaseManager.Egm96GridCreation {
		private BufferedReader reader;
		
		public Egm96GridCreation(BufferedReader reader) {
			this.reader = reader;
		}
		
		@Override
		public boolean create(Egm96GridDatabaseManager.Egm96GridInserts inserts) {
			return parseAndSaveOffsets(reader, inserts);
		}
	}
	
	private void clearOffsets() {
		databaseManager.deleteEgm96Grid();
	}	
	
	private boolean parseAndSaveOffsets(BufferedReader br, Egm96GridDatabaseManager.Egm96GridInserts inserts) {
		String line;
		int linecount = 1;
		
		try {
			line = br.readLine();
			
			while(line != null) {
				linecount++;	
				
				if(Geoid.lineIsOk(line)) {
					StringTokenizer st = new StringTokenizer(line);
					
					int tcount = st.countTokens();
					
					// A wrong token count is only logged; the three tokens below are still read.
					if(tcount != 3) {
						Log.w(TAG, "Error on line " + linecount + ": found " + tcount + " tokens (expected 3): '" + line + "'");
					}
					
					// parse coordinates and undulation
					double lat = Double.parseDouble(st.nextToken());		
					double lng = Double.parseDouble(st.nextToken());
					double unu = Double.parseDouble(st.nextToken());

					if(Geoid.latLongOk(lat, lng, linecount)) {
						int row = 0;
						
						// Latitudes of exactly 89.74 and -89.74 map straight to the first and last
						// rows; any other latitude uses the 0.25-degree formula, e.g. lat 45.0
						// gives (90 - 45) / 0.25 - 1 = 179.
						if(lat == 89.74) {
							row = 0;
							
						} else if(lat == -89.74) {
							row = 718;
							
						} else {
							row = (int) ((90.0 - lat) / 0.25) - 1;
						}
						
						// Longitude maps to 0.25-degree columns truncated toward zero, e.g. lng
						// 10.3 gives 41.
						int col = (int)(lng / 0.25);
						
						// Before the insert at count 20000, 40000 and so on a new transaction
						// begins, so no transaction holds more than 20000 rows.
						if(count != 0 && count % 20000 == 0) {
							Log.d(TAG, "Starting a new transaction to insert EGM96 offsets (" + count + " inserted)");
							inserts.startNewTransaction();
						}
						
						inserts.insert(row, col, unu);
						
						count++;
					}
				}			
				
				line = br.readLine();
			}				
			
		} catch(IOException x) {
			// A read error stops parsing and reports failure to the manager; rows inserted before
			// it are not removed here.
			Log.w(TAG, "Could not read EGM96 offsets file line " + linecount, x);		
			return false;
		}		

		return true;
	}	
}
