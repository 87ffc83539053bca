/*
 * Shows, and lets the user change, per-sensor offsets on a connected BLE device, exchanging
 * get-offset and set-offset commands over its device-control characteristic. When the measurement
 * service is ready, a preference is added for each sensor type whose characteristic has a current
 * value (admin types only in test mode), and a read of its offset is queued. Commands go out one
 * at a time: scheduleNextSend posts one after 100 ms, and the sendPending flag stays set until a
 * control-characteristic change broadcast arrives, which then schedules the next command.
 * Successful get-offset responses update cached offsets and preference summaries. Clicking a
 * preference opens a wheel of target readings, and the chosen reading is turned into a new offset
 * and queued for writing.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;

import app.ble.CharacteristicManager;
import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.util2.AndroidUtils;
import app.util2.ByteUtils;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SdcProtocol;
import ch.galmevel.windooble.android.sensor.SensorService;
import ch.galmevel.windooble.android.sensor.SensorType;

import data.DataStore;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for service readiness and characteristic broadcasts only between onStart and onStop;
 * onCreate must run first because it creates the lists, map and handler that those callbacks use.
 */
public class SensorOffsetsFragment extends PreferenceFragment implements AndroidUtils.AppBroadcastReceiver, Application.ServiceReadyListener {
	private static final String TAG = Application.PACKAGE_PREFIX + SensorOffsetsFragment.class.getSimpleName();
	
	/**
	 * Builds the selectable target readings for one sensor in parallel label and value lists, so
	 * the index picked on the wheel maps straight back to a number.
	 */
	private static class OffsetWheelAdapter extends AbstractWheelTextAdapter {
		private DataStore sensor;
		private SensorType sensorType;
		/**
		 * True when the unit shows at least one decimal; range checks then use doubles with a
		 * 0.0001 tolerance, otherwise plain ints.
		 */
		private boolean fractional;
		private Number step, maxValue;
		private List labels;
		private List values;
		private int selectedIndex;

		public OffsetWheelAdapter(Activity context, DataStore sensor, SensorType sensorType, Number currentSensorValue, Number currentOffset) {
			super(context);
			this.sensor = sensor;
			this.sensorType = sensorType;

			fractional = sensorType.getUnit().getDecimals() >= 1;
			// One unit of the last shown decimal: 1 decimal gives 10^-1 = 0.1, 2 decimals give
			// 0.01, none gives 1.
			step = fractional ? Math.pow(10, -sensorType.getUnit().getDecimals()) : 1;
			
			Number roundedSensorValue = sensorType.roundValue(sensor, currentSensorValue);
			// The wheel is centred on the reading with the current offset taken out through
			// difference, not on the reading as displayed.
			Number currentDisplayValue = sensorType.roundValue(sensor, sensorType.difference(sensor, currentSensorValue, currentOffset));
			Number minValue;
			if (fractional) {
				// Example with one decimal: display value 20.0, offsets -5..+5 and absolute limits
				// -40..85 give a range of 15.0..25.0.
				minValue = Math.max(currentDisplayValue.doubleValue() + sensorType.getMinOffset(), sensorType.getMin());
				maxValue = Math.min(currentDisplayValue.doubleValue() + sensorType.getMaxOffset(), sensorType.getMax());
			} else {
				minValue = Math.max(currentDisplayValue.intValue() + sensorType.getMinOffset(), sensorType.getMin());
				maxValue = Math.min(currentDisplayValue.intValue() + sensorType.getMaxOffset(), sensorType.getMax());
			}
			
			// Both bounds are snapped to the unit step and rounded, so stepping from minValue
			// lands on step multiples and yields the same labels the unit formatting produces.
			minValue = sensorType.roundValue(sensor, sensorType.getUnit().roundToStep(minValue));
			maxValue = sensorType.roundValue(sensor, sensorType.getUnit().roundToStep(maxValue));
			
			labels = new ArrayList();
			values = new ArrayList();
			// In the 15.0..25.0 example this fills 101 entries, from 15.0 to 25.0 inclusive.
			for (Number value = minValue; withinRange(value); value = nextValue(value)) {
				labels.add(formatValue(value));
				values.add(value);
			}
			// The preselected entry is found by comparing formatted text rather than numbers, so a
			// reading whose text matches no label gives -1.
			selectedIndex = labels.indexOf(sensorType.getUnit().format(sensor.getContext(), roundedSensorValue));
			// out-of-range values select the nearest end of the wheel
			if (selectedIndex < 0) {
				// Example: with max 25.0 and a reading of 26.3 the difference is -1.3, so the last
				// entry is chosen; a reading below min chooses index 0; otherwise the index stays
				// -1.
				if (maxValue.doubleValue() - roundedSensorValue.doubleValue() < -0.0001) {
					selectedIndex = labels.size() - 1;
				} else if (minValue.doubleValue() - roundedSensorValue.doubleValue() > 0.0001) {
					selectedIndex = 0;
				}
			}
		}
		
