/*
 * Shows live readings from one Bluetooth sensor and drives the steps needed to connect to it. On
 * start it registers for local broadcasts and asks the application to start its services; once the
 * measurement service is ready, a permission and Bluetooth check chain leads either to connecting
 * to the device passed in the arguments or to running discovery. Sensor state changes,
 * characteristic values and discovery results arrive through onBroadcast and feed applyState,
 * which records an int state plus an optional error message; updateUi then picks the measures
 * panel, the error panel, a connecting dialog or a discovery dialog. Received values are kept in a
 * Bundle so onResume can repaint them and the chart screen knows which types have data. Saving
 * runs a SharingController that is detached on pause, re-attached on resume, and receives every
 * activity result while it is pending.
 */
package ch.galmevel.windooble.android.ui.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ble.CharacteristicManager;
import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.ble.GattUuid;
import live.chart.help.ChartHost;
import data.DataStore;
import data.SensorData;
import app.measurement.MeasurementType;
import sharing.SharingController;
import app.util2.AndroidUtils;
import app.util2.BluetoothUtils;
import app.util2.CompassCalibration;
import app.util2.LocationUtils;
import app.util2.MeasurementViews;
import app.util2.StorageHelper;
import app.util2.ThresholdSettings;
import app.util2.TrackingUtils;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.MainActivity;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.measuring.LocationService;
import ch.galmevel.windooble.android.measuring.Measurement;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorDiscoveryService;
import ch.galmevel.windooble.android.sensor.SensorService;
import ch.galmevel.windooble.android.ui.sensor.SensorCompassCalibrationActivity;
import ch.galmevel.windooble.android.ui.sensor.SensorDetailsActivity;
import ch.galmevel.windooble.android.utils.BatteryLevelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Live readings screen. A single int state plus an error override drive which panel and which
 * dialog is shown; sensor events arrive as local broadcasts and are dispatched in onBroadcast.
 */
public class LiveFragment extends Fragment implements AndroidUtils.AppBroadcastReceiver, ChartHost, Application.ServiceReadyListener, LiveController.OnWindFlashAlertListener
{

	private static final String TAG = LiveFragment.class.getSimpleName();
	/**
	 * Request codes must stay distinct: onActivityResult and onRequestPermissionsResult tell results apart only by these values.
	 */
	private static final int DETAILS_REQUEST = 8;
	private static final int START_TRACKING_REQUEST = 9;
	private static final int TRACKING_INFO_REQUEST = 10;
	private static final int LIVE_CHARTS_REQUEST = 11;
	private static final int ENABLE_BT_REQUEST = 12;
	private static final int REQUEST_LOCATION_PERMISSIONS = 13;
	private static final int REQUEST_STORAGE_PERMISSIONS = 14;
	private static final int COMPASS_CALIBRATION_REQUEST = 15;
	private static final int REQUEST_BLUETOOTH_PERMISSIONS = 16;

	/**
	 * The states are only ever compared for equality, never ordered. DISCOVERING stops a second
	 * discovery from starting and lets onDiscoveryFinished accept events. NO_SENSOR_FOUND hides
	 * the choose-another-sensor button in showError.
	 */
	private static final int STATE_CREATED = 0;
	private static final int STATE_INITIALIZING = 1;
	private static final int STATE_ACTIVE = 2;
	private static final int STATE_DISCONNECTED = 3;
	private static final int STATE_DISCOVERING = 4;
	private static final int STATE_NO_SENSOR_FOUND = 5;

	/**
	 * Registered in onStart and unregistered in onStop, so broadcasts reach onBroadcast only
	 * between those two calls.
	 */
	private BroadcastReceiver sensorEventReceiver = AndroidUtils.broadcastReceiver(this);
	private Handler handler;
	/**
	 * Only written by post and read back by getPendingTask; nothing in this class runs it.
	 */
	private Runnable pendingRunnable;

	/**
	 * Remembers which entry point asked for storage permission. It is true from
	 * startTrackingAction and false from startTracking, so that after a grant
	 * onRequestPermissionsResult resumes the same path.
	 */
	private boolean startTrackingAfterPermission;
	/**
	 * Both dialogs are kept while open so onResume can show them again; their own button and
	 * cancel listeners set the fields back to null.
	 */
	private AlertDialog permissionRationaleDialog;
	private AlertDialog locationSettingsDialog;

	private Bundle savedValues;
	private View measuresContainer;
	private View windDirectionContainer;
	private TextView windValueView;
	private TextView temperatureValueView;
	private TextView humidityValueView;
	private TextView pressureValueView;
	private TextView uvIndexValueView;
	private ImageView windDirectionArrow;
	private View windBox;
	private View temperatureBox;
	private View humidityBox;
	private View pressureBox;
	private View uvIndexContainer;
	private View errorContainer;
	private TextView errorTextView;
	private Button chooseSensorButton;

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDevice sensorDevice;
	/**
	 * Holds one of the STATE_ constants. It is set to CREATED in onCreate and otherwise changed
	 * only by applyState.
	 */
	private int sensorState;
	/**
	 * Null whenever the dialog is not showing, because the dismiss methods null it.
	 * showConnectingDialog therefore creates a new one each time, while showDiscoveryDialog reuses
	 * a dialog it still holds.
	 */
	private ProgressDialog connectingDialog;
	private AlertDialog discoveryDialog;
	/**
	 * When true, updateUi shows the error panel whatever sensorState is. errorCode then holds a
	 * string resource id, not the sensor's own error code. applyState sets both when given a
	 * message; showMeasures clears them and uses -1 for none.
	 */
	private boolean hasErrorOverride;
	private int errorCode;
	/**
	 * Stays null until the menu is created; getMenuItem returns it as is.
	 */
	private MenuItem trackingInfoItem;

	/**
	 * Non-null from startTracking until taskListener fires. While it is set, onActivityResult
	 * forwards every result to it and showConnectingDialog shows nothing.
	 */
	private SharingController pendingTask;
	private LiveController liveController;

	/**
	 * pendingTask is cleared before the state is recomputed because showConnectingDialog shows
	 * nothing while a task is pending, and onActivityResult hands every result to the task.
	 */
	private SharingController.SharingCallback taskListener = new SharingController.SharingCallback()
	{

		public void onCompleted()
		{
			pendingTask = null;
			updateStateFromSensorService();
		}

		public void onCanceled()
		{
			pendingTask = null;
			updateStateFromSensorService();
		}
	};

