/*
 * Hosts the sensor offsets layout with an action bar. The activity closes itself with
 * RESULT_CANCELED when a sensor state broadcast finds the sensor service inactive. State events
 * are received only between onStart and onStop. Up navigation with no parent to return to finishes
 * the activity with RESULT_OK.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;

import app.util2.AndroidUtils;

/**
 * Activity hosting the sensor offsets.
 */

public class SensorOffsetsActivity extends AppCompatActivity implements AndroidUtils.AppBroadcastReceiver {

    /**
     * The receiver is passed this activity as its AppBroadcastReceiver. It is registered in
     * onStart and unregistered in onStop.
     */
    private final BroadcastReceiver broadcastReceiver = AndroidUtils.broadcastReceiver(this);

    /**
     * The activity finishes only when a sensor service exists and reports inactive. A null
     * measurement or sensor service leaves the activity open.
     */
    private void finishIfSensorDisconnected(int resultCode) {
        SensorService sensorService = getSensorService();
        if (sensorService != null && !sensorService.isActive()) {
            setResult(resultCode);
            finish();
        }
    }

    private Application getApp() {
        return (Application) getApplication();
    }

    private MeasurementService getMeasurementService() {
        return getApp().getMeasurementService();
    }

    private SensorService getSensorService() {
        MeasurementService measurementService = getMeasurementService();
        return measurementService != null ? measurementService.getSensorService() : null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // super returns false when there is no parent activity to go to. In that case the activity
        // finishes itself with RESULT_OK, and true is returned either way.
        boolean result = super.onSupportNavigateUp();
        if (!result) {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    @Override
    public void onBroadcast(Intent intent) {
        switch (intent.getAction()) {
            case "local.SensorService.EVENT_SENSOR_STATE_CHANGED":
                // The state broadcast does not say whether the sensor is active, so
                // finishIfSensorDisconnected asks the service.
                finishIfSensorDisconnected(RESULT_CANCELED);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_offsets);
        AndroidUtils.setUpActionBar(this, R.string.activity_title_sensor_offsets);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AndroidUtils.register(this, broadcastReceiver, "local.SensorService.EVENT_SENSOR_STATE_CHANGED");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AndroidUtils.unregister(this, broadcastReceiver);
    }

}
