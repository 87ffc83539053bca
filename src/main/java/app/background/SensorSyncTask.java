package app.background;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import data.SensorInfo;
import app.util2.ApiClient;
import app.util2.HttpRequester;

/**
 * Background task for synchronizing sensors with the API.
 *
 */
public abstract class SensorSyncTask extends AsyncTask<String, Void, HttpRequester.HttpResult> {

    private static final String TAG = SensorSyncTask.class.getSimpleName();

    private final WeakReference<Context> contextRef;

    private final SensorInfo sensor;

    public SensorSyncTask(Context context, SensorInfo sensor) {
        this.contextRef = new WeakReference<Context>(context);
        this.sensor = sensor;
    }

    /**
     * Returns null when the context has been collected or the request fails. The sensor's API path
     * selects the record to sync, and the items are not used.
     */
    protected HttpRequester.HttpResult syncSensor(String... items) {
        Context context = contextRef.get();
        if (context != null) {
            try {
                return ApiClient.sync(context, sensor.getApiPath(), sensor.toJson());
            } catch (HttpRequester.RequestException e) {
                Log.w(TAG, "Could not sync sensor", e);
            }
        }
        return null;
    }

    @Override
    protected HttpRequester.HttpResult doInBackground(String... items) {
        return syncSensor(items);
    }

}
