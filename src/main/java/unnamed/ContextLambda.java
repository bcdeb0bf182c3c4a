/*
 * Joins context elements into one string during a fold that starts from an empty string.
 */
package unnamed;

/**
 * Folding steps by role; role 0 joins the elements' strings with ", " (CombinedContext.toString).
 */
public final class ContextLambda implements BiOperation {
    public final int role;

    public ContextLambda(int role) {
        this.role = role;
    }

    @Override
    public Object invoke(Object acc, Object element) {
        String text = (String) acc;
        // Folding A then B from "" gives "A", then "A, B".
        return text.isEmpty() ? element.toString() : text + ", " + element;
    }
}
