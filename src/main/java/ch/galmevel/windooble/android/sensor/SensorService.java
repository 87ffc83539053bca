/*
 * Runs a foreground Android service that keeps one Bluetooth LE connection to a sensor and takes
 * it through connecting, bonding, service discovery and characteristic activation. The service
 * broadcasts every state change with an error code. Each step is triggered by a GATT callback or a
 * bond broadcast. Those callbacks run under the service's monitor and are ignored unless they come
 * from the current `gatt` object. Delayed work runs on a main-looper handler that tracks at most
 * one pending delayed task. Timeouts run on a second handler. Failures are retried against three
 * separate budgets: connecting, activation and loss of an active link. Clients bind through
 * LocalBinder, and `onCreate` must have run before `connectDevice` because it builds the handlers
 * and the characteristic map.
 */
package ch.galmevel.windooble.android.sensor;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.R;

import app.background.IntervalFetchTask;
import app.ble.CharacteristicManager;
import app.ble.CharacteristicType;
import app.ble.CharacteristicValue;
import app.ble.GattOperation;
import app.ble.GattRequestQueue;
import app.ble.GattUuid;
import data.DataStore;
import data.SensorData;
import data.SensorInfo;
import app.util2.AndroidUtils;
import app.util2.BluetoothUtils;
import app.util2.ByteUtils;
import app.util2.CompassCalibration;
import app.util2.HttpRequester;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as the DataStore handed to each CharacteristicManager and as the receiver for local
 * characteristic events and system bond-state broadcasts.
 */
public class SensorService extends Service implements AndroidUtils.AppBroadcastReceiver, DataStore {

    private static final String logTag = Application.PACKAGE_PREFIX + SensorService.class.getSimpleName();

    /**
     * Armed just before `connectGatt`; if no connected callback cancels it within 12 s, the
     * attempt counts against the connection budget.
     */
    private static final long connectionTimeoutDelayMs  = 12_000;
    /**
     * Armed only after `discoverServices` has actually started; `onServicesDiscovered` and
     * `onGattDisconnected` cancel it.
     */
    private static final long discoveryTimeoutDelayMs   = 30_000;
    /**
     * Used for the first connection after `connectDevice` and, through `postShort`, for the
     * delayed `createBond` call.
     */
    private static final int  delayBeforeConnectingMs   = 100;
    /**
     * Used for every reconnect after a failure, a lost link or an upgrade reboot.
     */
    private static final int  delayBeforeReconnectingMs = 1_000;

    // Sensor states
    private static final int SENSOR_INACTIVE                   = 0;
    /**
     * `setState` accepts only values from 0 to 6, so SENSOR_STARTING_PROTOCOL must stay the
     * highest state. `isInProgress` counts every state except INACTIVE and ACTIVE.
     */
    private static final int SENSOR_CONNECTING                 = 1;
    private static final int SENSOR_PAIRING                    = 2;
    private static final int SENSOR_DISCOVERING_SERVICES       = 3;
    private static final int SENSOR_ACTIVATING_CHARACTERISTICS = 4;
    private static final int SENSOR_ACTIVE                     = 5;
    private static final int SENSOR_STARTING_PROTOCOL          = 6;

    // Sensor errors
    private static final int SENSOR_ERROR_ESP_NOT_SUPPORTED         = 1;
    /**
     * Sent as EXTRA_ERROR with the INACTIVE state when a connection is abandoned. 0 means no
     * error, which is what exhausted retry budgets report.
     */
    private static final int SENSOR_ERROR_DISCOVERY_FAILED          = 2;
    private static final int SENSOR_ERROR_SERVICE_ACTIVATION_FAILED = 3;
    private static final int SENSOR_ERROR_PAIRING_FAILED            = 4;
    private static final int SENSOR_ERROR_BLUETOOTH_UNAVAILABLE     = 5;

    /**
     * Sets only the connection budget. The activation and loss budgets are fixed at 2 wherever
     * they are reset.
     */
    private static final int defaultRetries = Application.isLiteVersion() ? 100 : 5;

