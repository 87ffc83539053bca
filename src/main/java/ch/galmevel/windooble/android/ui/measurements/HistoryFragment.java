/*
 * Shows standalone measurements and trackings from the database in one list, newest first, and
 * keeps that list current. onResume asks for storage access once; when storage is available it
 * loads every row once and asks the measurement service to sync unsynced measurements. Broadcasts
 * about tracked or synced data, and edits returned from the measurement details screen, replace
 * single entries in place. Both item kinds share one id space: a measurement id is doubled and a
 * tracking id is doubled plus one. The adapter reports these as stable ids, and deletion decodes
 * them to pick the table.
 */
package ch.galmevel.windooble.android.ui.measurements;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.db.DatabaseManager;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.measuring.Tracking;
import ch.galmevel.windooble.android.sensor.SensorContext;
import ch.galmevel.windooble.android.tasks.SyncMeasurementTask;
import ch.galmevel.windooble.android.ui.tracking.TrackingDetailsActivity;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.utils.FileManager;
import ch.galmevel.windooble.android.utils.MeasurementUtils;
import ch.galmevel.windooble.android.utils.TrackingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/** Fragment showing standalone measurements and measurement trackings */
public class HistoryFragment extends ListFragment implements AndroidUtils.AppBroadcastReceiver {

    /** Local Log tag */
    private static final String TAG = HistoryFragment.class.getSimpleName();

    /** Request codes */
    private static final int REQUEST_MEASUREMENT_DETAILS = 8;
    /**
     * No branch in onActivityResult acts on this code, so returning from tracking details changes
     * nothing here.
     */
    private static final int REQUEST_TRACKING_DETAILS = 9;
    private static final int REQUEST_STORAGE_ENABLED = 10;

