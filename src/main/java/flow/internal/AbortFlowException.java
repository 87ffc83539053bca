package flow.internal;

import java.util.concurrent.CancellationException;

/**
 * This exception indicates that no more elements are needed and the flow should be aborted.
 */
public final class AbortFlowException extends CancellationException {
    /**
     * Compared by identity in ensureOwner. It is transient, so it is not serialised with the
     * exception.
     */
    public final transient b7.c_2 owner;

    public AbortFlowException(b7.c_2 owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    /**
     * No stack trace is captured, because the exception signals an abort rather than an error.
     */
    @Override
    public Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
