package app.background;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import installation.InstallationInfo;
import app.util2.ApiClient;
import app.util2.HttpRequester;

/**
 * Background task for synchronizing app installations with the API.
 *
 */
public abstract class InstallationSyncTask extends AsyncTask<String, Void, HttpRequester.HttpResult> {

    private static final String TAG = InstallationSyncTask.class.getSimpleName();

    private final WeakReference<Context> contextRef;

    private final InstallationInfo installation;

    public InstallationSyncTask(Context context, InstallationInfo installation) {
        this.contextRef = new WeakReference<Context>(context);
        this.installation = installation;
    }

    /**
     * Returns null when the context has been collected or the request fails, so a null result does
     * not show which of these happened. The installation's API path selects the record to sync, and
     * the items are not used.
     */
    protected HttpRequester.HttpResult syncInstallation(String... items) {
        Context context = contextRef.get();
        if (context != null) {
            try {
                return ApiClient.sync(context, installation.getApiPath(),
                        installation.toJson(context));
            } catch (HttpRequester.RequestException e) {
                Log.w(TAG, "Could not sync app installation", e);
            }
        }
        return null;
    }

    @Override
    protected HttpRequester.HttpResult doInBackground(String... items) {
        return syncInstallation(items);
    }

}
