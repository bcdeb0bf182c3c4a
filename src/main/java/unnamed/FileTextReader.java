/*
 * Reads a whole file into memory at once and decodes it with TextCharsets.DEFAULT.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileTextReader {
    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), TextCharsets.DEFAULT);
    }
}
