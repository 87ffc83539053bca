/*
 * Shows a tracking's measurements as a list and keeps the rows in step with later changes. The
 * fragment owns one list that its adapter wraps, so every update changes that list in place and
 * then notifies the adapter. The list is filled by the hosting activity's measurement callbacks,
 * and single entries are patched when a sync broadcast arrives or the details screen returns an
 * updated measurement. Activity registration and the broadcast receiver are set up in onStart and
 * undone in onStop, so callbacks arrive only while the fragment is started. Tapping a row reloads
 * that measurement from the database and opens MeasurementDetailsActivity for a result.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.db.DatabaseManager;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.sensor.SensorContext;
import ch.galmevel.windooble.android.tasks.SyncMeasurementTask;
import ch.galmevel.windooble.android.ui.measurements.MeasurementDetailsActivity;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.utils.FileManager;
import ch.galmevel.windooble.android.utils.MeasurementUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackingDetailsListFragment extends Fragment implements AndroidUtils.AppBroadcastReceiver, TrackingDetailsBackgroundFragment.MeasurementsCallback {

	private static final String TAG = TrackingDetailsListFragment.class.getSimpleName();

	private TrackingMeasurementsAdapter adapter;
	private DatabaseManager dbManager;
	private FileManager fileManager;
	private List<Measurement> measurements;
	private final BroadcastReceiver broadcastReceiver = AndroidUtils.broadcastReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the list, adapter and managers across configuration
		// changes, so this setup runs once rather than on every rotation.
		setRetainInstance(true);

		fileManager = new FileManager(getActivity());
		dbManager = new DatabaseManager(getActivity());
		// The adapter is built on this exact list object, so later code must change its contents
		// (clear, addAll, set) and never reassign the field, or the list view would stop seeing
		// updates.
		measurements = new ArrayList<>();
		// The sensor context is captured once here and reused for every row; it is null if no
		// activity is attached at this point.
		adapter = new TrackingMeasurementsAdapter(getActivity(), getSensorContext(), measurements);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tracking_details_list, container, false);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		getTrackingDetailsActivity().register(this);
		// The action string must match the case label in onBroadcast, or sync events would be
		// dropped silently.
		AndroidUtils.register(getActivity(), broadcastReceiver, "local.SyncMeasurementTask.EVENT_SYNCED");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one used by showMeasurementDetails.
		if (1 == requestCode) {
			boolean measurementFileUpdate = data.getBooleanExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT_UPDATED, false);
			// The returned measurement is swapped into the list only when the details screen
			// reports that it was updated.
			if (measurementFileUpdate) {
				Measurement measurement = data.getParcelableExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT);
				if (measurement != null) {
					updateMeasurement(measurement);
				}
			}
		}
	}

	@Override
	public void onBroadcast(Intent intent) {
		String action = intent.getAction();
		switch (action) {
			case "local.SyncMeasurementTask.EVENT_SYNCED":
				Measurement measurement = intent.getParcelableExtra(SyncMeasurementTask.EXTRA_MEASUREMENT);
				updateMeasurement(measurement);
				break;
			default:
				break;
		}
	}

	@Override
	public void onMeasurementsLoaded(List<Measurement> measurements) {
		// The initial load only fills an empty list, so a load arriving after the list is already
		// filled (for example after onMeasurementsUpdated, or on a retained instance) cannot
		// overwrite newer data.
		if (this.measurements.isEmpty()) {
			this.measurements.addAll(measurements);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMeasurementsUpdated(List<Measurement> measurements) {
		// Unlike onMeasurementsLoaded, this replaces the whole contents unconditionally.
		this.measurements.clear();
		this.measurements.addAll(measurements);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		super.onStop();

		dbManager.close();
		AndroidUtils.unregister(getActivity(), broadcastReceiver);
		getTrackingDetailsActivity().unregister(this);
	}

	private void showMeasurementDetails(final Measurement measurement) {
		// The measurement is fetched again by id so the details screen gets the stored copy rather
		// than the row's object.
		Measurement propagatedMeasurement = dbManager.retrieveMeasurement(measurement.getId());
		Intent intent = new Intent(getActivity(), MeasurementDetailsActivity.class);
		intent.putExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT, propagatedMeasurement);
		startActivityForResult(intent, 1);
	}

	/**
	 * Entries are matched by id with equals, and only the first match is replaced. For example,
	 * with ids [4, 7, 9], an update for id 7 replaces index 1. An id not in the list changes
	 * nothing and triggers no refresh.
	 */
	private void updateMeasurement(Measurement measurement) {
		Log.d(TAG, "Measurement " + measurement.getId() + " was updated");
		boolean changed = false;
		int count = measurements.size();
		for (int i = 0; i < count; i++) {
			if (measurements.get(i).getId().equals(measurement.getId())) {
				measurements.set(i, measurement);
				changed = true;
				break;
			}
		}

		if (changed) {
			adapter.notifyDataSetChanged();
		}
	}

	private SensorContext getSensorContext() {
		Application application = getCustomApplication();
		return application != null ? application.getSensorContext() : null;
	}

	private Application getCustomApplication() {
		TrackingDetailsActivity activity = getTrackingDetailsActivity();
		return activity != null ? (Application) activity.getApplication() : null;
	}

	/**
	 * Returns null when detached. A host that is not a TrackingDetailsActivity causes a
	 * ClassCastException here.
	 */
	private TrackingDetailsActivity getTrackingDetailsActivity() {
		FragmentActivity activity = getActivity();
		return activity != null ? (TrackingDetailsActivity) activity : null;
	}

	private class TrackingMeasurementsAdapter extends ArrayAdapter<Measurement> implements ListAdapter {

		private SensorContext sensorContext;

		public TrackingMeasurementsAdapter(Activity context, SensorContext sensorContext, List<Measurement> measurements) {
			super(context, R.layout.row_history_measurement, measurements);
			this.sensorContext = sensorContext;
		}

		@Override
		public long getItemId(int position) {
			Measurement measurement = getItem(position);
			// The row id is the measurement id narrowed to int, so id 42 gives row id 42. Together
			// with hasStableIds, this lets the list view keep track of rows across
			// notifyDataSetChanged.
			return measurement.getId().intValue();
		}

        @Override
        public boolean hasStableIds() {
            return true;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and a new row is inflated only when there is none to
			// reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_history_measurement, null);
			}

			View measureImage = convertView.findViewById(R.id.history_row_measure_image);
			// The measure image is hidden whenever Application.isBl1000() holds.
			if (measureImage != null && Application.isBl1000()) {
				measureImage.setVisibility(View.GONE);
			}
			final Measurement measurement = getItem(position);
			// MeasurementUtils fills the row's views, and its click callback opens the details
			// screen for that row's measurement.
			MeasurementUtils.setUpMeasurementRow(sensorContext, fileManager, convertView, measurement, new MeasurementUtils.OnMeasurementClickListener() {
				@Override
				public void onMeasurementClick(Measurement measurement) {
					showMeasurementDetails(measurement);
				}
			});

			return convertView;
		}
	}

}
