/*
 * Suspends a Kotlin coroutine until a Play services Task completes, and turns the Task's outcome
 * into the coroutine's result. A task that is already complete is handled at once: its exception
 * is rethrown, a cancellation becomes CancellationException, and otherwise its result is returned.
 * Otherwise a cancellable continuation is built, and a completion listener resumes it on
 * DirectExecutor, on whichever thread completes the task. The method then returns either the
 * suspension marker or a result that was already available. await passes no cancellation token.
 */
package app.tasks;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

public abstract class TasksKt {

    public static final Object await(Task<?> task, Continuation<? super Object> continuation) {
        return awaitImpl(task, null, continuation);
    }

    private static final Object awaitImpl(Task<?> task, final CancellationToken cancellationToken, Continuation<? super Object> continuation) {
        // Fast path that avoids suspending. The exception is checked before the cancellation, so a
        // failed task never reports as cancelled.
        if (task.isComplete()) {
            Exception exception = task.getException();
            if (exception != null) {
                // sneakyThrow throws itself, so this throw is never reached; it only satisfies the
                // compiler that the branch ends.
                throw TasksKt.<RuntimeException>sneakyThrow(exception);
            }
            if (!task.isCanceled()) {
                return task.getResult();
            }
            throw new CancellationException("Task " + task + " was cancelled normally.");
        }
        final CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        final CancellableContinuation cancellable2 = (CancellableContinuation) cancellable;
        cancellable.initCancellability();
        task.addOnCompleteListener(DirectExecutor.INSTANCE, (OnCompleteListener) new OnCompleteListener<Object>() {
            @Override
            public final void onComplete(Task<Object> it) {
                Exception exception = it.getException();
                if (exception == null) {
                    // A cancelled task with no exception cancels the continuation with a null
                    // cause instead of resuming it.
                    if (it.isCanceled()) {
                        CancellableContinuation toCancel = cancellable2;
                        CancellationException cause = null;
                        toCancel.cancel((Throwable) cause);
                        return;
                    }
                    Continuation resumeTarget = cancellable2;
                    Result.Companion companion = Result.Companion;
                    // a successful Result is represented by the value itself
                    resumeTarget.resumeWith(it.getResult());
                    return;
                }
                Continuation resumeTarget2 = cancellable2;
                Result.Companion companion2 = Result.Companion;
                // a failed Result is represented by its failure wrapper
                resumeTarget2.resumeWith(ResultKt.createFailure(exception));
            }
        });
        // Returns COROUTINE_SUSPENDED if the listener has not resumed yet. If it has, this returns
        // the value or throws the failure.
        Object it = cancellable.getResult();
        // The debug probe is told only when the coroutine really suspends.
        if (it == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return it;
    }

    // rethrows the given exception unchanged, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
