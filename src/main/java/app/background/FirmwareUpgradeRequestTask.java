/*
 * Asks the server, on a background thread, whether a firmware upgrade exists for one sensor. The
 * constructor captures the application context weakly, along with the installation info from the
 * app's Application object. requestFirmwareUpgrade puts the installation and sensor data into one
 * JSON object and posts it to the upgrade endpoint. When the response says an upgrade is available
 * and gives a URL and a version, it returns them in a Bundle. The successful flag separates an
 * answer with no upgrade (null Bundle, flag true) from any failure (null Bundle, flag false).
 */
package app.background;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import installation.InstallationInfo;
import data.SensorInfo;
import app.util2.ApiClient;
import app.util2.HttpRequester;

import ch.galmevel.windooble.android.Application;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FirmwareUpgradeRequestTask extends AsyncTask<String, Void, Bundle> {

    private static final String TAG = FirmwareUpgradeRequestTask.class.getSimpleName();

    /**
     * Holds the application context, not the activity, and only weakly; if it has been collected,
     * the request is skipped and null is returned.
     */
    private final WeakReference<Context> contextRef;
    private InstallationInfo installationInfo;
    private SensorInfo sensorInfo;
    /**
     * Set to true only after the server response has been parsed; every failure path returns
     * before this, so the flag stays false.
     */
    private boolean successful;

    public FirmwareUpgradeRequestTask(Activity context, SensorInfo sensorInfo) {
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        // Casts the activity's Application to the app's own class, so a different Application
        // class throws ClassCastException here.
        this.installationInfo = ((Application) context.getApplication()).getInstallationInfo();
        this.sensorInfo = sensorInfo;
    }

    /**
     * The serial number arguments are not read; the request body is built only from the
     * installation and sensor fields.
     */
    protected Bundle requestFirmwareUpgrade(String... serialNumber) {
        Context context = contextRef.get();
        if (context != null) {
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("installation", installationInfo.toJson(context));
                requestData.put("sensor", sensorInfo.toJson());
            } catch (JSONException e) {
                Log.w(TAG, "Could not serialize firmware upgrade request", e);
                return null;
            }

            HttpRequester.HttpResult result;
            try {
                result = ApiClient.post(context, "/sensorFirmwareUpgradeRequest", requestData);
            } catch (HttpRequester.RequestException e) {
                Log.w(TAG, "Could not request firmware upgrade from server", e);
                return null;
            }

            try {
                JSONObject json = result.getJson();
                Bundle response = null;
                // A response without an "available" key makes getBoolean throw JSONException,
                // which leads to the catch below and returns null.
                if (json.getBoolean("available")) {
                    if (json.has("firmware")) {
                        JSONObject firmwareJson = json.getJSONObject("firmware");
                        // A Bundle is built only when both url and version are present; if either
                        // is absent, null is returned even though the request counts as
                        // successful.
                        if (firmwareJson.has("url") && firmwareJson.has("version")) {
                            response = new Bundle();
                            response.putString("firmwareUrl", firmwareJson.getString("url"));
                            response.putString("firmwareVersion", firmwareJson.getString("version"));
                        }
                    }
                }
                successful = true;
                return response;
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse sensor firmware upgrade request response from server", e);
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    protected Bundle doInBackground(String... params) {
        return requestFirmwareUpgrade(params);
    }
}
