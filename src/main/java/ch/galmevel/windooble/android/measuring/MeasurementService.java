/*
 * Runs the measuring workflow as a foreground service. It binds to the sensor and location
 * services, broadcasts a ready event once both are bound, and turns their current readings into
 * stored measurements. A tracking session records one measurement at once and then one on each
 * handler tick, at an interval read from preferences; each is saved to the measurement store and
 * uploaded. Separately, unsynced measurements are uploaded in batches while wifi is enabled, one
 * batch after another under a shared syncing flag. Sensor-state, wifi and preference events start,
 * stop or reschedule these activities.
 */
package ch.galmevel.windooble.android.measuring;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.sensor.SensorService;

import app.background.MeasurementSyncTask;
import app.database.MeasurementStore;
import app.measurement.MeasurementActivity;
import app.measurement.MeasurementSession;
import app.util2.AndroidUtils;

import java.util.List;
import java.util.UUID;

public class MeasurementService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, AndroidUtils.AppBroadcastReceiver {

    private static final String logTag = Application.PACKAGE_PREFIX + MeasurementService.class.getSimpleName();

    /**
     * Wait after wifi is reported enabled before unsynced measurements are synced; each new enable
     * event restarts the wait.
     */
    private static final long MINIMUM_SYNC_DELAY_MILLISEC = 12 * 1000;

    public static final String EXTRA_TRACKING = MeasurementService.class.getName() + ".EXTRA_TRACKING";
    /**
     * Tracking interval in seconds when the preference is unset: 10 in the lite version, otherwise
     * 300.
     */
    public static final int defaultInterval = Application.isLiteVersion() ? 10 : 60 * 5;

    /**
     * Records a point and then posts itself again, so ticks continue until stopTracking or
     * rescheduleTracking removes trackingTick from the handler.
     */
    private final Runnable trackingTick = new Runnable() {
        @Override
        public void run() {
            recordTrackingPoint();
            scheduleTrackingTick();
        }
    };

    /**
     * A single instance, so a pending run can be removed before it is posted again.
     */
    private final Runnable delayedSyncTask = new Runnable() {
        @Override
        public void run() {
            trySyncUnsynced();
        }
    };

    private final BroadcastReceiver receiver = AndroidUtils.broadcastReceiver(this);

    private SensorService sensorService;
    private LocationService locationService;

    private Binder binder;
    private Handler handler;
    private MeasurementStore measurementStore;
    /**
     * Open tracking session; non-null exactly while tracking, and read when building, saving and
     * recording measurements.
     */
    private MeasurementSession currentTracking;

    /**
     * Next queued batch of a running sync. The syncing flag is true from the moment a sync is
     * claimed until stopSyncing clears it, which blocks overlapping syncs.
     */
    private Runnable scheduledSync;
    private boolean syncing;

    /**
     * Seconds between tracking ticks, loaded from preferences by rescheduleTracking.
     */
    private int trackingInterval;
    private boolean servicesReady;

