/*
 * A value holder compared by its feature list, so two layouts built from equal lists match, and
 * hashCode agrees with equals.
 */
package unnamed;

import java.util.List;

/**
 * A window's layout: its display features (folds, hinges). Equal when the features are equal.
 */
public final class WindowLayoutState {
    public final List<Object> displayFeatures;

    public WindowLayoutState(List<Object> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public boolean equals(Object other) {
        // List equality follows order, so the same features listed in another order make a
        // different layout.
        return other instanceof WindowLayoutState && displayFeatures.equals(((WindowLayoutState) other).displayFeatures);
    }

    @Override
    public int hashCode() {
        return displayFeatures.hashCode();
    }
}
