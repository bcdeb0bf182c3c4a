package unnamed;

/**
 * Always reports active and never complete, whatever the class name suggests.
 */
public final class CompletedSignal extends BaseNode implements SignalState {
    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final CompletedSignal asSignal() {
        return this;
    }

    @Override
    public final boolean isComplete() {
        return false;
    }
}
