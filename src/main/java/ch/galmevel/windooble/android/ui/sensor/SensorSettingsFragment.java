/*
 * Shows the connected sensor's identity, device-information values and battery level as preference
 * entries, and opens the offsets, link and compass calibration screens from them. onCreate
 * inflates the entries and caches them in fields. onStart fills their summaries through
 * refreshSummaries and listens for the sensor-renamed broadcast until onStop, so a rename redraws
 * the summaries. The sensor data is reached through the Application's MeasurementService and its
 * sensor service; any step of that chain may yield null, and then the summaries read as not
 * available.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;

import data.SensorInfo;
import app.util2.AndroidUtils;

public class SensorSettingsFragment extends PreferenceFragment implements AndroidUtils.AppBroadcastReceiver {
	/**
	 * Kept as one final instance so that the receiver registered in onStart is the same one
	 * unregistered in onStop; incoming broadcasts reach onBroadcast.
	 */
	private final BroadcastReceiver sensorEventReceiver = AndroidUtils.broadcastReceiver(this);
	
	/**
	 * Looked up once in onCreate. refreshSummaries dereferences most of these without null checks,
	 * so their keys must be found in the preference XML.
	 */
	private Preference sensorNamePref, sensorLinkPref, sensorAddressPref, modelNumberPref, manufacturerNamePref,
			hardwareVersionPref, firmwareVersionPref, softwareVersionPref, serialNumberPref, batteryLevelPref,
			compassCalibrationPref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.sensor_preferences);

		sensorNamePref = findPreference(getString(R.string.pref_sensor_name));
		sensorLinkPref = findPreference(getString(R.string.pref_sensor_link));
		sensorAddressPref = findPreference(getString(R.string.pref_sensor_address));

		modelNumberPref = findPreference(getString(R.string.pref_sensor_model_number));
		manufacturerNamePref = findPreference(getString(R.string.pref_sensor_manufacturer_name));
		hardwareVersionPref = findPreference(getString(R.string.pref_sensor_hardware_version));
		firmwareVersionPref = findPreference(getString(R.string.pref_sensor_firmware_version));
		softwareVersionPref = findPreference(getString(R.string.pref_sensor_software_version));
		serialNumberPref = findPreference(getString(R.string.pref_sensor_serial_number));

		batteryLevelPref = findPreference(getString(R.string.pref_sensor_battery_level));

		// The offsets entry is needed only to hook its click, so it stays a local.
		Preference offsetsPref = findPreference(getString(R.string.pref_sensor_offsets));
		compassCalibrationPref = findPreference(getString(R.string.pref_sensor_compass_calibration));

		// Each listener returns true so the click counts as handled; the null checks let the XML
		// leave these entries out.
		if (offsetsPref != null) {
			offsetsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					openOffsets();
					return true;
				}
			});
		}

		if (sensorLinkPref != null) {
			sensorLinkPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					openSensorLink();
					return true;
				}
			});
		}

		// The compass calibration entry is kept only in the lite build; in every other build it is
		// taken off the screen and gets no listener.
		if (!Application.isLiteVersion()) {
			getPreferenceScreen().removePreference(compassCalibrationPref);
		} else if (compassCalibrationPref != null) {
			compassCalibrationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					openCompassCalibration();
					return true;
				}
			});
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Summaries are refreshed on every start so the screen is current when it is shown again;
		// renames that arrive while it is visible then redraw it through onBroadcast.
		refreshSummaries();
		AndroidUtils.register(getActivity(), sensorEventReceiver, "local.SensorService.EVENT_SENSOR_RENAMED");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		AndroidUtils.unregister(getActivity(), sensorEventReceiver);
	}

	/**
	 * Fills each entry's summary from the current SensorInfo. With no sensor, every cached entry
	 * except the link reads the not-available text. With a sensor, a missing device-information
	 * value removes its entry from the screen instead of leaving an empty summary; for example, a
	 * sensor without the serial number property loses the serial number row.
	 */
	public void refreshSummaries() {
		String naSummary = getString(R.string.common_na);
		
		SensorInfo sensorInfo = getSensorInfo();

		if (sensorInfo == null) {
			sensorNamePref.setSummary(naSummary);
			sensorAddressPref.setSummary(naSummary);
			modelNumberPref.setSummary(naSummary);
			manufacturerNamePref.setSummary(naSummary);
			hardwareVersionPref.setSummary(naSummary);
			firmwareVersionPref.setSummary(naSummary);
			softwareVersionPref.setSummary(naSummary);
			serialNumberPref.setSummary(naSummary);
			batteryLevelPref.setSummary(naSummary);
			
			return;
		}
		
		sensorNamePref.setSummary(sensorInfo.getName());
		sensorAddressPref.setSummary(sensorInfo.getProperty("btAddress"));

		String modelNumber = sensorInfo.getProperty("btDisModelNumber");
		if (modelNumber != null) {
			modelNumberPref.setSummary(modelNumber);
		} else {
			getPreferenceScreen().removePreference(modelNumberPref);
		}

		String manufacturerName = sensorInfo.getProperty("btDisManufacturerName");
		if (manufacturerName != null) {
			manufacturerNamePref.setSummary(manufacturerName);
		} else {
			getPreferenceScreen().removePreference(manufacturerNamePref);
		}

		String hardwareVersion = sensorInfo.getProperty("btDisHardwareRevision");
		if (hardwareVersion != null) {
			hardwareVersionPref.setSummary(hardwareVersion);
		} else {
			getPreferenceScreen().removePreference(hardwareVersionPref);
		}

		String firmwareVersion = sensorInfo.getProperty("btDisFirmwareRevision");
		if (firmwareVersion != null) {
			firmwareVersionPref.setSummary(firmwareVersion);
			// The entry's XML intent opens SensorUpgradeActivity, which reads the sensor from this extra.
			firmwareVersionPref.getIntent().putExtra(SensorUpgradeActivity.EXTRA_SENSOR, sensorInfo);
		} else {
			getPreferenceScreen().removePreference(firmwareVersionPref);
		}

		String softwareVersion = sensorInfo.getProperty("btDisSoftwareRevision");
		if (softwareVersion != null) {
			softwareVersionPref.setSummary(softwareVersion);
		} else {
			getPreferenceScreen().removePreference(softwareVersionPref);
		}

		String serialNumber = sensorInfo.getProperty("btDisSerialNumber");
		if (serialNumber != null) {
			serialNumberPref.setSummary(serialNumber);
		} else {
			getPreferenceScreen().removePreference(serialNumberPref);
		}

		// The battery row goes through updateBatteryLevel, which reads the sensor session again
		// and shows not available when there is no level.
		updateBatteryLevel();
	}

	public void updateBatteryLevel() {
		SensorInfo sensorInfo = getSensorInfo();

		Integer batteryLevel = sensorInfo != null ? sensorInfo.getBatteryLevel() : null;
		showBatteryLevel(batteryLevel);
	}
	
	/**
	 * A known level is shown as a percentage, e.g. 87 becomes "87%"; null shows the not-available
	 * text.
	 */
	public void showBatteryLevel(Integer level) {
		if (level == null) {
			batteryLevelPref.setSummary(R.string.common_na);
		} else {
			batteryLevelPref.setSummary(level + "%");
		}
	}
	
	/* SERVICE BINDING */
	
	private Application getSensorApplication() {
		// getActivity returns null while the fragment is not attached, so this and the getters
		// below give null instead of failing.
		Activity activity = getActivity();
		
		if (activity != null) {
			return (Application) activity.getApplication();
		} else {
			return null;
		}
	}
	
	private MeasurementService getMeasurementService() {
		Application app = getSensorApplication();
		return app != null ? app.getMeasurementService() : null;
	}
	
	private SensorInfo getSensorInfo() {
		MeasurementService service = getMeasurementService();
		// Null when the service or its sensor service is not there; otherwise the current sensor
		// session, which may itself be null.
		return service != null && service.getSensorService() != null ? service.getSensorService().getSensorSession() : null;
	}
	
	/* NAVIGATION */
	
	private void openOffsets() {
		Activity activity = getActivity();
		
		Intent intent = new Intent(activity, SensorOffsetsActivity.class);
		// Each target screen gets its own request code: 9 for offsets, 11 for the link screen and
		// 10 for compass calibration.
		startActivityForResult(intent, 9);
	}

	private void openSensorLink() {
		Activity activity = getActivity();

		Intent intent = new Intent(activity, SensorLinkActivity.class);
		startActivityForResult(intent, 11);
	}

	private void openCompassCalibration() {
		Activity activity = getActivity();
		
		Intent intent = new Intent(activity, SensorCompassCalibrationActivity.class);
		startActivityForResult(intent, 10);
	}

	/* BROADCAST RECEIVERS AND HANDLERS */

	@Override
	public void onBroadcast(Intent intent) {
		String action = intent.getAction();
		
		// Only the rename event is handled; it re-runs refreshSummaries so the new name appears,
		// and any other action is ignored.
		switch (action) {
		case "local.SensorService.EVENT_SENSOR_RENAMED":
			refreshSummaries();
			
			break;
		}
	}

}
