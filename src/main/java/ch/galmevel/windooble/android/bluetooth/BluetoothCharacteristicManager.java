/*
 * Tracks one GATT characteristic of a connected sensor and reports the result of activating it
 * once, through a BluetoothOp.Callback. Activation looks up the characteristic in its service,
 * then may enable notifications by writing the client configuration descriptor, then may read an
 * initial value. The GATT callback code must forward onRead, onWrite, onDescriptorWritten and
 * onChanged here. Each activation step starts only from the previous step's callback, and a
 * Handler timeout guards each pending step. Received values are parsed, kept in a time-limited
 * history and broadcast as EVENT_CHANGED, while write responses are broadcast as EVENT_WRITTEN.
 */
package ch.galmevel.windooble.android.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import ch.galmevel.windooble.android.sensor.SensorContext;
import app.util2.AndroidUtils;
import ch.galmevel.windooble.android.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BluetoothCharacteristicManager {

    private static final String TAG = BluetoothCharacteristicManager.class.getSimpleName();

    public static final String EVENT_CHANGED = "local." + BluetoothCharacteristicManager.class.getSimpleName() + ".EVENT_CHANGED";
    public static final String EVENT_WRITTEN = "local." + BluetoothCharacteristicManager.class.getSimpleName() + ".EVENT_WRITTEN";
    public static final String EXTRA_CURRENT_VALUE = BluetoothCharacteristicManager.class.getName() + ".EXTRA_CURRENT_VALUE";
    public static final String EXTRA_CHARACTERISTIC_TYPE = BluetoothCharacteristicManager.class.getName() + ".EXTRA_CHARACTERISTIC_TYPE";
    public static final String EXTRA_WRITE_SUCCESSFUL = BluetoothCharacteristicManager.class.getName() + ".EXTRA_WRITE_SUCCESSFUL";
    /**
     * Default history window for previousValues, in seconds; cleanUpOldValues multiplies it by
     * 1000 to compare it with value timestamps in milliseconds.
     */
    public static final int DEFAULT_PREVIOUS_VALUES_MEMORY = 60; // seconds

    /**
     * Delay after which the timeout runnables treat a pending descriptor write or activation read
     * as unanswered.
     */
    private static final int BLUETOOTH_TIMEOUT = 7500; // milliseconds
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it asks the peripheral to push changes.
     */
    private static final UUID DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION = BluetoothUtils.uuidFromShortCode(0x2902);

    private final BluetoothCharacteristicType type;
    private Context context;
    private Handler handler;

    private BluetoothCharacteristicValue currentValue;
    private List<BluetoothCharacteristicValue> previousValues;
    private int previousValuesMemory;

    /**
     * Cached by the first successful lookup in setGattCharacteristic and cleared only by
     * deactivate, so an activation after deactivate looks it up again.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * complete sets active; activationCallback is non-null only while an activation is pending,
     * and activationError records whether the last completion failed.
     */
    private boolean active;
    private boolean notifications;
    private boolean read;
    private boolean activationError;
    private BluetoothOp.Callback activationCallback;

    /**
     * Fires if onDescriptorWritten does not arrive in time; the isActivating check turns a late or
     * stale firing, such as one after deactivate cleared the callback, into a no-op.
     */
    private final Runnable cancelSetCharacteristicNotification = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Timeout on writing client characteristic configuration descriptor for characteristic " + type);
            if (isActivating()) {
                complete(false);
            }
        }
    };

    private final Runnable cancelReadCharacteristic = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Timeout on reading characteristic " + type);
            if (isActivating()) {
                // A read timeout still counts as success when notifications were enabled, because
                // values will then arrive through onChanged: with notifications=true and no read
                // response the result is complete(true), and with notifications=false it is
                // complete(false).
                complete(notifications);
            }
        }
    };

    public BluetoothCharacteristicManager(Context context, BluetoothCharacteristicType type) {
        this.context = context;
        this.type = type;
        previousValues = new LinkedList<>();
        previousValuesMemory = DEFAULT_PREVIOUS_VALUES_MEMORY;
        // Binds to the calling thread's Looper, so instances must be created on a Looper thread;
        // the timeout runnables run on that thread.
        handler = new Handler();
    }

    /**
     * The result is delivered only through callback, and possibly synchronously when the service
     * or characteristic is missing or there is nothing to enable or read. Calling this while
     * active or while an activation is pending throws IllegalStateException.
     */
    public void activate(BluetoothGatt bluetoothGatt, boolean notifications, boolean read, BluetoothOp.Callback callback) {
        if (active) {
            throw new IllegalStateException("Characteristic is already active");
        }
        if (isActivating()) {
            throw new IllegalStateException("Characteristic is already being activated");
        }

        active = false;
        activationError = false;
        // Cleared so the first value received after this activation is logged as the first one.
        currentValue = null;
        this.notifications = notifications;
        this.read = read;
        this.activationCallback = callback;

        Log.d(TAG, "Activating characteristic " + type);

        // On failure setGattCharacteristic has already called complete(false), so the callback has
        // been told and nothing else runs.
        if (!setGattCharacteristic(bluetoothGatt)) {
            return;
        }

        // Notifications come first; when read is also set, onDescriptorWritten starts the read, so
        // only one GATT operation is outstanding at a time.
        if (this.notifications) {
            setCharacteristicNotificationForActivation(bluetoothGatt);
        } else if (this.read) {
            readCharacteristicForActivation(bluetoothGatt);
        } else {
            // Nothing to enable or read
            complete(true);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Pending timeouts are not removed but become no-ops, because activationCallback is null. The
     * read flag is left as is and is overwritten by the next activate.
     */
    public void deactivate() {
        active = false;
        currentValue = null;
        previousValues.clear();
        characteristic = null;
        notifications = false;
        activationError = false;
        activationCallback = null;
    }

    public void onRead(SensorContext sensorContext, int status) {
        // Removing the read timeout first keeps it from completing the activation a second time.
        handler.removeCallbacks(cancelReadCharacteristic);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            updateValue(sensorContext);
            // A successful read outside activation only updates the value.
            if (isActivating()) {
                complete(true);
            }
        } else {
            Log.w(TAG, "Could not read characteristic " + type + " (received status " + BluetoothUtils.bluetoothGattStatusToString(status) + ")");
            // This runs whether or not an activation is pending, so a failed read also marks an
            // already active characteristic inactive and flags an activation error.
            complete(false);
        }
    }

    public void onWrite(int status) {
        Log.d(TAG, "Received " + BluetoothUtils.bluetoothGattStatusToString(status) + " write response for characteristic " + type);

        Intent intent = new Intent(EVENT_WRITTEN);
        intent.putExtra(EXTRA_CHARACTERISTIC_TYPE, type);
        intent.putExtra(EXTRA_WRITE_SUCCESSFUL, status == BluetoothGatt.GATT_SUCCESS);
        AndroidUtils.broadcast(context, intent);
    }

    public void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Cancels the descriptor timeout so it cannot complete the activation later.
        handler.removeCallbacks(cancelSetCharacteristicNotification);

        boolean success = status == BluetoothGatt.GATT_SUCCESS;

        if (success) {
            Log.d(TAG, "Successfully activated notifications for descriptor " +
                    descriptor.getUuid() + " of characteristic " + type);
        } else {
            Log.w(TAG, "Could not activate notifications for descriptor " +
                    descriptor.getUuid() + " of characteristic " + type +
                    " (received status " + BluetoothUtils.bluetoothGattStatusToString(status) + ")");
        }

        // A failure ends the activation. A success without read ends it successfully, and a
        // success with read chains into the initial read, whose callback or timeout then completes
        // it.
        if (isActivating()) {
            if (!success) {
                complete(false);
            } else if (!read) {
                complete(true);
            } else if (read) {
                readCharacteristicForActivation(gatt);
            }
        }
    }

    public void onChanged(SensorContext sensorContext) {
        updateValue(sensorContext);
    }

    /**
     * Returns only whether the write was started; the outcome arrives later in onWrite and is
     * broadcast from there.
     */
    public boolean writeValue(BluetoothGatt bluetoothGatt, String value) {
        if (characteristic == null) {
            Log.w(TAG, "Attempted to write to missing gatt characteristic " + type);
            return false;
        }

        characteristic.setValue(value);
        return write(bluetoothGatt);
    }

    public boolean writeValue(BluetoothGatt bluetoothGatt, byte[] value) {
        if (characteristic == null) {
            Log.w(TAG, "Attempted to write to missing gatt characteristic " + type);
            return false;
        }

        characteristic.setValue(value);
        return write(bluetoothGatt);
    }

    private boolean write(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            Log.w(TAG, "Could not initiate write operation for characteristic " + type + " (bluetooth GATT missing)");
            return false;
        }
        boolean success = bluetoothGatt.writeCharacteristic(characteristic);
        if (!success) {
            Log.w(TAG, "Could not initiate write operation for characteristic " + type);
        }
        return success;
    }

    /**
     * Returns true at once when a characteristic is already cached, so the service lookup runs
     * only once until deactivate.
     */
    private boolean setGattCharacteristic(BluetoothGatt bluetoothGatt) {
        if (characteristic != null) {
            return true;
        }

        BluetoothGattService service = bluetoothGatt.getService(type.getService().getUuid());
        if (service == null) {
            Log.w(TAG, "Could not find service " + type.getService());
            complete(false);
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(type.getUuid());
        if (characteristic == null) {
            Log.w(TAG, "Could not find characteristic " + type);
            complete(false);
            return false;
        }

        this.characteristic = characteristic;
        return true;
    }

    private void readCharacteristicForActivation(BluetoothGatt bluetoothGatt) {
        if (!bluetoothGatt.readCharacteristic(characteristic)) {
            Log.w(TAG, "Could not initiate read of characteristic " + type);
            complete(false);
        } else {
            Log.d(TAG, "Reading characteristic " + type);
            handler.postDelayed(cancelReadCharacteristic, BLUETOOTH_TIMEOUT);
        }
    }

    private void setCharacteristicNotificationForActivation(BluetoothGatt bluetoothGatt) {
        // Enables local delivery of notifications; the descriptor write below asks the peripheral
        // to send them, and onChanged needs both.
        bluetoothGatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION);
        bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!bluetoothGatt.writeDescriptor(bluetoothGattDescriptor)) {
            Log.w(TAG, "Could not initiate write for descriptor " + bluetoothGattDescriptor.getUuid() +
                    " of characteristic " + bluetoothGattDescriptor.getCharacteristic().getUuid());
            complete(false);
        } else {
            Log.d(TAG, "Writing client characteristic configuration descriptor for characteristic " + type);
            handler.postDelayed(cancelSetCharacteristicNotification, BLUETOOTH_TIMEOUT);
        }
    }

    /**
     * Single exit point of activation: it sets active and activationError from the result, then
     * calls the callback once and clears it, which also ends isActivating. When called with no
     * callback, it still updates the two flags.
     */
    private void complete(boolean successful) {
        active = successful;
        activationError = !successful;
        if (activationCallback != null) {
            activationCallback.onComplete(successful);
            activationCallback = null;
        }
    }

    private boolean isActivating() {
        return !active && activationCallback != null;
    }

    /**
     * Parses the characteristic's latest bytes through the type, so characteristic must be set.
     * Old history is pruned before the new value is appended, which keeps the list in arrival
     * order as cleanUpOldValues expects.
     */
    private void updateValue(SensorContext context) {
        if (currentValue == null) {
            Log.d(TAG, "Received first value for characteristic " + type);
        }

        Object value = type.parseCharacteristicValue(context, characteristic);
        currentValue = new BluetoothCharacteristicValue(type, value);

        if (!type.isNumeric()) {
            // Keep the raw bytes for non-numeric characteristics
            currentValue.setRawValue(characteristic.getValue());
        }

        cleanUpOldValues();
        previousValues.add(currentValue);

        Intent intent = new Intent(EVENT_CHANGED);
        intent.putExtra(EXTRA_CHARACTERISTIC_TYPE, type);
        intent.putExtra(EXTRA_CURRENT_VALUE, currentValue);
        AndroidUtils.broadcast(this.context, intent);
    }

    public BluetoothCharacteristicValue getCurrentValue() {
        return currentValue;
    }

    /**
     * Returns a copy, so callers can iterate over it while new values are appended.
     */
    public List<BluetoothCharacteristicValue> getPreviousValues() {
        return new ArrayList<>(previousValues);
    }

    /**
     * Prunes immediately so that a shorter window takes effect before the next value arrives.
     */
    public void updatePreviousValuesMemory(int previousValuesMemory) {
        this.previousValuesMemory = previousValuesMemory;
        cleanUpOldValues();
    }

    public boolean hasActivationError() {
        return activationError;
    }

    public BluetoothCharacteristicType getType() {
        return type;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /**
     * Values are appended in time order, so pruning stops at the first entry inside the window.
     * For example, a 60-second window at now=100000 ms gives a cutoff of 40000, and of entries at
     * 30000 and 50000 only the one at 50000 remains.
     */
    private void cleanUpOldValues() {
        long time = new Date().getTime() - previousValuesMemory * 1000;

        Iterator<BluetoothCharacteristicValue> it = previousValues.iterator();
        while (it.hasNext() && it.next().getDate().getTime() < time) {
            it.remove();
        }
    }
}
