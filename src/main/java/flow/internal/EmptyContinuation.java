/*
 * Provides one shared continuation that reports the empty coroutine context and ignores whatever
 * it is resumed with.
 */
package flow.internal;

/**
 * Shared singleton. Results passed to resumeWith are discarded.
 */
final class EmptyContinuation implements kotlin.coroutines.Continuation<Object> {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final kotlin.coroutines.CoroutineContext EMPTY_CONTEXT = kotlin.coroutines.EmptyCoroutineContext.INSTANCE;

    private EmptyContinuation() {
    }

    @Override
    public kotlin.coroutines.CoroutineContext getContext() {
        return EMPTY_CONTEXT;
    }

    /**
     * Empty body, so a resumed value or failure is dropped and never rethrown.
     */
    @Override
    public void resumeWith(Object result) {
    }
}
