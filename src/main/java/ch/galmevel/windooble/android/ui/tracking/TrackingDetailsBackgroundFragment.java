/*
 * Keeps the measurements of one tracking across configuration changes and serves them to the
 * tracking details screens. On start it loads them from the database once, then passes the list to
 * registered callbacks; later changes, from sharing or from sync broadcasts, are pushed to the
 * same callbacks as updates. Sharing marks measurements in the database and in memory and hands
 * the changed ones to the measurement service for syncing.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import ch.galmevel.windooble.android.db.DatabaseManager;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.measuring.Tracking;
import ch.galmevel.windooble.android.tasks.SyncMeasurementTask;
import app.util2.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackingDetailsBackgroundFragment extends Fragment implements AndroidUtils.AppBroadcastReceiver {
	private static final String TAG = TrackingDetailsBackgroundFragment.class.getSimpleName();

	public static final String ARGUMENT_TRACKING = TrackingDetailsBackgroundFragment.class.getName() + ".TRACKING";

	private final BroadcastReceiver broadcastReceiver = AndroidUtils.broadcastReceiver(this);

	private Tracking tracking;
	private DatabaseManager databaseManager;
	private List<Measurement> measurements;
	private boolean measurementsLoaded;
	private List<MeasurementsCallback> measurementsCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the loaded list and callbacks across activity recreation,
		// so the database is not read again.
		setRetainInstance(true);

		databaseManager = new DatabaseManager(getActivity());

		// The tracking must be passed as a parcelable under ARGUMENT_TRACKING, or getApiId fails
		// later.
		tracking = getArguments().getParcelable(ARGUMENT_TRACKING);
		measurements = new ArrayList<>();
		measurementsLoaded = false;
		measurementsCallbacks = new ArrayList<>();
	}

	@Override
	public void onStart() {
		super.onStart();

		loadData();

		// Registered in onStart and removed in onStop, so sync events are handled only while the
		// fragment is started.
		AndroidUtils.register(getActivity(), broadcastReceiver, "local.SyncMeasurementTask.EVENT_SYNCED");
	}

	@Override
	public void onBroadcast(Intent intent) {
		String event = intent.getAction();
		switch (event) {
			case "local.SyncMeasurementTask.EVENT_SYNCED":
				// Each synced measurement replaces the in-memory copy with the same id.
				updateMeasurement((Measurement) intent.getParcelableExtra(SyncMeasurementTask.EXTRA_MEASUREMENT));
				break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		AndroidUtils.unregister(getActivity(), broadcastReceiver);

		databaseManager.close();
	}

	public boolean areMeasurementsLoaded() {
		return measurementsLoaded;
	}

	/**
	 * Returns true for an empty list; areMeasurementsSynced behaves the same way.
	 */
	public boolean areMeasurementsShared() {
		for (Measurement measurement : measurements) {
			if (!measurement.isShared()) {
				return false;
			}
		}

		return true;
	}

	public boolean areMeasurementsSynced() {
		for (Measurement measurement : measurements) {
			if (!measurement.isSynced()) {
				return false;
			}
		}

		return true;
	}

	protected List<Measurement> getMeasurements() {
		return measurements;
	}

	protected void shareMeasurements() {
		// The database is updated for the whole tracking first, then the in-memory copies are
		// changed to match.
		databaseManager.setTrackingMeasurementsShared(tracking.getApiId());

		List<Measurement> sharedMeasurements = new ArrayList<>();
		for (Measurement measurement : measurements) {
			if (!measurement.isShared()) {
				measurement.setShared(true);
				// Marking the measurement unsynced makes it pending again, and only these newly
				// shared measurements are passed to the sync call.
				measurement.setSynced(false);
				sharedMeasurements.add(measurement);
			}
		}

		notifyMeasurementsUpdated();
		getMeasurementService().syncUnsyncedMeasurements(sharedMeasurements);
	}

	protected void register(MeasurementsCallback callback) {
		synchronized (this) {
			// A callback registered after loading gets the list at once, and later updates too.
			if (measurementsLoaded) {
				callback.onMeasurementsLoaded(measurements);
			}
			measurementsCallbacks.add(callback);
		}
	}

	protected void unregister(MeasurementsCallback callback) {
		synchronized (this) {
			measurementsCallbacks.remove(callback);
		}
	}

	private void updateMeasurement(Measurement measurementToUpdate) {
		int measurementCount = measurements.size();
		for (int idx = 0; idx < measurementCount; idx++) {
			Measurement measurement = measurements.get(idx);
			// Only the first measurement with a matching id is replaced; with no match nothing
			// changes and no callback runs.
			if (measurement.getId().equals(measurementToUpdate.getId())) {
				measurements.set(idx, measurementToUpdate);
				notifyMeasurementsUpdated();
				break;
			}
		}
	}

	private void loadData() {
		synchronized (this) {
			// The flag is set under the lock before the query, so a second onStart or a concurrent
			// call returns here and the list is read only once.
			if (measurementsLoaded) {
				return;
			}
			measurementsLoaded = true;
		}

		// Only these columns are read, so Measurement.fromCursor gets just them.
		Cursor measurementsCursor = databaseManager.retrieveTrackingMeasurements(tracking.getApiId(),
				new String[]{"_id", "api_id", "temperature", "wind", "measured_at", "measured_at_offset", "latitude",
						"longitude", "image_uid", "shared", "synced"});
		if (measurementsCursor.moveToFirst()) {
			while (!measurementsCursor.isAfterLast()) {
				measurements.add(Measurement.fromCursor(measurementsCursor));
				measurementsCursor.moveToNext();
			}
		}
		// The cursor is closed after reading each row.
		measurementsCursor.close();

		Log.d(TAG, "Loaded " + measurements.size() + " measurements for tracking details");

		// Callbacks are called under the same lock as register, so one added during this pass
		// cannot be missed or changed while the loop runs.
		synchronized (this) {
			for (MeasurementsCallback callback : measurementsCallbacks) {
				callback.onMeasurementsLoaded(measurements);
			}
		}
	}

	private void notifyMeasurementsUpdated() {
		for (MeasurementsCallback callback : measurementsCallbacks) {
			callback.onMeasurementsUpdated(measurements);
		}
	}

	private TrackingDetailsActivity getTrackingDetailsActivity() {
		return (TrackingDetailsActivity) getActivity();
	}

	@SuppressWarnings("WeakerAccess")
	private MeasurementService getMeasurementService() {
		TrackingDetailsActivity activity = getTrackingDetailsActivity();
		// Returns null when the fragment is not attached to an activity.
		return activity != null ? activity.getMeasurementService() : null;
	}

	public interface MeasurementsCallback {
		void onMeasurementsLoaded(List<Measurement> measurements);

		void onMeasurementsUpdated(List<Measurement> measurements);
	}
}
