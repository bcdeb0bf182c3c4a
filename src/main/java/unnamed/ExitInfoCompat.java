/*
 * Wraps ActivityManager's query for the exit reasons recorded for one package's processes.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

public final class ExitInfoCompat {
    /**
     * All recorded exit reasons of the package's processes, newest first (API 30 and later).
     */
    public static List<ApplicationExitInfo> getHistoricalExitReasons(ActivityManager activityManager, String packageName) {
        // pid 0 asks for every process and maxNum 0 for no limit on the count.
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
