/*
 * Shows the connected sensor and lets the user rename it, follow its battery level and disconnect
 * it. The sensor comes from the EXTRA_SENSOR intent extra. A rename writes the device name through
 * the sensor service, keeps the requested name in pendingName, and applies it to the sensor only
 * once a write-result broadcast for DEVICE_NAME reports success. Battery-level change broadcasts
 * are converted to a percentage and passed to the settings fragment. A sensor state broadcast
 * showing an inactive sensor closes the activity with RESULT_CANCELED, and the disconnect button
 * stops all tracking and closes with result code 2.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;

import app.ble.CharacteristicManager;
import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import data.DataStore;
import data.SensorInfo;
import app.util2.AndroidUtils;

/**
 * Activity showing the details of the connected sensor.
 */

public class SensorDetailsActivity extends AppCompatActivity implements AndroidUtils.AppBroadcastReceiver, Application.ServiceReadyListener {
    private static final String TAG = SensorDetailsActivity.class.getSimpleName();
    /**
     * The extra is expected to hold a SensorInfo parcelable. onCreate reads it, and the rename
     * methods dereference it.
     */
    public static final String EXTRA_SENSOR = SensorDetailsActivity.class.getName() + ".SENSOR";

    private final BroadcastReceiver broadcastReceiver = AndroidUtils.broadcastReceiver(this);

    private SensorInfo sensor;
    /**
     * This field is the name last sent to the device. It is read when the DEVICE_NAME write result
     * arrives.
     */
    private String pendingName;
    private Button disconnectButton;

    /**
     * Nothing happens while no measurement service exists. The button's enabled state follows the
     * same condition.
     */
    private void disconnect() {
        MeasurementService measurementService = getMeasurementService();
        if (measurementService != null) {
            measurementService.stopAllTracking();
            // Result code 2 differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so the
            // caller can tell a disconnect apart from a normal close.
            setResult(2);
            finish();
        }
    }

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

    private void showRenameError() {
        Toast.makeText(this, R.string.sensor_details_rename_error_failed, Toast.LENGTH_LONG).show();
    }

    private void onRenameResult(boolean successful) {
        if (successful) {
            applyRename(pendingName);
        } else {
            showRenameError();
        }
    }

    /**
     * The battery value is shown only when both the settings fragment and the data store are
     * available. intValue truncates any fractional part, so a value of 87.9 is shown as 87.
     */
    private void updateBatteryLevel(CharacteristicValue batteryLevelValue) {
        DataStore dataStore = Application.fromActivity(this);
        SensorSettingsFragment fragment = (SensorSettingsFragment) getFragmentManager().findFragmentById(R.id.settings);
        if (fragment != null && dataStore != null) {
            int batteryPercentage = batteryLevelValue.getNumericValue(dataStore).intValue();
            fragment.showBatteryLevel(batteryPercentage);
        }
    }

    private void updateDisconnectButton() {
        disconnectButton.setEnabled(getMeasurementService() != null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // When super has no parent to navigate to, the activity finishes itself with RESULT_OK.
        // Either way, true is returned.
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
            case "local.BluetoothCharacteristicManager.EVENT_CHANGED":
                if (CharacteristicType.BATTERY_LEVEL.equals(intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE))) {
                    updateBatteryLevel((CharacteristicValue) intent.getParcelableExtra(CharacteristicManager.EXTRA_CURRENT_VALUE));
                }
                break;
            case "local.SensorService.EVENT_SENSOR_STATE_CHANGED":
                finishIfSensorDisconnected(RESULT_CANCELED);
                break;
            case "local.BluetoothCharacteristicManager.EVENT_WRITTEN":
                if (CharacteristicType.DEVICE_NAME.equals(intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE))) {
                    // A missing success flag is treated as a failure and shows the rename error.
                    onRenameResult(intent.getBooleanExtra(CharacteristicManager.EXTRA_WRITE_SUCCESSFUL, false));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The receiver is unregistered while a child activity covers this one, so a disconnect
        // during that time is checked for on return.
        finishIfSensorDisconnected(RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_details);
        AndroidUtils.setUpActionBar(this, R.string.activity_title_sensor_details);

        Intent intent = getIntent();
        sensor = intent.getParcelableExtra(EXTRA_SENSOR);

        disconnectButton = (Button) findViewById(R.id.disconnect);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SensorDetailsActivity.this.disconnect();
            }
        });

        // This first call usually sees no service. refreshSettings updates the button again once
        // the service is ready.
        updateDisconnectButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getApp().addServiceReadyListener(this);
        // The three actions registered here are the ones onBroadcast handles: battery changes,
        // write results and sensor state changes.
        AndroidUtils.register(this, broadcastReceiver, "local.BluetoothCharacteristicManager.EVENT_CHANGED", "local.BluetoothCharacteristicManager.EVENT_WRITTEN", "local.SensorService.EVENT_SENSOR_STATE_CHANGED");
    }

    @Override
    protected void onStop() {
        super.onStop();
        getApp().removeServiceReadyListener(this);
        AndroidUtils.unregister(this, broadcastReceiver);
    }

    /**
     * The fragment summaries and the disconnect button are updated through
     * AndroidUtils.runInUiThread, so they are touched from the UI thread. This is called both when
     * the service becomes ready and after a rename.
     */
    private void refreshSettings() {
        AndroidUtils.runInUiThread(this, new Runnable() {
            @Override
            public void run() {
                SensorSettingsFragment fragment = (SensorSettingsFragment) getFragmentManager().findFragmentById(R.id.settings);
                if (fragment != null) {
                    fragment.refreshSummaries();
                }
                updateDisconnectButton();
            }
        });
    }

    private void applyRename(String sensorName) {
        // A null name leaves the sensor unchanged, but the settings are still refreshed.
        if (sensorName != null) {
            sensor.setName(sensorName);
        }
        refreshSettings();
    }

    @Override
    public void onMeasurementServiceReady(MeasurementService service) {
        refreshSettings();
    }

    public void renameSensor(final String name) {
        // An unchanged name sends no write and shows no message.
        if (sensor.getName().equals(name)) {
            return;
        }
        MeasurementService measurementService = getMeasurementService();
        if (measurementService != null && measurementService.isSensorReady()) {
            // The name is stored before the write so that onRenameResult can apply it when the
            // broadcast arrives.
            pendingName = name;
            Log.d(TAG, "Renaming sensor from " + sensor.getName() + " to " + name + "...");
            // A false return means the write was not started, and the error is shown at once.
            // Otherwise the outcome arrives later as an EVENT_WRITTEN broadcast.
            if (!measurementService.getSensorService().setDeviceName(name)) {
                showRenameError();
            }
        } else {
            Toast.makeText(this, R.string.sensor_details_rename_error_disconnected, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view parameter is not used. The dialog opens with the current name and the cursor placed
     * at its end.
     */
    public void rename(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sensor_details_rename_dialog_title);

        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_rename_sensor, null);
        builder.setView(dialogView);

        final EditText input = (EditText) dialogView.findViewById(R.id.sensor_name);
        input.setText(sensor.getName());
        input.setSelection(input.getText().length());

        builder.setPositiveButton(R.string.sensor_details_rename, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                renameSensor(input.getText().toString());
            }
        });
        // The cancel listener does nothing, so the dialog's default dismissal is the only effect.
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

}
