/*
 * Adds one throwable as suppressed by another after checking that both are non-null. The call is
 * skipped when both are the same object, because a throwable cannot suppress itself.
 */
package core.types;

abstract class ExceptionsKt {
    public static void addSuppressed(Throwable e, Throwable exception) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(e, "<this>");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(exception, "exception");
        if (e != exception) {
            kotlin.internal.PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(e, exception);
        }
    }
}
