/*
 * Uploads a sensor in the background: its JSON is PUT to the sensor's own API path, and the HTTP
 * response is the result.
 */
package ch.galmevel.windooble.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.galmevel.windooble.android.sensor.Sensor;
import ch.galmevel.windooble.android.utils.ApiUtils;
import ch.galmevel.windooble.android.utils.HttpUtils;

/**
 * An {@link AsyncTask} to upload the sensor to the API.
 */
public class UploadSensorTask extends AsyncTask<String, Void, HttpUtils.HttpResponse> {

    private static final String TAG = UploadSensorTask.class.getSimpleName();

    private final Context context;

    private final Sensor sensor;


    public UploadSensorTask(Context context, Sensor sensor) {
        this.context = context;
        this.sensor = sensor;
    }


    @Override
    protected HttpUtils.HttpResponse doInBackground(String... params) {
        try {
            return ApiUtils.putJson(context, sensor.getApiPath(), sensor.toJson());
        } catch (HttpUtils.HttpException e) {
            Log.w(TAG, "Could not sync sensor", e);
        }
        // Null signals that the request itself failed. A response with an error status is passed
        // through unchanged for the caller to inspect.
        return null;
    }
}
