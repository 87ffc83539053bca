/*
 * Shows a tracking's measurements in a list and keeps that list current. The host
 * TrackingDetailsActivity pushes data through onMeasurementsLoaded and onMeasurementsChanged.
 * Single entries are patched in place when a sync broadcast arrives or the details screen returns
 * an edited measurement. The adapter wraps the same list object, so every change mutates that list
 * and then calls notifyDataSetChanged. The listener and the receiver are attached in onResume and
 * detached in onPause, so updates only arrive while the fragment is resumed.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.background.MeasurementSyncTask;
import app.database.MeasurementStore;
import app.util2.AndroidUtils;
import app.util2.MeasurementViews;
import app.util2.StorageHelper;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.ui.measurements.MeasurementDetailsActivity;
import data.DataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the measurements of a tracking and refreshes them when they are synced.
 */
public class TrackingDetailsFragment extends Fragment implements AndroidUtils.AppBroadcastReceiver, TrackingBackgroundFragment.MeasurementsListener {

    private final static String TAG = TrackingDetailsFragment.class.getSimpleName();

    /**
     * Created once, so the instance registered in onResume is the same one that onPause
     * unregisters.
     */
    private final BroadcastReceiver syncReceiver = AndroidUtils.broadcastReceiver(this);

    private MeasurementAdapter adapter;
    /**
     * Holds Measurement objects and is the backing list of the adapter; it must be cleared and
     * refilled, never reassigned, or the adapter keeps showing the old list.
     */
    private List measurements;

    private StorageHelper storageHelper;
    private MeasurementStore measurementStore;

    /**
     * Returns null when the fragment is not attached to an activity.
     */
    private Application getApp() {
        Activity activity = getTrackingActivity();
        return activity != null ? (Application) activity.getApplication() : null;
    }

    private DataStore getDataStore() {
        Application app = getApp();
        return app != null ? app.getEnvironment() : null;
    }

    /**
     * The cast assumes the host is always a TrackingDetailsActivity; any other host throws
     * ClassCastException.
     */
    private TrackingDetailsActivity getTrackingActivity() {
        FragmentActivity activity = getActivity();
        return activity != null ? (TrackingDetailsActivity)activity : null;
    }

    /**
     * The row's measurement is looked up again by record id, so the details screen receives the
     * stored version; request code 1 is what onActivityResult checks for.
     */
    private void openMeasurementDetails(Measurement measurement) {
        Measurement detailedMeasurement = measurementStore.findMeasurement(
                measurement.getRecordId());
        Intent i = new Intent(getActivity(), MeasurementDetailsActivity.class);
        i.putExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT, detailedMeasurement);
        startActivityForResult(i, 1);
    }

    /**
     * Replaces the list entry with the same record id and redraws; a measurement not in the list
     * is ignored and causes no redraw.
     */
    private void updateMeasurement(Measurement updatedMeasurement) {

        Log.d(TAG, "Measurement "+updatedMeasurement.getRecordId() + " was updated");


        boolean exists = false;

        // Linear search that stops at the first match, so with duplicate ids only the earliest
        // entry is replaced.
        for (int i=0, len=measurements.size(); i < len; i++) {
            Measurement mMeasurement = (Measurement) measurements.get(i);
            if (mMeasurement.getRecordId().equals(updatedMeasurement.getRecordId())) {
                measurements.set(i, updatedMeasurement);
                exists = true;
                break;
            }
        }

        if (exists) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the details screen opened with request code 1 are handled, and only
        // when that screen reports a change.
        if (1 == requestCode) {
            if (data.getBooleanExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT_UPDATED, false)) {
                Parcelable p = data.getParcelableExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT);
                if (p != null) {

                    updateMeasurement((Measurement) p);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        storageHelper = new StorageHelper(getActivity());
        measurementStore = new MeasurementStore(getActivity());
        measurements = new ArrayList();
        // getDataStore is null if the fragment has no activity yet; the adapter then holds a null
        // store.
        adapter = new MeasurementAdapter(getActivity(), getDataStore(), measurements);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tracking_details_list, container, false);
        ListView listView = (ListView)v.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause pairs each listener add with one removal per
        // resume cycle.
        getTrackingActivity().addListener(this);
        // This action string must match the case in onBroadcast, or synced measurements never
        // reach updateMeasurement.
        AndroidUtils.register(getActivity(), syncReceiver, "local.SyncMeasurementTask.EVENT_SYNCED");
    }

    @Override
    public void onPause() {
        super.onPause();
        measurementStore.close();
        AndroidUtils.unregister(getActivity(), syncReceiver);
        getTrackingActivity().removeListener(this);
    }

    @Override
    public void onMeasurementsChanged(List newMeasurements) {
        // Clears and refills the same list instead of assigning newMeasurements, keeping the
        // adapter bound to it.
        measurements.clear();
        measurements.addAll(newMeasurements);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMeasurementsLoaded(List loadedMeasurements) {
        // A load only fills an empty list, so it cannot overwrite data already delivered; for
        // example, with 3 entries present, a loaded list of 5 is dropped.
        if (measurements.isEmpty()) {
            measurements.addAll(loadedMeasurements);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBroadcast(Intent intent) {

        // Any other action falls through the switch and is ignored.
        switch (intent.getAction()) {
            case "local.SyncMeasurementTask.EVENT_SYNCED":
                Measurement isMeasurement = (Measurement) intent.getParcelableExtra(MeasurementSyncTask.EXTRA_MEASUREMENT);
                updateMeasurement(isMeasurement);
                break;
        }
    }

    private class MeasurementAdapter extends ArrayAdapter implements ListAdapter {

        private DataStore dataStore;

        public MeasurementAdapter(Activity activity, DataStore dataStore, List items) {
            super(activity, R.layout.row_history_measurement, items);
            this.dataStore = dataStore;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            // The id is the measurement's record id, the same key updateMeasurement matches on.
            return ((Measurement)getItem(position)).getRecordId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // A recycled row is reused as is; only a missing view is inflated.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.row_history_measurement, null);
            }

            View measureImageView = v.findViewById(R.id.history_row_measure_image);
            // Recycled rows are already hidden, so hiding again is harmless; in the full version
            // the view is left as inflated.
            if (measureImageView != null && Application.isLiteVersion()) {
               /* hide the image view in the lite version */
               measureImageView.setVisibility(View.GONE);
            }

            Measurement p = (Measurement)getItem(position);

            // bindRow fills the row from the measurement, and a click on it opens the details
            // screen for that measurement.
            MeasurementViews.bindRow(dataStore, TrackingDetailsFragment.this.storageHelper, v , p, new MeasurementViews.MeasurementClickListener() {

                @Override
                public void onMeasurementClick(Measurement measurement) {
                    openMeasurementDetails(measurement);
                }
            });

            return v;
        }
    }


}
