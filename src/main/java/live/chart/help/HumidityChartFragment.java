/*
 * Adds a dew point to the humidity chart. Each new reading recomputes it from the sensor service's
 * latest humidity and temperature, formats it in the user's temperature unit and passes the text
 * to the help fragment.
 */
package live.chart.help;

import androidx.fragment.app.Fragment;

import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.measurement.MeasurementType;
import app.measurement.MeasurementUnit;
import app.util2.MeasurementViews;

import ch.galmevel.windooble.android.sensor.SensorService;

public class HumidityChartFragment extends LiveChartFragment {
    private String dewPointText;
    /**
     * Created in createHelpFragment, which the base class calls from onStart; until then no dew
     * point text is passed on.
     */
    private DewPointHelpFragment helpFragment;

    /**
     * Needs both the latest humidity and temperature. If either is missing, or there is no
     * service, the previous dew point text stays, possibly null.
     */
    private void updateDewPoint() {
        SensorService sensorService = getSensorService();
        if (sensorService != null) {
            CharacteristicValue humidity = sensorService.getCharacteristicValue(CharacteristicType.HUMIDITY);
            CharacteristicValue temperature = sensorService.getCharacteristicValue(CharacteristicType.TEMPERATURE);
            if (humidity != null && temperature != null) {
                double dewPoint = MeasurementViews.dewPoint(humidity.getNumericValue(sensorService).doubleValue(), temperature.getNumericValue(sensorService).doubleValue());
                MeasurementUnit temperatureFormat = MeasurementType.TEMPERATURE.unitFor(sensorService);
                // The text is the formatted number, a space, and the unit label for the activity.
                this.dewPointText = temperatureFormat.format(getActivity(), dewPoint) + " " + temperatureFormat.getLabel(getActivity());
            }
        }
    }

    protected void updateCurrentValue(CharacteristicValue measurement) {
        super.updateCurrentValue(measurement);
        updateDewPoint();
        if (this.helpFragment != null) {
            // The text is still null if no dew point has been computed yet.
            this.helpFragment.showDewPoint(this.dewPointText);
        }
    }

    protected Fragment createHelpFragment() {
        this.helpFragment = new DewPointHelpFragment();
        return this.helpFragment;
    }
}
