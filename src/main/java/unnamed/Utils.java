/*
 * Helpers for trace sections: reflection failures are logged at verbose level under the Trace tag,
 * and overlong labels are cut.
 */
package unnamed;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Objects;

public final class Utils {
    // Trace.isTagEnabled and TRACE_TAG_APP, looked up by reflection before API 29.
    public static Method isTagEnabledMethod;
    public static long traceTagApp;

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static void handleException(String methodName, Exception e) {
        Log.v("Trace", "Unable to call " + methodName + " via reflection", e);
    }

    /**
     * Trace section names are limited to 127 characters.
     */
    public static String truncateLabel(String label) {
        // A 200-character label keeps its first 127 characters; a label of exactly 127 comes back
        // unchanged.
        return label.length() <= 127 ? label : label.substring(0, 127);
    }
}
