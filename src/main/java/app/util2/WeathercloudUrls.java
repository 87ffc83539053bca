/*
 * Builds request URLs by joining a base URL from string resources with a path. One trailing slash
 * is trimmed from the base and one leading slash from the path, so exactly one slash joins them;
 * for example, base x/ and path /y give x/y.
 */
package app.util2;

import android.content.Context;

import ch.galmevel.windooble.android.R;

public abstract class WeathercloudUrls {

    public static String buildBaseUrl(Context context, String path) {
        return context.getString(R.string.base_url).replaceFirst("\\/$", "") + "/" + path.replaceFirst("^\\/", "");
    }

    public static String buildApiUrl(Context context, String path) {
        return context.getString(R.string.weathercloud_api_url).replaceFirst("\\/$", "") + "/" + path.replaceFirst("^\\/", "");
    }

    public static String buildStationPath(Context context, String station, String key) {
        // Starts with a slash, which the build methods strip when joining.
        return "/wid/" + station + "/key/" + key + "/softwareid/" + context.getString(R.string.weathercloud_software_id);
    }

    public static String buildWebUrl(Context context, String path) {
        return context.getString(R.string.weathercloud_web_url).replaceFirst("\\/$", "") + "/" + path.replaceFirst("^\\/", "");
    }
}
