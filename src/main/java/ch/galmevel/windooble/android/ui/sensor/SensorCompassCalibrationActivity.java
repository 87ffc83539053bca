/*
 * Hosts the compass calibration screen and stops the user from leaving it while a calibration is
 * running. The calibration fragment registers itself through setCalibrationFragment, and the back
 * and up handlers ask it whether it is IDLE before they let the screen close. The activity closes
 * with RESULT_CANCELED when a sensor state broadcast or a resume finds the sensor service
 * inactive. Any finish, whatever its cause, passes through onPause, which then records the sensor
 * as calibrated.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;

import app.util2.AndroidUtils;
import app.util2.CompassCalibration;

/**
 * Activity hosting the sensor compass calibration.
 */

public class SensorCompassCalibrationActivity extends AppCompatActivity implements AndroidUtils.AppBroadcastReceiver {

    /**
     * The receiver is built with this activity as its AppBroadcastReceiver. It is registered in
     * onStart and unregistered in onStop, so sensor state events arrive only while the activity is
     * started.
     */
    private final BroadcastReceiver broadcastReceiver = AndroidUtils.broadcastReceiver(this);
    private SensorCompassCalibrationFragment calibrationFragment;

    /**
     * Returns false while no fragment is attached as well as during any non-IDLE calibration
     * state. In both cases back and up navigation are refused.
     */
    private boolean isCalibrationIdle() {
        return calibrationFragment != null && calibrationFragment.isInState(SensorCompassCalibrationFragment.CalibrationState.IDLE);
    }

    /**
     * Finishes only when a sensor service exists and reports itself inactive. If the measurement
     * service or the sensor service is null, the activity stays open.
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
        // Refusing navigation here keeps the user on the screen until the fragment is back in
        // IDLE, which happens once a stop command has been confirmed.
        if (!isCalibrationIdle()) {
            Toast.makeText(this, R.string.sensor_compass_calibration_in_progress_error, Toast.LENGTH_LONG).show();
            return false;
        } else {
            // When super finds no parent to navigate to it returns false, and the activity then
            // finishes itself with RESULT_OK. The method returns true in both cases because the up
            // event has been handled.
            boolean result = super.onSupportNavigateUp();
            if (!result) {
                setResult(RESULT_OK);
                finish();
            }
            return true;
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        switch (intent.getAction()) {
            case "local.SensorService.EVENT_SENSOR_STATE_CHANGED":
                finishIfSensorDisconnected(RESULT_CANCELED);
                break;
        }
    }

    protected void setCalibrationFragment(SensorCompassCalibrationFragment calibrationFragment) {
        this.calibrationFragment = calibrationFragment;
    }

    @Override
    public void onBackPressed() {
        if (isCalibrationIdle()) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.sensor_compass_calibration_in_progress_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_compass_calibration);
        AndroidUtils.setUpActionBar(this, R.string.activity_title_sensor_compass_calibration);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The check runs only on a pause that ends the activity, not on one that merely covers it.
        // This includes finishes caused by the sensor disconnecting.
        if (isFinishing()) {
            CompassCalibration.markSensorCalibrated(this, getSensorService());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is not registered while the activity is stopped, so a disconnect in that
        // period is caught here instead.
        finishIfSensorDisconnected(RESULT_CANCELED);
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
