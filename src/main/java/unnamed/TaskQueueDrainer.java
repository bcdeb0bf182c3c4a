package unnamed;

public final class TaskQueueDrainer implements Runnable {
    public final LimitedTaskQueue queue;

    public Runnable task;

    public TaskQueueDrainer(LimitedTaskQueue queue, Runnable task) {
        this.queue = queue;
        this.task = task;
    }

    @Override
    public final void run() {
        TaskDispatcher dispatcher = queue.dispatcher;
        // count is the number of tasks run in this call; the loop keeps draining while fewer than
        // 16 have run, and after that only while the dispatcher reports that no dispatch is
        // needed.
        int count = 0;
        do {
            try {
                this.task.run();
            } catch (Throwable th) {
                RuntimeHelpers.handleUncaughtException(EmptyExecutionContext.INSTANCE, th);
            }
            Runnable next = queue.pollTask();
            if (next == null) {
                // An empty queue ends the drain without handing this runner back to the
                // dispatcher.
                return;
            }
            this.task = next;
        } while (++count < 16 || !dispatcher.isDispatchNeeded());
        // after 16 tasks, hand the rest back to the dispatcher so other work gets a turn
        dispatcher.dispatch(queue, this);
    }
}
