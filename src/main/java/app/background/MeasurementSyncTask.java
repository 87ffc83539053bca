/*
 * Uploads a batch of measurements to the API on the AsyncTask worker thread, grouping them by
 * group key and sending each group under the link id and key taken from its valid measurements. A
 * group of one goes through a single set call, larger groups through one JSON data post. After
 * each group the server accepts, its measurements are marked synced in MeasurementStore and a
 * local broadcast is sent for each one. The store is closed before syncMeasurements returns on
 * every path.
 */
package app.background;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.MeasurementStore;
import app.util2.ApiClient;
import app.util2.AndroidUtils;
import app.util2.HttpRequester;
import app.util2.StorageHelper;
import app.util2.WeathercloudUrls;
import ch.galmevel.windooble.android.measuring.Measurement;

/**
 * Background task for synchronizing measurements with the API.
 *
 */
public abstract class MeasurementSyncTask extends AsyncTask<String, Void, MeasurementSyncTask.SyncResult> {

    /**
     * Result of a measurement sync attempt.
     *
     */
    public enum SyncResult {
        OK,
        /**
         * No measurement in the batch passed isValid, so nothing was uploaded.
         */
        NO_LINK,
        /**
         * A RequestException ended the sync; groups accepted before it stay marked synced.
         */
        REQUEST_FAILED,
        /**
         * Either the server reported no success for a group or a JSONException was thrown.
         */
        UNEXPECTED_SERVER_RESPONSE
    }

    private static final String TAG = MeasurementSyncTask.class.getSimpleName();

    /**
     * Intent extra key for the measurement in each synced broadcast, prefixed with the class name.
     */
    public static final String EXTRA_MEASUREMENT = MeasurementSyncTask.class.getName()
            + ".EXTRA_MEASUREMENT";

    private final WeakReference<Context> contextRef;

    private final List<Measurement> measurements;

    private final StorageHelper storageHelper;

    private final MeasurementStore measurementStore;

    /**
     * Wraps the measurement in an immutable one-element list so both constructors share the
     * grouping path.
     */
    public MeasurementSyncTask(Context context, Measurement measurement) {
        this(context, Collections.singletonList(measurement));
    }

    /**
     * The list is kept as given, not copied; the helpers are built from the context at once,
     * before the weak reference could be cleared.
     */
    public MeasurementSyncTask(Context context, List<Measurement> measurements) {
        this.contextRef = new WeakReference<Context>(context);
        this.measurements = measurements;
        this.storageHelper = new StorageHelper(context);
        this.measurementStore = new MeasurementStore(context);
    }

    private void broadcastSynced(Context context, Measurement measurement) {
        Intent intent = new Intent("local.SyncMeasurementTask.EVENT_SYNCED");
        intent.putExtra(EXTRA_MEASUREMENT, measurement);
        AndroidUtils.broadcast(context, intent);
    }

    protected SyncResult syncMeasurements(String... values) {
        Context context = contextRef.get();
        if (context != null) {
            try {
                Map<String, Pair<String, String>> apiClients =
                        new HashMap<String, Pair<String, String>>();
                Map<String, List<Measurement>> clientMeasurements =
                        new HashMap<String, List<Measurement>>();
                // Every measurement joins its group's list, valid or not, but only valid ones
                // register a link; within a group the last valid measurement's id and key win, and
                // a group with none is never uploaded.
                for (Measurement mm : measurements) {
                    if (isValid(mm)) {
                        apiClients.put(mm.getGroupKey(),
                                Pair.create(mm.getLinkId(), mm.getLinkKey()));
                    }
                    if (!clientMeasurements.containsKey(mm.getGroupKey())) {
                        clientMeasurements.put(mm.getGroupKey(), new ArrayList<Measurement>());
                    }
                    clientMeasurements.get(mm.getGroupKey()).add(mm);
                }
                // A batch without any linked measurement sends and marks nothing, so it is not OK.
                SyncResult result = apiClients.isEmpty() ? SyncResult.NO_LINK : SyncResult.OK;
                // result is overwritten for each group, so the value returned is that of the last
                // group iterated, in HashMap order, while each group's marking depends only on its
                // own upload.
                for (Map.Entry<String, Pair<String, String>> entry : apiClients.entrySet()) {
                    List<Measurement> mm = clientMeasurements.get(entry.getKey());
                    result = uploadMeasurements(context, entry.getValue().first,
                            entry.getValue().second, mm);
                    if (SyncResult.OK == result) {
                        // Only groups the server accepted are marked and broadcast; rejected
                        // groups stay unsynced.
                        measurementStore.markMeasurementsSynced(mm);
                        for (Measurement measurement : mm) {
                            broadcastSynced(context, measurement);
                        }
                    }
                }
                return result;
            } catch (HttpRequester.RequestException e) {
                Log.w(TAG, "Could not sync measurement due to a request error", e);
                return SyncResult.REQUEST_FAILED;
            } catch (JSONException e) {
                Log.w(TAG, "Could not sync measurement due to a JSON error", e);
                return SyncResult.UNEXPECTED_SERVER_RESPONSE;
            } finally {
                measurementStore.close();
            }
        }
        // Reached only when the context is gone: no request is made, and the store is closed here
        // because the finally above does not run on this path.
        measurementStore.close();
        return SyncResult.OK;
    }

    @Override
    protected SyncResult doInBackground(String... values) {
        return syncMeasurements(values);
    }

    /**
     * A measurement counts as linked only with a non-null interval and an id and key that are not
     * blank after trimming; e.g. a key of "  " fails.
     */
    private boolean isValid(Measurement measurement) {
        return measurement.getLinkInterval() != null
                && measurement.getLinkId() != null
                && !measurement.getLinkId().trim().isEmpty()
                && measurement.getLinkKey() != null
                && !measurement.getLinkKey().trim().isEmpty();
    }

    /**
     * An empty list is OK without a request, one measurement goes to "/set" as its summary map,
     * and two or more are wrapped as {"data": [...]} and posted to "/data"; both calls count as OK
     * only when isSuccess() is true.
     */
    private SyncResult uploadMeasurements(Context context, String apiId, String apiKey,
                                          List<Measurement> mm) throws JSONException,
            HttpRequester.RequestException {
        if (mm.isEmpty()) {
            return SyncResult.OK;
        } else if (mm.size() == 1) {
            String path = "/set" + WeathercloudUrls.buildStationPath(context, apiId, apiKey);
            return ApiClient.set(context, path, mm.get(0).toSummaryMap()).isSuccess()
                    ? SyncResult.OK : SyncResult.UNEXPECTED_SERVER_RESPONSE;
        } else {
            JSONObject jsonObj = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            // The array is put into the object before it is filled; the object keeps that same
            // array instance, so the later puts appear in the posted body.
            jsonObj.put("data", jsonArray);
            for (Measurement measurement : mm) {
                jsonArray.put(new JSONObject(measurement.toSummaryMap()));
            }
            String path = "/data" + WeathercloudUrls.buildStationPath(context, apiId, apiKey);
            return ApiClient.postData(context, path, jsonObj).isSuccess()
                    ? SyncResult.OK : SyncResult.UNEXPECTED_SERVER_RESPONSE;
        }
    }

}
