package flow.internal;

public abstract class FlowAbortKt {
    /**
     * Rethrows the exception unless it was raised for the given owner.
     */
    public static final void ensureOwner(AbortFlowException exception, kotlinx.coroutines.flow.FlowCollector owner) {
        // Identity check. An abort raised for any other owner propagates.
        if (exception.owner != owner) throw exception;
    }
}
