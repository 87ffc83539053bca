/*
 * Fills the database with the EGM96 geoid offset grid from a gzip-compressed asset through
 * Egm96Store. extractOffsets opens the asset and wraps it in a gzip decoder and a buffered reader.
 * It then deletes all stored offsets and runs OffsetLineSource inside the store's transaction.
 * OffsetLineSource calls readOffsets, which parses each data line into grid indices and an offset
 * and commits every 20000 inserts. The insertedCount and loaded fields carry state between
 * readOffsets and extractOffsets. On success an event is broadcast, and the store is closed after
 * extraction or on cancellation.
 */
package app.background;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.database.Egm96Store;

import app.geo.GeoUtils;

import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

/**
 * Extracts offsets from the packaged {@code EGM96complete.dat.compressed} file into the database.
 */
public abstract class GeoidOffsetsExtractTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = Application.PACKAGE_PREFIX + GeoidOffsetsExtractTask.class.getSimpleName();

    private final WeakReference<Context> contextRef;
    /**
     * Created in the constructor from the given context, and closed by extractOffsets or
     * cancelExtraction.
     */
    private Egm96Store geoidGrid;
    /**
     * Running total of inserted offsets. It sets the commit points in readOffsets and the count in
     * the success log.
     */
    private int insertedCount;
    private boolean loaded;

    public GeoidOffsetsExtractTask(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.geoidGrid = new Egm96Store(context);
    }

    /**
     * Removes every stored offset, so that a new extraction does not keep rows from an earlier
     * one.
     */
    private void prepareGrid() {
        geoidGrid.deleteAllOffsets();
    }

    /**
     * Returns false as soon as a line cannot be read, and true at the end of input. Lines rejected
     * by isDataLine or isValidEntry are skipped without failing the read.
     */
    private boolean readOffsets(BufferedReader reader, Egm96Store.OffsetInserter transaction) {
        String currentLine;
        int lineNumber = 1;

        try {
            currentLine = reader.readLine();
        } catch (IOException e) {
            Log.w(TAG, "Could not read EGM96 offsets file line " + lineNumber, e);
            return false;
        }

        // read an offset from every line
        while (currentLine != null) {
            lineNumber += 1;
            if (GeoUtils.isDataLine(currentLine)) {
                StringTokenizer tokens = new StringTokenizer(currentLine);
                int tokenCount = tokens.countTokens();
                // A wrong token count is only logged. Extra tokens are ignored, and fewer than
                // three make nextToken throw NoSuchElementException, which is not caught here.
                if (tokenCount != 3) {
                    Log.w(TAG, "Error on line " + lineNumber + ": found " + tokenCount +
                            " tokens (expected 3): '" + currentLine + "'");
                }
                // A non-numeric token makes parseDouble throw NumberFormatException, which also
                // escapes this method.
                double latitude = Double.parseDouble(tokens.nextToken());
                double longitude = Double.parseDouble(tokens.nextToken());
                double offset = Double.parseDouble(tokens.nextToken());
                if (GeoUtils.isValidEntry(latitude, longitude, lineNumber)) {
                    // calculate latitude index
                    int latIndex;
                    // Exact double comparison. Without these branches, 89.74 gives (0.26/0.25)
                    // truncated to 1, minus 1, which is 0, and -89.74 gives 718.96 truncated to
                    // 718, minus 1, which is 717 instead of 718.
                    if (latitude == 89.74) {  // special case for first index with reversed latitude
                        latIndex = 0;
                    } else if (latitude == -89.74) {  // special case for last index with reversed latitude
                        latIndex = 718;
                    } else {
                        // Truncates toward zero. For example, latitude 0 gives 360 - 1 = 359, and
                        // latitude 89.5 gives 2 - 1 = 1.
                        latIndex = (int) ((90 - latitude) / 0.25) - 1;
                    }

                    // calculate longitude index
                    int lonIndex = (int) (longitude / 0.25);

                    // Commits after each 20000 inserts, at 20000, 40000 and so on. The zero check
                    // stops a commit before the first insert.
                    if (insertedCount != 0 && insertedCount % 20000 == 0) {
                        Log.d(TAG, "Starting a new transaction to insert EGM96 offsets (" + insertedCount + " inserted)");
                        transaction.commitAndRestartTransaction();
                    }
                    transaction.insertOffset(latIndex, lonIndex, offset);
                    insertedCount += 1;
                }
            }

            try {
                currentLine = reader.readLine();  // read next line
            } catch (IOException e) {
                Log.w(TAG, "Could not read EGM96 offsets file line " + lineNumber, e);
                return false;
            }
        }

        return true;
    }

    /**
     * Adapts the open reader to the store's batch interface, so the store can run readOffsets
     * inside its own transaction.
     */
    private class OffsetLineSource implements Egm96Store.OffsetBatch {

        private BufferedReader reader;

        public OffsetLineSource(BufferedReader reader) {
            this.reader = reader;
        }

        @Override
        public boolean apply(Egm96Store.OffsetInserter transaction) {
            return readOffsets(reader, transaction);
        }
    }

    /**
     * Always returns null. Success is recorded in loaded and announced by the broadcast, not
     * returned.
     */
    protected String extractOffsets(Void... params) {
        Context context = contextRef.get();
        if (context != null) {
            Log.i(TAG, "Extracting EGM96 offsets into the database");
            long startTimestamp = System.currentTimeMillis();

            InputStream inputStream = null;
            InputStreamReader decompressedReader = null;
            BufferedReader reader = null;
            GZIPInputStream gzipStream = null;
            try {
                inputStream = context.getAssets().open("EGM96complete.dat.compressed");
                gzipStream = new GZIPInputStream(inputStream);
                decompressedReader = new InputStreamReader(gzipStream);
                reader = new BufferedReader(decompressedReader);
                prepareGrid();
                // The old offsets are deleted before, and outside, the transaction that inserts
                // the new ones.
                loaded = geoidGrid.runInTransaction(new OffsetLineSource(reader));
                if (loaded) {
                    long endTimestamp = System.currentTimeMillis();
                    Log.i(TAG, "Successfully extracted " + insertedCount +
                            " EGM96 offsets in " + ((endTimestamp - startTimestamp) / 1000.0) + "s");
                    // Sent only when the transactional load reports success.
                    AndroidUtils.broadcast(context, "local.ExtractEgm96OffsetsTask.EVENT_EGM96_GRID_CREATED");
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not decode EGM96 offsets", e);
            } finally {
                // Closes only the outermost wrapper that was opened, because closing a java.io
                // reader or filter stream also closes the streams it wraps.
                try {
                    if (reader != null) {
                        reader.close();
                    } else if (decompressedReader != null) {
                        decompressedReader.close();
                    } else if (gzipStream != null) {
                        gzipStream.close();
                    } else if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Could not close input stream for EGM96complete.dat.compressed", e);
                }
            }
            // Runs after both success and failure, but only when the context was still available.
            geoidGrid.close();
        }
        return null;
    }

    /**
     * Called from onCancelled; it runs the base cancellation handling, then releases the store.
     */
    protected void cancelExtraction(String extractedValues) {
        super.onCancelled(extractedValues);
        geoidGrid.close();
    }

    @Override
    protected String doInBackground(Void... params) {
        return extractOffsets(params);
    }

    @Override
    protected void onCancelled(String s) {
        cancelExtraction(s);
    }
}
