/*
 * Every drain task goes straight to the executor: isDispatchNeeded always answers true, and
 * dispatch never looks at the queue it is given.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * Runs the drainers of limited task queues on an executor.
 */
public final class TaskDispatcher {
    public final Executor executor;

    public TaskDispatcher(Executor executor) {
        this.executor = executor;
    }

    public boolean isDispatchNeeded() {
        return true;
    }

    public void dispatch(LimitedTaskQueue queue, Runnable task) {
        executor.execute(task);
    }
}
