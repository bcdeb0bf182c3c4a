/*
 * The context with no elements, kept as one shared instance so callers such as ContextSupport.plus
 * can test for it with ==.
 */
package unnamed;

import java.io.Serializable;

public final class EmptyExecutionContext implements ExecutionContext, Serializable {
    public static final EmptyExecutionContext INSTANCE = new EmptyExecutionContext();

    @Override
    public Object fold(Object initial, BiOperation operation) {
        // Folding returns the initial value untouched.
        return initial;
    }

    @Override
    public ExecutionContext plus(ExecutionContext context) {
        // Adding any context to the empty one yields that context itself.
        return context;
    }

    @Override
    public ContextElement get(ContextKey key) {
        return null;
    }

    @Override
    public ExecutionContext minusKey(ContextKey key) {
        return this;
    }

    @Override
    public String toString() {
        return "EmptyExecutionContext";
    }
}
