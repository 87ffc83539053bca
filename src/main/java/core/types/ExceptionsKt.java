package core.types;

abstract class ExceptionsKt {
    public static void addSuppressed(Throwable e, Throwable exception) {
        p6.i_2.e(e, "<this>");
        p6.i_2.e(exception, "exception");
        // A throwable is never attached to itself as a suppressed exception.
        if (e != exception) {
            j6.b_2.a.a(e, exception);
        }
    }
}
