/*
 * Runs a two-argument suspendable block with a receiver and a continuation. invokeAndResume
 * resumes a completion continuation with the outcome, while invokeAndCompleteSync completes a
 * scope coroutine synchronously. Both turn thrown exceptions into failure values. Both return
 * early when the block reports COROUTINE_SUSPENDED, leaving completion to whoever resumes the
 * coroutine later.
 */
package coroutine.runtime;

import core.types.Result;
import core.types.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;
import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class ContinuationRunnerKt {
    public static final void invokeAndResume(Function2 block, Object obj, Continuation continuation) {
        Object result;
        // Completion is whatever the debug probe returns, and the block receives it as its
        // continuation.
        Continuation completion = DebugProbesKt.probeCoroutineCreated(continuation);
        try {
            CoroutineContext context = continuation.getContext();
            // Installs the context's thread-local elements for the block's run. The finally block
            // restores the previous values even when the block throws.
            Object oldContextValue = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(obj, completion);
            } finally {
                ThreadContextKt.restoreThreadContext(context, oldContextValue);
            }
        } catch (Throwable th) {
            // A thrown exception becomes a Failure, and Result.success passes it through
            // unchanged, so completion is resumed with the failure.
            result = ResultKt.createFailure(th);
        }
        // On the COROUTINE_SUSPENDED marker, completion is not resumed here.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return;
        }
        completion.resumeWith(Result.success(result));
    }

    public static final Object invokeAndCompleteSync(ScopeCoroutine completionScope, Object obj, Function2 block) {
        Object result;
        try {
            // The scope itself serves as the block's continuation.
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(obj, completionScope);
        } catch (Throwable th) {
            result = new CompletedExceptionally(th, false);
        }
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        // Hands the result to the scope. If the scope must still wait for child jobs, the caller
        // sees COROUTINE_SUSPENDED and the scope finishes later.
        Object state = completionScope.makeCompletingOnce$kotlinx_coroutines_core(result);
        if (state != JobSupportKt.COMPLETING_WAITING_CHILDREN) {
            if (!(state instanceof CompletedExceptionally)) {
                // Plain state values are unboxed and returned directly.
                return JobSupportKt.unboxState(state);
            }
            // A CompletedExceptionally state rethrows its stored throwable to the caller.
            throw sneakyThrow(((CompletedExceptionally) state).cause);
        }
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
