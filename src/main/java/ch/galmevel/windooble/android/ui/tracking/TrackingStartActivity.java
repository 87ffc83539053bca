/*
 * Lets the user choose a tracking time interval and start tracking once the location and a
 * measurement category are confirmed. The start button checks the location service. With no
 * location it shows the location dialog. With a current location it opens the category chooser
 * directly. With an outdated location it first asks for confirmation. The chosen category comes
 * back through onActivityResult under request code 7. The interval is then saved to preferences,
 * the measurement service starts tracking, and the activity finishes with RESULT_OK.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import app.measurement.MeasurementActivity;
import app.ui.BaseMeasuringActivity;
import app.util2.AndroidUtils;
import app.util2.LocationUtils;
import app.util2.TrackingUtils;

import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.measurements.MeasurementCategoryActivity;

/**
 * An activity where the location can be checked and the tracking started.
 * 
 */
public class TrackingStartActivity extends BaseMeasuringActivity {

	private static final String TAG = TrackingStartActivity.class.getSimpleName();

	private Spinner intervalSpinner;

	private void onStartClicked() {

		LocationService locationService = getLocationService();
		// A missing location service is treated the same as having no location.
		if (locationService == null || !locationService.hasLocation()) {
			showLocationDisabledDialog();
		} else {
			if (locationService.getLastLocation().isCurrent()) {
				openCategoryChooser();
			} else {
				showStartConfirmDialog();
			}
		}
	}

	/**
	 * The spinner position indexes a parallel array of interval value strings. For example,
	 * position 1 parses the second value. A position past the end of the array, or a value that is
	 * not an integer, logs a warning and stores the default interval.
	 */
	private void saveTimeInterval() {
		int interval = MeasurementService.defaultInterval;
		int position = intervalSpinner.getSelectedItemPosition();
		String[] values = getIntervalValues();
		if (position >= values.length) {
			Log.w(TAG, "No tracking time interval at index " + position
					+ "; ensure there is the same number of tracking time interval values and choices");
		} else {
			try {
				interval = Integer.parseInt(values[position]);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Tracking time interval at index " + position + " is not an integer (" + values[position]
						+ ")");
			}
		}
		// commit writes the preference synchronously before tracking is started.
		AndroidUtils.editPreferences(this)
				.putInt(getString(R.string.pref_tracking_time_interval), interval)
				.commit();
	}

	private void openCategoryChooser() {
		Intent intent = new Intent(this, MeasurementCategoryActivity.class);
		// Request code 7 must match the case in onActivityResult.
		startActivityForResult(intent, 7);
	}

	@Override
	public boolean onSupportNavigateUp() {
		if (!super.onSupportNavigateUp()) {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			case 7:
				// A cancelled category choice leaves this activity open, so the user can try
				// again.
				if (RESULT_OK == resultCode) {
					MeasurementActivity activity = intent
							.getParcelableExtra(MeasurementCategoryActivity.EXTRA_MEASUREMENT_ACTIVITY);
					startTracking(activity);
				}
				break;
		}
	}

	private void setupIntervalSpinner() {
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this,
				R.array.pref_tracking_time_interval_choices, android.R.layout.simple_spinner_dropdown_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		intervalSpinner.setAdapter(arrayAdapter);

		// Preselects the stored interval; a negative index, when the stored value is not among the
		// choices, leaves the spinner's default selection.
		int interval = TrackingUtils.indexOfTimeInterval(this, AndroidUtils.getPreferences(this)
				.getInt(getString(R.string.pref_tracking_time_interval), MeasurementService.defaultInterval));
		if (interval >= 0) {
			intervalSpinner.setSelection(interval);
		}
		// The interval can be changed only while the sensor session has no interval fixed by its
		// link. With no sensor service or session, the spinner stays enabled.
		intervalSpinner.setEnabled(getSensorService() == null
				|| getSensorService().getSensorSession() == null
				|| getSensorService().getSensorSession().getLinkInterval() == null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking_start);
		AndroidUtils.setUpActionBar(this, R.string.activity_title_tracking_start);

		Button button = (Button) findViewById(R.id.start_tracking);
		intervalSpinner = (Spinner) findViewById(R.id.tracking_time_interval_spinner);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onStartClicked();
			}
		});

		setupIntervalSpinner();
	}

	private void showLocationDisabledDialog() {
		LocationUtils.createLocationDialog(this, null, null);
	}

	private void showStartConfirmDialog() {
		LocationUtils.createOutdatedLocationDialog(this, getMeasurementService().getLocationService()
				.getLastLocation(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openCategoryChooser();
			}
		}, null);
	}

	private void startTracking(MeasurementActivity activity) {
		// Without a measurement service nothing is saved or started, and the activity stays open.
		if (getMeasurementService() == null) {
			return;
		}
		saveTimeInterval();
		getMeasurementService().startTracking(activity);
		Toast.makeText(this, R.string.tracking_started_message, Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}
}
