/*
 * Covers MeasurementService's measuring path under Robolectric: StandInSensor readings and
 * simulated GPS fixes are combined into a Measurement, saved, recorded at intervals during a
 * tracking, and refused without a position. The static helpers connect, await and fix are shared
 * with Egm96ImportTest; in the tests connect runs first, then readings and fixes are set. await
 * advances the main looper in steps of simulated time, so timed work in the service runs without
 * real waiting.
 */
package ch.galmevel.windooble.android.measuring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.database.MeasurementStore;
import app.measurement.MeasurementSession;
import ch.galmevel.windooble.android.Application;
import standin.sensor.StandInSensor;

@RunWith(RobolectricTestRunner.class)
public class MeasuringTest {

    /** Waits for the services Application started and bound, and connects the stand-in sensor through them. */
    static MeasurementService connect() {
        StandInSensor.install();
        Application app = (Application) RuntimeEnvironment.getApplication();
        // Both checks are needed: the service is bound asynchronously, so getMeasurementService
        // may still be null before isReady can be asked.
        await(() -> app.getMeasurementService() != null && app.getMeasurementService().isReady());
        MeasurementService service = app.getMeasurementService();
        // GPS is turned on in the shadow LocationManager; fix() later simulates its locations on
        // that provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service.startWithDevice(StandInSensor.device());
        await(service::isSensorReady);
        return service;
    }

    static void await(BooleanSupplier condition) {
        // At most 600 steps of 100 ms, one minute of looper time; the final assertTrue fails the
        // test if the condition never held.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    static void fix(double lat, double lon, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        // Accuracy of 5 m and the current time make a fresh, precise fix; the idle then delivers
        // it to listeners on the main looper.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void measurementIsBuiltFromSensorAndFixAndSaved() {
        MeasurementService service = connect();
        StandInSensor.setReading("temperature", 21.5);
        StandInSensor.setReading("wind", 4.2);
        StandInSensor.setReading("dewpoint", 9.0);
        // The idle delivers the new readings before the fix and the build read them.
        shadowOf(Looper.getMainLooper()).idle();
        fix(47.37, 8.54, 500);

        Measurement m = service.buildMeasurement();
        assertEquals(21.5, m.getTemperature(), 0.01);
        assertEquals(4.2, m.getWindSpeed(), 0.01);
        assertEquals(47.37, m.getLatitude(), 1e-9);
        assertTrue(service.saveMeasurement(m));
        // After the save the service has posted a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Reading back through a new MeasurementStore checks the row in the database, not the
        // object in memory.
        Measurement stored = new MeasurementStore(RuntimeEnvironment.getApplication()).findMeasurement(m.getRecordId());
        assertEquals(21.5, stored.getTemperature(), 0.01);
        assertEquals(8.54, stored.getLongitude(), 1e-9);
    }

    @Test
    public void trackingRecordsAPointEveryIntervalUntilStopped() {
        MeasurementService service = connect();
        StandInSensor.setReading("temperature", 12.0);
        shadowOf(Looper.getMainLooper()).idle();
        fix(46.0, 7.0, 1000);

        service.startTracking(null);
        MeasurementSession tracking = service.getCurrentTracking();
        MeasurementStore store = new MeasurementStore(RuntimeEnvironment.getApplication());
        // startTracking records a first point at once; one defaultInterval of looper time, in
        // seconds, adds the second.
        assertEquals(1, count(store, tracking));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MeasurementService.defaultInterval));
        assertEquals(2, count(store, tracking));

        service.stopTracking();
        // After stopTracking a further interval adds nothing, and the stored tracking has an end
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MeasurementService.defaultInterval));
        assertEquals(2, count(store, tracking));
        assertNotNull(store.findTracking(tracking.getId()).getEndedAt());
    }

    private static int count(MeasurementStore store, MeasurementSession tracking) {
        // Only the _id column is queried since just the row count is needed; try-with-resources
        // closes the cursor.
        try (android.database.Cursor c = store.queryMeasurementsByTracking(tracking.getApiId(), new String[]{"_id"})) {
            return c.getCount();
        }
    }

    @Test
    public void trueWindDirectionWrapsIntoCompassRange() {
        Measurement m = new Measurement();
        m.setWindDirection(359.0);
        m.setLatitude(47.37);
        m.setLongitude(8.54);
        m.setAltitude(400.0);
        // Declination near Zurich is a few degrees east, so 359 becomes a few degrees past north
        assertTrue(m.getTrueWindDirection() >= 0 && m.getTrueWindDirection() < 10);
    }

    @Test
    public void measurementWithoutPositionIsRefused() {
        MeasurementService service = connect();
        StandInSensor.setReading("temperature", 18.0);
        shadowOf(Looper.getMainLooper()).idle();

        // No fix was simulated, so the built measurement has no latitude; saveMeasurement returns
        // false and sets no record id.
        Measurement m = service.buildMeasurement();
        assertNull(m.getLatitude());
        assertFalse(service.saveMeasurement(m));
        assertNull(m.getRecordId());
    }
}
