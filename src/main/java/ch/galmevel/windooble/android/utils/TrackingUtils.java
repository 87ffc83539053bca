/*
 * Starts and stops tracking on the MeasurementService with user feedback, labels tracking
 * intervals, and blinks the tracking menu icon while tracking runs. The blink is a Runnable held
 * by the TrackingMenuController that reposts itself on the controller's handler every second,
 * flipping a boolean stored in shared preferences; prepareOptionsMenu reads the same preference so
 * a menu rebuild shows the current phase. updateTrackingIconToggle follows each start or stop so
 * the blink begins, or is cancelled with the preference cleared. The remaining helpers format
 * Tracking durations and dates.
 */
package ch.galmevel.windooble.android.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.measuring.Tracking;
import ch.galmevel.windooble.android.ui.live.TrackingMenuController;
import ch.galmevel.windooble.android.ui.tracking.TrackingInfoActivity;
import ch.galmevel.windooble.android.ui.tracking.TrackingStartActivity;

import java.util.Date;

import org.joda.time.format.DateTimeFormatter;

public class TrackingUtils {

    private static final String TAG = TrackingUtils.class.getSimpleName();

    /**
     * The choices array is read in parallel with the values array, so a matching index picks the
     * localized label; an interval absent from the values is spelled out as a duration instead,
     * for example 90 seconds as its minute and second parts.
     */
    public static String getIntervalLabel(Context context, int seconds) {
        int index = getIntervalIndex(context, seconds);
        final String[] labels = context.getResources().getStringArray(R.array.pref_tracking_time_interval_choices);
        return index >= 0 && index < labels.length ?
                labels[index] : formatDuration(context, seconds * 1000);
    }

    /**
     * Compares each configured value as a decimal string and returns the first matching position,
     * or -1 when none matches.
     */
    public static int getIntervalIndex(Context context, int seconds) {
        int intervalIndex = -1;
        int index = 0;
        final String secondsString = Integer.toString(seconds);
        for (String value : context.getResources().getStringArray(R.array.pref_tracking_time_interval_values)) {
            if (secondsString.equals(value)) {
                intervalIndex = index;
                break;
            }
            index++;
        }
        return intervalIndex;
    }

    public static void startTracking(final Context context, final TrackingMenuController trackingMenuController, final MeasurementService measurementService) {
        measurementService.startTracking(null);
        Toast.makeText(context, R.string.tracking_started_message, Toast.LENGTH_LONG).show();
        // The service now reports tracking, so this update starts the blink.
        updateTrackingIconToggle(trackingMenuController, measurementService);
    }

    public static void stopTracking(final Context context, final TrackingMenuController trackingMenuController, final MeasurementService measurementService) {
        // Stopping first makes isTracking false, so the following update cancels the blink.
        measurementService.stopTracking();
        Toast.makeText(context, R.string.tracking_stopped_message, Toast.LENGTH_LONG).show();
        updateTrackingIconToggle(trackingMenuController, measurementService);
    }

    public static Intent getStartTrackingIntent(Context context) {
        return new Intent(context, TrackingStartActivity.class);
    }

    public static Intent getShowTrackingInfoIntent(Context context) {
        return new Intent(context, TrackingInfoActivity.class);
    }

    private static final String PREF_TRACKING_ICON_TOGGLE_STATE = "prefTrackingIconToggleState";
    /**
     * Delay in milliseconds between icon flips, giving a two-second full blink cycle.
     */
    private static final int TRACKING_ICON_TOGGLE_INTERVAL = 1000;

