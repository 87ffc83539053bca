/*
 * Shows the tracking that is running now and a button to stop it. When the measurement service
 * becomes ready, the activity finishes with RESULT_CANCELED if no tracking is running. Otherwise
 * it adds a tracking info fragment built from the service's current tracking. While started, it
 * listens for sensor state broadcasts and closes once the sensor service reports it is inactive.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.ui.BaseMeasuringActivity;
import app.ui.TrackingInfoFragment;
import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;

/**
 * An activity showing information about the tracking and providing the option
 * to stop it.
 * 
 */
public class TrackingInfoActivity extends BaseMeasuringActivity implements AndroidUtils.AppBroadcastReceiver {

	private final BroadcastReceiver stateReceiver = AndroidUtils.broadcastReceiver(this);

	private void finishIfSensorStopped() {

		SensorService service = getSensorService();
		// A null sensor service keeps the activity open; only an existing service that reports
		// inactive closes it.
		if (service != null && service.isInactive()) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void showTrackingInfoFragment(MeasurementService service) {
		// Only add the fragment once
		FragmentManager fm = getSupportFragmentManager();
		// A fragment already in the container means it was added before, for example when the
		// service is ready again after a restart.
		if (fm.findFragmentById(R.id.tracking_info) != null) {
			return;
		}

		Bundle args = new Bundle();
		args.putParcelable(TrackingInfoFragment.ARGUMENT_TRACKING, service.getCurrentTracking());
		TrackingInfoFragment trackingInfo = new TrackingInfoFragment();
		trackingInfo.setArguments(args);
		fm.beginTransaction().replace(R.id.tracking_info, trackingInfo).commit();
	}

	@Override
	public boolean onSupportNavigateUp() {
		if (!super.onSupportNavigateUp()) {
			setResult(RESULT_OK);
			finish();
		}
		return true;
	}

	private void stopTracking() {
		// Without a measurement service the button does nothing and the activity stays open.
		if (getMeasurementService() == null) {
			return;
		}
		getMeasurementService().stopTracking();
		Toast.makeText(this, R.string.tracking_stopped_message, Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onMeasurementServiceReady(MeasurementService measurementService) {
		super.onMeasurementServiceReady(measurementService);

		if (!measurementService.isTracking()) {
			setResult(RESULT_CANCELED);
			finish();
		}

		showTrackingInfoFragment(measurementService);
	}

	@Override
	public void onBroadcast(Intent intent) {
		String action = intent.getAction();
		switch (action) {
			case "local.SensorService.EVENT_SENSOR_STATE_CHANGED":
				finishIfSensorStopped();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking_info);
		AndroidUtils.setUpActionBar(this, R.string.activity_title_tracking_info);

		Button button = (Button) findViewById(R.id.stop_tracking);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopTracking();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so sensor state changes are handled only while the
		// activity is started.
		AndroidUtils.register(this, stateReceiver, "local.SensorService.EVENT_SENSOR_STATE_CHANGED");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AndroidUtils.unregister(this, stateReceiver);
	}
}
