/*
 * Stand-in for the sensor's GATT server as seen through BluetoothGatt: a shadow on Robolectric's
 * own that connects to a StandInSensor peripheral, discovers its services, answers reads and writes
 * and delivers its notifications, every callback posted to the main looper as the radio would.
 */
package standin.sensor;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowStandInGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt gatt;

    private StandInSensor.Peripheral peripheral;
    private boolean linked;
    private boolean connecting;
    private boolean closed;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();

    /** Called by connectGatt: the link comes up if the sensor is in range. */
    void attach(StandInSensor.Peripheral p) {
        peripheral = p;
        connecting = true;
        StandInSensor.post(() -> {
            if (!connecting) {
                return; // disconnected or closed meanwhile
            }
            connecting = false;
            if (!p.inRange) {
                callback(cb -> cb.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
                return;
            }
            p.gatts.add(this);
            linked = true;
            callback(cb -> cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        });
    }

    private interface Call {
        void on(BluetoothGattCallback cb);
    }

    private void callback(Call call) {
        BluetoothGattCallback cb = getGattCallback();
        if (cb != null && !closed) {
            call.on(cb);
        }
    }

    private boolean ready() {
        return peripheral != null && linked;
    }

    /** The peripheral ended the link (restart into or out of the bootloader). */
    void peripheralDisconnected() {
        linked = false;
        notifying.clear();
        StandInSensor.post(() -> callback(cb -> cb.onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED)));
    }

    /** A notification from the peripheral, delivered if the app enabled it in the CCCD. */
    void notifyPeripheralValue(UUID uuid, byte[] value) {
        StandInSensor.post(() -> {
            BluetoothGattCharacteristic c = find(uuid);
            if (linked && c != null && notifying.contains(uuid)) {
                c.setValue(value);
                callback(cb -> cb.onCharacteristicChanged(gatt, c, value));
            }
        });
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!ready()) {
            return false;
        }
        StandInSensor.post(() -> {
            if (!linked) {
                return;
            }
            services.clear();
            services.addAll(peripheral.buildServices());
            callback(cb -> cb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(uuid)) {
                return s;
            }
        }
        return null;
    }

    @Implementation
    protected boolean refresh() {
        services.clear();
        return true;
    }

    @Implementation
    @Override
    protected boolean requestConnectionPriority(int priority) {
        super.requestConnectionPriority(priority);
        return ready();
    }

    /**
     * The enable argument is ignored and nothing is registered, so delivery depends only on the
     * CCCD write. Android also needs this local registration before onCharacteristicChanged
     * reaches the app.
     */
    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        return ready();
    }

    /**
     * Unlike Android, this checks neither the characteristic's PROPERTY_READ flag nor whether
     * another GATT operation is still pending. Calls that Android would refuse with false are
     * accepted and queued here.
     */
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        if (!ready() || c == null) {
            return false;
        }
        StandInSensor.post(() -> {
            if (!linked) {
                return;
            }
            byte[] value = peripheral.encode(c.getUuid());
            c.setValue(value);
            callback(cb -> cb.onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_SUCCESS));
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        return c != null && write(c, c.getValue());
    }

    /**
     * On failure this overload returns GATT_FAILURE, whereas Android's version of it returns
     * BluetoothStatusCodes values.
     */
    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, int writeType) {
        return write(c, value) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    /**
     * Likewise, neither the characteristic's write property flags nor a pending operation is
     * checked before the write is queued.
     */
    private boolean write(BluetoothGattCharacteristic c, byte[] value) {
        if (!ready() || value == null) {
            return false;
        }
        byte[] copy = Arrays.copyOf(value, value.length);
        StandInSensor.post(() -> {
            if (!linked) {
                return;
            }
            callback(cb -> cb.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS));
            peripheral.onWrite(c.getUuid(), copy);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        return d != null && writeCccd(d, d.getValue());
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor d, byte[] value) {
        return writeCccd(d, value) ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE;
    }

    private boolean writeCccd(BluetoothGattDescriptor d, byte[] value) {
        if (!ready() || value == null) {
            return false;
        }
        UUID uuid = d.getCharacteristic().getUuid();
        boolean on = value.length > 0 && (value[0] & 0x03) != 0;
        StandInSensor.post(() -> {
            if (!linked) {
                return;
            }
            if (on) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            callback(cb -> cb.onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS));
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        connecting = false;
        if (peripheral != null) {
            peripheral.gatts.remove(this);
        }
        if (linked) {
            linked = false;
            notifying.clear();
            StandInSensor.post(() -> callback(cb -> cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED)));
        }
    }

    @Implementation
    @Override
    protected void close() {
        if (peripheral != null) {
            peripheral.gatts.remove(this);
        }
        linked = false;
        connecting = false;
        closed = true;
    }
}
