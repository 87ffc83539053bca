/*
 * Syncs one measurement with the API in the background. A measurement with no API id is created by
 * a POST to /measurements, with its picture attached when the file exists; otherwise the existing
 * server record is patched. Only an OK result marks the measurement synced in the database and
 * broadcasts EVENT_SYNCED with the measurement attached. Request errors become REQUEST_FAILED, and
 * JSON errors become UNEXPECTED_SERVER_RESPONSE.
 */
package ch.galmevel.windooble.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import ch.galmevel.windooble.android.db.DatabaseManager;
import ch.galmevel.windooble.android.measuring.Measurement;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.utils.ApiUtils;
import ch.galmevel.windooble.android.utils.FileManager;
import ch.galmevel.windooble.android.utils.HttpUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link AsyncTask} to sync a measurement with the API.
 */
public class SyncMeasurementTask extends AsyncTask<String, Void, SyncMeasurementTask.SyncResult> {

    /**
     * Intent action broadcast after a successful sync; EXTRA_MEASUREMENT is the extra key that
     * carries the synced measurement.
     */
    public static final String EVENT_SYNCED = "local.SyncMeasurementTask.EVENT_SYNCED";
    public static final String EXTRA_MEASUREMENT = SyncMeasurementTask.class.getName() + ".EXTRA_MEASUREMENT";

    private static final String TAG = SyncMeasurementTask.class.getSimpleName();

    /**
     * Error reason searched for in a 422 response, and the key in that error that holds the id the
     * server already assigned.
     */
    private static final String JSON_ERROR_ALREADY_CREATED_REASON = "measurements.alreadyCreated";
    private static final String JSON_ERROR_ALREADY_CREATED_MEASUREMENT_ID = "measurementId";

    private final Context context;
    private final Measurement measurement;
    private final FileManager fileManager;
    private final DatabaseManager databaseManager;


    public SyncMeasurementTask(Context context, Measurement measurement) {
        this.context = context;
        this.measurement = measurement;
        this.fileManager = new FileManager(context);
        this.databaseManager = new DatabaseManager(context);
    }


    @Override
    protected SyncResult doInBackground(String... params) {
        try {
            SyncResult syncResult;
            // A null API id means the server has no record yet, so it must be created; otherwise
            // only the changed fields are patched.
            if (measurement.getApiId() == null) {
                syncResult = createMeasurement();
            } else {
                syncResult = updateMeasurement();
            }
            if (SyncResult.OK == syncResult) {
                // Runs after createMeasurement may have set the API id on the measurement, so the
                // database sees the new id.
                databaseManager.setMeasurementSynced(measurement);
                databaseManager.close();
                broadcastSynced();
            }
            return syncResult;
        } catch (HttpUtils.HttpException e) {
            Log.w(TAG, "Could not sync measurement due to a request error", e);
            return SyncResult.REQUEST_FAILED;
        } catch (JSONException e) {
            Log.w(TAG, "Could not sync measurement due to a JSON error", e);
            return SyncResult.UNEXPECTED_SERVER_RESPONSE;
        }
    }


    private SyncResult createMeasurement() throws HttpUtils.HttpException, JSONException {
        HttpUtils.HttpResponse response = null;
        File measurementImage;
        // Each check must pass: an image uid, a resolved picture file, and a file on disk. The
        // assignment inside the condition keeps the file for the upload.
        if (measurement.getImageUid() != null && (measurementImage = fileManager.getPictureFile(measurement.getImageUid())) != null && measurementImage.exists()) {
            response = ApiUtils.postJsonAndImage(context, "/measurements", measurement.toJson(context), measurementImage);
        }
        // Falls back to a JSON-only POST when there is no usable picture, or when the image upload
        // returned no response.
        if (response == null) {
            response = ApiUtils.postJson(context, "/measurements", measurement.toJson(context));
        }
        if (response.isSuccessful()) {
            // getString throws JSONException if the body has no "id", and doInBackground turns
            // that into UNEXPECTED_SERVER_RESPONSE.
            measurement.setApiId(response.getBodyAsJsonObject().getString("id"));
        } else if (response.getCode() == 422) {
            // Unprocessable entity: the measurement may already exist on the server
            return checkAlreadyCreated(response);
        }
        // Any non-success code other than 422 ends here as UNEXPECTED_SERVER_RESPONSE.
        return response.isSuccessful() ? SyncResult.OK : SyncResult.UNEXPECTED_SERVER_RESPONSE;
    }
    
    
    /**
     * Adopts the id the server reports for an already-created measurement and treats the sync as
     * OK, so later syncs patch instead of creating a duplicate.
     */
    private SyncResult checkAlreadyCreated(HttpUtils.HttpResponse response) throws JSONException {
        JSONObject alreadyCreatedError = ApiUtils.findError(response, JSON_ERROR_ALREADY_CREATED_REASON);
        if (alreadyCreatedError != null && alreadyCreatedError.has(JSON_ERROR_ALREADY_CREATED_MEASUREMENT_ID)) {
            measurement.setApiId(alreadyCreatedError.getString(JSON_ERROR_ALREADY_CREATED_MEASUREMENT_ID));
            return SyncResult.OK;
        }
        return SyncResult.UNEXPECTED_SERVER_RESPONSE;
    }
    

    private SyncResult updateMeasurement() throws HttpUtils.HttpException, JSONException {
        JSONObject json = new JSONObject();
        // Only shared=true is ever sent; a measurement that is not shared is patched with an empty
        // JSON object.
        if (measurement.isShared()) {
            json.put("shared", true);
        }
        HttpUtils.HttpResponse response = ApiUtils.patchJson(context, "/measurements/" + measurement.getApiId(), json);

        return response.isSuccessful() ? SyncResult.OK : SyncResult.UNEXPECTED_SERVER_RESPONSE;
    }


    private void broadcastSynced() {
        Intent syncedIntent = new Intent(EVENT_SYNCED);
        // Intent extras need Measurement to be Parcelable or Serializable for this putExtra call
        // to compile.
        syncedIntent.putExtra(EXTRA_MEASUREMENT, measurement);
        AndroidUtils.broadcast(context, syncedIntent);
    }


    public enum SyncResult {
        OK,
        REQUEST_FAILED,
        UNEXPECTED_SERVER_RESPONSE
    }
}
