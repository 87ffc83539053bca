/*
 * Creates a thread-safe lazy value that locks on itself, because mask bit 2 discards the lock
 * argument.
 */
package core.types;

abstract class LazyKt {
    public static <T> kotlin.Lazy<T> lazy(kotlin.jvm.functions.Function0 initializer) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazyImpl(initializer, null, 2, null);
    }
}
