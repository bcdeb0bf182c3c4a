// Stand-in for sing-box's libbox (gomobile binding): global setup; keeps the options so relative
// paths in a config resolve against the working path.
package libbox;

import java.io.File;

public final class Libbox {
    static volatile SetupOptions options;

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        Libbox.options = options;
    }

    /** Resolves a config path: relative paths go under the working path when one was set. */
    static File resolvePath(String path) {
        File file = new File(path);
        SetupOptions current = options;
        if (file.isAbsolute() || current == null || current.workingPath == null || current.workingPath.isEmpty()) {
            return file;
        }
        return new File(current.workingPath, path);
    }
}
