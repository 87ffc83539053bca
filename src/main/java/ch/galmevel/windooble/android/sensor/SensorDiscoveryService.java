/*
 * Runs timed Bluetooth low-energy scans for devices advertising the environmental sensing service.
 * Each discovered device is announced as a local broadcast. Start and stop intents arrive through
 * onHandleIntent. On API 21+ it uses BluetoothLeScanner, and on older releases
 * BluetoothAdapter.startLeScan. The handler, the callback holder and the scanning flag are static,
 * so they are shared by every instance the system creates. A scan ends after a fixed duration or
 * on a stop intent, and the stopped broadcast is sent only if a scan was marked running.
 */
package ch.galmevel.windooble.android.sensor;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import app.ble.GattUuid;
import app.util2.AndroidUtils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SensorDiscoveryService extends IntentService {
  private static final String LOG_TAG = SensorDiscoveryService.class.getSimpleName();

  private static final long SCAN_DURATION_MILLIS = 10000L;

  private final Runnable stopScanRunnable = new Runnable() {
    @Override
    public void run() {
      stopScan();
      Log.d(LOG_TAG, "Stopped bluetooth low-power scan after " + SCAN_DURATION_MILLIS + "ms");
    }
  };

  /**
   * Builds exactly one callback object matching the SDK level. The same object must be passed back
   * when stopping, because both scan APIs identify a scan by its callback. The context is held
   * weakly, so results arriving after it is collected are dropped.
   */
  private static final class ScanCallbackHolder {
    private final WeakReference contextRef;
    private final Object callback;

    private ScanCallbackHolder(Context context) {
      contextRef = new WeakReference<>(context);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        callback = new ScanCallback() {
          @Override
          public void onBatchScanResults(List results) {
            for (Object result : results)
              reportDevice(((ScanResult)result).getDevice());
          }

          @Override
          public void onScanFailed(int errorCode) {
            Log.w(LOG_TAG, MessageFormat.format("BT scan failed with error code {0}", errorCode));
          }

          @Override
          public void onScanResult(int callbackType, ScanResult result) {
            reportDevice(result.getDevice());
          }
        };
      else
        callback = new BluetoothAdapter.LeScanCallback() {
          @Override
          public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            reportDevice(device);
          }
        };
    }

    private void reportDevice(BluetoothDevice device) {
      Context context = (Context)contextRef.get();
      if (context == null)
        return;

      Log.d(LOG_TAG, "New bluetooth device found: " + device.getName() + " (" + device.getAddress() + ")");

      Intent intent = new Intent(SensorDiscoveryService.ACTION_DEVICE_DISCOVERED);
      intent.putExtra(SensorDiscoveryService.EXTRA_DISCOVERED_DEVICE, device);
      AndroidUtils.broadcast(context, intent);
    }

    protected BluetoothAdapter.LeScanCallback getLeScanCallback() {
      return (BluetoothAdapter.LeScanCallback)callback;
    }

    protected ScanCallback getScanCallback() {
      return (ScanCallback)callback;
    }
  }

  /**
   * Shared across service instances. It is created with the application context on the first
   * onCreate and kept afterwards.
   */
  private static ScanCallbackHolder scanCallbacks;
  private BluetoothAdapter adapter;
  private static boolean scanning;
  /**
   * Created in onCreate, which runs on the main thread, so the scan timeout runs there rather than
   * on the IntentService worker.
   */
  private static Handler handler;

  /**
   * A second start while scanning is ignored and does not extend the timeout. If
   * getBluetoothLeScanner returns null, no scan begins, but the flag is set and the timeout is
   * posted. The started and stopped broadcasts therefore still pair up.
   */
  private void startScan() {
    if (scanning) {
      Log.d(LOG_TAG, "Already scanning for bluetooth low-energy devices...");
      return;
    }

    scanning = true;
    Log.d(LOG_TAG, "Scanning for bluetooth low-energy devices...");

    AndroidUtils.broadcast(this, ACTION_DISCOVERY_STARTED);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

      if (scanner != null) {
        ScanFilter filter = new ScanFilter.Builder()
            .setServiceUuid(new ParcelUuid(GattUuid.ENVIRONMENTAL_SENSING.getUuid()))
            .build();

        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build();

        scanner.startScan(Collections.singletonList(filter), settings, scanCallbacks.getScanCallback());
      }
    }
    else
      adapter.startLeScan(new UUID[]{GattUuid.ENVIRONMENTAL_SENSING.getUuid()}, scanCallbacks.getLeScanCallback());

    // Removing first leaves at most one pending stop, so each scan lasts SCAN_DURATION_MILLIS from
    // its start.
    handler.removeCallbacks(stopScanRunnable);
    handler.postDelayed(stopScanRunnable, SCAN_DURATION_MILLIS);
  }

  /**
   * Called both from the timeout and from a stop intent. It clears every pending handler message,
   * so a manual stop also cancels the timeout. wasScanning keeps a stop without a running scan
   * from broadcasting.
   */
  private void stopScan() {
    handler.removeCallbacksAndMessages(null);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
      if (scanner != null)
        scanner.stopScan(scanCallbacks.getScanCallback());
    }
    else
      adapter.stopLeScan(scanCallbacks.getLeScanCallback());

    boolean wasScanning = scanning;
    scanning = false;
    if (wasScanning)
      AndroidUtils.broadcast(this, ACTION_DISCOVERY_STOPPED);

    stopSelf();
  }

  public SensorDiscoveryService() {
    super("SensorDiscoveryService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    if (handler == null)
      handler = new Handler();
    if (scanCallbacks == null)
      scanCallbacks = new ScanCallbackHolder(getApplicationContext());
    BluetoothManager  manager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    adapter = manager.getAdapter();
    Log.d(LOG_TAG, "Sensor discovery service created");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(LOG_TAG, "Sensor discovery service destroyed");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;

    if (ACTION_START_DISCOVERY.equals(intent.getAction()))
      startScan();
    else if (ACTION_STOP_DISCOVERY.equals(intent.getAction()))
      stopScan();
  }

  public final static String ACTION_DEVICE_DISCOVERED = "local.SensorDiscoveryService.EVENT_DEVICE_DISCOVERED";
  public final static String ACTION_DISCOVERY_STARTED = "local.SensorDiscoveryService.EVENT_DISCOVERY_STARTED";
  public final static String ACTION_DISCOVERY_STOPPED = "local.SensorDiscoveryService.EVENT_DISCOVERY_STOPPED";
  public final static String ACTION_START_DISCOVERY = "local.SensorDiscoveryService.EVENT_START_DISCOVERY";
  public final static String ACTION_STOP_DISCOVERY = "local.SensorDiscoveryService.EVENT_STOP_DISCOVERY";

  public final static String EXTRA_DISCOVERED_DEVICE = "local.SensorDiscoveryService.EXTRA_DISCOVERED_DEVICE";

  /**
   * Discovery entry kept by clients. Sorting is by name and equality by device address.
   */
  public static class DiscoveredDevice implements Comparable {
    private BluetoothDevice device;
    private String name;
    private Date discoveredAt;

    /**
     * A missing name is compared as ZZZ, case-insensitively, so unnamed devices sort after most
     * names (alpha before ZZZ). It uses the name field, not getName, so a device named only by the
     * Bluetooth stack also counts as ZZZ.
     */
    public int compareName(DiscoveredDevice other) {
      String name1 = name != null ? name : "ZZZ";
      String name2 = other.name != null ? other.name : "ZZZ";
      return name1.compareToIgnoreCase(name2);
    }

    public BluetoothDevice getDevice() {
      return device;
    }

    public Date getDiscoveredAt() {
      return discoveredAt;
    }

    public String getName() {
      if (name != null)
        return name;
      return device != null ? device.getName() : null;
    }

    public void setName(String name) {
      this.name = name;
    }

    public DiscoveredDevice(BluetoothDevice device) {
      if (device == null)
        throw new IllegalArgumentException("Bluetooth device cannot be null");
      this.device = device;
      discoveredAt = new Date();
    }

    @Override
    public int compareTo(Object another) {
      return compareName((DiscoveredDevice)another);
    }

    /**
     * Two entries for the same address are equal whatever their names, so repeated scan results
     * for one device collapse in sets. The constructor's null check keeps device non-null here.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object)
        return true;
      if (object == null || getClass() != object.getClass())
        return false;
      DiscoveredDevice other = (DiscoveredDevice)object;
      return device.getAddress().equals(other.device.getAddress());
    }

    @Override
    public int hashCode() {
      return device.getAddress().hashCode();
    }
  }
}
