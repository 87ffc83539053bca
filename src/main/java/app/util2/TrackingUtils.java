/*
 * Formats tracking sessions and their durations for display, builds intents for the tracking
 * screens, and drives the tracking menu items, including a once-per-second blink of the info icon
 * while tracking runs. The blink relies on two pieces of shared state: the boolean preference
 * prefTrackingIconToggleState holding the phase, and a runnable kept by the ChartHost, read
 * through getPendingTask and handed over through post. updateIconToggle is the entry point. While
 * the service tracks, it starts or keeps one delayed chain on the host's handler; otherwise it
 * removes the chain and clears the preference. The start and stop helpers call it after changing
 * the tracking state.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.tracking.TrackingInfoActivity;
import ch.galmevel.windooble.android.ui.tracking.TrackingStartActivity;

import app.measurement.MeasurementSession;

import live.chart.help.ChartHost;

import java.util.Date;

public abstract class TrackingUtils {

    private static final String TAG = TrackingUtils.class.getSimpleName();

    public static String formatDuration(Context context, long milliseconds) {
        // Peels off whole days, hours and minutes in turn, leaving the remainder for seconds and
        // dropping any sub-second rest. Worked: 90061000 ms gives 1 day, 1 hour, 1 minute and 1
        // second.
        long days = milliseconds / (24 * 60 * 60 * 1000);
        milliseconds -= (days * 24 * 60 * 60 * 1000);
        long hours = milliseconds / (60 * 60 * 1000);
        milliseconds -= (hours * 60 * 60 * 1000);
        long minutes = milliseconds / (60 * 1000);
        milliseconds -= (minutes * 60 * 1000);
        long seconds = milliseconds / (1000);

        StringBuilder sb = new StringBuilder();

        // Zero parts are skipped and parts are separated by a space, so 3600500 ms yields only the
        // hour part.
        if (days >= 1) {
            sb.append(days);
            sb.append(context.getString(R.string.duration_day));
        }

        if (hours >= 1) {
            if (sb.length() >= 1) {
                sb.append(" ");
            }
            sb.append(hours);
            sb.append(context.getString(R.string.duration_hour));
        }

        if (minutes >= 1) {
            if (sb.length() >= 1) {
                sb.append(" ");
            }

            sb.append(minutes);
            sb.append(context.getString(R.string.duration_minute));
        }

        // Seconds are also written when nothing else was, so 0 or 999 ms still yields 0 followed
        // by the seconds label.
        if (seconds >= 1 || sb.length() <= 0) {
            if (sb.length() >= 1) {
                sb.append(" ");
            }
            sb.append(seconds);
            sb.append(context.getString(R.string.duration_second));
        }

        return sb.toString();
    }

    public static String formatElapsed(Context context, MeasurementSession session) {
        // A running session, which has no end yet, is measured up to the current time.
        Date reference = session.getEndedAt() != null ? session.getEndedAt() : new Date();
        return formatElapsedSince(context, session, reference);
    }

    public static String formatElapsedSince(Context context, MeasurementSession session, Date reference) {
        long duration = reference.getTime() - session.getStartedAt().getTime();
        return formatDuration(context, duration);
    }

    public static String formatStart(MeasurementSession session, org.joda.time.format.DateTimeFormatter formatter) {
        return formatStartDetailed(session, formatter, true);
    }

    public static String formatStartDetailed(MeasurementSession session, org.joda.time.format.DateTimeFormatter formatter, boolean includeTz) {
        final Integer offset = session.getStartedAtOffset();
        return DateUtils.formatWithOptionalOffset(session.getStartedAt(), (offset != null) ? offset : 0, formatter, includeTz);
    }

    public static String formatEnd(MeasurementSession session, org.joda.time.format.DateTimeFormatter formatter) {
        return formatEndDetailed(session, formatter, true);
    }

    public static String formatEndDetailed(MeasurementSession session, org.joda.time.format.DateTimeFormatter formatter, boolean includeTz) {
        // A session without an end shows its start time, and the start's offset is applied to the
        // end as well.
        Date end = session.getEndedAt() != null ? session.getEndedAt() : session.getStartedAt();
        final Integer offset = session.getStartedAtOffset();
        return DateUtils.formatWithOptionalOffset(end, (offset != null) ? offset : 0, formatter, includeTz);
    }

    public static int indexOfTimeInterval(Context context, int interval) {
        // Linear search that compares the interval's decimal text with each configured value,
        // returning -1 when none matches.
        String[] values = context.getResources().getStringArray(R.array.pref_tracking_time_interval_values);
        String target = Integer.toString(interval);

        int index = 0;
        for (String value : values) {
            if (target.equals(value)) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    public static String formatTimeInterval(Context context, int intervalSeconds) {
        int index = indexOfTimeInterval(context, intervalSeconds);
        String[] options = context.getResources().getStringArray(R.array.pref_tracking_time_interval_choices);
        // Relies on the values and choices arrays being parallel. An unlisted interval such as 45
        // falls back to a duration text, with the multiply done in long to avoid int overflow.
        return index >= 0 && index < options.length ? options[index] : formatDuration(context, intervalSeconds * 1000L);
    }

    //
    // Intent building helpers
    //

    public static Intent trackingInfoIntent(Context context) {
        Intent i = new Intent(context, TrackingInfoActivity.class);
        return i;
    }

    public static Intent trackingStartIntent(Context context) {
        Intent i = new Intent(context, TrackingStartActivity.class);
        return i;
    }

    //
    // Menu helpers
    //

    public static void updateTrackingMenu(Menu menu, MeasurementService businessSvc) {
        MenuItem startAction = menu.findItem(R.id.action_tracking_start);
        MenuItem infoAction = menu.findItem(R.id.action_tracking_info);

        if (Application.isLiteVersion()) {
            startAction.setIcon(R.drawable.ic_record_off_24dp);
        } else {
            startAction.setIcon(R.drawable.ic_tracking_white_red);
        }

        // Start is shown only while not tracking, and is enabled only once the sensor is ready.
        startAction.setEnabled(businessSvc.isSensorReady());
        startAction.setVisible(!businessSvc.isTracking());

        if (startAction.isVisible() && !startAction.isEnabled()) {
            // Dims a visible but disabled start icon to alpha 100 of 255; mutate keeps the change
            // off other users of the same drawable.
            startAction.getIcon().mutate().setAlpha(100);
        }

        // Uses the stored blink phase to choose which info icon to show.
        boolean toggleState = AndroidUtils.getPreferences(businessSvc.getBaseContext()).getBoolean("prefTrackingIconToggleState", false);
        if (toggleState) {
            infoAction.setIcon(Application.isLiteVersion() ? R.drawable.ic_record_24dp : R.drawable.ic_tracking_white_red);
        } else {
            infoAction.setIcon(Application.isLiteVersion() ? R.drawable.ic_record_alt_24dp : R.drawable.ic_tracking_white_lightgray);
        }
        infoAction.setVisible(businessSvc.isTracking());
    }

    public static void startTrackingAndNotify(Context context, ChartHost task, MeasurementService sensorService) {
        sensorService.startTracking(null);
        Toast.makeText(context, R.string.tracking_started_message, Toast.LENGTH_LONG).show();
        // Refreshed after the state change so that the blink starts or stops to match.
        updateIconToggle(task, sensorService);
    }

    public static void stopTrackingAndNotify(Context context, ChartHost task, MeasurementService sensorService) {
        sensorService.stopTracking();
        Toast.makeText(context, R.string.tracking_stopped_message, Toast.LENGTH_LONG).show();
        updateIconToggle(task, sensorService);
    }

    public static void stopIconToggle(ChartHost task) {
        // Removing the preference resets the phase to false, so a restarted blink begins from that
        // default.
        AndroidUtils.editPreferences(task.getContext()).remove("prefTrackingIconToggleState").commit();
        // Uses the same lock as scheduleIconToggle, so a stop cannot interleave with its
        // check-and-create. Queued runs are removed, and post(null) hands the host an empty
        // pending task, letting the next start build a new runnable.
        synchronized (task) {
            if (task.getPendingTask() != null) {
                task.getHandler().removeCallbacks(task.getPendingTask());
                task.post(null);
                Log.d(TAG, "Stopped periodic toggle of tracking icon");
            }
            task.dismiss();
        }
    }

    private static void toggleTrackingIcon(ChartHost task) {
        Context context = task.getContext();
        MenuItem action = task.getMenuItem();
        // Without a menu item the phase is left unflipped and dismiss is not called.
        if (action == null) {
            return;
        }

        boolean currentState = AndroidUtils.getPreferences(context).getBoolean("prefTrackingIconToggleState", false);
        action.setIcon(AndroidUtils.getDrawable(context, currentState ? (Application.isLiteVersion() ? R.drawable.ic_record_24dp : R.drawable.ic_tracking_white_red) :
                (Application.isLiteVersion() ? R.drawable.ic_record_alt_24dp : R.drawable.ic_tracking_white_lightgray)));

        // Stores the inverse of the phase just shown, so each tick alternates between the two
        // icons; commit writes synchronously.
        AndroidUtils.editPreferences(context).putBoolean("prefTrackingIconToggleState", !currentState).commit();
        task.dismiss();
    }

    private static void scheduleIconToggle(final ChartHost task, boolean repeat) {
        Runnable delayedTask;

        // repeat is false when called from updateIconToggle and true when called from the runnable
        // itself. An existing runnable with repeat false means a chain is already running, so the
        // method returns rather than queue a second one; only the first caller creates and posts a
        // new runnable.
        synchronized (task) {
            delayedTask = task.getPendingTask();
            if (delayedTask == null) {
                delayedTask = new Runnable() {
                    @Override
                    public void run() {
                        toggleTrackingIcon(task);
                        scheduleIconToggle(task, true);
                    }
                };
                task.post(delayedTask);
            } else if (!repeat) {
                return;
            }
        }

        // Each run toggles once and reschedules itself through this same postDelayed, giving one
        // tick every second until stopIconToggle removes it.
        task.getHandler().postDelayed(delayedTask, 1000);
    }

    public static void updateIconToggle(ChartHost task, MeasurementService service) {
        if (service != null && service.isTracking()) {
            scheduleIconToggle(task, false);
            Log.d(TAG, "Started periodic toggle of tracking icon");
        } else {
            stopIconToggle(task);
        }
    }

}
