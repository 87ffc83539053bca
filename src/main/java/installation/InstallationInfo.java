/*
 * Builds the record of this app installation that is uploaded to the API: an ID and an
 * installation time kept in shared preferences, the package version and build, and a map of device
 * properties. initialize loads or creates the ID, collects the properties and then calls sync, so
 * it must run before toJson, getApiPath or getId give meaningful values. sync hashes every
 * uploaded field into a fingerprint. It starts an InstallationSyncTask only when that fingerprint
 * differs from the one stored after the last successful upload.
 */
package installation;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.background.InstallationSyncTask;
import ch.galmevel.windooble.android.BuildConfig;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.ui.settings.CommunityAccountManager;
import app.util2.AndroidUtils;
import app.util2.DateUtils;
import app.util2.FingerprintBuilder;
import app.util2.HttpRequester;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps all information about the app installation that is stored to the API. All this data is
 * uploaded to the API again if it changes. Notably, this includes several device properties that
 * identify this installation.
 *
 * This class transparently reuses an installation ID across application boots.
 *
 * @see app.background.InstallationSyncTask
 */
public class InstallationInfo {

    private static final String TAG = InstallationInfo.class.getSimpleName();

    /**
     * Preference keys for the persisted ID, the installation date and the fingerprint of the last
     * successfully uploaded data.
     */
    private static final String PREF_APP_ID = "prefAppInstallationId";
    private static final String PREF_APP_INSTALLATION_DATE = "prefAppInstallationDate";
    private static final String PREF_APP_FINGERPRINT = "prefAppInstallationFingerprint";

    private static final String DEFAULT_TYPE = BuildConfig.APPLICATION_ID;
    private static final String DEFAULT_NAME = "Galmevel BL";
    private static final String DEFAULT_OS = "android";

