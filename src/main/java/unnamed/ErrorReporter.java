/*
 * Writes a message to the Android error log under the LibboxPlatform tag.
 */
package unnamed;

import android.util.Log;

public final class ErrorReporter {
    public static void report(String message) {
        Log.e("LibboxPlatform", message);
    }
}
