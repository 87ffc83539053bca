/*
 * Lists nearby Bluetooth LE sensors and marks the one that is currently connected. Each scan is
 * started or stopped by sending an action intent to SensorDiscoveryService, and its discovery
 * broadcasts come back through onBroadcast, which updates isDiscovering and bluetoothDevices.
 * Every change then goes through updateUi, which merges in the connected device from the sensor
 * service, sorts the list, refreshes the adapter and toggles the pull-to-refresh indicator. Before
 * a scan, the code checks Bluetooth permissions, then whether Bluetooth is on, then location
 * permissions. Each request's result continues that chain in onRequestPermissionsResult or
 * onActivityResult.
 */
package sensors;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.MainActivity;
import ch.galmevel.windooble.android.R;
import ch.galmevel.windooble.android.sensor.SensorDiscoveryService;
import ch.galmevel.windooble.android.sensor.SensorDiscoveryService.DiscoveredDevice;
import ch.galmevel.windooble.android.sensor.SensorService;
import ch.galmevel.windooble.android.ui.sensor.SensorDetailsActivity;
import data.SensorInfo;
import app.util2.AndroidUtils;
import app.util2.BluetoothUtils;
import app.util2.LocationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This fragment lists the sensors discovered by the app and shows the currently connected sensor.
 *
 */
