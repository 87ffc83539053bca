/*
 * Updates the battery menu item from the sensor service's current session. The item is hidden when
 * there is no service, the service is inactive or no level is known. Otherwise it is shown with
 * one of eight icons picked by level.
 */
package ch.galmevel.windooble.android.utils;

import android.view.Menu;
import android.view.MenuItem;

import ch.galmevel.windooble.android.R;
import data.SensorInfo;
import ch.galmevel.windooble.android.sensor.SensorService;

/**
 * This class contains utility methods for the battery level handling.
 */
public class BatteryLevelUtils {

    public static void prepareOptionsMenu(Menu menu, SensorService sensorService) {
        MenuItem item = menu.findItem(R.id.battery_level);

        if (item == null) {
            return;
        }

        // A null service is accepted and treated like an inactive one.
        if (sensorService == null || !sensorService.isActive()) {
            item.setVisible(false);
        } else {
            SensorInfo sensor = sensorService.getSensorSession();

            if (sensor != null && sensor.getBatteryLevel() != null) {
                // The level is unboxed only after the null check above. The branches below test
                // lower bounds from the top, so the first match wins: 90 selects the 86 icon, and
                // 13 falls through to the 0 icon.
                int batteryLevel = sensor.getBatteryLevel();
                if (batteryLevel >= 95) {
                    item.setIcon(R.drawable.ic_battery_100_white);
                } else if (batteryLevel >= 86) {
                    item.setIcon(R.drawable.ic_battery_86_white);
                } else if (batteryLevel >= 71) {
                    item.setIcon(R.drawable.ic_battery_71_white);
                } else if (batteryLevel >= 57) {
                    item.setIcon(R.drawable.ic_battery_57_white);
                } else if (batteryLevel >= 43) {
                    item.setIcon(R.drawable.ic_battery_43_white);
                } else if (batteryLevel >= 29) {
                    item.setIcon(R.drawable.ic_battery_29_white);
                } else if (batteryLevel >= 14) {
                    item.setIcon(R.drawable.ic_battery_14_white);
                } else {
                    item.setIcon(R.drawable.ic_battery_0_white);
                }
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
    }

}
