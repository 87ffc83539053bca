/*
 * Runs GATT operations one at a time on a single BluetoothGatt. enqueue stores each operation with
 * its callback and starts the chain if the queue is idle; each completion delivers its callback
 * and then starts the next queued operation.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class GattRequestQueue
{
    private Map callbacks;
    private BluetoothGatt gatt;
    private boolean busy = false;
    private Queue pendingOperations;
    private void onOperationComplete(GattOperation operation, boolean success) {
        // Callbacks are keyed by the operation object, so enqueuing the same instance twice keeps
        // only the later callback. After clear, the running operation's completion finds no
        // callback.
        GattOperation.GattCallback callback = (GattOperation.GattCallback)callbacks.remove(operation);
        if (callback != null)
            callback.onResult(success);

        runNext();
    }

    private void runNext() {
        GattOperation operation;
        synchronized (this) {
            operation = (GattOperation)pendingOperations.poll();
            // busy is cleared only when the queue is found empty, under the lock, so a concurrent
            // enqueue either sees busy and leaves its item to be polled, or sees idle and starts
            // it.
            if (operation == null) {
                busy = false;
            }
        }

        if (operation != null) {
            operation.execute(gatt, new GattOperation.GattCallback() {
                @Override
                public void onResult(boolean success) {
                    onOperationComplete(operation, success);
                }

            });
        }
    }

    public void enqueue(GattOperation operation, GattOperation.GattCallback callback) {
        synchronized (this) {
            pendingOperations.offer(operation);
            callbacks.put(operation, callback);
            if (!busy) {
                busy = true;
                runNext();
            }
        }
    }

    public void clear() {
        synchronized (this) {
            pendingOperations.clear();
            callbacks.clear();
        }
    }

    public GattRequestQueue(BluetoothGatt gatt) {
        this.gatt = gatt;
        pendingOperations = new LinkedList();
        callbacks = new HashMap();
    }
}
