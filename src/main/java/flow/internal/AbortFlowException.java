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
    public final transient kotlinx.coroutines.flow.FlowCollector owner;

    public AbortFlowException(kotlinx.coroutines.flow.FlowCollector owner) {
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
