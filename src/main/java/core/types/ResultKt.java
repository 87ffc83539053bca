/*
 * Creates and unwraps failures for Result. createFailure wraps a non-null throwable.
 * throwOnFailure rethrows the stored throwable as it is, checked ones included, and lets
 * successful values pass silently.
 */
package core.types;

public abstract class ResultKt {
    public static final Object createFailure(Throwable th) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(th, "exception");
        return new Result.Failure(th);
    }

    public static final void throwOnFailure(Object obj) {
        if (obj instanceof Result.Failure) {
            throw sneakyThrow(((Result.Failure) obj).exception);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
