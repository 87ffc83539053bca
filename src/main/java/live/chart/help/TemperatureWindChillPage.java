/*
 * Live temperature chart page that, on every new reading, derives wind chill and heat index from
 * the sensor service's latest characteristic values and passes both texts to its help fragment.
 * Wind chill combines temperature with true wind speed, and heat index combines temperature with
 * humidity. Each is formatted in the unit that MeasurementType.TEMPERATURE selects for the sensor
 * service. Both texts are kept in fields, so a missing input leaves the earlier text in place. A
 * text that was never computed reaches the help fragment as null, which it shows as not available.
 */
package live.chart.help;

import androidx.fragment.app.Fragment;

import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.measurement.MeasurementType;
import app.measurement.MeasurementUnit;
import app.util2.MeasurementViews;

import ch.galmevel.windooble.android.sensor.SensorService;

public class TemperatureWindChillPage extends LiveChartFragment {
    /**
     * Assigned in createHelpFragment. Until then the texts are still computed but not shown.
     */
    private WindChillHelpFragment helpFragment;
    private String windChillText;
    private String heatIndexText;

    @Override
    protected Fragment createHelpFragment() {
        helpFragment = new WindChillHelpFragment();
        return helpFragment;
    }

    @Override
    protected void updateCurrentValue(CharacteristicValue lastValue) {
        super.updateCurrentValue(lastValue);
        // Both texts are refreshed from the sensor service's current values, not from lastValue.
        updateWindChill();
        updateHeatIndex();

        if (helpFragment != null) {
            helpFragment.showWindChill(windChillText);
            helpFragment.showHeatIndex(heatIndexText);
        }
    }


    /**
     * Needs both temperature and humidity readings. Otherwise heatIndexText is left as it was.
     */
    private void updateHeatIndex() {
        SensorService sensorService = getSensorService();
        if (sensorService == null) {
            return;
        }

        CharacteristicValue temperatureValue = sensorService.getCharacteristicValue(CharacteristicType.TEMPERATURE);
        CharacteristicValue humidityValue = sensorService.getCharacteristicValue(CharacteristicType.HUMIDITY);

        if (temperatureValue == null || humidityValue == null) {
            return;
        }

        double heatIndex = MeasurementViews.heatIndex(temperatureValue.getNumericValue(sensorService).doubleValue(), humidityValue.getNumericValue(sensorService).doubleValue());

        MeasurementUnit unit = MeasurementType.TEMPERATURE.unitFor(sensorService);
        heatIndexText = unit.format(getActivity(), heatIndex);
    }

    private void updateWindChill() {
        SensorService sensorService = getSensorService();
        if (sensorService == null) {
            return;
        }

        CharacteristicValue temperatureValue = sensorService.getCharacteristicValue(CharacteristicType.TEMPERATURE);
        CharacteristicValue windSpeedValue = sensorService.getCharacteristicValue(CharacteristicType.TRUE_WIND_SPEED);

        if (temperatureValue == null || windSpeedValue == null) {
            return;
        }

        // The wind speed comes first and the temperature second here, while heatIndex takes the
        // temperature first.
        double windChill = MeasurementViews.windChill(windSpeedValue.getNumericValue(sensorService).doubleValue(), temperatureValue.getNumericValue(sensorService).doubleValue());

        MeasurementUnit unit = MeasurementType.TEMPERATURE.unitFor(sensorService);
        windChillText = unit.format(getActivity(), windChill);
    }
}
