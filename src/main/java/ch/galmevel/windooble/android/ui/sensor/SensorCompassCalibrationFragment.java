/*
 * Runs the compass calibration as a four-state machine and talks to the sensor through its device
 * control characteristic. Once the measurement service is ready, the fragment keeps the sensor
 * service and that characteristic, or cancels the activity if either is unusable. A button click
 * writes a start or stop command and moves the state to STARTING_CALIBRATION or
 * STOPPING_CALIBRATION. The device's reply then arrives as a characteristic-changed broadcast, and
 * handleCharacteristicChanged settles the state to CALIBRATION_IN_PROGRESS or IDLE. Every state
 * change refreshes the button and the stop instructions. The host activity reads the state through
 * isInState to block navigation until the fragment is IDLE.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SdcProtocol;
import ch.galmevel.windooble.android.sensor.SensorService;

import app.ble.CharacteristicManager;
import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.util2.AndroidUtils;
import app.util2.ByteUtils;

/**
 * Fragment responsible for "calibrating" the compass.
 */

public class SensorCompassCalibrationFragment extends Fragment implements AndroidUtils.AppBroadcastReceiver, Application.ServiceReadyListener {

    /**
     * STARTING_CALIBRATION and STOPPING_CALIBRATION are the waiting states between a write the
     * service accepted and the device's reply to it.
     */
    protected enum CalibrationState {
        IDLE,
        STARTING_CALIBRATION,
        CALIBRATION_IN_PROGRESS,
        STOPPING_CALIBRATION
    }

    private static final String TAG = Application.PACKAGE_PREFIX + SensorCompassCalibrationFragment.class.getSimpleName();

    /**
     * Payloads for the CALIBRATE_COMPASS command. SdcProtocol.buildCommand wraps them into the full
     * command written to the device control characteristic.
     */
    private static final byte[] START_COMMAND = {0x01, 0x06};
    private static final byte[] STOP_COMMAND = {0x00, 0x06};

    private final BroadcastReceiver broadcastReceiver = AndroidUtils.broadcastReceiver(this);
    /**
     * The state is set to IDLE in onCreate and changed afterwards only by changeState.
     */
    private CalibrationState calibrationState;
    private TextView stopInstructionsView;
    private Button controlButton;
    /**
     * Both this field and deviceControlCharacteristic are null until onMeasurementServiceReady
     * runs. The UI methods test sensorService for null before enabling anything that writes.
     */
    private SensorService sensorService;
    private CharacteristicManager deviceControlCharacteristic;