    /**
     * The start item is enabled only while measuring and visible only while not tracking; the info
     * item is visible only while tracking and shows the blink phase stored in preferences,
     * defaulting to the dim icon.
     */
    public static void prepareOptionsMenu(final Menu menu, final MeasurementService measurementService) {
        MenuItem startTracking = menu.findItem(R.id.action_tracking_start);
        MenuItem stopTracking = menu.findItem(R.id.action_tracking_info);
        startTracking.setIcon(Application.isBl1000() ? R.drawable.ic_record_off_24dp : R.drawable.ic_tracking_white_red);
        startTracking.setEnabled(measurementService != null && measurementService.isMeasuring());
        startTracking.setVisible(measurementService != null && !measurementService.isTracking());
        if (startTracking.isVisible() && !startTracking.isEnabled()) {
            // mutate gives this item its own drawable state, so the alpha of 100 out of 255 dims
            // only this icon and not other users of the same resource.
            startTracking.getIcon().mutate().setAlpha(100);
        }
        boolean toggleState = measurementService != null
                && AndroidUtils.getPreferences(measurementService.getBaseContext()).getBoolean(PREF_TRACKING_ICON_TOGGLE_STATE, false);
        if (toggleState) {
            stopTracking.setIcon(Application.isBl1000() ? R.drawable.ic_record_24dp : R.drawable.ic_tracking_white_red);
        } else {
            stopTracking.setIcon(Application.isBl1000() ? R.drawable.ic_record_alt_24dp : R.drawable.ic_tracking_white_lightgray);
        }
        stopTracking.setVisible(measurementService != null && measurementService.isTracking());
    }

    /**
     * A running tracking starts the blink, which does nothing if a chain is already scheduled;
     * otherwise the blink is stopped.
     */
    public static void updateTrackingIconToggle(final TrackingMenuController trackingMenuController, final MeasurementService measurementService) {
        if (measurementService != null && measurementService.isTracking()) {
            toggleTrackingIconDelayed(trackingMenuController, false);
            Log.d(TAG, "Started periodic toggle of tracking icon");
        } else {
            stopTrackingIconToggle(trackingMenuController);
        }
    }

    public static void stopTrackingIconToggle(final TrackingMenuController trackingMenuController) {
        // Removing the preference makes the next menu build read false and show the dim icon.
        AndroidUtils.editPreferences(trackingMenuController.getTrackingMenuContext()).remove(PREF_TRACKING_ICON_TOGGLE_STATE).commit();
        synchronized (trackingMenuController) {
            if (trackingMenuController.getTrackingMenuRunnable() != null) {
                trackingMenuController.getTrackingMenuHandler().removeCallbacks(trackingMenuController.getTrackingMenuRunnable());
                // Clearing the runnable lets the next start create and post a fresh chain instead
                // of returning early.
                trackingMenuController.setTrackingMenuRunnable(null);
                Log.d(TAG, "Stopped periodic toggle of tracking icon");
            }
            // Invalidating rebuilds the menu so prepareOptionsMenu applies the cleared state.
            trackingMenuController.invalidateTrackingMenu();
        }
    }

