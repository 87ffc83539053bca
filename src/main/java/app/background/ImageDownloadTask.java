/*
 * Downloads the image of one measurement on a background thread and decodes it into a Bitmap. The
 * URL is taken from the measurement given to the constructor, and the parameters passed to execute
 * are ignored. Every error is logged with the measurement's API id and image URI and leads to a
 * null result. The input stream is closed in finally if it was opened.
 */
package app.background;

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
 * Fetches an image from a remote URL as a {@link Bitmap}.
 */
public abstract class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = ImageDownloadTask.class.getSimpleName();

    private Measurement measurement;

    public ImageDownloadTask(Measurement measurement) {
        this.measurement = measurement;
    }

    protected Bitmap downloadImage(String... params) {
        // Stays null when the URL is malformed or the connection fails. It is also null when
        // BitmapFactory cannot decode the data, since decodeStream returns null in that case.
        Bitmap decodedBitmap = null;
        InputStream imageStream = null;
        try {
            URL imageUrl = new URL(measurement.getImageUri());
            imageStream = imageUrl.openConnection().getInputStream();
            decodedBitmap = BitmapFactory.decodeStream(imageStream);
            // This success log is written even when decoding produced null.
            Log.d(TAG, "Downloaded remote image " + measurement.getImageUri() +
                    " for measurement " + measurement.getApiId());
        } catch (MalformedURLException e) {
            Log.w(TAG, "Measurement " + measurement.getApiId() + " has a malformed image URL (" +
                    measurement.getImageUri() + ")", e);
        } catch (IOException e) {
            Log.w(TAG, "Could not open connection to download image of measurement " +
                    measurement.getApiId() + " (" + measurement.getImageUri() + ")", e);
        } finally {
            // The stream is still null when the URL or the connection failed before it opened.
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "Could not close image URL input stream for measurement " +
                            measurement.getApiId() + " (" + measurement.getImageUri() + ")", e);
                }
            }
        }
        return decodedBitmap;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return downloadImage(params);
    }
}
