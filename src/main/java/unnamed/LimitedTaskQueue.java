/*
 * Queues tasks and hands TaskQueueDrainer objects to the dispatcher, keeping at most limit of them
 * alive. The count of live drainers is in running, which dispatch and pollTask change under the
 * queue's lock.
 */
package unnamed;

import java.util.ArrayDeque;

/**
 * Runs its tasks on the dispatcher with at most limit drainers at once.
 */
public final class LimitedTaskQueue {
    public final TaskDispatcher dispatcher;
    public final int limit;
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public int running;

    public LimitedTaskQueue(TaskDispatcher dispatcher, int limit) {
        this.dispatcher = dispatcher;
        this.limit = limit;
    }

    /**
     * Queues the task and starts a drainer unless limit drainers already run.
     */
    public void dispatch(Runnable task) {
        synchronized (this) {
            tasks.add(task);
            // With limit 1 and one drainer running, a new task only waits in the queue until that
            // drainer reaches it.
            if (running >= limit) {
                return;
            }
            running++;
        }
        // Polling happens outside the lock: if another drainer took the task first, pollTask
        // returns null and undoes the increment.
        Runnable first = pollTask();
        if (first != null) {
            dispatcher.dispatch(this, new TaskQueueDrainer(this, first));
        }
    }

    /**
     * The next task, or null when the queue is empty; the drainer that gets null counts as
     * stopped.
     */
    public synchronized Runnable pollTask() {
        Runnable next = tasks.poll();
        if (next == null) {
            running--;
        }
        return next;
    }
}
