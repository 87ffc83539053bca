/*
 * Public entry point for creating lazy values; it delegates to the package-private LazyKt.
 */
package core.types;

public abstract class LazyFactory extends LazyKt {
    public static <T> kotlin.Lazy<T> lazy(kotlin.jvm.functions.Function0 initializer) {
        return LazyKt.lazy(initializer);
    }
}