    /**
     * With update false the call returns when a runnable already exists, so repeated start
     * requests never schedule a second chain; the runnable itself calls back with update true to
     * repost. The lock guards the controller's runnable field, while posting happens outside it.
     */
    private static void toggleTrackingIconDelayed(final TrackingMenuController trackingMenuController, boolean update) {
        Runnable runnable;
        synchronized (trackingMenuController) {
            runnable = trackingMenuController.getTrackingMenuRunnable();
            if (runnable == null) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        toggleTrackingIcon(trackingMenuController);
                        // Reposting after each flip keeps the cycle going until
                        // stopTrackingIconToggle removes the callback.
                        toggleTrackingIconDelayed(trackingMenuController, true);
                    }
                };
                trackingMenuController.setTrackingMenuRunnable(runnable);
            } else if (!update) {
                return;
            }
        }
        trackingMenuController.getTrackingMenuHandler().postDelayed(runnable, TRACKING_ICON_TOGGLE_INTERVAL);
    }

    private static void toggleTrackingIcon(final TrackingMenuController trackingMenuController) {
        Context context = trackingMenuController.getTrackingMenuContext();
        final MenuItem menuItem = trackingMenuController.getTrackingMenuItem();
        // With no menu item nothing flips, but the runnable still reposts and tries again a second
        // later.
        if (menuItem == null) {
            return;
        }
        // The icon shows the stored phase and the opposite is saved, so consecutive runs alternate
        // between the bright and dim icons.
        boolean state = AndroidUtils.getPreferences(context).getBoolean(PREF_TRACKING_ICON_TOGGLE_STATE, false);
        menuItem.setIcon(state ? AndroidUtils.getDrawable(context, Application.isBl1000() ? R.drawable.ic_record_24dp : R.drawable.ic_tracking_white_red)
                : AndroidUtils.getDrawable(context, Application.isBl1000() ? R.drawable.ic_record_alt_24dp : R.drawable.ic_tracking_white_lightgray));
        AndroidUtils.editPreferences(context).putBoolean(PREF_TRACKING_ICON_TOGGLE_STATE, !state).commit();
        trackingMenuController.invalidateTrackingMenu();
    }

    public static String formatDuration(Context context, Tracking tracking) {
        // An open tracking is measured up to now.
        Date endDate = tracking.getEndedAt() != null ? tracking.getEndedAt() : new Date();
        return formatDuration(context, tracking, endDate);
    }

    public static String formatDuration(Context context, Tracking tracking, Date endDate) {
        long duration = endDate.getTime() - tracking.getStartedAt().getTime();
        return formatDuration(context, duration);
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds, dropping the sub-second rest and
     * skipping parts that are zero. Example: 93,784,000 ms gives 1 day, 2 hours, 3 minutes and 4
     * seconds, each number followed by its localized suffix and separated by spaces.
     */
    public static String formatDuration(Context context, long duration) {
        long days = duration / (24 * 60 * 60 * 1000);
        duration -= days * (24 * 60 * 60 * 1000);
        long hours = duration / (60 * 60 * 1000);
        duration -= hours * 60 * 60 * 1000;
        long minutes = duration / (60 * 1000);
        duration -= minutes * 60 * 1000;
        long seconds = duration / 1000;

        StringBuilder builder = new StringBuilder();
        if (days >= 1) {
            builder.append(days).append(context.getString(R.string.duration_day));
        }
        if (hours >= 1) {
            if (builder.length() >= 1) {
                builder.append(" ");
            }
            builder.append(hours).append(context.getString(R.string.duration_hour));
        }
        if (minutes >= 1) {
            if (builder.length() >= 1) {
                builder.append(" ");
            }
            builder.append(minutes).append(context.getString(R.string.duration_minute));
        }
        // Seconds are also written when nothing else was, so anything under one second prints as 0
        // seconds.
        if (seconds >= 1 || builder.length() <= 0) {
            if (builder.length() >= 1) {
                builder.append(" ");
            }
            builder.append(seconds).append(context.getString(R.string.duration_second));
        }

        return builder.toString();
    }

    public static String formatStartDate(Tracking tracking, DateTimeFormatter dateTimeFormatter) {
        return formatStartDate(tracking, dateTimeFormatter, true);
    }

    public static String formatStartDate(Tracking tracking, DateTimeFormatter dateTimeFormatter, boolean withTime) {
        // A missing start offset counts as 0.
        return DateUtils.formatDate(tracking.getStartedAt(), tracking.getStartedAtOffset() != null ? tracking.getStartedAtOffset().intValue() : 0, dateTimeFormatter, withTime);
    }

    public static String formatEndDate(Tracking tracking, DateTimeFormatter dateTimeFormatter) {
        return formatEndDate(tracking, dateTimeFormatter, true);
    }

    public static String formatEndDate(Tracking tracking, DateTimeFormatter dateTimeFormatter, boolean withTime) {
        // An open tracking shows its start time, and the start offset is used for the end time as
        // well.
        return DateUtils.formatDate(tracking.getEndedAt() != null ? tracking.getEndedAt() : tracking.getStartedAt(), tracking.getStartedAtOffset() != null ? tracking.getStartedAtOffset().intValue() : 0, dateTimeFormatter, withTime);
    }
}
