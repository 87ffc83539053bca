/*
 * Serializes GATT operations on one connection: start enqueues an operation with its callback and
 * runs it only when nothing is active, and each completion delivers that callback before starting
 * the next queued operation. The active flag and both collections are guarded by the queue's
 * monitor, while the operations themselves run outside it.
 */
package ch.galmevel.windooble.android.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class BluetoothOpQueue {
    private boolean active = false;
    private BluetoothGatt bluetoothGatt;
    private Queue<BluetoothOp> operations;
    /**
     * Keyed by operation instance, so starting the same instance twice before it completes keeps
     * only the later callback, and that callback is delivered once.
     */
    private Map<BluetoothOp, BluetoothOp.Callback> callbacks;

    public BluetoothOpQueue(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
        this.operations = new LinkedList<>();
        this.callbacks = new HashMap<>();
    }

    public void start(BluetoothOp op, BluetoothOp.Callback callback) {
        synchronized(this) {
            this.operations.offer(op);
            this.callbacks.put(op, callback);
            if (! this.active) {
                this.active = true;
                this.performNextOp();
            }
        }
    }

    public void stop() {
        synchronized(this) {
            // An operation already running keeps active set; its completion resumes the chain.
            this.operations.clear();
            // With the callbacks cleared, the running operation's completion is no longer reported
            // to its caller.
            this.callbacks.clear();
        }
    }

    private void performNextOp() {
        BluetoothOp nextOp;
        synchronized(this) {
            nextOp = this.operations.poll();
            if (nextOp == null)
                this.active = false;
        }
        // The operation runs after the lock is released, so a completion arriving on another
        // thread can re-enter the queue without waiting on a held monitor.
        if (nextOp != null)
            nextOp.perform(this.bluetoothGatt, new BluetoothOp.Callback() {
                @Override
                public void onComplete(boolean status) {
                    completeOp(nextOp, status);
                }
            });
    }

    private void completeOp(BluetoothOp op, boolean status) {
        BluetoothOp.Callback callback;
        synchronized(this) {
            callback = this.callbacks.remove(op);
        }
        // After stop the callback is gone, but the chain still advances, which lets performNextOp
        // find the empty queue and clear active.
        if (callback != null)
            callback.onComplete(status);
        this.performNextOp();
    }
}
