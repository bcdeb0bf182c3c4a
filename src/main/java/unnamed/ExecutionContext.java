/*
 * Contract for keyed element sets: fold visits the elements with an accumulator, plus merges sets,
 * and get and minusKey look up or drop an element by key.
 */
package unnamed;

/**
 * An immutable set of elements indexed by key.
 */
public interface ExecutionContext {
    Object fold(Object initial, BiOperation operation);

    ExecutionContext plus(ExecutionContext context);

    ContextElement get(ContextKey key);

    ExecutionContext minusKey(ContextKey key);
}
