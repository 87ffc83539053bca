package core.types;

import java.io.Serializable;

/**
 * Double-checked locking; the volatile field lets readers skip the lock once a value is set.
 */
final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    private o6.a_2 initializer;
    private final Object lock;
    private volatile Object value;

    public SynchronizedLazyImpl(o6.a_2 initializer, Object obj) {
        p6.i_2.e(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        // A null lock makes the instance its own monitor.
        this.lock = obj == null ? this : obj;
    }

    public SynchronizedLazyImpl(o6.a_2 initializer, Object obj, int mask, p6.e_2 marker) {
        this(initializer, (mask & 2) != 0 ? null : obj);
    }

    @Override
    public T getValue() {
        T result;
        T current = (T) this.value;
        UninitializedValue uninitializedValue = UninitializedValue.INSTANCE;
        if (current != uninitializedValue) {
            return current;
        }
        synchronized (this.lock) {
            result = (T) this.value;
            // Checked again under the lock so only one thread runs the initializer.
            if (result == uninitializedValue) {
                o6.a_2 initializer = this.initializer;
                p6.i_2.b(initializer);
                result = (T) initializer.c();
                this.value = result;
                // Released after use so whatever it captured can be collected.
                this.initializer = null;
            }
        }
        return result;
    }

    public boolean isInitialized() {
        return this.value != UninitializedValue.INSTANCE;
    }

    public String toString() {
        // Does not trigger initialization.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
