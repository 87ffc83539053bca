/*
 * Fragment showing the details of one measurement session passed in as a parcelable argument:
 * start and end times, interval, measurement count, elapsed time, distance and activity. While
 * resumed, a Handler loop redraws the times and duration every second. Between onStart and onStop
 * a broadcast receiver takes session updates from the measurement service and merges them into the
 * fragment's own session copy when the ids match. onCreate must run before onCreateView and
 * onResume, since the refresh code uses the session, handler and catalog it sets up.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.measurement.ActivityCatalog;
import app.measurement.MeasurementActivity;
import app.measurement.MeasurementSession;
import app.measurement.MeasurementType;
import app.measurement.MeasurementUnit;
import app.util2.AndroidUtils;
import app.util2.TrackingUtils;
import data.DataStore;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Objects;

public class TrackingInfoFragment extends Fragment {

    public static final String ARGUMENT_TRACKING = TrackingInfoFragment.class.getName() + ".ARGUMENT_TRACKING";

    /**
     * Whole numbers with grouping using the default locale's symbols, for example 1234567 becomes
     * "1,234,567".
     */
    private static final NumberFormat COUNT_FORMAT = new DecimalFormat("#,###,###");

    /**
     * Created in onCreate on the thread that runs the fragment's callbacks; it schedules
     * refreshRunnable.
     */
    private Handler handler;

    private ActivityCatalog infoProvider;

    private TextView startView;
    private View endContainer;
    private TextView endView;
    private TextView intervalView;
    private TextView durationView;
    private TextView countView;
    private View distanceContainer;
    private TextView distanceView;
    private View activityContainer;
    private TextView activityView;
    private ImageView activityIcon;

    /**
     * Session copy read from the arguments; applyTracking updates its fields in place.
     */
    private MeasurementSession tracking;

    // Refreshes the time and duration views once per second
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimes();
            updateDuration();
            // Posts itself again, so the loop runs until stopRefreshing removes the pending
            // callback.
            handler.postDelayed(refreshRunnable, DateUtils.SECOND_IN_MILLIS);
        }
    };

    private final BroadcastReceiver trackedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleTrackedIntent(intent);
        }
    };

    /**
     * Redraws every view, whereas applyTracking redraws only the fields a broadcast can change.
     */
    private void refreshAll() {
        updateTimes();
        updateInterval();
        updateCount();
        updateDuration();
        updateDistance();
        updateActivity();
    }

    /**
     * Looks the activity up by category and name; a null result makes updateActivity hide the
     * activity row.
     */
    private MeasurementActivity resolveActivity() {
        return infoProvider.findActivityByName(
            tracking.getMeasurementActivityCategory(),
            tracking.getMeasurementActivity()
        );
    }

    private void startRefreshing() {
        // Removing any pending run first keeps a single chain going; without it a second call
        // would start a parallel chain and refresh twice per second.
        stopRefreshing();
        refreshRunnable.run();
    }

    private void stopRefreshing() {
        handler.removeCallbacks(refreshRunnable);
    }

    private void updateCount() {
        countView.setText(Integer.toString(tracking.getMeasurementsCount().intValue()));
    }

    /**
     * Three cases: no distance while the session is still running shows an italic hint, no
     * distance after it ended hides the row, and otherwise the distance is shown in the unit that
     * the preferences set for altitude.
     */
    private void updateDistance() {

        if (tracking.getTotalDistance() == null && tracking.getEndedAt() == null) {
            distanceContainer.setVisibility(View.VISIBLE);
            distanceView.setTypeface(distanceView.getTypeface(), Typeface.ITALIC);
            distanceView.setText(getString(R.string.tracking_info_distance_more_measurements_needed));
        } else if (tracking.getTotalDistance() == null) {
            distanceContainer.setVisibility(View.GONE);
        } else {
            // Resets the italic style that the first branch may have set on the same view.
            distanceView.setTypeface(Typeface.create(distanceView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);

            final DataStore preferences = Application.fromFragment(this);

            if (preferences == null) {
                // Without a preferences store no unit can be chosen, so the common_na string is
                // shown.
                distanceView.setText(getString(R.string.common_na));
            } else {
                final double value = tracking.getTotalDistance();
                final MeasurementUnit unit = MeasurementType.ALTITUDE.unitFor(preferences);
                final Number displayValue = unit.toDisplayValue(value);
                // intValue truncates, so a display value of 1234.7 is shown as "1,234" before the
                // unit label is appended.
                CharSequence displayText = COUNT_FORMAT.format(displayValue.intValue());
                displayText = displayText + " " + unit.getLabel(getContext());
                distanceView.setText(displayText);
            }
        }
    }

    private void updateDuration() {
        durationView.setText(TrackingUtils.formatElapsed(requireContext(), tracking));
    }

    private void updateInterval() {
        intervalView.setText(TrackingUtils.formatTimeInterval(requireContext(), tracking.getInterval().intValue()));
    }

    private void updateActivity() {
        final MeasurementActivity activity = resolveActivity();

        if (activity != null) {
            activityContainer.setVisibility(View.VISIBLE);
            activityView.setText(activity.getLocalizedName(requireContext()));
            activityIcon.setImageDrawable(AndroidUtils.getDrawable(requireContext(), activity.getIconResId()));
        } else {
            activityContainer.setVisibility(View.GONE);
        }
    }

    private void updateTimes() {
        startView.setText(TrackingUtils.formatStart(tracking, org.joda.time.format.DateTimeFormat.mediumDateTime()));

        if (tracking.getEndedAt() != null) {
            endView.setText(TrackingUtils.formatEnd(tracking, org.joda.time.format.DateTimeFormat.mediumDateTime()));
            endContainer.setVisibility(View.VISIBLE);
        } else {
            // The end text is reset as well so a value from an earlier session state is not kept
            // in the hidden view.
            endContainer.setVisibility(View.GONE);
            endView.setText(R.string.common_na);
        }
    }

    private void applyTracking(final MeasurementSession value) {
        // Ignores null extras and broadcasts for other sessions; only count, end time, last
        // position and distance are copied, and the times and duration are left to the one-second
        // refresh.
        if (value != null && Objects.equals(value.getId(), tracking.getId())) {
            tracking.setMeasurementsCount(value.getMeasurementsCount());
            tracking.setEndedAt(value.getEndedAt());
            tracking.setLastLatitude(value.getLastLatitude());
            tracking.setLastLongitude(value.getLastLongitude());
            tracking.setTotalDistance(value.getTotalDistance());
            updateInterval();
            updateCount();
            updateDistance();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler() binds to the current thread's looper, so the posted refreshes run on that
        // thread.
        this.handler = new Handler();
        this.infoProvider = new ActivityCatalog(getContext());
        // The session argument is required, because every update method reads it.
        this.tracking = (MeasurementSession) getArguments().getParcelable(ARGUMENT_TRACKING);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_tracking_info, container, false);
        this.startView = (TextView) view.findViewById(R.id.tracking_info_start);
        this.endContainer = view.findViewById(R.id.tracking_info_end_container);
        this.endView = (TextView) view.findViewById(R.id.tracking_info_end);
        this.intervalView = (TextView) view.findViewById(R.id.tracking_info_interval);
        this.durationView = (TextView) view.findViewById(R.id.tracking_info_duration);
        this.countView = (TextView) view.findViewById(R.id.tracking_info_count);
        this.distanceContainer = view.findViewById(R.id.tracking_info_distance_container);
        this.distanceView = (TextView) view.findViewById(R.id.tracking_info_distance);
        this.activityContainer = view.findViewById(R.id.tracking_info_measurement_activity_container);
        this.activityView = (TextView) view.findViewById(R.id.tracking_info_measurement_activity);
        this.activityIcon = (ImageView) view.findViewById(R.id.tracking_info_measurement_activity_icon);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the per-second loop, so refreshing happens only while the fragment is resumed.
        stopRefreshing();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws everything once at once, since values may have changed while the fragment was
        // paused.
        refreshAll();
        startRefreshing();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Updates are received only between onStart and onStop; the matching unregister is in
        // onStop.
        AndroidUtils.register(requireContext(), trackedReceiver, "local.MeasurementService.TRACKED");
    }

    @Override
    public void onStop() {
        super.onStop();
        AndroidUtils.unregister(requireContext(), trackedReceiver);
    }

    public void handleTrackedIntent(final Intent intent) {
        // Only the tracked-session action is handled; any other action is ignored.
        switch (intent.getAction()) {
            case "local.MeasurementService.TRACKED":
                applyTracking((MeasurementSession) intent.getParcelableExtra(MeasurementService.EXTRA_TRACKING));
                break;
        }
    }
}
