package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;

/**
 * This class contains utility methods to control the alerts (sound and visual).
 */
public class ThresholdSettings {

    /**
     * Define the visibility and icon state of the sound toggle menu item based on the shared preferences.
     *
     * @param menu The optionsMenu instance.
     * @param context The Android context to get the resources and preferences.
     */
    public static void prepareOptionsMenu(Menu menu, Context context) {
        MenuItem item = menu.findItem(R.id.action_alerts_toggle);

        // Menus that do not contain the toggle are left untouched.
        if (item == null) {
            return;
        }

        // The bell shows as on when either of the two wind sounds is enabled.
        item.setIcon(areWindSoundAlertsEnabled(context) ? R.drawable.ic_bell_white_24dp : R.drawable.ic_bell_off_white_24dp);

        // The item stays hidden unless Application.isLiteVersion() is true, whatever the sound state.
        item.setVisible(Application.isLiteVersion());
    }

    /**
     * Toggle the wind sound alerts state.
     *
     * @param context The Android context to get the resources and preferences.
     *
     * @return The state of the sounds after toggling.
     */
    public static boolean toggleWindSoundAlerts(Context context) {
        // The current state is the OR of both sounds. If only one was on, toggling switches both
        // off rather than swapping them.
        boolean newState = !areWindSoundAlertsEnabled(context);

        // Both keys are written in one editor, so they never disagree afterwards. apply() updates
        // the in-memory values at once and writes to disk later.
        AndroidUtils.getPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_alerts_wind_danger_sound), newState)
                .putBoolean(context.getString(R.string.pref_alerts_wind_warning_sound), newState)
                .apply();

        return newState;
    }

    /**
     * Check if the wind alert sounds are enabled or not.
     *
     * @param context The Android context to get the resources and preferences.
     *
     * @return <code>true</code> if at least one of the wind sounds are enabled; <code>false</code> otherwise.
     */
    public static boolean areWindSoundAlertsEnabled(Context context) {
        SharedPreferences preferences = AndroidUtils.getPreferences(context);

        // A key that was never stored counts as off.
        return (preferences.getBoolean(context.getString(R.string.pref_alerts_wind_danger_sound), false) ||
                preferences.getBoolean(context.getString(R.string.pref_alerts_wind_warning_sound), false));
    }

    /**
     * Get the wind alert normal threshold setting of the app.
     *
     * @param context The Android context to get the resources and preferences.
     *
     * @return The setting value.
     */
    public static float getWindAlertNormalThreshold(Context context) {
        // -1 is returned when the threshold was never stored. The warning and danger getters use
        // the same default.
        return AndroidUtils.getPreferences(context).getFloat(context.getString(R.string.pref_alerts_wind_normal_threshold), -1);
    }

    /**
     * Get the wind alert warning threshold setting of the app.
     *
     * @param context The Android context to get the resources and preferences.
     *
     * @return The setting value.
     */
    public static float getWindAlertWarningThreshold(Context context) {
        return AndroidUtils.getPreferences(context).getFloat(context.getString(R.string.pref_alerts_wind_warning_threshold), -1);
    }

    /**
     * Get the wind alert danger threshold setting of the app.
     *
     * @param context The Android context to get the resources and preferences.
     *
     * @return The setting value.
     */
    public static float getWindAlertDangerThreshold(Context context) {
        return AndroidUtils.getPreferences(context).getFloat(context.getString(R.string.pref_alerts_wind_danger_threshold), -1);
    }

}
