/*
 * Fetches the image at the measurement's image URL on a background thread and decodes it into a
 * Bitmap. Any failure (malformed URL, connection or read error, or data BitmapFactory cannot
 * decode) ends in a null result, with only a log line. The stream is closed in finally on every
 * path that opened it.
 */
package ch.galmevel.windooble.android.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import ch.galmevel.windooble.android.measuring.Measurement;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tries to retrieve a measurement image from a remote site.
 */
public class DownloadMeasurementImageTask extends AsyncTask<String, Void, Bitmap> {

	// Logging declarations
	private static final String TAG = DownloadMeasurementImageTask.class.getSimpleName();

	private Measurement measurement;


	public DownloadMeasurementImageTask(final Measurement measurement) {
		this.measurement = measurement;
	}


	@Override
	protected Bitmap doInBackground(String... args) {
		Bitmap bitmap = null;
		InputStream stream = null;

		// Try to download bitmap
		try {
			// MalformedURLException extends IOException, so its catch block must stay ahead of the
			// IOException one or the code will not compile.
			URL imageUrl = new URL(measurement.getImageUrl());
			stream = imageUrl.openConnection().getInputStream();
			bitmap = BitmapFactory.decodeStream(stream);
			Log.d(TAG, "Downloaded remote image " + measurement.getImageUrl() + " for measurement " + measurement.getApiId());
		} catch (MalformedURLException e) {
			Log.w(TAG, "Measurement " + measurement.getApiId() + " has a malformed image URL ("
					+ measurement.getImageUrl() + ")", e);
		} catch (IOException e) {
			Log.w(TAG, "Could not open connection to download image of measurement " + measurement.getApiId() +
					" (" + measurement.getImageUrl() + ")", e);
		} finally {
			// The stream is still null when URL construction or opening failed, so there is
			// nothing to close.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.w(TAG, "Could not close image URL input stream for measurement " + measurement.getApiId() +
							" (" + measurement.getImageUrl() + ")", e);
				}
			}
		}

		// Null on every failure path, and also when decoding returns null.
		return bitmap;
	}

}
