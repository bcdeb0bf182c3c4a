/*
 * Reports whether system tracing is on, using the Trace call added in API 29.
 */
package unnamed;

import android.os.Trace;

public final class TraceApi29 {
    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
