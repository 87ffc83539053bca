/*
 * Stand-in for the radio side of a BLE scan: a BluetoothLeScanner shadow that reports each
 * StandInSensor peripheral whose advertisement matches the scan filters.
 */
package standin.sensor;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/**
 * Reports each matching in-range, non-bootloader peripheral once, at a fixed RSSI of -60 and
 * ALL_MATCHES regardless of settings; a real scanner measures the signal and honours the settings.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowStandInLeScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        for (StandInSensor.Peripheral p : StandInSensor.all()) {
            if (!p.inRange || p.bootloader) {
                continue;
            }
            ScanResult result = new ScanResult(StandInSensor.device(p.address),
                    ScanRecord.parseFromBytes(p.advertisement()), -60, SystemClock.elapsedRealtimeNanos());
            boolean match = filters == null || filters.isEmpty();
            for (int i = 0; !match && i < filters.size(); i++) {
                match = filters.get(i).matches(result);
            }
            if (match) {
                StandInSensor.post(() -> {
                    if (getScanCallbacks().contains(callback)) {
                        callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                });
            }
        }
    }
}
