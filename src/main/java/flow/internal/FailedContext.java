package flow.internal;

import o6.p_2;

/**
 * Context that delegates everything to another context while carrying the
 * throwable that caused a failure.
 */
public final class FailedContext implements g6.g_2 {
    /**
     * The cause is the only thing this adds. Every lookup, fold and combination below goes to the
     * delegate unchanged.
     */
    public final Throwable cause;
    private final g6.g_2 delegate;

    public FailedContext(Throwable cause, g6.g_2 delegate) {
        this.cause = cause;
        this.delegate = delegate;
    }

    @Override
    public g6.g_2 D(g6.g_2.c_2 key) {
        return delegate.D(key);
    }

    @Override
    public g6.g_2.b_2 c(g6.g_2.c_2 key) {
        return delegate.c(key);
    }

    @Override
    public g6.g_2 d(g6.g_2 context) {
        return delegate.d(context);
    }

    @Override
    public Object u(Object initial, p_2 operation) {
        return delegate.u(initial, operation);
    }
}
