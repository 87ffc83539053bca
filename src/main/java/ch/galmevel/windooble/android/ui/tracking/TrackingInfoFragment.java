/*
 * Shows the summary of one tracking: start and end time, interval, measurement count, running
 * duration, distance and activity, all taken from the Tracking passed in the fragment arguments.
 * That tracking object is the shared state. "local.MeasurementService.TRACKED" broadcasts copy
 * count, end time, last position and distance from a tracking with the same id into it, and each
 * update method reads it to refresh its views. The receiver is registered from onStart to onStop.
 * A Handler reruns the timespan and duration update every second from onResume to onPause, so the
 * duration counts up only while the fragment is resumed. The views are looked up in onCreateView
 * and must exist before any update runs.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementActivitiesManager;
import ch.galmevel.windooble.android.measuring.MeasurementActivity;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.measuring.MeasurementUnit;
import ch.galmevel.windooble.android.measuring.MeasurementUnitType;
import ch.galmevel.windooble.android.measuring.Tracking;
import ch.galmevel.windooble.android.sensor.SensorContext;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.utils.TrackingUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.joda.time.format.DateTimeFormat;

public class TrackingInfoFragment extends Fragment {

	private static final String TAG = TrackingInfoFragment.class.getSimpleName();

	public static final String ARGUMENT_TRACKING = TrackingInfoFragment.class.getName() + ".ARGUMENT_TRACKING";

	/**
	 * Whole numbers with the default locale's grouping separator, for example 1523 becomes "1,523"
	 * where the comma is the separator.
	 */
	private static final NumberFormat DISTANCE_FORMAT = new DecimalFormat("#,###,###");

	private TextView countTextView;
	private View distanceContainerView;
	private TextView distanceTextView;
	private TextView durationTextView;
	private View endContainer;
	private TextView endTextView;
	private TextView intervalTextView;
	private TextView startTextView;

	private MeasurementActivitiesManager measurementActivitiesManager;

	private View measurementActivityContainer;
	private ImageView measurementActivityImageView;
	private TextView measurementActivityTextView;
	private Tracking tracking;

	private Handler handler;

	/**
	 * Reposts itself every 1000 ms until removed from the handler, so start and end times and the
	 * duration refresh once a second.
	 */
	private final Runnable updateTimespanAndDurationRunnable = new Runnable() {
		@Override
		public void run() {
			updateTimespan();
			updateDuration();

			handler.postDelayed(updateTimespanAndDurationRunnable, 1000);
		}
	};

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcast(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		measurementActivitiesManager = new MeasurementActivitiesManager(getActivity());
		// The arguments must carry the tracking under ARGUMENT_TRACKING, because every update
		// method reads this field.
		tracking = getArguments().getParcelable(ARGUMENT_TRACKING);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tracking_info, container, false);

		startTextView = (TextView) view.findViewById(R.id.tracking_info_start);
		endContainer = view.findViewById(R.id.tracking_info_end_container);
		endTextView = (TextView) view.findViewById(R.id.tracking_info_end);
		intervalTextView = (TextView) view.findViewById(R.id.tracking_info_interval);
		durationTextView = (TextView) view.findViewById(R.id.tracking_info_duration);
		countTextView = (TextView) view.findViewById(R.id.tracking_info_count);
		distanceContainerView = view.findViewById(R.id.tracking_info_distance_container);
		distanceTextView = (TextView) view.findViewById(R.id.tracking_info_distance);
		measurementActivityContainer = view.findViewById(R.id.tracking_info_measurement_activity_container);
		measurementActivityTextView = (TextView) view.findViewById(R.id.tracking_info_measurement_activity);
		measurementActivityImageView = (ImageView) view.findViewById(R.id.tracking_info_measurement_activity_icon);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The action string must match the case label in onBroadcast.
		AndroidUtils.register(getContext(), broadcastReceiver, "local.MeasurementService.TRACKED");
	}

	@Override
	public void onResume() {
		super.onResume();

		// All fields are refreshed on resume, and the per-second loop starts right after.
		updateUi();
		startUpdatingTimespanAndDuration();
	}

	public void onBroadcast(Intent intent) {
		String action = intent.getAction();
		switch (action) {
		case "local.MeasurementService.TRACKED":
			Tracking tracking = intent.getParcelableExtra(MeasurementService.EXTRA_TRACKING);
			updateTracking(tracking);
			break;
		default:
			// Do nothing
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopUpdatingTimespanAndDuration();
	}

	@Override
	public void onStop() {
		super.onStop();
		AndroidUtils.unregister(getContext(), broadcastReceiver);
	}

	private void updateUi() {
		updateTimespan();
		updateInterval();
		updateCount();
		updateDuration();
		updateDistance();
		updateMeasurementActivity();
	}

    private void updateTracking(Tracking propagatedTracking) {
        // Only a tracking with the same id is applied. Its values are copied into the existing
        // object rather than replacing it, so later reads by the per-second runnable see them.
        if (propagatedTracking != null && propagatedTracking.getId() == tracking.getId()) {
            tracking.setMeasurementsCount(propagatedTracking.getMeasurementsCount());
            tracking.setEndedAt(propagatedTracking.getEndedAt());
            tracking.setLastLatitude(propagatedTracking.getLastLatitude());
            tracking.setLastLongitude(propagatedTracking.getLastLongitude());
            tracking.setTotalDistance(propagatedTracking.getTotalDistance());

            // Timespan and duration are not refreshed here. While resumed, the running runnable
            // picks up the new end time within a second.
            updateInterval();
            updateCount();
            updateDistance();
        }
    }

	private void updateTimespan() {
		startTextView.setText(TrackingUtils.formatStartDate(tracking, DateTimeFormat.mediumDateTime()));

		// A non-null end time means the tracking has finished. While it is still running, the end
		// row is hidden.
		if (tracking.getEndedAt() != null) {
			endTextView.setText(TrackingUtils.formatEndDate(tracking, DateTimeFormat.mediumDateTime()));
			endContainer.setVisibility(View.VISIBLE);
		} else {
			endContainer.setVisibility(View.GONE);
			endTextView.setText(R.string.common_na);
		}
	}

	private void updateInterval() {
		intervalTextView.setText(TrackingUtils.getIntervalLabel(getContext(), tracking.getInterval().intValue()));
	}

	private void updateCount() {
		countTextView.setText(Integer.toString(tracking.getMeasurementsCount().intValue()));
	}

	private void updateDistance() {
		// There are three cases. No distance and still running shows an italic hint that more
		// measurements are needed. No distance but finished hides the row. A known distance is
		// shown converted to the preferred unit.
		if(tracking.getTotalDistance() == null && tracking.getEndedAt() == null) {
			distanceContainerView.setVisibility(View.VISIBLE);
			distanceTextView.setTypeface(distanceTextView.getTypeface(), Typeface.ITALIC);
			distanceTextView.setText(getString(R.string.tracking_info_distance_more_measurements_needed));
		} else if (tracking.getTotalDistance() == null) {
			distanceContainerView.setVisibility(View.GONE);
		} else {
			// The typeface is reset to normal because an earlier call may have made it italic.
			distanceTextView.setTypeface(Typeface.create(distanceTextView.getTypeface(), Typeface.NORMAL));

			SensorContext sensorContext = Application.getSensorContext(this);
			if (sensorContext == null) {
				distanceTextView.setText(getString(R.string.common_na));
				return;
			}

			double meters = tracking.getTotalDistance();
			// The unit comes from the altitude preference. For example, 1523.7 m with a unit that
			// keeps meters becomes 1523 through intValue, and shows as "1,523" followed by the
			// unit's translated name.
			MeasurementUnit measurementUnit = MeasurementUnitType.ALTITUDE.getPreferredMeasurementUnit(sensorContext);
			Number converted = measurementUnit.convert(meters);

			String text = DISTANCE_FORMAT.format(converted.intValue());
			distanceTextView.setText(text + " " + measurementUnit.getTranslatedName(getActivity()));
		}
	}

	private void startUpdatingTimespanAndDuration() {
		// Any pending run is removed first, so repeated starts never leave two self-posting chains
		// running at once.
		stopUpdatingTimespanAndDuration();
		// The first update runs immediately on the calling thread, and later ones are scheduled by
		// the runnable itself.
		updateTimespanAndDurationRunnable.run();
	}

	/**
	 * Removing the callback ends the loop, because each run posts the next one.
	 */
	private void stopUpdatingTimespanAndDuration() {
		handler.removeCallbacks(updateTimespanAndDurationRunnable);
	}

	private void updateDuration() {
		durationTextView.setText(TrackingUtils.formatDuration(getContext(), tracking));
	}

	private void updateMeasurementActivity() {
		MeasurementActivity measurementActivity = getTrackingMeasurementActivity();

		if (measurementActivity != null) {
			measurementActivityContainer.setVisibility(View.VISIBLE);
			measurementActivityTextView.setText(measurementActivity.getName(getContext()));
			measurementActivityImageView.setImageDrawable(AndroidUtils.getDrawable(getContext(), measurementActivity.getIconResId()));
		} else {
			measurementActivityContainer.setVisibility(View.GONE);
		}
	}

	private MeasurementActivity getTrackingMeasurementActivity() {
		// The activity is looked up from the tracking's category and activity. A null result hides
		// the activity row.
		return measurementActivitiesManager.findActivity(tracking.getMeasurementActivityCategory(), tracking.getMeasurementActivity());
	}
}