    /** Fields */
    private final BroadcastReceiver broadcastReceiver = AndroidUtils.broadcastReceiver(this);
    private FileManager fileManager;
    private DatabaseManager databaseManager;
    /**
     * The adapter is given this same list object, so each change to it must be followed by
     * notifyDataSetChanged.
     */
    private List<MeasurementItem> measurementItems;
    private HistoryAdapter adapter;
    /**
     * Set by the first loadData call and never reset, so the database is read at most once per
     * fragment instance.
     */
    private boolean dataLoaded;
    /**
     * Makes sure the storage request is shown only on the first resume that finds storage
     * disabled.
     */
    private boolean storageRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fileManager = new FileManager(getActivity());
        databaseManager = new DatabaseManager(getActivity());
        measurementItems = new ArrayList<>();
        // Keeps this instance, with its list and flags, across configuration changes, so the
        // loaded data is not read again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container,
                false);

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        registerForContextMenu(listView);
        // Built on measurementItems itself, not a copy, which is why later edits to the list show
        // up in the rows.
        adapter = new HistoryAdapter(getActivity(), getSensorContext(), measurementItems);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.history_row, menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes to the two actions handled in onBroadcast; onStop unregisters the receiver.
        AndroidUtils.register(getActivity(), broadcastReceiver,
                "local.MeasurementService.TRACKED", "local.SyncMeasurementTask.EVENT_SYNCED");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only edits flagged as updated are applied, replacing the matching row instead of
        // reloading everything.
        if (REQUEST_MEASUREMENT_DETAILS == requestCode &&
                intent.getBooleanExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT_UPDATED, false)) {
            Measurement measurement = intent.getParcelableExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT);
            if (null != measurement)
                updateMeasurement(measurement);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // First resume without storage: request access and stop here; onRequestPermissionsResult
        // then loads the data if access was granted.
        if (!storageRequested && !FileManager.storageIsEnabled(getContext())) {
            storageRequested = true;
            FileManager.requestStorageEnabled(this, REQUEST_STORAGE_ENABLED);
            return;
        }

        // Later resumes that still lack storage show nothing and do not ask again.
        if (!FileManager.storageIsEnabled(getContext())) {
            return;
        }

        // Returns at once after the first load, so reaching this point on every resume is
        // harmless.
        loadData();
        // A new listener is added on every resume that gets this far, so a sync is asked for each
        // time.
        getCustomApplication().addOnMeasurementServiceReadyListener(service -> {
            // Ensure all measurements are synced
            service.syncUnsyncedMeasurements();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Loads here directly because onResume returned early on the resume that made the request.
        if (REQUEST_STORAGE_ENABLED == requestCode && FileManager.storageIsEnabled(getContext())) {
           loadData();
       } else if (REQUEST_STORAGE_ENABLED == requestCode) {
           FileManager.notifyStorageRequired(getContext());
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Each action carries its object under a different extra key, and each is merged into the
        // list without reloading.
        switch (intent.getAction()) {
            case "local.MeasurementService.TRACKED":
                Tracking tracking = intent.getParcelableExtra(MeasurementService.EXTRA_TRACKING);
                updateTracking(tracking);
                break;
            case "local.SyncMeasurementTask.EVENT_SYNCED":
                Measurement measurement = intent.getParcelableExtra(SyncMeasurementTask.EXTRA_MEASUREMENT);
                updateMeasurement(measurement);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Gives the superclass the first chance to handle the item.
        if (super.onContextItemSelected(item)) {
            return true;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.action_delete && info != null) {
            // info.id is the value from HistoryAdapter.getItemId, so it is the encoded id that
            // deleteItem decodes.
            deleteItem(info.id);
            return true;
        }

        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closed here while the receiver registered in onStart is removed.
        databaseManager.close();
        AndroidUtils.unregister(getActivity(), broadcastReceiver);
    }

    // ======
    // Helpers
    // ======

    /** Update a single measurement without fetching all data again */
    private void updateMeasurement(Measurement measurement) {
        Log.d(TAG, "Measurement " + measurement.getId() + " was updated");

        boolean found = false;

        int itemsSize = measurementItems.size();
        // Scans for the standalone entry with the same id and swaps in a new wrapper; a
        // measurement not in the list is ignored, not added.
        for (int i = 0; i < itemsSize; i++) {
            MeasurementItem item = measurementItems.get(i);
            if (item instanceof StandaloneMeasurementItem) {
                StandaloneMeasurementItem measurementItem = (StandaloneMeasurementItem) item;
                if (measurement.getId().equals(measurementItem.getMeasurement().getId())) {
                    measurementItems.set(i, new StandaloneMeasurementItem(measurement));
                    found = true;
                    break;
                }
            }
        }

        // The adapter is refreshed only when a row was actually replaced.
        if (found) adapter.notifyDataSetChanged();
    }

    /** Update a single tracking without fetching all data again */
    private void updateTracking(Tracking tracking) {
        Log.d(TAG, "Tracking " + tracking.getId() + " was updated");

        boolean found = false;

        int itemsSize = measurementItems.size();
        // Same scan for trackings, with the same rule that unknown ids are ignored.
        for (int i = 0; i < itemsSize; i++) {
            MeasurementItem item = measurementItems.get(i);
            if (item instanceof TrackingMeasurementItem) {
                TrackingMeasurementItem trackingItem = (TrackingMeasurementItem) item;
                if (tracking.getId().equals(trackingItem.getTracking().getId())) {
                    measurementItems.set(i, new TrackingMeasurementItem(tracking));
                    found = true;
                    break;
                }
            }
        }

        if (found) adapter.notifyDataSetChanged();
    }

    /** Open details activity */
    private void showMeasurementDetails(int measurementId) {
        Intent intent = new Intent(getActivity(), MeasurementDetailsActivity.class);
        // Re-reads the record by id so the details screen gets what is stored in the database.
        Measurement measurement = databaseManager.retrieveMeasurement(measurementId);
        intent.putExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT, measurement);
        startActivityForResult(intent, REQUEST_MEASUREMENT_DETAILS);
    }

    /** Open details activity */
    private void showTrackingDetails(long trackingId) {
        Intent intent = new Intent(getActivity(), TrackingDetailsActivity.class);
        // Re-reads the tracking by id; the row's tracking was loaded with only a few columns.
        Tracking tracking = databaseManager.retrieveTracking(trackingId);
        intent.putExtra(TrackingDetailsActivity.EXTRA_TRACKING, tracking);
        startActivityForResult(intent, REQUEST_TRACKING_DETAILS);
    }

    /** Delete item effectively */
    private void deleteItem(long id) {
        boolean deleted;
        // Decodes the shared id space: even ids are measurements and odd ids are trackings. For
        // example, 14 deletes measurement 7 and 15 deletes tracking 7.
        if (id % 2 == 0) {
            long measurementId = id / 2;
            deleted = databaseManager.deleteMeasurement(measurementId);
        } else {
            long trackingId = (id - 1) / 2;
            deleted = databaseManager.deleteTracking(trackingId);
        }

        // The list changes only after the database reports success, and the entry is matched by
        // its encoded id.
        if (deleted) {
            Iterator<MeasurementItem> iterator = measurementItems.iterator();
            while (iterator.hasNext()) {
                MeasurementItem item = iterator.next();
                if (id == item.getId()) {
                    iterator.remove();
                    break;
                }
            }
            Toast.makeText(getActivity(), R.string.history_item_deleted, Toast.LENGTH_SHORT).show();
            adapter.notifyDataSetChanged();
        } else {
            // On failure the list is left as it was and a longer toast is shown.
            Toast.makeText(getActivity(), R.string.history_could_not_delete, Toast.LENGTH_LONG).show();
        }
    }

    /** Load data from DB (standalone measures and trackings) */
    public void loadData() {
        // Guards against reloading; also the reason onResume can call this on every resume.
        if (dataLoaded) return;
        dataLoaded = true;

        // Cleared before refilling so repeated loads cannot duplicate rows.
        measurementItems.clear();

        // Standalone measurements
        String[] measurementColumns = {
                "_id",
                "api_id",
                "temperature",
                "wind",
                "measured_at",
                "measured_at_offset",
                "latitude",
                "longitude",
                "image_uid",
                "shared",
                "synced"
        };

        // Only these columns are read, so Measurement.fromCursor must work with this subset.
        Cursor measurementCursor = databaseManager.retrieveStandaloneMeasurements(measurementColumns);
        // moveToFirst is false on an empty result, which skips the loop; the cursor is closed
        // either way.
        if (measurementCursor.moveToFirst()) {
            while (!measurementCursor.isAfterLast()) {
                measurementItems.add(new StandaloneMeasurementItem(Measurement.fromCursor(measurementCursor)));
                measurementCursor.moveToNext();
            }
        }
        measurementCursor.close();

        // Trackings
        String[] trackingColumns = {
                "_id",
                "started_at",
                "started_at_offset",
                "ended_at",
                "measurements_count"
        };

        // Trackings are appended after measurements, and the sort below interleaves them by date.
        Cursor trackingCursor = databaseManager.retrieveAllTrackings(trackingColumns);
        if (trackingCursor.moveToFirst()) {
            while (!trackingCursor.isAfterLast()) {
                measurementItems.add(new TrackingMeasurementItem(Tracking.fromCursor(trackingCursor)));
                trackingCursor.moveToNext();
            }
        }
        trackingCursor.close();

        // Sort list
        Collections.sort(measurementItems);

        // Notify adapter
        adapter.notifyDataSetChanged();
    }

    private SensorContext getSensorContext() {
        return Application.getSensorContext(this);
    }

    private Application getCustomApplication() {
        Activity activity = getActivity();
        // Returns null when the fragment is not attached to an activity.
        return (null != activity ? (Application) activity.getApplication() : null);
    }

    // =========================================================================
    // Classes
    // =========================================================================

    private abstract static class MeasurementItem implements Comparable<MeasurementItem> {

        /**
         * The encoded id: doubled for measurements, doubled plus one for trackings.
         */
        abstract public long getId();

        abstract public Date getDate();

        @Override
        public int compareTo(MeasurementItem item) {
            // Compares the other item's date to this one, reversing natural order, so a date from
            // yesterday sorts after one from today and the newest comes first.
            return item.getDate().compareTo(getDate());
        }
    }

    private static class StandaloneMeasurementItem extends MeasurementItem {
        private Measurement measurement;

        public StandaloneMeasurementItem(Measurement measurement) {
            this.measurement = measurement;
        }

        @Override
        public long getId() {
            // Measurement 7 becomes 14, always even.
            return measurement.getId() * 2;
        }

        @Override
        public Date getDate() {
            return measurement.getMeasuredAt();
        }

        public Measurement getMeasurement() {
            return measurement;
        }

        public void setMeasurement(Measurement measurement) {
            this.measurement = measurement;
        }
    }

    private static class TrackingMeasurementItem extends MeasurementItem {
        private final Tracking tracking;

        public TrackingMeasurementItem(Tracking tracking) {
            this.tracking = tracking;
        }

        @Override
        public long getId() {
            // Tracking 7 becomes 15, always odd, so it never clashes with a measurement id.
            return tracking.getId() * 2 + 1;
        }

        @Override
        public Date getDate() {
            // Finished trackings sort by their end time; unfinished ones fall back to their start
            // time.
            return tracking.getEndedAt() != null ? tracking.getEndedAt() : tracking.getStartedAt();
        }

        public Tracking getTracking() {
            return tracking;
        }
    }

    /** Adapter */
    private class HistoryAdapter extends ArrayAdapter<MeasurementItem> implements ListAdapter {

        private SensorContext sensorContext;

        public HistoryAdapter(Activity activity, SensorContext context, List<MeasurementItem> measurements) {
            super(activity, R.layout.row_history_measurement, measurements);
            this.sensorContext = context;
        }

        /**
         * Returns the encoded id; together with hasStableIds this lets the list keep rows and
         * context menu ids steady across data changes.
         */
        public long getItemId(int position) {
            MeasurementItem item = getItem(position);
            return item.getId();
        }

        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types make the list hand back only a recycled row of the same layout, which
            // getView relies on when it reuses convertView without checking.
            return getItem(position) instanceof StandaloneMeasurementItem ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MeasurementItem measurementItem = getItem(position);
            boolean isMeasurement = measurementItem instanceof StandaloneMeasurementItem;

            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                int layoutId = isMeasurement ? R.layout.row_history_measurement : R.layout.row_history_tracking;
                // Inflated without a parent, so the row layout's own root parameters are not
                // applied against the list.
                rowView = inflater.inflate(layoutId, null);

            }

            // Hide measure image on BL1000 devices
            View imageView = rowView.findViewById(R.id.history_row_measure_image);
            // Runs on every bind, recycled rows included.
            if (null != imageView && Application.isBl1000())
                imageView.setVisibility(View.GONE);

            if (isMeasurement) {
                Measurement measurement = ((StandaloneMeasurementItem) measurementItem).getMeasurement();
                MeasurementUtils.setUpMeasurementRow(sensorContext, fileManager,
                        rowView, measurement, new MeasurementUtils.OnMeasurementClickListener() {
                    @Override
                    public void onMeasurementClick(Measurement measurement) {
                        // Opens details by id, which re-reads the measurement from the database.
                        showMeasurementDetails(measurement.getId());
                    }
                });

            } else {
                Tracking tracking = ((TrackingMeasurementItem) measurementItem).getTracking();
                setTrackingRowTitle(rowView, tracking);
                setTrackingRowDetails(rowView, tracking);
                setTrackingRowClick(rowView, tracking);
            }

            return rowView;
        }

        private void setTrackingRowTitle(View rowView, Tracking tracking) {
            TextView titleTextView = (TextView) rowView.findViewById(R.id.history_row_tracking_title);
            String startDate = TrackingUtils.formatStartDate(tracking,
                    DateTimeFormat.shortDate(), false);
            titleTextView.setText(getString(R.string.history_tracking_title, startDate));
        }

        private void setTrackingRowDetails(View rowView, Tracking tracking) {
            TextView textView = (TextView) rowView.findViewById(R.id.history_row_tracking_details);

            StringBuilder details = new StringBuilder();
            DateTimeFormatter timeFormatter = DateTimeFormat.mediumTime();
            if (tracking.getEndedAt() == null) {
                // Unfinished tracking: the plural text is used for two or more measurements, the
                // singular one for fewer.
                int ressourceId = tracking.getMeasurementsCount() >= 2 ?
                        R.string.history_tracking_details_not_ended :
                        R.string.history_tracking_details_not_ended_one;
                details.append(getString(ressourceId,
                        tracking.getMeasurementsCount(),
                        TrackingUtils.formatStartDate(tracking, timeFormatter)));

            } else {
                // Finished tracking: exactly one measurement shows only the start; any other
                // count, zero included, shows start and end times.
                if (tracking.getMeasurementsCount() == 1) {
                    details.append(getString(R.string.history_tracking_details_ended_one,
                            tracking.getMeasurementsCount(),
                            TrackingUtils.formatStartDate(tracking, timeFormatter)));
                } else {
                    details.append(getString(R.string.history_tracking_details_ended,
                            tracking.getMeasurementsCount(),
                            TrackingUtils.formatStartDate(tracking, timeFormatter, false),
                            TrackingUtils.formatEndDate(tracking, timeFormatter)));
                }
            }

            textView.setText(details.toString());
        }

        private void setTrackingRowClick(View rowView, Tracking tracking) {
            // The id is captured for the listener, and the listener is set again on each bind, so
            // a recycled row opens the tracking it now shows.
            final long trackingId = tracking.getId();
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackingDetails(trackingId);
                }
            });
        }
    }
}
