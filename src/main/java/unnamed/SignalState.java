/*
 * State reported by a job node: whether it is active, whether it is complete, and its signal node.
 */
package unnamed;

public interface SignalState {
    boolean isActive();

    BaseNode asSignal();

    boolean isComplete();
}
