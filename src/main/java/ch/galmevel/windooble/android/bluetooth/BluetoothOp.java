/*
 * Defines an asynchronous GATT operation that reports success through a callback, and Series,
 * which chains operations so that each one starts from the previous one's completion.
 */
package ch.galmevel.windooble.android.bluetooth;

import android.bluetooth.BluetoothGatt;

import java.util.LinkedList;
import java.util.Queue;

public interface BluetoothOp {
    /**
     * Operations are polled as they run, so one perform consumes a Series; an empty Series reports
     * the accumulated success, which is true if nothing has failed.
     */
    public static class Series implements BluetoothOp {
        private boolean strict;
        private boolean success;
        private Queue<BluetoothOp> operations;

        public Series(boolean strict) {
            this.strict = strict;
            this.success = true;
            this.operations = new LinkedList<>();
        }

        public boolean add(BluetoothOp op) {
            return this.operations.offer(op);
        }

        @Override
        public void perform(BluetoothGatt gatt, final Callback callback) {
            final BluetoothOp op = this.operations.poll();
            if (op == null) {
                callback.onComplete(this.success);
                return;
            }

            op.perform(gatt, new Callback() {
                @Override
                public void onComplete(boolean success) {
                    // In strict mode the first failure ends the chain and leaves the remaining
                    // operations unrun in the queue; otherwise each result is ANDed into success
                    // and the next operation starts.
                    if (! success && strict)
                        callback.onComplete(false); // fail all the way up
                    else {
                        Series.this.success &= success;
                        Series.this.perform(gatt, callback);
                    }
                }
            });
        }
    }

    interface Callback {
        void onComplete(boolean status);
    }

    void perform(BluetoothGatt gatt, Callback callback);
}
