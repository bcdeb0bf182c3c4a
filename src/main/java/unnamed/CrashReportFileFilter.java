/*
 * Accepts only files whose name starts with CrashReport, matched case-sensitively.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;

/**
 * The core's crash reports: files named CrashReport*.
 */
public final class CrashReportFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.getName().startsWith("CrashReport");
    }
}
