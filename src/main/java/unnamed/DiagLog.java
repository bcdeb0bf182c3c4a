/*
 * Appends one timestamped line per call to steps.log in the given directory, creating the file
 * when it is absent.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 诊断步骤日志：每行带时间戳追加到 dir/steps.log（getStepLog 读取）。
 */
public final class DiagLog {
    /**
     * Never throws: a line that cannot be written is dropped.
     */
    public static void append(File dir, String line) {
        // The timestamp has millisecond precision in the device's time zone; Locale.US keeps the
        // digits ASCII whatever the device locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The true flag appends instead of truncating; the catch also swallows failures such as a
        // missing directory.
        try (FileWriter writer = new FileWriter(new File(dir, "steps.log"), StandardCharsets.UTF_8, true)) {
            writer.write(time + " " + line + "\n");
        } catch (Throwable ignore) {
        }
    }
}