    public SensorCompassCalibrationFragment() {
        // Because the instance is retained, it survives configuration changes, and onCreate does
        // not run again on recreation. A calibration state that is in progress therefore is not
        // reset to IDLE.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SensorCompassCalibrationActivity) {
            SensorCompassCalibrationActivity calibrationActivity = (SensorCompassCalibrationActivity) context;
            // Registering with the activity lets its back and up handlers ask for the calibration
            // state. onDetach clears the reference again.
            calibrationActivity.setCalibrationFragment(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calibrationState = CalibrationState.IDLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sensor_compass_calibration, container, false);
        controlButton = v.findViewById(R.id.sensor_compass_calibration_control_button);
        stopInstructionsView = v.findViewById(R.id.sensor_compass_calibration_stop_instructions);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControlButtonClicked();
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentActivity activity = getActivity();
        if (activity instanceof SensorCompassCalibrationActivity) {
            SensorCompassCalibrationActivity calibrationActivity = (SensorCompassCalibrationActivity) activity;
            calibrationActivity.setCalibrationFragment(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This refresh runs after onCreateView, so controlButton and stopInstructionsView are
        // already set.
        updateUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        getApplicationOrNull().addServiceReadyListener(this);
        // Only characteristic-changed events are listened for. onBroadcast then filters them down
        // to the device control characteristic.
        AndroidUtils.register(getActivity(), broadcastReceiver, "local.BluetoothCharacteristicManager.EVENT_CHANGED");
    }

    @Override
    public void onStop() {
        super.onStop();
        getApplicationOrNull().removeServiceReadyListener(this);
        AndroidUtils.unregister(getActivity(), broadcastReceiver);
    }

    private void updateUi() {
        updateControlButton();
        updateStopInstructionsVisibility();
    }

    private void changeState(CalibrationState state) {
        calibrationState = state;
        Log.i(TAG, "Sensor compass calibration state changed to " + state.name());
        updateUi();
    }

    /**
     * Returns true if the current state equals any of the arguments. Null arguments are skipped,
     * and a call with no arguments returns false. For example, during STARTING_CALIBRATION,
     * isInState(IDLE, CALIBRATION_IN_PROGRESS) returns false.
     */
    protected boolean isInState(CalibrationState... states) {
        for (CalibrationState state : states) {
            if (state != null && state.equals(calibrationState)) {
                return true;
            }
        }
        return false;
    }

    private void finishWithCanceled() {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    private Application getApplicationOrNull() {
        Activity activity = getActivity();
        return activity != null ? (Application) activity.getApplication() : null;
    }

    private void updateControlButton() {
        // The button is clickable only in states where a click can act, namely IDLE (start) and
        // CALIBRATION_IN_PROGRESS (stop). It stays disabled while a reply is awaited or before the
        // service is known.
        controlButton.setEnabled(sensorService != null && isInState(CalibrationState.IDLE, CalibrationState.CALIBRATION_IN_PROGRESS));
        // The label already reads "stop" during STOPPING_CALIBRATION, so it does not flip back to
        // "start" until the device confirms the stop.
        controlButton.setText(sensorService != null && isInState(CalibrationState.CALIBRATION_IN_PROGRESS, CalibrationState.STOPPING_CALIBRATION)
                ? R.string.sensor_compass_calibration_stop : R.string.sensor_compass_calibration_start);

    }

    private void updateStopInstructionsVisibility() {
        // the stop instructions are visible while calibration is in progress or being stopped
        stopInstructionsView.setVisibility(sensorService != null && isInState(CalibrationState.CALIBRATION_IN_PROGRESS, CalibrationState.STOPPING_CALIBRATION) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMeasurementServiceReady(MeasurementService service) {
        sensorService = service.getSensorService();
        deviceControlCharacteristic = sensorService.getCharacteristicManager(CharacteristicType.GALMEVEL_DEVICE_CONTROL);
        // Without an active sensor or a device control characteristic, no command could be
        // written, so the activity is closed with RESULT_CANCELED.
        if (!sensorService.isActive() || deviceControlCharacteristic == null) {
            finishWithCanceled();
        } else {
            updateUi();
        }
    }

    /**
     * Clicks in the waiting states change nothing and only refresh the UI. If the stop write
     * fails, the state stays CALIBRATION_IN_PROGRESS and no message is shown.
     */
    private void onControlButtonClicked() {
        if (sensorService == null) {
            return;
        } else if (isInState(CalibrationState.CALIBRATION_IN_PROGRESS)) {
            stopCalibration();
        } else if (isInState(CalibrationState.IDLE)) {
            if (!tryStartCalibration()) {
                Toast.makeText(getContext(), R.string.sensor_compass_calibration_start_error, Toast.LENGTH_LONG).show();
            }
        }
        updateUi();
    }

    /**
     * The state changes here rather than at write time because only the device's reply confirms a
     * start or a stop.
     */
    private void handleCharacteristicChanged(Intent intent) {
        CharacteristicValue currentValue = intent.getParcelableExtra(CharacteristicManager.EXTRA_CURRENT_VALUE);

        SdcProtocol.Response parsedCommand = SdcProtocol.parseResponse(currentValue.getRawBytes());
        // Replies to other opcodes on the same characteristic are ignored, so they cannot move the
        // calibration state.
        if (!SdcProtocol.OpCode.CALIBRATE_COMPASS.equals(parsedCommand.getRequestOpCode())) {
            return; // not a compass calibration response
        }
        Log.d(TAG, "SDC characteristic changed: " + parsedCommand.toString());
        Log.d(TAG, "SDC characteristic raw value: " + ByteUtils.toHexStringWithSpaces(currentValue.getRawBytes(), true));

        // A success moves the state forward: STARTING goes to IN_PROGRESS and STOPPING goes to
        // IDLE. A failure returns to the previous stable state with a toast. A reply that arrives
        // in IDLE or CALIBRATION_IN_PROGRESS is dropped.
        CalibrationState nextState;
        if (isInState(CalibrationState.STARTING_CALIBRATION) && parsedCommand.isSuccessful()) {
            nextState = CalibrationState.CALIBRATION_IN_PROGRESS;
        } else if (isInState(CalibrationState.STARTING_CALIBRATION) && !parsedCommand.isSuccessful()) {
            Toast.makeText(getContext(), R.string.sensor_compass_calibration_start_error, Toast.LENGTH_LONG).show();
            nextState = CalibrationState.IDLE;
        } else if (isInState(CalibrationState.STOPPING_CALIBRATION) && parsedCommand.isSuccessful()) {
            nextState = CalibrationState.IDLE;
        } else if (isInState(CalibrationState.STOPPING_CALIBRATION) && !parsedCommand.isSuccessful()) {
            Toast.makeText(getContext(), R.string.sensor_compass_calibration_stop_error, Toast.LENGTH_LONG).show();
            nextState = CalibrationState.CALIBRATION_IN_PROGRESS;
        } else {
            return;
        }
        changeState(nextState);
    }

    /**
     * The method assumes that onMeasurementServiceReady has already set sensorService and
     * deviceControlCharacteristic. It returns whatever writeBytes reports, which is whether the
     * write was accepted, not whether the device performed the command.
     */
    private boolean sendCalibrationCommand(byte[] data) {
        byte[] encodedCommand = SdcProtocol.buildCommand(SdcProtocol.OpCode.CALIBRATE_COMPASS, data);
        Log.d(TAG, "Sending SDC command " + SdcProtocol.OpCode.CALIBRATE_COMPASS + " to start/stop compass calibration (full command is " + ByteUtils.toHexStringWithSpaces(encodedCommand, true) +  ")");
        return sensorService.writeBytes(deviceControlCharacteristic, encodedCommand);
    }

    private boolean tryStartCalibration() {
        // The caller checks for IDLE before calling. A false return here is shown to the user as a
        // start error.
        if (isInState(CalibrationState.STARTING_CALIBRATION, CalibrationState.CALIBRATION_IN_PROGRESS)) {
            return false;
        }
        boolean success = sendCalibrationCommand(START_COMMAND);
        // The state moves only when the write was accepted. On a failed write the fragment stays
        // IDLE and the button can be pressed again.
        if (success) {
            changeState(CalibrationState.STARTING_CALIBRATION);
        }
        return success;
    }

    private void stopCalibration() {
        boolean success = sendCalibrationCommand(STOP_COMMAND);
        if (success) {
            changeState(CalibrationState.STOPPING_CALIBRATION);
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        switch (intent.getAction()) {
            case "local.BluetoothCharacteristicManager.EVENT_CHANGED":
                if (CharacteristicType.GALMEVEL_DEVICE_CONTROL.equals(intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE))) {
                    handleCharacteristicChanged(intent);
                }
                break;
        }
    }

}