		private boolean withinRange(Number value) {
			// The tolerance keeps maxValue itself in range even when repeated double addition
			// lands a hair above it.
			return fractional ? maxValue.doubleValue() - value.doubleValue() > -0.0001 : value.intValue() <= maxValue.intValue();
		}

		private Number nextValue(Number value) {
			// Each fractional step is rounded again, so adding 0.1 many times does not build up
			// floating-point drift in values or labels.
			return fractional ? sensorType.roundValue(sensor, value.doubleValue() + step.doubleValue()) : value.intValue() + step.intValue();
		}
		
		private String formatValue(Number value) {
			return sensorType.getUnit().formatValue(sensor.getContext(), value, false);
		}
		
		@Override
		public int getItemsCount() {
			return labels.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return (CharSequence) labels.get(index);
		}

		/**
		 * Index must lie within 0 and getItemsCount() - 1.
		 */
		public Number getValue(int index) {
			return (Number) values.get(index);
		}
		
		public int getSelectedIndex() {
			return selectedIndex;
		}
	}
	
	private SensorService sensorService;
	/**
	 * Every get and set command is written here, and its change broadcasts carry the device's
	 * responses.
	 */
	private CharacteristicManager controlCharacteristic;
	private Preference temperaturePreference, humidityPreference, pressurePreference, uvIndexPreference;
	private Preference factoryTemperaturePreference, factoryHumidityPreference, factoryPressurePreference, factoryUvIndexPreference;
	/**
	 * Values parsed from get-offset responses, one per sensor type; each stays null until its
	 * first successful response, and showOffsetDialog refuses to open before then.
	 */
	private Number temperatureOffset, humidityOffset, pressureOffset, uvIndexOffset, factoryTemperatureOffset, factoryHumidityOffset, factoryPressureOffset, factoryUvIndexOffset;
	/**
	 * Types with a preference on screen; a type is added once and never removed.
	 */
	private List supportedSensors;
	/**
	 * Types whose offset still has to be read, taken first in, first out.
	 */
	private List pendingSensors;
	/**
	 * Raw integer offsets waiting to be written, at most one per type, so a newer value for a type
	 * replaces an unsent older one.
	 */
	private Map pendingValues;
	/**
	 * Set while a command is posted or awaiting its response; read and written only inside
	 * synchronized(this).
	 */
	private boolean sendPending;
	/**
	 * Bound to the main looper, so the send runnable runs on the UI thread alongside the callbacks
	 * that fill the queues.
	 */
	private Handler handler;
	/**
	 * Kept so onStop can dismiss an open dialog.
	 */
	private AlertDialog dialog;
	private final BroadcastReceiver characteristicReceiver = AndroidUtils.broadcastReceiver(this);

	/**
	 * Returns null once the fragment is detached from its activity.
	 */
	private Application getAppInstance() {
		Activity activity = getActivity();
		return activity != null ? (Application) activity.getApplication() : null;
	}
	
	@Override
	public void onMeasurementServiceReady(MeasurementService measurementService) {
		sensorService = measurementService.getSensorService();
		controlCharacteristic = sensorService.getCharacteristicManager(CharacteristicType.GALMEVEL_DEVICE_CONTROL);
		// Without an active service or a control characteristic no command can be sent, so the
		// screen closes at once.
		if (!sensorService.isActive() || controlCharacteristic == null) {
			finishWithResult();
			return;
		}

		PreferenceGroup preferenceScreen = getPreferenceScreen();
		for (SensorType sensorType : SensorType.values()) {
			CharacteristicManager sensorCharacteristic = sensorService.getCharacteristicManager(sensorType.getCharacteristic());
			boolean available = sensorCharacteristic != null && sensorCharacteristic.getCurrentValue() != null;
			boolean valid = !sensorType.isAdmin() || getAppInstance().isTestMode();
			// A type already in supportedSensors is skipped, so a repeated ready callback adds no
			// duplicate preference or read.
			if (!supportedSensors.contains(sensorType) && available && valid) {
				supportedSensors.add(sensorType);
				pendingSensors.add(sensorType);
				preferenceScreen.addPreference(getPreference(sensorType));
			}
		}
		if (supportedSensors.isEmpty()) {
			Toast.makeText(getActivity(), R.string.pref_sensor_offset_none_available, Toast.LENGTH_LONG).show();
			finishWithResult();
			return;
		}
		// Starts the command chain; each response then triggers the next command.
		scheduleNextSend();
	}