	/**
	 * setRetainInstance(true) keeps this instance, and with it savedValues, pendingTask and
	 * sensorState, across configuration changes; only the views are rebuilt.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);

		hasErrorOverride = false;
		sensorState = STATE_CREATED;

		// The controller gets the application context, not the fragment, and reports wind color
		// changes back through onWindFlashAlert.
		liveController = new LiveController(requireContext().getApplicationContext());
		liveController.setOnWindFlashAlertListener(this);

		// Last received value per characteristic, keyed by CharacteristicType.name(); onResume replays
		// it and openLiveCharts reads which types have data.
		savedValues = new Bundle(5);
		handler = new Handler();
		BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		// BluetoothManager.getAdapter can return null on hardware without Bluetooth; the adapter
		// is passed as is to the BluetoothUtils checks.
		bluetoothAdapter = bluetoothManager.getAdapter();

		// A device under this key makes checkPermissionsAndConnect connect directly. Without one,
		// the fragment runs discovery and updateUi keeps the discovery dialog up.
		Bundle args = getArguments();
		if (args != null)
		{
			sensorDevice = args.getParcelable("BLUETOOTH_DEVICE");
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.live, menu);

		this.trackingInfoItem = menu.findItem(R.id.action_tracking_info);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The lite layout is chosen at build time. The code below treats uvIndexContainer and
		// windDirectionContainer as optional and checks them for null before use.
		int layout = Application.isLiteVersion() ? R.layout.fragment_live_bl1000 : R.layout.fragment_live;
		View root = inflater.inflate( layout, container, false);
		this.measuresContainer = root.findViewById(R.id.live_main_measures_container);
		this.windDirectionContainer = root.findViewById(R.id.live_wind_direction_container);
		this.windValueView = (TextView) root.findViewById(R.id.live_wind_value);
		this.temperatureValueView = (TextView) root.findViewById(R.id.live_temperature_value);
		this.humidityValueView = (TextView) root.findViewById(R.id.live_humidity_value);
		this.pressureValueView = (TextView) root.findViewById(R.id.live_pressure_value);
		this.uvIndexValueView = (TextView) root.findViewById(R.id.live_uv_index_value);
		this.windDirectionArrow = (ImageView) root.findViewById(R.id.live_wind_direction_arrow);
		this.windBox = root.findViewById(R.id.live_wind_box);
		this.temperatureBox = root.findViewById(R.id.live_temperature_box);
		this.humidityBox = root.findViewById(R.id.live_humidity_box);
		this.pressureBox = root.findViewById(R.id.live_pressure_box);
		this.uvIndexContainer = root.findViewById(R.id.live_uv_index_container);

		((TextView) root.findViewById(R.id.live_wind_unit)).setText(getUnitText(MeasurementType.SPEED));
		((TextView) root.findViewById(R.id.live_temperature_unit)).setText(getUnitText(MeasurementType.TEMPERATURE));
		((TextView) root.findViewById(R.id.live_pressure_unit)).setText(getUnitText(MeasurementType.PRESSURE));
		((TextView) root.findViewById(R.id.live_humidity_unit)).setText(getUnitText(MeasurementType.HUMIDITY));

		// One listener serves every box; onMeasureClicked tells them apart by view identity.
		View.OnClickListener clickListener = new View.OnClickListener()
		{

			public void onClick(View view)
			{
				onMeasureClicked(view);
			}
		};

		this.windBox.setOnClickListener(clickListener);
		this.temperatureBox.setOnClickListener(clickListener);
		this.humidityBox.setOnClickListener(clickListener);
		this.pressureBox.setOnClickListener(clickListener);
		// The wind direction container gets the click listener only when there is no UV container.
		// Either way, onMeasureClicked maps it to wind speed.
		if (this.uvIndexContainer != null)
		{
			this.uvIndexContainer.setOnClickListener(clickListener);
		}
		else if (this.windDirectionContainer != null)
		{
			this.windDirectionContainer.setOnClickListener(clickListener);
		}

		this.errorContainer = root.findViewById(R.id.live_error_container);
		this.errorTextView = (TextView) root.findViewById(R.id.live_error);
		Button retryButton = (Button) root.findViewById(R.id.live_retry);
		this.chooseSensorButton = (Button) root.findViewById(R.id.live_choose_another_sensor);

		// The error panel starts hidden and only showError makes it visible.
		this.errorContainer.setVisibility(View.GONE);

		retryButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View view)
			{
				checkPermissionsAndConnect();
			}
		});

		this.chooseSensorButton.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View view)
			{
				chooseAnotherSensor();
			}
		});

		return root;
	}

	/**
	 * Handled items return true; any other id goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_alerts_toggle:
				toggleAlerts();
				return true;

			case R.id.action_info:
				openSensorDetails();
				return true;

			case R.id.action_tracking_info:
				openTrackingInfo();
				return true;

			case R.id.action_tracking_start:
				startTrackingAction();
				return true;

			case R.id.action_save:
				onSaveClicked();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onPause()
	{
		super.onPause();

		// The task is detached while paused and re-attached with taskListener in onResume.
		if (this.pendingTask != null)
		{
			this.pendingTask.detachFragment();
		}

		liveController.stop();
		// Both dialogs are dismissed and nulled here; updateUi in onResume recreates whichever one
		// the state needs.
		dismissDiscoveryDialog();
		dismissConnectingDialog();
	}

	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		MeasurementService measurementService = getMeasurementService();
		if (measurementService != null)
		{
			TrackingUtils.updateTrackingMenu(menu, measurementService);
		}

		SensorService sensorService = getSensorService();
		if (sensorService != null)
		{
			BatteryLevelUtils.prepareOptionsMenu(menu, sensorService);
		}

		// Info and save are enabled only in ACTIVE. Disabled icons are dimmed to alpha 100 out of
		// 255, and mutate() keeps that alpha from reaching other users of the same drawable.
		ThresholdSettings.prepareOptionsMenu(menu, requireContext());

		MenuItem sensorInfoItem = menu.findItem(R.id.action_info);
		sensorInfoItem.setEnabled(STATE_ACTIVE == sensorState);
		if (!sensorInfoItem.isEnabled())
		{
			sensorInfoItem.getIcon().mutate().setAlpha(100);
		}

		MenuItem saveItem = menu.findItem(R.id.action_save);
		saveItem.setEnabled(STATE_ACTIVE == sensorState);
		if (!saveItem.isEnabled())
		{
			saveItem.getIcon().mutate().setAlpha(100);
		}
		
		// The save action is hidden entirely in the lite build.
		saveItem.setVisible( ! Application.isLiteVersion() );
	}

	public Handler getHandler()
	{
		return handler;
	}

	public void post(Runnable runnable)
	{
		pendingRunnable = runnable;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// With location granted and Bluetooth on, the whole chain runs again. With location
		// granted but Bluetooth off, an enable request is made and its answer comes back in
		// onActivityResult. A denial shows a toast, and refreshSensorState derives the panel from
		// the sensor service.
		if (REQUEST_LOCATION_PERMISSIONS == requestCode)
		{
			if (LocationUtils.hasLocationPermissions(requireContext()) && BluetoothUtils.isBluetoothEnabled(bluetoothAdapter))
			{
				checkPermissionsAndConnect();
			}
			else if (LocationUtils.hasLocationPermissions(requireContext()) && !BluetoothUtils.isBluetoothEnabled(bluetoothAdapter))
			{
				BluetoothUtils.requestEnableBluetooth(this, ENABLE_BT_REQUEST);
			}
			else
			{
				LocationUtils.showLocationRequiredToast(requireContext());

				refreshSensorState();
			}
		}
		else if (REQUEST_STORAGE_PERMISSIONS == requestCode)
		{
			if (!StorageHelper.hasStoragePermissions(requireContext()))
			{
				StorageHelper.showStorageRequiredToast(requireContext());
			}
			else if (startTrackingAfterPermission)
			{
				startTrackingAction();
			}
			else
			{
				startTracking();
			}
		}
		else if (REQUEST_BLUETOOTH_PERMISSIONS == requestCode)
		{
			// A denial shows a toast and refreshes state; a grant reruns the full check chain.
			if (!BluetoothUtils.hasBluetoothPermissions(requireContext()))
			{
				BluetoothUtils.showNearbyDevicesRequiredToast(requireContext());

				refreshSensorState();
			}
			else
			{
				checkPermissionsAndConnect();
			}
		}

		// The menu is rebuilt after any permission result, including request codes not handled
		// above.
		invalidateOptionsMenu();
	}

	public void onResume()
	{
		super.onResume();

		// A pending rationale or location dialog is shown first. In that case pendingTask is not
		// re-attached on this resume.
		Dialog dialog = permissionRationaleDialog != null ? permissionRationaleDialog : locationSettingsDialog;
		if (dialog != null)
		{
			dialog.show();
		}
		else if (pendingTask != null)
		{
			pendingTask.attachFragment(this, taskListener);
		}

		if (savedValues != null)
		{
			Set<String> keys = savedValues.keySet();
			for (String key : keys)
			{
				// The keys are CharacteristicType names written by updateValueView, so valueOf
				// below turns them back into types.
				CharacteristicValue value = savedValues.<CharacteristicValue> getParcelable(key);
				if (value != null)
				{
					updateValueView(CharacteristicType.valueOf(key), value);
				}
			}
		}

		// The controller is restarted before updateUi, matching the stop in onPause.
		liveController.start();
		updateUi();
	}

	public void onWindFlashAlert(int warnings, boolean vibration)
	{
		// LiveController calls this back after updateWindAlerts.
		updateWindColor(warnings, vibration);
	}

	public MenuItem getMenuItem()
	{
		return trackingInfoItem;
	}

	public void onStart()
	{
		super.onStart();
		// The action list must match the cases in onBroadcast; an action added there but not
		// here is never delivered.
		AndroidUtils.register(getActivity(), sensorEventReceiver, "local.LocationService.EVENT_LOCATION_CHANGED", "local.SensorService.EVENT_SENSOR_STATE_CHANGED",
				"local.BluetoothCharacteristicManager.EVENT_CHANGED", "local.MeasurementService.TRACKING_STARTED", "local.SensorDiscoveryService.EVENT_DEVICE_DISCOVERED",
				"local.SensorDiscoveryService.EVENT_DISCOVERY_STOPPED");

		// The application is null when the fragment has no activity. The ready listener leads to
		// onMeasurementServiceReady, which starts the first connect attempt.
		Application application = getGalmevelApplication();
		if (application != null)
		{
			application.startSensorServices();
			application.addServiceReadyListener(this);
		}
	}

	public void onStop()
	{
		super.onStop();
		// Undoes onStart: listener, receiver and icon toggle.
		getGalmevelApplication().removeServiceReadyListener(this);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.sensorEventReceiver);
		TrackingUtils.stopIconToggle(this);
	}

	public Context getHostContext() 
	{
		return requireContext();
	}

	public void onMeasurementServiceReady(MeasurementService service)
	{
		// The service argument is not used; the service is looked up again through the
		// application.
		TrackingUtils.updateIconToggle(this, getMeasurementService());
		invalidateOptionsMenu();

		// Only the first ready callback, while still CREATED, starts the check chain. Later
		// callbacks just refresh the menu and the tracking icon.
		if (sensorState == STATE_CREATED)
		{
			checkPermissionsAndConnect();
		}
	}

	/**
	 * Only rebuilds the options menu.
	 */
	public void dismiss()
	{
		invalidateOptionsMenu();
	}

