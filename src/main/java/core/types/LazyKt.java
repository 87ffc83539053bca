package core.types;

abstract class LazyKt {
    public static <T> Lazy<T> lazy(o6.a_2 initializer) {
        p6.i_2.e(initializer, "initializer");
        // Mask bit 2 drops the lock argument, so the instance locks on itself.
        return new SynchronizedLazyImpl(initializer, null, 2, null);
    }
}
