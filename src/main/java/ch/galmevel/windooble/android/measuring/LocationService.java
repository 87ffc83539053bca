/*
 * Keeps the best known device position and compass heading while location updates are started. GPS
 * and network fixes, including each provider's cached fix at start, pass through isBetterLocation.
 * An accepted fix has its altitude shifted from the WGS84 ellipsoid to sea level with the EGM96
 * grid, is wrapped in a LocationFix, saved to preferences and announced by a local broadcast.
 * Accelerometer and magnetometer readings are smoothed and turned into an azimuth, which is stored
 * on the current fix and broadcast. startLocationUpdates and stopLocationUpdates switch all
 * listeners on and off, and clients reach the instance through LocationBinder.
 */
package ch.galmevel.windooble.android.measuring;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.sensor.SensorService;

import app.database.Egm96Store;
import app.measurement.LocationFix;
import app.util2.AndroidUtils;

import geo.GeoPoint;
import app.geo.GeoUtils;

import java.util.HashSet;
import java.util.Set;

public class LocationService extends Service implements LocationListener, SensorEventListener, AndroidUtils.AppBroadcastReceiver {

    private static final String logTag = Application.PACKAGE_PREFIX + LocationService.class.getSimpleName();

    /**
     * Passed to requestLocationUpdates together with the 10 metre distance below, so updates come
     * at most every 30 000 ms and after some movement.
     */
    private static final long MINIMUM_POINT_UPDATE_MILLISEC = 30 * 1000;
    /**
     * A fix more than 2 minutes (120 000 ms) newer than the stored one is accepted whatever its
     * accuracy; one more than 2 minutes older is rejected.
     */
    private static final long SIGNIFICANT_TIME_DELTA_MILLISEC = 2 * 60 * 1000;
    private static final float MINIMUM_DISTANCE_CHANGE_FOR_UDPATES = 10;
    /**
     * Used in isBetterLocation as the largest growth of the accuracy radius, in metres, still
     * accepted from a newer fix of the same provider.
     */
    private static final int MINIMUM_SAME_PROVIDER_DISTANCE = 200;
    /**
     * Weight of each new reading in lowPassFilter; 0.25 keeps three quarters of the previous
     * smoothed value.
     */
    private static final float AVG_LOW_PASS_ALPHA = 0.25f;

    /**
     * Extra key under which onSensorChanged puts the azimuth in degrees on orientation broadcasts.
     */
    public static final String EXTRA_ORIENTATION = SensorService.class.getName() + ".EXTRA_ORIENTATION";

    private final BroadcastReceiver receiver = AndroidUtils.broadcastReceiver(this);

