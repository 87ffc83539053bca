/*
 * Base for screens that read the app's shared measuring services and want to hear when the
 * measurement service becomes ready. The service lookups go through the Application object and
 * return null while no measurement service exists, so subclasses must check the sensor and
 * location results. The activity is registered as a ready listener only between onStart and
 * onStop. The interval value strings are loaded once in onCreate.
 */
package app.ui;

import android.os.Bundle;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;

public abstract class BaseMeasuringActivity extends androidx.appcompat.app.AppCompatActivity implements Application.ServiceReadyListener {

    /**
     * Values of the tracking-interval preference array, filled in onCreate and null before it
     * runs.
     */
    private String[] intervalValues;

    private Application getApp() {
        return (Application) getApplication();
    }

    protected MeasurementService getMeasurementService() {
        return getApp().getMeasurementService();
    }

    protected SensorService getSensorService() {
        final MeasurementService service = getMeasurementService();
        return (service != null) ? service.getSensorService() : null;
    }

    protected LocationService getLocationService() {
        final MeasurementService service = getMeasurementService();
        return (service != null) ? service.getLocationService() : null;
    }

    protected String[] getIntervalValues() {
        return intervalValues;
    }

    @Override
    public void onMeasurementServiceReady(final MeasurementService service) {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.intervalValues = getResources().getStringArray(R.array.pref_tracking_time_interval_values);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop so the Application never holds a listener for a
        // stopped activity.
        getApp().addServiceReadyListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getApp().removeServiceReadyListener(this);
    }
}
