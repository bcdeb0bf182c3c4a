/*
 * A two-argument function, used as the step of ExecutionContext.fold with the accumulator as first
 * argument.
 */
package unnamed;

public interface BiOperation {
    Object invoke(Object first, Object second);
}