    private String id;
    private String version;
    private String build;
    private Date installedAt;
    /**
     * Rebuilt from scratch on each initialize; it holds no null values because addProperty skips
     * them.
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * Initializes this app installation, loading or creating its ID and collecting relevant device
     * properties.
     */
    public InstallationInfo initialize(Context context) {
        // Attempt to load the existing installation ID and date
        // If none found, create a new one
        SharedPreferences prefs = AndroidUtils.getPreferences(context);
        // A missing ID means a new installation; installedAt is loaded only here, or else set
        // together with a newly created ID below.
        id = prefs.getString(PREF_APP_ID, null);
        String installedAtString = prefs.getString(PREF_APP_INSTALLATION_DATE, null);
        if (installedAtString != null) {
            installedAt = DateUtils.parseDateTime(installedAtString).toDate();
        }

        // Obtain version information from package
        try {
            // On NameNotFoundException, version and build keep their previous values, which are
            // null on a first call, and toJson then omits them.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
            build = Integer.toString(packageInfo.versionCode);

        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(TAG, "Could not get package information", ex);
        }

        // Reinitialize all properties
        properties.clear();
        // Put directly because the value is a constant; the device values go through addProperty
        // because several of them can be null.
        properties.put("os", DEFAULT_OS);
        addProperty("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        addProperty("androidSerialNumber", Build.SERIAL);
        addProperty("androidVersionCodename", Build.VERSION.CODENAME);
        addProperty("androidVersionIncremental", Build.VERSION.INCREMENTAL);
        addProperty("androidVersionRelease", Build.VERSION.RELEASE);
        addProperty("androidVersionSdkInt", Integer.toString(Build.VERSION.SDK_INT));
        addProperty("androidBoard", Build.BOARD);
        addProperty("androidBrand", Build.BRAND);
        addProperty("androidDevice", Build.DEVICE);
        addProperty("androidHardware", Build.HARDWARE);
        addProperty("androidManufacturer", Build.MANUFACTURER);
        addProperty("androidModel", Build.MODEL);
        addProperty("androidProduct", Build.PRODUCT);
        // Only read the IMEI and subscriber ID if the permission has been granted
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The IMEI and subscriber ID are read only when READ_PHONE_STATE is granted, and otherwise
        // the two properties are absent. Granting the permission later can therefore change the
        // fingerprint and trigger a new upload.
        if (telephonyManager != null &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED) {
            addProperty("androidDeviceId", telephonyManager.getDeviceId());
            addProperty("androidSubscriberId", telephonyManager.getSubscriberId());
        }
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // getConnectionInfo is checked for null before its MAC address is read.
        if (wifi != null && wifi.getConnectionInfo() != null) {
            addProperty("androidWifiMacAddress", wifi.getConnectionInfo().getMacAddress());
        }

        // If this is a new installation, generate a random ID and store it for future reference
        // The ID includes the installation date
        if (id == null) {
            // The ID is a random UUID, a dash and the installation time in epoch milliseconds, and
            // it is saved before sync so it stays the same across boots even if the upload fails.
            installedAt = new Date();
            id = UUID.randomUUID() + "-" + installedAt.getTime();
            save(context);
        }

        // Synchronize this installation to the API if there is any difference between the current and
        // last known instances
        sync(context);

        // Returns this so construction and initialization can be chained.
        return this;
    }

    /**
     * Uses the ID as the resource path; before initialize the path ends in null.
     */
    public String getApiPath() {
        return "/installations/" + id;
    }

    public JSONObject toJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            if (id != null) {
                json.put("id", id);
            }
            json.put("type", DEFAULT_TYPE);
            json.put("name", DEFAULT_NAME);

            CommunityAccountManager accountManager = new CommunityAccountManager(context);
            // userId is always present, and is sent as JSON null when no account ID is known.
            json.put("userId", accountManager.getAccountId() != null ? accountManager.getAccountId() :
                    JSONObject.NULL);

            String email = getEmail(context);
            if (email != null && !email.trim().isEmpty()) {
                email = email.trim();
                // The email is trimmed and left out when blank or longer than 250 characters, so a
                // 251-character address is not sent.
                if (email.length() <= 250) {
                    json.put("email", email);
                }
            }

            if (version != null) {
                json.put("version", version);
            }
            if (build != null) {
                json.put("build", build);
            }
            if (installedAt != null) {
                json.put("installedAt", DateUtils.formatDate(installedAt));
            }

            // Copies the properties into a nested object sent under the key "properties".
            JSONObject properties = new JSONObject();
            for (String key : this.properties.keySet()) {
                properties.put(key, this.properties.get(key));
            }
            json.put("properties", properties);

        } catch (JSONException ex) {
            // A JSONException is rethrown as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException("Invalid JSON data", ex);
        }
        return json;
    }

    public String getId() {
        return id;
    }

    /**
     * The fingerprint is computed before the upload and saved only after a successful response. A
     * failed or missing response therefore keeps the old fingerprint, and the next sync retries
     * the upload.
     */
    public void sync(final Context context) {
        final String fingerprint = computeFingerprint(context);
        String previousFingerprint = loadPreviousFingerprint(context);

        if (previousFingerprint == null || !previousFingerprint.equals(fingerprint)) {
            Log.d(TAG, "App installation fingerprint has changed; uploading new information to API");
            new InstallationSyncTask(context, InstallationInfo.this) {

                @Override
                protected void onPostExecute(HttpRequester.HttpResult response) {
                    super.onPostExecute(response);

                    if (response != null && response.isSuccess()) {
                        saveFingerprint(context, fingerprint);
                    }
                }
            }.execute();
        }
    }

    /*
     * Private helper methods
     */

    private void save(Context context) {
        // commit writes synchronously, so the ID is persisted before sync starts.
        AndroidUtils.editPreferences(context)
                .putString(PREF_APP_ID, id)
                .putString(PREF_APP_INSTALLATION_DATE, DateUtils.formatDate(installedAt))
                .commit();
    }

    /**
     * Covers every field that toJson sends, including the account ID and the email, so changing
     * either one forces a new upload. Property keys are visited in sorted order through a TreeSet,
     * so the result does not depend on HashMap iteration order.
     */
    private String computeFingerprint(Context context) {
        FingerprintBuilder fingerprint = new FingerprintBuilder();
        fingerprint.addPart(id);
        fingerprint.addPart(DEFAULT_TYPE);
        fingerprint.addPart(DEFAULT_NAME);
        fingerprint.addPart(version);
        fingerprint.addPart(build);
        fingerprint.addPart(installedAt != null ? DateUtils.formatDate(installedAt) : null);
        fingerprint.addPart(new CommunityAccountManager(context).getAccountId());
        fingerprint.addPart(getEmail(context));
        for (String key : new TreeSet<>(properties.keySet())) {
            fingerprint.addPart(key);
            fingerprint.addPart(properties.get(key));
        }
        return fingerprint.computeFingerprint();
    }

    private void saveFingerprint(Context context, String fingerprint) {
        AndroidUtils.editPreferences(context)
                .putString(PREF_APP_FINGERPRINT, fingerprint)
                .commit();
    }

    private String loadPreviousFingerprint(Context context) {
        return AndroidUtils.getPreferences(context).getString(PREF_APP_FINGERPRINT, null);
    }

    /**
     * Skips null values so that neither the properties map nor its JSON copy holds nulls.
     */
    private void addProperty(String key, String value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    /**
     * The preference key comes from a string resource, and the method returns null when no email
     * was saved.
     */
    private String getEmail(Context context) {
        return AndroidUtils.getPreferences(context).getString(context.getString(R.string.pref_sharing_email), null);
    }
}