	public void onBroadcast(Intent intent)
	{
		String action = intent.getAction();

		switch (action)
		{
			case "local.LocationService.EVENT_LOCATION_CHANGED":
				invalidateOptionsMenu();
				break;

			// The intent is passed on so that handleSensorState can read the error code from its
			// extra.
			case "local.SensorService.EVENT_SENSOR_STATE_CHANGED":
				handleSensorState(intent);
				break;
				
			case "local.BluetoothCharacteristicManager.EVENT_CHANGED":
				// Both extras are cast without checks; a null value later shows the not-available
				// text.
				CharacteristicValue characteristicValue = (CharacteristicValue) intent.getParcelableExtra(CharacteristicManager.EXTRA_CURRENT_VALUE);
				updateValueView((CharacteristicType) intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE), characteristicValue);
				break;

			case "local.MeasurementService.TRACKING_STARTED":
				TrackingUtils.updateIconToggle(this, getMeasurementService());
				break;

			// Both discovery events go to one handler, which tells them apart by action.
			case "local.SensorDiscoveryService.EVENT_DEVICE_DISCOVERED":
			case "local.SensorDiscoveryService.EVENT_DISCOVERY_STOPPED":
				onDiscoveryFinished(intent);
				break;
		}
	}

	public Runnable getPendingTask()
	{
		// Returns the Runnable stored by post, not the sharing task in pendingTask.
		return pendingRunnable;
	}

	/**
	 * Maps the service to a state: active gives ACTIVE, not connecting gives DISCONNECTED,
	 * connecting gives INITIALIZING, and a missing service also gives INITIALIZING. A repeated
	 * DISCONNECTED still reaches updateUi because applyState always repaints that state.
	 */
	private void updateStateFromSensorService()
	{
		Log.d(TAG, "Updating state from sensor service");

		SensorService sensorService = getSensorService();
		if (sensorService != null)
		{
			if (sensorService.isActive())
			{
				Log.d(TAG, "Active state");
				setState(STATE_ACTIVE);
			}
			else if (!sensorService.isConnecting())
			{
				Log.d(TAG, "Disconnected state");
				setState(STATE_DISCONNECTED);
			}
			else
			{
				Log.d(TAG, "Initializing state");
				setState(STATE_INITIALIZING);
			}
		}
		else
		{
			Log.d(TAG, "Initializing state (waiting for sensor service)");

			setState( STATE_INITIALIZING );
		}
	}

	private void refreshSensorState()
	{
		// With a null intent, handleSensorState takes the error code from getStateDetail instead
		// of an extra.
		this.handleSensorState(null);
	}

	private void handleSensorState(Intent intent)
	{
		SensorService sensorService = getSensorService();
		// A missing service gives error code 0, which falls to the default disconnected message. A
		// service that is none of inactive, connecting or active leaves the state untouched.
		if (sensorService == null || sensorService.isInactive())
		{
			int errorCode = 0;
			if (intent != null)
			{
				errorCode = intent.getIntExtra(SensorService.EXTRA_ERROR, 0);
			}
			else if (sensorService != null)
			{
				errorCode = sensorService.getStateDetail();
			}

			showErrorForCode(errorCode);
		}
		else if (sensorService.isConnecting())
		{
			refreshState();
		}
		else if (sensorService.isActive())
		{
			onSensorActive();
		}
	}

	private void refreshState()
	{
		// Plain alias of updateStateFromSensorService.
		updateStateFromSensorService();
	}

	private void onSensorActive()
	{
		// ACTIVE is set before the calibration check, so the measures are painted first. The
		// calibration result comes back through onActivityResult and lands in refreshSensorState.
		setState(STATE_ACTIVE);

		SensorService sensorService = getSensorService();
		Context context = requireContext();
		if (CompassCalibration.needsCompassCalibration(context, sensorService))
		{
			startCompassCalibration();
		}
	}

	// Maps the error code reported by the sensor service to an error message
	private void showErrorForCode(int errorCode)
	{
		// Codes 1 and 2 share one message; 0 and any code not listed fall back to the disconnected
		// message.
		switch (errorCode)
		{
			case 1:
			case 2:
				showEspNotSupportedError();
				break;

			case 5:
				showBluetoothRequiredError();
				break;

			case 3:
				showNotificationsError();
				break;

			default:
				showDisconnectedError();
				break;
		}
	}

	private void showBluetoothRequiredError()
	{
		// No explicit dialog dismissal is needed here, because the message sets the override and
		// updateUi then dismisses both dialogs.
		applyState(STATE_DISCONNECTED, R.string.common_bluetooth_required);
	}

	private void showNotificationsError()
	{
		dismissConnectingDialog();

		applyState(STATE_DISCONNECTED, R.string.live_error_notifications_configuration);
	}

	private void showDisconnectedError()
	{
		// Passing null keeps any message already set. For example, after NO_SENSOR_FOUND a later
		// disconnect still shows the no-sensor-found text rather than replacing it.
		applyState(STATE_DISCONNECTED, this.hasErrorOverride ? null : R.string.live_error_disconnected);
	}

	private void showEspNotSupportedError()
	{
		dismissConnectingDialog();

		applyState(STATE_DISCONNECTED, R.string.live_error_esp_not_supported);
	}

	/**
	 * A non-null errorCode is a string resource id that turns the override on; null leaves the
	 * current override as it is. The UI repaints when the state changed, a message was given, or
	 * the state is DISCONNECTED. For example, setState(ACTIVE) while already ACTIVE repaints
	 * nothing.
	 */
	private void applyState(int state, Integer errorCode)
	{
		boolean hasChanged = state != this.sensorState;

		this.sensorState = state;
		if (errorCode != null)
		{
			this.hasErrorOverride = true;
			this.errorCode = errorCode;
		}

		if (hasChanged)
		{
			Log.d(TAG, "Changed live fragment state to " + state + " (" + stateName(state) + ")");
		}

		if (hasChanged || errorCode != null || STATE_DISCONNECTED == state)
		{
			updateUi();
			invalidateOptionsMenu();
		}
	}

	private String stateName(int state)
	{
		// Used only for the log line in applyState.
		switch (state)
		{
			case STATE_CREATED:
				return "CREATED";

			case STATE_INITIALIZING:
				return "INITIALIZING";

			case STATE_ACTIVE:
				return "ACTIVE";

			case STATE_DISCONNECTED:
				return "DISCONNECTED";

			case STATE_DISCOVERING:
				return "DISCOVERING";

			case STATE_NO_SENSOR_FOUND:
				return "NO_SENSOR_FOUND";

			default:
				return "UNKNOWN";
		}
	}

	private void setState(int state)
	{
		applyState(state, null);
	}

	/**
	 * Order matters: Bluetooth permission, then Bluetooth on, then location permission, then
	 * connect. Each missing step parks the fragment in INITIALIZING; the answer comes back through
	 * onRequestPermissionsResult or onActivityResult, which call this method again.
	 */
	private void checkPermissionsAndConnect()
	{
		// showMeasures clears any error override first, so pressing retry leaves the error panel
		// before the checks run.
		showMeasures();

		if (!BluetoothUtils.hasBluetoothPermissions(requireContext()))
		{
			setState(STATE_INITIALIZING);

			BluetoothUtils.requestBluetoothPermissions(this, REQUEST_BLUETOOTH_PERMISSIONS);
		}
		else if (!BluetoothUtils.isBluetoothEnabled(bluetoothAdapter))
		{
			setState(STATE_INITIALIZING);

			BluetoothUtils.requestEnableBluetooth(this, ENABLE_BT_REQUEST);
		}
		else if (!LocationUtils.hasLocationPermissions(requireContext()))
		{
			setState(STATE_INITIALIZING);

			LocationUtils.requestLocationPermissions(this, REQUEST_LOCATION_PERMISSIONS);
		}
		else if (sensorDevice != null)
		{
			connectToDevice();
		}
		else if (this.sensorState == STATE_CREATED || STATE_INITIALIZING == this.sensorState)
		{
			startDiscovery();
		}
		else
		{
			updateStateFromSensorService();
		}
	}

	private void startDiscovery()
	{
		// Skipped when discovery already runs or getActivity() returns null, so repeated retries do not
		// start a second discovery.
		if (STATE_DISCOVERING != this.sensorState && getActivity() != null)
		{
			Intent intent = new Intent(getActivity(), SensorDiscoveryService.class);
			intent.setAction("local.SensorDiscoveryService.EVENT_START_DISCOVERY");
			getActivity().startService(intent);

			// The state is set after the service start. updateUi then puts up the discovery
			// dialog, and onDiscoveryFinished starts accepting events.
			setState(STATE_DISCOVERING);
		}
	}

	private void connectToDevice()
	{
		MeasurementService measurementService = getMeasurementService();
		// Hands the device to the measurement service and then mirrors whatever state the sensor
		// service reports. That moves the fragment out of DISCOVERING, so further discovery events
		// are ignored.
		measurementService.startWithDevice(sensorDevice);

		updateStateFromSensorService();
		invalidateOptionsMenu();
	}

	private void updateUi()
	{
		Log.d(TAG, "Updating UI");
		// Order of priority: an error override first, then discovery, then the plain state. With
		// no device the discovery dialog shows even while INITIALIZING waits for a permission.
		if (this.hasErrorOverride)
		{
			dismissConnectingDialog();
			dismissDiscoveryDialog();
			showError(this.errorCode);
		}
		else if (STATE_DISCOVERING == this.sensorState || sensorDevice == null)
		{
			showMeasures();
			dismissConnectingDialog();
			showDiscoveryDialog();
		}
		else
		{
			dismissDiscoveryDialog();
			// CREATED has no case here, so with a device set it only dismisses the discovery
			// dialog. NO_SENSOR_FOUND always arrives with an override and is handled above.
			switch (this.sensorState)
			{
				case STATE_INITIALIZING:
					showMeasures();
					showConnectingDialog();
					break;

				case STATE_ACTIVE:
					showMeasures();
					dismissConnectingDialog();
					updateAllValues();
					break;

				case STATE_DISCONNECTED:
					dismissConnectingDialog();
					// A null message shows the generic disconnected text.
					showError(null);
					break;
			}
		}
	}

	private void showMeasures()
	{
		this.hasErrorOverride = false;
		this.errorCode = -1;

		if (this.measuresContainer != null)
		{
			this.measuresContainer.setVisibility(View.VISIBLE);
		}

		if (this.uvIndexContainer != null)
		{
			this.uvIndexContainer.setVisibility(View.VISIBLE);
		}

		if (this.windDirectionContainer != null)
		{
			this.windDirectionContainer.setVisibility(View.VISIBLE);
		}

		if (this.errorContainer != null)
		{
			this.errorContainer.setVisibility(View.GONE);
		}
	}

	private void showError(Integer errorCode)
	{
		// measuresContainer and errorContainer are used without null checks here, unlike the
		// optional containers.
		this.measuresContainer.setVisibility(View.GONE);

		if (this.uvIndexContainer != null)
		{
			this.uvIndexContainer.setVisibility(View.GONE);
		}

		if (this.windDirectionContainer != null)
		{
			this.windDirectionContainer.setVisibility(View.GONE);
		}

		this.errorContainer.setVisibility(View.VISIBLE);

		if (errorCode != null)
		{
			// errorCode is a string resource id; unboxing to int selects the resource overload of
			// setText.
			this.errorTextView.setText((int) errorCode);
		}
		else
		{
			this.errorTextView.setText(R.string.live_error_disconnected);
		}

		// The choose-another-sensor button shows in every state except NO_SENSOR_FOUND.
		this.chooseSensorButton.setVisibility(STATE_NO_SENSOR_FOUND != this.sensorState ? View.VISIBLE : View.GONE);
	}

	private void showConnectingDialog()
	{
		if (connectingDialog == null)
		{
			// No connecting dialog appears while a sharing task is pending. Cancelling the dialog
			// stops all tracking through the measurement service.
			if (pendingTask == null)
			{
				connectingDialog = ProgressDialog.show(getActivity(),
						getString(R.string.live_connecting_dialog_title), getString(R.string.live_connecting_dialog_message), true, true,
						new DialogInterface.OnCancelListener()
						{

							public void onCancel(DialogInterface dialog)
							{
								cancelConnect();
							}
						});
			}
		}
	}

	private void dismissConnectingDialog()
	{
		if (connectingDialog != null)
		{
			connectingDialog.dismiss();
			connectingDialog = null;
		}
	}

	private void showDiscoveryDialog()
	{
		if (discoveryDialog != null)
		{
			// A retained dialog is shown again rather than rebuilt. Cancelling it is treated like
			// discovery ending without a device.
			discoveryDialog.show();
		}
		else
		{
			discoveryDialog = ProgressDialog.show(getActivity(),
					getString(R.string.live_discovery_dialog_title), getString(R.string.live_discovery_dialog_message), true, true,
					new DialogInterface.OnCancelListener()
					{

						public void onCancel(DialogInterface dialog)
						{
							onDiscoveryFinished(null);
						}
					});
		}
	}

	private void dismissDiscoveryDialog()
	{
		if (discoveryDialog != null)
		{
			discoveryDialog.dismiss();
			discoveryDialog = null;
		}
	}

	private void onDiscoveryFinished(Intent intent)
	{
		// Events outside DISCOVERING are dropped, so a second event after the first has been
		// handled changes nothing.
		if (STATE_DISCOVERING != this.sensorState)
		{
			return;
		}

		dismissDiscoveryDialog();

		// Discovery is stopped explicitly whichever way it ended, including a cancel through the
		// dialog.
		Intent service = new Intent(getActivity(), SensorDiscoveryService.class);
		service.setAction("local.SensorDiscoveryService.EVENT_STOP_DISCOVERY");
		getActivity().startService(service);

		// Only a device-discovered intent carries a device. A stop event, or the null passed by
		// the dialog cancel, ends in NO_SENSOR_FOUND with a message override.
		if (intent != null && !"local.SensorDiscoveryService.EVENT_DISCOVERY_STOPPED".equals(intent.getAction()))
		{
			sensorDevice = intent.getParcelableExtra("local.SensorDiscoveryService.EXTRA_DISCOVERED_DEVICE");

			connectToDevice();
		}
		else
		{
			applyState(STATE_NO_SENSOR_FOUND, R.string.live_error_no_sensor_found);
		}
	}

	private void showUnsupportedDialog(CharacteristicType characteristicType)
	{
		// Only three models have a message. A null lookup or any other model only logs a warning,
		// and no dialog appears.
		SensorData sensorData = SensorData.requiredFor(characteristicType);
		if (sensorData == null)
		{
			Log.w(TAG, "No Zephyr model found supporting characteristic " + characteristicType);

			return;
		}

		int message;
		switch (sensorData)
		{
			case GALMEVEL_BL_300:
				message = R.string.live_unsupported_galmevel_bl_100_required;
				break;

			case GALMEVEL_BL_400:
				message = R.string.live_unsupported_galmevel_bl_200_required;
				break;

			case GALMEVEL_BL_500:
				message = R.string.live_unsupported_galmevel_bl_300_required;
				break;

			default:
				Log.w(TAG, "No unsupported message found for Zephyr model " + sensorData);
				return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.live_unsupported_dialog_title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// Nothing required
			}
		});
		builder.setPositiveButton(R.string.live_unsupported_buy_button, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				// Opens the URL from the string resource with ACTION_VIEW.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString( R.string.live_unsupported_buy_url ))));
			}
		});
		builder.show();
	}

	private void updateValue(CharacteristicType characteristicType)
	{
		SensorService sensorService = getSensorService();
		if (sensorService == null)
		{
			return;
		}

		// A null value from the service still goes through, so the view shows the not-available
		// text.
		updateValueView(characteristicType, sensorService.getCharacteristicValue(characteristicType));
	}

	private void updateValueView(CharacteristicType characteristicType, CharacteristicValue characteristicValue)
	{
		if (CharacteristicType.BATTERY_LEVEL.equals(characteristicType))
		{
			// The battery level is shown in the menu through BatteryLevelUtils, so a battery
			// change rebuilds the menu.
			invalidateOptionsMenu();
		}

		TextView valueView = getValueView(characteristicType);
		DataStore dataStore = Application.fromFragment(this);
		if (valueView != null && dataStore != null)
		{
			// Text is set only when the type has a value view and a DataStore exists; a null value
			// shows the not-available string.
			String value = characteristicValue != null ? characteristicValue.getFormattedValue(dataStore) : getString( R.string.common_na );
			valueView.setText(value);
		}

		if (characteristicValue != null)
		{
			// Null values are not stored, so an earlier value stays in the Bundle for the onResume
			// replay and the chart list.
			savedValues.putParcelable(characteristicType.name(), characteristicValue);
		}

		if (CharacteristicType.UV_INDEX.equals(characteristicType) && characteristicValue != null)
		{
			updateUvIndexBackground(characteristicValue);
		}
		else if (CharacteristicType.TRUE_WIND_DIRECTION.equals(characteristicType) && characteristicValue != null)
		{
			// The wind direction update ignores this value and reads the latest direction from the
			// measurement service.
			updateWindDirection();
		}
		else if (CharacteristicType.TRUE_WIND_SPEED.equals(characteristicType) && characteristicValue != null)
		{
			updateWindSpeed(characteristicValue);
		}
	}

	private void updateAllValues()
	{
		// Called when updateUi enters ACTIVE; it pulls every environmental sensing type from the
		// service.
		for (CharacteristicType characteristicType :
				CharacteristicType.forService(GattUuid.ENVIRONMENTAL_SENSING))
		{
			updateValue(characteristicType);
		}
	}

	private void updateUvIndexBackground(CharacteristicValue uvIndexValue)
	{
		// The background is only recoloured while the UV container exists and is visible.
		if (getActivity() == null || getActivity().isFinishing() || this.uvIndexContainer == null || this.uvIndexContainer.getVisibility() != View.VISIBLE)
		{
			return;
		}

		DataStore dataStore = Application.fromFragment(this);
		if (dataStore == null)
		{
			return;
		}

		Integer uvIndex = uvIndexValue.getNumericValue(dataStore).intValue();
		int colorId;
		// Bands: below 3 low, 3 to 5 moderate, 6 to 7 high, 8 to 10 very high, 11 and above
		// extreme. For example, 7 passes the below-8 test and gets the high colour.
		if (uvIndex < 3)
		{
			colorId = R.color.uv_index_low;
		}
		else if (uvIndex < 6)
		{
			colorId = R.color.uv_index_moderate;
		}
		else if (uvIndex < 8)
		{
			colorId = R.color.uv_index_high;
		}
		else if (uvIndex < 11)
		{
			colorId = R.color.uv_index_very_high;
		}
		else
		{
			colorId = R.color.uv_index_extreme;
		}

		// The background must be a GradientDrawable. mutate() keeps the colour change off other
		// users of the drawable, and alpha 127 makes it about half transparent.
		GradientDrawable drawable = (GradientDrawable) this.uvIndexContainer.getBackground().mutate();
		drawable.setColor(getResources().getColor(colorId));
		drawable.setAlpha(127);
		drawable.invalidateSelf();
	}

	private void updateWindSpeed(CharacteristicValue windSpeedValue)
	{
		// Alerts are evaluated only while the wind direction container is visible, so a layout
		// without that container never triggers wind alerts.
		if (getActivity() == null || getActivity().isFinishing() || this.windDirectionContainer == null || this.windDirectionContainer.getVisibility() != View.VISIBLE)
		{
			return;
		}

		DataStore dataStore = Application.fromFragment(this);
		if (dataStore == null)
		{
			return;
		}

		// LiveController reports its result back through onWindFlashAlert, which lands in
		// updateWindColor.
		liveController.updateWindAlerts(windSpeedValue, dataStore);
	}

	private void updateWindColor(int warnings, boolean vibration)
	{
		if (this.windBox == null)
		{
			return;
		}

		// Warnings 0 gives the normal tint. Warnings 1 and 2 get the warning or danger tint only
		// when vibration is true, and the normal tint otherwise. Any other count leaves the tint
		// as it was.
		int color = R.color.wind_speed_normal;
		if (warnings == 0)
		{
			AndroidUtils.setTintColor(requireContext(), this.windBox, R.color.wind_speed_normal);
		}

		if (warnings == 1)
		{
			AndroidUtils.setTintColor(requireContext(), this.windBox, vibration ? R.color.wind_speed_warning : R.color.wind_speed_normal);
		}

		if (warnings == 2)
		{
			AndroidUtils.setTintColor(requireContext(), this.windBox, vibration ? R.color.wind_speed_danger : color);
		}
	}

	private void updateWindDirection()
	{
		if (getActivity() == null || getActivity().isFinishing() || this.windDirectionArrow == null)
		{
			return;
		}

		// A null direction means there is no reading yet, and the arrow keeps its current angle.
		Double windDirValue = MeasurementViews.getLatestTrueWindDirection(getMeasurementService());
		if (windDirValue == null)
		{
			return;
		}

		// The arrow drawable points 45 degrees off north
		float windDirRotation = windDirValue.floatValue() - 45.0F + 360.0F;

		// The target is shifted by whole turns to the one nearest the current rotation, which is
		// never normalized. E.g. a value of 90 gives 405; with the arrow at 700, 765 is 65 away
		// and 405 is 295 away, so it turns to 765.
		float currentRotation = this.windDirectionArrow.getRotation();
		windDirRotation += 360 * Math.round((currentRotation - windDirRotation) / 360f);
		float diff1 = Math.abs(windDirRotation + 360 - currentRotation);
		float diff2 = Math.abs(windDirRotation - currentRotation);

		if (diff1 <= diff2)
		{
			windDirRotation += 360;
		}

		// Animates over 750 ms to an absolute angle. Because turns are added rather than
		// normalized, the stored rotation can grow past 360.
		this.windDirectionArrow.animate().setDuration(750).rotation(windDirRotation).start();
	}

	private void onSaveClicked()
	{
		LocationService locationService = getLocationService();
		// No location at all leads to the rationale dialog. A location that is not current leads
		// to the settings dialog, whose positive button starts tracking anyway.
		if (locationService == null || !locationService.hasLocation())
		{
			showPermissionRationale();
			return;
		}

		if (!locationService.getLastLocation().isCurrent())
		{
			showLocationSettingsDialog();
			return;
		}

		startTracking();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A pending task takes every result exclusively. Otherwise, details closed with code 2
		// open the sensors section, and Bluetooth enabled with RESULT_OK reruns the check chain.
		// Anything else, including a refused enable, compass calibration or the chart screen,
		// re-reads the sensor state.
		if (this.pendingTask != null)
		{
			this.pendingTask.onActivityResult(requestCode, resultCode, data);
		}
		// Sensor details closed with result code 2: show the sensors section
		else if (DETAILS_REQUEST == requestCode && 2 == resultCode)
		{
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.showSensorsSection();
		}
		else if (ENABLE_BT_REQUEST == requestCode && Activity.RESULT_OK == resultCode)
		{
			checkPermissionsAndConnect();
		}
		else
		{
			refreshSensorState();
		}

		invalidateOptionsMenu();
	}

	private void showPermissionRationale()
	{
		// The field is cleared on either button or cancel, so onResume does not show the dialog again.
		permissionRationaleDialog = LocationUtils.createLocationDialog(getActivity(), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				permissionRationaleDialog = null;
			}
		}, new DialogInterface.OnCancelListener()
		{

			public void onCancel(DialogInterface dialog)
			{
				permissionRationaleDialog = null;
			}
		});
	}

	private void showLocationSettingsDialog()
	{
		// getLocationService is used without a null check; onSaveClicked has already checked it
		// just before calling this.
		locationSettingsDialog = LocationUtils.createOutdatedLocationDialog(getActivity(), getLocationService().getLastLocation(), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				locationSettingsDialog = null;

				startTracking();
			}
		}, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				locationSettingsDialog = null;
			}
		});
	}

	private void startCompassCalibration()
	{
		Intent intent = new Intent(getActivity(), SensorCompassCalibrationActivity.class);
		// The result arrives in onActivityResult and falls through to refreshSensorState.
		startActivityForResult(intent, COMPASS_CALIBRATION_REQUEST);
	}

	private void startTracking()
	{
		MeasurementService measurementService = getMeasurementService();
		if (measurementService == null)
		{
			return;
		}

		// Without storage permission the request is made and onRequestPermissionsResult calls this method again once
		// granted.
		if (!StorageHelper.hasStoragePermissions(requireContext()))
		{
			startTrackingAfterPermission = false;

			StorageHelper.requestStoragePermissions(this, REQUEST_STORAGE_PERMISSIONS);
		}
		else
		{
			// Builds the measurement and hands the save flow to a SharingController. pendingTask
			// stays set until taskListener clears it and recomputes the state.
			Measurement measurement = measurementService.buildMeasurement();
			pendingTask = new SharingController(this, measurement, measurementService, taskListener);
			pendingTask.start();
		}
	}

	private void openSensorDetails()
	{
		SensorService sensorService = getSensorService();
		if (sensorService == null)
		{
			return;
		}

		Intent intent = new Intent(getActivity(), SensorDetailsActivity.class);
		intent.putExtra(SensorDetailsActivity.EXTRA_SENSOR, sensorService.getSensorSession());
		// Returning with result code 2 makes onActivityResult open the sensors section.
		startActivityForResult(intent, DETAILS_REQUEST);
	}

	private void openTrackingInfo()
	{
		// The lite build stops tracking directly; the full build opens an info screen for a
		// result.
		if ( Application.isLiteVersion())
		{
			TrackingUtils.stopTrackingAndNotify(requireContext(), this, getMeasurementService());
		}
		else
		{
			Intent intent = TrackingUtils.trackingInfoIntent(getActivity());
			startActivityForResult(intent, TRACKING_INFO_REQUEST);
		}
	}


	private void startTrackingAction()
	{
		// Storage permission is checked first, and the flag set to true makes a later grant return
		// here rather than to startTracking.
		if (!StorageHelper.hasStoragePermissions(requireContext()))
		{
			startTrackingAfterPermission = true;

			StorageHelper.requestStoragePermissions(this, REQUEST_STORAGE_PERMISSIONS);
		}
		else if (Application.isLiteVersion())
		{
			TrackingUtils.startTrackingAndNotify(requireContext(), this, getMeasurementService());
		}
		else
		{
			Intent intent = TrackingUtils.trackingStartIntent(getActivity());
			startActivityForResult(intent, START_TRACKING_REQUEST);
		}
	}

	private void openLiveCharts(CharacteristicType selectedCharacteristic)
	{
		SensorService sensorService = getSensorService();
		if (sensorService == null)
		{
			Log.d(TAG, "Cannot show live chart because sensor service is unavailable");
			return;
		}

		// A chart opens only when the service holds a current value for the chosen type. Otherwise
		// an unsupported dialog appears if the known model lacks the type; if not, the missing
		// value is only logged.
		boolean isActive = sensorService.getCharacteristicValue(selectedCharacteristic) != null;
		if (!isActive)
		{
			SensorData sensorData = sensorService.getSensorData();
			if (sensorData != null && !sensorData.supports(selectedCharacteristic))
			{
				Log.d(TAG, "Cannot show live chart because characteristic " + selectedCharacteristic + " is not supported by " + sensorData + " sensor");
				showUnsupportedDialog(selectedCharacteristic);
			}
			else
			{
				Log.d(TAG, "Cannot show live chart because no value has been received for characteristic " + selectedCharacteristic);
			}
			return;
		}

		// The chart list keeps the order of getMeasureTypes and includes only types with a saved
		// value. For example, if only temperature and humidity have arrived, the list holds those
		// two.
		ArrayList<CharacteristicType> characteristicTypes = new ArrayList<>(this.savedValues.size());
		List<CharacteristicType> measureTypes = MeasurementViews.getMeasureTypes();
		for (CharacteristicType characteristicType : measureTypes)
		{
			if (this.savedValues.containsKey(characteristicType.name()))
			{
				characteristicTypes.add(characteristicType);
			}
		}

		Intent intent = new Intent(getActivity(), LiveChartsActivity.class);
		intent.putExtra(LiveChartsActivity.EXTRA_SELECTED_CHARACTERISTIC, selectedCharacteristic);
		intent.putExtra(LiveChartsActivity.EXTRA_CHARACTERISTICS, characteristicTypes);
		startActivityForResult(intent, LIVE_CHARTS_REQUEST);
	}

	private void toggleAlerts()
	{
		// The menu is rebuilt after the toggle.
		this.liveController.toggleWindSoundAlerts();
		invalidateOptionsMenu();
	}

	private void invalidateOptionsMenu()
	{
		// Calls made while the fragment has no activity do nothing.
		Activity activity = getActivity();
		if (activity != null)
		{
			activity.invalidateOptionsMenu();
		}
	}

	private void chooseAnotherSensor()
	{
		// Casts the host to MainActivity, as the details result handling also does.
		getMainActivity().showSensorsSection();
	}

	private void cancelConnect()
	{
		MeasurementService measurementService = getMeasurementService();
		if (measurementService != null)
		{
			// Called when the connecting dialog is cancelled; it does nothing when the service is
			// unavailable.
			measurementService.stopAllTracking();
		}
	}

	/**
	 * The service getters follow the chain activity, application, measurement service, then sensor
	 * or location service. A null link anywhere gives null.
	 */
	private MeasurementService getMeasurementService()
	{
		Application application = getGalmevelApplication();
		return application != null ? application.getMeasurementService() : null;
	}

	private LocationService getLocationService()
	{
		MeasurementService measurementService = getMeasurementService();
		return measurementService != null ? measurementService.getLocationService() : null;
	}

	private SensorService getSensorService()
	{
		MeasurementService measurementService = getMeasurementService();
		return measurementService != null ? measurementService.getSensorService() : null;
	}

	private Application getGalmevelApplication()
	{
		Activity activity = getActivity();
		return activity != null ? (Application) activity.getApplication() : null;
	}

	private MainActivity getMainActivity()
	{
		return (MainActivity) getActivity();
	}

	private TextView getValueView(CharacteristicType characteristicType)
	{
		// Only five types have a text view. Others, wind direction included, get null and show no
		// text.
		switch (characteristicType)
		{
			case TRUE_WIND_SPEED:
				return this.windValueView;

			case TEMPERATURE:
				return this.temperatureValueView;

			case HUMIDITY:
				return this.humidityValueView;

			case PRESSURE:
				return this.pressureValueView;

			case UV_INDEX:
				return this.uvIndexValueView;

			default:
				return null;
		}
	}

	private String getUnitText(MeasurementType measurementType)
	{
		// Reads the preferred unit for the type from the DataStore and returns its display label.
		DataStore dataStore = Application.fromFragment(this);
		return measurementType.unitFor(dataStore).getLabel(getActivity());
	}

	private void onMeasureClicked(View view)
	{
		CharacteristicType selectedCharacteristic;
		// The wind box and the wind direction container both open wind speed charts; clicks on any
		// other view are ignored.
		if (view == this.windBox || view == this.windDirectionContainer)
		{
			selectedCharacteristic = CharacteristicType.TRUE_WIND_SPEED;
		}
		else if (view == this.temperatureBox)
		{
			selectedCharacteristic = CharacteristicType.TEMPERATURE;
		}
		else if (view == this.humidityBox)
		{
			selectedCharacteristic = CharacteristicType.HUMIDITY;
		}
		else if (view == this.pressureBox)
		{
			selectedCharacteristic = CharacteristicType.PRESSURE;
		}
		else if (view == this.uvIndexContainer)
		{
			selectedCharacteristic = CharacteristicType.UV_INDEX;
		}
		else
		{
			return;
		}

		openLiveCharts(selectedCharacteristic);
	}



}
