/*
 * Drives one GATT characteristic of a connected device through activation and then tracks its
 * values. activate locates the characteristic, optionally writes the notification descriptor and
 * optionally reads once. The GATT callbacks onDescriptorWrite and onCharacteristicRead must be
 * routed back here to advance these steps, and each step is guarded by a 7.5 s timeout posted on a
 * Handler. Activation ends through finish, which reports the outcome to the supplied callback
 * once. Every received value, whether read or notified, becomes the current value, is appended to
 * a time-bounded history and is broadcast as a local intent. Writes are started by writeString or
 * writeBytes, and onCharacteristicWrite broadcasts their outcome.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import data.DataStore;
import app.util2.AndroidUtils;
import app.util2.BluetoothUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class CharacteristicManager {
    private static final UUID CLIENT_CONFIG_UUID = BluetoothUtils.toBluetoothUuid(10498);
    private static final String TAG = CharacteristicManager.class.getSimpleName();
    /**
     * Intent extra keys, each made of the class's full name plus a suffix, for example
     * app.ble.CharacteristicManager.EXTRA_CURRENT_VALUE; they are assigned in the static block
     * below.
     */
    public static final String EXTRA_CHARACTERISTIC_TYPE;
    public static final String EXTRA_CURRENT_VALUE;
    public static final String EXTRA_WRITE_SUCCESSFUL;
    /**
     * True once activation has finished successfully. finish sets it to the outcome, so a failed
     * or timed-out activation leaves it false.
     */
    private boolean active;
    /**
     * Non-null only while an activation waits for its outcome. finish invokes it and then clears
     * it, and isPending depends on this.
     */
    private GattOperation.GattCallback callback = null;
    /**
     * Cached by findCharacteristic on the first activation and cleared by reset; both write
     * methods require it.
     */
    private BluetoothGattCharacteristic characteristic;
    private Context context;
    private CharacteristicValue currentValue;
    /**
     * Holds values in arrival order with the oldest first, which lets pruneHistory stop at the
     * first entry still inside the window.
     */
    private List<CharacteristicValue> history;
    /**
     * Length of the history window in seconds, 60 by default.
     */
    private int historySeconds;
    /**
     * Created in the constructor, so it is tied to the looper of the constructing thread; both
     * timeouts run there.
     */
    private Handler handler;
    private boolean notify = false;
    private boolean read = false;
    private final Runnable readTimeout = new Runnable() {
        @Override
        public void run() {
            Log.w(CharacteristicManager.TAG, "Timeout on reading characteristic " + String.valueOf(CharacteristicManager.this.type));
            if (CharacteristicManager.this.isPending()) {
                CharacteristicManager.this.finish(CharacteristicManager.this.notify);
            }
        }
    };
    private final CharacteristicType type;
    private final Runnable writeTimeout = new Runnable() {
        @Override
        public void run() {
            Log.w(CharacteristicManager.TAG, "Timeout on writing client characteristic configuration descriptor for characteristic " + String.valueOf(CharacteristicManager.this.type));
            // Acts only while activation is still waiting. A timeout that fires after finish or
            // reset finds no callback and does nothing.
            if (CharacteristicManager.this.isPending()) {
                CharacteristicManager.this.finish(false);
            }
        }
    };

    static {
        StringBuilder sb = new StringBuilder();
        sb.append(CharacteristicManager.class.getName());
        sb.append(".EXTRA_CHARACTERISTIC_TYPE");
        EXTRA_CHARACTERISTIC_TYPE = sb.toString();
        EXTRA_CURRENT_VALUE = CharacteristicManager.class.getName() + ".EXTRA_CURRENT_VALUE";
        EXTRA_WRITE_SUCCESSFUL = CharacteristicManager.class.getName() + ".EXTRA_WRITE_SUCCESSFUL";
    }

    public CharacteristicManager(Context context, CharacteristicType type) {
        this.context = context;
        this.type = type;
        this.history = new LinkedList<>();
        this.historySeconds = 60;
        this.handler = new Handler();
    }

    private void pruneHistory() {
        // Example: with the default 60 s, the cutoff is now minus 60000 ms, and entries stamped
        // earlier than that are removed.
        long threshold = new Date().getTime() - (this.historySeconds * 1000);
        Iterator iter = this.history.iterator();
        // Stops at the first entry at or after the cutoff, because every later entry is newer.
        while (iter.hasNext() && ((CharacteristicValue) iter.next()).getTimestamp().getTime() < threshold) {
            iter.remove();
        }
    }

    private void finish(boolean result) {
        // Sets active before calling back, so a callback that queries isActive already sees the
        // outcome.
        this.active = result;
        if (this.callback != null) {
            this.callback.onResult(result);
            // Cleared so the outcome is delivered only once and isPending turns false.
            this.callback = null;
        }
    }

    private boolean isPending() {
        // Pending means an activation has started but not finished: a callback is waiting and the
        // characteristic is not yet active.
        return !this.active && this.callback != null;
    }

    private void readValue(BluetoothGatt gatt) {
        // The result of the read arrives asynchronously in onCharacteristicRead.
        boolean success = gatt.readCharacteristic(this.characteristic);
        if (!success) {
            Log.w(TAG, "Could not initiate read of characteristic " + this.type);
            // If the read is refused, activation fails at once and no timeout is posted.
            finish(false);
            return;
        }
        Log.d(TAG, "Reading characteristic " + this.type);
        // Cancelled by onCharacteristicRead; after 7.5 s activation ends, successful only when
        // notifications are on.
        this.handler.postDelayed(this.readTimeout, 7500L);
    }

    private void enableNotifications(BluetoothGatt gatt) {
        // Enables local delivery of notifications, then writes the standard enable-notification
        // value to the descriptor under CLIENT_CONFIG_UUID. The response to that write arrives in
        // onDescriptorWrite.
        gatt.setCharacteristicNotification(this.characteristic, true);
        BluetoothGattDescriptor descriptor = this.characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean success = gatt.writeDescriptor(descriptor);
        if (!success) {
            Log.w(TAG, "Could not initiate write for descriptor " + descriptor.getUuid() + " of characteristic " + descriptor.getCharacteristic().getUuid());
            finish(false);
            return;
        }
        Log.d(TAG, "Writing client characteristic configuration descriptor for characteristic " + this.type);
        // Cancelled in onDescriptorWrite. If no response comes within 7.5 s, activation fails.
        this.handler.postDelayed(this.writeTimeout, 7500L);
    }

    private boolean findCharacteristic(BluetoothGatt gatt) {
        // Once found, the characteristic is reused by later activations until reset clears it.
        if (this.characteristic != null) {
            return true;
        }
        BluetoothGattService gattService = gatt.getService(this.type.getService().getUuid());
        // A missing service or characteristic ends the activation as failed through finish, and
        // the false return makes activate stop.
        if (gattService == null) {
            Log.w(TAG, "Could not find service " + this.type.getService());
            finish(false);
            return false;
        }
        this.characteristic = gattService.getCharacteristic(this.type.getUuid());
        if (this.characteristic == null) {
            Log.w(TAG, "Could not find characteristic " + this.type);
            finish(false);
            return false;
        }
        return true;
    }

    private void onValueReceived(DataStore settings) {
        // currentValue is null after activate or reset, so this logs only the first value received
        // after each of them.
        if (this.currentValue == null) {
            Log.d(TAG, "Received first value for characteristic " + this.type);
        }
        // The type decodes the value: a string for types without an exponent, otherwise a scaled
        // number, as done in CharacteristicType.readValue.
        Object value = this.type.readValue(settings, this.characteristic);
        this.currentValue = new CharacteristicValue(this.type, value);
        // Raw bytes are kept only for string-valued types, which are the types without an
        // exponent.
        if (!this.type.hasExponent()) {
            this.currentValue.setRawBytes(this.characteristic.getValue());
        }
        // Old entries are pruned only here and in setHistorySeconds, so getHistory can still
        // return expired entries when no value has arrived lately.
        pruneHistory();
        this.history.add(this.currentValue);
        // The broadcast carries the characteristic type and the new value as extras under the
        // EXTRA_ keys.
        Intent intent = new Intent("local.BluetoothCharacteristicManager.EVENT_CHANGED");
        intent.putExtra(EXTRA_CHARACTERISTIC_TYPE, this.type);
        intent.putExtra(EXTRA_CURRENT_VALUE, this.currentValue);
        AndroidUtils.broadcast(this.context, intent);
    }

    private boolean writeValue(BluetoothGatt gatt) {
        // Returns false instead of throwing when there is no GATT. The result only tells whether
        // the write was started.
        if (gatt == null) {
            Log.w(TAG, "Could not initiate write operation for characteristic " + this.type + " (bluetooth GATT missing)");
            return false;
        }
        // Sends whatever value was last set on the characteristic; the response arrives in
        // onCharacteristicWrite.
        boolean success = gatt.writeCharacteristic(this.characteristic);
        if (!success) {
            Log.w(TAG, "Could not initiate write operation for characteristic " + this.type);
        }
        return success;
    }

    /**
     * Starts activation, and the callback receives true or false once through finish. It throws
     * IllegalStateException if the characteristic is already active or still activating, so after
     * a successful activation reset must come before activating again. Notifications are enabled
     * first, then a read runs if requested; with neither requested, activation succeeds
     * immediately.
     */
    public void activate(BluetoothGatt gatt, boolean notify, boolean read, GattOperation.GattCallback callback) {
        if (this.active) {
            throw new IllegalStateException("Characteristic is already active");
        }
        if (isPending()) {
            throw new IllegalStateException("Characteristic is already being activated");
        }
        // Cleared so that getCurrentValue returns only values received during this activation.
        this.currentValue = null;
        this.notify = notify;
        this.read = read;
        this.callback = callback;
        Log.d(TAG, "Activating characteristic " + this.type);
        // When this check fails, findCharacteristic has already called finish(false).
        if (findCharacteristic(gatt)) {
            if (this.notify) {
                enableNotifications(gatt);
            } else if (this.read) {
                readValue(gatt);
            } else {
                finish(true);
            }
        }
    }

    /**
     * Returns to the initial state so that activate can be called again. Timeouts already posted
     * are not removed, but they do nothing because the cleared callback makes isPending false.
     */
    public void reset() {
        this.active = false;
        this.currentValue = null;
        this.history.clear();
        this.characteristic = null;
        this.notify = false;
        this.callback = null;
    }

    public CharacteristicValue getCurrentValue() {
        return this.currentValue;
    }

    public List<CharacteristicValue> getHistory() {
        // Returns a copy of the list, so callers can iterate it while new values arrive; the value
        // objects themselves are shared.
        return new ArrayList<>(this.history);
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Notification path: it updates the current value and history but leaves the activation state
     * untouched.
     */
    public void onCharacteristicChanged(DataStore settings) {
        onValueReceived(settings);
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The descriptor timeout is cancelled before anything else, so it cannot fire after this
        // response.
        this.handler.removeCallbacks(this.writeTimeout);
        boolean successful = status == BluetoothGatt.GATT_SUCCESS;
        if (successful) {
            Log.d(TAG, "Successfully activated notifications for descriptor " + descriptor.getUuid() + " of characteristic " + this.type);
        } else {
            Log.w(TAG, "Could not activate notifications for descriptor " + descriptor.getUuid() + " of characteristic " + this.type + " (received status " + BluetoothUtils.statusToString(status) + ")");
        }
        // Ignored if activation has already ended, for example after a timeout. On success it
        // continues with a read when one was requested; otherwise activation succeeds.
        if (isPending()) {
            if (!successful) {
                finish(false);
            } else if (!this.read) {
                finish(true);
            } else {
                readValue(gatt);
            }
        }
    }

    public void onCharacteristicRead(DataStore settings, int status) {
        // The value is stored and broadcast for any successful read, even one not started by
        // activation. In that case finish is skipped, so the activation state stays as it is.
        this.handler.removeCallbacks(this.readTimeout);
        boolean successful = status == BluetoothGatt.GATT_SUCCESS;
        if (successful) {
            onValueReceived(settings);
            if (!isPending()) {
                return;
            }
        } else {
            Log.w(TAG, "Could not read characteristic " + this.type + " (received status " + BluetoothUtils.statusToString(status) + ")");
        }
        // Ends activation with the outcome of the read; readTimeout was already cancelled above.
        finish(successful);
    }

    public void onCharacteristicWrite(int status) {
        // The write outcome is only broadcast; the activation state does not change.
        Log.d(TAG, "Received " + BluetoothUtils.statusToString(status) + " write response for characteristic " + this.type);
        Intent intent = new Intent("local.BluetoothCharacteristicManager.EVENT_WRITTEN");
        intent.putExtra(EXTRA_CHARACTERISTIC_TYPE, this.type);
        intent.putExtra(EXTRA_WRITE_SUCCESSFUL, status == BluetoothGatt.GATT_SUCCESS);
        AndroidUtils.broadcast(this.context, intent);
    }

    /**
     * Prunes at once, so shrinking the window drops old entries immediately. Growing the window
     * does not bring removed entries back.
     */
    public void setHistorySeconds(int historySeconds) {
        this.historySeconds = historySeconds;
        pruneHistory();
    }

    /**
     * Requires an earlier activate that found the characteristic. Returns whether the write was
     * started, not whether it succeeded.
     */
    public boolean writeString(BluetoothGatt gatt, String value) {
        if (this.characteristic == null) {
            Log.w(TAG, "Attempted to write to missing gatt characteristic " + this.type);
            return false;
        }
        this.characteristic.setValue(value);
        return writeValue(gatt);
    }

    /**
     * Same contract as writeString, with raw bytes as the value.
     */
    public boolean writeBytes(BluetoothGatt gatt, byte[] value) {
        if (this.characteristic == null) {
            Log.w(TAG, "Attempted to write to missing gatt characteristic " + this.type);
            return false;
        }
        this.characteristic.setValue(value);
        return writeValue(gatt);
    }
}
