/*
 * Requests a sensor's reporting interval from the API on the AsyncTask worker thread, building the
 * station path from the sensor's link id and key; the context is held weakly so the task does not
 * keep it alive.
 */
package app.background;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import data.SensorInfo;
import app.util2.ApiClient;
import app.util2.HttpRequester;
import app.util2.WeathercloudUrls;

/**
 * Background task for retrieving the interval.
 *
 */
public abstract class IntervalFetchTask extends AsyncTask<String, Void, HttpRequester.HttpResult> {

    private static final String TAG = IntervalFetchTask.class.getSimpleName();

    private final WeakReference<Context> contextRef;

    private final SensorInfo sensor;

    public IntervalFetchTask(Context context, SensorInfo sensor) {
        this.contextRef = new WeakReference<Context>(context);
        this.sensor = sensor;
    }

    /**
     * Sends a GET to "/get" plus the station path plus "/interval" with an empty parameter map; it
     * returns null when the context has been collected or the request throws, and the items are
     * not read.
     */
    protected HttpRequester.HttpResult fetchInterval(String... items) {
        Context context = contextRef.get();
        if (context != null) {
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                String path = "/get" + WeathercloudUrls.buildStationPath(context,
                        sensor.getLinkId(), sensor.getLinkKey()) + "/interval";
                return ApiClient.get(context, path, params);
            } catch (HttpRequester.RequestException e) {
                Log.w(TAG, "Could not retrieve interval", e);
            }
        }
        return null;
    }

    @Override
    protected HttpRequester.HttpResult doInBackground(String... items) {
        return fetchInterval(items);
    }

}
