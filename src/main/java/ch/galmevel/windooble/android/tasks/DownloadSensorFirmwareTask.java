/*
 * Downloads sensor firmware from the given URL in the background, passing the target file to
 * HttpUtils.request. It returns that same File on success. It returns null when the request
 * throws, or when the response is null or not successful.
 */
package ch.galmevel.windooble.android.tasks;

import android.os.AsyncTask;
import android.util.Log;

import ch.galmevel.windooble.android.utils.HttpUtils;

import java.io.File;

/**
 * Task which downloads a new firmware upgrade from an upgrade URL.
 */
public class DownloadSensorFirmwareTask extends AsyncTask<String, Void, File> {

	// Logging declarations
	private static final String TAG = DownloadSensorFirmwareTask.class.getSimpleName();

	private String firmwareUrl;
	private File firmwareFile;


	public DownloadSensorFirmwareTask(final String firmwareUrl, final File firmwareFile) {
		this.firmwareUrl = firmwareUrl;
		this.firmwareFile = firmwareFile;
	}


	@Override
	protected File doInBackground(String... args) {
		HttpUtils.HttpResponse response = null;
		try {
			response = HttpUtils.request("GET", firmwareUrl, null, null, null, firmwareFile);
		} catch (HttpUtils.HttpException e) {
			// Cannot download
			Log.w(TAG, "Could not download firmware upgrade", e);
			return null;
		}
		// A response that completes but is not successful is treated like a failed download.
		if (response == null || !response.isSuccessful()) {
			return null;
		}

		return firmwareFile;
	}

}