	@Override
	public void onBroadcast(Intent intent) {
		String action = intent.getAction(); 
		switch (action) {
			case "local.BluetoothCharacteristicManager.EVENT_CHANGED":
				// Changes of other characteristics also arrive under this action and are ignored
				// here.
				if (CharacteristicType.GALMEVEL_DEVICE_CONTROL.equals(intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE))) {
					onCharacteristicChanged(intent);
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the cached offsets and the queues across configuration changes instead of
		// rebuilding them.
		setRetainInstance(true);
		addPreferencesFromResource(R.xml.sensor_offsets_preferences);
		handler = new Handler(Looper.getMainLooper());

		temperaturePreference = findPreference(getString(R.string.pref_sensor_offset_temperature));
		humidityPreference = findPreference(getString(R.string.pref_sensor_offset_humidity));
		pressurePreference = findPreference(getString(R.string.pref_sensor_offset_pressure));
		uvIndexPreference = findPreference(getString(R.string.pref_sensor_offset_uv_index));
		factoryTemperaturePreference = findPreference(getString(R.string.pref_sensor_offset_factory_temperature));
		factoryHumidityPreference = findPreference(getString(R.string.pref_sensor_offset_factory_humidity));
		factoryPressurePreference = findPreference(getString(R.string.pref_sensor_offset_factory_pressure));
		factoryUvIndexPreference = findPreference(getString(R.string.pref_sensor_offset_factory_uv_index));
		
		bindPreferenceClick(temperaturePreference, SensorType.TEMPERATURE);
		bindPreferenceClick(humidityPreference, SensorType.HUMIDITY);
		bindPreferenceClick(pressurePreference, SensorType.PRESSURE);
		bindPreferenceClick(uvIndexPreference, SensorType.UV_INDEX);
		bindPreferenceClick(factoryTemperaturePreference, SensorType.FACTORY_TEMPERATURE);
		bindPreferenceClick(factoryHumidityPreference, SensorType.FACTORY_HUMIDITY);
		bindPreferenceClick(factoryPressurePreference, SensorType.FACTORY_PRESSURE);
		bindPreferenceClick(factoryUvIndexPreference, SensorType.FACTORY_UV_INDEX);

		// All eight preferences are removed after binding, so the screen starts empty and
		// onMeasurementServiceReady re-adds only the available ones with their listeners still
		// bound.
		PreferenceGroup preferenceScreen = getPreferenceScreen();
		preferenceScreen.removePreference(temperaturePreference);
		preferenceScreen.removePreference(humidityPreference);
		preferenceScreen.removePreference(pressurePreference);
		preferenceScreen.removePreference(uvIndexPreference);
		preferenceScreen.removePreference(factoryTemperaturePreference);
		preferenceScreen.removePreference(factoryHumidityPreference);
		preferenceScreen.removePreference(factoryPressurePreference);
		preferenceScreen.removePreference(factoryUvIndexPreference);
		
		int sensorCount = SensorType.values().length;
		supportedSensors = new ArrayList(sensorCount);
		pendingSensors = new ArrayList(sensorCount);
		// EnumMap keys iterate in enum declaration order, which decides which pending write goes
		// out first.
		pendingValues = new EnumMap(SensorType.class);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered on each start; the supportedSensors check in onMeasurementServiceReady keeps
		// repeated callbacks from adding duplicates.
		getAppInstance().addServiceReadyListener(this);
		AndroidUtils.register(getActivity(), characteristicReceiver, "local.BluetoothCharacteristicManager.EVENT_CHANGED");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Dismissed here so a dialog does not outlive the visible screen.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		AndroidUtils.unregister(getActivity(), characteristicReceiver);
	}

	private void finishWithResult() {
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}

	/**
	 * Stores the raw integer form of the offset and queues a read-back of the same type, so the
	 * summary is refreshed from the device after the write.
	 */
	private void queueOffset(SensorType sensorType, Number offset) {
		Number intOffset = sensorType.toRawInteger(offset);
		pendingValues.put(sensorType, Integer.valueOf(intOffset.intValue()));
		if (!pendingSensors.contains(sensorType)) {
			pendingSensors.add(sensorType);
		}
		// changing an admin offset also resets the matching user offset
		if (sensorType.isAdmin()) {
			SensorType userSensorType = sensorType.getUserCounterpart();
			if (userSensorType != null) {
				// The recursion stops after one level, since the counterpart is passed with a zero
				// offset.
				queueOffset(userSensorType, 0);
			}
		}
		// Does nothing if a command is already in flight; that command's response will pick up
		// this queued write.
		scheduleNextSend();
	}
	
	private void applyOffset(DataStore sensor, SensorType sensorType, Number currentRawValue, Number currentOffset, Number newValue) {
		Number roundedRawValue = sensorType.roundValue(sensor, currentRawValue);
		Number currentValue = sensorType.roundValue(sensor, sensorType.difference(sensor, currentRawValue, currentOffset));
		// The chosen wheel value is converted back from the display unit before delta computes the
		// offset between it and the reading without the current offset.
		newValue = sensorType.roundValue(sensor, sensorType.getUnit().toOriginalValue(newValue));
		Number newOffset = sensorType.delta(sensor, currentValue, newValue);
		Log.i(TAG, "Setting " + sensorType.getCharacteristic().name() + " offset to " + sensorType.roundValue(sensor, newOffset) + " = " + newValue + " (desired value) - " + roundedRawValue + " (current value) + " + currentOffset + " (current offset)");
		queueOffset(sensorType, newOffset);
	}
	
	/**
	 * Chosen by the type's characteristic, falling back to common_na for any other characteristic.
	 */
	private String getSensorLabel(SensorType sensorType) {
		int labelResource = R.string.common_na;
		switch (sensorType.getCharacteristic()) {
			case TEMPERATURE:
				labelResource = R.string.measurement_temperature_label;
				break;
			case HUMIDITY:
				labelResource = R.string.measurement_humidity_label;
				break;
			case PRESSURE:
				labelResource = R.string.measurement_pressure_label;
				break;
			case UV_INDEX:
				labelResource = R.string.measurement_uv_index_label;
				break;
		}
		return getString(labelResource);
	}
	
	/**
	 * Returns the cached value for the type, or null if none has been received yet.
	 */
	private Number getCurrentValue(SensorType sensorType) {
		switch (sensorType) {
			case TEMPERATURE:
				return temperatureOffset;
			case HUMIDITY:
				return humidityOffset;
			case PRESSURE:
				return pressureOffset;
			case UV_INDEX:
				return uvIndexOffset;
			case FACTORY_TEMPERATURE:
				return factoryTemperatureOffset;
			case FACTORY_HUMIDITY:
				return factoryHumidityOffset;
			case FACTORY_PRESSURE:
				return factoryPressureOffset;
			case FACTORY_UV_INDEX:
				return factoryUvIndexOffset;
		}
		return null;
	}

	private Preference getPreference(SensorType sensorType) {
		switch (sensorType) {
			case TEMPERATURE:
				return temperaturePreference;
			case HUMIDITY:
				return humidityPreference;
			case PRESSURE:
				return pressurePreference;
			case UV_INDEX:
				return uvIndexPreference;
			case FACTORY_TEMPERATURE:
				return factoryTemperaturePreference;
			case FACTORY_HUMIDITY:
				return factoryHumidityPreference;
			case FACTORY_PRESSURE:
				return factoryPressurePreference;
			case FACTORY_UV_INDEX:
				return factoryUvIndexPreference;
		}
		return null;
	}

	private void onCharacteristicChanged(Intent intent) {
		CharacteristicValue value = intent.getParcelableExtra(CharacteristicManager.EXTRA_CURRENT_VALUE);
		// Any control-characteristic change is read as a response to the last command sent.
		SdcProtocol.Response command = SdcProtocol.parseResponse(value.getRawBytes());
		Log.d(TAG, "SDC characteristic changed: " + command.toString());
		Log.d(TAG, "SDC characteristic raw value: " + ByteUtils.toHexStringWithSpaces(value.getRawBytes(), true));
		
		if (command.isSuccessful()) {
			notifyConfigured(command);
			updateSummary(command);
		}
		// Cleared whether or not the command succeeded, so a failed command does not stall the
		// queue; the failed item is not queued again.
		synchronized (this) {
			sendPending = false;
		}
		scheduleNextSend();
	}
	
	private void scheduleNextSend() {
		synchronized (this) {
			// Returns early if a command is already out or nothing is queued, so at most one
			// runnable is outstanding.
			if (sendPending || (pendingSensors.isEmpty() && pendingValues.isEmpty())) {
				return;
			}
			sendPending = true;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// offsets to write go before offsets to read
				if (!pendingValues.isEmpty()) {
					// The lowest-ordinal pending type is written first, not the one queued
					// earliest.
					SensorType sensorType = (SensorType) pendingValues.keySet().iterator().next();
					Integer offset = (Integer) pendingValues.remove(sensorType);
					if (sensorType != null && offset != null) {
						sendOffset(sensorType, offset.intValue());
					}
				} else if (!pendingSensors.isEmpty()) {
					// Reads run only once no writes remain, in the order the types were queued.
					requestOffset((SensorType) pendingSensors.remove(0));
				}
			}
		}, 100);
	}

	private void resetOffset(SensorType sensorType) {
		Log.i(TAG, "Resetting " + sensorType.getCharacteristic().name() + " offset to zero");
		// Goes through the same queue as a saved value, so resetting an admin offset also resets
		// its user counterpart.
		queueOffset(sensorType, 0);
	}
	
	private void requestOffset(SensorType sensorType) {
		// The response arrives later as a change broadcast and is handled by
		// onCharacteristicChanged.
		byte[] command = SdcProtocol.buildCommand(sensorType.getGetOffsetCommand());
		Log.d(TAG, "Sending SDC command " + sensorType.getGetOffsetCommand() + " to retrieve " + sensorType.getCharacteristic().name() + " offset (full command is " + ByteUtils.toHexStringWithSpaces(command, true) + ")");
		sensorService.writeBytes(controlCharacteristic, command);
	}

	private void sendOffset(SensorType sensorType, int intOffset) {
		// The raw offset is packed into two bytes and passed as the command argument.
		byte[] command = SdcProtocol.buildCommand(sensorType.getSetOffsetCommand(), ByteUtils.intToBytes(intOffset, 2));
		Log.d(TAG, "Sending SDC command " + sensorType.getSetOffsetCommand() + " to set " + sensorType.getCharacteristic().name() + " offset (full command is " + ByteUtils.toHexStringWithSpaces(command, true) + ")");
		sensorService.writeBytes(controlCharacteristic, command);
	}
	
	private void setCurrentValue(SensorType sensorType, Number value) {
		switch (sensorType) {
			case TEMPERATURE:
				temperatureOffset = value;
				break;
			case HUMIDITY:
				humidityOffset = value;
				break;
			case PRESSURE:
				pressureOffset = value;
				break;
			case UV_INDEX:
				uvIndexOffset = value;
				break;
			case FACTORY_TEMPERATURE:
				factoryTemperatureOffset = value;
				break;
			case FACTORY_HUMIDITY:
				factoryHumidityOffset = value;
				break;
			case FACTORY_PRESSURE:
				factoryPressureOffset = value;
				break;
			case FACTORY_UV_INDEX:
				factoryUvIndexOffset = value;
				break;
		}
	}

	/**
	 * Returning true marks the click as handled.
	 */
	private void bindPreferenceClick(Preference preference, final SensorType sensorType) {
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showOffsetDialog(sensorType);
				return true;
			}
		});
	}
	
	/**
	 * Shows one toast for a successful response to any set-offset command; the break stops a
	 * second toast.
	 */
	private void notifyConfigured(SdcProtocol.Response command) {
		for (SensorType sensorType : SensorType.values()) {
			if (sensorType.getSetOffsetCommand().equals(command.getRequestOpCode())) {
				Toast.makeText(getActivity(), R.string.pref_sensor_offset_successfully_configured, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	private void showOffsetDialog(final SensorType sensorType) {
		// Each failed guard returns silently without a message.
		if (!supportedSensors.contains(sensorType) || !sensorService.isActive()) {
			return;
		}
		
		final Number currentSensorValue = getCurrentValue(sensorType);
		if (currentSensorValue == null) {
			return;
		}
		
		CharacteristicValue sensorValue = sensorService.getCharacteristicValue(sensorType.getCharacteristic());
		if (sensorValue == null) {
			return;
		}
		
		final DataStore sensor = sensorService;
		final Number currentRawValue;
		if (sensorType.isAdmin()) {
			SensorType userSensorType = sensorType.getUserCounterpart();
			if (userSensorType == null) {
				return;
			}
			Number currentUserValue = getCurrentValue(userSensorType);
			if (currentUserValue == null) {
				return;
			}
			// For admin types the live reading first has the user offset taken out, so the admin
			// offset is worked out from the reading with the user offset removed.
			currentRawValue = userSensorType.difference(sensor, sensorValue.getNumericValue(sensor), currentUserValue);
		} else {
			currentRawValue = sensorValue.getNumericValue(sensor);
		}
		Number currentRawOffset = sensorType.difference(sensor, currentRawValue, currentSensorValue);
		// An offset that the device already applies outside the type's range is reported in a
		// toast with the limits, and no dialog opens.
		if (!sensorType.isInRange(sensor, currentRawOffset)) {
			String min = sensorType.getUnit().format(getActivity(), (double) sensorType.getMin());
			String max = sensorType.getUnit().format(getActivity(), (double) sensorType.getMax());
			String unit = sensorType.getUnit().getLabel(getActivity());
			String value = sensorType.getUnit().format(getActivity(), currentRawOffset) + " " + unit;
			String text = getString(R.string.pref_sensor_offset_measured_value_out_of_bounds, getSensorLabel(sensorType), min, max, unit, value);
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_configure_sensor_offset, null);
		if (sensorType.isAdmin()) {
			builder.setTitle(R.string.pref_sensor_offset_factory_dialog_title);
			TextView instructionTextView = (TextView) view.findViewById(R.id.instructions);
			instructionTextView.setText(R.string.pref_sensor_offset_factory_dialog_instructions);
		} else {
			builder.setTitle(R.string.pref_sensor_offset_dialog_title);
		}
		final AbstractWheel offsetWheel = (AbstractWheel) view.findViewById(R.id.offset);
		// Shows two values on each side of the selected one.
		offsetWheel.setVisibleItems(5);
		final OffsetWheelAdapter adapter = new OffsetWheelAdapter(getActivity(), sensorService, sensorType, currentRawValue, currentSensorValue);
		offsetWheel.setViewAdapter(adapter);
		int selectedIndex = adapter.getSelectedIndex();
		// With -1 the wheel keeps its default position.
		if (selectedIndex >= 0) {
			offsetWheel.setCurrentItem(selectedIndex);
		}
		
		((TextView) view.findViewById(R.id.offset_unit)).setText(sensorType.getUnit().getLabel(getActivity()));
		
		builder.setView(view);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.pref_sensor_offset_dialog_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The wheel position is read when Save is pressed, not when the dialog opens.
				Number newSensorValue = adapter.getValue(offsetWheel.getCurrentItem());
				applyOffset(sensor, sensorType, currentRawValue, currentSensorValue, newSensorValue);
			}
		});
		builder.setNeutralButton(R.string.pref_sensor_offset_dialog_reset, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetOffset(sensorType);
			}
		});
		builder.setNegativeButton(R.string.common_cancel, null);

		// Kept so onStop can dismiss it.
		dialog = builder.show();
	}

	/**
	 * Updates only the supported type whose get-offset opcode matches the request; toValue turns
	 * the raw integer into a value, and a zero offset shows the none summary.
	 */
	private void updateSummary(SdcProtocol.Response command) {
		for (SensorType sensorType : SensorType.values()) {
			if (!supportedSensors.contains(sensorType)) {
				continue;
			}
			if (sensorType.getGetOffsetCommand().equals(command.getRequestOpCode())) {
				setCurrentValue(sensorType, sensorType.toValue(command.getResponseInt()));
				Preference preference = getPreference(sensorType);
				Number value = getCurrentValue(sensorType);
				if (preference != null) {
					if (value.doubleValue() == 0) {
						preference.setSummary(R.string.pref_sensor_offset_current_value_none);
					} else {
						preference.setSummary(getString(R.string.pref_sensor_offset_current_value, sensorType.getUnit().format(getActivity(), value), sensorType.getUnit().getLabel(getActivity())));
					}
				}
				break;
			}
		}
	}
}
