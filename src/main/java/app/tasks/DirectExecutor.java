/*
 * Executor that runs each command at once on the calling thread, shared as a single instance with
 * a private constructor.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class DirectExecutor implements Executor {
    public static final DirectExecutor INSTANCE = new DirectExecutor();

    @Override
    public void execute(Runnable command) {
        command.run();
    }

    private DirectExecutor() {
    }
}
