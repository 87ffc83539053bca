/*
 * Extends the live chart page so that each new reading also recomputes two texts, a
 * sea-level-corrected pressure and the last known altitude, and pushes both into the help panel it
 * creates. The texts are cached in fields. Each update method returns early and keeps the previous
 * text when a service, the location fix or its altitude is missing. A text that was never computed
 * reaches the help fragment as null, which it shows as not available.
 */
package live.chart.help;

import androidx.fragment.app.Fragment;

import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.measurement.LocationFix;
import app.measurement.MeasurementType;
import app.measurement.MeasurementUnit;
import app.util2.MeasurementViews;

import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.sensor.SensorService;

/**
 * Live pressure chart page. Its help panel shows the reading corrected by MeasurementViews.seaLevelPressure
 * and the current altitude.
 */
public class PressureAltitudePage extends LiveChartFragment {
    private String pressureText;
    private String altitudeText;
    /**
     * Set only by createHelpFragment; while it is null, updateCurrentValue still computes the
     * texts but shows nothing.
     */
    private PressureHelpFragment pressureHelp;

    @Override
    protected Fragment createHelpFragment() {
        pressureHelp = new PressureHelpFragment();
        return pressureHelp;
    }

    @Override
    protected void updateCurrentValue(CharacteristicValue lastValue) {
        super.updateCurrentValue(lastValue);
        updatePressure();
        updateAltitude();

        if (pressureHelp != null) {
            pressureHelp.showQnh(pressureText);
            pressureHelp.showAltitude(altitudeText);
        }
    }

    private void updateAltitude() {
        LocationService locateService = getLocationService();
        if (locateService == null) {
            return;
        }

        LocationFix loc = locateService.getLastLocation();
        if (loc == null || loc.getAltitude() == null) {
            return;
        }

        SensorService sensorService = getSensorService();
        if (sensorService == null) {
            return;
        }

        MeasurementUnit unit = MeasurementType.ALTITUDE.unitFor(sensorService);
        // The formatted value and the unit label are joined with one space, so a formatted 420
        // with label m gives "420 m".
        altitudeText = unit.format(getActivity(), loc.getAltitude()) + " " + unit.getLabel(getActivity());
    }

    public void updatePressure() {
        SensorService sensorService = getSensorService();
        LocationService locService = getLocationService();
        if (sensorService == null || locService == null) {
            return;
        }

        LocationFix loc = locService.getLastLocation();
        CharacteristicValue currentPressure = sensorService.getCharacteristicValue(CharacteristicType.PRESSURE);
        if (currentPressure == null || loc == null || loc.getAltitude() == null) {
            return;
        }

        // The correction needs both the raw pressure and the altitude of the last fix, so without
        // an altitude no QNH text is produced.
        double correctedPressure = MeasurementViews.seaLevelPressure(currentPressure.getNumericValue(sensorService).doubleValue(), loc.getAltitude());

        MeasurementUnit unit = MeasurementType.PRESSURE.unitFor(sensorService);
        // Unlike the altitude text, no unit label is appended here.
        pressureText = unit.format(getActivity(), correctedPressure);
    }
}
