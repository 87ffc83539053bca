package coroutine.runtime;

import core.types.Result;
import core.types.ResultKt;
import core.types.Unit;
import d7.k_2;
import g6.d_2;
import o6.l_2;
import o6.p_2;

public abstract class CoroutineStartKt {
    /**
     * Hands the Failure to the continuation, then still rethrows the throwable to the caller.
     */
    private static final void handleFailure(d_2 continuation, Throwable th) {
        Result.Companion companion = Result.companion;
        // success returns its argument, so the continuation receives the Failure object itself.
        continuation.p(Result.success(ResultKt.createFailure(th)));
        throw sneakyThrow(th);
    }

    /**
     * Failures while resuming continuation are reported to continuation2, not to continuation.
     */
    public static final void resumeIntercepted(d_2 continuation, d_2 continuation2) {
        try {
            d_2 intercepted = h6.b_2.b(continuation);
            Result.Companion companion = Result.companion;
            k_2.c(intercepted, Result.success(Unit.INSTANCE), null, 2, null);
        } catch (Throwable th) {
            handleFailure(continuation2, th);
        }
    }

    public static void startCoroutine$default(p_2 block, Object receiver, d_2 continuation, l_2 callback, int mask, Object obj) {
        // Mask bit 4 marks an omitted callback, which then defaults to null.
        if ((mask & 4) != 0) {
            callback = null;
        }
        startCoroutine(block, receiver, continuation, callback);
    }

    public static final void startCoroutine(p_2 block, Object receiver, d_2 continuation, l_2 callback) {
        try {
            d_2 intercepted = h6.b_2.b(h6.b_2.a(block, receiver, continuation));
            Result.Companion companion = Result.companion;
            k_2.b(intercepted, Result.success(Unit.INSTANCE), callback);
        } catch (Throwable th) {
            handleFailure(continuation, th);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
