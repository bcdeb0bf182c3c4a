/*
 * An immutable context is kept as a left-leaning chain: each node holds one element plus an older
 * left context, and the innermost left is a non-combined context that get answers directly and
 * equals treats as an element. Lookups start at the newest element and walk left. fold goes left
 * first, so the operation sees the oldest element first. minusKey rebuilds only the nodes in front
 * of the removed element. plus is delegated to ContextSupport.
 */
package unnamed;

import java.io.Serializable;

/**
 * 由左侧上下文链与一个元素组成的组合上下文。
 */
public final class CombinedContext implements ExecutionContext, Serializable {
    /**
     * Must be non-null: fold, get, equals, minusKey and hashCode all call into it.
     */
    public final ExecutionContext left;
    public final ContextElement element;

    public CombinedContext(ContextElement element, ExecutionContext left) {
        this.left = left;
        this.element = element;
    }

    @Override
    public final Object fold(Object initial, BiOperation operation) {
        // The left side's fold result becomes the accumulator, so this node's element is applied
        // last, after every older element.
        return operation.invoke(left.fold(initial, operation), element);
    }

    @Override
    public final ExecutionContext plus(ExecutionContext context) {
        return ContextSupport.plus(this, context);
    }

    @Override
    public final ContextElement get(ContextKey key) {
        // This node's element is checked before older ones, so a newer element with the same key
        // shadows them.
        CombinedContext cur = this;
        while (true) {
            ContextElement found = cur.element.get(key);
            if (found != null) {
                return found;
            }
            ExecutionContext next = cur.left;
            if (!(next instanceof CombinedContext)) {
                // The innermost left context answers the lookup itself, and its result is returned
                // even when it is null.
                return next.get(key);
            }
            cur = (CombinedContext) next;
        }
    }

    /**
     * 两条链元素个数相同，且本链每个元素都能在对方中按键找到相等元素时视为相等。
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CombinedContext)) {
            return false;
        }
        CombinedContext that = (CombinedContext) other;
        // Counting starts at 2 because the innermost node carries two items, its element and its
        // non-combined left; each further CombinedContext on the left chain adds one.
        int otherSize = 2;
        for (CombinedContext cur = that; cur.left instanceof CombinedContext; cur = (CombinedContext) cur.left) {
            otherSize++;
        }
        int size = 2;
        for (CombinedContext cur = this; cur.left instanceof CombinedContext; cur = (CombinedContext) cur.left) {
            size++;
        }
        if (otherSize != size) {
            return false;
        }
        // Elements are matched by key through that.get, not by position, so the other chain's
        // ordering does not matter.
        CombinedContext cur = this;
        while (true) {
            ContextElement current = cur.element;
            if (!Utils.areEqual(that.get(current.getKey()), current)) {
                return false;
            }
            ExecutionContext next = cur.left;
            if (!(next instanceof CombinedContext)) {
                // The chain's tail is cast to an element and compared the same way.
                ContextElement last = (ContextElement) next;
                return Utils.areEqual(that.get(last.getKey()), last);
            }
            cur = (CombinedContext) next;
        }
    }

    @Override
    public final ExecutionContext minusKey(ContextKey key) {
        // A matching element drops this whole node and returns the left side unchanged, leaving
        // any older element with the same key in place.
        ContextElement found = element.get(key);
        if (found != null) {
            return left;
        }
        ExecutionContext newLeft = left.minusKey(key);
        // Reference equality means nothing was removed further left, so this node is reused
        // without allocating.
        if (newLeft == left) {
            return this;
        }
        // A chain reduced to one element is returned as that bare element instead of a node over
        // the empty context.
        if (newLeft == EmptyExecutionContext.INSTANCE) {
            return element;
        }
        return new CombinedContext(element, newLeft);
    }

    @Override
    public final int hashCode() {
        // Summing hashes does not depend on position, which matches the key-based equals.
        return element.hashCode() + left.hashCode();
    }

    @Override
    public final String toString() {
        // Folds from an empty string with ContextLambda and wraps the result in square brackets.
        return "[" + fold("", new ContextLambda(0)) + "]";
    }
}
