package flow.internal;

/**
 * Shared singleton. Results passed to p are discarded.
 */
final class EmptyContinuation implements g6.d_2 {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final g6.g_2 EMPTY_CONTEXT = g6.h_2.l;

    private EmptyContinuation() {
    }

    @Override
    public g6.g_2 a() {
        return EMPTY_CONTEXT;
    }

    @Override
    public void p(Object result) {
    }
}
