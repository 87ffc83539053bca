/*
 * Stand-in for the sensor's side of a BluetoothDevice (connection, bonding, advertised name):
 * a shadow on Robolectric's own that routes connectGatt and bonding to the StandInSensor peripheral.
 */
package standin.sensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    private StandInSensor.Peripheral peripheral() {
        return StandInSensor.find(device.getAddress());
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return connected(super.connectGatt(context, autoConnect, callback));
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        return connected(super.connectGatt(context, autoConnect, callback, transport));
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport, int phy) {
        return connected(super.connectGatt(context, autoConnect, callback, transport, phy));
    }

    /**
     * The autoConnect argument has no effect. attach makes a single attempt, which fails if the
     * sensor is out of range, whereas Android with autoConnect true keeps waiting until the device
     * comes into range.
     */
    private BluetoothGatt connected(BluetoothGatt gatt) {
        StandInSensor.Peripheral p = peripheral();
        if (p != null && gatt != null) {
            ((ShadowStandInGatt) Shadow.extract(gatt)).attach(p);
        }
        return gatt;
    }

    @Implementation
    @Override
    protected String getName() {
        StandInSensor.Peripheral p = peripheral();
        return p != null ? p.name : super.getName();
    }

    @Implementation
    @Override
    protected int getBondState() {
        StandInSensor.Peripheral p = peripheral();
        return p != null ? p.bondState : super.getBondState();
    }

    /** The sensor accepts every pairing request: BONDING, then BONDED, each broadcast. */
    @Implementation
    @Override
    protected boolean createBond() {
        StandInSensor.Peripheral p = peripheral();
        if (p == null) {
            return super.createBond();
        }
        if (p.bondState != BluetoothDevice.BOND_NONE) {
            return false;
        }
        bond(p, BluetoothDevice.BOND_BONDING);
        StandInSensor.post(() -> bond(p, BluetoothDevice.BOND_BONDED));
        return true;
    }

    private void bond(StandInSensor.Peripheral p, int state) {
        int previous = p.bondState;
        p.bondState = state;
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
