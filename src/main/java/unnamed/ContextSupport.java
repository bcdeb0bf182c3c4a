/*
 * Merges two execution contexts by folding the second one into the first.
 */
package unnamed;

public final class ContextSupport {
    /**
     * Adds b's elements to a, newest last; an element of b replaces a's element of the same key.
     */
    public static ExecutionContext plus(ExecutionContext a, ExecutionContext b) {
        if (b == EmptyExecutionContext.INSTANCE) {
            return a;
        }
        // Each step drops any element with the same key before adding the new one; e.g. a = {X1,
        // Y} and b = {X2} give CombinedContext(X2, Y), with X1 gone.
        return (ExecutionContext) b.fold(a, (acc, item) -> {
            ContextElement element = (ContextElement) item;
            ExecutionContext removed = ((ExecutionContext) acc).minusKey(element.getKey());
            // When the removal leaves nothing, the element stands alone and is not wrapped with
            // the empty context.
            return removed == EmptyExecutionContext.INSTANCE ? element : new CombinedContext(element, removed);
        });
    }
}