    /**
     * Connection callbacks may arrive in either order; each one calls notifyIfReady, so whichever
     * arrives second triggers the ready broadcast.
     */
    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocationService.LocationBinder b = (LocationService.LocationBinder) binder;
            locationService = b.getService();
            notifyIfReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            locationService = null;
        }
    };

    private ServiceConnection sensorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            SensorService.LocalBinder b = (SensorService.LocalBinder) binder;
            sensorService = b.getService();
            notifyIfReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            sensorService = null;
        }
    };

    /**
     * Cancels any queued batch and releases the flag under the lock, so a later trySyncUnsynced or
     * syncMeasurements can start a new sync.
     */
    private void stopSyncing() {
        synchronized (this) {
            if (scheduledSync != null) {
                handler.removeCallbacks(scheduledSync);
                scheduledSync = null;
            }
            syncing = false;
        }
        Log.d(logTag, "Stopped syncing measurements");
    }

    /**
     * Uploads every currently unsynced measurement as one task. The flag check makes a batch
     * queued before stopSyncing do nothing, and an empty list ends the sync.
     */
    private void startSyncing() {
        synchronized (this) {
            if (!syncing) return; // Abort if syncing has been stopped

            final List<Measurement> unsyncedMeasurements = measurementStore.getUnsyncedMeasurements();
            if (unsyncedMeasurements.isEmpty()) {
                stopSyncing();
                return;
            }

            Log.i(logTag, "Syncing " + unsyncedMeasurements.size() + " unsynced measurements");

            new MeasurementSyncTask(this, unsyncedMeasurements) {

                // After a successful batch, the next one is queued after the tracking interval:
                // 300 s gives 300 000 ms, and that batch reloads whatever is still unsynced. Any
                // other result ends the sync.
                protected void handleResult(SyncResult result) {
                    super.onPostExecute(result);
                    if (SyncResult.OK.equals(result)) { // Succeeded, schedule the next batch barring failure
                        synchronized (MeasurementService.this) {
                            scheduledSync = new Runnable() {
                                @Override
                                public void run() {
                                    startSyncing();
                                }
                            };
                            SharedPreferences sharedPref = AndroidUtils.getPreferences(getApplicationContext());
                            int interval = sharedPref.getInt(getString(R.string.pref_tracking_time_interval), defaultInterval);
                            handler.postDelayed(scheduledSync, interval * 1000L);
                        }
                    } else { // Abort sync on failure
                        stopSyncing();
                    }
                }

                protected void onPostExecute(SyncResult result) {
                    handleResult(result);
                }

            }.execute();
        }
    }

    /**
     * Returns silently while either service is unbound, no tracking is open, the sensor is not
     * active or location updates are stopped; the calling tick is still rescheduled.
     */
    private void recordTrackingPoint() {
        if (sensorService == null || locationService == null || currentTracking == null) {
            return;
        }

        if (!sensorService.isActive()) {
            return;
        }

        if (!locationService.isStarted()) {
            return;
        }

        final Measurement measurement = buildMeasurement();
        SharedPreferences sharedPref = AndroidUtils.getPreferences(this);
        // Community sharing follows the current preference, defaulting to off.
        boolean sharedWithCommunity = sharedPref.getBoolean(getString(R.string.pref_sharing_community), false);
        measurement.setShared(sharedWithCommunity);
        boolean success = saveMeasurement(measurement);

        if (!success) {
            Log.w(logTag, "Could not create tracking measurement");
            return;
        }

        // Uploads the newly saved point at once; a failed upload is only logged.
        new MeasurementSyncTask(this, measurement) {
            protected void handleResult(SyncResult result) {
                super.onPostExecute(result);
                // Parses as (result == SyncResult.OK) == false, so this branch runs for any result
                // other than OK.
                if (result == SyncResult.OK == false) {
                    Log.w(logTag, "Measurement could not be synced");
                }
                else {
                    Log.d(logTag, "Tracking measurement saved");
                }
            }

            protected void onPostExecute(SyncResult result) {
                handleResult(result);
            }
        }.execute();
    }

    private void scheduleTrackingTick() {
        // Seconds to handler milliseconds: 300 gives 300 000.
        int millis = trackingInterval * 1000;
        handler.postDelayed(trackingTick, millis);
    }

    /**
     * Reloads the interval. While tracking, it drops the pending tick, records a point at once and
     * restarts the cycle, so the new interval applies immediately; with no tracking it only stores
     * the interval.
     */
    private void rescheduleTracking() {
        trackingInterval = readTrackingInterval();
        if (currentTracking != null) {
            handler.removeCallbacks(trackingTick);
            Log.d(logTag, "Rescheduling tracking with new interval");
            recordTrackingPoint();
            scheduleTrackingTick();
        }
    }

    private void notifyIfReady() {
        if (!servicesReady && sensorService != null && locationService != null) {
            servicesReady = true;
            AndroidUtils.broadcast(this, "local.MeasurementService.READY");
        }
    }

    /**
     * Random UUID with the current time in milliseconds appended after a hyphen, used as the
     * session's API id.
     */
    private String createMeasurementId() {
        return UUID.randomUUID().toString() + "-" + System.currentTimeMillis();
    }

    private int readTrackingInterval() {
        SharedPreferences sharedPref = AndroidUtils.getPreferences(this);
        return sharedPref.getInt(getString(R.string.pref_tracking_time_interval), defaultInterval);
    }

    /**
     * Unlike stopTracking, this also disconnects the sensor and stops location updates.
     */
    public void stopAllTracking() {
        stopTracking();
        if (sensorService != null) {
            sensorService.disconnect();
        }
        if (locationService != null) {
            locationService.stopLocationUpdates();
        }
    }

    /**
     * Closes the session in the store before dropping it; with no session open it still removes
     * any pending tick.
     */
    public void stopTracking() {
        if (currentTracking != null) {
            measurementStore.endTracking(currentTracking);
        }
        Log.i(logTag, "Stop tracking");
        handler.removeCallbacks(trackingTick);
        currentTracking = null;
    }

    // Starts syncing unsynced measurements if wifi is enabled and there are any to sync
    public void trySyncUnsynced() {
        // Claims the flag first so a second caller returns at once. stopSyncing releases it on
        // every path except a started sync, where startSyncing holds it until nothing is left or a
        // batch fails.
        synchronized (this) {
            if (syncing) { // sync already in progress
                Log.d(logTag, "Already syncing unsynced measurements");
                return;
            }
            syncing = true;
        }

        boolean abort = true;
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A sync is attempted only with wifi enabled and connection info available.
        if (wifiMgr != null && wifiMgr.isWifiEnabled() && wifiMgr.getConnectionInfo() != null) {

            int unsyncedCount = measurementStore.countUnsynced();

            if (unsyncedCount > 0) {
                abort = false;
                startSyncing();
            } else {
                Log.i(logTag, "There are no unsynced measurements to sync");
            }
        } else {
            Log.d(logTag, "Cannot sync unsynced measurements because wifi is not enabled");
        }

        if (abort) {
            stopSyncing();
        }
    }

    /**
     * Uploads the given list once, with no follow-up batch, and releases the flag whatever the
     * result; does nothing while another sync holds the flag.
     */
    public void syncMeasurements(List<Measurement> unsyncedMeasurements) {
        synchronized (this) {
            if (syncing) { // sync already in progress
                Log.d(logTag, "Already syncing unsynced measurements");
                return;
            }
            syncing = true;
        }

        Log.i(logTag, "Syncing " + unsyncedMeasurements.size() + " unsynced measurements");

        new MeasurementSyncTask(this, unsyncedMeasurements) {

            protected void handleResult(SyncResult result) {
                super.onPostExecute(result);
                stopSyncing();
            }

            protected void onPostExecute(SyncResult result) {
                handleResult(result);
            }

        }.execute();
    }

    public void autoStartTracking() {
        // Returns unless this is the lite version; there, the auto-start preference, off by
        // default, decides.
        if (true != Application.isLiteVersion()) return;

        SharedPreferences sharedPref = AndroidUtils.getPreferences(this);
        boolean enabled = sharedPref.getBoolean(getString(R.string.pref_tracking_auto_enabled), false);

        if (!enabled) {
            return;
        }

        Log.i(logTag, "Automatically starting a tracking due to user preferences");
        // Starts without an activity; startTracking ignores the call if a tracking is already
        // open.
        startTracking(null);
    }

    /**
     * Combines the sensor session, the last location fix and the current sensor readings into a
     * new, unsaved measurement; throws IllegalArgumentException if either service is unbound.
     * During tracking, the measurement is tagged with the session id and activity.
     */
    public Measurement buildMeasurement() {
        if (sensorService == null) {
            throw new IllegalArgumentException("Sensor service is not available");
        }

        if (locationService == null) {
            throw new IllegalArgumentException("Location service is not available");
        }

        Measurement m = new Measurement()
                .applyLink(sensorService.getSensorSession())
                .applyPositionFix(locationService.getLastLocation())
                .readSensors(sensorService)
                .populateFromDevice((Application) getApplication(), sensorService);

        if (currentTracking != null) {
            m.setTrackingId(currentTracking.getApiId());
            m.setActivityCategory(currentTracking.getMeasurementActivityCategory());
            m.setActivityName(currentTracking.getMeasurementActivity());
        }

        return m;
    }

    /**
     * Accepts only a new measurement without a record id, and refreshes its timestamp before
     * validation. An invalid measurement or a failed insert returns false without touching the
     * tracking. On success during tracking, the measurement is linked to the session and a TRACKED
     * broadcast carries the session.
     */
    public boolean saveMeasurement(Measurement measurement) {
        if (measurement == null) throw new IllegalArgumentException("Measurement cannot be null");
        if (measurement.getRecordId() != null) {
            throw new IllegalArgumentException("Measurement was already saved (ID: " + measurement.getRecordId() + ", API ID: " + measurement.getApiId() + ")");
        }

        measurement.updateTimestamp();
        try {
            measurement.validate();
        }
        catch (Measurement.MeasurementException me) {
            Log.w(logTag, "Measurement is invalid", me);
            return false;
        }

        boolean saved = measurementStore.insertMeasurement(measurement);

        if (!saved) {
            Log.w(logTag, "Measurement could not be saved");
            return false;
        }

        if (currentTracking != null) {
            measurementStore.addMeasurementToTracking(currentTracking, measurement);
            Intent intent = new Intent("local.MeasurementService.TRACKED");
            intent.putExtra(EXTRA_TRACKING, currentTracking);
            AndroidUtils.broadcast(this, intent);
        }

        return true;
    }

    public LocationService getLocationService() {
        return locationService;
    }

    public SensorService getSensorService() {
        return sensorService;
    }

    public MeasurementSession getCurrentTracking() {
        return currentTracking;
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();

        switch (action) {
            case "local.SensorService.EVENT_SENSOR_STATE_CHANGED":
                // An unbound or inactive sensor ends tracking and location updates; an active one
                // may auto-start tracking.
                if (sensorService == null || sensorService.isInactive()) {
                    stopAllTracking();
                } else if (sensorService.isActive()) {
                    autoStartTracking();
                }
                break;

            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (WifiManager.WIFI_STATE_ENABLED == state) {
                    Log.d(logTag, "Triggering sync of unsynced measurements in " + MINIMUM_SYNC_DELAY_MILLISEC + "ms because wifi has been enabled");
                    // Removing first makes repeated enable events restart the 12 s wait instead of
                    // queuing several syncs.
                    handler.removeCallbacks(delayedSyncTask);
                    handler.postDelayed(delayedSyncTask, MINIMUM_SYNC_DELAY_MILLISEC);
                }
                break;
        }
    }

    /**
     * Unlike isReady, which only reports that both bindings arrived, this also requires an active
     * sensor.
     */
    public boolean isSensorReady() {
        return sensorService != null && sensorService.isActive();
    }

    public boolean isReady() {
        return servicesReady;
    }

    public boolean isTracking() {
        return currentTracking != null;
    }

    public boolean isLocationTracking() {
        return locationService != null && locationService.isStarted();
    }

    /**
     * Does nothing until both services are bound; then it connects the sensor device and starts
     * location updates together.
     */
    public void startWithDevice(BluetoothDevice device) {
        if (sensorService != null && locationService != null) {
            sensorService.connectDevice(device);
            locationService.startLocationUpdates();
        }
    }

    public void startTracking(MeasurementActivity activity) {

        // Only one tracking at a time; calls while one is open are ignored.
        if (currentTracking != null) return;

        Log.i(logTag, "Start tracking");

        final MeasurementSession trackingSession = new MeasurementSession();
        trackingSession.setApiId(createMeasurementId());
        trackingSession.setInterval(trackingInterval);
        if (activity != null) {
            trackingSession.setMeasurementActivity(activity.getName());
            trackingSession.setMeasurementActivityCategory(activity.getCategory().getName());
        }

        // The session is stored before it becomes current, so a failed insert leaves the service
        // not tracking.
        if (!measurementStore.insertTracking(trackingSession)) {
            Log.w(logTag, "Could not save tracking to database; canceling start");
            return;
        }

        currentTracking = trackingSession;
        Intent intent = new Intent("local.MeasurementService.TRACKING_STARTED");
        intent.putExtra(EXTRA_TRACKING, currentTracking);
        AndroidUtils.broadcast(this, intent);

        // The first point is recorded right away; later ones follow every trackingInterval
        // seconds.
        recordTrackingPoint();
        scheduleTrackingTick();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Called only once after a MeasurementService is created
    @Override
    public void onCreate() {
        super.onCreate();

        binder = new MeasurementBinder();
        // Created on the main thread, where onCreate runs, so tracking ticks and queued syncs run
        // on that thread's looper.
        handler = new Handler();

        measurementStore = new MeasurementStore(this);

        SharedPreferences preferences = AndroidUtils.getPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // No tracking exists yet, so this only loads the interval that startTracking will use.
        rescheduleTracking();

        Intent sensorServiceIntent = new Intent(this, SensorService.class);
        bindService(sensorServiceIntent, sensorConnection, BIND_IMPORTANT);

        Intent locationServiceIntent = new Intent(this, LocationService.class);
        bindService(locationServiceIntent, locationConnection, BIND_IMPORTANT);

        AndroidUtils.register(this, receiver, "local.SensorService.EVENT_SENSOR_STATE_CHANGED");
        // Wi-Fi state is a system broadcast, which never reaches a local registration.
        ContextCompat.registerReceiver(this, receiver, AndroidUtils.intentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Attempts a sync of leftover measurements at startup, subject to wifi and pending
        // measurements.
        trySyncUnsynced();

        // Foreground notification id 1, distinct from the 2 used by LocationService.
        AndroidUtils.startForeground(logTag, this, 1,
                getString(R.string.service_measurement_title), getString(R.string.service_measurement_text));

        Log.d(logTag, "Measurement service created");
    }

    // Called only once before a MeasurementService is destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Queued syncs are cancelled before the receivers and bindings are removed.
        handler.removeCallbacks(delayedSyncTask);
        stopSyncing();

        // Undoes both registrations made in onCreate: the local one and the system wifi one.
        AndroidUtils.unregister(this, receiver);
        unregisterReceiver(receiver);

        SharedPreferences preferences = AndroidUtils.getPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        // Ends tracking and stops the bound services' work before unbinding from them.
        stopAllTracking();

        unbindService(sensorConnection);
        unbindService(locationConnection);

        Log.d(logTag, "Measurement service destroyed");
    }

    // Reschedule measurement tracking when interval settings change
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the tracking interval key triggers rescheduling; other preference changes are
        // ignored.
        if (getString(R.string.pref_tracking_time_interval).equals(key)) {
            Log.d(logTag, "Configured tracking time interval has changed to " + readTrackingInterval());
            rescheduleTracking();
        }
    }

    public class MeasurementBinder extends Binder {
        public MeasurementService getService() {
            return MeasurementService.this;
        }
    }
}
