/*
 * Loads the measurements of one tracking from the local store and keeps them across activity
 * recreation as a retained fragment. It passes them to registered listeners. The tracking must be
 * in the arguments under EXTRA_TRACKING before onCreate runs. Listeners get onMeasurementsLoaded
 * when loading finishes, or when they are added if loading has already begun. They get
 * onMeasurementsChanged after a sync broadcast replaces a measurement or after sharing. Sync
 * broadcasts are received only between onStart and onStop, and the measurement service comes from
 * the hosting tracking details activity.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.background.MeasurementSyncTask;
import app.database.MeasurementStore;
import app.measurement.MeasurementSession;
import app.util2.AndroidUtils;

import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment used by the tracking details to keep domain state.
 */
public class TrackingBackgroundFragment extends Fragment implements AndroidUtils.AppBroadcastReceiver {

	private static final String LOG_TAG = TrackingBackgroundFragment.class.getSimpleName();

	public static final String EXTRA_TRACKING = TrackingBackgroundFragment.class.getName() + ".TRACKING";

	private MeasurementStore measurementStore;

	// Arguments
	private MeasurementSession tracking;

	// State
	private List measurements;
	/**
	 * Set by the first load and never reset, so the store is queried once per fragment instance
	 * even though onStart runs on every restart.
	 */
	private boolean loaded;
	private List listeners;
	private final BroadcastReceiver syncReceiver = AndroidUtils.broadcastReceiver(this);

	public interface MeasurementsListener {

		public void onMeasurementsLoaded(List measurements);

		public void onMeasurementsChanged(List measurements);
	}

	public TrackingBackgroundFragment() {
	}

	private MeasurementService getMeasurementService() {
		TrackingDetailsActivity activity = getTrackingDetailsActivity();
		return activity != null ? activity.getMeasurementService() : null;
	}

	private TrackingDetailsActivity getTrackingDetailsActivity() {
		return (TrackingDetailsActivity) getActivity();
	}

	private void loadMeasurements() {
		// The flag is tested and set under the lock, so two calls cannot both query the store.
		synchronized (this) {
			if (loaded) {
				return;
			}
			loaded = true;
		}

		Cursor measurementCursor = measurementStore.queryMeasurementsByTracking(tracking.getApiId(),
				new String[]{"_id", "api_id", "temperature", "wind", "measured_at", "measured_at_offset", "latitude",
						"longitude", "image_uid", "shared", "synced"});
		// An empty cursor makes moveToFirst false and leaves the list empty; listeners are still
		// told that loading finished.
		if (measurementCursor.moveToFirst()) {
			while (!measurementCursor.isAfterLast()) {
				this.measurements.add(Measurement.fromCursor(measurementCursor));
				measurementCursor.moveToNext();
			}
		}
		measurementCursor.close();

		Log.d(LOG_TAG, "Loaded " + this.measurements.size() + " measurements for tracking details");

		synchronized (this) {
			for (Object listener : listeners) {
				((MeasurementsListener) listener).onMeasurementsLoaded(this.measurements);
			}
		}
	}

	private void notifyListeners() {
		for (Object listener : listeners) {
			((MeasurementsListener) listener).onMeasurementsChanged(measurements);
		}
	}

	/**
	 * Replaces the first measurement whose record id equals the broadcast one. Listeners hear
	 * about it only when a match is found, so a sync of a measurement that is not in this list
	 * changes nothing.
	 */
	private void updateMeasurement(Measurement measurement) {

		boolean found = false;
		int size = this.measurements.size();
		for (int i = 0; i < size; i++) {
			if (!found && ((Measurement) this.measurements.get(i)).getRecordId().equals(measurement.getRecordId())) {
				this.measurements.set(i, measurement);
				found = true;
				break;
			}
		}
		if (found) {
			notifyListeners();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the loaded list, the flag and the listeners when the
		// activity is recreated, so this setup is not repeated.
		setRetainInstance(true);

		measurementStore = new MeasurementStore(getActivity());
		tracking = getArguments().getParcelable(EXTRA_TRACKING);
		measurements = new ArrayList();
		loaded = false;
		listeners = new ArrayList();
	}

	@Override
	public void onStart() {
		super.onStart();
		loadMeasurements();

		// Registration here is paired with the unregister in onStop, so updates arrive only while
		// the fragment is started.
		AndroidUtils.register(getActivity(), syncReceiver, "local.SyncMeasurementTask.EVENT_SYNCED");
	}

	@Override
	public void onStop() {
		super.onStop();

		AndroidUtils.unregister(getActivity(), syncReceiver);
		measurementStore.close();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns true for an empty list; allMeasurementsSynced behaves the same way.
	 */
	public boolean allMeasurementsShared() {
		for (Object measurement : measurements) {
			if (!((Measurement) measurement).isShared()) {
				return false;
			}
		}
		return true;
	}

	public boolean allMeasurementsSynced() {
		for (Object measurement : measurements) {
			if (!((Measurement) measurement).isSynced()) {
				return false;
			}
		}
		return true;
	}

	protected List getMeasurements() {
		return measurements;
	}

	@Override
	public void onBroadcast(Intent intent) {
		String action = intent.getAction();
		switch (action) {
			case "local.SyncMeasurementTask.EVENT_SYNCED":
				updateMeasurement((Measurement) intent.getParcelableExtra(MeasurementSyncTask.EXTRA_MEASUREMENT));
				break;
		}
	}

	/**
	 * A listener added after loading gets onMeasurementsLoaded at once. Every listener is kept for
	 * onMeasurementsChanged until it is removed.
	 */
	protected void addListener(MeasurementsListener listener) {
		// The lock orders this with the load's listener loop and the flag update.
		synchronized (this) {
			if (loaded) {
				listener.onMeasurementsLoaded(measurements);
			}
			listeners.add(listener);
		}
	}

	/**
	 * Marks every measurement of the tracking as shared in the store. It then flips only the
	 * in-memory ones not yet shared to shared and unsynced, and hands just those to the service.
	 * For example, with 5 measurements of which 2 are already shared, 3 are sent for syncing.
	 * Listeners are notified before the sync is requested.
	 */
	protected void shareMeasurements() {
		measurementStore.markTrackingMeasurementsShared(tracking.getApiId());

		List toSync = new ArrayList();
		for (Object object : measurements) {
			Measurement measurement = (Measurement) object;
			if (!measurement.isShared()) {
				measurement.setShared(true);
				measurement.setSynced(false);
				toSync.add(measurement);
			}
		}
		notifyListeners();

		getMeasurementService().syncMeasurements(toSync);
	}

	protected void removeListener(MeasurementsListener listener) {
		synchronized (this) {
			listeners.remove(listener);
		}
	}
}
