/*
 * Helpers for reading a whole reader into a string and for passing task failures to the thread's
 * handler.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;

public final class RuntimeHelpers {
    /**
     * Reads the rest of the reader and closes it.
     */
    public static String readAll(BufferedReader reader) throws IOException {
        // try-with-resources closes the reader even when transferTo throws.
        try (BufferedReader in = reader) {
            StringWriter out = new StringWriter();
            in.transferTo(out);
            return out.toString();
        }
    }

    /**
     * Hands a task's failure to the current thread's uncaught-exception handler.
     */
    public static void handleUncaughtException(ExecutionContext context, Throwable exception) {
        Thread thread = Thread.currentThread();
        // With no handler set on the thread, getUncaughtExceptionHandler returns its thread group;
        // the context argument plays no part.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