    /**
     * Extra keys carry the class-name prefix, so they cannot clash with other senders' extras.
     */
    public static final String  EXTRA_SENSOR_NAME                      = SensorService.class.getName() + ".EXTRA_SENSOR_NAME";
    public static final String  EXTRA_SENSOR_STATE                     = SensorService.class.getName() + ".EXTRA_SENSOR_STATE";
    public static final String  EXTRA_ERROR                            = SensorService.class.getName() + ".EXTRA_ERROR";
    /**
     * One receiver object is registered twice in `onCreate`: once for the two local characteristic
     * events and once for the system bond-state action. `onDestroy` unregisters it through
     * `unregisterReceiver`.
     */
    private        final BroadcastReceiver bondReceiver                = AndroidUtils.broadcastReceiver(this);
    /**
     * Every callback takes the service lock and compares the callback's BluetoothGatt with the
     * current `gatt` field. After `cleanupConnection` has closed and nulled a connection, late
     * events from it are dropped. Characteristic events are routed by UUID to the matching
     * CharacteristicManager.
     */
    private final BluetoothGattCallback gattCallback                = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt connectedGatt, int status, int newState) {

            synchronized (SensorService.this) {
                // Identity comparison: a new `connectGatt` always produces a new object, so an
                // older connection's events never reach the current state machine.
                if (connectedGatt != gatt) return;// callback from a previous connection

                // Only fully connected and fully disconnected states act. The status argument is
                // not inspected, so a failed connect that ends in DISCONNECTED takes the normal
                // disconnect path.
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        onGattConnected();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        onGattDisconnected();
                        break;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt connectedGatt, int status) {

            synchronized (SensorService.this) {
                if (connectedGatt != gatt) return;
                SensorService.this.onServicesDiscovered(status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt connectedGatt, BluetoothGattCharacteristic characteristic, int status) {

            synchronized (SensorService.this) {
                if (connectedGatt != gatt) return;

                // When no manager is found for the UUID, the event is dropped silently.
                CharacteristicManager characteristicManager = findCharacteristicManager(characteristic.getUuid());
                if (characteristicManager != null) {

                    // Reads pass the service as data store, so the manager can store and publish
                    // the value it received.
                    characteristicManager.onCharacteristicRead(SensorService.this, status);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt connectedGatt, BluetoothGattCharacteristic characteristic, int status) {

            synchronized (SensorService.this) {
                if (connectedGatt != gatt) return;

                CharacteristicManager characteristicManager = findCharacteristicManager(characteristic.getUuid());
                if (characteristicManager != null) {

                    characteristicManager.onCharacteristicWrite(status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt connectedGatt, BluetoothGattCharacteristic characteristic) {

            synchronized (SensorService.this) {
                if (connectedGatt != gatt) return;

                CharacteristicManager characteristicManager = findCharacteristicManager(characteristic.getUuid());
                if (characteristicManager != null) {

                    characteristicManager.onCharacteristicChanged(SensorService.this);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt connectedGatt, BluetoothGattDescriptor descriptor, int status) {

            synchronized (SensorService.this) {
                if (connectedGatt != gatt) return;

                // Descriptors carry no type of their own, so the owning characteristic's UUID
                // selects the manager.
                CharacteristicManager characteristicManager = findCharacteristicManager(descriptor.getCharacteristic()
                                                                                                  .getUuid());
                if (characteristicManager != null) {

                    characteristicManager.onDescriptorWrite(connectedGatt, descriptor, status);
                }
            }
        }

    };
    /**
     * Runs under the service lock, so it cannot interleave with a connection callback. It uses one
     * connection retry or, when none are left, ends with INACTIVE and error 0.
     */
    private final Runnable                             connectionTimeout = new Runnable() {

        @Override
        public void run() {

            synchronized (SensorService.this) {
                Log.d(logTag, "Connection attempt has timed out after " + connectionTimeoutDelayMs + "ms");
                retryConnection(0);
            }
        }
    };
    /**
     * Discovery timeouts draw on the connection budget, not the activation budget, so a sensor
     * that connects but never finishes discovery can retry up to `defaultRetries` times.
     */
    private final Runnable discoveryTimeout = new Runnable() {
        @Override
        public void run() {

            Log.d(logTag, "Service discovery has timed out after " + discoveryTimeoutDelayMs + "ms");
            retryConnection(0);//for service discovery failure trigger reconnection
        }
    };
    /**
     * Registered in `onCreate` and removed in `onDestroy`. All other preference keys are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

            if (getString(R.string.pref_charts_previous_values_memory)
                    .equals(key)) {

                // The user has changed the number of values to keep in memory
                // we now update all stored characteristics to reflect the change
                Log.d(logTag, "Previous values memory has changed; updating characteristics");
                updatePreviousValuesMemory();
            }
        }
    };

    /**
     * One of the SENSOR_* values. It changes only through `setState` or `updateState`, and each
     * change is broadcast.
     */
    private int                 state;
    private BluetoothAdapter    bluetoothAdapter;
    /**
     * Current connection, or null when none is open. It doubles as the identity token that GATT
     * callbacks are checked against.
     */
    private BluetoothGatt       gatt;
    /**
     * Created in `onGattConnected` and nulled in `cleanupConnection`. Methods that dereference it
     * assume a connection has been established.
     */
    private SensorInfo          sensorSession;
    private SensorUpgradeProcess upgradeProcess;
    /**
     * Queue bound to one BluetoothGatt, recreated on every connection and cleared on cleanup so
     * that queued operations never run against a later connection.
     */
    private GattRequestQueue    gattConnection;
    /**
     * Maps each CharacteristicType to its manager. It is built once in `onCreate` and survives
     * reconnects; `cleanupConnection` only resets the managers.
     */
    private Map                 characteristics;
    /**
     * Error code of the last state change, 0 when there was none.
     */
    private int                 stateDetail;
    /**
     * Remaining retries per failure phase. `startConnecting` fills all three. `retryActivation`
     * refills the other two, and successful activation refills all three.
     */
    private int                 connectionRetries;
    private int                 activationRetries;
    private int                 lostRetries;
    /**
     * Name last sent by `setDeviceName`. It is copied into the session and preferences once the
     * write is reported successful.
     */
    private String              pendingDeviceName;
    /**
     * Target device. Retries keep it. `resetDevice` clears it, which makes any pending connect
     * task do nothing.
     */
    private BluetoothDevice     device;
    private Handler             timeoutHandler;
    private Handler             mainHandler;
    private LocalBinder         binder;
    /**
     * The single delayed task from `postTask`, kept so a newer delayed task or `cleanupConnection`
     * can cancel it.
     */
    private Runnable            pendingTask;

    // ------------------------------------------------------------------------
    // Sensor interactions
    // ------------------------------------------------------------------------

    public boolean sendTestMode(boolean enabled) {

        // The command is sent only while fully active, because an earlier state may not have
        // activated the device-control characteristic yet.
        if (!isActive()) {
            return false;
        }

        CharacteristicManager manager = getCharacteristicManager(CharacteristicType.GALMEVEL_DEVICE_CONTROL);
        if (manager == null) {
            return false;
        }

        // The payload is {0, 32} when enabling and {0, 0} when disabling. The reply arrives later
        // as a device-control change event handled by `handleSdcEvent`.
        int testModeFlag = enabled ? 32 : 0;

        SdcProtocol.OpCode commandType = SdcProtocol.OpCode.SET_TEST_MODE;
        byte[]      command     = SdcProtocol.buildCommand(commandType, new byte[]{0, (byte) testModeFlag});
        Log.d(logTag,
          "Sending SDC command " + commandType + " to set test mode " + "(full command is " +
          ByteUtils.toHexStringWithSpaces(command, true) + ")");
        // Returns false when there is no connection; otherwise returns whatever the manager's
        // write reports, not the sensor's reply.
        return writeBytes(manager, command);
    }

    public void installFirmware(File firmwareFile) {

        // The upgrade process then steers this service: `onGattDisconnected`,
        // `onServicesDiscovered`, `discoverServices` and `cleanupConnection` each branch on its
        // progress and bootloader flags.
        upgradeProcess.start(this, firmwareFile);
    }

    // ------------------------------------------------------------------------
    // Device service interactions
    // ------------------------------------------------------------------------

    public void activateCharacteristic(CharacteristicManager characteristicManager, boolean notify, boolean read, GattOperation.GattCallback callback) {

        // Reports failure through the callback instead of returning, so a chained queue operation
        // waiting on it still completes.
        if (gatt == null) {

            callback.onResult(false);
            return;
        }

        characteristicManager.activate(gatt, notify, read, callback);
    }

    /**
     * Requires a non-null sensorSession. If the link key or id is null or blank, it clears the
     * stored interval at once and shows a toast only when an interval had been set. Otherwise it
     * fetches the interval asynchronously. The link id and key are saved at the end in both cases,
     * before any fetch completes.
     */
    public void refreshLinkInterval() {
        final Context context = this;

        if (sensorSession.getLinkKey() == null || sensorSession.getLinkKey()
                                                               .trim()
                                                               .isEmpty() || sensorSession.getLinkId() == null || sensorSession.getLinkId()
                                                                                                                               .trim()
                                                                                                                               .isEmpty()) {

            boolean hadLink = sensorSession.getLinkInterval() != null;
            sensorSession.setLinkInterval(null);
            // Storing null and removing the tracking interval key leaves no interval in
            // preferences.
            AndroidUtils.editPreferences(this).putString("selectedDeviceLinkInterval", null)
                                      .remove(getString(R.string.pref_tracking_time_interval))
                                      .commit();

            if (hadLink) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.sensor_link_cancelled, Toast.LENGTH_LONG)
                             .show();
                    }
                });
            }

        } else {

            new IntervalFetchTask(context, sensorSession) {
                @Override
                protected void onPostExecute(HttpRequester.HttpResult result) {
                    super.onPostExecute(result);

                    // Stays null when the result is missing, unsuccessful, empty or not a number.
                    // That null leads to the failure toast.
                    Integer linkInterval = null;
                    try {
                        if (result != null && result.isSuccess()) {
                            String body = result.getBody();
                            if (body != null && !body.isEmpty()) {
                                // A body of "15" yields 15. A non-numeric body makes `valueOf`
                                // throw, and the catch below leaves the interval null.
                                linkInterval = Integer.valueOf(body);
                            }

                            // This compares the parsed body, not an HTTP status: a body reading
                            // "404" becomes null. `contains(null)` is simply false.
                            List<Integer> errs = Arrays.asList(401, 404);
                            if (errs.contains(linkInterval)) {
                                linkInterval = null;
                            }
                        }
                    } catch (NumberFormatException e) {
                        // Nothing to do, the interval is not a number
                    }

                    // The interval is written twice: as a string under the link key and as an int
                    // under the tracking-interval preference, which is removed when there is none.
                    sensorSession.setLinkInterval(linkInterval);
                    SharedPreferences.Editor editor = AndroidUtils.editPreferences(context)
                            .putString("selectedDeviceLinkInterval",
                                       linkInterval != null ? linkInterval.toString() : null);

                    String intervalPref = SensorService.this.getString(R.string.pref_tracking_time_interval);
                    if (linkInterval == null) {
                        editor.remove(intervalPref);
                    } else {
                        editor.putInt(intervalPref, linkInterval);
                    }
                    editor.commit();

                    final int msg = linkInterval == null ? R.string.sensor_link_failure : R.string.sensor_link_success;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG)
                                 .show();
                        }
                    });
                }
            }.execute();
        }

        // Runs right after the fetch is started, so the link id and key are persisted whatever the
        // fetch returns.
        AndroidUtils.editPreferences(this).putString("selectedDeviceLinkId", sensorSession.getLinkId())
                                  .putString("selectedDeviceLinkKey", sensorSession.getLinkKey())
                                  .commit();
    }

    /**
     * Returns false without a connection; otherwise returns `writeCharacteristic`'s result, which
     * only says whether the write was started. Completion arrives in `onCharacteristicWrite`.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {

        if (gatt == null) {
            return false;
        }

        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    public boolean writeString(CharacteristicManager characteristicManager, String value) {

        if (gatt == null) {
            return false;
        }

        return characteristicManager.writeString(gatt, value);
    }

    public boolean writeBytes(CharacteristicManager characteristicManager, byte[] value) {

        if (gatt == null) {
            return false;
        }

        return characteristicManager.writeBytes(gatt, value);
    }

    // ------------------------------------------------------------------------
    // Device service interface
    // ------------------------------------------------------------------------

    public void connectDevice(BluetoothDevice device) {

        Log.d(logTag, "Connect to device " + device.getAddress());

        synchronized (this) {

            if (isActive() || isInProgress()) {

                // Devices are compared by address, because a new BluetoothDevice instance may
                // represent the same sensor.
                if (this.device != null && this.device.getAddress()
                                                      .equals(device.getAddress())) {

                    Log.d(logTag, "Already connected to device " + device.getAddress());
                    return;
                }

                if (this.device != null && !this.device.getAddress()
                                                       .equals(device.getAddress())) {

                    Log.d(logTag, "Disconnecting from previous device " + this.device.getAddress());
                    // This broadcasts INACTIVE with no error before the new device starts
                    // connecting.
                    disconnect();
                }
            }

            this.device = device;
            // Clears the previous error before the new attempt starts.
            stateDetail = 0;
        }

        startConnecting();
    }

    public void disconnect() {

        // Error 0 makes the resulting INACTIVE broadcast carry no error.
        disconnectWithStatus(0);
    }

    /**
     * Throws instead of returning null for a type missing from the map. `initCharacteristics`
     * inserts every enum value, so any CharacteristicType resolves after `onCreate`.
     */
    public CharacteristicManager getCharacteristicManager(CharacteristicType characteristic) {

        if (!characteristics.containsKey(characteristic)) {

            throw new IllegalArgumentException("Unknown sensor characteristic: " + characteristic);
        }

        return (CharacteristicManager) characteristics.get(characteristic);
    }

    public CharacteristicValue getCharacteristicValue(CharacteristicType characteristic) {

        CharacteristicManager manager = getCharacteristicManager(characteristic);
        return manager != null ? manager.getCurrentValue() : null;
    }

    @Override
    public Context getContext() {

        return this;
    }

    public BluetoothDevice getConnectedDevice() {

        // Null when no connection is open, even while a device is selected and a connect is
        // pending.
        return gatt != null ? gatt.getDevice() : null;
    }

    @Override
    public boolean isTestMode() {
        return getAppInstance().isTestMode();
    }

    public BluetoothGattCharacteristic getCharacteristic(CharacteristicType characteristic) {

        BluetoothGattService service = getService(characteristic.getService());
        if (service == null) return null;

        BluetoothGattCharacteristic ch = service.getCharacteristic(characteristic.getUuid());
        if (ch == null) {

            Log.w(logTag, "Could not get " + characteristic.name() + " characteristic (UUID: " + characteristic.getUuid() + ")");
            return null;
        }

        return ch;
    }

    /**
     * Dereferences `gatt` without a null check, so callers must hold an open connection. It
     * returns null and logs a warning when the sensor lacks the service.
     */
    public BluetoothGattService getService(GattUuid service) {

        BluetoothGattService s = gatt.getService(service.getUuid());
        if (s == null) {

            Log.w(logTag, "Could not get " + service.name() + " service (UUID: " + service.getUuid() + ")");
            return null;
        }

        return s;
    }

    public int getStateDetail() {

        return stateDetail;
    }

    public SensorInfo getSensorSession() {

        return sensorSession;
    }

    public SensorData getSensorData() {

        // Null when no connection has produced a session yet.
        return sensorSession != null ? sensorSession.getGalmevelModelNumber() : null;
    }

    public SensorUpgradeProcess getUpgradeProcess() {

        return upgradeProcess;
    }

    public boolean isInProgress() {

        // True for CONNECTING, PAIRING, DISCOVERING_SERVICES, ACTIVATING_CHARACTERISTICS and
        // STARTING_PROTOCOL.
        return !isActive() && state != SENSOR_INACTIVE;
    }

    public boolean isActive() {

        return SENSOR_ACTIVE == state;
    }

    public boolean isConnecting() {

        return SENSOR_CONNECTING == state;
    }

    public boolean isInactive() {

        return state == SENSOR_INACTIVE;
    }

    // ------------------------------------------------------------------------
    // Events handling
    // ------------------------------------------------------------------------

    @Override
    public void onBroadcast(Intent intent) {

        switch (intent.getAction()) {
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // The device bond state has changed
                if (gatt != null) {

                    onBondStateChanged();
                }

                break;

            case "local.BluetoothCharacteristicManager.EVENT_WRITTEN": {

                CharacteristicType characteristic = (CharacteristicType) intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE);
                if (CharacteristicType.DEVICE_NAME.equals(characteristic)) {

                    onDeviceRenamed(intent.getBooleanExtra(CharacteristicManager.EXTRA_WRITE_SUCCESSFUL, false));
                }

                break;
            }

            case "local.BluetoothCharacteristicManager.EVENT_CHANGED": {

                CharacteristicType characteristic = (CharacteristicType) intent.getSerializableExtra(CharacteristicManager.EXTRA_CHARACTERISTIC_TYPE);
                if (CharacteristicType.BATTERY_LEVEL.equals(characteristic)) {

                    updateBatteryLevel((CharacteristicValue) intent.getParcelableExtra(CharacteristicManager.EXTRA_CURRENT_VALUE));

                } else if (CharacteristicType.GALMEVEL_DEVICE_CONTROL.equals(characteristic)) {

                    handleSdcEvent(intent);
                }

                break;
            }
        }
    }

    // ------------------------------------------------------------------------
    // Device settings handling
    // ------------------------------------------------------------------------

    public boolean setDeviceName(String name) {

        if (!isActive()) {
            return false;
        }

        pendingDeviceName = name;

        return writeString(getCharacteristicManager(CharacteristicType.DEVICE_NAME), name);
    }

    // ------------------------------------------------------------------------
    // Service lifecycle
    // ------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {

        // Returns the same LocalBinder to every client; it exposes the service instance directly.
        return binder;
    }

    @Override
    public void onCreate() {

        // Sets up everything later calls depend on: handlers, adapter, preference listener,
        // characteristic map, receivers and foreground status.
        super.onCreate();

        binder = new LocalBinder();

        // `Handler()` binds to the looper of the thread running `onCreate`, while mainHandler is
        // bound explicitly to the main looper.
        timeoutHandler = new Handler();
        mainHandler = new Handler(Looper.getMainLooper());

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Register the listener to monitor preferences changes
        AndroidUtils.getPreferences(this).registerOnSharedPreferenceChangeListener(prefListener);

        state = SENSOR_INACTIVE;
        upgradeProcess = new SensorUpgradeProcess();

        // Builds all managers and applies the stored history length before any event receiver is
        // registered.
        initCharacteristics();
        AndroidUtils.register(this,
                         bondReceiver,
                         "local.BluetoothCharacteristicManager.EVENT_CHANGED",
                         "local.BluetoothCharacteristicManager.EVENT_WRITTEN");

        IntentFilter bondFilter = AndroidUtils.intentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The same receiver is also registered for the system bond-state action, so both sources
        // arrive in `onBroadcast`.
        registerReceiver(bondReceiver, bondFilter);

        // Runs as a foreground service with the sensor title and text, so the connection can
        // outlive the visible activities.
        AndroidUtils.startForeground(logTag,
                         this,
                         3,
                         getString(R.string.service_sensor_title),
                         getString(R.string.service_sensor_text));

        Log.d(logTag, "Sensor service created");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Unregisters in the reverse role of `onCreate`, then `disconnect` closes any open GATT
        // connection and broadcasts INACTIVE if a device was set.
        unregisterReceiver(bondReceiver);
        AndroidUtils.getPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener);
        disconnect();

        Log.d(logTag, "Sensor service destroyed");
    }

    // ------------------------------------------------------------------------
    // Communication with the service
    // ------------------------------------------------------------------------

    protected void reconnect() {

        if (gatt != null) {

            BluetoothUtils.refreshGattCache(gatt);
        }

        cleanupConnection();
        connect(delayBeforeReconnectingMs);
    }

    private void activateCharacteristics() {

        // Six operations are enqueued on the connection's queue. Only the Environmental Sensing
        // result decides between ACTIVE and a retry. The other services only log, except Device
        // Information, which can end the connection in the lite version.
        setState(SENSOR_ACTIVATING_CHARACTERISTICS, 0);

        // Activate all characteristics for BT services that support them.

        // Sensor data
        gattConnection.enqueue(new ServiceActivation(GattUuid.ENVIRONMENTAL_SENSING, true), new GattOperation.GattCallback() {
            @Override
            public void onResult(boolean success) {

                // A successful chain is not enough. For example, success with zero active ESS
                // managers still triggers `retryActivation`.
                int count = 0;
                for (CharacteristicType char_type : CharacteristicType.forService(GattUuid.ENVIRONMENTAL_SENSING)) {
                    if (getCharacteristicManager(char_type).isActive()) {
                        count++;
                    }
                }

                if (success && count > 0) {

                    Log.i(logTag, "Characteristics successfully activated for service " + GattUuid.ENVIRONMENTAL_SENSING);
                    setState(SENSOR_ACTIVE, 0);

                    // This is the device with which we've been connected, update the preferred device
                    updatePreferredDevice();

                    // Ok, the connection is active and operational, reset the retries
                    connectionRetries = defaultRetries;
                    lostRetries = 2;
                    activationRetries = 2;

                } else {

                    Log.w(logTag, "Could not activate any characteristic from service " + GattUuid.ENVIRONMENTAL_SENSING);
                    retryActivation(SENSOR_ERROR_SERVICE_ACTIVATION_FAILED);
                }
            }
        });

        // Generic access
        gattConnection.enqueue(new ServiceActivation(GattUuid.GENERIC_ACCESS, false, false), new GattOperation.GattCallback() {
            @Override
            public void onResult(boolean success) {

                if (success && countActivated(GattUuid.GENERIC_ACCESS) >= 1) {

                    Log.i(logTag, "Characteristics successfully activated for service " + GattUuid.GENERIC_ACCESS);
                } else {

                    Log.w(logTag, "Could not activate any characteristic from service " + GattUuid.GENERIC_ACCESS);
                }
            }
        });

        // Device information
        gattConnection.enqueue(new ServiceActivation(GattUuid.DEVICE_INFORMATION, false), new GattOperation.GattCallback() {
            @Override
            public void onResult(boolean success) {

                if (success && countActivated(GattUuid.DEVICE_INFORMATION) >= 1) {

                    Log.i(logTag, "Characteristics successfully activated for service " + GattUuid.DEVICE_INFORMATION);
                    // Device information is copied into the session before the sensor model is
                    // checked.
                    sensorSession.setDeviceInformationValues(SensorService.this);

                    // The lite version accepts only sensors that `isBl1400Sensor` classifies as
                    // BL1400. Any other sensor gets a toast, and the remaining queued activations
                    // are dropped before disconnecting. The full version shows a toast for a
                    // BL1400 sensor but keeps the connection.
                    if (Application.isLiteVersion() && !CompassCalibration.isBl1400Sensor(sensorSession)) {

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(SensorService.this, R.string.bl1000_invalid_sensor, Toast.LENGTH_LONG)
                                     .show();
                            }
                        });

                        // Clearing first keeps the device-control, battery and test-mode
                        // operations from running against the connection being closed.
                        gattConnection.clear();
                        disconnect();
                        return;

                    } else if (!Application.isLiteVersion() && CompassCalibration.isBl1400Sensor(sensorSession)) {

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(SensorService.this, R.string.blxxx_invalid_sensor, Toast.LENGTH_LONG)
                                     .show();
                            }
                        });
                    }

                    sensorSession.sync(SensorService.this);

                } else {

                    Log.w(logTag, "Could not activate any characteristic from service " + GattUuid.DEVICE_INFORMATION);
                }
            }
        });

        // Device control
        gattConnection.enqueue(new ServiceActivation(GattUuid.GALMEVEL_DEVICE_CONTROL, true), new GattOperation.GattCallback() {
            @Override
            public void onResult(boolean success) {

                if (success && countActivated(GattUuid.GALMEVEL_DEVICE_CONTROL) >= 1) {

                    Log.i(logTag, "Characteristics successfully activated for service " + GattUuid.GALMEVEL_DEVICE_CONTROL);
                } else {

                    Log.w(logTag, "Could not activate any characteristic from service " + GattUuid.GALMEVEL_DEVICE_CONTROL);
                }
            }
        });

        // Battery level
        gattConnection.enqueue(new ServiceActivation(GattUuid.BATTERY_LEVEL, true), new GattOperation.GattCallback() {
            @Override
            public void onResult(boolean success) {

                if (success && countActivated(GattUuid.BATTERY_LEVEL) >= 1) {

                    Log.i(logTag, "Characteristics successfully activated for service " + GattUuid.BATTERY_LEVEL);

                    // Seeds the session's battery level from the value read during activation;
                    // later changes arrive as EVENT_CHANGED broadcasts.
                    CharacteristicValue value = getCharacteristicManager(CharacteristicType.BATTERY_LEVEL).getCurrentValue();
                    updateBatteryLevel(value);

                } else {

                    Log.w(logTag, "Could not activate any characteristic from service " + GattUuid.BATTERY_LEVEL);
                }
            }
        });

        // Test mode
        gattConnection.enqueue(new GattOperation() {
                                   @Override
                                   public void execute(BluetoothGatt gatt, GattOperation.GattCallback callback) {

                                       getAppInstance().refreshTestMode();
                                       callback.onResult(true);
                                   } },
                               new GattOperation.GattCallback() {
                                   @Override
                                   public void onResult(boolean success) {}
                               });
    }

    private Application getAppInstance() {
        return (Application) getApplication();
    }

    /**
     * Unlike `cleanupConnection` alone, this also forgets the target device, so a connect task
     * already posted will find no device and do nothing.
     */
    private void resetDevice() {

        cleanupConnection();

        synchronized (this) {
            if (device != null) {
                device = null;
            }
        }
    }

    /**
     * Tears down the current connection but keeps the device and the retry budgets, which lets the
     * retry methods call it before reconnecting. Timers and the pending task are cancelled first,
     * so none of them can fire against the connection being closed.
     */
    private void cleanupConnection() {

        timeoutHandler.removeCallbacks(connectionTimeout);
        timeoutHandler.removeCallbacks(discoveryTimeout);
        if(pendingTask != null) {
            mainHandler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
        if(gattConnection != null) {
            gattConnection.clear();
            gattConnection = null;
        }

        synchronized (this) {
            if (gatt != null) {

                // Closing under the lock and nulling `gatt` together means any callback that still
                // arrives fails the identity check.
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        if (sensorSession != null) {

            sensorSession = null;
        }

        // Managers are reset rather than recreated, so the history settings applied to them
        // survive reconnects.
        for (Object o : characteristics.values()) {

            CharacteristicManager characteristicManager = (CharacteristicManager) o;
            characteristicManager.reset();
        }

        // A disconnect fails the upgrade only while it runs in bootloader mode and was not
        // cancelled.
        if (upgradeProcess.isInProgress() && upgradeProcess.isInBootloaderMode() && !upgradeProcess.isCanceled()) {

            upgradeProcess.fail(SensorUpgradeProcess.ERROR_DISCONNECTED);
        }
    }

    /**
     * With Bluetooth off, it ends with INACTIVE and error 5, unless no device or connection is
     * left to disconnect. Otherwise it posts the actual connect after the delay and reports
     * CONNECTING at once. Both callers pass a positive delay, so the connect becomes the pending
     * task and replaces any other delayed task.
     */
    private void connect(int delayBeforeConnectingMs) {
        if(!isBluetoothOn()) {
            Log.d(logTag, "Not connecting to device because bluetooth is not enabled");
            disconnectWithStatus(SENSOR_ERROR_BLUETOOTH_UNAVAILABLE);
            return;
        } else if (device != null) {
            Log.d(logTag, "Connecting to device " + device.getAddress());
        }

        postTask(new Runnable() {

            @Override
            public void run() {

                synchronized (SensorService.this) {
                    // Checked again when the task runs, because a disconnect during the delay
                    // clears `device`.
                    if (device == null) {

                        return;

                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // The timeout is armed before `connectGatt`, so a connected callback that
                        // arrives immediately can still cancel it.
                        timeoutHandler.postDelayed(connectionTimeout, connectionTimeoutDelayMs);
                        // `autoConnect` is false, so the stack tries once rather than waiting in
                        // the background. From Android M on, LE transport is requested explicitly.
                        gatt = device.connectGatt(SensorService.this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

                    } else {
                        timeoutHandler.postDelayed(connectionTimeout, connectionTimeoutDelayMs);
                        gatt = device.connectGatt(SensorService.this, false, gattCallback);
                    }
                }
            }

        }, delayBeforeConnectingMs);

        setState(SENSOR_CONNECTING, 0);
    }

    /**
     * Counts the managers of the service that report themselves active after the queue ran. For
     * example, 2 of 3 active gives 2.
     */
    private int countActivated(GattUuid service) {

        int count = 0;
        for (CharacteristicType char_type : CharacteristicType.forService(service)) {
            if (getCharacteristicManager(char_type).isActive()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds text for the log only; listeners receive the raw numbers.
     */
    private String describeState(int state, int error) {

        StringBuilder description = new StringBuilder();

        switch (state) {
            case SENSOR_INACTIVE:
                description.append("INACTIVE");
                break;

            case SENSOR_CONNECTING:
                description.append("CONNECTING");
                break;

            case SENSOR_PAIRING:
                description.append("PAIRING");
                break;

            case SENSOR_DISCOVERING_SERVICES:
                description.append("DISCOVERING_SERVICES");
                break;

            case SENSOR_ACTIVATING_CHARACTERISTICS:
                description.append("ACTIVATING_CHARACTERISTICS");
                break;

            case SENSOR_ACTIVE:
                description.append("ACTIVE");
                break;

            default:
                description.append("UNKNOWN");
                break;
        }

        switch (error) {
            case SENSOR_ERROR_PAIRING_FAILED:
                description.append(", ERROR: pairing failed");
                break;

            case SENSOR_ERROR_DISCOVERY_FAILED:
                description.append(", ERROR: discovery failed");
                break;

            case SENSOR_ERROR_SERVICE_ACTIVATION_FAILED:
                description.append(", ERROR: activation failed");
                break;

            case SENSOR_ERROR_ESP_NOT_SUPPORTED:
                description.append(", ERROR: esp not supported");
                break;

            case SENSOR_ERROR_BLUETOOTH_UNAVAILABLE:
                description.append(", ERROR: bluetooth unavailable");
                break;

            case 0:
                // No error
                break;

            default:
                description.append(", ERROR: unknown");
                break;
        }

        return description.toString();
    }

    /**
     * Does nothing when neither a device nor a connection exists, so repeated disconnects do not
     * broadcast INACTIVE again. It uses `updateState` directly, bypassing `setState`'s range
     * check.
     */
    private void disconnectWithStatus(int error) {

        if (device == null && gatt == null) {

            Log.d(logTag, "Already disconnected or disconnecting");
            return;
        }

        Log.d(logTag, "Disconnecting sensor service");

        resetDevice();
        updateState(SENSOR_INACTIVE, error);
    }

    /**
     * Waits 1000 ms after bonding or connecting before calling discoverServices. The GATT cache is
     * refreshed first while a firmware upgrade runs.
     */
    private void discoverServices() {

        if (upgradeProcess.isInProgress()) {
            // Refresh the GATT cache
            BluetoothUtils.refreshGattCache(gatt);
        }

        final int delayMs = 1000;

        Log.d(logTag,
          "Waiting " + delayMs + "ms before service discovery");

        // The 1000 ms delay makes this the pending task, so it replaces any pending delayed task
        // and is cancelled if `cleanupConnection` runs first.
        postTask(new Runnable() {

            @Override
            public void run() {

                // A false return from `discoverServices`, or a connection closed during the wait,
                // counts against the activation budget with DISCOVERY_FAILED as the final reason.
                if (gatt != null && gatt.discoverServices()) {

                    setState(SENSOR_DISCOVERING_SERVICES, 0);
                    Log.d(logTag, "Discovering services for device " + gatt.getDevice()
                                                                       .getAddress() + "...");

                    timeoutHandler.postDelayed(discoveryTimeout, discoveryTimeoutDelayMs);

                } else {

                    if (gatt != null && gatt.getDevice() != null) {

                        Log.w(logTag,
                          "Could not initiate service discovery for device " + gatt.getDevice()
                                                                                   .getAddress());
                    }

                    retryActivation(SENSOR_ERROR_DISCOVERY_FAILED);
                }
            }
        }, delayMs);
    }

    /**
     * Looks up the manager by the type mapped from the UUID; the result is null when the map holds
     * no manager for that type.
     */
    private CharacteristicManager findCharacteristicManager(UUID uuid) {

        CharacteristicType characteristicType = CharacteristicType.fromUuid(uuid);
        return (CharacteristicManager) characteristics.get(characteristicType);
    }

    /**
     * Expects a change event carrying a current value. Only replies to SET_TEST_MODE are logged;
     * other opcodes are parsed and ignored.
     */
    private void handleSdcEvent(Intent intent) {

        CharacteristicValue value   = intent.getParcelableExtra(CharacteristicManager.EXTRA_CURRENT_VALUE);
        byte[]              payload = value.getRawBytes();

        SdcProtocol.Response command = SdcProtocol.parseResponse(payload);
        if (SdcProtocol.OpCode.SET_TEST_MODE.equals(command.getRequestOpCode())) {
            Log.d(logTag, "SDC test mode successfully changed: " + ByteUtils.toHexStringWithSpaces(command.getResponseBytes(),
                                                                                               true));
        }
    }

    /**
     * Bond broadcasts continue a PAIRING step started by `checkBondState`. BOND_NONE ends the
     * connection with PAIRING_FAILED, BOND_BONDED starts discovery, and BOND_BONDING waits for the
     * next broadcast.
     */
    private void onBondStateChanged() {

        Log.d(logTag, "Device bond state changed to " + gatt.getDevice()
                                                        .getBondState());

        switch (gatt.getDevice()
                    .getBondState()) {
            case BluetoothDevice.BOND_NONE:
                // Pairing was cancelled, disconnect the device
                disconnectWithStatus(SENSOR_ERROR_PAIRING_FAILED);
                break;

            case BluetoothDevice.BOND_BONDED:
                // Pairing succeeded
                discoverServices();
                break;

            case BluetoothDevice.BOND_BONDING:
                // Pairing in progress, nothing to do
                break;
        }
    }

    /**
     * On success, the pending name, if any, is copied into the session and preferences before
     * broadcasting EVENT_SENSOR_RENAMED, so listeners read the new name. This assumes a session
     * still exists.
     */
    private void onDeviceRenamed(boolean success) {

        if (success) {

            Log.i(logTag, "Bluetooth device successfully renamed");

            if (pendingDeviceName != null) {

                sensorSession.setName(pendingDeviceName);
                saveDeviceName(sensorSession.getName());
            }

            // Notify the listeners
            Intent intent = new Intent("local.SensorService.EVENT_SENSOR_RENAMED");
            intent.putExtra(SensorService.EXTRA_SENSOR_NAME, sensorSession.getName());
            AndroidUtils.broadcast(this, intent);

        } else {

            Log.w(logTag, "Bluetooth device could not be renamed");
        }
    }

    /**
     * Runs under the service lock from the connection callback. It cancels the connection timeout,
     * then creates the request queue and session for this connection before bond checking starts.
     */
    private void onGattConnected() {

        timeoutHandler.removeCallbacks(connectionTimeout);

        Log.i(logTag, "Connected to device " + device.getAddress());

        gattConnection = new GattRequestQueue(gatt);
        sensorSession = new SensorInfo()
                .setDevice(this, gatt.getDevice());

        checkBondState();
    }

    private void onGattDisconnected() {

        // Both timers are cancelled first, so a pending timeout cannot start a second reconnect on
        // top of the one chosen below.
        timeoutHandler.removeCallbacks(connectionTimeout);
        timeoutHandler.removeCallbacks(discoveryTimeout);

        if(gatt != null && gatt.getDevice() != null) {
            Log.i(logTag, "Disconnected from bluetooth GATT device " + gatt.getDevice().getAddress());
        }

        // The order of these checks matters. Bluetooth being off wins over everything else.
        // Reconnecting during an upgrade, before bootloader mode, uses no retry counter. The remaining
        // branches pick a retry budget by the phase that was lost, and isConnecting must be tested
        // before isInProgress because CONNECTING also counts as in progress.
        if(!isBluetoothOn()) {
            disconnectWithStatus(SENSOR_ERROR_BLUETOOTH_UNAVAILABLE);
        } else if (upgradeProcess.isInProgress() && !upgradeProcess.isInBootloaderMode()) {

            // The retry counters are left as they are here. reconnectWithReset marks the upgrade's
            // connection as attempted instead.
            reconnectWithReset();

        } else if (isConnecting()) {

            retryConnection(0);

        } else if (isInProgress()) {

            retryActivation(0);

        } else if (isActive()) {

            // For example, an ACTIVE link that drops with 2 loss retries left reconnects after
            // 1000 ms with 1 retry left.
            retryAfterLoss(0);

        } else {

            // Going through the states, CONNECTING, the other in-progress states and ACTIVE are
            // all caught above, so only INACTIVE reaches this branch.
            disconnect();
        }
    }

    /**
     * Runs under the service lock and cancels the discovery timeout. A failed discovery status
     * ends the connection with no retry, unlike a discovery that could not be started.
     */
    private void onServicesDiscovered(int status) {

        timeoutHandler.removeCallbacks(discoveryTimeout);

        if (status != BluetoothGatt.GATT_SUCCESS) {

            Log.w(logTag, "Could not discover services for device " + device.getAddress() + " (received status " + BluetoothUtils.statusToString(
                    status) + ")");
            disconnectWithStatus(SENSOR_ERROR_DISCOVERY_FAILED);

        } else {

            Log.d(logTag, "Services discovered for device " + device.getAddress());
            for (BluetoothGattService service : gatt.getServices()) {

                Log.d(logTag, "- " + service.getUuid() + " (" + service.getInstanceId() + ")");
            }

            // While an upgrade waits for bootloader mode, the characteristics are not
            // activated here. The state moves to SENSOR_STARTING_PROTOCOL, which isInProgress also
            // counts as in progress.
            if (upgradeProcess.isInProgress() && !upgradeProcess.isInBootloaderMode()) {

                upgradeProcess.startOtaUpgrade(gatt, this);

                // This state keeps `onGattDisconnected` on the activation-retry path should the
                // link drop before the upgrade's own reconnect.
                setState(SENSOR_STARTING_PROTOCOL, 0);

            } else {

                checkSupportedServices();
            }
        }
    }

    /**
     * Reports PAIRING, then acts on the bond state the device has now. BOND_BONDING waits for the
     * broadcast that `onBondStateChanged` handles.
     */
    private void checkBondState() {

        setState(SENSOR_PAIRING, 0);

        switch (gatt.getDevice()
                    .getBondState()) {
            case BluetoothDevice.BOND_NONE:
                startPairing();
                break;

            case BluetoothDevice.BOND_BONDING:
                Log.d(logTag, "Device " + gatt.getDevice()
                                          .getAddress() + " is already pairing");
                break;

            case BluetoothDevice.BOND_BONDED:
                Log.d(logTag, "Device " + gatt.getDevice()
                                          .getAddress() + " is already paired");
                discoverServices();
                break;
        }
    }

    /**
     * `createBond` runs 100 ms later as the pending task, so `cleanupConnection` cancels it before
     * it can touch a closed connection.
     */
    private void startPairing() {

        Log.d(logTag, "Pairing device " + gatt.getDevice()
                                          .getAddress());

        postShort(new Runnable() {
            @Override
            public void run() {

                gatt.getDevice()
                    .createBond();
            }
        });
    }

    /**
     * Rejects only unknown states; error codes are passed through unchecked.
     */
    private void setState(int state, int error) {

        if (state < SENSOR_INACTIVE || state > SENSOR_STARTING_PROTOCOL) {
            throw new IllegalStateException("Unknown sensor state " + state);
        }

        updateState(state, error);
    }

    /**
     * Every call broadcasts, even when the state is unchanged, so listeners receive each new error
     * code.
     */
    private void updateState(int state, int error) {

        this.state = state;
        stateDetail = error;

        Log.d(logTag, "Changed sensor service state to " + state + " (" + describeState(state, error) + ")");

        // Notify listeners
        Intent intent = new Intent("local.SensorService.EVENT_SENSOR_STATE_CHANGED");
        intent.putExtra(EXTRA_SENSOR_STATE, state);
        intent.putExtra(EXTRA_ERROR, error);

        AndroidUtils.broadcast(this, intent);
    }

    /**
     * Fills all three budgets: 5 connection retries, or 100 in the lite version, plus 2 activation
     * and 2 loss retries. Then it connects after 100 ms.
     */
    private void startConnecting() {

        connectionRetries = defaultRetries;
        activationRetries = 2;
        lostRetries = 2;

        connectAfter(delayBeforeConnectingMs);
    }

    /**
     * The priority request is posted with delay 0, so it does not become the pendingTask. It is
     * skipped when the connection was closed meanwhile (a sensor without ESS).
     */
    private void checkSupportedServices() {

        // Request a balanced connection priority where supported
        postTask(new Runnable() {
            @Override
            public void run() {

                // Skipped when the connection was closed in between or the platform lacks
                // connection-priority support.
                if (gatt != null && AndroidUtils.supportsBluetoothConnectionPriority()) {

                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
            }
        }, 0);

        // Check for supported services
        BluetoothGattService dis = getService(GattUuid.DEVICE_INFORMATION);
        Log.d(logTag, "Bluetooth device supports Device Information Service: " + (dis != null));

        BluetoothGattService sis = getService(GattUuid.ENVIRONMENTAL_SENSING);
        Log.d(logTag, "Bluetooth device supports Environmental Sensing Service: " + (sis != null));

        if (sis != null) {

            activateCharacteristics();

        } else {

            Log.w(logTag, "Device " + gatt.getDevice()
                                      .getAddress() + " does not support the Environmental Sensing Service");
            disconnectWithStatus(SENSOR_ERROR_ESP_NOT_SUPPORTED);
        }
    }

    /**
     * Reads the preference as a string, defaulting to "60", and applies the parsed number of
     * seconds to every manager. A stored value that is not an integer makes `parseInt` throw.
     */
    private void updatePreviousValuesMemory() {

        int    memory = Integer.parseInt(AndroidUtils.getPreferences(this).getString(getString(R.string.pref_charts_previous_values_memory),
                                                                        Integer.toString(60)));
        for (CharacteristicType characteristicType : CharacteristicType.values()) {

            CharacteristicManager manager = (CharacteristicManager) characteristics.get(characteristicType);
            if (manager != null) {

                manager.setHistorySeconds(memory);
            }
        }
    }

    /**
     * Ignored without a session. For a value whose numeric form is 87.6, `intValue` stores 87.
     */
    private void updateBatteryLevel(CharacteristicValue value) {

        if (sensorSession == null) return;

        int level = value.getNumericValue(this).intValue();
        Log.d(logTag, "Sensor battery level changed to " + level);

        sensorSession.setBatteryLevel(level);
    }

    /**
     * A new address saves both address and name. The same address with a different non-null name
     * saves only the name. A null device name changes nothing.
     */
    private void updatePreferredDevice() {

        BluetoothDevice device          = gatt.getDevice();
        String          preferredDevice = AndroidUtils.getPreferences(this).getString("selectedDeviceAddress",
                                                                         null);
        String          preferredName   = AndroidUtils.getPreferences(this).getString("selectedDeviceName",
                                                                         null);

        if (!device.getAddress()
                   .equals(preferredDevice)) {

            Log.i(logTag, "Saving preferred bluetooth device " + device.getAddress());
            savePreferredDevice(device);

        } else if (device.getAddress()
                         .equals(preferredDevice) && device.getName() != null && !device.getName()
                                                                                        .equals(preferredName)) {

            Log.i(logTag, "Updating name of preferred bluetooth device " + device.getAddress() + " (" + device.getName() + ")");
            saveDeviceName(device.getName());
        }
    }

    private void savePreferredDevice(BluetoothDevice device) {

        AndroidUtils.editPreferences(this).putString("selectedDeviceAddress", device.getAddress())
                                  .putString("selectedDeviceName", device.getName())
                                  .commit();
    }

    private void saveDeviceName(String name) {

        AndroidUtils.editPreferences(this).putString("selectedDeviceName", name)
                                  .commit();
    }

    /**
     * Creates one manager per CharacteristicType value, so the map is complete before any
     * connection starts.
     */
    private void initCharacteristics() {

        CharacteristicType[] values = CharacteristicType.values();
        characteristics = new HashMap(values.length);

        for (CharacteristicType characteristic : values) {

            characteristics.put(characteristic, new CharacteristicManager(this, characteristic));
        }

        updatePreviousValuesMemory();
    }

    private boolean isBluetoothOn() {
        return BluetoothUtils.isBluetoothEnabled(bluetoothAdapter);
    }

    /**
     * Uses the activation budget of 2. For example: 2 goes to 1, 1 goes to 0, and the third
     * failure ends with the given reason. Each retry refills the connection and loss budgets but
     * not this one.
     */
    private void retryActivation(int reason) {

        if(!isBluetoothOn()) {

            disconnectWithStatus(SENSOR_ERROR_BLUETOOTH_UNAVAILABLE);

        } else if (activationRetries <= 0) {

            disconnectWithStatus(reason);

        } else {

            activationRetries--;
            Log.d(logTag,
              "Activation failed, attempting to reconnect (" + activationRetries + " retries remaining)");

            // Reset remaining number of retries for the next connection
            connectionRetries = defaultRetries;
            lostRetries = 2;

            cleanupConnection();
            connectAfter(delayBeforeReconnectingMs);
        }
    }

    /**
     * Skips any Bluetooth check of its own; `connect` ends with error 5 if Bluetooth has been
     * turned off.
     */
    private void reconnectWithReset() {

        cleanupConnection();

        upgradeProcess.setConnectionAttempted(true);
        connect(delayBeforeReconnectingMs);
    }

    /**
     * Uses the loss budget without refilling the others. Its only caller passes 0, so running out
     * ends with INACTIVE and no error.
     */
    private void retryAfterLoss(int reason) {

        if(!isBluetoothOn()) {

            disconnectWithStatus(SENSOR_ERROR_BLUETOOTH_UNAVAILABLE);

        } else if (lostRetries <= 0) {

            disconnectWithStatus(reason);

        } else {

            lostRetries--;
            Log.d(logTag, "Connection lost, attempting to reconnect (" + lostRetries + " retries remaining)");

            cleanupConnection();
            connectAfter(delayBeforeReconnectingMs);
        }
    }

    /**
     * With the full version's budget of 5, a device that never connects gets six attempts before
     * INACTIVE with the given reason.
     */
    private void retryConnection(int reason) {

        if(!isBluetoothOn()) {

            disconnectWithStatus(SENSOR_ERROR_BLUETOOTH_UNAVAILABLE);

        } else if (connectionRetries <= 0) {

            disconnectWithStatus(reason);

        } else {

            connectionRetries--;
            Log.d(logTag,
              "Connection failed, attempting to reconnect (" + connectionRetries + " retries remaining)");

            cleanupConnection();
            connectAfter(delayBeforeReconnectingMs);
        }
    }

    private void connectAfter(int delay) {

        connect(delay);
    }

    private void postShort(Runnable task) {
        postTask(task, delayBeforeConnectingMs);
    }

    /**
     * A delay of 0 or less is posted untracked, so `cleanupConnection` cannot cancel it. A
     * positive delay replaces the previous pending delayed task. For example, a reconnect posted
     * for 1000 ms cancels a `createBond` still waiting.
     */
    private void postTask(final Runnable task, int delay) {
        if(delay <= 0) {
            mainHandler.post(task);
        } else {
            if (pendingTask != null) {
                mainHandler.removeCallbacks(pendingTask);
            }
            pendingTask = task;
            mainHandler.postDelayed(pendingTask, delay);
        }
    }

    public class LocalBinder extends Binder {

        public SensorService getService() {

            return SensorService.this;
        }
    }

    /**
     * A chained operation with one child per characteristic of the service. Each child activates
     * its manager with the given notify and read flags and reports through the child's callback.
     */
    private class ServiceActivation extends GattOperation.ChainedGattOperation {

        private boolean read;
        private boolean notify;

        public ServiceActivation(GattUuid service, boolean notify) {
            // Defaults `read` to true; only the Generic Access activation passes false.
            this(service, notify, true);
        }

        public ServiceActivation(GattUuid service, boolean notify, boolean read) {

            super(false);

            this.read = read;
            this.notify = notify;

            // The characteristic list is fixed when the activation is built. The flags are read
            // from the outer instance when each child executes.
            for (final CharacteristicType characteristic : CharacteristicType.forService(service)) {
                enqueue(new GattOperation() {

                    @Override
                    public void execute(BluetoothGatt gatt, GattOperation.GattCallback callback) {
                        getCharacteristicManager(characteristic).activate(gatt, ServiceActivation.this.notify, ServiceActivation.this.read, callback);
                    }
                });
            }
        }
    }
}
