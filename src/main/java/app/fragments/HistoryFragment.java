/*
 * Lists unassigned measurements and measurement trackings together, newest first, in a retained
 * list fragment. Once storage permission is granted in onResume, loadItems reads both kinds from
 * MeasurementStore into the shared items list, and HistoryAdapter renders each kind with its own
 * row layout. Local broadcasts and the result of the measurement details screen replace matching
 * entries in place. A context menu deletes an entry, choosing the table from whether its list id
 * is even or odd, and each change is shown through notifyDataSetChanged.
 */
package app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import app.background.MeasurementSyncTask;
import data.DataStore;
import app.database.MeasurementStore;
import app.measurement.MeasurementSession;
import app.util2.AndroidUtils;
import app.util2.MeasurementViews;
import app.util2.StorageHelper;
import app.util2.TrackingUtils;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.measurements.MeasurementDetailsActivity;
import ch.galmevel.windooble.android.ui.tracking.TrackingDetailsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class HistoryFragment extends ListFragment implements AndroidUtils.AppBroadcastReceiver {
    private static final String TAG = HistoryFragment.class.getSimpleName();
    /**
     * Forwards received intents to onBroadcast. It is registered in onStart and unregistered in
     * onStop, so updates arrive only while the fragment is started.
     */
    private final BroadcastReceiver receiver = AndroidUtils.broadcastReceiver(this);
    private HistoryAdapter historyAdapter;
    private MeasurementStore database;
    /**
     * Raw list of HistoryItem objects; it is the same instance that backs the adapter.
     */
    private List items;
    private StorageHelper storageHelper;
    /**
     * Ensures the storage permission dialog is shown at most once per fragment instance; after a
     * refusal, onResume just returns.
     */
    private boolean permissionRequested;
    /**
     * Once this is set, loadItems does nothing, so the database is queried only once per fragment
     * instance. Later changes reach the list through the update and delete paths.
     */
    private boolean itemsLoaded;

    /**
     * Request code 8 lets onActivityResult pick up an edited measurement from the result.
     */
    private void openMeasurementDetails(int recordId) {
        Intent intent = new Intent(getActivity(), MeasurementDetailsActivity.class);
        // The measurement is read fresh from the database by record id, not taken from the list
        // entry.
        Measurement measurement = database.findMeasurement(recordId);
        intent.putExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT, measurement);

        startActivityForResult(intent, 8);
    }

    /**
     * Sends the tracking serialized through AndroidUtils with request code 9. onActivityResult
     * acts only on code 8, so nothing is refreshed on return from this screen.
     */
    private void openTrackingDetails(final long trackingId) {
        Intent intent = new Intent(getActivity(), TrackingDetailsActivity.class);
        MeasurementSession tracking = database.findTracking(trackingId);
        intent.putExtra(TrackingDetailsActivity.EXTRA_MEASUREMENT, AndroidUtils.serialize(tracking));
        startActivityForResult(intent, 9);
    }

    /**
     * The items list outlives the views of this retained fragment. onCreateView wraps it in an
     * adapter of the current activity, so later changes to items show after notifyDataSetChanged().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        storageHelper = new StorageHelper(getActivity());

        database = new MeasurementStore(getActivity());
        items = new ArrayList();

        setRetainInstance(true);
    }

    /**
     * Replaces the first entry whose tracking id equals the updated one with a new TrackingItem.
     * An id not in the list adds nothing and skips the refresh. The list is not re-sorted, so the
     * entry keeps its position even if its date changed.
     */
    private void onTrackingUpdated(MeasurementSession tracking) {
        Log.d(TAG, "Tracking " + tracking.getId() + " was updated");

        boolean found = false;
        // The !found condition stops the scan after the first match.
        for (int i = 0, count = items.size(); i < count && !found; i++) {
            HistoryItem item = (HistoryItem) items.get(i);
            if (item instanceof TrackingItem) {
                TrackingItem trackingItem = (TrackingItem) item;
                if (tracking.getId().equals(trackingItem.getTracking().getId())) {
                    items.set(i, new TrackingItem(tracking));
                    found = true;
                }
            }
        }

        if (found) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same in-place replacement as onTrackingUpdated, matching MeasurementItem entries by record
     * id.
     */
    private void onMeasurementUpdated(Measurement measurement) {

        Log.d(TAG, "Measurement " + measurement.getRecordId() + " was updated");
        boolean found = false;
        for (int i = 0, count = items.size(); i < count && !found; i++) {
            HistoryItem item = (HistoryItem) items.get(i);
            if (item instanceof MeasurementItem) {
                MeasurementItem measurementItem = (MeasurementItem) item;
                if (measurement.getRecordId().equals(measurementItem.getMeasurement().getRecordId())) {
                    items.set(i, new MeasurementItem(measurement));
                    found = true;
                }
            }
        }

        if (found) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        // Registering the list lets a long press open the history_row context menu built in
        // onCreateContextMenu.
        registerForContextMenu(listView);
        // historyAdapter is first set here, and loadItems and the update methods call it, so they
        // depend on the view having been created.
        historyAdapter = new HistoryAdapter(getActivity(), getDataStore(), items);
        listView.setAdapter(historyAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume without permission, request it once with code 10 and stop; the
        // result arrives in onRequestPermissionsResult.
        if (!permissionRequested && !StorageHelper.hasStoragePermissions(getContext())) {
            permissionRequested = true;
            StorageHelper.requestStoragePermissions(this, 10);
            return;
        } else if (!StorageHelper.hasStoragePermissions(getContext())) {
            return;
        } else {
            loadItems();
        }

        // Reached only when permission is granted. Once the measurement service is ready, it is
        // asked to sync any unsynced records.
        getApp().addServiceReadyListener(new Application.ServiceReadyListener() {
            @Override
            public void onMeasurementServiceReady(MeasurementService service) {
                service.trySyncUnsynced();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the details screen reports an edit; the returned measurement then
        // replaces its list entry.
        if (8 == requestCode && data.getBooleanExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT_UPDATED, false)) {
            Measurement measurement = (Measurement) data.getParcelableExtra(MeasurementDetailsActivity.EXTRA_MEASUREMENT);
            if (measurement != null) {
                onMeasurementUpdated(measurement);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.history_row, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (super.onContextItemSelected(item)) {
            return true;
        }

        // info.id is the value from the adapter's getItemId, that is, the even or odd encoded id
        // that deleteItem decodes.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            // When info is null, this case falls through to return false.
            case R.id.action_delete:
                if (info != null) {
                    deleteItem(info.id);
                    return true;
                }
        }

        return false;
    }

    /**
     * The action strings here must match those registered in onStart.
     */
    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "local.SyncMeasurementTask.EVENT_SYNCED":
                Measurement measurement = (Measurement) intent.getParcelableExtra(MeasurementSyncTask.EXTRA_MEASUREMENT);
                onMeasurementUpdated(measurement);
                break;

            case "local.MeasurementService.TRACKED":
                MeasurementSession tracking = (MeasurementSession) intent.getParcelableExtra(MeasurementService.EXTRA_TRACKING);
                onTrackingUpdated(tracking);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AndroidUtils.register(getActivity(), receiver, "local.MeasurementService.TRACKED", "local.SyncMeasurementTask.EVENT_SYNCED");
    }

    /**
     * Unregisters the receiver registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        database.close();

        AndroidUtils.unregister(getActivity(), receiver);
    }

    private Application getApp() {
        Activity activity = getActivity();
        if (activity != null) {
            return (Application) activity.getApplication();
        }
        return null;
    }

    private DataStore getDataStore() {
        return Application.fromFragment(this);
    }

    /**
     * Request code 10 matches the request made in onResume. A refusal only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (10 == requestCode && StorageHelper.hasStoragePermissions(getContext())) {
            loadItems();
        } else if (10 == requestCode) {
            StorageHelper.showStorageRequiredToast(getContext());
        }
    }

    /**
     * Must run after onCreateView, because it ends with historyAdapter.notifyDataSetChanged().
     * Measurements are added before trackings, and the sort then interleaves them by date.
     */
    public void loadItems() {
        if (itemsLoaded) {
            return;
        }
        itemsLoaded = true;

        items.clear();
        String[] fields = new String[]{"_id",
                "api_id",
                "temperature",
                "wind",
                "measured_at",
                "measured_at_offset",
                "latitude",
                "longitude",
                "image_uid",
                "shared",
                "synced"};

        Cursor c = database.queryUnassignedMeasurements(fields);
        Measurement measurement;
        // moveToFirst returns false on an empty cursor, so no rows are read; each cursor is closed
        // after reading.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                measurement = Measurement.fromCursor(c);
                items.add(new MeasurementItem(measurement));
                c.moveToNext();
            }
        }
        c.close();

        String[] trackingFields = new String[]{"_id",
                "started_at",
                "started_at_offset",
                "ended_at",
                "measurements_count"};

        Cursor trackingCursor = database.queryTrackings(trackingFields);
        MeasurementSession tracking;
        if (trackingCursor.moveToFirst()) {
            while (!trackingCursor.isAfterLast()) {
                tracking = MeasurementSession.fromCursor(trackingCursor);
                items.add(new TrackingItem(tracking));
                trackingCursor.moveToNext();
            }
        }
        trackingCursor.close();

        // Sorted with HistoryItem.compareTo, newest date first.
        Collections.sort(items);

        historyAdapter.notifyDataSetChanged();
    }

    private void deleteItem(long itemId) {

        boolean success;
        // Decodes the list id: 14 is even and deletes measurement 7, while 15 is odd and deletes
        // tracking (15 - 1) / 2 = 7.
        if (itemId % 2 == 0) {
            long recordId = itemId / 2;
            success = database.deleteMeasurement(recordId);
        } else {
            long recordId = (itemId - 1) / 2;
            success = database.deleteTracking(recordId);
        }

        // On a failed delete the list is left unchanged and only an error toast is shown.
        if (!success) {
            Toast.makeText(getActivity(), R.string.history_could_not_delete, Toast.LENGTH_LONG).show();
            return;
        }

        // Removes the first entry with the same encoded id; ids are unique across both kinds, so
        // at most one entry matches.
        for (Iterator<HistoryItem> iterator = items.iterator(); iterator.hasNext(); ) {
            HistoryItem item = iterator.next();
            if (itemId == item.getId()) {
                iterator.remove();
                break;
            }
        }

        Toast.makeText(getActivity(), R.string.history_item_deleted, Toast.LENGTH_SHORT).show();
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Entries compare by date only; comparing with an object that is not a HistoryItem throws
     * ClassCastException.
     */
    private abstract static class HistoryItem implements Comparable {
        @Override
        public int compareTo(Object another) {
            HistoryItem rhs = (HistoryItem) another;
            return compareDate(rhs);
        }

        public abstract Date getDate();

        public abstract long getId();

        public int compareDate(HistoryItem rhs) {
            // The argument's date is compared to this one, which reverses the natural order, so a
            // later date sorts first.
            return rhs.getDate().compareTo(this.getDate());
        }
    }

    private static class MeasurementItem extends HistoryItem {
        private Measurement measurement;

        public MeasurementItem(Measurement measurement) {
            this.measurement = measurement;
        }

        @Override
        public Date getDate() {
            return measurement.getMeasuredAt();
        }

        @Override
        public long getId() {
            // Measurements get even ids (2 * id) and trackings odd ids (2 * id + 1),
            // so both kinds stay unique as ListView entry ids.
            return measurement.getRecordId() * 2L;
        }

        public Measurement getMeasurement() {
            return measurement;
        }
    }

    private static class TrackingItem extends HistoryItem {

        private final MeasurementSession tracking;

        public TrackingItem(MeasurementSession tracking) {
            this.tracking = tracking;
        }

        @Override
        public Date getDate() {
            // A tracking that is still running has no end time, so it sorts by its start time
            // instead.
            return tracking.getEndedAt() != null ? tracking.getEndedAt() : tracking.getStartedAt();
        }

        @Override
        public long getId() {
            // Odd ids for trackings, even ids for measurements.
            return tracking.getId() * 2 + 1;
        }

        public MeasurementSession getTracking() {
            return tracking;
        }
    }

    /**
     * Serves the retained items list with two row layouts and ids derived from the database.
     */
    private class HistoryAdapter extends ArrayAdapter implements ListAdapter {
        private DataStore dataStore;

        public HistoryAdapter(Activity activity, DataStore dataStore, List items) {
            super(activity, R.layout.row_history_measurement, items);
            this.dataStore = dataStore;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is for measurements and 1 for trackings, both below getViewTypeCount's 2. A
            // recycled convertView therefore always has the layout of its item's kind.
            Object item = getItem(position);
            if (item instanceof MeasurementItem) {
                return 0;
            }

            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public long getItemId(int position) {
            HistoryItem item = (HistoryItem) getItem(position);
            return item.getId();
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from database ids, not positions, so they stay the same when sorting or
            // deletion shifts entries.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryItem item = (HistoryItem) getItem(position);
            final boolean isMeasurement = item instanceof MeasurementItem;

            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(isMeasurement ? R.layout.row_history_measurement : R.layout.row_history_tracking, null);
            }

            View actionImage = row.findViewById(R.id.history_row_measure_image);
            // In the lite version the image view, where present, is hidden.
            if (actionImage != null && Application.isLiteVersion()) {
                actionImage.setVisibility(View.GONE);
            }

            if (isMeasurement) {
                Measurement measurement = ((MeasurementItem) item).getMeasurement();
                // MeasurementViews fills the row, and a tap opens the measurement by record id
                // with request code 8.
                MeasurementViews.bindRow(dataStore, storageHelper, row, measurement, new MeasurementViews.MeasurementClickListener() {
                    @Override
                    public void onMeasurementClick(Measurement measurement) {
                        openMeasurementDetails(measurement.getRecordId());
                    }
                });
            } else {
                MeasurementSession tracking = ((TrackingItem) item).getTracking();
                bindTrackingTitle(row, tracking);
                bindTrackingDetails(row, tracking);
                bindClick(row, tracking);
            }

            return row;
        }

        private void bindClick(View row, MeasurementSession tracking) {
            // Only the id is captured; openTrackingDetails reloads the tracking from the database
            // at click time.
            final long trackingId = tracking.getId();
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTrackingDetails(trackingId);
                }
            });
        }

        private void bindTrackingTitle(View row, MeasurementSession tracking) {
            TextView title = (TextView) row.findViewById(R.id.history_row_tracking_title);
            // The title shows the tracking's start as a short date.
            String date = TrackingUtils.formatStartDetailed(tracking, org.joda.time.format.DateTimeFormat.shortDate(), false);

            title.setText(getString(R.string.history_tracking_title, date));
        }

        /**
         * Three cases pick the string. A running tracking uses the not_ended text, plural for 2 or
         * more measurements and _one otherwise. An ended tracking with exactly one measurement
         * shows only its start, and any other ended tracking shows start and end times. Example:
         * an ended tracking with 3 measurements gives history_tracking_details_ended with count 3.
         */
        private void bindTrackingDetails(View row, MeasurementSession tracking) {
            TextView details = (TextView) row.findViewById(R.id.history_row_tracking_details);

            org.joda.time.format.DateTimeFormatter dateFormatter = org.joda.time.format.DateTimeFormat.mediumTime();

            String trackingDetailsString;
            if (tracking.getEndedAt() == null) {
                // tracking has not ended (yet)
                trackingDetailsString = getString(tracking.getMeasurementsCount() >= 2
                        ? R.string.history_tracking_details_not_ended
                        : R.string.history_tracking_details_not_ended_one,
                        tracking.getMeasurementsCount(),
                        TrackingUtils.formatStart(tracking, dateFormatter));
            } else if (tracking.getMeasurementsCount() == 1) {
                // ended tracking with only one measurement
                trackingDetailsString = getString(R.string.history_tracking_details_ended_one,
                        tracking.getMeasurementsCount(),
                        TrackingUtils.formatStart(tracking, dateFormatter));
            } else {
                // An ended tracking with 0 measurements also lands here, since only a count of
                // exactly 1 takes the previous branch.
                trackingDetailsString = getString(R.string.history_tracking_details_ended,
                        tracking.getMeasurementsCount(),
                        TrackingUtils.formatStartDetailed(tracking, dateFormatter, false),
                        TrackingUtils.formatEnd(tracking, dateFormatter));
            }

            details.setText(trackingDetailsString);
        }
    }
}
