/*
 * Pressure chart that, on each refresh of the current value, derives QNH from the current pressure
 * and the location altitude and formats that altitude. It then hands both strings to its pressure
 * help fragment. Both need the location service and a known altitude, and when anything is missing
 * the previous strings stay.
 */
package ch.galmevel.windooble.android.ui.live;

import android.support.v4.app.Fragment;

import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicType;
import ch.galmevel.windooble.android.bluetooth.BluetoothCharacteristicValue;
import ch.galmevel.windooble.android.measuring.Location;
import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.measuring.MeasurementUnit;
import ch.galmevel.windooble.android.measuring.MeasurementUnitType;
import ch.galmevel.windooble.android.sensor.SensorService;
import ch.galmevel.windooble.android.utils.MeasurementUtils;

public class LiveChartFragmentPressure extends AbstractLiveChartFragment {

    private LiveChartHelpPressureFragment helpFragment;

    private String currentAltitude;
    private String currentQnh;

    @Override
    protected Fragment getHelpFragment() {
        // A new help fragment is stored on every start, so QNH and altitude updates go to the one
        // currently shown.
        helpFragment = new LiveChartHelpPressureFragment();
        return helpFragment;
    }

    @Override
    protected void updateCurrentValue(final BluetoothCharacteristicValue value) {
        // QNH and altitude come from the services' current state rather than from value, so they
        // update even when value is null.
        super.updateCurrentValue(value);
        updateQnh();
        updateAltitude();
        if (helpFragment != null) {
            helpFragment.setQnhValue(currentQnh);
            helpFragment.setAltitudeValue(currentAltitude);
        }
    }

    public void updateQnh() {
        final SensorService sensorService = getSensorService();
        final LocationService locationService = getLocationService();
        // Both services are needed; if either is unavailable, currentQnh stays unchanged.
        if (sensorService == null || locationService == null) {
            return;
        }

        final Location location = locationService.getCurrentLocation();

        final BluetoothCharacteristicValue pressureValue = sensorService.getCharacteristicCurrentValue(BluetoothCharacteristicType.PRESSURE);
        // QNH needs a pressure reading and a location with an altitude; the numeric pressure and
        // the altitude go to computeQnh.
        if (pressureValue != null && location != null && location.getAltitude() != null) {
            final double altitude = location.getAltitude();
            final double qnh = MeasurementUtils.computeQnh(pressureValue.getNumericValue(sensorService).doubleValue(), altitude);
            // Unlike the altitude and the dew point, no unit name is appended to this text.
            currentQnh = MeasurementUnitType.PRESSURE.getPreferredMeasurementUnit(sensorService).display(getActivity(), Double.valueOf(qnh));
        }

    }

    private void updateAltitude() {
        final LocationService locationService = getLocationService();
        if (locationService == null) {
            return;
        }

        final Location location = locationService.getCurrentLocation();
        // The sensor service is needed only for the preferred altitude unit, so it is checked
        // after the location.
        if (location != null && location.getAltitude() != null) {
            final SensorService sensorService = getSensorService();
            if (sensorService == null) {
                return;
            }

            final MeasurementUnit unit = MeasurementUnitType.ALTITUDE.getPreferredMeasurementUnit(sensorService);
            currentAltitude = unit.display(getActivity(), location.getAltitude()) + " " + unit.getTranslatedName(getActivity());
        }
    }

}