    /**
     * Smoothed vectors kept between sensor events so each reading is blended into the previous
     * state; orientationAngles receives azimuth, pitch and roll in radians.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magneticValues = new float[3];
    private float[] orientationAngles = new float[3];

    private boolean started;
    private Set providers;
    /**
     * Current best fix: replaced only when isBetterLocation accepts a new one, or restored from
     * preferences at start.
     */
    private LocationFix lastLocation;
    /**
     * Latest azimuth in degrees, null until the first full sensor computation; copied onto each
     * newly accepted fix.
     */
    private Float orientation;
    private Binder binder;
    private SensorManager sensorManager;
    private LocationManager locationManager;
    private Egm96Store egm96Grid;

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(intent);
    }

    /**
     * Opens the EGM96 store on first use; onDestroy closes it only if it was opened.
     */
    private Egm96Store getEgm96Grid() {
        if (egm96Grid == null) {
            egm96Grid = new Egm96Store(this);
        }
        return egm96Grid;
    }

    /**
     * Rewrites the platform Location's altitude in place; if no sea-level value can be computed,
     * the WGS84 altitude stays as it is.
     */
    private void applyAltitudeCorrection(Location location) {
        Double estimatedAltitude = toSeaLevelAltitude(location.getLatitude(), location.getLongitude(), location.getAltitude());
        if (estimatedAltitude == null) {
            return;
        }
        location.setAltitude(estimatedAltitude);
    }

    private void correctStoredAltitude(LocationFix locationFix) {
        Double estimatedAltitude = toSeaLevelAltitude(locationFix.getLatitude(), locationFix.getLongitude(), locationFix.getAltitude());
        if (estimatedAltitude == null) {
            return;
        }
        locationFix.fixAltitude(estimatedAltitude);
    }

    /**
     * Corrects the stored fix once the EGM96 grid exists, since it may have been accepted before a
     * correction was possible; fixes without altitude are skipped.
     */
    private void correctLastLocation() {
        if (lastLocation == null || lastLocation.getAltitude() == null) return;
        correctStoredAltitude(lastLocation);
    }

    private Application getAppInstance() {
        return (Application) getApplication();
    }

    /**
     * Returns null when the application is not ready or no offset exists for the point, so callers
     * keep the raw value. Otherwise subtracts the offset from the ellipsoid height: 500 m WGS84
     * with an offset of 48 m gives 452 m above sea level.
     */
    private Double toSeaLevelAltitude(double latitude, double longitude, double wgs84Altitude) {
        if (!getAppInstance().isReady()) {
            Log.w(logTag, "Cannot fix altitude because EGM96 grid has not yet been initialized");
            return null;
        }
        GeoPoint coordinates = new GeoPoint(latitude, longitude);
        Double egm96Offset = GeoUtils.getEgm96Offset(getEgm96Grid(), coordinates);
        if (egm96Offset == null) {
            Log.w(logTag, "Could not compute EGM96 offset for latitude " + latitude + ", longitude " + longitude + ", altitude " + wgs84Altitude);
            return null;
        }
        double estimatedAltitude = wgs84Altitude - egm96Offset;
        Log.d(logTag, "Transformed WGS84 altitude (" + wgs84Altitude + ") to estimated altitude over sea level with EGM96 offset (" + estimatedAltitude + ")");
        return estimatedAltitude;
    }

    /**
     * Null loses, anything beats no fix, a fix 2 minutes newer always wins and one 2 minutes older
     * always loses. Within that window a more accurate fix wins, and so does a newer one that is
     * not less accurate. A newer fix from the same provider also wins unless its accuracy radius
     * grew by more than 200 m. Example: stored 20 m, a same-provider fix 30 s later at 150 m gives
     * a delta of 130 and is accepted; at 250 m it is rejected.
     */
    private boolean isBetterLocation(Location location) {

        if (location == null) return false;
        if (lastLocation == null) return true; // A new location is always better than no location

        long timeDelta = location.getTime() - lastLocation.getTime();

        boolean isSignificantlyNewer = timeDelta > SIGNIFICANT_TIME_DELTA_MILLISEC;
        boolean isSignificantlyOlder = timeDelta < -SIGNIFICANT_TIME_DELTA_MILLISEC;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) return true;
        else if (isSignificantlyOlder) return false;

        // With no stored accuracy, the new fix's own accuracy is used, so the delta is 0 and the
        // fix counts as neither more nor less accurate.
        float lastLocationAccuracy = lastLocation.getAccuracy() != null ? lastLocation.getAccuracy() : location.getAccuracy();
        // The cast truncates toward zero, so differences under one metre count as equal: 20.6
        // against 20.0 gives 0.
        int accuracyDelta = (int) (location.getAccuracy() - lastLocationAccuracy);
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > MINIMUM_SAME_PROVIDER_DISTANCE;
        boolean isMostlySameProvider = isSameProvider(location.getProvider(), lastLocation.getProvider());

        // Determine location quality using a combination of timeliness, accuracy, and provider
        return isMoreAccurate
                || isNewer && !isLessAccurate
                || isNewer && !isSignificantlyLessAccurate && isMostlySameProvider;
    }

    /**
     * Two null providers match; a single null does not.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) return provider2 == null;
        return provider1.equals(provider2);
    }

    // Update current location if it is better than the last one
    private void updateCurrentLocation(Location location) {
        // Also filters out null, which getLastKnownLocation may return.
        if (!isBetterLocation(location)) return;

        // Corrected before the LocationFix is built, so the stored and saved fix both carry the
        // sea-level value.
        if (location.hasAltitude()) {
            applyAltitudeCorrection(location);
        }

        Log.d(logTag, "Updating current location (longitude " + location.getLongitude() + ", latitude " + location.getLatitude() +
                ", altitude " + (location.hasAltitude() ? location.getAltitude() : "none") +
                ", bearing " + (location.hasBearing() ? (location.getBearing() + "°") : "none") + ")"
        );

        // Update last location with the received fix
        LocationFix locationFix = new LocationFix(location);
        lastLocation = locationFix;
        // Copies the latest sensor azimuth, once one has been computed, onto the new fix.
        if (orientation != null) {
            locationFix.setOrientation(orientation);
        }
        // Persisted so that startLocationUpdates can fall back to it in a later run.
        locationFix.saveToPreferences(this);

        // Notify about location update
        Intent localIntent = new Intent("local.LocationService.EVENT_LOCATION_CHANGED");
        sendLocalBroadcast(localIntent);
    }

    public LocationFix getLastLocation() {
        return lastLocation;
    }

    public boolean hasLocation() {
        return lastLocation != null;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Exponential smoothing written into output: each element moves a quarter of the way toward
     * the input. Previous 0 and reading 4 give 1, then 1.75 with another 4. With a null output the
     * raw input is returned and becomes the new state.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + AVG_LOW_PASS_ALPHA * (input[i] - output[i]);
        }

        return output;
    }

    // Starts receiving location and orientation updates
    public void startLocationUpdates() {

        // The check and set happen under the instance lock, so repeated or concurrent calls
        // register listeners only once.
        synchronized (this) {
            if (started) return;
            started = true;
        }

        for (Object provider : providers) {
            try {
                // Fine and coarse permission must both be granted; otherwise this provider is
                // skipped with a warning and no updates are requested.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    Log.w(logTag, "Permission to retrieve location denied");
                } else {
                    // Seeds the current fix with the provider's cached position, subject to
                    // isBetterLocation, before live updates arrive.
                    updateCurrentLocation(locationManager.getLastKnownLocation((String) provider));
                    Log.d(logTag, "Requesting location updates from \"" + provider + "\" provider ");
                    locationManager.requestLocationUpdates((String) provider, MINIMUM_POINT_UPDATE_MILLISEC, MINIMUM_DISTANCE_CHANGE_FOR_UDPATES, this);
                }
            } catch (IllegalArgumentException iae) {
                Log.w(logTag, "Location provider \"" + provider + "\" is not available", iae);
            }
        }

        // With no usable cached fix from either provider, falls back to the fix saved by
        // updateCurrentLocation.
        if (lastLocation == null) {
            lastLocation = LocationFix.getLastLocation(this); // Retrieve saved location from previous runs
            if (lastLocation != null) {
                Log.d(logTag, "Retrieved last saved current location from preferences (" + lastLocation.getLongitude() + ", " + lastLocation.getLatitude() + ", altitude: " + lastLocation.getAltitude() + ")");
            }
        }

        // Both sensors feed onSensorChanged, and an orientation needs readings from each.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);

        // Listens for the EGM96 grid being created so the current fix can be corrected afterwards.
        AndroidUtils.register(this, receiver, "local.ExtractEgm96OffsetsTask.EVENT_EGM96_GRID_CREATED");
    }

    public void stopLocationUpdates() {

        // Mirrors the start guard, so listeners are removed once and only after a start.
        synchronized (this) {
            if (!started) return;
            started = false;
        }

        AndroidUtils.unregister(this, receiver);

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        sensorManager.unregisterListener(this);

        Log.d(logTag, "Stopped receiving location updates from all providers");
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();

        // Correct last location once the EGM96 grid has been initialized
        if ("local.ExtractEgm96OffsetsTask.EVENT_EGM96_GRID_CREATED".equals(action)) {
            correctLastLocation();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the LocationBinder created in onCreate; MeasurementService casts it to reach
        // this instance.
        return binder;
    }

    // Called only once after a LocationService is created
    @Override
    public void onCreate() {
        super.onCreate();

        binder = new LocationBinder();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        started = false;
        // GPS and network are the providers that startLocationUpdates iterates.
        providers = new HashSet(2);
        providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);

        // Foreground notification id 2, distinct from the 1 used by MeasurementService.
        AndroidUtils.startForeground(logTag, this, 2,
                getString(R.string.service_location_title), getString(R.string.service_location_text));

        Log.d(logTag, "Location service created");
    }

    // Called only once before a LocationService is destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters all listeners before the location manager reference is dropped below.
        stopLocationUpdates();

        if (egm96Grid != null) {
            egm96Grid.close();
        }

        lastLocation = null;
        locationManager = null;

        Log.d(logTag, "Location service destroyed");
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(logTag, "Received location update from \"" + location.getProvider() +
                "\" provider (latitude " + location.getLatitude() + ", longitude " + location.getLongitude() + ", altitude " + (location.hasAltitude() ? location.getAltitude() : "none"));
        updateCurrentLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(logTag, "Location provider \"" + provider + "\" disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(logTag, "Location provider \"" + provider + "\" enabled");
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        int eventType = event.sensor.getType();

        if (eventType == Sensor.TYPE_MAGNETIC_FIELD) {
            // Cloned so that, if lowPassFilter hands back its input as the new state, that state
            // is not the event's own array.
            magneticValues = lowPassFilter(event.values.clone(), magneticValues);
        } else if (eventType == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = lowPassFilter(event.values.clone(), accelerometerValues);
        }

        // Runs after an event from either sensor, combining it with the latest smoothed value of
        // the other sensor.
        if (magneticValues != null && accelerometerValues != null) {

            float[] R = new float[9];
            float[] I = new float[9];

            // Builds the device-to-world rotation matrix from the smoothed gravity and magnetic
            // vectors.
            SensorManager.getRotationMatrix(R, I, accelerometerValues, magneticValues);

            // orientation contains azimuth, pitch and roll
            float[] R_remap = new float[9];
            // Swaps the Y and Z axes so the azimuth refers to where the back of an upright device
            // points, rather than a device lying flat.
            SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, R_remap);
            SensorManager.getOrientation(R_remap, orientationAngles);

            // Azimuth converted from radians to degrees, in the range -180 to 180.
            orientation = (float) Math.toDegrees(orientationAngles[0]);
            // Updates the stored fix in place; unlike a new location, this is neither saved to
            // preferences nor announced as a location change.
            if (lastLocation != null) {
                lastLocation.setOrientation(orientation);
            }
            Intent intent = new Intent("local.SensorService.EVENT_ORIENTATION_CHANGED");
            intent.putExtra(EXTRA_ORIENTATION, orientation);
            AndroidUtils.broadcast(this, intent);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String statusText;
        // Turns the status code into a name for the log line only.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                statusText = "OUT_OF_SERVICE";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                statusText = "TEMPORARILY_UNAVAILABLE";
                break;
            case LocationProvider.AVAILABLE:
                statusText = "AVAILABLE";
                break;
            default:
                statusText = "UNKNOWN";
                break;
        }
        Log.d(logTag, "Location provider \"" + provider + "\" changed status to " + statusText);
    }

    /**
     * Gives in-process clients the service instance itself.
     */
    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }
}
