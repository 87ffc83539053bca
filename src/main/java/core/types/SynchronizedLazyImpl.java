/*
 * Lazy value computed once under a lock, using double-checked reads. A volatile field holds either
 * a sentinel or the computed value. The first getValue that sees the sentinel takes the lock,
 * checks again and runs the initializer, so concurrent callers share one result.
 */
package core.types;

import java.io.Serializable;

final class SynchronizedLazyImpl<T> implements kotlin.Lazy<T>, Serializable {
    private kotlin.jvm.functions.Function0 initializer;
    private final Object lock;
    private volatile Object value;

    public SynchronizedLazyImpl(kotlin.jvm.functions.Function0 initializer, Object obj) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        this.lock = obj == null ? this : obj;
    }

    /**
     * Bit 2 of mask discards obj, so the instance locks on itself.
     */
    public SynchronizedLazyImpl(kotlin.jvm.functions.Function0 initializer, Object obj, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : obj);
    }

    @Override
    public T getValue() {
        T result;
        T current = (T) this.value;
        kotlin.UNINITIALIZED_VALUE uninitializedValue = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        // Fast path without locking once a value has been published.
        if (current != uninitializedValue) {
            return current;
        }
        synchronized (this.lock) {
            result = (T) this.value;
            if (result == uninitializedValue) {
                kotlin.jvm.functions.Function0 initializer = this.initializer;
                kotlin.jvm.internal.Intrinsics.checkNotNull(initializer);
                // If the initializer throws, value keeps the sentinel and the initializer is kept,
                // so the next call tries again.
                result = (T) initializer.invoke();
                this.value = result;
                // Dropped after success so that whatever it references can be collected.
                this.initializer = null;
            }
        }
        return result;
    }

    public boolean isInitialized() {
        return this.value != kotlin.UNINITIALIZED_VALUE.INSTANCE;
    }

    public String toString() {
        // Does not trigger initialization.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
