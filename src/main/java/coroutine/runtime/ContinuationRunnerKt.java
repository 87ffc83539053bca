package coroutine.runtime;

import core.types.Result;
import core.types.ResultKt;
import d7.d0_2;
import d7.l0_2;
import g6.d_2;
import g6.g_2;
import i6.h_2;
import o6.p_2;
import p6.v_2;
import y6.x1_2;
import y6.z_2;

public abstract class ContinuationRunnerKt {
    public static final void invokeAndResume(p_2 block, Object obj, d_2 continuation) {
        Object result;
        d_2 completion = h_2.a(continuation);
        try {
            g_2 context = continuation.a();
            // The previous context value is put back in finally, even when block throws.
            Object oldContextValue = l0_2.c(context, null);
            try {
                result = ((p_2) v_2.a(block, 2)).h(obj, completion);
            } finally {
                l0_2.a(context, oldContextValue);
            }
        } catch (Throwable th) {
            // A throw becomes a Failure that completion receives like a normal result.
            result = ResultKt.createFailure(th);
        }
        // On the h6.b_2.c() marker, completion is not resumed here.
        if (result == h6.b_2.c()) {
            return;
        }
        completion.p(Result.success(result));
    }

    public static final Object invokeAndCompleteSync(d0_2 completionScope, Object obj, p_2 block) {
        Object result;
        try {
            result = ((p_2) v_2.a(block, 2)).h(obj, completionScope);
        } catch (Throwable th) {
            result = new z_2(th, false, 2, null);
        }
        if (result == h6.b_2.c()) {
            return h6.b_2.c();
        }
        Object state = completionScope.m0(result);
        if (state != x1_2.b) {
            if (!(state instanceof z_2)) {
                return x1_2.h(state);
            }
            // A z_2 state from m0 rethrows its stored throwable to the caller.
            throw sneakyThrow(((z_2) state).a);
        }
        return h6.b_2.c();
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
