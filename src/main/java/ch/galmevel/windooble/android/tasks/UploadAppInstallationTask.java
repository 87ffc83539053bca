/*
 * Uploads the app installation in the background: its JSON is PUT to the API path the installation
 * supplies, and the HTTP response becomes the task result.
 */
package ch.galmevel.windooble.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.galmevel.windooble.android.AppInstallation;
import ch.galmevel.windooble.android.utils.ApiUtils;
import ch.galmevel.windooble.android.utils.HttpUtils;

/**
 * An {@link AsyncTask} to upload the app installation to the API.
 */
public class UploadAppInstallationTask extends AsyncTask<String, Void, HttpUtils.HttpResponse> {

    private static final String TAG = UploadAppInstallationTask.class.getSimpleName();

    private final Context context;

    private final AppInstallation appInstallation;


    public UploadAppInstallationTask(Context context, AppInstallation appInstallation) {
        this.context = context;
        this.appInstallation = appInstallation;
    }


    @Override
    protected HttpUtils.HttpResponse doInBackground(String... params) {
        try {
            return ApiUtils.putJson(context, appInstallation.getApiPath(), appInstallation.toJson(context));
        } catch (HttpUtils.HttpException e) {
            Log.w(TAG, "Could not sync app installation", e);
        }
        // A request error is logged and yields null. So null means no response was obtained, while
        // unsuccessful responses are still returned as they are.
        return null;
    }
}
