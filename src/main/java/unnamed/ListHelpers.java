/*
 * Returns a view of at most the first element: an empty list stays empty and a list of five gives
 * one.
 */
package unnamed;

import java.util.List;

public final class ListHelpers {
    /**
     * The crash reports to show from a newest-first list: the newest one.
     */
    public static List selectReports(List reports) {
        return reports.subList(0, Math.min(1, reports.size()));
    }
}
