/*
 * Starts coroutines by creating and intercepting a continuation, then resuming it with Unit
 * through resumeCancellableWith. If creating or dispatching throws, handleFailure resumes the
 * given completion continuation with the failure and then rethrows the same throwable to the
 * caller.
 */
package coroutine.runtime;

import core.types.Result;
import core.types.ResultKt;
import core.types.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStartKt {
    private static final void handleFailure(Continuation continuation, Throwable th) {
        Result.Companion companion = Result.companion;
        // Result.success leaves the Failure as it is, so the continuation is resumed with a
        // failure before the throwable propagates.
        continuation.resumeWith(Result.success(ResultKt.createFailure(th)));
        throw sneakyThrow(th);
    }

    /**
     * Resumes an existing continuation through its interceptor. Any failure is reported to
     * continuation2, not to the continuation being resumed.
     */
    public static final void resumeIntercepted(Continuation continuation, Continuation continuation2) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.success(Unit.INSTANCE), null);
        } catch (Throwable th) {
            handleFailure(continuation2, th);
        }
    }

    public static void startCoroutine$default(Function2 block, Object receiver, Continuation continuation, Function1 callback, int mask, Object obj) {
        // Bit 4 of mask means the callback argument was omitted, so null is used.
        if ((mask & 4) != 0) {
            callback = null;
        }
        startCoroutine(block, receiver, continuation, callback);
    }

    public static final void startCoroutine(Function2 block, Object receiver, Continuation continuation, Function1 callback) {
        try {
            // Builds the coroutine from block and receiver with continuation as its completion,
            // then wraps it with the context's interceptor. The callback is passed on to
            // resumeCancellableWith.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, continuation));
            Result.Companion companion = Result.companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Result.success(Unit.INSTANCE), callback);
        } catch (Throwable th) {
            handleFailure(continuation, th);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
