/*
 * Humidity chart that computes a dew point from the current humidity and temperature readings each
 * time the current value is refreshed. It passes the formatted dew point to its help fragment.
 */
package ch.galmevel.windooble.android.ui.live;

import android.support.v4.app.Fragment;

import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicType;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicValue;
import ch.galmevel.windooble.android.measuring.MeasurementUnit;
import ch.galmevel.windooble.android.measuring.MeasurementUnitType;
import ch.galmevel.windooble.android.sensor.SensorService;
import ch.galmevel.windooble.android.utils.MeasurementUtils;

public class LiveChartFragmentHumidity extends AbstractLiveChartFragment {

    private LiveChartHelpDewPointFragment helpFragment;

    private String currentDewPoint;

    @Override
    protected Fragment getHelpFragment() {
        // A new help fragment is stored on every start, so dew point updates go to the one
        // currently shown.
        helpFragment = new LiveChartHelpDewPointFragment();
        return helpFragment;
    }

    @Override
    protected void updateCurrentValue(final BluetoothCharacteristicValue value) {
        // The dew point comes from the sensor service's current readings, not from value, so it is
        // updated even when value is null.
        super.updateCurrentValue(value);
        updateDewPoint();
        if (helpFragment != null) {
            helpFragment.setDewPointValue(currentDewPoint);
        }
    }

    private void updateDewPoint() {
        final SensorService sensorService = getSensorService();
        if (sensorService == null) {
            return;
        }

        final BluetoothCharacteristicValue humidityValue = sensorService.getCharacteristicCurrentValue(BluetoothCharacteristicType.HUMIDITY);
        final BluetoothCharacteristicValue temperatureValue = sensorService.getCharacteristicCurrentValue(BluetoothCharacteristicType.TEMPERATURE);

        // When either reading is missing, currentDewPoint keeps its last text; this is null at
        // first and is still passed to the help fragment.
        if (humidityValue != null && temperatureValue != null) {
            final double dewPoint = MeasurementUtils.computeDewPoint(humidityValue.getNumericValue(sensorService).doubleValue(), temperatureValue.getNumericValue(sensorService).doubleValue());
            final MeasurementUnit unit = MeasurementUnitType.TEMPERATURE.getPreferredMeasurementUnit(sensorService);
            // Formatted in the preferred temperature unit with the unit name appended.
            currentDewPoint = unit.display(getActivity(), Double.valueOf(dewPoint)) + " " + unit.getTranslatedName(getActivity());
        }
    }

}
