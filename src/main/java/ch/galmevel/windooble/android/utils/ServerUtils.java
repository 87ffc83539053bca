/*
 * Joins the configured base URL and a path with exactly one slash, trimming one trailing slash
 * from the base and one leading slash from the path.
 */
package ch.galmevel.windooble.android.utils;

import android.content.Context;

import ch.galmevel.windooble.android.R;

public class ServerUtils {

    public static String url(Context context, String path) {
        String baseUrl = context.getString(R.string.base_url);
        baseUrl = baseUrl.replaceFirst("\\/$", "");
        if (path.startsWith("/")) {
            path = path.replaceFirst("^\\/", "");
        }
        return baseUrl + "/" + path;
    }
}
