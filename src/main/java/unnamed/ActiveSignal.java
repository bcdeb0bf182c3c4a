/*
 * A job-state node with fixed answers that also serves as its own signal node, which asSignal
 * returns.
 */
package unnamed;

/**
 * Always reports active and never complete.
 */
public final class ActiveSignal extends BaseNode implements SignalState {
    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final ActiveSignal asSignal() {
        return this;
    }

    @Override
    public final boolean isComplete() {
        return false;
    }
}
