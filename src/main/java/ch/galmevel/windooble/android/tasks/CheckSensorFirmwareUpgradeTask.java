/*
 * Asks the server in the background whether new sensor firmware exists. It posts the installation
 * and sensor as JSON to an API path and turns a positive answer into a Bundle holding the firmware
 * URL and version. A null result covers both "no upgrade offered" and any failure, so callers use
 * isSuccessful to tell these apart. The constructor takes the installation from the activity's
 * Application, which must therefore be the app's own Application subclass.
 */
package ch.galmevel.windooble.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import ch.galmevel.windooble.android.AppInstallation;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.sensor.Sensor;
import ch.galmevel.windooble.android.utils.ApiUtils;
import ch.galmevel.windooble.android.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that interacts with the Galmevel API to check whether a sensor upgrade is available for
 * the installed hardware.
 */
public class CheckSensorFirmwareUpgradeTask extends AsyncTask<String, Void, Bundle> {

	// Bundle keys returned on success
	public static final String RESULT_FIRMWARE_VERSION = "firmwareVersion";
	public static final String RESULT_FIRMWARE_URL = "firmwareUrl";

	// JSON fields
	private static final String JSON_INSTALLATION = "installation";
	private static final String JSON_SENSOR = "sensor";
	private static final String JSON_AVAILABLE = "available";
	private static final String JSON_FIRMWARE = "firmware";
	private static final String JSON_UPGRADE_VERSION = "version";
	private static final String JSON_UPGRADE_URL = "url";

	// Logging declarations
	private static final String TAG = CheckSensorFirmwareUpgradeTask.class.getSimpleName();

	private Context context;
	private AppInstallation appInstallation;
	private Sensor sensor;
	/**
	 * Set only on the final line of doInBackground. It stays false on every early return:
	 * serialization, network or parse failure.
	 */
	private boolean successful;


	public CheckSensorFirmwareUpgradeTask(final Activity activity, final Sensor sensor) {
		// Keeping the application context means the task holds no reference to the activity
		// itself.
		this.context = activity.getApplicationContext();
		this.appInstallation = ((Application) activity.getApplication()).getInstallation();
		this.sensor = sensor;
	}


	public boolean isSuccessful() {
		return successful;
	}


	@Override
	protected Bundle doInBackground(String... args) {
		Bundle firmwareUpgradeInfo = null;

		// Prepare request
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put(JSON_INSTALLATION, appInstallation.toJson(context));
			requestJson.put(JSON_SENSOR, sensor.toJson());
		} catch (JSONException e) {
			Log.w(TAG, "Could not serialize firmware upgrade request", e);
			// A null return here leaves successful false, unlike a plain "no upgrade" answer.
			return null;
		}

		// Send request
		HttpUtils.HttpResponse response = null;
		try {
			response = ApiUtils.postJson(context, "/sensorFirmwareUpgradeRequest", requestJson);
		} catch (HttpUtils.HttpException e) {
			// Cannot connect to Galmevel servers
			Log.w(TAG, "Could not request firmware upgrade from server", e);
			return null;
		}

		// Parse response
		try {
			JSONObject json = response.getBodyAsJsonObject();
			// Create result bundle only if upgrade is available
			if (json.getBoolean(JSON_AVAILABLE) && json.has(JSON_FIRMWARE)) {
				JSONObject firmware = json.getJSONObject(JSON_FIRMWARE);
				// If the firmware object lacks either url or version, no bundle is made, yet the
				// call is still marked successful.
				if (firmware.has(JSON_UPGRADE_URL) && firmware.has(JSON_UPGRADE_VERSION)) {
					firmwareUpgradeInfo = new Bundle();
					firmwareUpgradeInfo.putString(RESULT_FIRMWARE_URL, firmware.getString(JSON_UPGRADE_URL));
					firmwareUpgradeInfo.putString(RESULT_FIRMWARE_VERSION, firmware.getString(JSON_UPGRADE_VERSION));
				}
			}
		} catch (JSONException e) {
			// Unexpected response from server, logged but not thrown
			Log.w(TAG, "Could not parse sensor firmware upgrade request response from server", e);
			return null;
		}

		// Set status as completed and return result
		successful = true;
		return firmwareUpgradeInfo;
	}

}
