package app.ble;

import android.bluetooth.BluetoothGatt;

import java.util.LinkedList;
import java.util.Queue;

public interface GattOperation {
    void execute(BluetoothGatt gatt, GattCallback callback);

    public static interface GattCallback {
        public void onResult(boolean success);
    }

    /**
     * Runs the queued operations one at a time, each starting only after the previous one reports.
     */
    public static abstract class ChainedGattOperation implements GattOperation {
        private boolean strict;
        private boolean succeeded;
        private Queue pending;

        public boolean enqueue(GattOperation op) {
            return pending.offer(op);
        }

        @Override
        public void execute(final BluetoothGatt gatt, final GattCallback callback) {
            // poll removes the operation, so the chain runs through its queue once. A later
            // execute finds it empty and reports at once.
            final GattOperation op = (GattOperation)pending.poll();
            if (op == null) {
                callback.onResult(succeeded);

            } else {
                op.execute(gatt, new GattOperation.GattCallback() {
                    public void onResult(boolean success) {
                        // When strict is false, failures are tolerated and the chain continues.
                        // When it is true, the first failure ends the chain with false.
                        if (success || !strict) {
                            // ORs this result into succeeded, which is reported once the queue is
                            // empty.
                            succeeded = succeeded || success;
                            execute(gatt, callback);

                        } else {
                            callback.onResult(false);
                        }
                    }
                });
            }
        }

        public ChainedGattOperation(boolean strict) {
            this.strict = strict;
            succeeded = strict;
            pending = new LinkedList();
        }
    }
}
