package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import ch.galmevel.windooble.android.R;
import app.util2.HttpRequester.HttpResult;
import app.util2.HttpRequester.RequestException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request built here carries an Authorization bearer header. get, set and postData go to the
 * station API (weathercloud_api_url), the others to a URL under /api/.
 */
public class ApiClient {

    public static final String JSON_ERRORS = "errors";
    public static final String JSON_ERROR_REASON = "reason";

    /**
     * Send a JSON-Get request to the station API.
     *
     * @param context The context of which the resources and preferences are used.
     * @param urlSuffix The URL string to be appended to the station API URL.
     * @param parameters The HTTP GET parameters.
     * @return The HTTP response.
     */
    public static HttpResult get(Context context, String urlSuffix,
                                 Map<String, String> parameters) throws RequestException {
        // GET sends no body; the parameters are handed to HttpRequester separately.
        return HttpRequester.request("GET", WeathercloudUrls.buildApiUrl(context, urlSuffix),
                null, buildHeaders(context), parameters);
    }

    /**
     * Send a set request to the station API: the values go as GET parameters.
     *
     * @param context The context of which the resources and preferences are used.
     * @param urlSuffix The URL string to be appended to the station API URL.
     * @param values The values to set.
     * @return The HTTP response.
     */
    public static HttpResult set(Context context, String urlSuffix,
                                 Map<String, Object> values) throws RequestException {
        Map<String, String> parameters = new HashMap<>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            parameters.put(value.getKey(), String.valueOf(value.getValue()));
        }
        return get(context, urlSuffix, parameters);
    }

    /**
     * Send a JSON-POST request to the station API.
     *
     * @param context The context of which the resources and preferences are used.
     * @param urlSuffix The URL string to be appended to the station API URL.
     * @param requestData A JSON object containing the POST data.
     * @return The HTTP response.
     */
    public static HttpResult postData(Context context, String urlSuffix,
                                      JSONObject requestData) throws RequestException {
        return HttpRequester.request("POST", WeathercloudUrls.buildApiUrl(context, urlSuffix),
                new HttpRequester.RequestBody.JsonRequestBody(requestData), buildHeaders(context), null);
    }

    /**
     * Send a JSON-POST request to the Galmevel API.
     *
     * @param context The context of which the resources and preferences are used.
     * @param urlSuffix The URL string to be appended to the base URL.
     * @param requestData A JSON object containing the POST data.
     * @return The HTTP response.
     */
    public static HttpResult post(Context context, String urlSuffix,
                                  JSONObject requestData) throws RequestException {
        return HttpRequester.request("POST", url(context, urlSuffix),
                new HttpRequester.RequestBody.JsonRequestBody(requestData), buildHeaders(context), null);
    }

    /**
     * Send a JSON-PUT request to the Galmevel API.
     *
     * @param context The context of which the resources and preferences are used.
     * @param urlSuffix The URL string to be appended to the base URL.
     * @param requestData A JSON object containing the PUT data.
     * @return The HTTP response.
     */
    public static HttpResult sync(Context context, String urlSuffix, JSONObject requestData) throws RequestException {
        return HttpRequester.request("PUT", url(context, urlSuffix), new HttpRequester.RequestBody.JsonRequestBody(requestData), buildHeaders(context), null);
    }

    /**
     * Send a JSON-PATCH request to the Galmevel API.
     *
     * @param context The context of which the resources and preferences are used.
     * @param urlSuffix The URL string to be appended to the base URL.
     * @param requestData A JSON object containing the PATCH data.
     * @return The HTTP response.
     */
    public static HttpResult patchJson(Context context, String urlSuffix, JSONObject requestData) throws RequestException {
        return HttpRequester.request("PATCH", url(context, urlSuffix), new HttpRequester.RequestBody.JsonRequestBody(requestData), buildHeaders(context), null);
    }

    /**
     * Get the full API URL from an URL suffix.
     * @param context The context to retrieve the server URL from the configuration.
     * @param urlSuffix The URL suffix after the /api context (e.g. /sensors).
     * @return The full URL to access a certain resource with the API.
     */
    public static String url(Context context, String urlSuffix) {
        // One leading slash is stripped, so "/sensors" and "sensors" both become "/api/sensors". A
        // second leading slash would remain.
        return WeathercloudUrls.buildBaseUrl(context, "/api/" + urlSuffix.replaceFirst("^\\/", ""));
    }

    /**
     * Find an error in an API response based on the error reason.
     * @param response The API response for which the errors shall be checked.
     * @param reason The error reason which shall be matched.
     * @return The error data, if present.
     */
    public static JSONObject findError(HttpResult response, String reason) throws JSONException {
        // null means no match: the response was successful, had no errors array, or had no entry
        // with this reason.
        JSONArray errors = getErrors(response);

        if (errors == null) {
            return null;
        }

        int length = errors.length();
        for (int i = 0; i < length; i++) {
            // This throws JSONException if an entry of the array is not an object.
            JSONObject object = errors.getJSONObject(i);

            if (object.has(JSON_ERROR_REASON)) {
                String r = object.getString(JSON_ERROR_REASON);

                // reason must not be null. Entries without a reason field are skipped, and the
                // first matching entry wins.
                if (reason.equals(r)) {
                    return object;
                }
            }
        }

        return null;
    }

    /**
     * Retrieve the errors (if present) from an API response.
     *
     * @param response The response data of an API call.
     * @return The list of errors within that response (if present).
     */
    private static JSONArray getErrors(HttpResult response) throws JSONException {
        // Successful responses are never searched, even if their body has an errors field.
        if (response.isSuccess()) {
            return null;
        }

        JSONObject jsonObject = response.getJson();

        if (!jsonObject.has(JSON_ERRORS)) {
            return null;
        }

        return jsonObject.getJSONArray(JSON_ERRORS);
    }

    private static Map<String, String> buildHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        SharedPreferences preferences = AndroidUtils.getPreferences(context);

        // A stored account token takes precedence. Only a missing key (null) falls back to the app
        // token, so an empty stored string is still sent.
        String accountToken = preferences.getString(context.getString(R.string.pref_community_account_token), null);

        if (accountToken != null) {
            headers.put("Authorization", "Bearer " + accountToken);
        } else {
            headers.put("Authorization", "Bearer " + context.getString(R.string.app_auth_token));
        }

        // The test-mode header is sent only when the preference is true; otherwise it is left out
        // entirely.
        if (preferences.getBoolean(context.getString(R.string.pref_test_mode), false)) {
            headers.put("Galmevel-Test-Mode", "true");
        }

        return headers;
    }

}
