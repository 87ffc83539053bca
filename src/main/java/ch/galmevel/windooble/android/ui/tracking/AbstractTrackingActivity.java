/*
 * Base activity for tracking screens that gives subclasses access to the application's
 * measurement, location and sensor services and to the tracking time-interval values. It listens
 * for the measurement service to become ready only between onStart and onStop, registering and
 * removing itself with the custom Application.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;

@SuppressWarnings("FieldCanBeLocal")
public abstract class AbstractTrackingActivity extends AppCompatActivity
		implements Application.OnMeasurementServiceReadyListener {
	private String timeIntervalValues[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here, so getTimeIntervalValues returns null if called before onCreate.
		timeIntervalValues = getResources().getStringArray(R.array.pref_tracking_time_interval_values);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so readiness callbacks arrive only while
		// the activity is visible.
		getCustomApplication().addOnMeasurementServiceReadyListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getCustomApplication().removeOnMeasurementServiceReadyListener(this);
	}

	@Override
	public void onMeasurementServiceReady(MeasurementService measurementService) {
		// To be implemented in subclass
	}

	protected MeasurementService getMeasurementService() {
		return getCustomApplication().getMeasurementService();
	}

	protected LocationService getLocationService() {
		MeasurementService measurementService = getMeasurementService();
		// Returns null while the measurement service is not yet available, so callers must check
		// for null.
		return measurementService != null ? measurementService.getLocationService() : null;
	}

	protected SensorService getSensorService() {
		MeasurementService measurementService = getMeasurementService();
		return measurementService != null ? measurementService.getSensorService() : null;
	}

	protected String[] getTimeIntervalValues() {
		return timeIntervalValues;
	}

	private ch.galmevel.windooble.android.Application getCustomApplication() {
		return (ch.galmevel.windooble.android.Application) getApplication();
	}
}
