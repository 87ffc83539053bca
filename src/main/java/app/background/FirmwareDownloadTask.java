/*
 * Downloads a firmware file with an HTTP GET on a background thread. The URL and destination file
 * come from the constructor, and the parameters passed to execute are ignored. The result is the
 * destination file when the request succeeds, or null when it fails.
 */
package app.background;

import android.os.AsyncTask;
import android.util.Log;

import app.util2.HttpRequester;

import java.io.File;

public abstract class FirmwareDownloadTask extends AsyncTask<String, Void, File> {

    private static final String TAG = FirmwareDownloadTask.class.getSimpleName();

    private String firmwareUrl;
    private File destination;

    public FirmwareDownloadTask(String firmwareUrl, File destination) {
        this.firmwareUrl = firmwareUrl;
        this.destination = destination;
    }

    protected File downloadFirmware(String... params) {
        HttpRequester.HttpResult result;
        try {
            result = HttpRequester.executeRequest("GET", firmwareUrl, null, null, null, destination);
        } catch (HttpRequester.RequestException e) {
            Log.w(TAG, "Could not download firmware upgrade", e);
            return null;
        }

        File firmwareFile = null;
        // A thrown request error, a null result and a non-success result all end in null, so a
        // caller cannot tell these cases apart.
        if (result != null) {
            if (result.isSuccess()) {
                firmwareFile = destination;
            }
        }

        return firmwareFile;
    }

    @Override
    protected File doInBackground(String... params) {
        return downloadFirmware(params);
    }
}
