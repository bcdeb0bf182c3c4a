/*
 * Only role 3 does work when run, calling the static interface refresh on LibboxPlatformHandler;
 * for any other role, run returns without doing anything.
 */
package unnamed;

/**
 * A background task chosen by role; role 3 (started by START) refreshes the interface list.
 */
public final class TaskRunnable implements Runnable {
    public final int role;
    public final Object target;

    public TaskRunnable(int role, Object target) {
        this.role = role;
        this.target = target;
    }

    @Override
    public void run() {
        if (role == 3) {
            LibboxPlatformHandler.refreshInterfaces();
        }
    }
}
