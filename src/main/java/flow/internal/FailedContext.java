/*
 * Wraps a coroutine context so that key lookup, key removal, combination and folding all behave
 * exactly as on the wrapped context, while the public cause field keeps the throwable that caused
 * the failure.
 */
package flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Context that delegates everything to another context while carrying the
 * throwable that caused a failure.
 */
public final class FailedContext implements CoroutineContext {
    public final Throwable cause;
    private final CoroutineContext delegate;

    public FailedContext(Throwable cause, CoroutineContext delegate) {
        this.cause = cause;
        this.delegate = delegate;
    }

    /**
     * Like plus below, this returns the delegate's own result, so the context it returns no longer
     * carries cause.
     */
    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return delegate.minusKey(key);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return delegate.get(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return delegate.plus(context);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return delegate.fold(initial, operation);
    }
}
