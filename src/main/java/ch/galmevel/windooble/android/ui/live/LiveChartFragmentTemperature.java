/*
 * Live temperature chart that, on each new reading, also derives wind chill and heat index and
 * pushes them into its help panel. updateCurrentValue first lets the base chart handle the value,
 * then recomputes both derived strings from the sensor service's current values, and finally
 * forwards them to the help fragment created by getHelpFragment. The two strings persist between
 * readings, so a missing input leaves the last computed text in place.
 */
package ch.galmevel.windooble.android.ui.live;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicType;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicValue;
import ch.galmevel.windooble.android.measuring.MeasurementUnitType;
import ch.galmevel.windooble.android.sensor.SensorService;
import ch.galmevel.windooble.android.utils.MeasurementUtils;

public class LiveChartFragmentTemperature extends AbstractLiveChartFragment {

    /**
     * Holds the instance most recently returned by getHelpFragment; each call creates a new one,
     * so only the latest receives wind chill and heat index updates. It is null until a help
     * fragment has been requested.
     */
    private LiveChartHelpTemperatureFragment helpFragment;

    /**
     * Formatted texts in the preferred temperature unit; null until the first successful
     * computation, and left unchanged when an input reading is missing.
     */
    private String currentWindChill;
    private String currentHeatIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment getHelpFragment() {
        helpFragment = new LiveChartHelpTemperatureFragment();
        return helpFragment;
    }

    @Override
    protected void updateCurrentValue(BluetoothCharacteristicValue value) {
        super.updateCurrentValue(value);
        updateWindChill();
        updateHeatIndex();
        // Skipped until getHelpFragment has run; while a string is still null the help fragment's
        // setters ignore it, so its text views keep whatever they showed.
        if (helpFragment != null) {
            helpFragment.setWindChillValue(currentWindChill);
            helpFragment.setHeatIndexValue(currentHeatIndex);
        }
    }

    private void updateWindChill() {
        SensorService sensorService = getSensorService();
        if (sensorService == null) {
            return;
        }

        // Reads the current temperature and true wind speed from the sensor service instead of
        // using the value passed to updateCurrentValue; either being null aborts without touching
        // currentWindChill.
        BluetoothCharacteristicValue temperatureCharacteristicValue = sensorService.getCharacteristicCurrentValue(BluetoothCharacteristicType.TEMPERATURE);
        BluetoothCharacteristicValue windSpeedCharacteristicValue = sensorService.getCharacteristicCurrentValue(BluetoothCharacteristicType.TRUE_WIND_SPEED);
        if (temperatureCharacteristicValue == null || windSpeedCharacteristicValue == null) {
            return;
        }

        double windSpeedKnots = windSpeedCharacteristicValue.getNumericValue(sensorService).doubleValue();
        double temperature = temperatureCharacteristicValue.getNumericValue(sensorService).doubleValue();

        // The raw numeric values go to computeWindChill, and the result is formatted with the
        // user's preferred temperature unit for display.
        double windChillCelsius = MeasurementUtils.computeWindChill(windSpeedKnots, temperature);
        currentWindChill = MeasurementUnitType.TEMPERATURE.getPreferredMeasurementUnit(sensorService)
                .display(getActivity(), Double.valueOf(windChillCelsius));
    }

    private void updateHeatIndex() {
        SensorService sensorService = getSensorService();
        if (sensorService == null) {
            return;
        }

        // Same pattern as updateWindChill, with humidity in place of wind speed; if either reading
        // is absent currentHeatIndex keeps its previous value.
        BluetoothCharacteristicValue temperatureCharacteristicValue = sensorService.getCharacteristicCurrentValue(BluetoothCharacteristicType.TEMPERATURE);
        BluetoothCharacteristicValue humidityCharacteristicValue = sensorService.getCharacteristicCurrentValue(BluetoothCharacteristicType.HUMIDITY);
        if (temperatureCharacteristicValue == null || humidityCharacteristicValue == null) {
            return;
        }

        double temperature = temperatureCharacteristicValue.getNumericValue(sensorService).doubleValue();
        double humidity = humidityCharacteristicValue.getNumericValue(sensorService).doubleValue();

        double heatIndexCelsius = MeasurementUtils.computeHeatIndex(temperature, humidity);
        currentHeatIndex = MeasurementUnitType.TEMPERATURE.getPreferredMeasurementUnit(sensorService)
                .display(getActivity(), Double.valueOf(heatIndexCelsius));
    }

}
