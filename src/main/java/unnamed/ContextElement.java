/*
 * Gives a single element the behaviour of a one-element context. Lookup and removal compare keys
 * with equals, folding applies the operation once, and adding delegates to ContextSupport.plus.
 */
package unnamed;

/**
 * One element of a context; alone it is a context holding just itself.
 */
public interface ContextElement extends ExecutionContext {
    ContextKey getKey();

    @Override
    default ContextElement get(ContextKey key) {
        return getKey().equals(key) ? this : null;
    }

    @Override
    default Object fold(Object initial, BiOperation operation) {
        return operation.invoke(initial, this);
    }

    @Override
    default ExecutionContext minusKey(ContextKey key) {
        return getKey().equals(key) ? EmptyExecutionContext.INSTANCE : this;
    }

    @Override
    default ExecutionContext plus(ExecutionContext context) {
        return ContextSupport.plus(this, context);
    }
}
