package core.types;

public abstract class LazyFactory extends LazyBase {
    /**
     * Same as LazyKt.lazy: the value is computed once, under a lock.
     */
    public static <T> Lazy<T> lazy(o6.a_2 initializer) {
        return LazyKt.lazy(initializer);
    }
}
