/*
 * Identifies BL1000-class sensors by their reported model number and remembers which sensors have
 * had their compass calibrated. The calibrated set lives in one shared-preference string of sensor
 * ids joined by ';': markSensorCompassAsCalibrated adds to it and shouldCalibrateCompass reads it,
 * and both do nothing unless the app runs as the BL1000 build.
 */
package ch.galmevel.windooble.android.utils;

import android.content.Context;
import android.text.TextUtils;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.sensor.Sensor;
import ch.galmevel.windooble.android.sensor.SensorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SensorUtils {

	private static final String BL1000_MODEL_NUMBER = "Galmevel BL1400";

	/**
	 * Compares the sensor's "btDisModelNumber" property to the constant ignoring case; a null
	 * sensor or missing property gives false.
	 */
	public static boolean isBl1000Sensor(Sensor sensor) {
		if (sensor == null) {
			return false;
		}

		String modelNumber = sensor.getProperty("btDisModelNumber");
		if (modelNumber == null) {
			return false;
		}

		return BL1000_MODEL_NUMBER.equalsIgnoreCase(modelNumber);
	}

	public static void markSensorCompassAsCalibrated(final Context context, final SensorService sensorService) {
		if (!Application.isBl1000() || sensorService == null) {
			return;
		}
		Sensor sensor = sensorService.getSensor();
		if (sensor == null) {
			return;
		}
		String sensorId = sensor.getId();
		if (sensorId == null) {
			return;
		}
		String preferenceKey = context.getString(R.string.pref_sensor_compass_calibrated_sensors);
		String existingPreferenceValue = AndroidUtils.getPreferences(context).getString(preferenceKey, "");
		// Copied into an ArrayList because the list from Arrays.asList cannot grow or shrink.
		List<String> sensorIds = new ArrayList<>(Arrays.asList(existingPreferenceValue.split(";")));
		if (!sensorIds.contains(sensorId)) {
			sensorIds.add(sensorId);
			// truncate the array if too big
			while (sensorIds.size() > 100) {
				// Removes from the front, so the oldest ids go first and at most 100 remain.
				sensorIds.remove(0);
			}
			// Only a previously unknown id leads to a write.
			AndroidUtils.getPreferences(context).edit().putString(preferenceKey, TextUtils.join(";", sensorIds)).apply();
		}
	}

	public static boolean shouldCalibrateCompass(final Context context, final SensorService sensorService) {
		if (!Application.isBl1000() || sensorService == null) {
			return false;
		}
		Sensor sensor = sensorService.getSensor();
		if (sensor == null) {
			return false;
		}
		String sensorId = sensor.getId();
		if (sensorId == null) {
			return false;
		}
		String existingPreferenceValue = AndroidUtils.getPreferences(context).getString(context.getString(R.string.pref_sensor_compass_calibrated_sensors),
				"");
		List<String> calibratedSensors = Arrays.asList(existingPreferenceValue.split(";"));
		// Calibration is due when this sensor's id is absent from the stored list; non-BL1000
		// builds and a missing service, sensor or id never ask for it.
		return !calibratedSensors.contains(sensorId);
	}
}