public class SensorsFragment extends ListFragment implements AndroidUtils.AppBroadcastReceiver, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = SensorsFragment.class.getSimpleName();
    /**
     * These request codes must stay distinct, because both result callbacks choose their branch
     * only by comparing the request code.
     */
    private static final int REQUEST_BLUETOOTH_ACTIVATION = 8;
    private static final int REQUEST_SENSOR_INFORMATION = 9;
    private static final int REQUEST_LOCATION_ENABLED = 10;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 16;
    /**
     * This is 1 * 60 * 1000 = 60000 ms, one minute; startBleScan drops any entry discovered longer
     * ago than that.
     */
    private static final long BLUETOOTH_DEVICE_DISCOVERY_CACHE_LIFETIME = 1 * 60 * 1000;

    private ListView bluetoothDevicesListView;
    private BluetoothDevicesListAdapter bluetoothDevicesListAdapter;

    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * This is the list the adapter is built over, so rows change only after it is edited and
     * notifyDataSetChanged is called; duplicates are judged by DiscoveredDevice equality.
     */
    private List<DiscoveredDevice> bluetoothDevices;
    /**
     * Set and cleared only by the discovery started and stopped broadcasts; updateUi passes it to
     * showProgress.
     */
    private boolean isDiscovering;
    private DiscoveredDevice currentDevice;
    /**
     * True from onCreate until startFirstBleScan takes one of its branches, so the automatic scan
     * or prompt happens once per fragment instance.
     */
    private boolean firstTime;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set when the Bluetooth enable request returns without RESULT_OK; it stops the automatic
     * first scan but not a manual pull to refresh.
     */
    private boolean bluetoothActivationRefused;
    // This is used to display the refreshing icon shortly after invoking from swipe menu
    private final Runnable showRefreshing = new Runnable() {
        @Override
        public void run() {
            // showProgress may have posted this runnable more than once before it first runs, so
            // pending copies are dropped here.
            handler.removeCallbacks(showRefreshing);
            swipeRefreshLayout.setRefreshing(true);
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, both with the application context, so
     * it stays active while the view is rebuilt.
     */
    private final BroadcastReceiver broadcastReceiver = AndroidUtils.broadcastReceiver(this);

    /*
     * LIFECYCLE
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps bluetoothDevices and the flags across configuration changes,
        // because onCreate does not run again for it.
        setRetainInstance(true);
        firstTime = true;
        bluetoothActivationRefused = false;
        handler = new Handler();
        bluetoothDevices = new ArrayList<>();
        // This must come after bluetoothDevices is assigned, because the adapter constructor binds
        // to that list.
        bluetoothDevicesListAdapter = new BluetoothDevicesListAdapter();

        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // On hardware without Bluetooth this can be null; it is only ever passed to the
        // BluetoothUtils helpers.
        bluetoothAdapter = bluetoothManager.getAdapter();
        // These are the three actions that onBroadcast switches on; any other action would be
        // ignored there.
        AndroidUtils.register(
                getActivity().getApplicationContext(),
                broadcastReceiver,
                "local.SensorDiscoveryService.EVENT_DISCOVERY_STARTED",
                "local.SensorDiscoveryService.EVENT_DEVICE_DISCOVERED",
                "local.SensorDiscoveryService.EVENT_DISCOVERY_STOPPED"
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sensors_list, container, false);

        // Refresh layout (used by pull-to-refresh)
        swipeRefreshLayout = (SwipeRefreshLayout) rootView;
        // The layout root itself is the SwipeRefreshLayout, so the cast above depends on the
        // layout's top element.
        swipeRefreshLayout.setOnRefreshListener(this);

        // List view and bluetoothDevicesListAdapter
        bluetoothDevicesListView = (ListView) rootView.findViewById(android.R.id.list);
        bluetoothDevicesListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        bluetoothDevicesListView.setItemsCanFocus(true);
        // The view is rebuilt on each creation, but it gets the same retained adapter and list, so
        // discovered rows survive.
        bluetoothDevicesListView.setAdapter(bluetoothDevicesListAdapter);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Response to Bluetooth activation request
        if (REQUEST_BLUETOOTH_ACTIVATION == requestCode) {
            // On RESULT_OK the scan starts only if location permission is already held; otherwise
            // location is requested, and that answer continues in onRequestPermissionsResult.
            if (Activity.RESULT_OK == resultCode && LocationUtils.hasLocationPermissions(getContext())) {
                startBleScan();
            } else if (Activity.RESULT_OK == resultCode && !LocationUtils.hasLocationPermissions(getContext())) {
                LocationUtils.requestLocationPermissions(this, REQUEST_LOCATION_ENABLED);
            } else {
                // Any other result, including a cancelled dialog, counts as a refusal, so onResume
                // will not prompt again.
                bluetoothActivationRefused = true;
                BluetoothUtils.showBluetoothRequiredToast(getContext());
            }
        }
        // Sensor information requested
        else if (REQUEST_SENSOR_INFORMATION == requestCode) {
            // Explicitly asked for disconnection
            if (2 == resultCode) {
                // Only result code 2 from the details screen leads here; other codes returned for
                // that request are ignored.
                disconnectFromSensor();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_LOCATION_ENABLED == requestCode) {
            // After the location answer, the flow either scans or asks to enable Bluetooth, whose
            // answer comes back through onActivityResult; a denial only shows a toast.
            if (LocationUtils.hasLocationPermissions(getContext()) && BluetoothUtils.isBluetoothEnabled(bluetoothAdapter)) {
                startBleScan();
            } else if (LocationUtils.hasLocationPermissions(getContext()) && !BluetoothUtils.isBluetoothEnabled(bluetoothAdapter)) {
                BluetoothUtils.requestEnableBluetooth(this, REQUEST_BLUETOOTH_ACTIVATION);
            } else {
                LocationUtils.showLocationRequiredToast(getContext());
            }
        }
        // Nearby devices (Android 12+): a grant goes on with the same chain as a pull to refresh.
        else if (REQUEST_BLUETOOTH_PERMISSIONS == requestCode) {
            if (BluetoothUtils.hasBluetoothPermissions(getContext())) {
                // Going through onRefresh checks again whether Bluetooth is on and whether
                // location permission is held, in the same order as a manual refresh.
                onRefresh();
            } else {
                BluetoothUtils.showNearbyDevicesRequiredToast(getContext());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume; updateUi sets it again from the sensor service when a device is
        // connected.
        currentDevice = null;
        // After the first call this returns at once, so later resumes only redraw.
        startFirstBleScan();
        updateUi();
    }

    @Override
    public void onBroadcast(final Intent broadcast) {
        switch (broadcast.getAction()) {
            case "local.SensorDiscoveryService.EVENT_DISCOVERY_STARTED":
                onDiscoveryStarted();
                break;
            case "local.SensorDiscoveryService.EVENT_DEVICE_DISCOVERED":
                // The discovered device is carried as a parcelable extra of the broadcast.
                onBluetoothDeviceDiscovered(broadcast.<BluetoothDevice>getParcelableExtra("local.SensorDiscoveryService.EXTRA_DISCOVERED_DEVICE"));
                break;
            case "local.SensorDiscoveryService.EVENT_DISCOVERY_STOPPED":
                onDiscoveryStopped();
                break;
        }
    }

    private void onDiscoveryStarted() {
        isDiscovering = true;
        updateUi();
    }

    private void onBluetoothDeviceDiscovered(final BluetoothDevice bluetoothDevice) {
        final DiscoveredDevice bluetoothDeviceEntry =
                new DiscoveredDevice(bluetoothDevice);
        // contains relies on DiscoveredDevice.equals, so repeated discovery broadcasts for
        // the same device neither add a row nor refresh the UI.
        if (!bluetoothDevices.contains(bluetoothDeviceEntry)) {
            bluetoothDevices.add(bluetoothDeviceEntry);
            updateUi();
        }
    }

    private void onDiscoveryStopped() {
        isDiscovering = false;
        updateUi();
    }

    @Override
    public void onRefresh() {
        // Gets called whenever the user does a vertical pull-down on the layout
        if (!BluetoothUtils.hasBluetoothPermissions(getContext())) {
            // Only one request is made per pull; its answer continues the chain in the result
            // callbacks.
            BluetoothUtils.requestBluetoothPermissions(this, REQUEST_BLUETOOTH_PERMISSIONS);
        } else if (!BluetoothUtils.isBluetoothEnabled(bluetoothAdapter)) {
            BluetoothUtils.requestEnableBluetooth(this, REQUEST_BLUETOOTH_ACTIVATION);
        } else if (!LocationUtils.hasLocationPermissions(getContext())) {
            LocationUtils.requestLocationPermissions(this, REQUEST_LOCATION_ENABLED);
        } else {
            startBleScan();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // If the instance is actually removed (i.e. the user leaves this screen) we stop scanning
        if (isRemoving()) {
            stopBleScan();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scan is stopped on every destroy, whether or not the fragment is being removed;
        // stopBleScan itself returns early when no activity is attached.
        stopBleScan();
        AndroidUtils.unregister(getActivity().getApplicationContext(), broadcastReceiver);
    }

    /**
     * Starts the first Bluetooth Low-Energy scan. This starts only if the Bluetooth has been found, otherwise it asks
     * user to enable it. The process is otherwise the same as refreshing from swipe menu.
     *
     * @see #onRefresh()
     */
    private void startFirstBleScan() {
        // This runs at most once, and never after a refused activation.
        if (!firstTime || bluetoothActivationRefused) {
            return;
        }

        if (!BluetoothUtils.hasBluetoothPermissions(getContext())) {
            // firstTime is cleared before each request because the permission or enable dialog
            // makes the fragment resume again; without this, it would request again in a loop.
            firstTime = false;
            BluetoothUtils.requestBluetoothPermissions(this, REQUEST_BLUETOOTH_PERMISSIONS);
        } else if (!BluetoothUtils.isBluetoothEnabled(bluetoothAdapter)) {
            firstTime = false;
            BluetoothUtils.requestEnableBluetooth(this, REQUEST_BLUETOOTH_ACTIVATION);
        } else if (!LocationUtils.hasLocationPermissions(getContext())) {
            firstTime = false;
            LocationUtils.requestLocationPermissions(this, REQUEST_LOCATION_ENABLED);
        } else {
            Log.d(TAG, "Bluetooth is enabled, scanning for bluetooth devices");
            firstTime = false;
            startBleScan();
        }
    }

    private void disconnectFromSensor() {
        // This removal relies on equals; when nothing is connected, currentDevice is null and
        // nothing matches.
        bluetoothDevices.remove(currentDevice);
        currentDevice = null;
        if (BluetoothUtils.isBluetoothEnabled(bluetoothAdapter)) {
            // The list is rescanned after disconnecting only if Bluetooth is still on.
            startBleScan();
        }
    }

    private void selectDevice(BluetoothDevice device) {
        // Scanning stops before MainActivity is given the device.
        stopBleScan();
        Log.d(TAG, "Device " + device.getName() + " (address " + device.getAddress() + ") selected");
        ((MainActivity) getActivity()).showLiveDevice(device);
    }

    private void startBleScan() {
        if (getActivity() == null) {
            // Not attached to an activity
            return;
        }

        // Clear cache
        for (Iterator<DiscoveredDevice> bluetoothDevicesIterator = bluetoothDevices.iterator(); bluetoothDevicesIterator.hasNext();) {
            final DiscoveredDevice bluetoothDevice = bluetoothDevicesIterator.next();
            // Example: now = 200000 ms gives a border of 140000; an entry discovered at 130000 is
            // removed, and one at 150000 is kept.
            final Date bluetoothCacheBorderDate = new Date(new Date().getTime() - BLUETOOTH_DEVICE_DISCOVERY_CACHE_LIFETIME);
            if (bluetoothDevice.getDiscoveredAt().getTime() < bluetoothCacheBorderDate.getTime()) {
                // Removing through the iterator lets the loop keep going over the list it is
                // changing.
                bluetoothDevicesIterator.remove();
            }
        }

        // Trigger discovery service
        final Intent discoveryIntent = new Intent(getActivity(), SensorDiscoveryService.class);
        discoveryIntent.setAction("local.SensorDiscoveryService.EVENT_START_DISCOVERY");
        // Starting and stopping both send an intent to the same service, and it reports back only
        // through the broadcasts handled in onBroadcast.
        getActivity().startService(discoveryIntent);
        Log.d(TAG, "Scanning for bluetooth low-energy devices...");
        // The pruned list is shown at once, before any new discovery arrives.
        updateUi();
    }

    private void stopBleScan() {
        if (getActivity() == null) {
            return;
        }
        // Stop discovery service
        final Intent discoveryIntent = new Intent(getActivity(), SensorDiscoveryService.class);
        discoveryIntent.setAction("local.SensorDiscoveryService.EVENT_STOP_DISCOVERY");
        getActivity().startService(discoveryIntent);
        updateUi();
    }

    private void updateUi() {
        final SensorService sensorService = getSensorService();
        if (sensorService != null && sensorService.isActive()) {
            // When a device is connected, a fresh entry for it is built and its name is taken from
            // the sensor session when the session has one.
            final BluetoothDevice selectedBluetoothDevice = sensorService.getConnectedDevice();
            if (selectedBluetoothDevice != null) {
                final DiscoveredDevice selectedSensor = new DiscoveredDevice(selectedBluetoothDevice);
                final SensorInfo sensor = sensorService.getSensorSession();
                if(sensor != null && sensor.getName() != null) {
                    selectedSensor.setName(sensor.getName());
                }
                currentDevice = selectedSensor;

                // Make sure that the selected device always appears even if it might have been removed from cache
                if (bluetoothDevices.contains(selectedSensor)) {
                    bluetoothDevices.remove(selectedSensor);
                }
                bluetoothDevices.add(selectedSensor);
            }
        }

        // Update bluetoothDevicesListAdapter
        Collections.sort(bluetoothDevices);
        bluetoothDevicesListAdapter.notifyDataSetChanged();

        // Update refreshing status
        showProgress(isDiscovering);
    }

    private void showProgress(boolean show) {
        // Display the refresh indicator after a small delay in order to make the transition smoother.
        if (show && !swipeRefreshLayout.isRefreshing()) {
            // With a 250 ms delay, a discovery that stops within that time never shows the
            // indicator, because showProgress(false) removes the pending post.
            handler.postDelayed(showRefreshing, 250);
        }
        // Hide the refresh indicator and clear animation
        else if (!show) {
            handler.removeCallbacks(showRefreshing);
            // Hiding always cancels any pending show first, so a late runnable cannot turn the
            // indicator back on.
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.clearAnimation();
        }
    }

    /*
     * CONTEXTUAL ACTIONS
     */
    private void showSensorInformation() {
        final SensorService sensorService = getSensorService();
        // Without a sensor service there is no session to show, so neither the screen nor the scan
        // changes.
        if (sensorService == null) {
            return;
        }
        final Intent detailsIntent = new Intent(getActivity(), SensorDetailsActivity.class);
        detailsIntent.putExtra(SensorDetailsActivity.EXTRA_SENSOR, sensorService.getSensorSession());

        // The result comes back to onActivityResult under REQUEST_SENSOR_INFORMATION, where code 2
        // disconnects.
        startActivityForResult(detailsIntent, REQUEST_SENSOR_INFORMATION);
        // Scanning is stopped while the details screen is shown.
        stopBleScan();
    }

    /*
     * LIST VIEW AND ADAPTER
     */

    private class BluetoothDevicesListAdapter extends ArrayAdapter<DiscoveredDevice> {

        public BluetoothDevicesListAdapter() {
            // The adapter is bound to the fragment's list, so an outer instance with an
            // initialized bluetoothDevices is required.
            super(getActivity(), android.R.layout.simple_list_item_1, bluetoothDevices);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final DiscoveredDevice device = getItem(position);

            convertView = View.inflate(getActivity(), R.layout.row_sensors_list, null);
            // Name
            ((TextView) convertView.findViewById(R.id.sensor_name))
                    .setText(device.getName() != null ? device.getName() : getString(R.string.sensors_list_unknown_device));
            // Status and info
            final TextView sensorStatus = (TextView) convertView.findViewById(R.id.sensor_status);
            final ImageView sensorInfo = (ImageView) convertView.findViewById(R.id.sensor_info);
            // Both views start hidden, and each state below reveals only what it needs.
            sensorStatus.setVisibility(View.GONE);
            sensorInfo.setVisibility(View.GONE);
            // Any entry that holds a device is labelled available in grey.
            if (device.getDevice() != null) {
                sensorStatus.setTextColor(Color.GRAY);
                sensorStatus.setText(R.string.sensors_list_device_available);
                sensorStatus.setVisibility(View.VISIBLE);
            }
            final SensorService sensorService = getSensorService();
            if (sensorService != null) {
                final BluetoothDevice selectedBluetoothDevice = sensorService.getConnectedDevice();
                // The connected state is matched by Bluetooth address and replaces the available
                // label with the connected text and colour, and it also shows the info icon.
                if (selectedBluetoothDevice != null
                        && selectedBluetoothDevice.getAddress().equals(device.getDevice().getAddress())) {
                    sensorStatus.setVisibility(View.VISIBLE);
                    sensorStatus.setText(getString(R.string.sensors_list_connected_device));
                    sensorStatus.setTextColor(getResources().getColor(R.color.sensor_status_connected));
                    sensorInfo.setVisibility(View.VISIBLE);
                }
            }
            // Select device on click
            convertView.findViewById(R.id.sensor_details).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A tap on the row details selects that device and hands it to the activity.
                    selectDevice(device.getDevice());
                }
            });
            sensorInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The info icon is visible only on the connected row, so this opens details
                    // for the current session.
                    showSensorInformation();
                }
            });
            return convertView;
        }
    }

    private SensorService getSensorService() {
        final Application application = getApplication();
        // This returns null when there is no activity, no application or no measurement service.
        return application != null && application.getMeasurementService() != null ? application.getMeasurementService()
                .getSensorService() : null;

    }

    private Application getApplication() {
        final Activity activity = getActivity();
        // The cast assumes the app's Application class is registered as the application.
        return activity != null ? (Application) activity.getApplication() : null;
    }
}
