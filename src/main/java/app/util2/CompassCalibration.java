/*
 * Keeps, in shared preferences, a semicolon-joined list of sensor addresses whose compass counts
 * as calibrated, and reads it back to decide whether the connected sensor still needs calibrating.
 * Both the writer and the reader act only in the lite version. Each takes the address from the
 * service's current sensor session, and does nothing or answers false when the service, session or
 * address is missing. A separate check matches a sensor's model-number property against one fixed
 * model name, ignoring case.
 */
package app.util2;

import android.content.Context;
import android.text.TextUtils;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.sensor.SensorService;

import data.SensorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class CompassCalibration {

    public static boolean isBl1400Sensor(SensorInfo si) {
        if (si == null) {
            return false;
        }

        String model = si.getProperty("btDisModelNumber");
        if (model == null) {
            return false;
        }

        return "Galmevel BL1400".equalsIgnoreCase(model);
    }

    public static void markSensorCalibrated(Context context, SensorService sensorService) {
        if (Application.isLiteVersion()) {
            if (sensorService == null) {
                return;
            }

            SensorInfo si = sensorService.getSensorSession();
            if (si == null) {
                return;
            }

            String sensor = si.getProperty(SensorInfo.PROPERTY_ADDRESS);
            if (sensor == null) {
                return;
            }

            String key = context.getString(R.string.pref_sensor_compass_calibrated_sensors);
            String calibrated = AndroidUtils.getPreferences(context).getString(key, "");
            // Arrays.asList is fixed-size, so it is copied into an ArrayList; adding to the
            // fixed-size view directly would throw UnsupportedOperationException.
            final List sensors = new ArrayList(Arrays.asList(calibrated.split(";")));

            if (sensors.contains(sensor)) {
                return;
            }

            sensors.add(sensor);

            // Caps the list at 100 addresses by dropping entries from the front; since new
            // addresses are appended at the end, the earliest-marked sensor is dropped first.
            while (sensors.size() > 100) {
                sensors.remove(0);
            }

            AndroidUtils.getPreferences(context).edit().putString(key, TextUtils.join(";", sensors)).apply();
        }
    }

    public static boolean needsCompassCalibration(Context context, SensorService sensorService) {
        if (Application.isLiteVersion()) {
            if (sensorService == null) {
                return false;
            }

            SensorInfo si = sensorService.getSensorSession();
            if (si == null) {
                return false;
            }

            String sensor = si.getProperty(SensorInfo.PROPERTY_ADDRESS);
            if (sensor == null) {
                return false;
            }

            String key = context.getString(R.string.pref_sensor_compass_calibrated_sensors);
            String calibrated = AndroidUtils.getPreferences(context).getString(key, "");
            // Read-only here, so the fixed-size view needs no copy; the address must equal a
            // stored entry exactly to count as calibrated.
            final List sensors = Arrays.asList(calibrated.split(";"));

            return !sensors.contains(sensor);
        } else {
            return false;
        }
    }

}
